/*
 * Implements the crypto-device interface on top of the javasafeengine software engine. Private-key
 * work goes through a named JCA provider: key generation, signing, RSA and SM2 decryption, SM1 and
 * SSF33 ciphers and random bytes. Parsing and most other symmetric work stay with the superclass.
 * PKCS#7 signing, certificates, CRLs, CSRs, OCSP and time stamp responses each build a Bouncy
 * Castle ContentSigner over the device private key and pass it to builder helpers that read their
 * fields from a JSON context string. Most methods catch their own exceptions and return null,
 * while the time stamp methods return a rejected response instead. The static logger, cached
 * signer pair and singleton are shared by all instances, and genSM2InfoSignerWithDeviceKeyPair
 * must run before the four-argument SM2 time stamp method can sign.
 */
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
import java.security.PublicKey;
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
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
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
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.Store;
import org.json.JSONObject;

public class alderelDatechStd extends javasafeengine implements alderelCryptoDevice{

	/**
	 * Shared by every instance; it stays null when log4j cannot be loaded, and the alderelUtils
	 * logging helpers are then handed null.
	 */
	static Logger logger4this = null;
	/**
	 * Set together with contentSigner only by genSM2InfoSignerWithDeviceKeyPair; while either is
	 * null, the four-argument SM2 time stamp method returns its fixed fallback bytes instead of
	 * signing.
	 */
	private static JcaSignerInfoGeneratorBuilder signerInfoBuilder = null;
	private static ContentSigner contentSigner = null;

	public alderelDatechStd() {
		super();
		// Only a construction that finds the shared logger still null resolves it; later instances
		// reuse it.
		if( logger4this == null ){
			try {
				// Probes for log4j by name first; if the class cannot be loaded the logger stays
				// null and only the stack trace is printed.
				Class.forName("org.apache.log4j.Logger");
				logger4this = Logger.getLogger(alderelDatechStd.class);
			} catch (ClassNotFoundException e) {
				logger4this = null;
				e.printStackTrace();
			}
		}		
	}
	
	private static alderelDatechStd myProvider = null;	
	/**
	 * Lazily creates one shared instance on the first call; the constructor stays public, so other
	 * instances can exist, and all of them share the static fields anyway.
	 */
	public static alderelDatechStd getInstance(){
		if(myProvider==null)
			myProvider = new alderelDatechStd();
		return myProvider;
	}
		
	@Override
	public int calcDeviceSM2signIndexFromGmSM2Index(int gmSM2Index) {
		  // Maps a configured SM2 key index to the device signing slot as 2n+2, so index 3 gives
		  // 8; zero or negative input gives 0.
		  int retCode = 0;
		  if(gmSM2Index>0){
			  retCode = 2*gmSM2Index+2;
		  }
		  return retCode;
	}

	@Override
	public int calcDeviceSM2encryptIndexFromGmSM2Index(int gmSM2Index) {
		  // The encryption slot is the odd number just below the signing slot, 2n+1, so index 3
		  // gives 7; zero or negative input gives 0.
		  int retCode = 0;
		  if(gmSM2Index>0){
			  retCode = 2*gmSM2Index+1;
		  }
		  return retCode;
	}
	
	@Override
	public int calcRSAsignIndexFromCryptoDevice(int cfgIdx) {
		// RSA indices pass through unchanged, unlike the SM2 ones.
		return cfgIdx;
	}

	@Override
	public int calcRSAencryptIndexFromCryptoDevice(int cfgIdx) {
		return cfgIdx;
	}
	
	@Override
	public int calcSM2signIndexFromCryptoDevice(int cfgIdx) {		 
		// Reuses the GM mapping above, so configured index 1 becomes signing slot 4.
		return calcDeviceSM2signIndexFromGmSM2Index(cfgIdx);
	}
	
	@Override
	public int calcSM2encryptIndexFromCryptoDevice(int cfgIdx) {
		// Reuses the GM mapping above, so configured index 1 becomes encryption slot 3.
		return calcDeviceSM2encryptIndexFromGmSM2Index(cfgIdx);
	}
	
	@Override
	public int calcECCsignIndexFromCryptoDevice(int cfgIdx) {
		return 0;
	}
	
	@Override
	public int calcECCencryptIndexFromCryptoDevice(int cfgIdx) {
		return 0;
	}
	
	@Override
	public KeyPair genRSAKeyPairFromCryptoDevice(int keyIdx, int moduleLen) {
		KeyPair kr = null;
		try{
		    // The key index is appended to the SecureRandom algorithm name, so keyIdx 5 requests
		    // "RsaKey5" from the provider, and that instance drives the key generation.
		    SecureRandom sr=SecureRandom.getInstance("RsaKey"+keyIdx,"DatechCrypto");
		    KeyPairGenerator pg = KeyPairGenerator.getInstance("RSA","DatechCrypto");
		    // moduleLen is passed straight to initialize as the key size; a value the provider
		    // rejects lands in the catch and the method returns null.
		    pg.initialize(moduleLen, sr);
		    kr = pg.genKeyPair();
		}
		catch( Exception e ){
            // Of the two key generators, only this one records a failure in alderelLastErrorCode;
            // the SM2 one only prints the trace.
            alderelLastErrorCode = -1;
            e.printStackTrace();
		}
		return kr;
	}

	@Override
	public KeyPair genSM2KeyPairFromCryptoDevice(int keyIdx) {
		KeyPair kr = null;
		try {
		    // Same naming scheme as the RSA generator: keyIdx 2 requests "EccKey2".
		    SecureRandom sr=SecureRandom.getInstance("EccKey"+keyIdx,"DatechCrypto");
		    KeyPairGenerator pg=KeyPairGenerator.getInstance("Ecc", "DatechCrypto");
		    pg.initialize(7, sr);
		    kr = pg.generateKeyPair();
		}
		catch (Exception e){
            e.printStackTrace();
		}
		return kr;
	}

