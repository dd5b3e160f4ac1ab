/*
 * Encodes a CRL distribution points extension from the JSON "value" array of strings. Each string
 * becomes one distribution point whose full name is a single URI general name.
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

final class CrlDistPointEncoder implements ASN1Encodable
{
	private JSONObject json = null;
	public CrlDistPointEncoder(JSONObject json)
	{
		this.json = json;
	}
	@Override
	public final ASN1Primitive toASN1Primitive()
	{
		int i, n = json.getJSONArray("value").length();
		DistributionPoint[] points = new DistributionPoint[n];
		GeneralNames names;
		DistributionPointName name;
		for(i = 0;i < n;i++){
			names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, json.getJSONArray("value").getString(i)));
			name = new DistributionPointName(names);
			// Reasons and CRL issuer are null, so they are left out of each encoded point.
			points[i] = new DistributionPoint(name, null, null);
		}
		return new CRLDistPoint(points).toASN1Primitive();
	}
}
