package com.alderel.safeengine;

import java.io.ByteArrayInputStream;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.json.JSONObject;

class AuthorityInfoAccessEncoder implements ASN1Encodable
{
	private JSONObject json = null;
	/**
	 * Replaced at the start of each toASN1Primitive call, so encoding the same object twice does
	 * not repeat entries.
	 */
	private ASN1EncodableVector accessDescriptions = new ASN1EncodableVector();
	public AuthorityInfoAccessEncoder(JSONObject json)
	{
		this.json = json;
	}
	@Override
	public final ASN1Primitive toASN1Primitive()
	{
		AccessDescription value;
		JSONObject desp;
		// getJSONArray throws a JSONException when "value" is missing, so the input must carry
		// that array; an empty array encodes as an empty SEQUENCE.
		int i, n = json.getJSONArray("value").length();
		accessDescriptions = new ASN1EncodableVector();
		for (i = 0; i < n; i++) {
			desp = json.getJSONArray("value").getJSONObject(i);
			ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(desp.getString("oid"));
			ExtensionGeneralName name = new ExtensionGeneralName(GeneralName.uniformResourceIdentifier, desp.getString("val"));
			value = new AccessDescription(oid, new GeneralName(name.nameType, name.value));
			accessDescriptions.add(value);
		}
		return new DERSequence(accessDescriptions);
	}
	public static String[] getCrlDistributionPoints(X509Certificate cert) {
		String OID_CRLDPN = "2.5.29.31";
		byte[] crlDPN=null;
		String crlUrls[] = null;
        try{
            // getExtensionValue returns null when the certificate has no such extension; the
            // unwrap below then throws, and the method logs and returns null.
            crlDPN = cert.getExtensionValue(OID_CRLDPN);
        }
        catch(Exception e){
        	logError("getCRLDPN getExtensionValue error:",e);
            return crlUrls;
        }
        // The extension value comes wrapped in a DER OCTET STRING, so one unwrap leaves the
        // encoded CRLDistributionPoints SEQUENCE for ASN1InputStream to read.
        ByteArrayInputStream is = null;
        try{
        	is = new ByteArrayInputStream(unwrapDerOctets(crlDPN));
        }catch(Exception e){
			logError("getCRLDPN create ByteArrayInputStream error:",e);
				return crlUrls;
		}
		ASN1Sequence crl = null;
		ASN1InputStream ois = null;
		try{
			ois = new ASN1InputStream(is);
			crl = (ASN1Sequence) ois.readObject();
		}catch (Exception e){
			logError("getCRLDPN create ASN1InputStream error:",e);
            return crlUrls;
        }
        CRLDistPoint distPoint = null;
        try{
        	distPoint = CRLDistPoint.getInstance(crl);
        }catch(Exception e){
			logError("getCRLDPN create CRLDistPoint error:",e);
            return crlUrls;
        }
        DistributionPoint[] dp = distPoint.getDistributionPoints();
        crlUrls = new String[dp.length];
        for (int i = 0; i < dp.length; i++) {
        	DistributionPointName d = null;
        	byte[] ts = null;
        	try{
        		d = dp[i].getDistributionPoint();
        		// The encoded GeneralNames is a SEQUENCE of names. The first unwrap yields the
        		// first GeneralName, and the second strips that name's tag and length, leaving its
        		// raw text bytes, so only the first name of each point is kept. A point with no
        		// name makes d null, and the method then returns the array with the remaining
        		// slots still null.
        		ts = unwrapDerOctets(unwrapDerOctets(d.getName().toASN1Primitive().getEncoded()));
        	}catch(Exception e)  {
        		logError("getCRLDPN getDistribuitonPoint error:",e);
                return crlUrls;
            }
            // Each byte becomes one char, which gives the exact text for ASCII URIs.
            char[] ca = new char[ts.length];
        	for(int m= 0;m < ts.length;m++) {
        		ca[m] = (char)ts[m];
        	}
        	crlUrls[i] = new String(ca);
        }
		return crlUrls;
	}
	/**
	 * Prints the message and stack trace to standard error, then a blank line to standard output.
	 */
	private static void logError(String msg,Exception ep) {
		System.err.println(msg);
		ep.printStackTrace();
		System.out.println();
	}
	// Strips the DER tag and length header and returns the contents
	private static byte[] unwrapDerOctets(final byte[] dps) {
		int i;

		// Short-form length: a header of 0x30 0x1F gives length 31 with contents from index 2. The
		// input must hold at least two bytes.
		int length = (dps[1] & 0xff);
		int lengthbytes = 0;
		
		// Long-form length: for 0x04 0x81 0xC8, lengthbytes is 1, length becomes 0xC8 = 200, and
		// the contents start at index 3. Bytes past the stated length are ignored.
		if(length >= 0x80){
			lengthbytes = length - 0x80;
			length = 0;
			for(i=0;i<lengthbytes;i++){
				length<<=8;
				length += (dps[i + 2] & 0xff);				
			}
		}

		byte[] ret = new byte[length];
		for(i=0;i<length;i++){
			ret[i] = dps[i + 2 + lengthbytes];
		}
		return ret;
	}
}
