/*
 * Encodes an extended key usage sequence from the JSON "value" array of purpose names. The names
 * are matched without regard to case and mapped to BouncyCastle KeyPurposeId constants or to
 * literal object identifiers.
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

final class ExtendedKeyUsageEncoder implements ASN1Encodable
{
	private JSONObject json = null;
	private ASN1EncodableVector purposes = new ASN1EncodableVector();
	public ExtendedKeyUsageEncoder(JSONObject json)
	{
		this.json = json;
	}
	@Override
	public final ASN1Primitive toASN1Primitive()
	{
		JSONArray values;
		int i, n;
		values = json.getJSONArray("value");
		n = values.length();
		// Replaced on every call so that repeated encoding does not accumulate purposes.
		purposes = new ASN1EncodableVector();
		// Every name is tested against all branches, and since the names differ at most one
		// matches. An unrecognised name adds nothing and raises no error, and a repeated name is
		// added again.
		for (i = 0; i < n; i++) {
			if (values.getString(i).equalsIgnoreCase("CodeSigning"))
				purposes.add(KeyPurposeId.id_kp_codeSigning);
			if (values.getString(i).equalsIgnoreCase("EmailProtection"))
				purposes.add(KeyPurposeId.id_kp_emailProtection);
			if (values.getString(i).equalsIgnoreCase("TimeStamping"))
				purposes.add(KeyPurposeId.id_kp_timeStamping);
			if (values.getString(i).equalsIgnoreCase("OCSPSigning"))
				purposes.add(KeyPurposeId.id_kp_OCSPSigning);
			if (values.getString(i).equalsIgnoreCase("DocumentSigning"))
				purposes.add(new ASN1ObjectIdentifier("1.3.6.1.4.1.311.10.3.12"));
			if (values.getString(i).equalsIgnoreCase("AdobeAuthenticDocumentsTrust"))
				purposes.add(new ASN1ObjectIdentifier("1.2.840.113583.1.1.5"));
			if (values.getString(i).equalsIgnoreCase("AnyExtendedKeyUsage"))
				purposes.add(KeyPurposeId.anyExtendedKeyUsage);
			if (values.getString(i).equalsIgnoreCase("ServerAuth"))
				purposes.add(KeyPurposeId.id_kp_serverAuth);
			if (values.getString(i).equalsIgnoreCase("ClientAuth"))
				purposes.add(KeyPurposeId.id_kp_clientAuth);
		}
		return new DERSequence(purposes);
	}
}
