/*
 * Produces and reshapes RFC 3161 time-stamp messages with Bouncy Castle in two flavours, called
 * Sm2 and Rsa. A caller first gets a TimeStampTokenGenerator from getAlderelSm2TsTokenGenerator or
 * getAlderelRsaTsTokenGenerator, passing the signer certificate and a JSON context. It then hands
 * that generator, with the encoded request, to the matching build…TsResp method, whose own JSON
 * context supplies the serial number. The Sm2 path rewrites the token's content type in the
 * finished response, and convertSm2TimeStampRequest rewrites requests whose imprint uses SM3_1.
 * Requests are built by the two build…TimeStampRequest methods, and genAlderelRejectedTimeStamp
 * turns an exception into a rejection.
 */
package com.alderel.safeengine;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.Store;
import org.json.JSONObject;

public class alderelTimeStampBuilder {
	
	/**
	 * Keys read from the JSON context strings: policyAlgName and isTSA by the token-generator
	 * methods, serialNumber by the response builders.
	 */
	private static final String K_SHCA_TS_JSON_CTX_KEY_POLICYALGNAME = "policyAlgName";
	private static final String K_SHCA_TS_JSON_CTX_KEY_CERTLIST = "certList";
	private static final String K_SHCA_TS_JSON_CTX_KEY_SN = "serialNumber";
	private static final String K_SHCA_TS_JSON_CTX_KEY_ISTSA = "isTSA";
	
	/**
	 * OID that convertSm2TimeStampRequest looks for in a request's message imprint; it equals the
	 * second entry of ALDEREL_ALLOWED because branch builds the same identifier.
	 */
	private static final ASN1ObjectIdentifier SM3_1 = TSPAlgorithms.SM3.branch("1");
	/**
	 * Message-imprint algorithms the response generators accept; a request hashed with any other
	 * algorithm gets a rejection response instead of a token.
	 */
	public static final Set<ASN1ObjectIdentifier> ALDEREL_ALLOWED = new HashSet<ASN1ObjectIdentifier>(Arrays.asList(
			TSPAlgorithms.SM3, 
			TSPAlgorithms.SM3.branch("1"), 
			TSPAlgorithms.GOST3411,
			TSPAlgorithms.GOST3411_2012_256,
			TSPAlgorithms.GOST3411_2012_512, 
			TSPAlgorithms.MD5, 
			TSPAlgorithms.SHA1, 
			TSPAlgorithms.SHA224,
			TSPAlgorithms.SHA256, 
			TSPAlgorithms.SHA384, 
			TSPAlgorithms.SHA512, 
			TSPAlgorithms.RIPEMD128,
			TSPAlgorithms.RIPEMD160, 
			TSPAlgorithms.RIPEMD256));
	
	/**
	 * Builds the rejection from the exception with no token generator, since a rejected response
	 * carries only a status. If building or encoding fails, the fixed pre-encoded bytes are
	 * returned instead of throwing.
	 */
	public static byte[] genAlderelRejectedTimeStamp(Exception ex) {
		byte[] o = null;
		TimeStampResponse tsResp = null;
		TimeStampResponseGenerator tsRespGen = new TimeStampResponseGenerator(null, ALDEREL_ALLOWED);
		try {
			tsResp = tsRespGen.generateRejectedResponse(ex);
			o = tsResp.getEncoded();
		}catch (Exception e) {
			// fall back to a fixed pre-encoded response
			o = javasafeengine.b64tohex("MAwwCgIBAgMFBgAAAEA=");
		}
		return o;
	}
	
