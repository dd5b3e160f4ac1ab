/*
 * Encodes certificate policies from a JSON array of objects, each with a policyIdentifier string
 * and a policyQualifiers array. Qualifiers that carry a "CPSuri" key become CPS qualifier infos,
 * and all others are ignored. A policy with no such qualifier is encoded with its OID alone.
 */
package com.alderel.safeengine;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.json.JSONArray;
import org.json.JSONObject;

final class PolicyInformationEncoder implements ASN1Encodable
{
	private JSONArray policies = null;
	private ASN1EncodableVector informations = new ASN1EncodableVector();
	public PolicyInformationEncoder(JSONArray policies)
	{
          this.policies = policies;
	}
	@Override
	public final ASN1Primitive toASN1Primitive()
	{
		int i, n = policies.length(), m;
		JSONObject item;
		PolicyQualifierInfo qualifierInfo;
		PolicyInformation information;
		ASN1EncodableVector qualifierInfos;
		ASN1ObjectIdentifier oID;
		String identifier, uri;
		// Replaced on every call, so encoding twice does not repeat policies.
		informations = new ASN1EncodableVector();
          for (i = 0; i < n; i++)
          {
        	  qualifierInfos = new ASN1EncodableVector();
        	  item = policies.getJSONObject(i);
        	  identifier = item.getString("policyIdentifier");
        	  // getJSONArray throws when the key is missing, so every policy needs a
        	  // policyQualifiers array, even an empty one.
        	  JSONArray qualifiers = item.getJSONArray("policyQualifiers");
        	  
        	  for (m = 0; m < qualifiers.length(); m++)
        		  {
        		  // Reusing item is harmless because identifier was already read from the policy
        		  // object.
        		  item = qualifiers.getJSONObject(m);
        		  if (item.has("CPSuri")) {
        			  uri = item.getString("CPSuri");
        			  // The String constructor builds a CPS pointer qualifier carrying the URI.
        			  qualifierInfo = new PolicyQualifierInfo(uri);
        			  qualifierInfos.add(qualifierInfo);
                  }
        	  }
			// With no CPS qualifiers, the qualifier sequence is left out instead of being encoded
			// as an empty SEQUENCE.
			if (qualifierInfos.size() > 0) {
				oID = new ASN1ObjectIdentifier(identifier);
        		information = new PolicyInformation(oID, new DERSequence(qualifierInfos));
        		informations.add(information);
			}
			else {
				oID = new ASN1ObjectIdentifier(identifier);
        		information = new PolicyInformation(oID);
        	  	informations.add(information);
			}
          }

        return new DERSequence(informations);
	}
}
