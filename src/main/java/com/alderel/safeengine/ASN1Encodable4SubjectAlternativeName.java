package com.alderel.safeengine;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.GeneralName;
import org.json.JSONObject;

/**
 * Encodes the JSON "value" array of {type, value} objects as a GeneralNames SEQUENCE, kept in
 * array order.
 */
class ASN1Encodable4SubjectAlternativeName implements ASN1Encodable {

	private JSONObject jsonSAN = null;
	private ASN1EncodableVector subjectAlternativeNameInfoVec = new ASN1EncodableVector();
	
	public ASN1Encodable4SubjectAlternativeName(JSONObject jsonObj) {
		this.jsonSAN = jsonObj;
	}
	
	private ASN1Primitive getEncoded() {
		String myType;
		String myValue;
		JSONObject oneElm;
		int len = jsonSAN.getJSONArray("value").length();
		// Rebuilt on every call so a second encoding starts from an empty list.
		subjectAlternativeNameInfoVec = new ASN1EncodableVector();
		for(int i = 0; i < len; i ++) {
			oneElm = jsonSAN.getJSONArray("value").getJSONObject(i);
			// Entries lacking either key are skipped. Unknown types match no branch and are
			// dropped too.
			if(!oneElm.has("type") || !oneElm.has("value"))
		    	continue;
			myType = oneElm.getString("type");
			myValue = oneElm.getString("value");
			// The address arrives as text. GeneralName converts it to octets and rejects text it
			// cannot parse.
			if(myType.equalsIgnoreCase("ipAddress"))
				subjectAlternativeNameInfoVec.add(new GeneralName(GeneralName.iPAddress, myValue));
			if(myType.equalsIgnoreCase("dnsName"))
				subjectAlternativeNameInfoVec.add(new GeneralName(GeneralName.dNSName, myValue));
			// Built as an OtherName: SEQUENCE { fixed OID, [0] IMPLICIT SEQUENCE { UTF8String
			// value } }.
			if (myType.equalsIgnoreCase("otherName")) {
				ASN1TaggedObject tagObj = null;
				ASN1EncodableVector subjectAlternativeT =  new ASN1EncodableVector();
				ASN1EncodableVector subjectAlternativeR =  new ASN1EncodableVector();
				ASN1ObjectIdentifier id_tagObj = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.8.3");
				subjectAlternativeR.add(new DERUTF8String(myValue));
				tagObj = new DERTaggedObject(false, 0, new DERSequence(subjectAlternativeR));
				subjectAlternativeT.add(id_tagObj);
				subjectAlternativeT.add(tagObj);
				GeneralName gnOtherName = new GeneralName(GeneralName.otherName, new DERSequence(subjectAlternativeT));
				subjectAlternativeNameInfoVec.add(gnOtherName);
			}
			if(myType.equalsIgnoreCase("email"))
				subjectAlternativeNameInfoVec.add(new GeneralName(GeneralName.rfc822Name, myValue));
		}
		return new DERSequence(subjectAlternativeNameInfoVec);
	}
	
	public ASN1Primitive toASN1Primitive() {
		return getEncoded();
	}
}