	/**
	 * Builds a token generator that signs with sigGen under the signer certificate, using Bouncy
	 * Castle's default signed attributes. The JSON must hold policyAlgName as a dotted OID string,
	 * which becomes the TSA policy of every token; a missing key or malformed OID throws.
	 */
	public static TimeStampTokenGenerator getAlderelSm2TsTokenGenerator(
			JcaSignerInfoGeneratorBuilder infoGeneratorBuilder, 
			ContentSigner sigGen,
			byte[] signerCert,
			String sJsonCtx) throws Exception { 
		TimeStampTokenGenerator tsTokenGen = null;
		JSONObject inJSON = new JSONObject(sJsonCtx);
		String sPolicyAlgName = inJSON.getString(K_SHCA_TS_JSON_CTX_KEY_POLICYALGNAME);
		
		JcaDigestCalculatorProviderBuilder digestCalculatorProviderBuilder = new JcaDigestCalculatorProviderBuilder();
	    DigestCalculatorProvider digestCalculatorProvider = digestCalculatorProviderBuilder.build();
	    // SHA-1 calculator the token generator uses to hash the signer certificate into the
	    // signing-certificate attribute.
	    DigestCalculator digestCalculator = digestCalculatorProvider.get(CertificateID.HASH_SHA1);
	    
		Certificate oX509cert = javasafeengine.getX509FromBufferWithBC(signerCert);
	    X509CertificateHolder oCA = new X509CertificateHolder(oX509cert);
		tsTokenGen = new TimeStampTokenGenerator(
				infoGeneratorBuilder.build(sigGen, oCA), 
				digestCalculator, 
				new ASN1ObjectIdentifier(sPolicyAlgName));
		
		// Embeds only the signer certificate; whether it reaches a token also depends on the
		// request's certReq flag.
		List<X509CertificateHolder> certList = new ArrayList<X509CertificateHolder>();
		certList.add(oCA);
		Store<?> certs = new JcaCertStore(certList);
		tsTokenGen.addCertificates(certs);
		
		// isTSA is optional; only the integer 1 names the TSA as the certificate's subject, and a
		// non-numeric value throws JSONException.
		if(inJSON.has(K_SHCA_TS_JSON_CTX_KEY_ISTSA) 
				&& inJSON.getInt(K_SHCA_TS_JSON_CTX_KEY_ISTSA) == 1) {
			tsTokenGen.setTSA(new GeneralName(oCA.getSubject()));
		}
		
		return tsTokenGen;
	}
	
