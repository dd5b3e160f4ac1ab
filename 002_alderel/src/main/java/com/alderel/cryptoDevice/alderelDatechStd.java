package com.alderel.cryptoDevice;

import com.alderel.safeengine.javasafeengine;
import com.alderel.safeengine.shcaSM2PublicKey;
import com.alderel.safeengine.alderelCsrUtils;
import com.alderel.safeengine.alderelEnvelopeStructure;
import com.alderel.safeengine.alderelOcspBuilder;
import com.alderel.safeengine.alderelTimeStampBuilder;
import com.alderel.safeengine.alderelUtils;
import com.alderel.safeengine.alderelX509v2CRLBuilder;
import com.alderel.safeengine.alderelX509v3CertBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.json.JSONObject;

public class alderelDatechStd extends javasafeengine implements alderelCryptoDevice {
	private static Logger logger = null;
	private static alderelDatechStd instance = null;
	
	private static JcaSignerInfoGeneratorBuilder signerInfoBuilder = null;
	private static ContentSigner contentSigner = null;
	
	public alderelDatechStd() {
		if(null == logger) {
			try {
				Class.forName("org.apache.log4j.Logger");
				logger = org.apache.log4j.Logger.getLogger(alderelDatechStd.class);   
		
			} catch (ClassNotFoundException e) {
				logger = null;
				e.printStackTrace();
			}
		}
	}
	
	public static alderelDatechStd getInstance(){
		if(instance == null){
			instance = new alderelDatechStd();
		}
		return instance;
	}

	@Override
	public int calcDeviceSM2signIndexFromGmSM2Index(int gmIndex) {
		int deviceIndex = 0;
		if(gmIndex > 0) {
			deviceIndex = 2*gmIndex + 2;
		}
		return deviceIndex;
	}

	@Override
	public int calcDeviceSM2encryptIndexFromGmSM2Index(int gmIndex) {
		int deviceIndex = 0;
		if(gmIndex > 0) {
			deviceIndex = 2 * gmIndex + 1;
		}
		return deviceIndex;
	}
	
	@Override
	public int calcRSAsignIndexFromCryptoDevice(int index) {
		return index;
	}

	@Override
	public int calcRSAencryptIndexFromCryptoDevice(int index) {
		return index;
	}

	@Override
	public int calcSM2signIndexFromCryptoDevice(int index) {
		return calcDeviceSM2signIndexFromGmSM2Index(index);
	}

	@Override
	public int calcSM2encryptIndexFromCryptoDevice(int index) {
		return calcDeviceSM2encryptIndexFromGmSM2Index(index);
	}

	@Override
	public int calcECCencryptIndexFromCryptoDevice(int index) {
		return 0;
	}

	@Override
	public int calcECCsignIndexFromCryptoDevice(int index) {
		return 0;
	}

