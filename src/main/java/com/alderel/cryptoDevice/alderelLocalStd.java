/*
 * Carries out the crypto-device interface in software, working only on KeyPair objects held in
 * memory: key generation, raw and CMS signatures, X.509 certificates, CSRs, CRLs, OCSP responses,
 * time-stamp responses, digital envelopes, PKCS#12 files and key export or import. Most signing
 * methods follow one path. They build a Bouncy Castle ContentSigner from the pair's private key,
 * using getAlgNameWithAlgID for RSA or ECC ids and SM3withSM2 for SM2, then pass it to a builder
 * helper and return the DER bytes. Every provider lookup is by the name "BC", so that provider
 * must be registered before these methods run. Most methods catch failures, print the stack trace
 * and return null, while the time-stamp methods return a rejected response instead.
 */
package com.alderel.cryptoDevice;

import com.alderel.safeengine.javasafeengine;
import com.alderel.safeengine.shcaSM2PrivateKey;
import com.alderel.safeengine.shcaSM2PublicKey;
import com.alderel.safeengine.alderelCsrUtils;
import com.alderel.safeengine.alderelEnum;
import com.alderel.safeengine.alderelEnvelopeStructure;
import com.alderel.safeengine.alderelOcspBuilder;
import com.alderel.safeengine.alderelTimeStampBuilder;
import com.alderel.safeengine.alderelUtils;
import com.alderel.safeengine.alderelX509v2CRLBuilder;
import com.alderel.safeengine.alderelX509v3CertBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jcajce.spec.SM2ParameterSpec;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.BigIntegers;
import org.json.JSONObject;

/**
 * Subclasses javasafeengine so the inherited key, symmetric-cipher and envelope helpers can be
 * called unqualified, and exposes them through the alderelCryptoDevice contract with a KeyPair in
 * place of a device key index.
 */