	/**
	 * Same as the Sm2 variant except for the signed-attribute generator installed below.
	 * setSignedAttributeGenerator changes the caller's builder, so later builds from that builder
	 * also drop the attribute.
	 */
	public static TimeStampTokenGenerator getAlderelRsaTsTokenGenerator(
			JcaSignerInfoGeneratorBuilder infoGeneratorBuilder, 
			ContentSigner sigGen,
			byte[] signerCert,
			String sJsonCtx) throws Exception { 
		TimeStampTokenGenerator tsTokenGen = null;
		JSONObject inJSON = new JSONObject(sJsonCtx);
		String sPolicyAlgName = inJSON.getString(K_SHCA_TS_JSON_CTX_KEY_POLICYALGNAME);
		
		JcaDigestCalculatorProviderBuilder digestCalculatorProviderBuilder = new JcaDigestCalculatorProviderBuilder();
	    DigestCalculatorProvider digestCalculatorProvider = digestCalculatorProviderBuilder.build();
	    DigestCalculator digestCalculator = digestCalculatorProvider.get(CertificateID.HASH_SHA1);
	    
		Certificate oX509cert = javasafeengine.getX509FromBufferWithBC(signerCert);
	    X509CertificateHolder oCA = new X509CertificateHolder(oX509cert);
	    
	    // signed attributes without the CMS algorithm protection attribute
	    CMSAttributeTableGenerator signedGen = new DefaultSignedAttributeTableGenerator() {

            public AttributeTable getAttributes(Map parameters) 
            { 
                    // Starts from the standard table (content type, signing time and message
                    // digest among them) and removes only the algorithm-protection entry.
                    Hashtable table = createStandardAttributeTable(parameters); 
                    table.remove(CMSAttributes.cmsAlgorithmProtect); 
                    return new AttributeTable(table); 
            } 
	    };
	    infoGeneratorBuilder.setSignedAttributeGenerator(signedGen);
	    SignerInfoGenerator sig = infoGeneratorBuilder.build(sigGen, oCA);
		tsTokenGen = new TimeStampTokenGenerator(
				sig, 
				digestCalculator, 
				new ASN1ObjectIdentifier(sPolicyAlgName));
		
		List<X509CertificateHolder> certList = new ArrayList<X509CertificateHolder>();
		certList.add(oCA);
		Store<?> certs = new JcaCertStore(certList);
		tsTokenGen.addCertificates(certs);
		
		if(inJSON.has(K_SHCA_TS_JSON_CTX_KEY_ISTSA) 
				&& inJSON.getInt(K_SHCA_TS_JSON_CTX_KEY_ISTSA) == 1) {
			tsTokenGen.setTSA(new GeneralName(oCA.getSubject()));
		}
		
		return tsTokenGen;
	}

	
	/**
	 * Parses bTsReq and generates a response dated genDate, with the serial number taken from the
	 * JSON context. It then rewrites the token's content type via convertSm2TimeStampResponse. A
	 * malformed request or a missing serialNumber throws.
	 */
	public static byte[] buildAlderelSm2TsResp(TimeStampTokenGenerator tsTokenGen, 
			byte[] bTsReq, 
			String sJsonCtx,
			Date genDate) throws Exception {
		byte[] o = null;
		TimeStampResponse tsResp = null;
		TimeStampResponseGenerator tsRespGen = new TimeStampResponseGenerator(tsTokenGen, ALDEREL_ALLOWED);
		TimeStampRequest oTsReq = null;
		
		JSONObject inJSON = new JSONObject(sJsonCtx);
		String sSN = inJSON.getString(K_SHCA_TS_JSON_CTX_KEY_SN);
		oTsReq = new TimeStampRequest(bTsReq);
		// The bytes from ascii2hex are read as a signed two's-complement integer: {0x01, 0x00}
		// gives 256, while a first byte of 0x80 or more gives a negative serial.
		tsResp = tsRespGen.generate(oTsReq, new BigInteger(alderelUtils.ascii2hex(sSN)), genDate);
		o = convertSm2TimeStampResponse(tsResp.getEncoded());
		return o;
	}
	
	/**
	 * Identical to buildAlderelSm2TsResp but returns Bouncy Castle's encoding unchanged.
	 */
	public static byte[] buildAlderelRsaTsResp(TimeStampTokenGenerator tsTokenGen, 
			byte[] bTsReq, 
			String sJsonCtx,
			Date genDate) throws Exception {
		byte[] o = null;
		TimeStampResponse tsResp = null;
		TimeStampResponseGenerator tsRespGen = new TimeStampResponseGenerator(tsTokenGen, ALDEREL_ALLOWED);
		TimeStampRequest oTsReq = null;
		
		JSONObject inJSON = new JSONObject(sJsonCtx);
		String sSN = inJSON.getString(K_SHCA_TS_JSON_CTX_KEY_SN);
		oTsReq = new TimeStampRequest(bTsReq);
		tsResp = tsRespGen.generate(oTsReq, new BigInteger(alderelUtils.ascii2hex(sSN)), genDate);
		o = tsResp.getEncoded();
		return o;
	}
	
