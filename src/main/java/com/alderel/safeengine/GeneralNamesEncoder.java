/*
 * Encodes a GeneralNames sequence from the JSON "value" array of objects. One object can add
 * several names, always in the order ipAddress, dnsName, otherName, email, whatever the key order
 * in the JSON. Keys other than these four are ignored.
 */
package com.alderel.safeengine;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.GeneralName;
import org.json.JSONObject;

final class GeneralNamesEncoder implements ASN1Encodable
{
	private JSONObject json = null;
	private ASN1EncodableVector names = new ASN1EncodableVector();
	public GeneralNamesEncoder(JSONObject json)
	{
		this.json = json;
	}
	@Override
	public final ASN1Primitive toASN1Primitive()
	{
		int i, n = json.getJSONArray("value").length();
		JSONObject values;
		names = new ASN1EncodableVector();
		for (i = 0; i < n; i++)
		{
			values = json.getJSONArray("value").getJSONObject(i);
			// For the iPAddress type, BouncyCastle parses the text address into its octet form and
			// rejects text it cannot parse.
			if(values.has("ipAddress"))
				names.add(new GeneralName(GeneralName.iPAddress, values.getString("ipAddress")));
			if(values.has("dnsName"))
				names.add(new GeneralName(GeneralName.dNSName, values.getString("dnsName")));
			if (values.has("otherName")) {
			
				// Builds SEQUENCE { OID, [0] IMPLICIT SEQUENCE { UTF8String } }. The false flag on
				// DERTaggedObject makes the [0] tag implicit.
				ASN1EncodableVector vector = new ASN1EncodableVector();
				ASN1EncodableVector vector1 = new ASN1EncodableVector();
				ASN1ObjectIdentifier id = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.8.3");
				vector1.add(new DERUTF8String(values.getString("otherName")));
				DERTaggedObject dto = new DERTaggedObject(false, 0, new DERSequence(vector1));
				vector.add(id);
				vector.add(dto);
				// GeneralName.otherName tags the built sequence as the otherName choice.
				GeneralName name = new GeneralName(GeneralName.otherName, new DERSequence(vector));
				names.add(name);
			}
			
			if (values.has("email"))
				names.add(new GeneralName(GeneralName.rfc822Name, values.getString("email")));
		}
		return new DERSequence(names);
	}
}