	@Override
	public byte[] genRandomBytesByDevice(int keyIdx, int len) {
		byte[] oRnd = null;
		try {
		    // Bytes come from generateSeed on the provider's "DevRandom" instance, not from
		    // nextBytes.
		    SecureRandom sr=SecureRandom.getInstance("DevRandom","DatechCrypto");
		    // Requests above K_CRYPTO_DEVICE_RND_MAX_SIZE are split into chunks; requests up to
		    // that size are one generateSeed call.
		    if( len > K_CRYPTO_DEVICE_RND_MAX_SIZE){
		    	oRnd = new byte[len];
		    	int cnt = 0;
		    	// fill the buffer in blocks of at most 1024 bytes
		    	while( cnt<len){
		    		// The last chunk is cut to what remains: with len equal to twice the maximum
		    		// plus 5, the chunks are max, max and 5.
		    		int chunk = Math.min(K_CRYPTO_DEVICE_RND_MAX_SIZE, len - cnt);
		    		byte[] bOneRnd = sr.generateSeed(chunk);
			    	System.arraycopy(bOneRnd,0,oRnd,cnt,chunk);
			    	// Advancing by the full maximum is enough because only the last chunk is
			    	// short, and cnt then reaches or passes len, which ends the loop.
			    	cnt = cnt + K_CRYPTO_DEVICE_RND_MAX_SIZE;
		    	}
		    }
		    else
		    	oRnd = sr.generateSeed(len);

		}
		catch (Exception e){
            e.printStackTrace();
		}
		return oRnd;
	}

	@Override
	public byte[] doSymEncryptByDevice(byte[] raw, int symAlgID, byte[] symKey) {
		byte[] oEnc = null;
		try {
		    SecureRandom sr=SecureRandom.getInstance("DevRandom","DatechCrypto");
		    Cipher cie = null;
		    // Only SM1 and SSF33 go through the provider, both in ECB mode with PKCS5 padding;
		    // every other algorithm ID is handed to the superclass software cipher.
		    if( alderelUtils.K_ALDEREL_SYM_SM1 == symAlgID ){
		    	SecretKeySpec oKeySpec = new SecretKeySpec(symKey,"SM1");
			    cie=Cipher.getInstance("SM1/ECB/PKCS5Padding","DatechCrypto");
			    // The random source is passed to init; ECB takes no IV.
			    cie.init(Cipher.ENCRYPT_MODE, oKeySpec, sr);
			    oEnc = cie.doFinal(raw);
		    }
		    else if( alderelUtils.K_ALDEREL_SYM_SSF33 == symAlgID ){
		    	SecretKeySpec oKeySpec = new SecretKeySpec(symKey,"SSF33");
			    cie=Cipher.getInstance("SSF33/ECB/PKCS5Padding","DatechCrypto");
			    cie.init(Cipher.ENCRYPT_MODE, oKeySpec, sr);
			    oEnc = cie.doFinal(raw);
		    }
		    else{
		    	oEnc = super.doSymEncrypt(symAlgID, raw, symKey, 0);
		    }
		}
		catch (Exception e){
            e.printStackTrace();
		}
		return oEnc;
	}

	@Override
	public byte[] doSymDecryptByDevice(byte[] raw, int symAlgID, byte[] symKey) {
		byte[] oDec = null;
		try {
		    SecureRandom sr=SecureRandom.getInstance("DevRandom","DatechCrypto");
		    Cipher cie = null;
		    // Mirrors doSymEncryptByDevice: the same two algorithm IDs decrypt through the
		    // provider, and the rest go through the superclass.
		    if( alderelUtils.K_ALDEREL_SYM_SM1 == symAlgID ){
		    	SecretKeySpec oKeySpec = new SecretKeySpec(symKey,"SM1");
			    cie=Cipher.getInstance("SM1/ECB/PKCS5Padding","DatechCrypto");
			    cie.init(Cipher.DECRYPT_MODE, oKeySpec, sr);
			    oDec = cie.doFinal(raw);
		    }
		    else if( alderelUtils.K_ALDEREL_SYM_SSF33 == symAlgID ){
		    	SecretKeySpec oKeySpec = new SecretKeySpec(symKey,"SSF33");
			    cie=Cipher.getInstance("SSF33/ECB/PKCS5Padding","DatechCrypto");
			    cie.init(Cipher.DECRYPT_MODE, oKeySpec, sr);
			    oDec = cie.doFinal(raw);
		    }
		    else{
		    	oDec = super.doSymDecrypt(symAlgID, raw, symKey, 0);
		    }
		}
		catch (Exception e){
            e.printStackTrace();
		}
		return oDec;
	}

	@Override
	public byte[] doRSADecryptWithDeviceKeyPair(KeyPair kr, byte[] bCipher) {
		byte[] oDec = null;
		try{
			// Decrypts with PKCS#1 v1.5 padding; only the private half of kr is read.
			Cipher decCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding","DatechCrypto");
		    decCipher.init(Cipher.DECRYPT_MODE, kr.getPrivate());
		    oDec = decCipher.doFinal(bCipher);
		}
		catch (Exception e){
            e.printStackTrace();
		}
		return oDec;
	}

	@Override
	public byte[] doSM2DecryptWithDeviceKeyPair(KeyPair kr, byte[] bCipher) {
		byte[] oDec = null;
		try{
			// SM2 decryption is requested through the provider's "ECC/ECB/PKCS1Padding"
			// transformation; any error gives null.
			Cipher decCipher = Cipher.getInstance("ECC/ECB/PKCS1Padding","DatechCrypto");
		    decCipher.init(Cipher.DECRYPT_MODE, kr.getPrivate());
		    oDec = decCipher.doFinal(bCipher);
		}
		catch (Exception e){
            e.printStackTrace();
		}
		return oDec;
	}