	/**
	 * Rebuilds TimeStampResp {status, token}, keeping the status. In the token's ContentInfo it
	 * replaces the first element, the content type, with a fixed OID and keeps the second, the
	 * signed content. A rejected response has no token, so getObjectAt(1) throws and the input
	 * bytes come back unchanged, as they do for any parse failure.
	 */
	private static byte[] convertSm2TimeStampResponse(byte[] bTsRes) {
		byte[] oTsResBytes = bTsRes;
		try {
			ASN1Sequence asn1_seq = (ASN1Sequence) ASN1Sequence.fromByteArray(bTsRes);
			ASN1EncodableVector ts = new ASN1EncodableVector();
			ts.add(asn1_seq.getObjectAt(0));
			ASN1Sequence seq_ts_token = (ASN1Sequence) asn1_seq.getObjectAt(1);
			
			ASN1EncodableVector ts_token = new ASN1EncodableVector();
			ts_token.add(new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2"));
			ts_token.add(seq_ts_token.getObjectAt(1));
			
			ts.add(new DERSequence(ts_token));
			oTsResBytes = new DERSequence(ts).getEncoded();
		}catch (Exception e) {
			e.printStackTrace();
		}	
		return oTsResBytes;
	}
	
	/**
	 * Reverse of convertSm2TimeStampResponse: puts a different fixed content-type OID in front of
	 * the same signed content. It falls back to the input on failure in the same way.
	 */
	private static byte[] recoverSm2TimeStampResponse(byte[] bTsRes) {
		byte[] oTsResBytes = bTsRes;
		try {
			ASN1Sequence asn1_seq = (ASN1Sequence) ASN1Sequence.fromByteArray(bTsRes);
			ASN1EncodableVector ts = new ASN1EncodableVector();
			ts.add(asn1_seq.getObjectAt(0));
			ASN1Sequence seq_ts_token = (ASN1Sequence) asn1_seq.getObjectAt(1);
			
			ASN1EncodableVector ts_token = new ASN1EncodableVector();
			ts_token.add(new ASN1ObjectIdentifier("1.2.840.113549.1.7.2"));
			ts_token.add(seq_ts_token.getObjectAt(1));
			
			ts.add(new DERSequence(ts_token));
			oTsResBytes = new DERSequence(ts).getEncoded();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return oTsResBytes;
	}

	
	/**
	 * Only requests whose imprint algorithm is SM3_1 are rewritten; others, and any input that
	 * fails to parse, are returned as given.
	 */
	public static byte[] convertSm2TimeStampRequest(byte[] bTsReq) {
		byte[] oTsReqBytes = bTsReq;
		try {
			TimeStampRequest oTsReq = new TimeStampRequest(bTsReq);
			if(oTsReq.getMessageImprintAlgOID().equals(SM3_1)) {
				ASN1EncodableVector nTsReq = new ASN1EncodableVector();
				
				ASN1Sequence	tsReqSeq = (ASN1Sequence) ASN1Sequence.fromByteArray(bTsReq);
				// Copies every top-level element in order and inserts an SM3 AlgorithmIdentifier
				// with NULL parameters just before index 1, so {version, imprint, nonce} becomes
				// {version, SM3 id, imprint, nonce}.
				for(int i=0; i < tsReqSeq.size(); i++) {
					if(i == 1) {
						AlgorithmIdentifier HASH_SM3= new AlgorithmIdentifier(
								TSPAlgorithms.SM3, 
								DERNull.INSTANCE);
						nTsReq.add(HASH_SM3);
					}
					nTsReq.add(tsReqSeq.getObjectAt(i));
				}
				oTsReqBytes = new DERSequence(nTsReq).getEncoded();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return oTsReqBytes;
	}
	
	/**
	 * Encodes a request with an SM3 imprint of rawHash and the nonce widened to BigInteger.
	 * certReq stays unset, so the token answering it carries no certificates. Returns null if
	 * encoding fails.
	 */
	public static byte[] buildAlderelSm2TimeStampRequest(byte[] rawHash, int nonce) {
		byte[] o = null;
        TimeStampRequestGenerator requestGen = new TimeStampRequestGenerator();
        TimeStampRequest request = requestGen.generate(TSPAlgorithms.SM3, rawHash, BigInteger.valueOf(nonce));
        try {
			o = request.getEncoded();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return o;
	}
	
	public static byte[] buildAlderelRsaTimeStampRequest(byte[] rawHash, int nonce) {
		byte[] o = null;
        TimeStampRequestGenerator requestGen = new TimeStampRequestGenerator();
        
        // Asks the responder to embed its certificate in the token.
        requestGen.setCertReq(true);
        
        // The imprint is labelled SHA-1 whatever rawHash's length; nothing here checks that they
        // match.
        TimeStampRequest request = requestGen.generate(TSPAlgorithms.SHA1, rawHash, BigInteger.valueOf(nonce));
        try {
			o = request.getEncoded();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return o;
	}
}
