/*
 * Converts the usage names in a JSON object's "value" array into an Extended Key Usage extension:
 * a DER sequence of key purpose OIDs in array order. Each name is matched, ignoring case, against
 * nine fixed keywords. The sequence is rebuilt on every toASN1Primitive call, and a missing
 * "value" key throws JSONException.
 */
package com.alderel.safeengine;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.json.JSONArray;
import org.json.JSONObject;

class ASN1Encodable4ExtendedKeyUsage implements ASN1Encodable {

	private JSONObject jsonExtKeyUsage = null;
	private ASN1EncodableVector extKeyUsageVec = new ASN1EncodableVector();
	
	public ASN1Encodable4ExtendedKeyUsage(JSONObject jsonObj) {
		this.jsonExtKeyUsage = jsonObj;
	}
	
	private ASN1Primitive getEncoded() {
		JSONArray jsonArr = jsonExtKeyUsage.getJSONArray("value");
		int len = jsonArr.length();
		extKeyUsageVec = new ASN1EncodableVector();
		// Each name is tested against every keyword on its own, so unknown names add nothing and
		// repeats add their OID again; for example, ["serverauth", "ServerAuth"] yields two
		// id_kp_serverAuth entries.
		for(int i = 0; i < len; i ++) {
			if(jsonArr.getString(i).equalsIgnoreCase("CodeSigning")) //1.3.6.1.5.5.7.3.3
				extKeyUsageVec.add(KeyPurposeId.id_kp_codeSigning);
			if(jsonArr.getString(i).equalsIgnoreCase("EmailProtection")) //1.3.6.1.5.5.7.3.4
				extKeyUsageVec.add(KeyPurposeId.id_kp_emailProtection);
			if(jsonArr.getString(i).equalsIgnoreCase("TimeStamping")) //1.3.6.1.5.5.7.3.8
				extKeyUsageVec.add(KeyPurposeId.id_kp_timeStamping);
			if(jsonArr.getString(i).equalsIgnoreCase("OCSPSigning")) //1.3.6.1.5.5.7.3.9
				extKeyUsageVec.add(KeyPurposeId.id_kp_OCSPSigning);
			// These two purposes have no KeyPurposeId constant, so their OIDs are built from
			// literal strings.
			if(jsonArr.getString(i).equalsIgnoreCase("DocumentSigning")) //1.3.6.1.4.1.311.10.3.12
				extKeyUsageVec.add(new ASN1ObjectIdentifier("1.3.6.1.4.1.311.10.3.12"));
			if(jsonArr.getString(i).equalsIgnoreCase("AdobeAuthenticDocumentsTrust")) //1.2.840.113583.1.1.5
				extKeyUsageVec.add(new ASN1ObjectIdentifier("1.2.840.113583.1.1.5"));
			if(jsonArr.getString(i).equalsIgnoreCase("AnyExtendedKeyUsage"))
				extKeyUsageVec.add(KeyPurposeId.anyExtendedKeyUsage);
			if(jsonArr.getString(i).equalsIgnoreCase("ServerAuth"))
				extKeyUsageVec.add(KeyPurposeId.id_kp_serverAuth);
			if(jsonArr.getString(i).equalsIgnoreCase("ClientAuth"))
				extKeyUsageVec.add(KeyPurposeId.id_kp_clientAuth);
		}
		// An array holding only unknown names still yields a sequence, just an empty one.
		return new DERSequence(extKeyUsageVec);
	}
	
	public ASN1Primitive toASN1Primitive() {
		return getEncoded();
	}
}
