/*
 * Builds the X.509 Authority Information Access extension from a JSON object. Each entry in its
 * "value" array has an "oid" access method and a "val" location, and becomes one AccessDescription
 * in a DER sequence. The sequence is rebuilt on every toASN1Primitive call.
 */
package com.alderel.safeengine;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.GeneralName;
import org.json.JSONObject;

class ASN1Encodable4AuthorityInfoAccess implements ASN1Encodable {

	private JSONObject jsonOCSP = null;
	private ASN1EncodableVector authorityInfoAccessVec = new ASN1EncodableVector();

	public ASN1Encodable4AuthorityInfoAccess(JSONObject jsonObj) {
		this.jsonOCSP = jsonObj;
	}
	
	private ASN1Primitive getEncoded() {
		JSONObject oneElm;
		ASN1ObjectIdentifier accessIdentifier;
		ExtensionGeneralName accessLocation;
		int len = jsonOCSP.getJSONArray("value").length();
		// Reset on each call so that encoding twice does not append the same descriptions to the
		// field again.
		authorityInfoAccessVec = new ASN1EncodableVector();
		for (int i = 0; i < len; i ++) {
			oneElm = jsonOCSP.getJSONArray("value").getJSONObject(i);
			accessIdentifier = new ASN1ObjectIdentifier(oneElm.getString("oid"));
			// Every location is written as a URI general name, whatever its oid.
			accessLocation = new ExtensionGeneralName(GeneralName.uniformResourceIdentifier, oneElm.getString("val"));
			authorityInfoAccessVec.add(new AccessDescription(accessIdentifier, new GeneralName(accessLocation.nameType, accessLocation.value)));
		}
		return new DERSequence(authorityInfoAccessVec);
	}
	
	public ASN1Primitive toASN1Primitive() {
		return getEncoded();
	}
}