public class alderelLocalStd 
	extends javasafeengine
	implements alderelCryptoDevice
{
	/**
	 * Lazily created shared instance returned by getInstance; it is the only state shared between
	 * callers apart from the logger.
	 */
	private static alderelLocalStd instance = null;
	
	/**
	 * Map keys used by every export method and read back by getRSAKeyPairFromKeyMap and
	 * getSM2KeyPairFromKeyMap.
	 */
	public final static String K_NAME_PRIKEY 	= "prikey";
	public final static String K_NAME_PUBKEY 	= "pubkey";
	public final static String K_NAME_CERT 		= "cert";
	
	/**
	 * Static and shared by all instances, so the first constructor call sets it and later
	 * instances reuse it.
	 */
	private static Logger logger = null;
	
	public alderelLocalStd()
	{
		// Only the first construction probes for log4j; after a failed probe the logger stays null
		// and each later construction probes again.
		if(logger==null)
		{
			try {
				// Probes for the log4j class first, so a missing library ends in the caught
				// ClassNotFoundException and leaves the logger null rather than failing
				// construction.
				Class.forName("org.apache.log4j.Logger");
				logger = Logger.getLogger(alderelLocalStd.class);
			} 
			catch (ClassNotFoundException e) 
			{
				logger = null;
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns one lazily built instance. The constructor stays public, so other instances can
	 * still be made, and they share the same static logger.
	 */
	public static alderelLocalStd getInstance()
	{
		if(instance==null)
		{
			instance = new alderelLocalStd();
		}
		return instance;
	}

	/**
	 * This index method, like each of the seven that follow, ignores its flag and returns 0; the
	 * key generators below act only when the flag is 0.
	 */
	@Override
	public int calcDeviceSM2signIndexFromGmSM2Index(int iGmFlag) 
	{
		return 0;
	}

	@Override
	public int calcDeviceSM2encryptIndexFromGmSM2Index(int iGmFlag) 
	{
		return 0;
	}

	@Override
	public int calcRSAsignIndexFromCryptoDevice(int iGmFlag) 
	{
		return 0;
	}

	@Override
	public int calcRSAencryptIndexFromCryptoDevice(int iGmFlag) 
	{
		return 0;
	}

	@Override
	public int calcSM2signIndexFromCryptoDevice(int iGmFlag) 
	{
		return 0;
	}

	@Override
	public int calcSM2encryptIndexFromCryptoDevice(int iGmFlag) 
	{
		return 0;
	}

	@Override
	public int calcECCsignIndexFromCryptoDevice(int iGmFlag) 
	{
		return 0;
	}

	@Override
	public int calcECCencryptIndexFromCryptoDevice(int iGmFlag) 
	{
		return 0;
	}

	/**
	 * Generates the pair in software through the inherited generateRSAKeyPair, and only when
	 * iGmFlag is 0; any other flag returns null without generating anything.
	 */
	@Override
	public KeyPair genRSAKeyPairFromCryptoDevice(int iGmFlag, int keybits) 
	{
		KeyPair keyPair = null;
		if(iGmFlag==0)
		{
			keyPair = generateRSAKeyPair(keybits);
		}
		return keyPair;
	}

	/**
	 * Same gate as the RSA generator: a flag of 0 delegates to the inherited generateSM2KeyPair,
	 * and any other value yields null.
	 */
	@Override
	public KeyPair genSM2KeyPairFromCryptoDevice(int iGmFlag) 
	{
		KeyPair keyPair = null;
		if(iGmFlag==0)
		{
			keyPair = generateSM2KeyPair();
		}
		return keyPair;
	}

	/**
	 * Delegates to the inherited generateECCKeyPair with keybits, but only when iGmFlag is 0; any
	 * other value yields null.
	 */
	@Override
	public KeyPair genECCKeyPairFromCryptoDevice(int iGmFlag, int keybits) 
	{
		KeyPair keyPair = null;
		if(iGmFlag==0)
		{
			keyPair = generateECCKeyPair(keybits);
		}
		return keyPair;
	}

	/**
	 * Random bytes come from the inherited genRandomBytes only for flag 0; for example, flag 1
	 * with size 16 returns null rather than 16 bytes.
	 */
	@Override
	public byte[] genRandomBytesByDevice(int iGmFlag, int size) 
	{
		byte[] retbytes = null;
		if(iGmFlag==0)
		{
			retbytes = genRandomBytes(size);
		}
		return retbytes;
	}

	/**
	 * The parameter named pubbytes is passed as the data argument and symbytes as the key, and the
	 * trailing 0 is passed unchanged to the inherited doSymEncrypt.
	 */
	@Override
	public byte[] doSymEncryptByDevice(byte[] pubbytes, int nAlgorithmID, byte[] symbytes) 
	{
		return doSymEncrypt(nAlgorithmID, pubbytes, symbytes, 0);
	}

	/**
	 * Mirror of doSymEncryptByDevice, with the same argument order and trailing 0, passed to the
	 * inherited doSymDecrypt.
	 */
	@Override
	public byte[] doSymDecryptByDevice(byte[] pubbytes, int nAlgorithmID, byte[] symbytes) 
	{
		return doSymDecrypt(nAlgorithmID, pubbytes, symbytes, 0);
	}
	
	/**
	 * Only the private half of the pair is used; the inherited decryptByPrivateKey does the RSA
	 * decryption.
	 */
	@Override
	public byte[] doRSADecryptWithDeviceKeyPair(KeyPair keyPair, byte[] pubbytes) 
	{
		return decryptByPrivateKey(keyPair.getPrivate(), pubbytes);
	}

	@Override
	public byte[] doSM2DecryptWithDeviceKeyPair(KeyPair keyPair, byte[] pubbytes) 
	{
		// The incoming SM2 ciphertext is first converted by toAsn1DecodeWithSM2Cipher into the
		// layout that sm2Decrypt accepts, so callers pass the ASN.1 form.
		byte[] enc = alderelUtils.toAsn1DecodeWithSM2Cipher(pubbytes);
		return sm2Decrypt(enc, keyPair.getPrivate());
	}
	
	/**
	 * Chooses the envelope format by symmetric algorithm id: the SM1 id produces nothing, SM4 uses
	 * the inherited encodeEnveloper format, and every other id goes to genPKCS7enveloperWithCert.
	 */
	@Override
	public byte[] encodePKCS7EnveloperByDevice(byte[] entityCertBytes, byte[] data, int nAlgorithmID)
	{
		byte[] deData = null;
		// For the SM1 id deData keeps its initial null, so the caller receives null.
		if(alderelUtils.K_ALDEREL_SYM_SM1==nAlgorithmID)
    	{
			// no envelope is produced for this algorithm
    	}
    	else if(alderelUtils.K_ALDEREL_SYM_SM4==nAlgorithmID)
    	{
    		// Argument order differs from the other branch: data comes first and the recipient
    		// certificate last.
    		deData = encodeEnveloper(data, nAlgorithmID, entityCertBytes);
    	}
    	else
    	{
    		// Any id that is neither SM1 nor SM4 goes here, including unknown ids, so that helper
    		// decides how to treat them.
    		deData = genPKCS7enveloperWithCert(entityCertBytes, data, nAlgorithmID);
    	}
		
		return deData;
	}
	
	/**
	 * Picks the decoder from the key's algorithm name. RSA keys, or names that contain ECDSA, take
	 * the CMS EnvelopedData path. Every other key, including one whose algorithm is plain "EC",
	 * takes the custom envelope path. Any exception is printed and gives null.
	 */
	@Override
	public byte[] decodePKCS7EnveloperWithDeviceKeyPair(KeyPair keyPair, byte[] data) 
	{
		byte[] conData = null;
		
		try
		{
			// The RSA test ignores case, but the ECDSA test is a case-sensitive substring search,
			// so a name such as "ecdsa" falls through to the SM2 branch.
			if(keyPair.getPublic().getAlgorithm().equalsIgnoreCase("RSA")
				|| keyPair.getPublic().getAlgorithm().indexOf("ECDSA")>=0)
			{
				CMSEnvelopedData	p7ed = new CMSEnvelopedData(data);
				RecipientInformationStore	recipients = p7ed.getRecipientInfos();
				Iterator<RecipientInformation>	it = recipients.getRecipients().iterator();
				// Only the first recipient is tried, so for data addressed to several recipients
				// the pair must match the first RecipientInfo or getContent fails and null is
				// returned.
				if (it.hasNext()) 
				{
				    RecipientInformation	recipient = it.next();
					conData = recipient.getContent(new JceKeyTransEnvelopedRecipient(keyPair.getPrivate()).setProvider("BC"));
				}
			}
			else
			{
				// parseEnveloper splits the custom structure into retCode, algorithm ids, the
				// encrypted symmetric key and the cipher text; the three checks below must all
				// pass before anything is decrypted.
				alderelEnvelopeStructure env = parseEnveloper(data);
				// Decryption is attempted only for a clean parse with the SM2 asymmetric id and a
				// present key cipher; any other envelope leaves conData null.
				if (env.retCode==0 && env.asymAlgoID==alderelUtils.K_ALDEREL_ASYM_SM2
					&& env.symkeyCipher!=null)
				{
					byte[] symkeyCipher = env.symkeyCipher;
					// The recovered symmetric key is converted from ASN.1 and SM2-decrypted, then
					// used with the envelope's own symAlgoID to decrypt the cipher text.
					byte[] enc = alderelUtils.toAsn1DecodeWithSM2Cipher(symkeyCipher);
					byte[] symkeyBytes = sm2Decrypt(enc, keyPair.getPrivate());
					if(symkeyBytes!=null)
					{
						conData = doSymDecrypt(env.symAlgoID, env.cipherText, symkeyBytes, 0);
					}
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return conData;	
	}
	
	/**
	 * Builds a CMS SignedData over data, signed with the pair's private key. The algorithm name is
	 * resolved from nID, and the signer certificate from certBytes is both the SignerInfo
	 * identifier and the only embedded certificate. The DER bytes are returned, or null on any
	 * failure.
	 */
	@Override
	public byte[] doRSAPKCS7signWithDeviceKeyPair(KeyPair keyPair, byte[] certBytes, byte[] data, int nID, boolean detached) 
	{
		byte[] dataSign = null;
		try 
		{
			String digestAlgName = getAlgNameWithAlgID(nID);
			// An nID that getAlgNameWithAlgID cannot map makes the builder throw, and the method
			// then returns null.
			ContentSigner signer = new JcaContentSignerBuilder(digestAlgName).setProvider("BC").build(keyPair.getPrivate());
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			X509CertificateHolder dataCert = new X509CertificateHolder(certBytes);
			JcaSignerInfoGeneratorBuilder builderS = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build());
			// Direct signature means the signature covers the content itself and no signed
			// attributes are added to the SignerInfo.
			builderS.setDirectSignature(true);
			generator.addSignerInfoGenerator(builderS.build(signer, dataCert));
			
			List certList = new ArrayList();
			certList.add(dataCert);
			// Embeds exactly the one signer certificate, and no chain.
			generator.addCertificates(new JcaCertStore(certList));
			
			CMSProcessableByteArray content = new CMSProcessableByteArray(data);
			CMSSignedData signData = generator.generate(content, detached);
			// Wrapping the ContentInfo in a DEROctetString DER-encodes it, and getOctets then
			// returns that encoding, giving the ContentInfo's DER bytes.
			DEROctetString derSign = new DEROctetString(signData.toASN1Structure().toASN1Primitive());
			dataSign = derSign.getOctets();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return dataSign;
	}
	
	/**
	 * Re-signs the content carried inside an existing signature. It extracts the original data
	 * from signBytes, then signs it again with the given key, certificate and digest id, embedding
	 * the content. Signed attributes are included because direct signature is not requested.
	 */
	public byte[] doRSATimeStampOfPKCS7signWithDeviceKeyPair(KeyPair keyPair, byte[] certBytes, int digestAlgId, byte[] signBytes) 
	{
		byte[] retRes = null;
		 
		ContentSigner signer;
		try {
			String digestAlgName = getAlgNameWithAlgID(digestAlgId);
			signer = new JcaContentSignerBuilder(digestAlgName).setProvider("BC").build(keyPair.getPrivate());
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			X509CertificateHolder dataCert = new X509CertificateHolder(certBytes);
			JcaSignerInfoGeneratorBuilder builderS = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build());
 	    	generator.addSignerInfoGenerator(builderS.build(signer, dataCert));
			
 	    	List certList = new ArrayList();
			certList.add(dataCert);
			generator.addCertificates(new JcaCertStore(certList));
			
			// signBytes must be a DER SEQUENCE whose element at index 1 is itself a SEQUENCE
			// holding a signed-data ContentInfo; any other shape makes a cast or parse fail, and
			// null is returned.
			ASN1Sequence signDataASN1 = (ASN1Sequence)ASN1Sequence.fromByteArray(signBytes);
			ASN1Sequence contentinfo = (ASN1Sequence)signDataASN1.getObjectAt(1);
			CMSSignedData signData = new CMSSignedData(contentinfo.getEncoded());
	    	// If the inner signature is detached, getSignedContent returns null and the next line
	    	// throws, which also ends in null.
	    	CMSProcessable toSign = signData.getSignedContent();
 	    	byte[] data = (byte[])toSign.getContent();
 	    	
 	    	CMSProcessableByteArray content = new CMSProcessableByteArray(data);
			// The second argument true embeds the recovered content in the new SignedData.
			signData = generator.generate(content, true);
			
			retRes = (new DEROctetString(signData.toASN1Structure().toASN1Primitive())).getOctets();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return retRes;
	}
	
	/**
	 * Signs with doRSAPKCS7signWithDeviceKeyPair, then rewrites the SignerInfo algorithm through
	 * changeSignerInfoEncryptDigestAlgID using the rsaEncryption OID 1.2.840.113549.1.1.1; a
	 * failed signature skips the rewrite and yields null.
	 */
	public byte[] doRSAPKCS7sign4KSWithDeviceKeyPair(KeyPair keyPair, byte[] certBytes, byte[] data, int nID, boolean detached) 
	{
		byte[] retRes = null;
		byte[] signData = doRSAPKCS7signWithDeviceKeyPair(keyPair, certBytes, data, nID, detached);
		if(signData!=null)
			retRes = alderelUtils.changeSignerInfoEncryptDigestAlgID("", "1.2.840.113549.1.1.1", signData);
		return retRes;
	}
	
	/**
	 * SM2 counterpart of the RSA variant above: signs with doSM2PKCS7signWithDeviceKeyPair and
	 * rewrites the SignerInfo algorithm to the OID 1.2.156.10197.1.301.1; if signing fails, null
	 * is returned.
	 */
	public byte[] doSM2PKCS7sign4KSWithDeviceKeyPair(KeyPair keyPair, byte[] certBytes, byte[] data, boolean detached) 
	{
		byte[] retRes = null;
		byte[] signData = doSM2PKCS7signWithDeviceKeyPair(keyPair, certBytes, data, detached);
		if(signData!=null)
			retRes = alderelUtils.changeSignerInfoEncryptDigestAlgID("", "1.2.156.10197.1.301.1", signData);
		return retRes;
	}
	
	/**
	 * Same construction as the RSA CMS signer, but with SM3withSM2 from createSm2SignerBuilder,
	 * which accepts only EC or ECC public keys, so an RSA pair ends in null. The encoded result is
	 * finally passed through convertIdFromPKCS7toSM2.
	 */
	@Override
	public byte[] doSM2PKCS7signWithDeviceKeyPair(KeyPair keyPair, byte[] certBytes, byte[] data, boolean detached) 
	{
		byte[] dataSign = null;

		try 
		{
			// The public key is checked only for its algorithm name; the signer itself is built
			// from the private key on the next line.
			JcaContentSignerBuilder sm2SignerBuilder = createSm2SignerBuilder(keyPair.getPublic()); 
			ContentSigner signer = sm2SignerBuilder.build(keyPair.getPrivate());
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			
			X509CertificateHolder dataCert = new X509CertificateHolder(certBytes);
			
			JcaSignerInfoGeneratorBuilder builderS = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build());
			builderS.setDirectSignature(true);
    	    generator.addSignerInfoGenerator(builderS.build(signer, dataCert));
			
			List certList = new ArrayList();
			certList.add(dataCert);
			generator.addCertificates(new JcaCertStore(certList));
			    
			CMSProcessableByteArray content = new CMSProcessableByteArray(data);
			CMSSignedData signData = generator.generate(content, detached);
			DEROctetString derSign = new DEROctetString(signData.toASN1Structure().toASN1Primitive());
			dataSign = derSign.getOctets();
			// Applied after DER encoding, so the bytes returned differ from the plain CMS encoding
			// produced just above.
			dataSign = alderelUtils.convertIdFromPKCS7toSM2(dataSign);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return dataSign;
	}
	
    /**
     * Gives the same result as createSm2SignerBuilder: an SM3withSM2 builder on BC for EC or ECC
     * keys, and an exception for any other algorithm.
     */
    private static JcaContentSignerBuilder getSM2SignerBuilder(PublicKey pk) throws Exception {
        JcaContentSignerBuilder contentSignerBuilder = null;

        if (pk.getAlgorithm().equals("EC") || pk.getAlgorithm().equals("ECC")) {
            contentSignerBuilder = new JcaContentSignerBuilder("SM3withSM2");
            contentSignerBuilder.setProvider("BC");
        } else {
            throw new Exception("Unsupported PublicKey Algorithm:" + pk.getAlgorithm());
        }
        return contentSignerBuilder;
    }

    /**
     * SM2签名，生成不含原文和证书的CMS签名数据
     *
     * @param keyPair 签名证书公钥对应的私钥
     * @param cert    签名证书字节数组
     * @param content 待签名原文字节数组
     * @return CMS签名数据
     */
    public byte[] doSM2SM2signWithDeviceKeyPair(KeyPair keyPair, byte[] cert, byte[] content) {

        byte[] signedDataBytes = null;
        try {
            // The method has no throws clause, so an unsupported key algorithm ends in the catch
            // below and null is returned.
            JcaContentSignerBuilder sm2SignerBuilder = getSM2SignerBuilder(keyPair.getPublic());
            ContentSigner signer = sm2SignerBuilder.build(keyPair.getPrivate());
            CMSSignedDataGenerator dataGenerator = new CMSSignedDataGenerator();
            X509CertificateHolder cerHolder = new X509CertificateHolder(
                    cert);
            dataGenerator
                    .addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                            new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(signer, cerHolder));
            // The argument false leaves the content out of the SignedData, and no certificates are
            // added to the generator, which matches the Javadoc's signature without original text
            // or certificate. Signed attributes are included because direct signature is not set.
            CMSSignedData signedData = dataGenerator.generate(new CMSProcessableByteArray(content), false);
            DEROctetString signedDataDER = new DEROctetString(signedData
                    .toASN1Structure().toASN1Primitive());
            signedDataBytes = signedDataDER.getOctets();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return signedDataBytes;
    }

	/**
	 * ECC version of the RSA CMS signer. The algorithm name comes from nID, there are no signed
	 * attributes, and the one signer certificate is embedded; DER bytes are returned, or null on
	 * failure.
	 */
	@Override
	public byte[] doECCPKCS7signWithDeviceKeyPair(KeyPair keyPair, byte[] certBytes, byte[] data, int nID, boolean detached) 
	{
		byte[] dataSign = null;

		String digestAlgName;
		try 
		{
			digestAlgName = getAlgNameWithAlgID(nID);
			ContentSigner signer = new JcaContentSignerBuilder(digestAlgName).setProvider("BC").build(keyPair.getPrivate());
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			X509CertificateHolder dataCert = new X509CertificateHolder(certBytes);
			JcaSignerInfoGeneratorBuilder builderS = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build());
			builderS.setDirectSignature(true);
    	    generator.addSignerInfoGenerator(builderS.build(signer, dataCert));
			    
			List certList = new ArrayList();
			certList.add(dataCert);
			generator.addCertificates(new JcaCertStore(certList));
			CMSProcessableByteArray content = new CMSProcessableByteArray(data);
			CMSSignedData signData = generator.generate(content, detached);
			DEROctetString derSign = new DEROctetString(signData.toASN1Structure().toASN1Primitive());
			dataSign = derSign.getOctets();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return dataSign;
	}
	
	/**
	 * Raw signature with no CMS wrapping: nID becomes a BC algorithm name, and
	 * signWithRsaAlgorithm signs data in one update call.
	 */
	public byte[] doRSASignWithDeviceKeyPair(KeyPair keyPair, byte[] data, int algID) 
	{
		byte[] dataSign = null;
		PrivateKey objPriKey = keyPair.getPrivate();
		String algName = getAlgNameWithAlgID(algID);
		dataSign = signWithRsaAlgorithm(objPriKey, data, algName);
		return dataSign;
	}
	
	/**
	 * Raw SM3withSM2 signature over data using the fixed user ID inside signWithSM2PrivateKey.
	 */
	public byte[] doSM2SignWithDeviceKeyPair(KeyPair keyPair, byte[] data)
	{
		byte[] dataSign = null;
		
		PrivateKey objPriKey = keyPair.getPrivate();
		dataSign = signWithSM2PrivateKey(objPriKey, data);
		
		return dataSign;
	}
	
	/**
	 * Convenience overload that passes no extension bytes; the pubbytes rules of the full overload
	 * below still apply.
	 */
	@Override
	public byte[] generateRSACertWithDeviceKeyPair(KeyPair keyPair, 
												byte[] pubbytes, 
												int nID, 
												String userdn) 
	{
		return generateRSACertWithDeviceKeyPair(keyPair,pubbytes,null,nID,userdn);
	}
	
	/**
	 * Convenience overload of the SM2 certificate generator that passes null extension bytes.
	 */
	@Override
	public byte[] generateSM2CertWithDeviceKeyPair(KeyPair keyPair, 
												byte[] pubbytes, 
												String userdn) 
	{
		return generateSM2CertWithDeviceKeyPair(keyPair,pubbytes,null,userdn);
	}
	
	/**
	 * Convenience overload of the ECC certificate generator that passes null extension bytes.
	 */
	@Override
	public byte[] generateECCCertWithDeviceKeyPair(KeyPair keyPair, 
												byte[] pubbytes, 
												int nID, 
												String userdn) 
	{
		return generateECCCertWithDeviceKeyPair(keyPair,pubbytes,null,nID,userdn);
	}
	
	/**
	 * Issues an X.509 v3 certificate signed by the pair's private key. The subject key comes from
	 * pubbytes, or from the pair itself when pubbytes is null, which gives a self-signed
	 * certificate. userdn, both keys and extbytes go to genX509v3CertificateBuilder, and the
	 * signature algorithm comes from nID.
	 */
	@Override
	public byte[] generateRSACertWithDeviceKeyPair(KeyPair keyPair, 
												byte[] pubbytes,
												byte[] extbytes,
												int nID,
												String userdn)
	{
		byte[] cert = null;
		try {
			PrivateKey issuerPriKey = keyPair.getPrivate();
			PublicKey issuerPubKey = keyPair.getPublic();
			PublicKey subjectPubKey = null;
			// A null pubbytes reuses the issuer's public key; any other value is parsed with the
			// inherited getRSAPublicKey.
			if(pubbytes==null)
				subjectPubKey = keyPair.getPublic();
			else
				subjectPubKey = javasafeengine.getRSAPublicKey(pubbytes);
			
			X509v3CertificateBuilder x509v3CertificateBuilder = alderelX509v3CertBuilder.genX509v3CertificateBuilder(userdn, issuerPubKey, subjectPubKey, extbytes);
	
			String signAlgName = getAlgNameWithAlgID(nID);
			ContentSigner sigGen = new JcaContentSignerBuilder(signAlgName).setProvider("BC").build(issuerPriKey);
			X509CertificateHolder x509CertificateHolder = x509v3CertificateBuilder.build(sigGen);
			cert = x509CertificateHolder.toASN1Structure().getEncoded();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return cert;
	}
	
	/**
	 * SM2 certificate issuance. pubbytes is treated as raw SM2 public key bytes that are always
	 * ASN.1-encoded into a shcaSM2PublicKey before use, and the certificate is signed with
	 * SM3withSM2 by the pair's private key.
	 */
	@Override
	public byte[] generateSM2CertWithDeviceKeyPair(KeyPair keyPair, 
												byte[] pubbytes,
												byte[] extbytes,
												String userdn)
	{
		byte[] cert = null;
		
		try {
			shcaSM2PublicKey sm2PublicKey = null;
			byte[] sm2Bytes = null;
			// When pubbytes is null, the raw bytes are taken from the pair's own public key, so
			// the result is self-signed; both branches then apply the same encoding.
			if(pubbytes==null)
			{
				pubbytes = getSM2PublicKey(keyPair.getPublic());
				sm2Bytes = alderelUtils.toAsn1EncodeWithSM2Pubkey(pubbytes);
				sm2PublicKey = new shcaSM2PublicKey(sm2Bytes);
			}
			else
			{
				sm2Bytes = alderelUtils.toAsn1EncodeWithSM2Pubkey(pubbytes);
				sm2PublicKey = new shcaSM2PublicKey(sm2Bytes);
			}
			
			PrivateKey issuerPriKey = keyPair.getPrivate();
			PublicKey issuerPubKey = keyPair.getPublic();
			shcaSM2PublicKey subjectPubKey = sm2PublicKey;
			
			X509v3CertificateBuilder x509v3CertificateBuilder = alderelX509v3CertBuilder.genX509v3CertificateBuilder(userdn, issuerPubKey, subjectPubKey, extbytes);

			// Throws for a non-EC public key, which is caught and returns null.
			JcaContentSignerBuilder sm2SignerBuilder = createSm2SignerBuilder(keyPair.getPublic());
			ContentSigner contentSigner = sm2SignerBuilder.build(issuerPriKey);
			X509CertificateHolder x509CertificateHolder = x509v3CertificateBuilder.build(contentSigner);
			cert = x509CertificateHolder.toASN1Structure().getEncoded();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		
		return cert;
		
	}
	
	/**
	 * ECC certificate issuance, the same as the RSA version except that pubbytes is parsed with
	 * getECCPublicKey; a null pubbytes reuses the pair's public key.
	 */
	@Override
	public byte[] generateECCCertWithDeviceKeyPair(KeyPair keyPair, 
												byte[] pubbytes,
												byte[] extbytes,
												int nID,
												String userdn)
	{
		byte[] cert = null;
		try {
			PrivateKey issuerPriKey = keyPair.getPrivate();
			PublicKey issuerPubKey = keyPair.getPublic();
			PublicKey subjectPubKey = null;
			if(pubbytes==null)
				subjectPubKey = keyPair.getPublic();
			else
				subjectPubKey = getECCPublicKey(pubbytes);
			
			X509v3CertificateBuilder x509v3CertificateBuilder = alderelX509v3CertBuilder.genX509v3CertificateBuilder(userdn, issuerPubKey, subjectPubKey, extbytes);
	
			String signAlgName = getAlgNameWithAlgID(nID);
			JcaContentSignerBuilder contentSignerBuilder = new JcaContentSignerBuilder(signAlgName);
			contentSignerBuilder.setProvider("BC");
			ContentSigner contentSigner = contentSignerBuilder.build(issuerPriKey);
			X509CertificateHolder x509CertificateHolder = x509v3CertificateBuilder.build(contentSigner);
			cert = x509CertificateHolder.toASN1Structure().getEncoded();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return cert;
	}
	
	/**
	 * One-shot BC signature using the named algorithm. Used for ECC raw signatures and ECC CSRs;
	 * on any failure, such as an unknown name or a key that does not match, it prints the trace
	 * and returns null.
	 */
	private static byte[] signWithAlgorithm(PrivateKey signerKey, byte[] data, String algName)
	{
		byte[] dataSign = null;
	    try
	    {
	    	Provider prov = Security.getProvider("BC");
	    	Signature  signEngine = Signature.getInstance(algName, prov);
	    	
	    	signEngine.initSign(signerKey);
	    	signEngine.update(data);
	    	
			dataSign = signEngine.sign();
			
	    } 
	    catch(Exception e) 
	    {
			e.printStackTrace();
	    }
		return dataSign;
	}
	
	/**
	 * Has the same body as signWithAlgorithm and serves the RSA callers: raw RSA signatures,
	 * signWithRSAPrivateKey and RSA CSRs.
	 */
	private static byte[] signWithRsaAlgorithm(PrivateKey signerKey, byte[] data, String algName)
	{
		byte[] dataSign = null;
	    try
	    {
	    	Provider prov = Security.getProvider("BC");
	    	Signature  signEngine = Signature.getInstance(algName, prov);
	    	
	    	signEngine.initSign(signerKey);
	    	signEngine.update(data);
	    	
			dataSign = signEngine.sign();
			
	    } 
	    catch(Exception e) 
	    {
			e.printStackTrace();
	    }
		return dataSign;
	}
	
	
	/**
	 * Parses priBytes with the inherited getRSAPrivateKey, then signs data with the algorithm name
	 * given directly, not a numeric id.
	 */
	public byte[] signWithRSAPrivateKey(byte[] priBytes, byte[] data, String algName)
	{
		byte[] dataSign = null;
	    PrivateKey objPriKey = getRSAPrivateKey(priBytes);
	    dataSign = signWithRsaAlgorithm(objPriKey, data, algName);
	    
		return dataSign;
	}
	
	/**
	 * SM3withSM2 signature using the fixed user ID below; a verifier must use the same ID, or
	 * verification fails.
	 */
	public byte[] signWithSM2PrivateKey(PrivateKey signerKey, byte[] data)
	{
		byte[] dataSign = null;
	    try
	    {
			// The ID string is fixed, so every SM2 signature in this class is made with it,
			// including the streaming variant.
			SM2ParameterSpec sm2Spec = new SM2ParameterSpec("1234567812345678".getBytes());
			
			Signature  signEngine = Signature.getInstance("SM3withSM2", "BC");
	    	signEngine.setParameter(sm2Spec);
	    	// A new SecureRandom supplies the random value for each signature, so signing the same
	    	// data twice gives different bytes.
	    	signEngine.initSign(signerKey, new SecureRandom());
	    	// A null data array throws here, and the caught exception makes the method return
	    	// null.
	    	signEngine.update(data, 0, data.length);
			dataSign = signEngine.sign();
			
	    } 
	    catch(Exception e) 
	    {
			e.printStackTrace();
	    }
		return dataSign;
	}
	
	/**
	 * Streaming raw signature: the stream is fed to the engine in 1 MiB chunks. The stream is read
	 * to its end but not closed here, so the caller still owns it.
	 */
	@Override
	public byte[] doRSASignWithDeviceKeyPairByStream(KeyPair keyPair, InputStream is, int algID) 
	{
		byte[] dataSign = null;
	    try
	    {
			Provider prov = Security.getProvider("BC");
			String algName = getAlgNameWithAlgID(algID);
			Signature  signEngine = Signature.getInstance(algName, prov);
			PrivateKey signerKey = keyPair.getPrivate();
			
	    	signEngine.initSign(signerKey);
	    	
	    	int readByte = 0;
	    	int MAX_LEN = 1024*1024;
	    	byte[] oneBytes = new byte[MAX_LEN];
	    	// read may return fewer bytes than the buffer holds, so only readByte bytes go to
	    	// update; a stream 2.5 MiB long, for example, passes 1 MiB, 1 MiB and then 0.5 MiB.
	    	while((readByte = is.read(oneBytes))!=-1)
	    	{
	    		signEngine.update(oneBytes, 0, readByte);
	    	}
	    	
			dataSign = signEngine.sign();
			
	    } 
	    catch(Exception e) 
	    {
			e.printStackTrace();
	    }
		return dataSign;
	}
	
	/**
	 * SM2 version of the streaming signer. It uses the same fixed user ID and per-signature
	 * SecureRandom as signWithSM2PrivateKey, and the same 1 MiB read loop; the stream is not
	 * closed.
	 */
	public byte[] doSM2SignWithDeviceKeyPairByStream(KeyPair keyPair, InputStream is)
	{
		byte[] dataSign = null;
	    try
	    {
			PrivateKey signerKey = keyPair.getPrivate();
					
			SM2ParameterSpec sm2Spec = new SM2ParameterSpec("1234567812345678".getBytes());
			Signature  signEngine = Signature.getInstance("SM3withSM2", "BC");
			signEngine.setParameter(sm2Spec);
	    	signEngine.initSign(signerKey, new SecureRandom());
	    	
	    	int readByte = 0;
	    	int MAX_LEN = 1024*1024;
	    	byte[] oneBytes = new byte[MAX_LEN];
	    	while((readByte = is.read(oneBytes))!=-1)
	    	{
	    		signEngine.update(oneBytes, 0, readByte);
	    	}
	    	
			dataSign = signEngine.sign();
			
	    } 
	    catch(Exception e) 
	    {
			e.printStackTrace();
	    }
		return dataSign;
	}
	
	/**
	 * Builds a PKCS#10 request. The request info from userdn and the public key is DER-encoded and
	 * signed with the RSA algorithm named by alg, then assembled with the matching algorithm
	 * identifier from makeCertReqAlgo(alg).
	 */
	@Override
	public byte[] generateRSACsrWithDeviceKeyPair(KeyPair keyPair, int alg, String userdn) 
	{
		byte[] csr = null;
		try
		{
			alderelCsrUtils csrUtils = new alderelCsrUtils();
			
			// new X500Principal throws for a malformed DN; the catch returns null.
			CertificationRequestInfo info = csrUtils.makeCertReqInfo(new X500Principal(userdn), keyPair.getPublic());
			byte[] reqInfobi = info.getEncoded();
	        
	     	//Sign
	     	String algStr = getAlgNameWithAlgID(alg);
	     	// A null signature skips assembly, so the method returns null rather than an unsigned
	     	// request.
	     	byte[] sign = signWithRsaAlgorithm(keyPair.getPrivate(), reqInfobi, algStr);
	     	if(sign!=null)
	     	{
	     		DERBitString _sign_data = new DERBitString(sign);
	     		CertificationRequest csrObj = csrUtils.makeCertReq(info,csrUtils.makeCertReqAlgo(alg),_sign_data);
	     		csr = csrObj.getEncoded();
	     	}
		}catch (Exception e) {
            e.printStackTrace();
        }
		return csr;
	}
	
	/**
	 * SM2 PKCS#10 request. The public key is converted to raw bytes and ASN.1-encoded, and the
	 * request info is built from userdn as a string rather than an X500Principal. It is signed
	 * with the fixed-ID SM3withSM2 signer, and the signature is shaped by makeSM2CertReqSign.
	 */
	@Override
	public byte[] generateSM2CsrWithDeviceKeyPair(KeyPair keyPair, String userdn) 
	{
		byte[] csr = null;
		try 
		{
			alderelCsrUtils csrUtils = new alderelCsrUtils();
			// getSM2PublicKey returns the raw public key bytes, and toAsn1EncodeWithSM2Pubkey
			// wraps them in the form makeSM2CertReqInfo takes, the same two steps used when
			// issuing SM2 certificates.
			byte[] sm2Bytes = javasafeengine.getSM2PublicKey(keyPair.getPublic());
			sm2Bytes = alderelUtils.toAsn1EncodeWithSM2Pubkey(sm2Bytes);
			
			CertificationRequestInfo info = csrUtils.makeSM2CertReqInfo(userdn, sm2Bytes);
			byte[] reqInfobi = info.getEncoded();
	        
	     	//Sign
			byte[] sign = signWithSM2PrivateKey(keyPair.getPrivate(), reqInfobi);
	     	if(sign!=null)
	     	{
	     		// Unlike the RSA and ECC paths, the SM2 signature is not put straight into a
	     		// DERBitString; makeSM2CertReqSign reshapes it first.
	     		DERBitString _sign_data = csrUtils.makeSM2CertReqSign(sign);
	     		CertificationRequest csrObj = csrUtils.makeCertReq(info, csrUtils.makeSM2CertReqAlgo(), _sign_data);
	     		csr = csrObj.getEncoded();
	     	}
	     		
		}catch(Exception ex){
	     	ex.printStackTrace();
		}
		
		return csr;
	}
	
	/**
	 * ECC PKCS#10 request, the same as the RSA flow except that signWithAlgorithm signs the
	 * encoded request info.
	 */
	@Override
	public byte[] generateECCCsrWithDeviceKeyPair(KeyPair keyPair, int alg, String userdn) 
	{
		byte[] csr = null;
		try
		{
			alderelCsrUtils csrUtils = new alderelCsrUtils();
			
			CertificationRequestInfo info = csrUtils.makeCertReqInfo(new X500Principal(userdn), keyPair.getPublic());
			byte[] reqInfobi = info.getEncoded();
	        
	     	//Sign
	     	String algStr = getAlgNameWithAlgID(alg);
	     	byte[] sign = signWithAlgorithm(keyPair.getPrivate(), reqInfobi, algStr);
	     	if(sign!=null)
	     	{
	     		DERBitString _sign_data = new DERBitString(sign);
	     		CertificationRequest csrObj = csrUtils.makeCertReq(info, csrUtils.makeCertReqAlgo(alg), _sign_data);
	        
	     		csr = csrObj.getEncoded();
	     	}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return csr;
	}
	
	/**
	 * Issues a CRL: the certificate from certBytes and crlinfo go to genX509v2CRLBuilder, and the
	 * result is signed with the algorithm for nID and DER-encoded.
	 */
	@Override
	public byte[] generateRSACrlWithDeviceKeyPair(KeyPair keyPair,
												byte[] certBytes,
												int nID,
												String crlinfo)
	{
		byte[] crl = null;
		
		try {
			// The cast requires certBytes to decode to an X.509 certificate; any other type throws
			// and gives null.
			X509Certificate cert = (X509Certificate) javasafeengine.getCertificateFromBuffer(certBytes);
			X509v2CRLBuilder crlBuilder = alderelX509v2CRLBuilder.genX509v2CRLBuilder(cert, crlinfo);
			
			String signAlgName = getAlgNameWithAlgID(nID);
			JcaContentSignerBuilder jcaContentSignerBuilder = new JcaContentSignerBuilder(signAlgName);
			jcaContentSignerBuilder.setProvider("BC");
			ContentSigner contentSigner = jcaContentSignerBuilder.build(keyPair.getPrivate());
			
			X509CRLHolder crlHolder = crlBuilder.build(contentSigner);
			crl = crlHolder.toASN1Structure().getEncoded();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		
		return crl;
	}
	
	/**
	 * SM2 CRL: the same builder path as the RSA version, with an SM3withSM2 signer that requires
	 * an EC or ECC public key.
	 */
	@Override
	public byte[] generateSM2CrlWithDeviceKeyPair(KeyPair keyPair,
												byte[] certBytes,
												String crlinfo) 
	{
		byte[] crl = null;
		
		try {
			X509Certificate cert = (X509Certificate) javasafeengine.getCertificateFromBuffer(certBytes);
			X509v2CRLBuilder crlBuilder = alderelX509v2CRLBuilder.genX509v2CRLBuilder(cert, crlinfo);
			
			JcaContentSignerBuilder sm2SignerBuilder = createSm2SignerBuilder(keyPair.getPublic());
			ContentSigner contentSigner = sm2SignerBuilder.build(keyPair.getPrivate());
			
			X509CRLHolder crlHolder = crlBuilder.build(contentSigner);
			crl = crlHolder.toASN1Structure().getEncoded();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return crl;
	}
	
	/**
	 * ECC CRL: the same flow as the RSA version, with the signing algorithm named by nID.
	 */
	@Override
	public byte[] generateECCCrlWithDeviceKeyPair(KeyPair keyPair,
												byte[] certBytes,
												int nID,
												String crlinfo)
	{
		byte[] crl = null;
			
		try {
			X509Certificate cert = (X509Certificate) javasafeengine.getCertificateFromBuffer(certBytes);
			X509v2CRLBuilder crlBuilder = alderelX509v2CRLBuilder.genX509v2CRLBuilder(cert, crlinfo);
			
			String signAlgName = getAlgNameWithAlgID(nID);
			ContentSigner contentSigner = new JcaContentSignerBuilder(signAlgName).setProvider("BC").build(keyPair.getPrivate());
			
			X509CRLHolder crlHolder = crlBuilder.build(contentSigner);
			crl = crlHolder.toASN1Structure().getEncoded();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return crl;
	}
	
	/**
	 * Builds an OCSP response from the JSON text ocspinfo. If it has a "response" member, a basic
	 * response is built from the JSON and both certificates, signed with the nID algorithm, and
	 * given producedAt set to now and the chain listed in the JSON. Otherwise only the integer
	 * responseStatus is encoded, with no body.
	 */
	@Override
	public byte[] generateRSAocspWithDeviceKeyPair(KeyPair keyPair,
													byte[] ksCertBytes,
													byte[] ocspCertBytes,
													int nID,
													String ocspinfo)
	{
		byte[] ocspRes = null;
		try
		{
			BasicOCSPRespBuilder ocspBasicRespBuilder;
			OCSPRespBuilder ocspRespBuilder = new OCSPRespBuilder();
			OCSPResp respResponse;
			
			JSONObject job = new JSONObject(ocspinfo);
			// JSON text that does not parse, or that has neither member, throws JSONException; the
			// catch turns this into null.
			if(job.has("response"))
			{
				ocspBasicRespBuilder = alderelOcspBuilder.genBasicOCSPRespBuilder(ocspinfo,ksCertBytes,ocspCertBytes);
				
				String signAlgName = getAlgNameWithAlgID(nID);
				JcaContentSignerBuilder jcaContentSignerBuilder = new JcaContentSignerBuilder(signAlgName);
				jcaContentSignerBuilder.setProvider("BC");
				ContentSigner contentSigner = jcaContentSignerBuilder.build(keyPair.getPrivate());
				
				X509CertificateHolder certChain[] = alderelOcspBuilder.genX509CertificateHolderListFromJSON(ocspinfo);
				// new Date() sets the produced-at time when the response is built, not from the
				// JSON.
				BasicOCSPResp basicOCSPRespObj = ocspBasicRespBuilder.build(contentSigner, certChain, new Date());
				respResponse = ocspRespBuilder.build(OCSPRespBuilder.SUCCESSFUL, basicOCSPRespObj);
			}
			else
			{
				// This branch encodes only the status code; for example, a value of 1 gives a bare
				// response carrying only status 1, with nothing signed.
				int inresponseStatus = job.getInt("responseStatus");
				respResponse = ocspRespBuilder.build(inresponseStatus, null);
			}
			ocspRes = respResponse.getEncoded();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return ocspRes;
	}
	
	/**
	 * SM2 OCSP response: the same JSON rules as the RSA version, signed with SM3withSM2, so the
	 * pair's public key must be EC or ECC.
	 */
	@Override
	public byte[] generateSM2ocspWithDeviceKeyPair(KeyPair keyPair,
													byte[] ksCertBytes,
													byte[] ocspCertBytes,
													String ocspinfo)
	{
		byte[] ocspRes = null;
		try
		{
			BasicOCSPRespBuilder ocspBasicRespBuilder;
			OCSPRespBuilder ocspRespBuilder = new OCSPRespBuilder();
			OCSPResp respResponse;
			
			JSONObject job = new JSONObject(ocspinfo);
			if(job.has("response"))
			{
				ocspBasicRespBuilder = alderelOcspBuilder.genBasicOCSPRespBuilder(ocspinfo,ksCertBytes,ocspCertBytes);
				
				JcaContentSignerBuilder jcaContentSignerBuilder = createSm2SignerBuilder(keyPair.getPublic());
				ContentSigner contentSigner = jcaContentSignerBuilder.build(keyPair.getPrivate());
				
				X509CertificateHolder certChain[] = alderelOcspBuilder.genX509CertificateHolderListFromJSON(ocspinfo);
				BasicOCSPResp basicOCSPRespObj = ocspBasicRespBuilder.build(contentSigner, certChain, new Date());
				respResponse = ocspRespBuilder.build(OCSPRespBuilder.SUCCESSFUL, basicOCSPRespObj);
			}
			else
			{
				int inresponseStatus = job.getInt("responseStatus");
				respResponse = ocspRespBuilder.build(inresponseStatus, null);
			}
			ocspRes = respResponse.getEncoded();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return ocspRes;
	}
	
	/**
	 * ECC OCSP response: the same JSON branching as the RSA version, signed with the algorithm
	 * named by nID.
	 */
	@Override
	public byte[] generateECCocspWithDeviceKeyPair(KeyPair keyPair,
													byte[] ksCertBytes,
													byte[] ocspCertBytes,
													int nID,
													String ocspinfo)
	{
		byte[] ocspRes = null;
		try
		{
			BasicOCSPRespBuilder ocspBasicRespBuilder;
			OCSPRespBuilder ocspRespBuilder = new OCSPRespBuilder();
			OCSPResp respResponse;
			
			JSONObject job = new JSONObject(ocspinfo);
			if(job.has("response"))
			{
				ocspBasicRespBuilder = alderelOcspBuilder.genBasicOCSPRespBuilder(ocspinfo,ksCertBytes,ocspCertBytes);
				
				String signAlgName = getAlgNameWithAlgID(nID);
				JcaContentSignerBuilder jcaContentSignerBuilder = new JcaContentSignerBuilder(signAlgName);
				jcaContentSignerBuilder.setProvider("BC");
				ContentSigner contentSigner = jcaContentSignerBuilder.build(keyPair.getPrivate());
				
				X509CertificateHolder certChain[] = alderelOcspBuilder.genX509CertificateHolderListFromJSON(ocspinfo);
				BasicOCSPResp basicOCSPRespObj = ocspBasicRespBuilder.build(contentSigner, certChain, new Date());
				respResponse = ocspRespBuilder.build(OCSPRespBuilder.SUCCESSFUL, basicOCSPRespObj);
			}
			else
			{
				int inresponseStatus = job.getInt("responseStatus");
				respResponse = ocspRespBuilder.build(inresponseStatus, null);
			}
			ocspRes = respResponse.getEncoded();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return ocspRes;
	}
	
	/**
	 * Builds a CRL from the earlier CRL file at crlPath. The signer is built first, so an unknown
	 * nID fails before any file is read; a null builder gives a null result without throwing.
	 */
	@Override
	public byte[] generateRSACrlWithDeviceKeyPairByPreviousCrlPath(KeyPair keyPair,
			byte[] certBytes,
			int nID,
			String crlinfo,
			String crlPath)
	{
		byte[] crl = null;
		try {
			String signAlgName = getAlgNameWithAlgID(nID);
			ContentSigner contentSigner = new JcaContentSignerBuilder(signAlgName).setProvider("BC").build(keyPair.getPrivate());
			
			// The certificate is decoded inline and cast, so bytes that are not a certificate end
			// in the catch.
			X509v2CRLBuilder crlBuilder = alderelX509v2CRLBuilder.genX509v2CRLBuilderByFullSizeCrl(crlPath,(X509Certificate)javasafeengine.getCertificateFromBuffer(certBytes),crlinfo);
			if(crlBuilder != null)
			{
				X509CRLHolder crlHolder = crlBuilder.build(contentSigner);
				crl = crlHolder.toASN1Structure().getEncoded();
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return crl;
	}
	
	/**
	 * Builds a CRL from the CRL list kept under certID through an instance of
	 * alderelX509v2CRLBuilder rather than its static methods; a null builder yields null.
	 */
	@Override
	public byte[] generateRSACrlWithDeviceKeyPairByHistoryCrlFolder(KeyPair keyPair,
								byte[] certBytes,
								int nID,
								String crlinfo,
								String certID)
	{
		byte[] crl = null;
		try {
			String signAlgName = getAlgNameWithAlgID(nID);
			ContentSigner contentSigner = new JcaContentSignerBuilder(signAlgName).setProvider("BC").build(keyPair.getPrivate());
			
			X509Certificate cert = (X509Certificate) javasafeengine.getCertificateFromBuffer(certBytes);
			alderelX509v2CRLBuilder x509v2CRLBuilder = new alderelX509v2CRLBuilder();
			X509v2CRLBuilder crlBuilder = x509v2CRLBuilder.genX509v2CRLBuilderByCrlList(certID,cert,crlinfo);
			if(crlBuilder != null)
			{
				X509CRLHolder crlHolder = crlBuilder.build(contentSigner);
				crl = crlHolder.toASN1Structure().getEncoded();
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return crl;
	}
	
	/**
	 * SM2 form of the previous-CRL-path builder: SM3withSM2 signer, the same null-builder rule,
	 * and an info log line just before the build.
	 */
	@Override
	public byte[] generateSM2CrlWithDeviceKeyPairByPreviousCrlPath(KeyPair keyPair,
																byte[] certBytes,
																String crlinfo,
																String crlPath) 
	{
		byte[] crl = null;
		try {
			JcaContentSignerBuilder sm2SignerBuilder = createSm2SignerBuilder(keyPair.getPublic());
			ContentSigner contentSigner = sm2SignerBuilder.build(keyPair.getPrivate());
			
			X509v2CRLBuilder crlBuilder = alderelX509v2CRLBuilder.genX509v2CRLBuilderByFullSizeCrl(crlPath,(X509Certificate)javasafeengine.getCertificateFromBuffer(certBytes),crlinfo);
			if(crlBuilder != null)
			{
				alderelUtils.logger_info(logger, "build crl by datech.");
				X509CRLHolder crlHolder = crlBuilder.build(contentSigner);
				crl = crlHolder.toASN1Structure().getEncoded();
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return crl;
	}
	
	/**
	 * SM2 form of the history-folder builder, with info log lines before building and before
	 * signing; a null builder yields null.
	 */
	public byte[] generateSM2CrlWithDeviceKeyPairByHistoryCrlFolder(KeyPair keyPair,
			byte[] certBytes,
			String crlinfo,
			String certID)
	{
		byte[] crl = null;
		try {
			JcaContentSignerBuilder sm2SignerBuilder = createSm2SignerBuilder(keyPair.getPublic());
			ContentSigner contentSigner = sm2SignerBuilder.build(keyPair.getPrivate());
			
			X509Certificate cert = (X509Certificate) javasafeengine.getCertificateFromBuffer(certBytes);
			alderelX509v2CRLBuilder x509v2CRLBuilder = new alderelX509v2CRLBuilder();
			alderelUtils.logger_info(logger, "genX509v2CRLBuilderByCrlList start in local device.");
			X509v2CRLBuilder crlBuilder = x509v2CRLBuilder.genX509v2CRLBuilderByCrlList(certID,cert,crlinfo);
			if(crlBuilder != null)
			{
				alderelUtils.logger_info(logger, "build crl by local device.");
				X509CRLHolder crlHolder = crlBuilder.build(contentSigner);
				crl = crlHolder.toASN1Structure().getEncoded();
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return crl;
	}
	
	/**
	 * Opens an envelope in the module's own format with an RSA key.
	 * parseEnveloperByALDERELStandard splits it into parts. Only retCode 0 goes on to decrypt the
	 * symmetric key with the private key, and that key then decrypts the cipher text under the
	 * parsed symAlgoID.
	 */
	public byte[] decodeRSAEnveloperByALDERELStandard(
												KeyPair keyPair,
												byte[] data,
												int nTimeType)
	{
		byte[] retData = null;
		alderelEnvelopeStructure penv = parseEnveloperByALDERELStandard(keyPair, data, nTimeType);	
		// A parse with a non-zero retCode, or a symmetric key that fails to decrypt, leaves the
		// result null.
		if (penv.retCode==0)	
		{
			byte[] symkey = decryptByPrivateKey(keyPair.getPrivate(), penv.symkeyCipher);
			
			if (symkey!=null)
			{
				retData = doSymDecrypt(penv.symAlgoID,	penv.cipherText,symkey, 0);
			}
		} 
		return retData;
	}
	
	/**
	 * Same flow as the KeyPair overload, except that parsing is driven by nkeyPairID instead of a
	 * key pair and priKey decrypts the symmetric key.
	 */
	public byte[] decodeRSAEnveloperByALDERELStandard(
			PrivateKey priKey,
			int nkeyPairID,
			byte[] data,
			int nTimeType)	
	{
		byte[] retData = null;
		alderelEnvelopeStructure penv = parseEnveloperByALDERELStandard(nkeyPairID, data, nTimeType);	
		if (penv.retCode==0)	
		{
			byte[] symkey = decryptByPrivateKey(priKey, penv.symkeyCipher);
			
			if (symkey!=null)
			{
				retData = doSymDecrypt(penv.symAlgoID,	penv.cipherText,symkey, 0);
			}
		} 
		return retData;
	}
	
	/**
	 * Variant that takes the private key as Base64 text and decrypts the symmetric key through
	 * decryptByPrivateKeyWithSunJCE. It prints each step to standard output, so the failing stage
	 * shows in the console.
	 */
	public byte[] decodeRSAEnveloperByALDERELStandard(
			String prikeyB64,
			int nkeyPairID,
			byte[] data,
			int nTimeType)	
	{
		byte[] retData = null;
			
		System.out.println("decodeRSAEnveloperByALDERELStandard start...");
		
		alderelEnvelopeStructure penv = parseEnveloperByALDERELStandard(nkeyPairID, data, nTimeType);	
		if (penv.retCode==0)	
		{
			System.out.println("parseEnveloperByALDERELStandard completed.");
			
			// b64tohex turns the Base64 text into raw key bytes; a null result is reported, and
			// the bytes are still passed to getRSAPrivateKey.
			byte[] prikeyBytes = javasafeengine.b64tohex(prikeyB64);
			if(prikeyBytes==null)
			{
				System.out.println("param prikeyB64 is error.");
			}
			
			// The symmetric key is decrypted with the SunJCE-based helper, unlike the other two
			// overloads, which use decryptByPrivateKey.
			byte[] symkey = decryptByPrivateKeyWithSunJCE(getRSAPrivateKey(prikeyBytes), penv.symkeyCipher);
			
			if (symkey!=null)
			{
				System.out.println("decryptByPrivateKey completed.");
				  
				retData = doSymDecrypt(penv.symAlgoID, penv.cipherText,symkey, 0);
				if(retData==null)
				{
					System.out.println("doSymDecrypt error.");
				}
			}
			else
			{
				System.out.println("decryptByPrivateKey error.");
			}
		} 
		else
		{
			System.out.println("param parseEnveloperByALDERELStandard is error.");
		}
		return retData;
	}
	
	/**
	 * Builds an RFC 3161 time-stamp response. The token generator is set up from the key store
	 * certificate, the policy and an RSA signer for nID, and the response is built over
	 * tsCertBytes at timestampTime. Failures inside the try return a rejected response, not null.
	 */
	@Override
	public byte[] genrateRSAtimeStampResWithDeviceKeyPair(KeyPair keyPair, byte[] tsCertBytes,byte[] keystorecerbytes, Date timestampTime, int nID,String policy) 
	{		
		byte[] tsRes = null;
		
		TimeStampTokenGenerator alderelRsaTsTokenGenerator;
		// Resolved before the try, so a failure here propagates to the caller and does not produce
		// a rejected response.
		String signAlgName = getAlgNameWithAlgID(nID);
		try {
			DigestCalculatorProvider digCalcProv = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
			JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(digCalcProv);
			ContentSigner contentSigner = new JcaContentSignerBuilder(signAlgName).setProvider("BC").build(keyPair.getPrivate());
			alderelRsaTsTokenGenerator = alderelTimeStampBuilder.getAlderelRsaTsTokenGenerator(signerInfoGeneratorBuilder,contentSigner,keystorecerbytes,policy);
			tsRes = alderelTimeStampBuilder.buildAlderelRsaTsResp(alderelRsaTsTokenGenerator, tsCertBytes,policy,timestampTime);
		} catch (Exception e) {
			// Every exception after signer setup is turned into an encoded rejection response by
			// genAlderelRejectedTimeStamp, so callers still receive bytes.
			tsRes = alderelTimeStampBuilder.genAlderelRejectedTimeStamp(e);
		}
		
		return tsRes;
	}
	
	/**
	 * SM2 form of the time-stamp response. The signer is SM3withSM2, so a non-EC key ends in the
	 * rejected response, because the builder check is inside the try.
	 */
	@Override
	public byte[] genrateSM2timeStampResWithDeviceKeyPair(KeyPair keyPair, byte[] tsCertBytes, byte[] keystorecerbytes, Date timestampTime, String policy) 
	{		
		byte[] tsRes = null;
		
		TimeStampTokenGenerator alderelSm2TsTokenGenerator = null;
		try {
			DigestCalculatorProvider digCalcProv = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
			JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(digCalcProv);
			
			JcaContentSignerBuilder sm2SignerBuilder = createSm2SignerBuilder(keyPair.getPublic());
			ContentSigner contentSigner = sm2SignerBuilder.build(keyPair.getPrivate());
			alderelSm2TsTokenGenerator = alderelTimeStampBuilder.getAlderelSm2TsTokenGenerator(signerInfoGeneratorBuilder,contentSigner,keystorecerbytes,policy);
			tsRes = alderelTimeStampBuilder.buildAlderelSm2TsResp(alderelSm2TsTokenGenerator, tsCertBytes,policy,timestampTime);
		} catch (Exception e) {
			tsRes = alderelTimeStampBuilder.genAlderelRejectedTimeStamp(e);
		}
		
		return tsRes;
	}
	
	/**
	 * Raw ECC signature: nID becomes a BC algorithm name, and signWithAlgorithm signs data in one
	 * call.
	 */
	@Override
	public byte[] doECCSignWithDeviceKeyPair(KeyPair keyPair, byte[] data, int nID)
	{
		byte[] dataSign = null;
		PrivateKey objPriKey = keyPair.getPrivate();
		String algName = getAlgNameWithAlgID(nID);
		dataSign = signWithAlgorithm(objPriKey, data, algName);
		return dataSign;
	}
	
	public byte[] genrateECCtimeStampResWithDeviceKeyPair(KeyPair keyPair, byte[] tsCertBytes,byte[] keystorecerbytes, Date timestampTime, int nID,String policy)
	{
		// the RSA token path takes any BC signature name: ECDSA ids give SHA*WITHECDSA
		
		return genrateRSAtimeStampResWithDeviceKeyPair(keyPair, tsCertBytes, keystorecerbytes, timestampTime, nID, policy);
	}
	
	/**
	 * Wraps an SM2 private key for the holder of SM2EncCert. A random symmetric key is
	 * SM2-encrypted to the certificate's public key. The private scalar is SM4-encrypted with that
	 * key. The output is SEQUENCE { AlgorithmIdentifier(1.2.156.10197.1.104.1, NULL), SM2 cipher,
	 * BIT STRING public key, BIT STRING encrypted scalar }.
	 */
	public byte[] genSM2EncEnvelopedKeyBlobWithCert(byte[] SM2EncCert, byte[] pdata)
	{		
		byte[] ebytes = null;
		try 
		{
			ASN1EncodableVector topv = new ASN1EncodableVector();
			ASN1EncodableVector v = new ASN1EncodableVector();
			shcaSM2PrivateKey sm2PriKey = new shcaSM2PrivateKey(pdata, 0);
			byte[] sm2prik_d = sm2PriKey.getD_Bytes();
			byte[] sm2prik_x_y = sm2PriKey.getPublicKeyBytes();
			// The key length is K_ALDEREL_128BIT_SYMKEY_LEN; it is fresh for every call and never
			// returned, so only the holder of the certificate's private key can recover it.
			byte[] symkeybytes = genRandomBytes(alderelEnum.K_ALDEREL_128BIT_SYMKEY_LEN);
			v.add(new ASN1ObjectIdentifier("1.2.156.10197.1.104.1"));
			v.add(DERNull.INSTANCE);
			topv.add(new DERSequence(v));
			X509Certificate cert = (X509Certificate)javasafeengine.getCertificateFromBuffer(SM2EncCert);
			// The SM2 cipher from the inherited sm2Encrypt is converted to its ASN.1 form before
			// it is added as the second element.
			byte[] asn1_B = javasafeengine.sm2Encrypt(symkeybytes, cert.getPublicKey());
			topv.add(alderelUtils.toAns1WithSM2Cipher(asn1_B));
			// enc
			byte[] sm4_Enc_sm2prik_d = javasafeengine.doSymmetricAlgoWithAlgName("SM4/ECB/NoPadding", true, symkeybytes, sm2prik_d);
			// Elements three and four follow the algorithm and key cipher in this order, and the
			// public key bytes go in unencrypted. The scalar is encrypted with SM4 in ECB mode
			// with no padding, so its length must be a whole number of 16-byte blocks; for
			// example, a 32-byte scalar is two blocks.
			topv.add(new DERBitString(sm2prik_x_y));
			topv.add(new DERBitString(sm4_Enc_sm2prik_d));
			DERSequence topvSeq = new  DERSequence(topv);
			ebytes = topvSeq.getEncoded();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		return ebytes;
	}
	
	/**
	 * Builds an encrypted key blob for an RSA recipient. A random symmetric key is RSA-encrypted
	 * to rsaEncCert and used to encrypt the octets at index 2 of rsa_symkeyEncAlgParam. The output
	 * is SEQUENCE { AlgorithmIdentifier(OID, IV or NULL), BIT STRING RSA-encrypted key, the
	 * symkey_ent SEQUENCE as given, BIT STRING encrypted octets }.
	 */
	public byte[] genRSAEncEnvelopedKeyBlobWithCert(byte[] rsaEncCert,
												String symKeyEncAlgID,
												byte[] rsa_symkeyEncAlgParam,
												byte[] symkey_ent)
	{
		byte[] retRes = null;

		byte[] iv = null;
		// The CBC test ignores case, so "DESede/CBC/PKCS5Padding" gets an 8-byte IV and
		// "SM4/CBC/PKCS5Padding" a 16-byte one, while an ECB name gets none and the parameter
		// becomes NULL.
		if(symKeyEncAlgID.toUpperCase().indexOf("CBC")>0)
		{
			iv = genRandomBytes(symKeyEncAlgID.indexOf("DESede")!=-1 ? 8 : 16);
		}
		byte[] symkey;
		// The DESede test is case-sensitive. For example, "DESede/CBC/PKCS5Padding" gets a 24-byte
		// key, and any other name gets K_ALDEREL_128BIT_SYMKEY_LEN bytes.
		if(symKeyEncAlgID.indexOf("DESede")!=-1)
			symkey = genRandomBytes(24);
		else
			symkey = genRandomBytes(alderelEnum.K_ALDEREL_128BIT_SYMKEY_LEN);
		
		try
		{
			ASN1Sequence rsa_symkeyEncAlgParam_seq = (ASN1Sequence)ASN1Sequence.fromByteArray(rsa_symkeyEncAlgParam);
			// The parameter must be a DER SEQUENCE of at least three elements; a shorter one
			// returns null before any encryption, and index 2 must be an OCTET STRING or the cast
			// throws.
			if (rsa_symkeyEncAlgParam_seq.size()<=2)
			{
				return retRes;
			}
			
			ASN1OctetString os = (ASN1OctetString)rsa_symkeyEncAlgParam_seq.getObjectAt(2);
			byte[] exponent16 = os.getOctets();
			if(exponent16==null)
			{
				return retRes;
			}
			
			ASN1EncodableVector v = new ASN1EncodableVector();
			ASN1EncodableVector tmpvec = new ASN1EncodableVector();

			// The OID follows the same DESede test as the key length: des-ede3-cbc
			// 1.2.840.113549.3.7 for DESede names, and 1.2.156.10197.1.104.1 for all others.
			if(symKeyEncAlgID.indexOf("DESede")!=-1)
			{
				tmpvec.add(new ASN1ObjectIdentifier("1.2.840.113549.3.7"));// symEnc_alg
			}
			else
			{
				tmpvec.add(new ASN1ObjectIdentifier("1.2.156.10197.1.104.1"));// symEnc_alg
			}
			
			if(iv!=null)
			{
				DEROctetString tmp_iv = new DEROctetString(iv);
				tmpvec.add(tmp_iv);
			}
			else
			{
				tmpvec.add(DERNull.INSTANCE);
			}
			
			v.add(new DERSequence(tmpvec));
			
			// The recipient's public key is taken from rsaEncCert by getPublicKeyWithCert, and
			// only the random symmetric key is RSA-encrypted, never the payload.
			byte[] rsa_enc_symkey = javasafeengine.encryptByPublicKey(javasafeengine.getPublicKeyWithCert(rsaEncCert), symkey);
			v.add(new DERBitString(rsa_enc_symkey));
			// ph_payload
			ASN1Sequence ph_payload = (ASN1Sequence)ASN1Sequence.fromByteArray(symkey_ent);
			// symkey_ent must itself be a DER SEQUENCE; it is inserted as parsed, without change,
			// between the encrypted key and the encrypted octets.
			v.add(ph_payload);
			// 对称加密
			byte[] sm4_enc_symkey = doSymmetricAlgoWithAlgName(symKeyEncAlgID, iv, true, symkey, exponent16);
			
			// The symmetric cipher name, IV and key are the same ones described in the first
			// element, so a receiver can decrypt with that AlgorithmIdentifier and the
			// RSA-decrypted key.
			DERBitString  phencysymkey = new DERBitString(sm4_enc_symkey);
			v.add(phencysymkey);
			ASN1Sequence topv = new DERSequence(v);
			retRes = topv.getEncoded();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return retRes;
	}
	
	/**
	 * Rebuilds a CMS structure so that only the last SignerInfo is kept, without its element at
	 * index 3. In standard CMS this drops the signed attributes. signer must be a SEQUENCE whose
	 * element 1 is a tagged SignedData. The key pair, issuer DN and serial number are not read.
	 */
	public static byte[] rebuildSignerInfoWithKeyPair(KeyPair keyPair, String issuerDN, String serialNumber, byte[] signer)
	{
		byte[] retSigner = null;
		
		try
		{
			ASN1EncodableVector v = new ASN1EncodableVector();
			ASN1Sequence signer_seq = (ASN1Sequence)ASN1Sequence.fromByteArray(signer);
			v.add(signer_seq.getObjectAt(0));
			// Only elements 0 and 1 of signer are copied to the output; anything after index 1 is
			// dropped.
			ASN1TaggedObject issuerAndserialTagObj = (ASN1TaggedObject)signer_seq.getObjectAt(1);
			ASN1Sequence issuerAndserialSeqASN1 = (ASN1Sequence)ASN1Sequence.fromByteArray(issuerAndserialTagObj.getObject().getEncoded());
			ASN1EncodableVector issuerAndserialVec = new ASN1EncodableVector();
			for(int i=0;i<issuerAndserialSeqASN1.size();i++)
			{
				// Every SignedData element is copied except the last, which must be the SignerInfo
				// SET. A set of two SignerInfos, for example, comes out as a set holding only the
				// second.
				if(i==issuerAndserialSeqASN1.size()-1)
				{
					// the last set is rebuilt from its last entry
					ASN1EncodableVector signerSetVec = new ASN1EncodableVector();
					ASN1Set signerSet = (ASN1Set)issuerAndserialSeqASN1.getObjectAt(i);
					// The last SignerInfo must have at least six elements. Elements 0, 1, 2, 4 and
					// 5 are kept in order, and any element after index 5 is dropped; with fewer
					// than six, the index error is not an IOException, so it propagates.
					ASN1Sequence signerEntry = (ASN1Sequence)signerSet.getObjectAt(signerSet.size()-1);
					ASN1EncodableVector signerEntryVec = new ASN1EncodableVector();
					signerEntryVec.add(signerEntry.getObjectAt(0));
					signerEntryVec.add(signerEntry.getObjectAt(1));
					signerEntryVec.add(signerEntry.getObjectAt(2));
					// the fourth element is left out of the rebuilt entry
					signerEntry.getObjectAt(3);
					signerEntryVec.add(signerEntry.getObjectAt(4));
					signerEntryVec.add(signerEntry.getObjectAt(5));
					signerSetVec.add(new DERSequence(signerEntryVec));
					issuerAndserialVec.add(new DERSet(signerSetVec));
				}
				else
				{
					issuerAndserialVec.add(issuerAndserialSeqASN1.getObjectAt(i));
				}
			}
			// Re-wrapped as an explicit [0] tag, which matches how the ContentInfo content was
			// parsed above.
			v.add(new DERTaggedObject(true,0,new DERSequence(issuerAndserialVec)));
			
			ASN1Sequence	p7info= new DERSequence(v);
			retSigner = p7info.getEncoded();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		return retSigner;
	}
	
	/**
	 * Accepts only public keys whose algorithm name is exactly "EC" or "ECC" and returns a BC
	 * SM3withSM2 builder; the signer itself is built later from the private key.
	 */
	private static JcaContentSignerBuilder createSm2SignerBuilder(PublicKey pub) throws Exception {
		if ((!pub.getAlgorithm().equals("EC")) && (!pub.getAlgorithm().equals("ECC")))
			throw new Exception("Unsupported PublicKey Algorithm:" + pub.getAlgorithm());
		JcaContentSignerBuilder sm2Signer = new JcaContentSignerBuilder("SM3withSM2");
		sm2Signer.setProvider("BC");
		return sm2Signer;
	}

	/**
	 * Rebuilds an SM2 pair from raw bytes through the inherited GM helpers; the public bytes are
	 * also passed to the private-key helper.
	 */
	public static KeyPair genSM2KeyPairWithGM(byte[] priBytes, byte[] pubBytes) 
	{
		BCECPublicKey pubKey = genSM2PublicKeyWithGM(pubBytes);
		BCECPrivateKey priKey = genSM2PrivateKeyWithGM(priBytes, pubBytes);
		return new KeyPair(pubKey, priKey);
	}

	/**
	 * Exports an RSA pair as Base64 text of each key's standard encoding: PKCS#8 for the private
	 * key and SubjectPublicKeyInfo for the public key. The result can be read back by
	 * getRSAKeyPairFromKeyMap through the same K_NAME_PRIKEY and K_NAME_PUBKEY keys.
	 */
	public static Map exportRSAKeyPair(KeyPair keyPair) 
	{
		byte[] prikey = keyPair.getPrivate().getEncoded();
		byte[] pubkey = keyPair.getPublic().getEncoded();
		
		Map retJsonObj = new HashMap();
		retJsonObj.put(K_NAME_PRIKEY, javasafeengine.hex2b64(prikey));
		retJsonObj.put(K_NAME_PUBKEY, javasafeengine.hex2b64(pubkey));
		return retJsonObj;
	}

	/**
	 * Builds a PKCS#12 file holding the private key and a one-certificate chain. pfxpin protects
	 * the key entry and the file, and a null pin throws and gives null. The JDK's default PKCS12
	 * provider is used, not BC.
	 */
	public byte[] generatePFX(KeyPair keyPair, byte[] bCert, String pfxpin) 
	{
		byte[] pfx_file_bytes = null;
		ByteArrayOutputStream os = null;
		
		try
		{
			KeyStore ks = KeyStore.getInstance("PKCS12");
			// Loading null creates an empty keystore, so the file contains only the entry added
			// below.
			ks.load(null, pfxpin.toCharArray());
			
			// cert
			Certificate userCert = getCertificateFromBuffer(bCert);
			Certificate[] certChain = { userCert };
			
			// A single key entry: the chain has only the user certificate, so no CA certificates
			// are stored.
			ks.setKeyEntry("", keyPair.getPrivate(), pfxpin.toCharArray(), certChain);
			
			os = new ByteArrayOutputStream();
			ks.store(os, pfxpin.toCharArray());
			pfx_file_bytes = os.toByteArray();	
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			if(os!=null)
			{
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return pfx_file_bytes;
	}

	/**
	 * Builds the key pair from a map of Base64 keys, then delegates to the KeyPair overload. The
	 * map is read as SM2 or RSA according to the certificate's signature algorithm; a null pair
	 * returns null without building anything.
	 */
	public byte[] generatePFX(Map priKeyMap, byte[] bCert, String pfxpin) 
	{
		byte[] generatePFX = null;
		boolean isSm2 = false;
		X509Certificate userCert = (X509Certificate) getCertificateFromBuffer(bCert);
		// The test uses the signature the certificate was signed with, not its subject key type;
		// only an exact, case-insensitive "SM3withSM2" selects the SM2 map reader.
		String signatureAlgorithm = userCert.getSigAlgName();
		if ("SM3withSM2".equalsIgnoreCase(signatureAlgorithm)) 
		{
			isSm2 = true;
		}

		KeyPair keyPair = null;
		if (isSm2) 
		{
			keyPair = this.getSM2KeyPairFromKeyMap(priKeyMap);
		}
		else
		{
			keyPair = this.getRSAKeyPairFromKeyMap(priKeyMap);
		}
		
		if (keyPair != null) 
		{
			generatePFX = generatePFX(keyPair, bCert, pfxpin);
		}

		return generatePFX;
	}

	/**
	 * Reads a PKCS#12 file with BC's low-level bag classes and returns Base64 values for the
	 * subject public key, the certificate and the decrypted PKCS#8 private key. The bags are
	 * visited in order, so when a file holds several certificates or keys the last one wins. Any
	 * failure gives null.
	 */
	public Map exportSM2KeyPairFromPFX(byte[] pfxbytes, String pfxpin) 
	{
		Map exportSM2KeyPairFromPFX = null;
		try {
			PKCS12PfxPdu pfxBag = new PKCS12PfxPdu(pfxbytes);
			
			// the bags are read with BC: the JDK keystore does not know the SM2 curve
			InputDecryptorProvider decProv = new JcePKCSPBEInputDecryptorProviderBuilder().setProvider("BC").build(pfxpin.toCharArray());
			exportSM2KeyPairFromPFX = new HashMap();
			for (ContentInfo info : pfxBag.getContentInfos())
			{
				// Password-encrypted content infos are opened with the PBE decryptor built from
				// pfxpin; plain ones are read directly.
				PKCS12SafeBagFactory bagFactory = info.getContentType().equals(PKCSObjectIdentifiers.encryptedData) ? new PKCS12SafeBagFactory(info, decProv) : new PKCS12SafeBagFactory(info);
				for (PKCS12SafeBag bag : bagFactory.getSafeBags())
				{
					if (bag.getBagValue() instanceof X509CertificateHolder)
					{
						X509CertificateHolder cert = (X509CertificateHolder) bag.getBagValue();
						// The public key is taken from the certificate's SubjectPublicKeyInfo, not
						// from the private key bag.
						exportSM2KeyPairFromPFX.put(K_NAME_PUBKEY, javasafeengine.hex2b64(cert.getSubjectPublicKeyInfo().getEncoded()));
						exportSM2KeyPairFromPFX.put(K_NAME_CERT, javasafeengine.hex2b64(cert.getEncoded()));
					}
					else if (bag.getBagValue() instanceof PKCS8EncryptedPrivateKeyInfo)
					{
						// Decrypts the shrouded key bag with the same password, and stores its
						// unencrypted PKCS#8 encoding.
						PrivateKeyInfo priKey = ((PKCS8EncryptedPrivateKeyInfo) bag.getBagValue()).decryptPrivateKeyInfo(decProv);
						exportSM2KeyPairFromPFX.put(K_NAME_PRIKEY, javasafeengine.hex2b64(priKey.getEncoded()));
					}
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			exportSM2KeyPairFromPFX = null;
		}
		return exportSM2KeyPairFromPFX;	
	}

	/**
	 * Reads a PKCS#12 file through the JDK keystore and returns Base64 values for the private key,
	 * the public key and the certificate under the first alias; a wrong pin or an empty store is
	 * caught and yields null.
	 */
	public Map exportRSAKeyPairFromPFX(byte[] pfxbytes, String pfxpin) 
	{
		Map exportRSAKeyPairFromPFX = null;
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			
			ByteArrayInputStream sbbis = new ByteArrayInputStream(pfxbytes);
			
			ks.load(sbbis, pfxpin.toCharArray());
			sbbis.close();

			Enumeration enumration = ks.aliases();
			// Only the first alias is used, so further entries in the file are ignored.
			String keyName = (String) enumration.nextElement();
			
			// 私钥
			PrivateKey priKey = (PrivateKey)ks.getKey(keyName, pfxpin.toCharArray());
			// 公钥
			Certificate cert = ks.getCertificate(keyName);
			PublicKey pubKey = cert.getPublicKey();
			byte[] priBytes = priKey.getEncoded();
			byte[] pubBytes = pubKey.getEncoded();
			
			exportRSAKeyPairFromPFX = new HashMap();
			exportRSAKeyPairFromPFX.put(K_NAME_PRIKEY, javasafeengine.hex2b64(priBytes));
			exportRSAKeyPairFromPFX.put(K_NAME_PUBKEY, javasafeengine.hex2b64(pubBytes));
			exportRSAKeyPairFromPFX.put(K_NAME_CERT, javasafeengine.hex2b64(ks.getCertificate(keyName).getEncoded()));
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return exportRSAKeyPairFromPFX;
	}

	/**
	 * Exports an SM2 pair as Base64 text of the buffers from the inherited getSM2PrivateKeyBuffer
	 * and getSM2PublicKeyBuffer.
	 */
	public static Map exportSM2KeyPair(KeyPair keyPair) 
	{
		byte[] prikey = getSM2PrivateKeyBuffer(keyPair);
		byte[] pubkey = getSM2PublicKeyBuffer(keyPair);
		
		Map retJsonObj = new HashMap();
		retJsonObj.put(K_NAME_PRIKEY, javasafeengine.hex2b64(prikey));
		retJsonObj.put(K_NAME_PUBKEY, javasafeengine.hex2b64(pubkey));
		return retJsonObj;
	}

	/**
	 * Unlike the other export methods, the map values here are raw byte arrays, not Base64
	 * strings: the private scalar is a fixed-length big-endian value, and the public point uses
	 * uncompressed encoding.
	 */
	public static Map exportKeyWithSM2KeyPair(KeyPair keyPair) 
	{
		Map retMap = new HashMap();
		BCECPrivateKey priKey = (BCECPrivateKey) keyPair.getPrivate();
		BCECPublicKey pubKey = (BCECPublicKey) keyPair.getPublic();
		// The scalar is left-padded with zeros to K_SM2_X_COORD_SIZE bytes; a scalar longer than
		// that makes asUnsignedByteArray throw, which is not caught here.
		byte[] priBytes = BigIntegers.asUnsignedByteArray(alderelUtils.K_SM2_X_COORD_SIZE, priKey.getD());
		// uncompressed point encoding
		byte[] pubBytes = pubKey.getQ().getEncoded(false);
		retMap.put(K_NAME_PRIKEY, priBytes);
		retMap.put(K_NAME_PUBKEY, pubBytes);
		return retMap;
	}

	/**
	 * Reads back the Base64 strings that exportRSAKeyPair writes; a missing key or a non-String
	 * value fails in the cast or the parsing helpers.
	 */
	public KeyPair getRSAKeyPairFromKeyMap(Map map) 
	{
		String prikeyB64 = (String) map.get(K_NAME_PRIKEY);
		String pubkeyB64 = (String) map.get(K_NAME_PUBKEY);

		byte[] priBytes = javasafeengine.b64tohex(prikeyB64);
		byte[] pubBytes = javasafeengine.b64tohex(pubkeyB64);

		PrivateKey priKey = getRSAPrivateKey(priBytes);
		PublicKey pubKey = getRSAPublicKey(pubBytes);

		return new KeyPair(pubKey, priKey);
	}

	/**
	 * Same as getRSAKeyPairFromKeyMap, but takes the already decoded bytes for each key.
	 */
	public static KeyPair getRSAKeyPair(byte[] priBytes, byte[] pubBytes) 
	{
		PrivateKey priKey = getRSAPrivateKey(priBytes);
		PublicKey pubKey = getRSAPublicKey(pubBytes);
		return new KeyPair(pubKey, priKey);
	}

	/**
	 * SM2 counterpart of getRSAKeyPairFromKeyMap: the Base64 strings under the same two keys are
	 * decoded and parsed by the inherited SM2 key helpers.
	 */
	public KeyPair getSM2KeyPairFromKeyMap(Map map) 
	{
		String prikeyB64 = (String) map.get(K_NAME_PRIKEY);
		String pubkeyB64 = (String) map.get(K_NAME_PUBKEY);

		byte[] priBytes = javasafeengine.b64tohex(prikeyB64);
		byte[] pubBytes = javasafeengine.b64tohex(pubkeyB64);

		PrivateKey priKey = getSM2PrivateKey(priBytes);
		PublicKey pubKey = getSM2PublicKey(pubBytes);
		return new KeyPair(pubKey, priKey);
	}
}
