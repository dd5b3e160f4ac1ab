package com.alderel.safeengine;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.json.JSONObject;

public class alderelTimeStampBuilder {

	public static byte[] genAlderelRejectedTimeStamp(Exception rejectException){
		byte[] rejectedTimeSTamp = null;
		TimeStampResponseGenerator timeStampResponseGenerator = new TimeStampResponseGenerator(null, TSPAlgorithms.ALLOWED);

		try {
			TimeStampResponse response = timeStampResponseGenerator.generateRejectedResponse(rejectException);
			rejectedTimeSTamp = response.getEncoded();	
		} catch (Exception e) {
			rejectedTimeSTamp = javasafeengine.b64tohex("MAwwCgIBAgMFBgAAAEA=");
		}

		return rejectedTimeSTamp;
	}


	
    public static TimeStampTokenGenerator getAlderelRsaTsTokenGenerator(JcaSignerInfoGeneratorBuilder jcaSignerInfoGeneratorBuilder, ContentSigner contentSigner, 
			byte[] certRaw, String itemJSon) throws OperatorCreationException, CertificateEncodingException, TSPException {
		JSONObject itemJSONObj = new JSONObject(itemJSon);

		String policyAlgName = itemJSONObj.getString("policyAlgName");
		
		DigestCalculatorProvider digestCalcProvider = new JcaDigestCalculatorProviderBuilder().build();
		DigestCalculator digestCalculator = digestCalcProvider.get(CertificateID.HASH_SHA1);
		
		Certificate cert = javasafeengine.getX509FromBufferWithBC(certRaw);
		X509CertificateHolder certHolder = new X509CertificateHolder(cert);
		TimeStampTokenGenerator timeStampTokenGenerator = new TimeStampTokenGenerator(
				jcaSignerInfoGeneratorBuilder.build(contentSigner, certHolder), 
				digestCalculator, 
				new ASN1ObjectIdentifier(policyAlgName));
		ArrayList<X509CertificateHolder> certArray = new ArrayList<X509CertificateHolder>();
		certArray.add(certHolder);
		timeStampTokenGenerator.addCertificates(new JcaCertStore(certArray));
		if(itemJSONObj.has("isTSA")){
			int isTSA = itemJSONObj.getInt("isTSA");
			if(isTSA==1){
				timeStampTokenGenerator.setTSA(new GeneralName(certHolder.getSubject()));
			}
		}

		return timeStampTokenGenerator;
	}
	
	public static byte[] buildAlderelRsaTsResp(
			TimeStampTokenGenerator timeStampTokenGenerator, 
			byte[] reqBytes, 
			String itemJSon, 
			Date date
			) throws TSPException, IOException {
		
		TimeStampResponseGenerator timeStampResponseGenerator = new TimeStampResponseGenerator( timeStampTokenGenerator, TSPAlgorithms.ALLOWED);
		byte[] responseBytes = null;
		JSONObject itemJSONObj = new JSONObject(itemJSon);

		String serialNumber = itemJSONObj.getString("serialNumber");

		TimeStampResponse response = timeStampResponseGenerator.generate(new TimeStampRequest(reqBytes), 
				new BigInteger(alderelUtils.ascii2hex(serialNumber)), date);
		responseBytes = response.getEncoded();	
		return responseBytes;
	}

	public static byte[] buildAlderelSm2TimeStampRequest(byte[] src, int nonce) {
		byte[] result = null;	
		TimeStampRequestGenerator respGenerator = new TimeStampRequestGenerator();
		
		TimeStampRequest response = respGenerator.generate(TSPAlgorithms.SM3, src, BigInteger.valueOf(nonce));

		try {
			result = response.getEncoded();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	

	public static byte[] buildAlderelRsaTimeStampRequest(byte[] src, int nonce) {
		byte[] result = null;	
		TimeStampRequestGenerator respGenerator = new TimeStampRequestGenerator();
		
		TimeStampRequest response = respGenerator.generate(TSPAlgorithms.SHA1, src, BigInteger.valueOf(nonce));

		try {
			result = response.getEncoded();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}
}