	@Override
	public KeyPair genRSAKeyPairFromCryptoDevice(int index, int lenbits) {
		KeyPair result = null;
		
		try {
			SecureRandom RsaKeyTemp = SecureRandom.getInstance("RsaKey" + index, "DatechCrypto");                                          
			KeyPairGenerator RsaKeyPairGenTemp = KeyPairGenerator.getInstance("RSA", "DatechCrypto");
			RsaKeyPairGenTemp.initialize(lenbits,RsaKeyTemp);
			result = RsaKeyPairGenTemp.genKeyPair();
		} catch (Exception e) {
			alderelLastErrorCode = -1;
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	public KeyPair genSM2KeyPairFromCryptoDevice(int index) {
		KeyPair result = null;
		try {
			SecureRandom ECCKeyTmp = SecureRandom.getInstance("EccKey" + index, "DatechCrypto");
			KeyPairGenerator ECCKeyPairGenTmp = KeyPairGenerator.getInstance("Ecc", "DatechCrypto");
			ECCKeyPairGenTmp.initialize(7,ECCKeyTmp);
			result = ECCKeyPairGenTmp.generateKeyPair();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	public void genSM2InfoSignerWithDeviceKeyPair(KeyPair keyPair) {
		try {
			JcaSignerInfoGeneratorBuilder infoBuilder = new JcaSignerInfoGeneratorBuilder(
					new JcaDigestCalculatorProviderBuilder().setProvider("DatechCrypto").build());
			ContentSigner signer = new JcaContentSignerBuilder("SM3withSM2").setProvider("DatechCrypto").build(keyPair.getPrivate());
			// cached for the SM2 time stamp responses built without an explicit key pair
			signerInfoBuilder = infoBuilder;
			contentSigner = signer;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public byte[] genRandomBytesByDevice(int index, int lenBytes) {
		byte[] result = null;
		try {
			SecureRandom secRnd = SecureRandom.getInstance("DevRandom", "DatechCrypto");
			
			if(lenBytes > 1024)
			{
				result = new byte[lenBytes];
				for (int jj = 0; jj < lenBytes; jj+=1024) {
					int chunk = Math.min(1024, lenBytes - jj);
					byte[] iRet = secRnd.generateSeed(chunk);
					System.arraycopy(iRet, 0, result, jj, chunk);
				}
			}
			else {
				result = secRnd.generateSeed(lenBytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	@Override
	public byte[] doSymEncryptByDevice(byte[] data, int symAlgoID, byte[] symKey) {
		byte[] result = null;
		
		try {
			SecureRandom secRnd = SecureRandom.getInstance("DevRandom", "DatechCrypto");
			
			if (257 ==  symAlgoID)//sm1 ECB, can be supported
			{
				SecretKeySpec tmpSymKey = new SecretKeySpec(symKey, "SM1");
				Cipher symEnc = Cipher.getInstance("SM1/ECB/PKCS5Padding", "DatechCrypto");
				symEnc.init(Cipher.ENCRYPT_MODE,tmpSymKey,secRnd);
				result = symEnc.doFinal(data);
				}
			else if (513 == symAlgoID)
			{
				SecretKeySpec tmpSymKey = new SecretKeySpec(symKey, "SSF33");
				Cipher symEnc = Cipher.getInstance("SSF33/ECB/PKCS5Padding", "DatechCrypto");
				symEnc.init(Cipher.ENCRYPT_MODE,tmpSymKey,secRnd);
				result = symEnc.doFinal(data);
			}
			else
			{
				result = doSymEncrypt(symAlgoID,data, symKey, 0);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	public byte[] doSymDecryptByDevice(byte[] cipher, int symAlgoID, byte[] symKey) {
		byte[] result = null;
		
		try {
			SecureRandom secRnd = SecureRandom.getInstance("DevRandom", "DatechCrypto");
			
			if (257 ==  symAlgoID)//sm1 ECB, can be supported
			{
				SecretKeySpec tmpSymKey = new SecretKeySpec(symKey, "SM1");
				Cipher symEnc = Cipher.getInstance("SM1/ECB/PKCS5Padding", "DatechCrypto");
				symEnc.init(Cipher.DECRYPT_MODE,tmpSymKey,secRnd);
				result = symEnc.doFinal(cipher);
				}
			else if (513 == symAlgoID)
			{
				SecretKeySpec tmpSymKey = new SecretKeySpec(symKey, "SSF33");
				Cipher symEnc = Cipher.getInstance("SSF33/ECB/PKCS5Padding", "DatechCrypto");
				symEnc.init(Cipher.DECRYPT_MODE,tmpSymKey,secRnd);
				result = symEnc.doFinal(cipher);
			}
			else
			{
				result = doSymDecrypt(symAlgoID,cipher, symKey, 0);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public byte[] doRSADecryptWithDeviceKeyPair(KeyPair keyPair, byte[] cipher) {
		byte[] result = null;
		
		try {
			Cipher RsaEnc = Cipher.getInstance("RSA/ECB/PKCS1Padding", "DatechCrypto");
			RsaEnc.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			result = RsaEnc.doFinal(cipher);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	public byte[] doSM2DecryptWithDeviceKeyPair(KeyPair keyPair, byte[] cipher) {
		byte[] result = null;
		try {
			Cipher eccEnc = Cipher.getInstance("ECC/ECB/PKCS1Padding", "DatechCrypto");
			eccEnc.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			result = eccEnc.doFinal(cipher);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	public byte[] encodePKCS7EnveloperByDevice(byte[] cert, byte[] data, int symAlgoId) {
		byte[] result = genPKCS7enveloperWithCert(cert,data,symAlgoId);
		
		if(null == result)
		{
			if (1025 == symAlgoId)
			{
				result = encodeEnveloper(data,1025,cert);
			}
			else if (257 == symAlgoId) {//sm1 ecb
				alderelUtils.logger_info(logger,"SM1 not support.");
			}
			else {
				alderelUtils.logger_info(logger,"symAlgID : "+symAlgoId+" not support.");
			}
		}
		return result;
	}

	@Override
	public byte[] decodePKCS7EnveloperWithDeviceKeyPair(KeyPair keyPair, byte[] envelope) {
		byte[] result = null;
		try {
			alderelEnvelopeStructure envelopePkt = parseEnveloper(envelope);
			
			if (0 == envelopePkt.retCode) {
				if (131328 == envelopePkt.asymAlgoID)
				{
					byte[] tmpSymkey = doSM2DecryptWithDeviceKeyPair(keyPair, envelopePkt.symkeyCipher);
					if (257 == envelopePkt.symAlgoID) {
						// SM1 content is not decrypted here
					}
					else {
						result = doSymDecrypt(envelopePkt.symAlgoID,envelopePkt.cipherText, tmpSymkey,0);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	public byte[] doRSASignWithDeviceKeyPair(KeyPair keyPair, byte[] data, int hashAlgID) {
		byte[] result = null;
		
		String algoString = "";
		if(65538 == hashAlgID)
		{
			algoString = "SHA1/RSA";
		}else if (65540 == hashAlgID) {
			algoString = "SHA-256/RSA/PKCS#1";
		}else if (65541 == hashAlgID) {
			algoString = "SHA-384/RSA/PKCS#1";
		}else if (65542 == hashAlgID) {
			algoString = "SHA-512/RSA/PKCS#1";
		}
		
		try {
			Signature p7signature = Signature.getInstance(algoString,"DatechCrypto");
			p7signature.initSign(keyPair.getPrivate());
			p7signature.update(data);
			result = p7signature.sign();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	public byte[] doSM2SignWithDeviceKeyPair(KeyPair keyPair, byte[] data) {
		byte[] result = null;
		
		try {
			Signature p7signature = Signature.getInstance("SM3/ECC","DatechCrypto");
			p7signature.initSign(keyPair.getPrivate());
			p7signature.update(data);
			result = p7signature.sign();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	public byte[] doRSASignWithDeviceKeyPairByStream(KeyPair keyPair, InputStream data, int hashAlgID) {
		return null;
	}

	@Override
	public byte[] doSM2SignWithDeviceKeyPairByStream(KeyPair keyPair, InputStream data) {
		return null;
	}

	@Override
	public byte[] doRSAPKCS7signWithDeviceKeyPair(KeyPair keyPair, byte[] cert, byte[] content, int hashAlgID,
			boolean detached) {
		byte[] result = null;
		try {
			
			String algoString = getAlgNameWithAlgID(hashAlgID); 

	        /* create a ContentSigner for signing based on the private key supplied */

	        ContentSigner contentSigner = new JcaContentSignerBuilder(algoString).setProvider("DatechCrypto").build(keyPair.getPrivate());

	        /* create and initialize the generator */

	        CMSSignedDataGenerator cmsSignedDataGenerator = new CMSSignedDataGenerator();  

	        X509CertificateHolder theX509CertificateHolder = new X509CertificateHolder(cert);

	        SignerInfoGenerator s = new JcaSignerInfoGeneratorBuilder(

	                        new JcaDigestCalculatorProviderBuilder().setProvider("DatechCrypto").build()).build(contentSigner, theX509CertificateHolder);

	        /*add generated signer info to PKCS#7 envelope and add original certificate */

	        cmsSignedDataGenerator.addSignerInfoGenerator(s);

	        List lCMSX509CertificateHolder = new ArrayList();

	        lCMSX509CertificateHolder.add(theX509CertificateHolder);

	        cmsSignedDataGenerator.addCertificates(new JcaCertStore(lCMSX509CertificateHolder));

	        /* finally compute PKCS#7 and pack PKCS#7 data into ASN.1 structure */

	        CMSSignedData p7 = cmsSignedDataGenerator.generate(new CMSProcessableByteArray(content), detached);

	        DEROctetString derOctetString = new DEROctetString(p7.toASN1Structure().toASN1Primitive());

	        result = derOctetString.getOctets();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	public byte[] doSM2PKCS7signWithDeviceKeyPair(KeyPair keyPair, byte[] cert, byte[] content, boolean detached) {
		byte[] result = null;
		try {		
	        /* create a ContentSigner for signing based on the private key supplied */

			 ContentSigner contentSigner = new JcaContentSignerBuilder("SM3withSM2").setProvider("DatechCrypto").build(keyPair.getPrivate());

	        /* create and initialize the generator */

	        CMSSignedDataGenerator cmsSignedDataGenerator = new CMSSignedDataGenerator();  

	        X509CertificateHolder theX509CertificateHolder = new X509CertificateHolder(cert);

	        SignerInfoGenerator s = new JcaSignerInfoGeneratorBuilder(

	                        new JcaDigestCalculatorProviderBuilder().setProvider("DatechCrypto").build()).build(contentSigner, theX509CertificateHolder);

	        /*add generated signer info to PKCS#7 envelope and add original certificate */

	        cmsSignedDataGenerator.addSignerInfoGenerator(s);

	        List lCMSX509CertificateHolder = new ArrayList();

	        lCMSX509CertificateHolder.add(theX509CertificateHolder);

	        cmsSignedDataGenerator.addCertificates(new JcaCertStore(lCMSX509CertificateHolder));

	        /* finally compute PKCS#7 and pack PKCS#7 data into ASN.1 structure */

	        CMSSignedData p7 = cmsSignedDataGenerator.generate(new CMSProcessableByteArray(content), detached);

	        DEROctetString derOctetString = new DEROctetString(p7.toASN1Structure().toASN1Primitive());

	        result = derOctetString.getOctets();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	public byte[] doECCPKCS7signWithDeviceKeyPair(KeyPair keyPair, byte[] cert, byte[] content, int hashAlgID,
			boolean detached) {
		return null;
	}

	@Override
	public byte[] generateRSACertWithDeviceKeyPair(KeyPair keyPair, byte[] caCert, int hashID, String X500DN) {
		byte[] result = null;
		
		try {
			alderelUtils.logger_debug(logger,"genRSACertWithDeviceKeyPair start...");
			X509v3CertificateBuilder X509v3CertificateBuilder = null;
			
			if(null != caCert)
			{
				X509v3CertificateBuilder = alderelX509v3CertBuilder.genX509v3CertificateBuilder(X500DN,keyPair.getPublic(),getRSAPublicKey(caCert));
			}
			else {
				X509v3CertificateBuilder = alderelX509v3CertBuilder.genX509v3CertificateBuilder(X500DN,null,keyPair.getPublic());
			}
			String algoString = getAlgNameWithAlgID(hashID); 
			ContentSigner contentSigner = new JcaContentSignerBuilder(algoString).setProvider("DatechCrypto").build(keyPair.getPrivate());
			X509CertificateHolder certificateHolder = X509v3CertificateBuilder.build(contentSigner);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			InputStream in = new ByteArrayInputStream(certificateHolder.toASN1Structure().getEncoded());
			X509Certificate theCert = (X509Certificate)cf.generateCertificate(in);
			in.close();
			result = theCert.getEncoded();
			
		} catch (Exception e) {
			alderelUtils.logger_error(logger, e.toString());
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	public byte[] generateSM2CertWithDeviceKeyPair(KeyPair keyPair, byte[] caCert, String X500DN) {
		byte[] result = null;
		
		try {
			ContentSigner contentSigner = new JcaContentSignerBuilder("SM3withSM2").setProvider("DatechCrypto").build(keyPair.getPrivate());
			X509v3CertificateBuilder X509v3CertificateBuilder = null;
			
			if(null != caCert)
			{
				byte[] caPubKeyDer = alderelUtils.toAsn1EncodeWithSM2Pubkey(caCert);
				shcaSM2PublicKey caPubKey = new shcaSM2PublicKey(caPubKeyDer);
				X509v3CertificateBuilder = alderelX509v3CertBuilder.genX509v3CertificateBuilder(X500DN,keyPair.getPublic(),caPubKey);
			}
			else {
				X509v3CertificateBuilder = alderelX509v3CertBuilder.genX509v3CertificateBuilder(X500DN,null,keyPair.getPublic());
			}
			X509CertificateHolder certificateHolder = X509v3CertificateBuilder.build(contentSigner);
			result = certificateHolder.toASN1Structure().getEncoded();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	public byte[] genrateRSAtimeStampResWithDeviceKeyPair(KeyPair keyPair, byte[] data, byte[] tsaCert, Date genTime,
			int hashAlg, String policyOid) {
		String algoString = getAlgNameWithAlgID(hashAlg); 
		byte[] timeStamp = null;
		
		try {
			TimeStampTokenGenerator tsTokenGenerator = alderelTimeStampBuilder.getAlderelRsaTsTokenGenerator(new
					JcaSignerInfoGeneratorBuilder(new
	                		JcaDigestCalculatorProviderBuilder().setProvider("DatechCrypto").build()),
	            		new JcaContentSignerBuilder(algoString).setProvider("DatechCrypto").build(keyPair.getPrivate()),
	            		tsaCert,policyOid);
	    	
			timeStamp = (alderelTimeStampBuilder.buildAlderelRsaTsResp(tsTokenGenerator,data, policyOid, genTime));
		} catch (Exception e) {
			timeStamp = alderelTimeStampBuilder.genAlderelRejectedTimeStamp(e);
		}
		return timeStamp;
	}

	@Override
	public byte[] genrateSM2timeStampResWithDeviceKeyPair(byte[] data, byte[] tsaCert, Date genTime, String policyOid) {
		
		byte[] timeStamp = null;
		try {
			if(signerInfoBuilder ==  null || contentSigner == null)
			{
				timeStamp = b64tohex("MAwwCgIBAgMFBgAAAEA=");
			}
			else {
				TimeStampTokenGenerator tsTokenGenerator = alderelTimeStampBuilder.getAlderelRsaTsTokenGenerator(signerInfoBuilder, contentSigner, tsaCert, policyOid);
				timeStamp = (alderelTimeStampBuilder.buildAlderelRsaTsResp(tsTokenGenerator, data, policyOid, genTime));
			}
		} catch (Exception e) {
			timeStamp = alderelTimeStampBuilder.genAlderelRejectedTimeStamp(e);
		}
		return timeStamp;
	}
	
	@Override
	public byte[] genrateSM2timeStampResWithDeviceKeyPair(KeyPair keyPair, byte[] data, byte[] tsaCert, Date genTime,
			String policyOid) {
		
		byte[] timeStamp = null;
		
		try {
			TimeStampTokenGenerator tsTokenGenerator = alderelTimeStampBuilder.getAlderelRsaTsTokenGenerator(new
					JcaSignerInfoGeneratorBuilder(new
	                		JcaDigestCalculatorProviderBuilder().setProvider("DatechCrypto").build()),
	            		new JcaContentSignerBuilder("SM3withSM2").setProvider("DatechCrypto").build(keyPair.getPrivate()),
	            		tsaCert,policyOid);
			timeStamp = (alderelTimeStampBuilder.buildAlderelRsaTsResp(tsTokenGenerator,data, policyOid, genTime));
		} catch (Exception e) {
			timeStamp = alderelTimeStampBuilder.genAlderelRejectedTimeStamp(e);
		}
		
		return timeStamp;
	}

	@Override
	public KeyPair genECCKeyPairFromCryptoDevice(int index, int lenBits) {
		return null;
	}

	@Override
	public byte[] doECCSignWithDeviceKeyPair(KeyPair keyPair, byte[] data, int hashAlg) {
		return null;
	}

	@Override
	public byte[] generateECCCsrWithDeviceKeyPair(KeyPair keyPair, int hashAlg, String X500DN) {
		return null;
	}

	@Override
	public byte[] generateECCCertWithDeviceKeyPair(KeyPair keyPair, byte[] caCert, int hashID, String X500DN) {
		return null;
	}

	@Override
	public byte[] genrateECCtimeStampResWithDeviceKeyPair(KeyPair keyPair, byte[] data, byte[] tsaCert, Date genTime,
			int hashAlg, String policyOid) {
		return null;
	}

	@Override
	public byte[] generateSM2CrlWithDeviceKeyPair(KeyPair keyPair, byte[] caCert, String X500DN) {
		X509Certificate theCaCert = (X509Certificate)getCertificateFromBuffer(caCert);
		return generateSM2CrlWithDeviceKeyPair(keyPair,theCaCert,X500DN);
	}

	@Override
	public byte[] generateSM2CrlWithDeviceKeyPair(KeyPair keyPair, X509Certificate caCert, String X500DN) {
		return null;
	}

	@Override
	public byte[] generateRSACrlWithDeviceKeyPair(KeyPair keyPair, byte[] caCert, int hashAlg, String X500DN) {
		X509Certificate theCaCert = (X509Certificate)getCertificateFromBuffer(caCert);
		return generateRSACrlWithDeviceKeyPair(keyPair,theCaCert,hashAlg,X500DN);
	}

	@Override
	public byte[] generateRSACrlWithDeviceKeyPair(KeyPair keyPair, X509Certificate caCert, int hashAlg,
			String X500DN) {
		
		byte[] result = null;
		
		try {
			X509v2CRLBuilder crlBuilder = alderelX509v2CRLBuilder.genX509v2CRLBuilder(caCert,X500DN);
			
			String algoString = getAlgNameWithAlgID(hashAlg); 
			ContentSigner contentSigner = new JcaContentSignerBuilder(algoString).setProvider("DatechCrypto").build(keyPair.getPrivate());
	    	X509CRLHolder crlHolder = crlBuilder.build(contentSigner);
	    	
	    	result = crlHolder.toASN1Structure().getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	public byte[] generateSM2CsrWithDeviceKeyPair(KeyPair keyPair, String X500DN) {
		byte[] result = null;
		try {
			alderelCsrUtils csrUtils = new alderelCsrUtils();
			CertificationRequestInfo reqInfo = csrUtils.makeSM2CertReqInfo(X500DN, keyPair.getPublic().getEncoded());
			
			byte[] realSign = doSM2SignWithDeviceKeyPair(keyPair,reqInfo.getEncoded());
			
			if(null != realSign)
			{
				DERBitString signBits = csrUtils.makeSM2CertReqSign(realSign);
				CertificationRequest request = csrUtils.makeCertReq(reqInfo, csrUtils.makeSM2CertReqAlgo(), signBits);
				result = request.getEncoded();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public byte[] generateRSACsrWithDeviceKeyPair(KeyPair keyPair, int hashAlg, String X500DN) {
		byte[] result = null;
		try {
			alderelCsrUtils csrUtils = new alderelCsrUtils();
			CertificationRequestInfo reqInfo = csrUtils.makeCertReqInfo(new X500Principal(X500DN), keyPair.getPublic());
			
			byte[] realSign = doRSASignWithDeviceKeyPair(keyPair, reqInfo.getEncoded(), hashAlg);
			
			if(null != realSign)
			{
				DERBitString signBits = new DERBitString(realSign);
				CertificationRequest request = csrUtils.makeCertReq(reqInfo, csrUtils.makeCertReqAlgo(hashAlg), signBits);
				result = request.getEncoded();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public byte[] generateSM2ocspWithDeviceKeyPair(KeyPair keyPair, byte[] ocspSvrCert, byte[] ocspCaCert,
			String cocspRequest) {
		byte[] result = null;
		
		try {
			OCSPRespBuilder ocspRespBuilder = new OCSPRespBuilder();
			OCSPResp ocspResp = null;
			
			JSONObject cc = new JSONObject(cocspRequest);
			
			if(cc.has("response")) {
				BasicOCSPRespBuilder BasicOCSPRespBuilder = alderelOcspBuilder.genBasicOCSPRespBuilder(cocspRequest,ocspSvrCert,ocspCaCert);
				ContentSigner contentSigner = new JcaContentSignerBuilder("SM3withSM2").setProvider("DatechCrypto").build(keyPair.getPrivate());
				BasicOCSPResp basicOCSPResp = BasicOCSPRespBuilder.build(contentSigner, alderelOcspBuilder.genX509CertificateHolderListFromJSON(cocspRequest),new Date());
		    	
		    	/* create OCSP response from BasicOCSPResp */
		    	ocspResp = ocspRespBuilder.build(0, basicOCSPResp);
			}else {
				ocspResp = ocspRespBuilder.build(cc.getInt("responseStatus"), null);
			}
			
			result = ocspResp.getEncoded();		
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public byte[] generateECCocspWithDeviceKeyPair(KeyPair keyPair, byte[] ocspSvrCert, byte[] ocspCaCert,
			int hashAlg, String cocspRequest) {
		byte[] result = null;
		
		try {
			OCSPRespBuilder ocspRespBuilder = new OCSPRespBuilder();
			OCSPResp ocspResp = null;
			
			JSONObject cc = new JSONObject(cocspRequest);
			
			if(cc.has("response")) {
				BasicOCSPRespBuilder BasicOCSPRespBuilder = alderelOcspBuilder.genBasicOCSPRespBuilder(cocspRequest,ocspSvrCert,ocspCaCert);
				
				String algoString = getAlgNameWithAlgID(hashAlg); 
				ContentSigner contentSigner = new JcaContentSignerBuilder(algoString).setProvider("DatechCrypto").build(keyPair.getPrivate());
				BasicOCSPResp basicOCSPResp = BasicOCSPRespBuilder.build(contentSigner, alderelOcspBuilder.genX509CertificateHolderListFromJSON(cocspRequest),new Date());
		    	
		    	/* create OCSP response from BasicOCSPResp */
		    	ocspResp = ocspRespBuilder.build(0, basicOCSPResp);
			}else {
				ocspResp = ocspRespBuilder.build(cc.getInt("responseStatus"), null);
			}
			
			result = ocspResp.getEncoded();	
						
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public byte[] generateRSAocspWithDeviceKeyPair(KeyPair keyPair, byte[] ocspSvrCert, byte[] ocspCaCert,
			int hashAlg, String cocspRequest) {
		byte[] result = null;
		
		try {
			OCSPRespBuilder ocspRespBuilder = new OCSPRespBuilder();
			OCSPResp ocspResp = null;
			
			JSONObject cc = new JSONObject(cocspRequest);
			
			if(cc.has("response")) {
				BasicOCSPRespBuilder BasicOCSPRespBuilder = alderelOcspBuilder.genBasicOCSPRespBuilder(cocspRequest,ocspSvrCert,ocspCaCert);
				
				String algoString = getAlgNameWithAlgID(hashAlg); 
				ContentSigner contentSigner = new JcaContentSignerBuilder(algoString).setProvider("DatechCrypto").build(keyPair.getPrivate());
				BasicOCSPResp basicOCSPResp = BasicOCSPRespBuilder.build(contentSigner, alderelOcspBuilder.genX509CertificateHolderListFromJSON(cocspRequest),new Date());
		    	
		    	/* create OCSP response from BasicOCSPResp */
		    	ocspResp = ocspRespBuilder.build(0, basicOCSPResp);
			}else {
				ocspResp = ocspRespBuilder.build(cc.getInt("responseStatus"), null);
			}
			
			result = ocspResp.getEncoded();	
						
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public byte[] generateECCCrlWithDeviceKeyPair(KeyPair keyPair, byte[] caCert, int hashAlg, String X500DN) {
		byte[] result = null;
		return result;
	}

	@Override
	public byte[] generateSM2CrlWithDeviceKeyPairByPreviousCrlPath(KeyPair keyPair,byte[] caCert, String X500DN,String crlFullPath) {
		byte[] result = null;
		try {
			ContentSigner contentSigner = new JcaContentSignerBuilder("SM3withSM2").setProvider("DatechCrypto").build(keyPair.getPrivate());
			X509Certificate theCaCert = (X509Certificate)javasafeengine.getCertificateFromBuffer(caCert);
			X509v2CRLBuilder x509v2CRLBuilder = alderelX509v2CRLBuilder.genX509v2CRLBuilderByFullSizeCrl(crlFullPath, theCaCert, X500DN); 
			
			if(null != x509v2CRLBuilder) {
				X509CRLHolder x509crlHolder = x509v2CRLBuilder.build(contentSigner);
			    result = x509crlHolder.toASN1Structure().getEncoded();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public byte[] generateSM2CrlWithDeviceKeyPairByHistoryCrlFolder(KeyPair keyPair,byte[] caCert, String X500DN,String historyFolderPath) {
		byte[] result = null;
		try {
			ContentSigner contentSigner = new JcaContentSignerBuilder("SM3withSM2").setProvider("DatechCrypto").build(keyPair.getPrivate());
			X509Certificate theCaCert = (X509Certificate)javasafeengine.getCertificateFromBuffer(caCert);
			alderelX509v2CRLBuilder alderelCrlBuilder = new alderelX509v2CRLBuilder();
			
			alderelUtils.logger_info(logger,"genX509v2CRLBuilderByCrlList start in datech device.");
			X509v2CRLBuilder x509v2CRLBuilder = alderelCrlBuilder.genX509v2CRLBuilderByCrlList(historyFolderPath, theCaCert, X500DN); 
			
			if(null != x509v2CRLBuilder) {
				alderelUtils.logger_info(logger,"build crl by datech device.");
				X509CRLHolder x509crlHolder = x509v2CRLBuilder.build(contentSigner);
			    result = x509crlHolder.toASN1Structure().getEncoded();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public byte[] generateRSACrlWithDeviceKeyPairByPreviousCrlPath(KeyPair keyPair,byte[] caCert, int hashAlg, String X500DN,String crlFullPath) {
		byte[] result = null;
		try {
			String algoString = getAlgNameWithAlgID(hashAlg); 
			ContentSigner contentSigner = new JcaContentSignerBuilder(algoString).setProvider("DatechCrypto").build(keyPair.getPrivate());
			X509Certificate theCaCert = (X509Certificate)javasafeengine.getCertificateFromBuffer(caCert);
			X509v2CRLBuilder x509v2CRLBuilder = alderelX509v2CRLBuilder.genX509v2CRLBuilderByFullSizeCrl(crlFullPath, theCaCert, X500DN); 
			
			if(null != x509v2CRLBuilder) {
				X509CRLHolder x509crlHolder = x509v2CRLBuilder.build(contentSigner);
			    result = x509crlHolder.toASN1Structure().getEncoded();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public byte[] generateRSACrlWithDeviceKeyPairByHistoryCrlFolder(KeyPair keyPair,byte[] caCert, int hashAlg, String X500DN,String historyFolderPath) {
		byte[] result = null;
		try {
			
			String algoString = getAlgNameWithAlgID(hashAlg); 
			ContentSigner contentSigner = new JcaContentSignerBuilder(algoString).setProvider("DatechCrypto").build(keyPair.getPrivate());
			X509Certificate theCaCert = (X509Certificate)javasafeengine.getCertificateFromBuffer(caCert);
			alderelX509v2CRLBuilder alderelCrlBuilder = new alderelX509v2CRLBuilder();
			X509v2CRLBuilder x509v2CRLBuilder = alderelCrlBuilder.genX509v2CRLBuilderByCrlList(historyFolderPath, theCaCert, X500DN); 
			
			if(null != x509v2CRLBuilder) {
				X509CRLHolder x509crlHolder = x509v2CRLBuilder.build(contentSigner);
			    result = x509crlHolder.toASN1Structure().getEncoded();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public byte[] decodeRSAEnveloperByALDERELStandard(KeyPair keyPair, byte[] envelope, int templateID) {
		byte[] result = null;
		
		alderelEnvelopeStructure remoteEnvelope = parseEnveloperByALDERELStandard(keyPair,envelope,templateID);
		if (0 ==  remoteEnvelope.retCode)
		{
			byte[] tmpSymkey = doRSADecryptWithDeviceKeyPair(keyPair, remoteEnvelope.symkeyCipher);
			if(null != tmpSymkey)
			{
				result = doSymDecryptByDevice(remoteEnvelope.cipherText, remoteEnvelope.symAlgoID, tmpSymkey);
			}
		}
		
		return result;
	}

	@Override
	public byte[] rebuildSM2CrlWithDeviceKeyPair(KeyPair keyPair, byte[] sourceCrl) {
		byte[] result = null;
		try {
			X509CRL sourceX509Crl = alderelX509v2CRLBuilder.getX509CRLFromBuffer(sourceCrl);
			if(null != sourceX509Crl)
			{
				byte[] toBeSigned = sourceX509Crl.getTBSCertList();
				byte[] signData = doSM2SignWithDeviceKeyPair(keyPair,toBeSigned);
				
				if(null != signData)
				{
					result = alderelX509v2CRLBuilder.rebuildX509CRLWithSignData(signData,sourceX509Crl);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public byte[] rebuildRsaCrlWithDeviceKeyPair(KeyPair keyPair, byte[] sourceCrl, int hashAlg) {
		byte[] result = null;
		try {
			X509CRL sourceX509Crl = alderelX509v2CRLBuilder.getX509CRLFromBuffer(sourceCrl);
			if(null != sourceX509Crl)
			{
				byte[] toBeSigned = sourceX509Crl.getTBSCertList();
				byte[] signData = doRSASignWithDeviceKeyPair(keyPair, toBeSigned, hashAlg);
				
				if(null != signData)
				{
					result = alderelX509v2CRLBuilder.rebuildX509CRLWithSignData(signData,sourceX509Crl);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
}