	@Override
	public byte[] encodePKCS7EnveloperByDevice(byte[] bCert, byte[] raw, int symAlgID) {
		byte[] env = null;
		// The superclass envelope builder is tried first; the branches below run only when it
		// returns null.
		env = super.genPKCS7enveloperWithCert(bCert, raw, symAlgID);
		if( env == null ){
			// As a fallback, SM4 retries with encodeEnveloper, while SM1 and any other ID are only
			// logged and the result stays null.
			if( alderelUtils.K_ALDEREL_SYM_SM4 == symAlgID ){
				env = super.encodeEnveloper(raw, alderelUtils.K_ALDEREL_SYM_SM4, bCert);
			}
			else if( alderelUtils.K_ALDEREL_SYM_SM1 == symAlgID ){
				alderelUtils.logger_info(logger4this, "SM1 not support.");
			}
			else{
				alderelUtils.logger_info(logger4this, "symAlgID : "+symAlgID+" not support.");
			}
		}
		return env;
	}

	@Override
	public byte[] decodePKCS7EnveloperWithDeviceKeyPair(KeyPair kr, byte[] bCipher) {
		byte[] oDec = null;
		try{
			// The envelope is parsed in software; only the wrapped symmetric key is decrypted with
			// the device key pair.
			alderelEnvelopeStructure envInfo = super.parseEnveloper(bCipher);
			// Only an envelope that parses with retCode 0 and names SM2 is processed; RSA or
			// unparsable envelopes return null.
			if(envInfo.retCode==0 && envInfo.asymAlgoID==alderelUtils.K_ALDEREL_ASYM_SM2){
				byte[] bSymkey = doSM2DecryptWithDeviceKeyPair(kr, envInfo.symkeyCipher);
				// SM1 content is skipped, so an SM1 envelope returns null even though its key was
				// unwrapped; other algorithms are decrypted by the superclass.
				if( alderelUtils.K_ALDEREL_SYM_SM1 != envInfo.symAlgoID ){
					oDec = super.doSymDecrypt(envInfo.symAlgoID,envInfo.cipherText,bSymkey,0);
				}
			}
		}
		catch (Exception e){
            e.printStackTrace();
		}
		return oDec;		
	}
	
	/**
	 * Turns a signature algorithm constant into the provider's name, so K_SGD_SHA256_RSA gives
	 * "SHA-256/RSA/PKCS#1"; any other ID gives an empty string.
	 */
	private String getAlgNameByDevice(int hashAlgID){
		String algName = "";		
		if(hashAlgID==alderelUtils.K_SGD_SHA1_RSA){
			algName = "SHA1/RSA";
		}
		else if(hashAlgID==alderelUtils.K_SGD_SHA256_RSA){
			algName = "SHA-256/RSA/PKCS#1";
		}
		else if(hashAlgID==alderelUtils.K_SGD_SHA384_RSA){
			algName = "SHA-384/RSA/PKCS#1";
		}
		else if(hashAlgID==alderelUtils.K_SGD_SHA512_RSA){
			algName = "SHA-512/RSA/PKCS#1";
		}
		return algName;
	}

	@Override
	public byte[] doRSASignWithDeviceKeyPair(KeyPair kr, byte[] raw, int hashAlgID) {
		byte[] oSign = null;
		// hashAlgID is mapped by getAlgNameByDevice, so it must be one of its four K_SGD RSA
		// constants; a failed lookup or signing error returns null.
		String algName = getAlgNameByDevice(hashAlgID);		
		try{
			Signature tSig = Signature.getInstance(algName,"DatechCrypto");
		    tSig.initSign(kr.getPrivate());
		    tSig.update(raw);
		    oSign = tSig.sign();
		}
		catch ( Exception e ){
			e.printStackTrace();
		}
		return oSign;
	}

	@Override
	public byte[] doSM2SignWithDeviceKeyPair(KeyPair kr, byte[] raw) {
		byte[] oSign = null;
		try{
			// SM2 signing is requested as "SM3/ECC" from the provider, over the whole raw buffer.
			Signature tSig = Signature.getInstance("SM3/ECC","DatechCrypto");
		    tSig.initSign(kr.getPrivate());
		    tSig.update(raw);
		    oSign = tSig.sign();
		}
		catch ( Exception e ){
			e.printStackTrace();
		}
		return oSign;
	}

	@Override
	public byte[] doRSASignWithDeviceKeyPairByStream(KeyPair kr, InputStream inStream, int signAlgID) {
		return null;
	}

	@Override
	public byte[] doSM2SignWithDeviceKeyPairByStream(KeyPair kr, InputStream inStream) {
		return null;
	}
	
