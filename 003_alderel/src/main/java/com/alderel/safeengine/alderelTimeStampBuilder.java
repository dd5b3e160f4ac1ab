package com.alderel.safeengine;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.ocsp.CertificateID;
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
import org.json.JSONObject;

public class alderelTimeStampBuilder {

	private static final ASN1ObjectIdentifier sm3SignOid = TSPAlgorithms.SM3.branch("1");

	public static final Set ALDEREL_ALLOWED =
			new HashSet(
					Arrays.asList(
							new ASN1ObjectIdentifier[]
									{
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
											TSPAlgorithms.RIPEMD256
									}));

	public static byte[] genAlderelRejectedTimeStamp(Exception resean)  {
		TimeStampResponseGenerator responseGenerator = new TimeStampResponseGenerator(null, ALDEREL_ALLOWED);
		try {
			TimeStampResponse resp = responseGenerator.generateRejectedResponse(resean);
			return resp.getEncoded();
		} catch (Exception e){

		}

		return javasafeengine.b64tohex("MAwwCgIBAgMFBgAAAEA=");
	}

    public static TimeStampTokenGenerator getAlderelSm2TsTokenGenerator(JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder, ContentSigner contentSigner, byte[] certificate, String config) throws Exception {
	    JSONObject cfgObject = new JSONObject(config);
        String policyAlgName = cfgObject.getString("policyAlgName");
	    JcaDigestCalculatorProviderBuilder digestCalculatorProviderBuilder = new JcaDigestCalculatorProviderBuilder();
        DigestCalculatorProvider provider = digestCalculatorProviderBuilder.build();
        DigestCalculator digestCalculator = provider.get(CertificateID.HASH_SHA1);

        Certificate signCert = javasafeengine.getX509FromBufferWithBC(certificate);
        X509CertificateHolder certificateHolder = new X509CertificateHolder(signCert);

        TimeStampTokenGenerator timeStampTokenGenerator =
        	new TimeStampTokenGenerator(signerInfoGeneratorBuilder.build(contentSigner, certificateHolder),
			                            digestCalculator,
			                            new ASN1ObjectIdentifier(policyAlgName));

        ArrayList list = new ArrayList();
        list.add(certificateHolder);

		timeStampTokenGenerator.addCertificates(new JcaCertStore(list));

        // 判断是否是TSA
		if(cfgObject.has("isTSA") && cfgObject.getInt("isTSA") == 1){
			timeStampTokenGenerator.setTSA(new GeneralName(certificateHolder.getSubject()));
		}
        return timeStampTokenGenerator;
    }

	public static TimeStampTokenGenerator getAlderelRsaTsTokenGenerator(JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder, ContentSigner contentSigner, byte[] certificate, String config) throws Exception {
    	// 解析配置
		JSONObject cfgObject = new JSONObject(config);
		String policyAlgName = cfgObject.getString("policyAlgName");

		JcaDigestCalculatorProviderBuilder digestCalculatorProviderBuilder = new JcaDigestCalculatorProviderBuilder();
		DigestCalculatorProvider provider = digestCalculatorProviderBuilder.build();
		DigestCalculator digestCalculator = provider.get(CertificateID.HASH_SHA1);

		Certificate signCert = javasafeengine.getX509FromBufferWithBC(certificate);
		X509CertificateHolder certificateHolder = new X509CertificateHolder(signCert);

		signerInfoGeneratorBuilder.setSignedAttributeGenerator(new SignedAttrGenerator());
		SignerInfoGenerator signerInfoGenerator = signerInfoGeneratorBuilder.build(contentSigner, certificateHolder);

		TimeStampTokenGenerator timeStampTokenGenerator = new TimeStampTokenGenerator(signerInfoGenerator, digestCalculator, new ASN1ObjectIdentifier(policyAlgName));

        ArrayList list = new ArrayList();
        list.add(certificateHolder);

		timeStampTokenGenerator.addCertificates(new JcaCertStore(list));

		// 判断是否是TSA
		if(cfgObject.has("isTSA") && cfgObject.getInt("isTSA") == 1){
			timeStampTokenGenerator.setTSA(new GeneralName(certificateHolder.getSubject()));
		}

		return timeStampTokenGenerator;
	}


