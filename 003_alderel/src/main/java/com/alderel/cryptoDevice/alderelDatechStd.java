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
import java.security.PrivateKey;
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
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.Store;
import org.json.JSONObject;

public class alderelDatechStd extends javasafeengine implements alderelCryptoDevice
{	
	private static Logger logger = null;
	private static alderelDatechStd instance = null;
	
	public alderelDatechStd() {
		if(logger == null) {
			try {
				Class<?> clazz = Class.forName("org.apache.log4j.Logger");
				if(clazz != null) {
					logger = Logger.getLogger(alderelDatechStd.class);
				}
			} 
			catch (ClassNotFoundException e) {
				logger = null;
		    	e.printStackTrace();
		    }
		}
	}
	
	public static alderelDatechStd getInstance() {
		if(instance == null) {
			instance = new alderelDatechStd();
		}
		return instance;
	}
	
	public int calcDeviceSM2signIndexFromGmSM2Index(int dwGmSM2Index)
	{
		if (dwGmSM2Index > 0)
		{
			return (2*dwGmSM2Index+2);
		}
		return 0;
	}
	
	public int calcDeviceSM2encryptIndexFromGmSM2Index(int dwGmSM2Index)
	{
		if (dwGmSM2Index > 0)
		{
			return (2*dwGmSM2Index+1);
		}
		return 0;
	}

	@Override
	public int calcRSAsignIndexFromCryptoDevice(int dwRsaIndex)
	{
		return dwRsaIndex;
	}
	
	public int calcRSAencryptIndexFromCryptoDevice(int dwRsaIndex)
	{
		return dwRsaIndex;
	}
	
	@Override
	public  int calcSM2signIndexFromCryptoDevice(int dwGmSM2Index)
	{
		return calcDeviceSM2signIndexFromGmSM2Index(dwGmSM2Index);
	}
	
	@Override
	public int calcSM2encryptIndexFromCryptoDevice(int dwSM2Index)
	{
		return calcDeviceSM2encryptIndexFromGmSM2Index(dwSM2Index);
	}
	
	@Override
	public int calcECCsignIndexFromCryptoDevice(int dwEccIndex)
	{
		return 0;
	}
	
	public int calcECCencryptIndexFromCryptoDevice(int dwEccIndex)
	{
		return 0;
	}
	
	
	@Override
	public KeyPair genRSAKeyPairFromCryptoDevice(int dwIndex, int dwKenL)
	{
		KeyPair keyPair = null;
		try {
			SecureRandom random = SecureRandom.getInstance("RsaKey"+String.valueOf(dwIndex), "DatechCrypto");
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "DatechCrypto");
			generator.initialize(dwKenL, random);
			keyPair = generator.genKeyPair();
		} catch (Exception e) {
			alderelLastErrorCode = -1;
			e.printStackTrace();
		}
		