	@Override
	public byte[] doRSAPKCS7signWithDeviceKeyPair(KeyPair kr, byte[] bSignCert, byte[] raw, int algID, boolean isAttach) {
		byte[] oRet = null;		
		try{
			// Here algID is mapped by the superclass getAlgNameWithAlgID into a Bouncy Castle
			// name, unlike the direct signing methods, which use getAlgNameByDevice.
			String algName = javasafeengine.getAlgNameWithAlgID(algID);
			ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("DatechCrypto").build(kr.getPrivate());
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			X509CertificateHolder oSignCert = new X509CertificateHolder(bSignCert);
			JcaSignerInfoGeneratorBuilder myBuilder = new JcaSignerInfoGeneratorBuilder(
					new JcaDigestCalculatorProviderBuilder().setProvider("DatechCrypto").build());
			// With direct signature the signer info carries no signed attributes, so the signature
			// is computed over the content itself.
			myBuilder.setDirectSignature(true);
			gen.addSignerInfoGenerator(myBuilder.build(sigGen,oSignCert));
			// The signer's certificate is the only certificate embedded in the SignedData.
			List certList = new ArrayList();
			certList.add(oSignCert);			
			Store certs = new JcaCertStore(certList);
			gen.addCertificates(certs);
			
			CMSTypedData msg = new CMSProcessableByteArray(raw);
			// With isAttach true, raw is encapsulated in the output; with false, the signature is
			// detached and the output holds only the signer info and certificate.
			CMSSignedData oSignData = gen.generate(msg, isAttach);
			// Wrapping the ContentInfo in an octet string and taking its octets yields the DER
			// bytes of the ContentInfo itself.
			ASN1OctetString oSeq = new DEROctetString(oSignData.toASN1Structure().toASN1Primitive());
			oRet = oSeq.getOctets();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return oRet;
	}

	@Override
	public byte[] doSM2PKCS7signWithDeviceKeyPair(KeyPair kr, byte[] bSignCert, byte[] raw, boolean isAttach) {
		byte[] oRet = null;		
		try{
			ContentSigner sigGen = new JcaContentSignerBuilder("SM3withSM2").setProvider("DatechCrypto").build(kr.getPrivate());
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			X509CertificateHolder oSignCert = new X509CertificateHolder(bSignCert);
			JcaSignerInfoGeneratorBuilder myBuilder = new JcaSignerInfoGeneratorBuilder(
					new JcaDigestCalculatorProviderBuilder().setProvider("DatechCrypto").build());
			myBuilder.setDirectSignature(true);
			gen.addSignerInfoGenerator(myBuilder.build(sigGen,oSignCert));
			List certList = new ArrayList();
			certList.add(oSignCert);			
			Store certs = new JcaCertStore(certList);
			gen.addCertificates(certs);
			
			CMSTypedData msg = new CMSProcessableByteArray(raw);
			CMSSignedData oSignData = gen.generate(msg, isAttach);
			ASN1OctetString oSeq = new DEROctetString(oSignData.toASN1Structure().toASN1Primitive());
			// Same CMS build as the RSA method but with SM3withSM2, after which
			// convertIdFromPKCS7toSM2 post-processes the encoded bytes before they are returned.
			oRet = alderelUtils.convertIdFromPKCS7toSM2(oSeq.getOctets());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return oRet;
	}
	
	@Override
	public byte[] doECCPKCS7signWithDeviceKeyPair(KeyPair kr, byte[] bSignCert, byte[] raw, int algID, boolean isAttach) {		
		return null;
	}
	
	@Override
	public byte[] generateRSACertWithDeviceKeyPair(KeyPair kp4signer, 
			byte[] bSubjectPublickey, 
			int algID, 
			String sJsonCtx){
		// Delegates to the five-argument overload with a null issuer certificate; the SM2 and ECC
		// overloads below do the same.
		return this.generateRSACertWithDeviceKeyPair(kp4signer, bSubjectPublickey, null, algID, sJsonCtx);
	}
	
	@Override
	public byte[] generateSM2CertWithDeviceKeyPair(KeyPair kp4signer, 
			byte[] bSubjectPublickey, 
			String sJsonCtx){
		return this.generateSM2CertWithDeviceKeyPair(kp4signer, bSubjectPublickey, null, sJsonCtx);
	}

	@Override
	public byte[] generateECCCertWithDeviceKeyPair(KeyPair kp4signer, 
			byte[] bSubjectPublickey, 
			int algID, 
			String sJsonCtx){
		return this.generateECCCertWithDeviceKeyPair(kp4signer, bSubjectPublickey, null, algID, sJsonCtx);
	}

    @Override
	public byte[] generateRSACertWithDeviceKeyPair(KeyPair kp4signer, 
			                                       byte[] bSubjectPublickey, 
			                                       byte[] bIssuerCert, 
			                                       int algID, 
			                                       String sJsonCtx){
    	byte[] bCert = null;
    	try{        	
        	alderelUtils.logger_debug(logger4this, "genRSACertWithDeviceKeyPair start...");
    		X509v3CertificateBuilder v3CertGen = null;
    		// With a subject key, the signer's public key is the issuer key and the subject key is
    		// parsed by getRSAPublicKey. Without one, the issuer key argument is null and the
    		// signer's own public key becomes the subject, giving a self-signed certificate.
    		if( bSubjectPublickey != null ){
    			v3CertGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(sJsonCtx,kp4signer.getPublic(),this.getRSAPublicKey(bSubjectPublickey), bIssuerCert);
    		}
    		else{
    			v3CertGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(sJsonCtx,null,kp4signer.getPublic(),bIssuerCert);
    		}
    		
    		String algName = javasafeengine.getAlgNameWithAlgID(algID);
    		// algID goes through getAlgNameWithAlgID, the same mapping the PKCS#7, CRL and OCSP
    		// methods use.
    		ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("DatechCrypto").build(kp4signer.getPrivate());
    		X509CertificateHolder holder = v3CertGen.build(sigGen);
    		
    		// Re-parsing through the JCA factory returns the encoding of a java.security
    		// X509Certificate; a structure the factory cannot parse ends in the catch with null.
    		CertificateFactory cf = CertificateFactory.getInstance("X.509");
    		InputStream  is1 = new ByteArrayInputStream(holder.toASN1Structure().getEncoded());
    		X509Certificate theCert = (X509Certificate)cf.generateCertificate(is1);
    		is1.close();
    		
    		bCert = theCert.getEncoded();
    	}
    	catch( Exception e ){
    		alderelUtils.logger_error(logger4this, e.toString());
    		e.printStackTrace();
    	}
		return bCert;
	}

	@Override
	public byte[] generateSM2CertWithDeviceKeyPair(KeyPair kp4signer, 
			                                       byte[] bSubjectPublickey, 
			                                       byte[] bIssuerCert, 
			                                       String sJsonCtx){
    	byte[] bCert = null;
    	try{    	           		
    		ContentSigner sigGen = new JcaContentSignerBuilder("SM3withSM2").setProvider("DatechCrypto").build(kp4signer.getPrivate());
    		X509v3CertificateBuilder v3CertGen = null;
    		
    		PublicKey subjectPubkey = null;
    		if( bSubjectPublickey != null ){
    			// The raw SM2 subject key is first given an ASN.1 encoding and wrapped in
    			// shcaSM2PublicKey so the builder can take it as a PublicKey.
    			byte[]bASN1pubkey = alderelUtils.toAsn1EncodeWithSM2Pubkey(bSubjectPublickey);
    			subjectPubkey = new shcaSM2PublicKey(bASN1pubkey);
    			v3CertGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(sJsonCtx,kp4signer.getPublic(),subjectPubkey,bIssuerCert);
    		}
    		else{
    			subjectPubkey = kp4signer.getPublic();
    			v3CertGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(sJsonCtx,null,subjectPubkey,bIssuerCert);
    		}
    		
    		X509CertificateHolder holder = v3CertGen.build(sigGen);
    		// Unlike the RSA method, the encoding comes straight from the holder, with no
    		// CertificateFactory round trip.
    		bCert = holder.toASN1Structure().getEncoded();
    	}
    	catch( Exception e ){
    		e.printStackTrace();
    	}
		return bCert;
	}

	@Override
	public byte[] generateECCCertWithDeviceKeyPair(KeyPair kp4signer, 
			                                       byte[] bSubjectPublickey, 
			                                       byte[] bIssuerCert, 
			                                       int algID, 
			                                       String sJsonCtx){
		return null;
	}
	
	@Override
	public byte[] generateRSACrlWithDeviceKeyPair(KeyPair kp, byte[] bCA, int algID, String sJsonCtx){
    	// The cast runs outside any try, so an exception here reaches the caller instead of
    	// becoming null.
    	X509Certificate oCA = (X509Certificate)super.getCertificateFromBuffer(bCA);
    	return this.generateRSACrlWithDeviceKeyPair(kp, oCA, algID, sJsonCtx);
	}
	
	public byte[] generateRSACrlWithDeviceKeyPair(KeyPair kp, X509Certificate ca, int algID, String sJsonCtx){
		byte[] bCrl = null;
		
		try{
    		// The CRL contents come from the CA certificate and the JSON context; only the
    		// signature uses the device key.
    		X509v2CRLBuilder v2CrlGen = alderelX509v2CRLBuilder.genX509v2CRLBuilder(ca,sJsonCtx);
    		String algName = javasafeengine.getAlgNameWithAlgID(algID);
    		ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("DatechCrypto").build(kp.getPrivate());    		
    		X509CRLHolder holder = v2CrlGen.build(sigGen);
    		bCrl = holder.toASN1Structure().getEncoded();
		}
    	catch( Exception e ){
    		e.printStackTrace();
    	}
		return bCrl;
	}

	@Override
	public byte[] generateSM2CrlWithDeviceKeyPair(KeyPair kp, byte[] bCA, String sJsonCtx){
    	X509Certificate oCA = (X509Certificate)super.getCertificateFromBuffer(bCA);
    	// Delegates to the certificate overload further down.
    	return this.generateSM2CrlWithDeviceKeyPair(kp, oCA, sJsonCtx);
	}
	
	@Override
	public byte[] generateRSACsrWithDeviceKeyPair(KeyPair kp4signer, int algID, String sDN){
		byte[] oRet = null;
		try{
			alderelCsrUtils myUtils = new alderelCsrUtils();
			// X500Principal parses the DN string; a malformed DN throws and the method returns
			// null.
			X500Principal subjectName = new X500Principal(sDN);
			CertificationRequestInfo reqInfo = myUtils.makeCertReqInfo(subjectName, kp4signer.getPublic());
			byte[] bRaw = reqInfo.getEncoded();
			
			// algID is passed as the hash ID of doRSASignWithDeviceKeyPair, so it must be one of
			// the K_SGD RSA constants; it also picks the AlgorithmIdentifier written into the
			// request.
			byte[] bSign = this.doRSASignWithDeviceKeyPair(kp4signer, bRaw, algID);
			// The request is assembled only once a signature over the DER CertificationRequestInfo
			// exists; a signing failure returns null.
			if( bSign != null ){
				DERBitString sign = new DERBitString(bSign);
				AlgorithmIdentifier algo = myUtils.makeCertReqAlgo(algID);
				CertificationRequest req = myUtils.makeCertReq(reqInfo, algo, sign);
				oRet = req.getEncoded();
			}
		}
		catch( Exception e ){
			e.printStackTrace();
		}
		return oRet;
	}

	@Override
	public byte[] generateSM2CsrWithDeviceKeyPair(KeyPair kp4signer, String sDN){
		byte[] oRet = null;
		try{
			alderelCsrUtils myUtils = new alderelCsrUtils();
			// The SM2 request takes the public key's standard encoding and the DN string as given,
			// without X500Principal parsing.
			byte[] bPubkey_asn1 = kp4signer.getPublic().getEncoded();
			CertificationRequestInfo reqInfo = myUtils.makeSM2CertReqInfo(sDN, bPubkey_asn1);
			byte[] bRaw = reqInfo.getEncoded();
			
			byte[] bSign = this.doSM2SignWithDeviceKeyPair(kp4signer, bRaw);
			if( bSign != null ){
				// The SM2 signature bytes go through makeSM2CertReqSign instead of a plain
				// DERBitString as in the RSA request.
				DERBitString sign = myUtils.makeSM2CertReqSign(bSign);
				AlgorithmIdentifier algo = myUtils.makeSM2CertReqAlgo();
				CertificationRequest req = myUtils.makeCertReq(reqInfo, algo, sign);
				oRet = req.getEncoded();				
			}		
		}
		catch( Exception e ){
			e.printStackTrace();
		}		
		return oRet;
	}

	public byte[] generateSM2CrlWithDeviceKeyPair(KeyPair kp, X509Certificate ca, String sJsonCtx){
		return null;
	}
	
	@Override
	public byte[] generateECCCrlWithDeviceKeyPair(KeyPair kp4signer, byte[] bCA, int algID, String sJsonCtx){
    	return null;
	}

	@Override
	public byte[] generateRSAocspWithDeviceKeyPair(KeyPair kp, byte[] bIssuerCert, byte[] bOCSPreq, int algID, String sJsonCtx){
		byte[] bOCSPres = null;
		try{			
			OCSPRespBuilder oResBuiler = new OCSPRespBuilder();
			JSONObject inJSON = new JSONObject(sJsonCtx);
			OCSPResp o = null;
			// A "response" key selects a signed, successful reply. Otherwise the JSON must hold an
			// integer "responseStatus", which is sent as a status-only reply with no body. A
			// missing key or invalid JSON throws, and the method returns null.
			if( inJSON.has("response") ){
				BasicOCSPRespBuilder oOCSPres_builder = alderelOcspBuilder.genBasicOCSPRespBuilder(sJsonCtx,bIssuerCert,bOCSPreq);
	    		String algName = javasafeengine.getAlgNameWithAlgID(algID);
	    		ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("DatechCrypto").build(kp.getPrivate());
	    		// The responder certificate list comes from the JSON context, and the produced-at
	    		// time is the current clock.
	    		BasicOCSPResp oBasicRes = oOCSPres_builder.build(sigGen, alderelOcspBuilder.genX509CertificateHolderListFromJSON(sJsonCtx), new Date());
	    		o = oResBuiler.build(OCSPRespBuilder.SUCCESSFUL, oBasicRes);				
			}
			else{
				o = oResBuiler.build(inJSON.getInt("responseStatus"), null);
			}
			bOCSPres = o.getEncoded();
		}
		catch( Exception e ){
			e.printStackTrace();
		}
		return bOCSPres;
	}

	@Override
	public byte[] generateSM2ocspWithDeviceKeyPair(KeyPair kp, byte[] bIssuerCert, byte[] bOCSPreq, String sJsonCtx){
		byte[] bOCSPres = null;
		try{			
			OCSPRespBuilder oResBuiler = new OCSPRespBuilder();
			JSONObject inJSON = new JSONObject(sJsonCtx);
			OCSPResp o = null;
			// Same flow as the RSA responder, signed with SM3withSM2.
			if( inJSON.has("response") ){
				BasicOCSPRespBuilder oOCSPres_builder = alderelOcspBuilder.genBasicOCSPRespBuilder(sJsonCtx,bIssuerCert,bOCSPreq);
	    		ContentSigner sigGen = new JcaContentSignerBuilder("SM3withSM2").setProvider("DatechCrypto").build(kp.getPrivate());
	    		BasicOCSPResp oBasicRes = oOCSPres_builder.build(sigGen, alderelOcspBuilder.genX509CertificateHolderListFromJSON(sJsonCtx), new Date());
	    		o = oResBuiler.build(OCSPRespBuilder.SUCCESSFUL, oBasicRes);				
			}
			else{
				o = oResBuiler.build(inJSON.getInt("responseStatus"), null);
			}
			bOCSPres = o.getEncoded();
		}
		catch( Exception e ){
			e.printStackTrace();
		}
		return bOCSPres;
	}

	@Override
	public byte[] generateECCocspWithDeviceKeyPair(KeyPair kp4signer, byte[] bIssuerCert, byte[] bOCSPreq, int algID, String sJsonCtx){
		byte[] bOCSPres = null;
		try{			
			OCSPRespBuilder oResBuiler = new OCSPRespBuilder();
			JSONObject inJSON = new JSONObject(sJsonCtx);
			OCSPResp o = null;
			if( inJSON.has("response") ){
				BasicOCSPRespBuilder oOCSPres_builder = alderelOcspBuilder.genBasicOCSPRespBuilder(sJsonCtx,bIssuerCert,bOCSPreq);
	    		// Same flow as the RSA responder, with algID mapped by getAlgNameWithAlgID.
	    		String algName = javasafeengine.getAlgNameWithAlgID(algID);
	    		ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("DatechCrypto").build(kp4signer.getPrivate());
	    		BasicOCSPResp oBasicRes = oOCSPres_builder.build(sigGen, alderelOcspBuilder.genX509CertificateHolderListFromJSON(sJsonCtx), new Date());
	    		o = oResBuiler.build(OCSPRespBuilder.SUCCESSFUL, oBasicRes);				
			}
			else{
				o = oResBuiler.build(inJSON.getInt("responseStatus"), null);
			}
			bOCSPres = o.getEncoded();
		}
		catch( Exception e ){
			e.printStackTrace();
		}
		return bOCSPres;
	}

	@Override
	public byte[] generateRSACrlWithDeviceKeyPairByPreviousCrlPath(KeyPair kp4signer, 
			                                                                 byte[] bCA, 
			                                                                 int algID, 
			                                                                 String sJsonCtx, 
			                                                                 String preCrlPath){
		byte[] bCrl = null;
		X509v2CRLBuilder v2CrlGen = null;
		
		try{
    		String algName = javasafeengine.getAlgNameWithAlgID(algID);
    		// The signer is built before the previous CRL is read; a failure in either step gives
    		// null.
    		ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("DatechCrypto").build(kp4signer.getPrivate());    		
	
			X509Certificate caIssuer = (X509Certificate)javasafeengine.getCertificateFromBuffer(bCA);    		    		
			// The builder starts from the full CRL stored at preCrlPath; a null builder leaves
			// nothing to sign, and the method returns null.
			v2CrlGen = alderelX509v2CRLBuilder.genX509v2CRLBuilderByFullSizeCrl(preCrlPath,caIssuer,sJsonCtx);
			if( v2CrlGen!=null ){
				X509CRLHolder holder = v2CrlGen.build(sigGen);
				bCrl = holder.toASN1Structure().getEncoded();			
			}	
		}
		catch( Exception e ){
    		e.printStackTrace();
    	}		
		return bCrl;
	}

	@Override
	public byte[] generateRSACrlWithDeviceKeyPairByHistoryCrlFolder(KeyPair kp4signer, 
                                                                              byte[] bCA, 
                                                                              int algID, 
                                                                              String sJsonCtx, 
                                                                              String hisCrlFolder){
		byte[] bCrl = null;
		X509v2CRLBuilder v2CrlGen = null;
		try{
    		String algName = javasafeengine.getAlgNameWithAlgID(algID);
    		ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("DatechCrypto").build(kp4signer.getPrivate());    		    		
			X509Certificate caIssuer = (X509Certificate)javasafeengine.getCertificateFromBuffer(bCA); 
			
			// Unlike the previous-CRL path, the history-folder builder is an instance method, so a
			// new alderelX509v2CRLBuilder is created on every call.
			alderelX509v2CRLBuilder genCrlObj = new alderelX509v2CRLBuilder(); 
			v2CrlGen = genCrlObj.genX509v2CRLBuilderByCrlList(hisCrlFolder,caIssuer,sJsonCtx);
			if( v2CrlGen!=null ){
				X509CRLHolder holder = v2CrlGen.build(sigGen);
				bCrl = holder.toASN1Structure().getEncoded();			
			}	
		}
		catch( Exception e ){
    		e.printStackTrace();
    	}
		return bCrl;
	}

	@Override
	public byte[] generateSM2CrlWithDeviceKeyPairByPreviousCrlPath(KeyPair kp4signer, 
			                                                                 byte[] bCA, 
			                                                                 String sJsonCtx, 
			                                                                 String preCrlPath){
		byte[] bCrl = null;
		X509v2CRLBuilder v2CrlGen = null;
		
		try{
    		ContentSigner sigGen = new JcaContentSignerBuilder("SM3withSM2").setProvider("DatechCrypto").build(kp4signer.getPrivate());    		
	
			X509Certificate caIssuer = (X509Certificate)javasafeengine.getCertificateFromBuffer(bCA);    		    		
			// Same as the RSA previous-CRL method, but signed with SM3withSM2.
			v2CrlGen = alderelX509v2CRLBuilder.genX509v2CRLBuilderByFullSizeCrl(preCrlPath,caIssuer,sJsonCtx);
			if( v2CrlGen!=null ){
				X509CRLHolder holder = v2CrlGen.build(sigGen);
				bCrl = holder.toASN1Structure().getEncoded();			
			}	
		}
		catch( Exception e ){
    		e.printStackTrace();
    	}		
		return bCrl;
	}


	@Override
	public byte[] generateSM2CrlWithDeviceKeyPairByHistoryCrlFolder(KeyPair kp4signer, 
            byte[] bCA, 
            String sJsonCtx, 
            String hisCrlFolder){
		byte[] bCrl = null;
		X509v2CRLBuilder v2CrlGen = null;
		try{
    		ContentSigner sigGen = new JcaContentSignerBuilder("SM3withSM2").setProvider("DatechCrypto").build(kp4signer.getPrivate());    		    		
			X509Certificate caIssuer = (X509Certificate)javasafeengine.getCertificateFromBuffer(bCA); 
			
			alderelX509v2CRLBuilder genCrlObj = new alderelX509v2CRLBuilder(); 
			alderelUtils.logger_info(logger4this,"genX509v2CRLBuilderByCrlList start in datech device.");
			// Builds from the CRLs in hisCrlFolder; the two log lines mark when the list is read
			// and when signing begins.
			v2CrlGen = genCrlObj.genX509v2CRLBuilderByCrlList(hisCrlFolder,caIssuer,sJsonCtx);
			if( v2CrlGen!=null ){
				alderelUtils.logger_info(logger4this, "build crl by datech device.");
				X509CRLHolder holder = v2CrlGen.build(sigGen);
				bCrl = holder.toASN1Structure().getEncoded();			
			}	
		}
		catch( Exception e ){
    		e.printStackTrace();
    	}
		return bCrl;
	}
	
	@Override
	public byte[] decodeRSAEnveloperByALDERELStandard(KeyPair kp4enc, byte[] bEnv, int symAlgID){
		byte[] bDec = null;
    	// Parsing is done in software. The RSA device key then unwraps the symmetric key, and
    	// doSymDecryptByDevice decrypts the content, so SM1 and SSF33 content goes through the
    	// provider.
    	alderelEnvelopeStructure envInfo = super.parseEnveloperByALDERELStandard(kp4enc, bEnv, symAlgID);
    	if( envInfo.retCode == 0 ){
    		byte[] bSymkey = this.doRSADecryptWithDeviceKeyPair(kp4enc, envInfo.symkeyCipher);
    		if( bSymkey != null ){
    			bDec = this.doSymDecryptByDevice(envInfo.cipherText, envInfo.symAlgoID, bSymkey);
    		}
    	}
		return bDec;
	}

	public byte[] rebuildSM2CrlWithDeviceKeyPair(KeyPair kp4signer, byte[] inCRL) {
		byte[] bCRL = null;
		try{
			// Re-signs an existing CRL: its TBSCertList bytes are signed with the device SM2 key
			// and the signature is put back by rebuildX509CRLWithSignData. An unparsable CRL or
			// failed signature gives null.
			X509CRL oCRL = alderelX509v2CRLBuilder.getX509CRLFromBuffer(inCRL);
			if( oCRL != null ){
				byte[] bTBSCRL = oCRL.getTBSCertList();
				byte[] bSignData = this.doSM2SignWithDeviceKeyPair(kp4signer, bTBSCRL);				
				if( bSignData != null ){
					bCRL = alderelX509v2CRLBuilder.rebuildX509CRLWithSignData(bSignData, oCRL);					
				}
			}			
		}
		catch( Exception e ){
			e.printStackTrace();
		}
		return bCRL;
	}

	public byte[] rebuildRsaCrlWithDeviceKeyPair(KeyPair kp4signer, byte[] inCRL, int hashAlgID) {
		byte[] bCRL = null;
		try{
			X509CRL oCRL = alderelX509v2CRLBuilder.getX509CRLFromBuffer(inCRL);
			if( oCRL != null ){
				byte[] bTBSCRL = oCRL.getTBSCertList();
				// hashAlgID goes through getAlgNameByDevice, so only its four K_SGD RSA constants
				// produce a signature.
				byte[] bSignData = this.doRSASignWithDeviceKeyPair(kp4signer, bTBSCRL, hashAlgID);				
				if( bSignData != null ){
					bCRL = alderelX509v2CRLBuilder.rebuildX509CRLWithSignData(bSignData, oCRL);					
				}
			}			
		}
		catch( Exception e ){
			e.printStackTrace();
		}
		return bCRL;
	}
	
	@Override
	public byte[] genrateRSAtimeStampResWithDeviceKeyPair(KeyPair kp4signer, byte[] bTsReq, byte[] bCertOfSigner, Date genDate, int algID, String sJsonCtx){
		byte[] o = null;
		// The algorithm name is resolved before the try; any exception inside becomes a rejected
		// time stamp response rather than null.
		String algName = javasafeengine.getAlgNameWithAlgID(algID);
		try{
			JcaSignerInfoGeneratorBuilder infoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("DatechCrypto").build());
			ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("DatechCrypto").build(kp4signer.getPrivate());
			TimeStampTokenGenerator tsTokenGen = alderelTimeStampBuilder.getAlderelRsaTsTokenGenerator(infoGeneratorBuilder, sigGen, bCertOfSigner, sJsonCtx);
			o = alderelTimeStampBuilder.buildAlderelRsaTsResp(tsTokenGen, bTsReq, sJsonCtx, genDate);
		}
		catch( Exception e ){
			o = alderelTimeStampBuilder.genAlderelRejectedTimeStamp(e);
		}
		return o;
	}

	@Override
	public byte[] genrateSM2timeStampResWithDeviceKeyPair(KeyPair kp4signer, byte[] bTsReq, byte[] bCertOfSigner, Date genDate, String sJsonCtx){
		byte[] oTS = null;
		try{
			JcaSignerInfoGeneratorBuilder infoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("DatechCrypto").build());
			ContentSigner sigGen = new JcaContentSignerBuilder("SM3withSM2").setProvider("DatechCrypto").build(kp4signer.getPrivate());
			// The SM2 path reuses the helpers with Rsa in their names, passing the SM3withSM2
			// signer; failures again produce a rejected response.
			TimeStampTokenGenerator tsTokenGen = alderelTimeStampBuilder.getAlderelRsaTsTokenGenerator(infoGeneratorBuilder, sigGen, bCertOfSigner, sJsonCtx);
			oTS = alderelTimeStampBuilder.buildAlderelRsaTsResp(tsTokenGen, bTsReq, sJsonCtx, genDate);
		}
		catch( Exception e ){
			oTS = alderelTimeStampBuilder.genAlderelRejectedTimeStamp(e);
		}
		return oTS;
	}

