/*
 * Encodes a JSON array of policy objects as the X.509 Certificate Policies extension. Each object
 * must hold a "policyIdentifier" OID string and a "policyQualifiers" array, otherwise org.json
 * throws JSONException. Only qualifier objects with a "CPSuri" key count, each becoming a CPS
 * PolicyQualifierInfo. The sequence is rebuilt on every toASN1Primitive call.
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

class ASN1Encodable4CertificatePolicies implements ASN1Encodable {

	private JSONArray jsonArr = null;
	private ASN1EncodableVector certificatePoliciesVec = new ASN1EncodableVector();
	
	public ASN1Encodable4CertificatePolicies(JSONArray jsonArr) {
		this.jsonArr = jsonArr;
	}
	
	private ASN1Primitive getEncoded() {
		int len = jsonArr.length();
		JSONObject oneElm;
		JSONArray oneElm4policys;
		String policy;
		certificatePoliciesVec = new ASN1EncodableVector();
		for (int i = 0; i < len; i ++) {
			// A new vector for each policy keeps one policy's qualifiers out of the next.
			ASN1EncodableVector policyQualifiers = new ASN1EncodableVector();
			oneElm = jsonArr.getJSONObject(i);
			policy = oneElm.getString("policyIdentifier");
			oneElm4policys = oneElm.getJSONArray("policyQualifiers");
			for (int j = 0; j < oneElm4policys.length(); j ++) {
				JSONObject objCPSuri = oneElm4policys.getJSONObject(j);
				// A qualifier object with any other key is skipped without error.
				if (objCPSuri.has("CPSuri")) {
					String cps = objCPSuri.getString("CPSuri");
					PolicyQualifierInfo qualifierInfo = new PolicyQualifierInfo(cps);
					policyQualifiers.add(qualifierInfo);
				}
			}
			// With no CPS qualifiers the qualifiers field is left out instead of being written as
			// an empty sequence; for example, "policyQualifiers": [] yields a PolicyInformation
			// holding only the OID.
			if (policyQualifiers.size() > 0)
				certificatePoliciesVec.add(new PolicyInformation(new ASN1ObjectIdentifier(policy), new DERSequence(policyQualifiers)));
			else
				certificatePoliciesVec.add(new PolicyInformation(new ASN1ObjectIdentifier(policy)));
		}
		return new DERSequence(certificatePoliciesVec);
	}
	
	public ASN1Primitive toASN1Primitive() {
		return getEncoded();
	}
}