	public static byte[] buildAlderelSm2TsResp(TimeStampTokenGenerator timeStampTokenGenerator, byte[] timeStampRequest, String config, Date date) throws Exception {
		TimeStampResponseGenerator responseGenerator = new TimeStampResponseGenerator(timeStampTokenGenerator, ALDEREL_ALLOWED);
		JSONObject cfgObject = new JSONObject(config);
		String serialNumber = cfgObject.getString("serialNumber");
		TimeStampResponse resp = responseGenerator.generate(new TimeStampRequest(timeStampRequest), new BigInteger(alderelUtils.ascii2hex(serialNumber)), date);
		return appendSm2SigningAttr(resp.getEncoded());
	}

	public static byte[] buildAlderelRsaTsResp(TimeStampTokenGenerator timeStampTokenGenerator, byte[] timeStampRequest, String config, Date date) throws Exception {
		TimeStampResponseGenerator responseGenerator = new TimeStampResponseGenerator(timeStampTokenGenerator, ALDEREL_ALLOWED);
		JSONObject cfgObject = new JSONObject(config);
		String serialNumber = cfgObject.getString("serialNumber");
		TimeStampResponse resp = responseGenerator.generate(new TimeStampRequest(timeStampRequest), new BigInteger(alderelUtils.ascii2hex(serialNumber)), date);
		return resp.getEncoded();
	}

	// 将时间戳令牌的内容类型替换为SM2签名数据OID
	private static byte[] appendSm2SigningAttr(byte[] responseEncoded){
    	try {
    		ASN1Sequence tsResp = (ASN1Sequence) ASN1Sequence.fromByteArray(responseEncoded);
		    ASN1EncodableVector tsRespVector = new ASN1EncodableVector();
			tsRespVector.add(tsResp.getObjectAt(0));
			ASN1Sequence signedSequence = (ASN1Sequence) tsResp.getObjectAt(1);
			ASN1EncodableVector signed = new ASN1EncodableVector();
			signed.add(new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2"));
			signed.add(signedSequence.getObjectAt(1));
			tsRespVector.add(new DERSequence(signed));
			return new DERSequence(tsRespVector).getEncoded();
	    } catch (IOException e) {
		    e.printStackTrace();
	    }
	    return responseEncoded;
    }


	public static byte[] convertSm2TimeStampRequest(byte[] TimeStampRequest){
		try {
			TimeStampRequest request = new TimeStampRequest(TimeStampRequest);
			if(! request.getMessageImprintAlgOID().equals(sm3SignOid))
				return TimeStampRequest;
			ASN1EncodableVector newRequest = new ASN1EncodableVector();
			ASN1Sequence seq = (ASN1Sequence) ASN1Sequence.fromByteArray(TimeStampRequest);
			for(int i = 0; i < seq.size(); i++){
				if(i == 1){
					newRequest.add(new AlgorithmIdentifier(TSPAlgorithms.SM3, DERNull.INSTANCE));
				}
				newRequest.add(seq.getObjectAt(i));
			}
				return new DERSequence(newRequest).getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return TimeStampRequest;
	}

	public static byte[] buildAlderelSm2TimeStampRequest(byte[] data, int nonce){
		byte[] timeStampRequest = null;
		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		TimeStampRequest request = generator.generate(TSPAlgorithms.SM3, data, BigInteger.valueOf(nonce));
		try {
			timeStampRequest = request.getEncoded();
		} catch (IOException e){
			e.printStackTrace();
		}

		return timeStampRequest;
	}

	public static byte[] buildAlderelRsaTimeStampRequest(byte[] data, int nonce){
			byte[] timeStampRequest = null;
			TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
			generator.setCertReq(true);
			TimeStampRequest request = generator.generate(TSPAlgorithms.SHA1, data, BigInteger.valueOf(nonce));
		try {
			timeStampRequest = request.getEncoded();
		} catch (IOException e){
			e.printStackTrace();
		}

		return timeStampRequest;
	}

}