	/**
	 * Builds an SM3withSM2 signer info builder and content signer for keyPair and stores them in
	 * the static fields shared by all instances, replacing any earlier pair.
	 */
	public void genSM2InfoSignerWithDeviceKeyPair(KeyPair keyPair) {
		try {
			// Both objects are built before either static field changes, so an exception leaves
			// the earlier cached pair in place instead of half replaced.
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

	/**
	 * Signs with the pair cached by genSM2InfoSignerWithDeviceKeyPair, which must have run first;
	 * data is passed where the other time stamp methods pass the request bytes.
	 */
	public byte[] genrateSM2timeStampResWithDeviceKeyPair(byte[] data, byte[] tsaCert, Date genTime, String sJsonCtx) {
		
		byte[] timeStamp = null;
		try {
			// Without a cached pair, the result is the fixed Base64 constant below converted by
			// b64tohex, not a freshly signed response.
			if(signerInfoBuilder ==  null || contentSigner == null)
			{
				timeStamp = b64tohex("MAwwCgIBAgMFBgAAAEA=");
			}
			else {
				TimeStampTokenGenerator tsTokenGenerator = alderelTimeStampBuilder.getAlderelRsaTsTokenGenerator(signerInfoBuilder, contentSigner, tsaCert, sJsonCtx);
				timeStamp = (alderelTimeStampBuilder.buildAlderelRsaTsResp(tsTokenGenerator, data, sJsonCtx, genTime));
			}
		} catch (Exception e) {
			// Exceptions become a rejected response, as in the other time stamp methods.
			timeStamp = alderelTimeStampBuilder.genAlderelRejectedTimeStamp(e);
		}
		return timeStamp;
	}

	@Override
	public KeyPair genECCKeyPairFromCryptoDevice(int keyIdx, int moduleLen) {
		return null;
	}

	@Override
	public byte[] doECCSignWithDeviceKeyPair(KeyPair kr, byte[] raw, int signAlgID) {
		return null;
	}

	@Override
	public byte[] generateECCCsrWithDeviceKeyPair(KeyPair kp4signer, int algID, String sDN){
		return null;
	}
	
	@Override
	public byte[] genrateECCtimeStampResWithDeviceKeyPair(KeyPair kp4signer, byte[] bTsReq, byte[] bCertOfSigner, Date genDate, int algID, String sJsonCtx){
		return null;
	}
}
