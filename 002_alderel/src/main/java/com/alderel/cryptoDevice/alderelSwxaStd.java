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

import java.io.InputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.json.JSONObject;

/**
 * Crypto device operations through the "SwxaJCE" JCE provider.
 */
public class alderelSwxaStd extends javasafeengine implements  alderelCryptoDevice {

	private static Logger logger = null;
	private static alderelSwxaStd instance = null;

	public alderelSwxaStd(){

		if ( logger == null ) {
		    try {
		        Class.forName( "org.apache.log4j.Logger" );
			
		        logger = Logger.getLogger( alderelSwxaStd.class );
		    } catch ( ClassNotFoundException e ) {
		        logger = null;
		        e.printStackTrace();
		    }
		}

	}
	
	public static alderelSwxaStd getInstance(){
		if ( instance == null )
			instance = new alderelSwxaStd();
		return instance;
	}

	public byte[] genRandomBytesByDevice(int keyIndex, int randLen) {
		byte[] retByte = null;

		SecureRandom sRandom = null;
		try {
			sRandom = SecureRandom.getInstance( "RND", "SwxaJCE" );
			if ( randLen > 1024 ) {
				retByte = new byte[randLen];
				int offset = 0;
				byte[] content;
				int size_te = 1024;
				while ( offset < randLen ) {
					// the last chunk may be shorter than 1024 bytes
					int chunk = Math.min( size_te, randLen - offset );
					content = sRandom.generateSeed( chunk );
					System.arraycopy(content, 0, retByte, offset, chunk);
					offset += chunk;
				}
			}
			else {
				retByte = sRandom.generateSeed( randLen );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retByte;
	}

	public byte[] doSymEncryptByDevice(byte[] data, int symKeyAlgo, byte[] key) {
		byte[] msg_en = null;
		try {
			SecureRandom sRandom = SecureRandom.getInstance( "RND", "SwxaJCE" );
			if (257 == symKeyAlgo){
				Key secretKey = new SecretKeySpec(key, "SM1");
				Cipher cipher = Cipher.getInstance("SM1/ECB/PKCS5Padding", "SwxaJCE");
				cipher.init(Cipher.ENCRYPT_MODE, secretKey, sRandom);
				msg_en = cipher.doFinal(data);
			} else if (513 == symKeyAlgo) {
				Key secretKey = new SecretKeySpec(key, "SSF33");
				Cipher cipher = Cipher.getInstance("SSF33/ECB/PKCS5Padding", "SwxaJCE");
				cipher.init(Cipher.ENCRYPT_MODE, secretKey, sRandom);
				msg_en = cipher.doFinal(data);
			} else {
				msg_en = doSymEncrypt(symKeyAlgo, data, key, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return msg_en;
	}

	public byte[] doSymDecryptByDevice(byte[] msg_en, int symKeyAlgo, byte[] key) {
		byte[] msg = null;
		try {
			SecureRandom sRandom = SecureRandom.getInstance( "RND", "SwxaJCE" );
			if (257 == symKeyAlgo){
				Key secretKey = new SecretKeySpec(key, "SM1");
				Cipher cipher = Cipher.getInstance("SM1/ECB/PKCS5Padding", "SwxaJCE");
				cipher.init(Cipher.DECRYPT_MODE, secretKey, sRandom);
				msg = cipher.doFinal(msg_en);
			} else if (513 == symKeyAlgo) {
				Key secretKey = new SecretKeySpec(key, "SSF33");
				Cipher cipher = Cipher.getInstance("SSF33/ECB/PKCS5Padding", "SwxaJCE");
				cipher.init(Cipher.DECRYPT_MODE, secretKey, sRandom);
				msg = cipher.doFinal(msg_en);
			} else {
				msg = doSymDecrypt(symKeyAlgo, msg_en, key, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return msg;
	}

	public int calcDeviceSM2signIndexFromGmSM2Index(int keyIndex) {
		return 0;
	}
	
	public int calcDeviceSM2encryptIndexFromGmSM2Index(int keyIndex) {
		return 0;
	}

	public int calcRSAsignIndexFromCryptoDevice(int keyIndex) {
		return 2 * keyIndex - 1;
	}
	
	public int calcRSAencryptIndexFromCryptoDevice(int keyIndex) {
		return 2 * keyIndex;
	}
	
	public int calcSM2signIndexFromCryptoDevice(int keyIndex) {
		return calcRSAsignIndexFromCryptoDevice(keyIndex);
	}
	
	public int calcSM2encryptIndexFromCryptoDevice(int keyIndex) {
		return calcRSAencryptIndexFromCryptoDevice(keyIndex);
	}

	public int calcECCsignIndexFromCryptoDevice(int keyIndex) {
		return calcRSAsignIndexFromCryptoDevice(keyIndex);
	}

	public int calcECCencryptIndexFromCryptoDevice(int keyIndex) {
		return calcRSAencryptIndexFromCryptoDevice(keyIndex);
	}

	public KeyPair genRSAKeyPairFromCryptoDevice(String userPIN, int keyIndex) {
		return null;
	}
	
	public KeyPair genRSAKeyPairFromCryptoDevice(int keySize, int algoID) {
		KeyPair kp = null;
		
		try {
			KeyPairGenerator	kpg = KeyPairGenerator.getInstance("RSA", "SwxaJCE");
			
			kpg.initialize( (int)keySize << 16);
			
			kp = kpg.genKeyPair();
		} catch (Exception e) {
			alderelLastErrorCode = -1;
			e.printStackTrace();
		}	
		
		return kp;
	}
	
	public KeyPair genSM2KeyPairFromCryptoDevice(int keyIndex) {
		KeyPair kp = null;
		
		try {
			KeyPairGenerator	kpg = KeyPairGenerator.getInstance("SM2", "SwxaJCE");
			
			kpg.initialize( (int)keyIndex << 16);
			
			kp = kpg.genKeyPair();
		} catch (Exception e) {
			alderelLastErrorCode = -1;
			e.printStackTrace();
		}	
		
		return kp;
	}
	
	public KeyPair genECCKeyPairFromCryptoDevice(int keySize, int algoID) {
		KeyPair kp = null;
		
		try {
			KeyPairGenerator	kpg = KeyPairGenerator.getInstance("ECDSA", "SwxaJCE");
			
			kpg.initialize( (int)keySize << 16);
			
			kp = kpg.genKeyPair();
		} catch (Exception e) {
			alderelLastErrorCode = -1;
			e.printStackTrace();
		}	
		
		return kp;
	}
	
	
	public byte[] generateRSACsrWithDeviceKeyPair(KeyPair kp, int algoID, String dn) {
		byte[] csr = null;
		
		try {
			//
			// generate the certification request.
			//
			alderelCsrUtils csrUtils = new alderelCsrUtils();
			
			CertificationRequestInfo reqInfo = csrUtils.makeCertReqInfo(new X500Principal(dn), kp.getPublic());
			
			byte[] encoded = doRSASignWithDeviceKeyPair(kp, reqInfo.getEncoded(), algoID);
			
			if ( encoded==null )
				return null;
			
			DERBitString sign = new DERBitString(encoded);
			//
			// generate request
			//
			CertificationRequest req = csrUtils.makeCertReq( reqInfo, csrUtils.makeCertReqAlgo(algoID), sign );
			
			csr = req.getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return csr;
	}
	
	public byte[] generateSM2CsrWithDeviceKeyPair(KeyPair kp, String dn) {
		byte[] csr = null;
		
		try {
			//
			// generate the certification request.
			//
			alderelCsrUtils csrUtils = new alderelCsrUtils();
			
			
			CertificationRequestInfo reqInfo = csrUtils.makeSM2CertReqInfo(dn, kp.getPublic().getEncoded());
			
			byte[] encoded = doSM2SignWithDeviceKeyPair( kp, reqInfo.getEncoded() );
			
			if ( encoded == null )
				return null;
			
			DERBitString sign = csrUtils.makeSM2CertReqSign(encoded);
			//
			// generate request
			//
			CertificationRequest req = csrUtils.makeCertReq( reqInfo, csrUtils.makeSM2CertReqAlgo(), sign );
			
			csr = req.getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return csr;
	}
	
	public byte[] generateECCCsrWithDeviceKeyPair(KeyPair kp, int algoID, String dn) {
		byte[] csr = null;
		
		try {
			//
			// generate the certification request.
			//
			alderelCsrUtils csrUtils = new alderelCsrUtils();
			
			CertificationRequestInfo reqInfo = csrUtils.makeCertReqInfo(new X500Principal(dn), kp.getPublic());
			
			byte[] encoded = doECCSignWithDeviceKeyPair(kp, reqInfo.getEncoded(), algoID);
			
			if ( encoded==null )
				return null;
			
			DERBitString sign = new DERBitString(encoded);
			//
			// generate request
			//
			CertificationRequest req = csrUtils.makeCertReq( reqInfo, csrUtils.makeCertReqAlgo(algoID), sign );
			
			csr = req.getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return csr;
	}

	public byte[] generateRSACertWithDeviceKeyPair(KeyPair kp, byte[] issuerCert, int algoID, String dn) {
		byte[] cert = null;
		
		try {
			String algname = getAlgNameWithAlgID(algoID);
			// Prepare the information required for generating an X.509 certificate.
			ContentSigner sigGen = new JcaContentSignerBuilder(algname)
            .setProvider("SwxaJCE").build(kp.getPrivate());
			
			X509v3CertificateBuilder v3CertGen = null;
			
			if ( issuerCert != null ) {
				v3CertGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(	dn,
				   																kp.getPublic(), 
				   																this.getRSAPublicKey(issuerCert)
																				);
			}
			else {
				v3CertGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(dn,
																			   null,
																			   kp.getPublic()
																			  );
			}
			
			X509CertificateHolder holder = v3CertGen.build(sigGen);
						
			cert = holder.toASN1Structure().getEncoded();
		} catch (Exception e) {
			alderelUtils.logger_error( logger, e.toString() );
			e.printStackTrace();
		}
		
		return cert;
	}
	
	public byte[] generateSM2CertWithDeviceKeyPair(KeyPair kp, byte[] issuerCert, String dn) {
		byte[] cert = null;
		
		try {
			// Prepare the information required for generating an X.509 certificate.
			ContentSigner sigGen = new JcaContentSignerBuilder("SM3withSM2")
            .setProvider("SwxaJCE").build(kp.getPrivate());

			
			X509v3CertificateBuilder v3CertGen = null;
			
			if ( issuerCert != null ) {
				shcaSM2PublicKey sm2PublicKey = new shcaSM2PublicKey( alderelUtils.toAsn1EncodeWithSM2Pubkey(issuerCert) );
				v3CertGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(	dn,
				                                                                    kp.getPublic(), 
				                                                                    sm2PublicKey
				                                                                );
			}
			else {
				v3CertGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(dn,
																			   null,
																			   kp.getPublic()
																			  );
			}
			
			X509CertificateHolder holder = v3CertGen.build(sigGen);
						
			cert = holder.toASN1Structure().getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return cert;
	}
	
	public byte[] generateECCCertWithDeviceKeyPair(KeyPair kp, byte[] issuerCert, int algoID, String dn) {
		byte[] cert = null;
		
		try {
			String algname = getAlgNameWithAlgID(algoID);
			// Prepare the information required for generating an X.509 certificate.
			ContentSigner sigGen = new JcaContentSignerBuilder(algname)
            .setProvider("SwxaJCE").build(kp.getPrivate());
			
			X509v3CertificateBuilder v3CertGen = null;
			
			if ( issuerCert != null ) {
				v3CertGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(	dn,
				   																kp.getPublic(), 
				   																this.getECCPublicKey(issuerCert)
																				);
			}
			else {
				v3CertGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(dn,
																			   null,
																			   kp.getPublic()
																			  );
			}
			
			X509CertificateHolder holder = v3CertGen.build(sigGen);
						
			cert = holder.toASN1Structure().getEncoded();
		} catch (Exception e) {
			alderelUtils.logger_error( logger, e.toString() );
			e.printStackTrace();
		}
		
		return cert;
	}
		
	public byte[] doRSADecryptWithDeviceKeyPair(KeyPair kp , byte[] data) {
		byte[] plaintext = null;
		try {
			Cipher dec_cipher=Cipher.getInstance("RSA/ECB/PKCS1Padding", "SwxaJCE");
			dec_cipher.init(Cipher.DECRYPT_MODE, kp.getPrivate());
			plaintext = dec_cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return plaintext;
	}

	public byte[] doSM2DecryptWithDeviceKeyPair(KeyPair kp, byte[] data) {
		byte[] plaintext = null;
		try {
			Cipher dec_cipher=Cipher.getInstance("SM2", "SwxaJCE");
			dec_cipher.init(Cipher.DECRYPT_MODE, kp.getPrivate());
			plaintext = dec_cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return plaintext;
	}
	
	private static byte[] buildEnvelopedData(byte[] receiverCert, byte[] dataByte, int algoID) {
		byte[] envelope = null;
		try {
			CMSProcessableByteArray content = new CMSProcessableByteArray(dataByte);

			CMSEnvelopedDataGenerator edGen = new CMSEnvelopedDataGenerator();

			X509Certificate cert = (X509Certificate) getCertificateFromBuffer(receiverCert);
			edGen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider("SwxaJCE"));

			CMSEnvelopedData ed = null;
			if(8 == algoID){
				ASN1ObjectIdentifier encryptOID = CMSAlgorithm.AES128_CBC;
				ed = edGen.generate(content, new JceCMSContentEncryptorBuilder(encryptOID).setProvider("SwxaJCE").build());
			}else{
				alderelUtils.logger_info(logger,"algo:"+algoID+" is not support.");
				return null;
			}
			DEROctetString octetString = new DEROctetString(ed.toASN1Structure().toASN1Primitive());
			envelope = octetString.getOctets();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return envelope;
	}

	public byte[] encodePKCS7EnveloperByDevice(byte[] publicKeyBuffer, byte[] dataByte, int symkeyAlgoID) {
		byte[] result = null;
		if (getPublicKeyWithCert(publicKeyBuffer).getAlgorithm().equalsIgnoreCase("RSA") && symkeyAlgoID != 1025) {
			result = buildEnvelopedData(publicKeyBuffer, dataByte, symkeyAlgoID);
		} else if (getPublicKeyWithCert(publicKeyBuffer).getAlgorithm().equalsIgnoreCase("EC") && symkeyAlgoID == 1025) {
			result = encodeEnveloper(dataByte, symkeyAlgoID, publicKeyBuffer);
		} else if (getPublicKeyWithCert(publicKeyBuffer).getAlgorithm().indexOf("ECDSA") > 0 && symkeyAlgoID != 1025) {
			result = buildEnvelopedData(publicKeyBuffer, dataByte, symkeyAlgoID);
		}
		return result;
	}

	public byte[] decodePKCS7EnveloperWithDeviceKeyPair(KeyPair kp,
			byte[] enveloperByte) {
		byte[] plainText = null;
		try {
			if (!kp.getPublic().getAlgorithm().equalsIgnoreCase("RSA")) {
				if (kp.getPublic().getAlgorithm().indexOf("ECDSA") > 0) {
					CMSEnvelopedData envelopedData = new CMSEnvelopedData(enveloperByte);
					
					RecipientInformation recipientInfo = null;

					Iterator it = envelopedData.getRecipientInfos().iterator();
				       if (it.hasNext())
				       {
				           recipientInfo = (RecipientInformation)it.next();

				           plainText = recipientInfo.getContent(new JceKeyTransEnvelopedRecipient(kp.getPrivate()).setProvider("SwxaJCE"));
				       }
				} else {
					alderelEnvelopeStructure object = null;
					object = parseEnveloper(enveloperByte);
					if (object.retCode == 0) {
						if (object.asymAlgoID == 131328) {
							plainText = doSymDecryptByDevice(object.cipherText, object.symAlgoID, doSM2DecryptWithDeviceKeyPair(kp, object.symkeyCipher));
						}
					}
				}
			} else {

				CMSEnvelopedData cmsEnvelopedData = new CMSEnvelopedData(enveloperByte);  
		        Iterator it = cmsEnvelopedData.getRecipientInfos().iterator();  
		      
		        if (it.hasNext())  
		        {  
		            RecipientInformation recipient = (RecipientInformation) it.next();  
		            JceKeyTransEnvelopedRecipient rsaRecipient=new JceKeyTransEnvelopedRecipient(kp.getPrivate()); 
		            rsaRecipient.setProvider("SwxaJCE");
		            plainText = recipient.getContent(rsaRecipient);  
		        }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		return plainText;

	}
	
	private static String getSignAlgName(int algoID) {
		String result = "";
		if (algoID == 65538) {
			result = "SHA1WithRSA";
		} else if (algoID == 65540) {
			result = "SHA256WithRSA";
		} else if (algoID == 65541) {
			result = "SHA384WithRSA";
		} else if (algoID == 65542) {
			result = "SHA512WithRSA";
		} else if (algoID == 524290) {
			result = "SHA224WITHECDSA";
		} else if (algoID == 524292) {
			result = "SHA256WITHECDSA";
		} else if (algoID == 524293) {
		    result = "SHA384WITHECDSA";
		} else if (algoID == 524294) {
			result = "SHA512WITHECDSA";
		}
		return result;
	}
	
	public byte[] doRSASignWithDeviceKeyPair(KeyPair kp, byte[] data, int algoID) {
		byte[] signature = null;
		String algName = getSignAlgName(algoID);
		
		try {
			java.security.Signature RSA_sig =  java.security.Signature.getInstance(algName, "SwxaJCE");
			
			RSA_sig.initSign(kp.getPrivate());
			RSA_sig.update(data);
			signature = RSA_sig.sign();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return signature;
	}
	
	public byte[] doSM2SignWithDeviceKeyPair(KeyPair kp, byte[] data) {
		byte[] signature = null;
		
		try {
			java.security.Signature RSA_sig =  java.security.Signature.getInstance("SM3withSM2", "SwxaJCE");
			
			RSA_sig.initSign(kp.getPrivate());
			RSA_sig.update(data);
			signature = RSA_sig.sign();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return signature;
	}
	
	public byte[] doECCSignWithDeviceKeyPair(KeyPair kp, byte[] data, int algoID) {
		byte[] signature = null;
		String algName = getSignAlgName(algoID);
		
		try {
			java.security.Signature RSA_sig =  java.security.Signature.getInstance(algName, "SwxaJCE");
			
			RSA_sig.initSign(kp.getPrivate());
			RSA_sig.update(data);
			signature = RSA_sig.sign();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return signature;
	}
	
	public byte[] doRSAPKCS7signWithDeviceKeyPair( KeyPair kp, byte[] signercert, byte[] data, int algoID, boolean detached ) {
		byte[] result = null;
		
		try {
			String algname = getAlgNameWithAlgID(algoID);
			
			ContentSigner sha1Signer = new JcaContentSignerBuilder(algname)
            .setProvider("SwxaJCE").build(kp.getPrivate());
			
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();		
			
			X509CertificateHolder certholder = new X509CertificateHolder(signercert);
			
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("SwxaJCE").build()).build(sha1Signer, certholder));
			
			ArrayList certList = new ArrayList();
			certList.add(certholder);
			
			JcaCertStore certs = new JcaCertStore(certList);
			
			gen.addCertificates( certs );
			
			CMSSignedData sigData = gen.generate(new CMSProcessableByteArray( data ), detached);
						
			DEROctetString   derOctetString = new DEROctetString(sigData.toASN1Structure().toASN1Primitive());
			
			result = derOctetString.getOctets();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	public byte[] doSM2PKCS7signWithDeviceKeyPair( KeyPair kp, byte[] signercert, byte[] data, boolean detached ) {
		byte[] result = null;
		
		try {		
			ContentSigner sha1Signer = new JcaContentSignerBuilder("SM3withSM2")
            .setProvider("SwxaJCE").build(kp.getPrivate());
			
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();		
			
			X509CertificateHolder certholder = new X509CertificateHolder(signercert);
			
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("SwxaJCE").build()).build(sha1Signer, certholder));
			
			ArrayList certList = new ArrayList();
			certList.add(certholder);
			
			JcaCertStore certs = new JcaCertStore(certList);
			
			gen.addCertificates( certs );
			
			CMSSignedData sigData = gen.generate(new CMSProcessableByteArray( data ), detached);
						
			DEROctetString   derOctetString = new DEROctetString(sigData.toASN1Structure().toASN1Primitive());
			
			result = derOctetString.getOctets();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	public byte[] doECCPKCS7signWithDeviceKeyPair( KeyPair kp, byte[] signercert, byte[] data, int algoID, boolean detached ) {
		byte[] result = null;
		
		try {
			String algname = getAlgNameWithAlgID(algoID);
			
			ContentSigner sha1Signer = new JcaContentSignerBuilder(algname)
            .setProvider("SwxaJCE").build(kp.getPrivate());
			
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();		
			
			X509CertificateHolder certholder = new X509CertificateHolder(signercert);
			
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("SwxaJCE").build()).build(sha1Signer, certholder));
			
			ArrayList certList = new ArrayList();
			certList.add(certholder);
			
			JcaCertStore certs = new JcaCertStore(certList);
			
			gen.addCertificates( certs );
			
			CMSSignedData sigData = gen.generate(new CMSProcessableByteArray( data ), detached);
						
			DEROctetString   derOctetString = new DEROctetString(sigData.toASN1Structure().toASN1Primitive());
			
			result = derOctetString.getOctets();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	public byte[] doRSASignWithDeviceKeyPairByStream(KeyPair kp, InputStream inputstream, int algoID) {
		return null;
	}
	
	public byte[] doSM2SignWithDeviceKeyPairByStream(KeyPair kp, InputStream inputstream) {
		return null;
	}
	
	public byte[] generateRSACrlWithDeviceKeyPair(KeyPair kp, byte[] issuerCert, int algoID, String dn) {
		byte[] crl = null;
		
		try {
			X509Certificate cert = (X509Certificate) getCertificateFromBuffer(issuerCert);
			
			X509v2CRLBuilder jcaX509v2CRLBuilder = alderelX509v2CRLBuilder.genX509v2CRLBuilder(cert, dn);
			
			String algname = getAlgNameWithAlgID(algoID);
			
			X509CRLHolder holder = jcaX509v2CRLBuilder.build(new JcaContentSignerBuilder(algname).setProvider("SwxaJCE").build(kp.getPrivate()));
			
			crl = holder.toASN1Structure().getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return crl;
	}
	
	public byte[] generateRSACrlWithDeviceKeyPairByPreviousCrlPath(KeyPair kp, byte[] issuerCert, int algoID, String dn, String crlPath) {
		return null;
	}
	
	public byte[] generateRSACrlWithDeviceKeyPairByHistoryCrlFolder(KeyPair kp, byte[] issuerCert, int algoID, String dn, String crlFolderPath) {
		return null;
	}
	
	public byte[] generateSM2CrlWithDeviceKeyPair(KeyPair kp, byte[] issuerCert, String dn) {
		byte[] crl = null;
		
		try {
			X509Certificate cert = (X509Certificate) getCertificateFromBuffer(issuerCert);
			
			X509v2CRLBuilder jcaX509v2CRLBuilder = alderelX509v2CRLBuilder.genX509v2CRLBuilder(cert, dn);
			
			X509CRLHolder holder = jcaX509v2CRLBuilder.build(new JcaContentSignerBuilder("SM3withSM2").setProvider("DatechCrypto").build(kp.getPrivate()));
			
			crl = holder.toASN1Structure().getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return crl;
	}
	
	public byte[] generateSM2CrlWithDeviceKeyPairByPreviousCrlPath(KeyPair kp, byte[] issuerCert, String dn, String crlPath) {
		return null;
	}
	
	public byte[] generateECCCrlWithDeviceKeyPair(KeyPair kp, byte[] issuerCert, int algoID, String dn) {
		byte[] crl = null;
		
		try {
			X509Certificate cert = (X509Certificate) getCertificateFromBuffer(issuerCert);
			
			X509v2CRLBuilder jcaX509v2CRLBuilder = alderelX509v2CRLBuilder.genX509v2CRLBuilder(cert, dn);
			
			String algname = getAlgNameWithAlgID(algoID);
			
			X509CRLHolder holder = jcaX509v2CRLBuilder.build(new JcaContentSignerBuilder(algname).setProvider("SwxaJCE").build(kp.getPrivate()));
			
			crl = holder.toASN1Structure().getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return crl;
	}
	
	public byte[] generateSM2CrlWithDeviceKeyPairByHistoryCrlFolder(KeyPair kp, byte[] issuerCert, String dn, String crlFolderPath) {
		return null;
	}
	
	public byte[] generateRSAocspWithDeviceKeyPair(KeyPair kp, byte[] signCert, byte[] encodeCert, int algoID, String resp) {
		byte[] ocsp = null;
		
		try {
			OCSPRespBuilder respBuilder = new OCSPRespBuilder();
			JSONObject object = new JSONObject(resp);
			OCSPResp ocspResp;
			if ( object.has("response") ) {
				BasicOCSPRespBuilder basicRespBuilder = alderelOcspBuilder.genBasicOCSPRespBuilder(resp, signCert, encodeCert);
				
				String algname = getAlgNameWithAlgID(algoID);
				
				ocspResp = respBuilder.build(	OCSPRespBuilder.SUCCESSFUL,
											  	basicRespBuilder.build(	new JcaContentSignerBuilder(algname)
																		.setProvider("SwxaJCE")
																		.build(kp.getPrivate()),
															  			alderelOcspBuilder.genX509CertificateHolderListFromJSON(resp),
															  			new Date()
											  							)
											  );
			}
			else {
				ocspResp=respBuilder.build( object.getInt("responseStatus"), null );
			}
			
			ocsp = ocspResp.getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ocsp;
	}
	
	public byte[] generateSM2ocspWithDeviceKeyPair(KeyPair kp, byte[] signCert, byte[] encodeCert, String resp) {
		byte[] ocsp = null;
		
		try {
			OCSPRespBuilder respBuilder = new OCSPRespBuilder();
			JSONObject object = new JSONObject(resp);
			OCSPResp ocspResp;
	    	if ( object.has("response") ) {
	    		ocspResp = respBuilder.build( OCSPRespBuilder.SUCCESSFUL,
			    	   						  alderelOcspBuilder.genBasicOCSPRespBuilder(resp, signCert, encodeCert)
			    	   						  				  .build(new JcaContentSignerBuilder("SM3withSM2")
			    	   						  						 .setProvider("SwxaJCE")
			    	   						  						 .build(kp.getPrivate()),
			    	   						  						 alderelOcspBuilder.genX509CertificateHolderListFromJSON(resp),
			    	   						  						 new Date()
			    	   						  						 )
						    	   						  		);
	    	}
	    	else {
	    		ocspResp = respBuilder.build( object.getInt("responseStatus"), null );
	    	}
			
			ocsp = ocspResp.getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ocsp;
	}
	public byte[] generateECCocspWithDeviceKeyPair(KeyPair kp, byte[] signCert, byte[] encodeCert, int algoID, String resp) {
		byte[] ocsp = null;
		
		try {
			OCSPRespBuilder respBuilder = new OCSPRespBuilder();
			JSONObject object = new JSONObject(resp);
			OCSPResp ocspResp;
			if ( object.has("response") ) {
				BasicOCSPRespBuilder basicRespBuilder = alderelOcspBuilder.genBasicOCSPRespBuilder(resp, signCert, encodeCert);
				
				String algname = getAlgNameWithAlgID(algoID);
				
				ocspResp = respBuilder.build(	OCSPRespBuilder.SUCCESSFUL,
											  	basicRespBuilder.build(	new JcaContentSignerBuilder(algname)
																		.setProvider("SwxaJCE")
																		.build(kp.getPrivate()),
							  											null,
							  											new Date()
							  											)
							  											);
			}
			else {
				ocspResp=respBuilder.build( object.getInt("responseStatus"), null );
			}
			
			ocsp = ocspResp.getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ocsp;
	}
	
	public byte[] genrateRSAtimeStampResWithDeviceKeyPair(KeyPair kp, byte[] temp, byte[] signCertBytes, Date genTime, int encodeDigestID, String oidPolicy) {
		byte[] tsRes = null;
		String algname = getAlgNameWithAlgID(encodeDigestID);
		
		try {
			TimeStampTokenGenerator tsStampTokenGenerator = alderelTimeStampBuilder.getAlderelRsaTsTokenGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("SwxaJCE").build()),
																											  new JcaContentSignerBuilder(algname)
																											  .setProvider("SwxaJCE").build(kp.getPrivate()),
																											  signCertBytes,
																											  oidPolicy
																											  );

			tsRes = alderelTimeStampBuilder.buildAlderelRsaTsResp( tsStampTokenGenerator,
															   temp,
															   oidPolicy,
															   genTime
															   );
		} catch (Exception e) {
			tsRes = alderelTimeStampBuilder.genAlderelRejectedTimeStamp(e);
		}
		
		return tsRes;
	}
	
	public byte[] decodeRSAEnveloperByALDERELStandard(KeyPair kp, byte[] enveloperByte,
			int symkeyAlgoID) {
		return null;
	}

	public byte[] genrateSM2timeStampResWithDeviceKeyPair(KeyPair kp, byte[] temp, byte[] signCertBytes, Date genTime, String oidPolicy) {
		byte[] tsRes = null;
	
		try {
			TimeStampTokenGenerator tsStampTokenGenerator = alderelTimeStampBuilder.getAlderelRsaTsTokenGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("SwxaJCE").build()),
																											  new JcaContentSignerBuilder("SM3withSM2").setProvider("SwxaJCE")
																											  .build(kp.getPrivate()),
																											  signCertBytes,
																											  oidPolicy
																											  );

			tsRes = alderelTimeStampBuilder.buildAlderelRsaTsResp( tsStampTokenGenerator,
															   temp,
															   oidPolicy,
															   genTime
															   );
		} catch (Exception e) {
			tsRes = alderelTimeStampBuilder.genAlderelRejectedTimeStamp(e);
		}
		
		return tsRes;

	}

	public byte[] genrateECCtimeStampResWithDeviceKeyPair(KeyPair prikeyPair, byte[] data, byte[] certBuffer, Date genTime, int encodeDigest, String oidPolicy) {
		return null;
	}

}