		return keyPair;
	}
	
	@Override
	public KeyPair genSM2KeyPairFromCryptoDevice(int dwIndex)
	{
		KeyPair keyPair = null;
		try {
			SecureRandom random = SecureRandom.getInstance("EccKey"+String.valueOf(dwIndex), "DatechCrypto");
			KeyPairGenerator generator = KeyPairGenerator.getInstance("Ecc", "DatechCrypto");
			generator.initialize(7, random);
			keyPair = generator.generateKeyPair();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return keyPair;
	}
	
	@Override
	public byte[] genRandomBytesByDevice(int dwType, int dwRandomL)
	{
		byte[] random = null;
		SecureRandom devRandom = null;
		
		try {
			devRandom = SecureRandom.getInstance("DevRandom", "DatechCrypto");
			if (dwRandomL > 1024)
			{
				int dwIndex = 0;
				random = new byte[dwRandomL];
				// fill in blocks of at most 1024 bytes, the last one may be shorter
				while(dwIndex < dwRandomL) {
					int len = Math.min(1024, dwRandomL - dwIndex);
					byte[] s_random = devRandom.generateSeed(len);
					System.arraycopy(s_random, 0, random, dwIndex, len);
					dwIndex += 1024;
				}
			}
			else {
				random = devRandom.generateSeed(dwRandomL);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return random;
	}
	
	@Override
	public byte[] doSymEncryptByDevice(byte[] cleanText, int dwSymmAlgoID, byte[] symmKey)
	{
		Cipher cipher = null;
		byte[] cipherText = null;
		SecretKeySpec skey = null;
		SecureRandom random = null;
		
		try {
			random = SecureRandom.getInstance("DevRandom", "DatechCrypto");
			/*
			 * 国内密钥算法标识
			 */
			if (257 == dwSymmAlgoID) {
				skey = new SecretKeySpec(symmKey, "SM1");
				cipher = Cipher.getInstance("SM1/ECB/PKCS5Padding", "DatechCrypto");
				cipher.init(Cipher.ENCRYPT_MODE, skey, random);
				cipherText = cipher.doFinal(cleanText);
			}
			else if (513 == dwSymmAlgoID) {
				skey = new SecretKeySpec(symmKey, "SSF33");
				cipher = Cipher.getInstance("SSF33/ECB/PKCS5Padding", "DatechCrypto");
				cipher.init(Cipher.ENCRYPT_MODE, skey, random);
				cipherText = cipher.doFinal(cleanText);
			}
			else {
				/*
				 * 使用软算法实现
				 */
				cipherText = doSymEncrypt(dwSymmAlgoID, cleanText, symmKey, 0);
			}
		}
		catch(Exception e) {
			
			e.printStackTrace();
		}
		
	
		return cipherText;
	}
	
	
	@Override
	public byte[] doSymDecryptByDevice(byte[] cipherText, int dwSymmAlgoID, byte[] symmKey)
	{
		Cipher cipher = null;
		byte[] cleanText = null;
		SecretKeySpec skey = null;
		SecureRandom random = null;
		
		try {
			random = SecureRandom.getInstance("DevRandom", "DatechCrypto");
			/*
			 * 国内密钥算法标识
			 */
			if (257 == dwSymmAlgoID) {
				skey = new SecretKeySpec(symmKey, "SM1");
				cipher = Cipher.getInstance("SM1/ECB/PKCS5Padding", "DatechCrypto");
				cipher.init(Cipher.DECRYPT_MODE, skey, random);
				cleanText = cipher.doFinal(cipherText);
			}
			else if (513 == dwSymmAlgoID) {
				skey = new SecretKeySpec(symmKey, "SSF33");
				cipher = Cipher.getInstance("SSF33/ECB/PKCS5Padding", "DatechCrypto");
				cipher.init(Cipher.DECRYPT_MODE, skey, random);
				cleanText = cipher.doFinal(cipherText);
			}
			else {
				/*
				 * 使用软算法实现
				 */
				cleanText = doSymDecrypt(dwSymmAlgoID, cipherText, symmKey, 0);
			}
		}
		catch(Exception e) {
			
			e.printStackTrace();
		}
		
	
		return cleanText;
	}

	@Override
	public byte[] doRSADecryptWithDeviceKeyPair(KeyPair keyPair, byte[] cipherText)
	{
		byte[] cleanText = null;
		Cipher cipher = null;
		
		try {
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "DatechCrypto");
			cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			cleanText = cipher.doFinal(cipherText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cleanText;
	}
	

	@Override
	public byte[] doSM2DecryptWithDeviceKeyPair(KeyPair keyPair, byte[] cipherText)
	{
		byte[] cleanText = null;
		Cipher cipher = null;
		
		try {
			cipher = Cipher.getInstance("ECC/ECB/PKCS1Padding", "DatechCrypto");
			cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			cleanText = cipher.doFinal(cipherText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cleanText;
	}
	
	@Override
	public byte[]  encodePKCS7EnveloperByDevice(byte[] plainText, byte[] recipientCert, int dwSymmAlgoID) {
		byte[] cipherTexts = null;
		
		cipherTexts = javasafeengine.genPKCS7enveloperWithCert(plainText, recipientCert, dwSymmAlgoID);
		if(cipherTexts == null) {
			if(1025 == dwSymmAlgoID) {
				cipherTexts = encodeEnveloper(recipientCert, 1025, plainText);
			} else if(257 == dwSymmAlgoID) {
				/*
				 *	SM1由于为硬加密，不支持软算法封装 
				 */
				alderelUtils.logger_info(logger, "SM1 not support.");
				return null;
			} else {
				/*
				 *	暂时不支持的算法标识
				 */
				alderelUtils.logger_info(logger, "symAlgID : " + dwSymmAlgoID + " not support.");
				return null;
			}
		}
		
		return cipherTexts;
	}
	
	/*
	 * 该接口用于解析SHECA信封标准的P7文件，非P7标准做数字信封将出现解析失败
	 */
	@Override
	public byte[] decodePKCS7EnveloperWithDeviceKeyPair(KeyPair keyPair, byte[] aldeRelEnveloperData) {
		byte[] plainText = null;
		alderelEnvelopeStructure alderelEnvType = null;
		
		/*
		 *	信封解析得到对称算法标识和非对称算法标识，使用对应的算法解析 
		 */
		try {
			alderelEnvType = parseEnveloper(aldeRelEnveloperData);
			if (0 != alderelEnvType.retCode) {
				// 未检索出信封标准
				return plainText;
			}

			if (alderelEnvType.asymAlgoID != 131328) {
				// 未识别的信封类型
				return plainText;
			}

			byte[] symKey = doSM2DecryptWithDeviceKeyPair(keyPair, alderelEnvType.symkeyCipher);
			if(257 != alderelEnvType.symAlgoID) {
				/*
				 *	SM1加密系统暂不支持软加解密方式 
				 */
				plainText = doSymDecrypt(alderelEnvType.symAlgoID, alderelEnvType.cipherText, symKey, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return plainText;
		}
		
		return plainText;
	}

	@Override
	public byte[] doRSASignWithDeviceKeyPair(KeyPair keyPair, byte[] plainText, int dwHashAlgoID)
	{
		byte[] signData = null;
		Signature signature = null;
		String hashAlgorithm = "";
		
		if (65538 == dwHashAlgoID){
			hashAlgorithm = "SHA1/RSA";
		}
		else if (65540 == dwHashAlgoID){
			hashAlgorithm = "SHA-256/RSA/PKCS#1";
		}
		else if (65541 == dwHashAlgoID){
			hashAlgorithm = "SHA-384/RSA/PKCS#1";
		}
		else if (65542 == dwHashAlgoID){
			hashAlgorithm = "SHA-512/RSA/PKCS#1";
		}
		
		try {
			signature = Signature.getInstance(hashAlgorithm, "DatechCrypto");
			signature.initSign(keyPair.getPrivate());
			signature.update(plainText);
			signData = signature.sign();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return signData;
	}
	
	@Override
	public byte[] doSM2SignWithDeviceKeyPair(KeyPair keyPair, byte[] plainText)
	{
		byte[] signData = null;
		Signature signature = null;
		String hashAlgorithm = "SM3/ECC";
		
		try {
			signature = Signature.getInstance(hashAlgorithm, "DatechCrypto");
			signature.initSign(keyPair.getPrivate());
			signature.update(plainText);
			signData = signature.sign();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return signData;
	}
	
	@Override
	public byte[] doRSASignWithDeviceKeyPairByStream(KeyPair keyPair, InputStream plainTextStream, int dwHashAlgoID)
	{
			//TODO:不做处理
			return null;
	}
	
	@Override
	public byte[] doSM2SignWithDeviceKeyPairByStream(KeyPair keyPair, InputStream plainTextStream)
	{
			//TODO:不做处理
		
		return null;
	}
	
	public byte[] doRSAPKCS7signWithDeviceKeyPair(KeyPair keyPair, byte[] deviceCert, byte[] plainText, int dwHashAlgoID, boolean enableEncapsulate) {
		
		byte[] signData = null;
		
		try 
		{
			String hashAlgorithm = javasafeengine.getAlgNameWithAlgID(dwHashAlgoID);
			PrivateKey key = keyPair.getPrivate();
			ContentSigner signer = new JcaContentSignerBuilder(hashAlgorithm).setProvider("DatechCrypto").build(key);
			
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		            
			X509CertificateHolder certHolder = new X509CertificateHolder(deviceCert);
			JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("DatechCrypto").build());
			builder.setDirectSignature(true);
			generator.addSignerInfoGenerator(builder.build(signer, certHolder));
		            
			List<X509CertificateHolder> certList = new ArrayList<X509CertificateHolder>();
			certList.add(certHolder);
			Store store = new JcaCertStore(certList);
			generator.addCertificates(store);
		            
			CMSTypedData typeData = new CMSProcessableByteArray(plainText);
			CMSSignedData sd = generator.generate(typeData, enableEncapsulate);
			DEROctetString derop = new DEROctetString(sd.toASN1Structure().toASN1Primitive());
			signData = derop.getOctets();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return signData;
	}
	
	public byte[] doSM2PKCS7signWithDeviceKeyPair(KeyPair keyPair, byte[] deviceCert, byte[] plainText, boolean enableEncapsulate) {
		
		byte[] signData = null;
		
		try 
		{
			String hashAlgorithm = "SM3withSM2";
			PrivateKey key = keyPair.getPrivate();
			ContentSigner signer = new JcaContentSignerBuilder(hashAlgorithm).setProvider("DatechCrypto").build(key);
			
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		            
			X509CertificateHolder certHolder = new X509CertificateHolder(deviceCert);
			JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("DatechCrypto").build());
			builder.setDirectSignature(true);
			generator.addSignerInfoGenerator(builder.build(signer, certHolder));
		            
			List<X509CertificateHolder> certList = new ArrayList<X509CertificateHolder>();
			certList.add(certHolder);
			Store store = new JcaCertStore(certList);
			generator.addCertificates(store);
		            
			CMSTypedData typeData = new CMSProcessableByteArray(plainText);
			CMSSignedData sd = generator.generate(typeData, enableEncapsulate);
			DEROctetString derop = new DEROctetString(sd.toASN1Structure().toASN1Primitive());
			signData = alderelUtils.convertIdFromPKCS7toSM2(derop.getOctets());
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return signData;
	}

	@Override
	public byte[] doECCPKCS7signWithDeviceKeyPair(KeyPair keyPair, byte[] deviceCert, byte[] plainText, int dwHashAlgoID,
			boolean enableEncapsulate) {
		return null;
	}

	@Override
	public byte[] generateRSACertWithDeviceKeyPair(KeyPair keyPair, byte[] issuerPublicKey, int dwHashAlgoID, String subjectName)
	{
		return this.generateRSACertWithDeviceKeyPair(keyPair, issuerPublicKey, null, dwHashAlgoID, subjectName);
	}
	
	@Override
	public byte[] generateSM2CertWithDeviceKeyPair(KeyPair keyPair, byte[] issuerPublicKey, String subjectName)
	{
		return this.generateSM2CertWithDeviceKeyPair(keyPair, issuerPublicKey, null, subjectName);
	}
	
	@Override
	public byte[] generateECCCertWithDeviceKeyPair(KeyPair keyPair, byte[] issuerPublicKey, int dwHashAlgoID, String subjectName)
	{
		return this.generateECCCertWithDeviceKeyPair(keyPair, issuerPublicKey, null, dwHashAlgoID, subjectName);
	}
	
	@Override
	public byte[] generateRSACertWithDeviceKeyPair(KeyPair keyPair, byte[] issuerPublicKey, byte[] certExtInfo, int dwHashAlgoID, String subjectName)
	{
			byte[] certBytes = null;
			
			try {
				alderelUtils.logger_debug(logger, "genRSACertWithDeviceKeyPair start...");
				
				X509v3CertificateBuilder builder = null;
				
				if(issuerPublicKey != null) {
					builder = alderelX509v3CertBuilder.genX509v3CertificateBuilder(subjectName, keyPair.getPublic(), getRSAPublicKey(issuerPublicKey), certExtInfo);
				} else {
					builder = alderelX509v3CertBuilder.genX509v3CertificateBuilder(subjectName, null, keyPair.getPublic(), certExtInfo);
				}
				
				String hashAlgorithm = javasafeengine.getAlgNameWithAlgID(dwHashAlgoID);
				ContentSigner sign = new JcaContentSignerBuilder(hashAlgorithm).setProvider("DatechCrypto").build(keyPair.getPrivate());
				X509CertificateHolder certHolder = builder.build(sign);
				CertificateFactory fact = CertificateFactory.getInstance("X.509");
				
				InputStream certStream = new ByteArrayInputStream(certHolder.toASN1Structure().getEncoded());
				X509Certificate cert = (X509Certificate)fact.generateCertificate(certStream);
				if(certStream != null) {
					certStream.close();
				}
				certBytes = cert.getEncoded();
			} catch (Exception e) {
				alderelUtils.logger_error(logger, e.toString());
				e.printStackTrace();
			}
			
			return certBytes;
	}
	
	@Override
	public byte[] generateSM2CertWithDeviceKeyPair(KeyPair keyPair, byte[] issuerPublicKey, byte[] certExtInfo, String subjectName){
		byte[] certBytes = null;
		
		try {

			X509v3CertificateBuilder certBuilder = null;

			String hashAlgorithm = "SM3withSM2";
			PrivateKey key = keyPair.getPrivate();
			ContentSigner signer = new JcaContentSignerBuilder(hashAlgorithm).setProvider("DatechCrypto").build(key);

			if (issuerPublicKey != null) {
				byte[] tmp = alderelUtils.toAsn1EncodeWithSM2Pubkey(issuerPublicKey);
				shcaSM2PublicKey sm2PublicKey = new shcaSM2PublicKey(tmp);
				certBuilder = alderelX509v3CertBuilder.genX509v3CertificateBuilder(subjectName, keyPair.getPublic(), sm2PublicKey, certExtInfo);
			} else {
				certBuilder = alderelX509v3CertBuilder.genX509v3CertificateBuilder(subjectName, null, keyPair.getPublic(), certExtInfo);
			}

			X509CertificateHolder certHolder = certBuilder.build(signer);
			certBytes = certHolder.toASN1Structure().getEncoded();	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return certBytes;
	}
	
	@Override
	public byte[] generateECCCertWithDeviceKeyPair(KeyPair keyPair, byte[] issuerPublicKey, byte[] certExtInfo, int dwHashAlgoID, String subjectName)
	{
			//TODO:不做处理
		
		return null;
	}
	
	@Override
	public byte[] generateRSACrlWithDeviceKeyPair(KeyPair keyPair, byte[] issuerCert, int dwHashAlgoID, String crlJson) {
		return this.generateRSACrlWithDeviceKeyPair(keyPair, (X509Certificate) getCertificateFromBuffer(issuerCert), dwHashAlgoID, crlJson);
	}
	
	@Override
	public byte[] generateRSACrlWithDeviceKeyPair(KeyPair keyPair, X509Certificate issuerCert, int dwHashAlgoID, String crlJson)
	{
			byte[] certRevocationList = null;
			
			try {
				
				X509v2CRLBuilder builder = alderelX509v2CRLBuilder.genX509v2CRLBuilder(issuerCert, crlJson);
				
				String hashAlgorithm = javasafeengine.getAlgNameWithAlgID(dwHashAlgoID);
				ContentSigner sign = new JcaContentSignerBuilder(hashAlgorithm).setProvider("DatechCrypto").build(keyPair.getPrivate());
				X509CRLHolder crlHolder = builder.build(sign);
				
				certRevocationList = crlHolder.toASN1Structure().getEncoded();	
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return certRevocationList;
	}
	
	@Override
	public byte[] generateSM2CrlWithDeviceKeyPair(KeyPair keyPair, byte[] issuerCert, String crlJson) {
		return this.generateSM2CrlWithDeviceKeyPair(keyPair, (X509Certificate) getCertificateFromBuffer(issuerCert), crlJson);
	}
	
	@Override
	public byte[] generateRSACsrWithDeviceKeyPair(KeyPair keyPair, int dwHashAlgoID, String csrJson) {
		
		byte[] csrBytes = null;
		
		try 
		{
			alderelCsrUtils csrUtils = new alderelCsrUtils();
			CertificationRequestInfo certInfo = csrUtils.makeCertReqInfo(new X500Principal(csrJson), keyPair.getPublic());
			byte[] signData = doRSASignWithDeviceKeyPair(keyPair, certInfo.getEncoded(), dwHashAlgoID);
			if(signData == null) {
				return csrBytes;
			}
			DERBitString sign = new DERBitString(signData);
			CertificationRequest request = csrUtils.makeCertReq(certInfo, csrUtils.makeCertReqAlgo(dwHashAlgoID), sign);
			csrBytes = request.getEncoded();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return csrBytes;
	}
	
	@Override
	public byte[] generateSM2CsrWithDeviceKeyPair(KeyPair keyPair, String csrJson) {
		
		byte[] csrBytes = null;
		
		try 
		{
			alderelCsrUtils csrUtils = new alderelCsrUtils();
			CertificationRequestInfo certInfo = csrUtils.makeSM2CertReqInfo(csrJson, keyPair.getPublic().getEncoded());
			byte[] signData = doSM2SignWithDeviceKeyPair(keyPair, certInfo.getEncoded());
			if(signData == null) {
				return csrBytes;
			}
			DERBitString sign = csrUtils.makeSM2CertReqSign(signData);
			CertificationRequest request = csrUtils.makeCertReq(certInfo, csrUtils.makeSM2CertReqAlgo(), sign);
			csrBytes = request.getEncoded();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return csrBytes;
	}
	
	@Override
	public byte[] generateSM2CrlWithDeviceKeyPair(KeyPair keyPair, X509Certificate issuerCert, String crlJson)
	{
			//TODO:不做处理
		
		return null;
	}
	
	@Override
	public byte[] generateECCCrlWithDeviceKeyPair(KeyPair keyPair, byte[] issuerCert, int dwHashAlgoID, String crlJson)
	{
			//TODO:不做处理
		
		return null;
	}
	
	@Override
	public byte[] generateRSAocspWithDeviceKeyPair(KeyPair keyPair, byte[] issuerCert, byte[] ocspCert, int dwHashAlgoID, String ocspJson)
	{
			byte[] ocspResBytes = null;
			try 
			{
				OCSPRespBuilder ocspBuilder = new OCSPRespBuilder();
				JSONObject json = new JSONObject(ocspJson);
				OCSPResp ocspResp = null;
				
				if (true == json.has("response")) 
				{
					BasicOCSPRespBuilder basicOcspBuilder = alderelOcspBuilder.genBasicOCSPRespBuilder(ocspJson, issuerCert, ocspCert);
					String hashAlgorithm = javasafeengine.getAlgNameWithAlgID(dwHashAlgoID);
					ContentSigner sign = new JcaContentSignerBuilder(hashAlgorithm).setProvider("DatechCrypto").build(keyPair.getPrivate());	
					BasicOCSPResp ocspRes = basicOcspBuilder.build(sign, alderelOcspBuilder.genX509CertificateHolderListFromJSON(ocspJson), new Date());
					ocspResp = ocspBuilder.build(OCSPResp.SUCCESSFUL, ocspRes);
				} 
				else 
				{
					ocspResp = ocspBuilder.build(json.getInt("responseStatus"), null);
				}
				
				ocspResBytes = ocspResp.getEncoded();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			return ocspResBytes;
	}
	
	@Override
	public byte[] generateSM2ocspWithDeviceKeyPair(KeyPair keyPair, byte[] issuerCert, byte[] ocspCert, String ocspJson)
	{
			byte[] ocspResBytes = null;
			try 
			{
				OCSPRespBuilder ocspBuilder = new OCSPRespBuilder();
				JSONObject json = new JSONObject(ocspJson);
				OCSPResp ocspResp = null;
				
				if (true == json.has("response")) 
				{
					BasicOCSPRespBuilder basicOcspBuilder = alderelOcspBuilder.genBasicOCSPRespBuilder(ocspJson, issuerCert, ocspCert);
					String hashAlgorithm = "SM3withSM2";
					ContentSigner sign = new JcaContentSignerBuilder(hashAlgorithm).setProvider("DatechCrypto").build(keyPair.getPrivate());	
					BasicOCSPResp ocspRes = basicOcspBuilder.build(sign, alderelOcspBuilder.genX509CertificateHolderListFromJSON(ocspJson), new Date());
					ocspResp = ocspBuilder.build(OCSPResp.SUCCESSFUL, ocspRes);
				} 
				else 
				{
					ocspResp = ocspBuilder.build(json.getInt("responseStatus"), null);
				}
				
				ocspResBytes = ocspResp.getEncoded();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			return ocspResBytes;
	}
	
	@Override
	public byte[] generateECCocspWithDeviceKeyPair(KeyPair keyPair, byte[] issuerCert, byte[] ocspCert, int dwHashAlgoID,
			String ocspJson)
	{
			byte[] ocspResBytes = null;
			try 
			{
				OCSPRespBuilder ocspBuilder = new OCSPRespBuilder();
				JSONObject json = new JSONObject(ocspJson);
				OCSPResp ocspResp = null;
				
				if (true == json.has("response")) 
				{
					BasicOCSPRespBuilder basicOcspBuilder = alderelOcspBuilder.genBasicOCSPRespBuilder(ocspJson, issuerCert, ocspCert);
					String hashAlgorithm = javasafeengine.getAlgNameWithAlgID(dwHashAlgoID);
					ContentSigner sign = new JcaContentSignerBuilder(hashAlgorithm).setProvider("DatechCrypto").build(keyPair.getPrivate());	
					BasicOCSPResp ocspRes = basicOcspBuilder.build(sign, alderelOcspBuilder.genX509CertificateHolderListFromJSON(ocspJson), new Date());
					ocspResp = ocspBuilder.build(OCSPResp.SUCCESSFUL, ocspRes);
				} 
				else 
				{
					ocspResp = ocspBuilder.build(json.getInt("responseStatus"), null);
				}
				
				ocspResBytes = ocspResp.getEncoded();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			return ocspResBytes;
	}
	
	@Override 
	public byte[] generateRSACrlWithDeviceKeyPairByPreviousCrlPath(KeyPair keyPair, byte[] issuerCert, int dwHashAlgoID,
			String csrJson, String previousCrlpath) {
		byte[] newCrl = null;
		
		try {
			String hashAlgorithm = javasafeengine.getAlgNameWithAlgID(dwHashAlgoID);
			PrivateKey key = keyPair.getPrivate();
			ContentSigner signer = new JcaContentSignerBuilder(hashAlgorithm).setProvider("DatechCrypto").build(key);
			X509v2CRLBuilder crlBuilder = null;
			X509Certificate cert = (X509Certificate) javasafeengine.getCertificateFromBuffer(issuerCert);
			
			crlBuilder = alderelX509v2CRLBuilder.genX509v2CRLBuilderByFullSizeCrl(previousCrlpath, cert, csrJson);
			if(crlBuilder != null) {
				X509CRLHolder crlHolder = crlBuilder.build(signer);
				newCrl = crlHolder.toASN1Structure().getEncoded();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return newCrl;
	}
	
	@Override
	public byte[] generateRSACrlWithDeviceKeyPairByHistoryCrlFolder(KeyPair keyPair, byte[] issuerCert,
			int dwHashAlgoID, String crlJson, String historyCrlFolder) {
		byte[] newCrl = null;
		
		try {
			String hashAlgorithm = javasafeengine.getAlgNameWithAlgID(dwHashAlgoID);
			PrivateKey key = keyPair.getPrivate();
			ContentSigner signer = new JcaContentSignerBuilder(hashAlgorithm).setProvider("DatechCrypto").build(key);
			X509v2CRLBuilder crlBuilder = null;
			X509Certificate cert = (X509Certificate) javasafeengine.getCertificateFromBuffer(issuerCert);
			
			alderelX509v2CRLBuilder crlUtils = new alderelX509v2CRLBuilder();
			
			crlBuilder = crlUtils.genX509v2CRLBuilderByCrlList(historyCrlFolder, cert, crlJson);
			if(crlBuilder != null) {
				X509CRLHolder crlHolder = crlBuilder.build(signer);
				newCrl = crlHolder.toASN1Structure().getEncoded();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return newCrl;
	}
	
	@Override 
	public byte[] generateSM2CrlWithDeviceKeyPairByPreviousCrlPath(KeyPair keyPair, byte[] issuerCert, String crlJson,
			String previousCrlpath) {
		byte[] newCrl = null;
		
		try {
			
			String hashAlgorithm = "SM3withSM2";
			PrivateKey key = keyPair.getPrivate();
			ContentSigner signer = new JcaContentSignerBuilder(hashAlgorithm).setProvider("DatechCrypto").build(key);
			X509v2CRLBuilder crlBuilder = null;
			X509Certificate cert = (X509Certificate) javasafeengine.getCertificateFromBuffer(issuerCert);
			crlBuilder = alderelX509v2CRLBuilder.genX509v2CRLBuilderByFullSizeCrl(previousCrlpath, cert, crlJson);
			if(crlBuilder != null) {
				X509CRLHolder crlHolder = crlBuilder.build(signer);
				newCrl = crlHolder.toASN1Structure().getEncoded();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return newCrl;
	}
	
	@Override
	public byte[] generateSM2CrlWithDeviceKeyPairByHistoryCrlFolder(KeyPair keyPair, byte[] issuerCert,
			String crlJson, String historyCrlFolder) {
		byte[] newCrl = null;
		
		try {
			String hashAlgorithm = "SM3withSM2";
			PrivateKey key = keyPair.getPrivate();
			ContentSigner signer = new JcaContentSignerBuilder(hashAlgorithm).setProvider("DatechCrypto").build(key);
			X509v2CRLBuilder crlBuilder = null;
			X509Certificate cert = (X509Certificate) javasafeengine.getCertificateFromBuffer(issuerCert);
			
			alderelX509v2CRLBuilder crlUtils = new alderelX509v2CRLBuilder();
			
			alderelUtils.logger_info(logger, "genX509v2CRLBuilderByCrlList start in datech device.");
			crlBuilder = crlUtils.genX509v2CRLBuilderByCrlList(historyCrlFolder, cert, crlJson);
			if(crlBuilder != null) {
				alderelUtils.logger_info(logger, "build crl by datech device.");
				X509CRLHolder crlHolder = crlBuilder.build(signer);
				newCrl = crlHolder.toASN1Structure().getEncoded();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return newCrl;
	}
	
	@Override
	public byte[] decodeRSAEnveloperByALDERELStandard(KeyPair keyPair, byte[] aldeRelEnveloperData, int dwSymmAlgoID) {
		byte[] plainText = null;
		alderelEnvelopeStructure alderelEnvType = null;
		
		/*
		 *	信封解析得到对称算法标识和非对称算法标识，使用对应的算法解析 
		 */
		alderelEnvType = this.parseEnveloperByALDERELStandard(keyPair, aldeRelEnveloperData, dwSymmAlgoID
				);
		if (0 == alderelEnvType.retCode) {
			byte[] symKey = doRSADecryptWithDeviceKeyPair(keyPair, alderelEnvType.symkeyCipher);
			if(symKey != null) {
				plainText = doSymDecryptByDevice(alderelEnvType.cipherText, alderelEnvType.symAlgoID, symKey);
			}
		}
		else {
			// 未检索出信封标准
			return plainText;
		}
		
		return plainText;
	}
	
	@Override
	public byte[] rebuildSM2CrlWithDeviceKeyPair(KeyPair keyPair, byte[] crl) {
		byte[] newTsl = null;
		
		try {
			X509CRL derProc = alderelX509v2CRLBuilder.getX509CRLFromBuffer(crl);
			if (null != derProc) {
				byte[] data = derProc.getTBSCertList();
				byte[] signData = doSM2SignWithDeviceKeyPair(keyPair, data);
				if (null == signData) {
					return newTsl;
				}
				
				newTsl = alderelX509v2CRLBuilder.rebuildX509CRLWithSignData(signData, derProc);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return newTsl;
	}
	
	/*
	 * 重建RSA的CRL签名
	 */
	@Override
	public byte[] rebuildRsaCrlWithDeviceKeyPair(KeyPair keyPair, byte[] crl, int dwHashAlgoID) {
		byte[] newTsl = null;
		
		try {
			X509CRL derProc = alderelX509v2CRLBuilder.getX509CRLFromBuffer(crl);
			if (null != derProc) {
				byte[] data = derProc.getTBSCertList();
				byte[] signData = doRSASignWithDeviceKeyPair(keyPair, data, dwHashAlgoID);
				if (null == signData) {
					return newTsl;
				}
				
				newTsl = alderelX509v2CRLBuilder.rebuildX509CRLWithSignData(signData, derProc);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return newTsl;
	}
	
	
	@Override
	public byte[] genrateRSAtimeStampResWithDeviceKeyPair(KeyPair keyPair, byte[] request, byte[] tsCert, Date genDate,
			int dwHashAlgoID, String tsaPolicy) {
		
		ContentSigner signer = null;
		byte[] response = null;
		String hashAlgorithm = javasafeengine.getAlgNameWithAlgID(dwHashAlgoID);
		TimeStampTokenGenerator tsTokenGen = null;
		DigestCalculatorProvider digCalcProvider = null;
		
		try
		{
			digCalcProvider = new JcaDigestCalculatorProviderBuilder().setProvider("DatechCrypto").build();
			JcaSignerInfoGeneratorBuilder signerInfoGenBuilder = new JcaSignerInfoGeneratorBuilder(digCalcProvider);
			signer = new JcaContentSignerBuilder(hashAlgorithm).setProvider("DatechCrypto").build(keyPair.getPrivate());
			tsTokenGen = alderelTimeStampBuilder.getAlderelRsaTsTokenGenerator(signerInfoGenBuilder, signer, tsCert, tsaPolicy);
			response = alderelTimeStampBuilder.buildAlderelRsaTsResp(tsTokenGen, request, tsaPolicy, genDate);
		}
		catch(Exception e)
		{
			response = alderelTimeStampBuilder.genAlderelRejectedTimeStamp(e);
		}
		
		return response;
	}
	
	@Override
	public byte[] genrateSM2timeStampResWithDeviceKeyPair(KeyPair keyPair, byte[] request, byte[] tsCert,
			Date genDate, String tsaPolicy) {
		
		ContentSigner signer = null;
		byte[] response = null;
		String hashAlgorithm = "SM3withSM2";
		TimeStampTokenGenerator tsTokenGen = null;
		DigestCalculatorProvider digCalcProvider = null;
		
		try
		{
			digCalcProvider = new JcaDigestCalculatorProviderBuilder().setProvider("DatechCrypto").build();
			JcaSignerInfoGeneratorBuilder signerInfoGenBuilder = new JcaSignerInfoGeneratorBuilder(digCalcProvider);
			signer = new JcaContentSignerBuilder(hashAlgorithm).setProvider("DatechCrypto").build(keyPair.getPrivate());
			tsTokenGen = alderelTimeStampBuilder.getAlderelRsaTsTokenGenerator(signerInfoGenBuilder, signer, tsCert, tsaPolicy);
			response = alderelTimeStampBuilder.buildAlderelRsaTsResp(tsTokenGen, request, tsaPolicy, genDate);
		}
		catch(Exception e)
		{
			response = alderelTimeStampBuilder.genAlderelRejectedTimeStamp(e);
		}
		
		return response;
	}

	@Override
	public KeyPair genECCKeyPairFromCryptoDevice(int dwIndex, int dwKenL) {
		return null;
	}

	@Override
	public byte[] doECCSignWithDeviceKeyPair(KeyPair keyPair, byte[] plainText, int dwHashAlgoID) {
		return null;
	}

	@Override
	public byte[] generateECCCsrWithDeviceKeyPair(KeyPair keyPair, int dwHashAlgoID, String csrJson) {
		return null;
	}

	@Override
	public byte[] genrateECCtimeStampResWithDeviceKeyPair(KeyPair keyPair, byte[] request, byte[] tsCert, Date genDate,
			int dwHashAlgoID, String tsaPolicy) {
		return null;
	}
}
