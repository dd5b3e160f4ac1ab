/*
 * Turns the URI strings in a JSON object's "value" array into a CRL Distribution Points extension,
 * one DistributionPoint per string in array order. The extension is built afresh on each
 * toASN1Primitive call, and a missing "value" key throws JSONException.
 */
package com.alderel.safeengine;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.json.JSONObject;

class ASN1Encodable4CRLDistributionPoints implements ASN1Encodable {

	private JSONObject jsonCRL = null;
	
	public ASN1Encodable4CRLDistributionPoints(JSONObject jsonObj) {
		this.jsonCRL = jsonObj;
	}
	
	private ASN1Primitive getEncoded() {
		int len = jsonCRL.getJSONArray("value").length();
		DistributionPoint [] dp = new DistributionPoint [len];
		DistributionPointName dpn;
		for(int i = 0; i < len; i ++) {
			dpn = new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, jsonCRL.getJSONArray("value").getString(i))));
			// Reasons and CRL issuer stay null, so each point carries only its full name; an empty
			// array gives an empty sequence.
			dp [i] = new DistributionPoint(dpn, null, null);
		}
		return new CRLDistPoint(dp).toASN1Primitive();
	}
	
	public ASN1Primitive toASN1Primitive() {
		return getEncoded();
	}
}
