/*
 * Implements the crypto-device operations for a hardware provider registered in the JCA as
 * "SwxaJCE", layered over the software engine it extends. Random bytes, symmetric ciphers, key
 * generation, signatures, decryption, CMS signing and enveloping, and the signing of CSRs,
 * certificates, CRLs, OCSP and time-stamp responses are routed through that provider. Keys are
 * device key pairs whose index is packed into the key-size argument at generation time, and key
 * slots map from a configured index to a sign/encrypt pair. Structure building is delegated to the
 * alderel builder helpers; this class supplies the provider-bound ContentSigner. Almost every
 * method catches its exceptions, prints them and returns null; the time-stamp methods return an
 * encoded rejection instead.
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

import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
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
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.Store;
import org.json.JSONObject;

public class alderelSwxaStd extends javasafeengine implements alderelCryptoDevice {
	/**
	 * Shared by every instance and set by the first constructor that finds it null; stays null if
	 * the log4j class cannot be loaded.
	 */
	static Logger logger4this = null;
	/**
	 * Lazily created single instance handed out by getInstance; created on the first call and
	 * reused after that.
	 */
	private static alderelSwxaStd myProvider = null;

	/**
	 * Probes for the log4j Logger class before calling it, so a missing log4j leaves the logger
	 * null and prints the failure instead of failing construction.
	 */
	public alderelSwxaStd() {
		super();
		if (logger4this == null) {
			try {
				Class.forName("org.apache.log4j.Logger");
                logger4this = Logger.getLogger(alderelSwxaStd.class);
			} catch (ClassNotFoundException e) {
				logger4this = null;
                e.printStackTrace();
			}
		}
	};

	/**
	 * Returns the shared instance, constructing it on the first call; later calls return the same
	 * object.
	 */
	public static alderelSwxaStd getInstance() {
		if (null == myProvider) {
			myProvider = new alderelSwxaStd();
		}
		return myProvider;
	}

	/**
	 * Draws seed bytes from the provider's "RND" SecureRandom. Requests above
	 * K_CRYPTO_DEVICE_RND_MAX_SIZE are split into chunks of at most that size and copied into one
	 * buffer. With a limit M and len 2.5M, the chunks are M, M and 0.5M. Exceptions are printed,
	 * not thrown.
	 */
	@Override
	public byte[] genRandomBytesByDevice(int keyIdx, int len) {
		byte[] oRnd = null;
		int cnt = 0;
		try {
			SecureRandom sr = SecureRandom.getInstance("RND", "SwxaJCE");
			if (len > K_CRYPTO_DEVICE_RND_MAX_SIZE) {
				oRnd = new byte[len];
				while (cnt < len) {
					// the last block may be shorter than 1024 bytes
					int chunk = Math.min(K_CRYPTO_DEVICE_RND_MAX_SIZE, len - cnt);
					byte[] bOneRnd = sr.generateSeed(chunk);
					System.arraycopy(bOneRnd, 0, oRnd, cnt, chunk);
					// Advances by the full limit rather than by chunk; after the short last chunk
					// this takes cnt to len or past it, which ends the loop.
					cnt += K_CRYPTO_DEVICE_RND_MAX_SIZE;
				}
			} else {
				// At or under the limit, one device call supplies the whole result.
				oRnd = sr.generateSeed(len);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return oRnd;
	}

	/**
	 * SM1 and SSF33 run on the provider in ECB mode with PKCS5 padding, so no IV is used and the
	 * output is padded to whole blocks. Any other algorithm ID goes to the inherited doSymEncrypt
	 * with a trailing 0 argument. Returns null if the cipher or key is rejected.
	 */
	@Override
	public byte[] doSymEncryptByDevice(byte[] raw, int symAlgID, byte[] symKey) {
		byte[] oEnc = null;
		try {
			SecureRandom sr = SecureRandom.getInstance("RND", "SwxaJCE");
			if (alderelUtils.K_ALDEREL_SYM_SM1 == symAlgID) {
				SecretKeySpec oKeySpec = new SecretKeySpec(symKey, "SM1");
				Cipher cie = Cipher.getInstance("SM1/ECB/PKCS5Padding", "SwxaJCE");
				cie.init(Cipher.ENCRYPT_MODE, oKeySpec, sr);
				oEnc = cie.doFinal(raw);
			} else if (alderelUtils.K_ALDEREL_SYM_SSF33 == symAlgID) {
				SecretKeySpec oKeySpec = new SecretKeySpec(symKey, "SSF33");
				Cipher cie = Cipher.getInstance("SSF33/ECB/PKCS5Padding", "SwxaJCE");
				cie.init(Cipher.ENCRYPT_MODE, oKeySpec, sr);
				oEnc = cie.doFinal(raw);
			} else {
				// IDs other than SM1 and SSF33, such as SM4, are handled by the base engine rather
				// than the provider.
				oEnc = doSymEncrypt(symAlgID, raw, symKey, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return oEnc;
	}

	/**
	 * Mirrors doSymEncryptByDevice with the same algorithm split and padding, so ciphertext from
	 * that method decrypts here with the same key and ID. Returns null on a bad key, bad padding
	 * or wrong length.
	 */
	@Override
	public byte[] doSymDecryptByDevice(byte[] raw, int symAlgID, byte[] symKey) {
		byte[] oDec = null;
		try {
			SecureRandom sr = SecureRandom.getInstance("RND", "SwxaJCE");
			if (alderelUtils.K_ALDEREL_SYM_SM1 == symAlgID) {
				SecretKeySpec oKeySpec = new SecretKeySpec(symKey, "SM1");
				Cipher cie = Cipher.getInstance("SM1/ECB/PKCS5Padding", "SwxaJCE");
				cie.init(Cipher.DECRYPT_MODE, oKeySpec, sr);
				oDec = cie.doFinal(raw);
			} else if (alderelUtils.K_ALDEREL_SYM_SSF33 == symAlgID) {
				SecretKeySpec oKeySpec = new SecretKeySpec(symKey, "SSF33");
				Cipher cie = Cipher.getInstance("SSF33/ECB/PKCS5Padding", "SwxaJCE");
				cie.init(Cipher.DECRYPT_MODE, oKeySpec, sr);
				oDec = cie.doFinal(raw);
			} else {
				oDec = doSymDecrypt(symAlgID, raw, symKey, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return oDec;
	}

	/**
	 * Always returns 0 whatever the input; the same holds for the encrypt variant below.
	 */
	@Override
	public int calcDeviceSM2signIndexFromGmSM2Index(int gmSM2Index) {
		return 0;
	}

	@Override
	public int calcDeviceSM2encryptIndexFromGmSM2Index(int gmSM2Index) {
		return 0;
	}

	/**
	 * Each configured index owns two consecutive device slots, odd for signing and even for
	 * encryption: cfgIdx 3 gives sign slot 5 and encrypt slot 6, and cfgIdx 1 gives 1 and 2.
	 */
	@Override
	public int calcRSAsignIndexFromCryptoDevice(int cfgIdx) {
		return 2 * cfgIdx - 1;
	}
	@Override
	public int calcRSAencryptIndexFromCryptoDevice(int cfgIdx) {
		return 2 * cfgIdx;
	}

	/**
	 * SM2 and ECC use the same slot layout as RSA, so one configured index names the same device
	 * slots for every algorithm.
	 */
	@Override
	public int calcSM2signIndexFromCryptoDevice(int cfgIdx) {
		return calcRSAsignIndexFromCryptoDevice(cfgIdx);
	}

	@Override
	public int calcSM2encryptIndexFromCryptoDevice(int cfgIdx) {
		return calcRSAencryptIndexFromCryptoDevice(cfgIdx);
	}

	@Override
	public int calcECCsignIndexFromCryptoDevice(int cfgIdx) {
		return calcRSAsignIndexFromCryptoDevice(cfgIdx);
	}

	@Override
	public int calcECCencryptIndexFromCryptoDevice(int cfgIdx) {
		return calcRSAencryptIndexFromCryptoDevice(cfgIdx);
	}

	public KeyPair genRSAKeyPairFromCryptoDevice(String alias, int moduleLen) {
		//不支持
		return null;
	}

	/**
	 * The device key index is shifted into the upper 16 bits of the int passed as key size (keyIdx
	 * 3 becomes 196608), and moduleLen is not read. On failure sets the inherited
	 * alderelLastErrorCode to -1 and returns null.
	 */
	public KeyPair genRSAKeyPairFromCryptoDevice(int keyIdx, int moduleLen) {
		KeyPair kr = null;
		try {
			KeyPairGenerator pg = KeyPairGenerator.getInstance("RSA", "SwxaJCE");
			pg.initialize(keyIdx << 16);
			kr = pg.genKeyPair();
		} catch (Exception e) {
			alderelLastErrorCode = -1;
			e.printStackTrace();
		}
		return kr;
	}

	/**
	 * Same index packing as the RSA variant (keyIdx << 16), asking the provider for an SM2 pair.
	 * Failure sets alderelLastErrorCode to -1 and yields null.
	 */
	@Override
	public KeyPair genSM2KeyPairFromCryptoDevice(int keyIdx) {
		KeyPair kr = null;
		try {
			KeyPairGenerator pg = KeyPairGenerator.getInstance("SM2", "SwxaJCE");
			pg.initialize(keyIdx << 16);
			kr = pg.genKeyPair();
		} catch (Exception e) {
			alderelLastErrorCode = -1;
			e.printStackTrace();
		}
		return kr;
	}

	/**
	 * Same packing again with the ECDSA generator; moduleLen is ignored, so the curve comes from
	 * whatever the provider holds at that index.
	 */
	@Override
	public KeyPair genECCKeyPairFromCryptoDevice(int keyIdx, int moduleLen) {
		KeyPair kr = null;
		try {
			KeyPairGenerator pg = KeyPairGenerator.getInstance("ECDSA", "SwxaJCE");
			pg.initialize(keyIdx << 16);
			kr = pg.genKeyPair();
		} catch (Exception e) {
			alderelLastErrorCode = -1;
			e.printStackTrace();
		}
		return kr;
	}

	/**
	 * Builds the unsigned request info from the subject DN and the pair's public key, signs its
	 * DER encoding with the device key, then assembles the final request. The algID chooses the
	 * signature name through getAlgNameByDevice and the AlgorithmIdentifier through
	 * makeCertReqAlgo, so both tables must agree on each ID. If signing fails, the result is null.
	 */
	@Override
	public byte[] generateRSACsrWithDeviceKeyPair(KeyPair kp4signer, int algID, String sDN) {
		byte[] oRet = null;
		try {
			alderelCsrUtils myUtils = new alderelCsrUtils();
			// X500Principal parses the DN string and throws IllegalArgumentException on a
			// malformed name, which the catch turns into a null result.
			X500Principal subjectName = new X500Principal(sDN);
			CertificationRequestInfo reqInfo = myUtils.makeCertReqInfo(subjectName, kp4signer.getPublic());
			// The signature must cover exactly these DER bytes, because they are embedded
			// unchanged in the request below.
			byte[] bRaw = reqInfo.getEncoded();
			byte[] bSign = doRSASignWithDeviceKeyPair(kp4signer, bRaw, algID);
			if (bSign != null) {
				DERBitString sign = new DERBitString(bSign);
				AlgorithmIdentifier algo = myUtils.makeCertReqAlgo(algID);
				CertificationRequest req = myUtils.makeCertReq(reqInfo, algo, sign);
				oRet = req.getEncoded();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return oRet;
	}

	/**
	 * SM2 path: the DN string and the encoded public key go straight to the SM2 helper instead of
	 * through X500Principal. The raw SM3withSM2 signature is wrapped by makeSM2CertReqSign rather
	 * than put into a plain DERBitString as in the RSA and ECC paths.
	 */
	@Override
	public byte[] generateSM2CsrWithDeviceKeyPair(KeyPair kp4signer, String sDN) {
		byte[] oRet = null;
		try {
			alderelCsrUtils myUtils = new alderelCsrUtils();
			byte[] bPubkey_asn1 = kp4signer.getPublic().getEncoded();
			CertificationRequestInfo reqInfo = myUtils.makeSM2CertReqInfo(sDN, bPubkey_asn1);
			byte[] bRaw = reqInfo.getEncoded();
			byte[] bSign = doSM2SignWithDeviceKeyPair(kp4signer, bRaw);
			if (bSign != null) {
				DERBitString sign = myUtils.makeSM2CertReqSign(bSign);
				AlgorithmIdentifier algo = myUtils.makeSM2CertReqAlgo();
				CertificationRequest req = myUtils.makeCertReq(reqInfo, algo, sign);
				oRet = req.getEncoded();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return oRet;
	}

	/**
	 * Same flow as the RSA request builder, except that the signature comes from
	 * doECCSignWithDeviceKeyPair, so algID must be one of the ECDSA IDs mapped by
	 * getAlgNameByDevice.
	 */
	@Override
	public byte[] generateECCCsrWithDeviceKeyPair(KeyPair kp4signer, int algID, String sDN) {
		byte[] oRet = null;
		try {
			alderelCsrUtils myUtils = new alderelCsrUtils();
			X500Principal subjectName = new X500Principal(sDN);
			CertificationRequestInfo reqInfo = myUtils.makeCertReqInfo(subjectName, kp4signer.getPublic());
			byte[] bRaw = reqInfo.getEncoded();
			byte[] bSign = doECCSignWithDeviceKeyPair(kp4signer, bRaw, algID);
			if (bSign != null) {
				DERBitString sign = new DERBitString(bSign);
				AlgorithmIdentifier algo = myUtils.makeCertReqAlgo(algID);
				CertificationRequest req = myUtils.makeCertReq(reqInfo, algo, sign);
				oRet = req.getEncoded();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return oRet;
	}

	/**
	 * Convenience overloads pass a null issuer certificate to the full variants below.
	 */
	@Override
	public byte[] generateRSACertWithDeviceKeyPair(KeyPair kp4signer, byte[] bSubjectPublickey, int algID, String sJsonCtx) {
		return generateRSACertWithDeviceKeyPair(kp4signer, bSubjectPublickey, null, algID, sJsonCtx);
	}

	@Override
	public byte[] generateSM2CertWithDeviceKeyPair(KeyPair kp4signer, byte[] bSubjectPublickey, String sJsonCtx) {
		return generateSM2CertWithDeviceKeyPair(kp4signer, bSubjectPublickey, null, sJsonCtx);
	}

	@Override
	public byte[] generateECCCertWithDeviceKeyPair(KeyPair kp4signer, byte[] bSubjectPublickey, int algID, String sJsonCtx) {
		return generateECCCertWithDeviceKeyPair(kp4signer, bSubjectPublickey, null, algID, sJsonCtx);
	}

	/**
	 * The signature name here comes from the engine's getAlgNameWithAlgID table, not
	 * getAlgNameByDevice. With a subject key, that key is certified and the signer's public key
	 * goes in the second position; with none, null fills that position and the key pair certifies
	 * its own public key. Errors are logged and printed and return null.
	 */
	@Override
	public byte[] generateRSACertWithDeviceKeyPair(KeyPair kp4signer, byte[] bSubjectPublickey, byte[] bIssuerCert, int algID, String sJsonCtx) {
		byte[] bCert = null;
		try {
			String algName = javasafeengine.getAlgNameWithAlgID(algID);
			ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("SwxaJCE").build(kp4signer.getPrivate());
			X509v3CertificateBuilder v3CertGen = null;
			// A non-null subject key arrives as encoded bytes and is parsed by the inherited
			// getRSAPublicKey before the builder sees it.
			if (bSubjectPublickey != null) {
				v3CertGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(sJsonCtx
						, kp4signer.getPublic()
						, getRSAPublicKey(bSubjectPublickey)
						, bIssuerCert);
			} else {
				v3CertGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(sJsonCtx
						,null
						,kp4signer.getPublic()
						, bIssuerCert);
			}
			X509CertificateHolder holder = v3CertGen.build(sigGen);
			// Returns the DER encoding of the signed Certificate structure.
			bCert = holder.toASN1Structure().getEncoded();
		} catch (Exception e) {
			alderelUtils.logger_error(logger4this, e.toString());
			e.printStackTrace();
		}
		return bCert;
	}

	/**
	 * Fixed to SM3withSM2. A supplied subject key is raw SM2 key material that is first wrapped in
	 * an ASN.1 encoding and then in shcaSM2PublicKey, so the builder gets a PublicKey object.
	 * Unlike the RSA and ECC variants, failures are only printed, not logged.
	 */
	@Override
	public byte[] generateSM2CertWithDeviceKeyPair(KeyPair kp4signer, byte[] bSubjectPublickey, byte[] bIssuerCert, String sJsonCtx) {
		byte[] bCert = null;
		try {
			ContentSigner sigGen = new JcaContentSignerBuilder("SM3withSM2").setProvider("SwxaJCE").build(kp4signer.getPrivate());
			X509v3CertificateBuilder v3CertGen = null;
			PublicKey subjectPubkey = null;
			if (bSubjectPublickey != null) {
				byte[] bASN1pubkey = alderelUtils.toAsn1EncodeWithSM2Pubkey(bSubjectPublickey);
				subjectPubkey = new shcaSM2PublicKey(bASN1pubkey);
				v3CertGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(sJsonCtx
						, kp4signer.getPublic(), subjectPubkey, bIssuerCert);
			} else {
				subjectPubkey = kp4signer.getPublic();
				v3CertGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(sJsonCtx
						, null, subjectPubkey, bIssuerCert);			
			}
			X509CertificateHolder holder = v3CertGen.build(sigGen);
			bCert = holder.toASN1Structure().getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bCert;
	}

	/**
	 * Same branching as the RSA certificate method, with the subject key decoded through
	 * getECCPublicKey and the signer name taken from getAlgNameWithAlgID.
	 */
	@Override
	public byte[] generateECCCertWithDeviceKeyPair(KeyPair kp4signer, byte[] bSubjectPublickey, byte[] bIssuerCert, int algID, String sJsonCtx) {
		byte[] bCert = null;
		try {
			String algName = javasafeengine.getAlgNameWithAlgID(algID);
			ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("SwxaJCE").build(kp4signer.getPrivate());
			X509v3CertificateBuilder v3CertGen = null;
			if (bSubjectPublickey != null) {
				v3CertGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(sJsonCtx
					, kp4signer.getPublic()
					, getECCPublicKey(bSubjectPublickey)
					, bIssuerCert);
			} else {
				v3CertGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(sJsonCtx
					, null
					, kp4signer.getPublic()
					, bIssuerCert);
			}
			X509CertificateHolder holder = v3CertGen.build(sigGen);
			bCert = holder.toASN1Structure().getEncoded();
		} catch (Exception e) {
			alderelUtils.logger_error(logger4this, e.toString());
			e.printStackTrace();
		}
		return bCert;
	}

	/**
	 * Decrypts with the pair's private key using PKCS#1 v1.5 padding; a wrong key or corrupted
	 * padding makes doFinal throw, and the result is null.
	 */
	@Override
	public byte[] doRSADecryptWithDeviceKeyPair(KeyPair kr, byte[] bCipher) {
		byte[] oDec = null;
		try {
			Cipher decCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SwxaJCE");
			decCipher.init(Cipher.DECRYPT_MODE, kr.getPrivate());
			oDec = decCipher.doFinal(bCipher);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return oDec;
	}

	/**
	 * SM2 decryption on the provider with the pair's private key. Also used by
	 * decodePKCS7EnveloperWithDeviceKeyPair to recover the symmetric key of an SM2 envelope.
	 */
	@Override
	public byte[] doSM2DecryptWithDeviceKeyPair(KeyPair kr, byte[] bCipher) {
		byte[] oDec = null;
		try {
			Cipher decCipher = Cipher.getInstance("SM2", "SwxaJCE");
			decCipher.init(Cipher.DECRYPT_MODE, kr.getPrivate());
			oDec = decCipher.doFinal(bCipher);
		} catch (Exception e) {
            e.printStackTrace();
		}
		return oDec;
	}

	/*
	 * symAlgo: only 8 (AES128-CBC) is supported
	 */
	private byte[] genPKCS7enveloperWithCertByCryptoDevice(byte[] bCert, byte[] raw, int symAlgo) {
		byte[] oEnv = null;
		try {
			CMSTypedData msg = new CMSProcessableByteArray(raw);
			CMSEnvelopedDataGenerator edGen = new CMSEnvelopedDataGenerator();
			// The recipient certificate's public key wraps the content key through key transport
			// on the provider.
			X509Certificate recipientCert = (X509Certificate) javasafeengine.getCertificateFromBuffer(bCert);
			edGen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipientCert).setProvider("SwxaJCE"));
			ASN1ObjectIdentifier l_alg = null;
			if (8 == symAlgo) {
				l_alg = CMSAlgorithm.AES128_CBC;
				CMSEnvelopedData ed = edGen.generate(msg, new JceCMSContentEncryptorBuilder(l_alg).setProvider("SwxaJCE").build());
				// Wrapping the ContentInfo primitive in a DEROctetString and reading its octets
				// yields the primitive's DER encoding, which is returned as the envelope.
				DEROctetString oSeq = new DEROctetString(ed.toASN1Structure().toASN1Primitive());
				oEnv = oSeq.getOctets();
			} else {
				// Any other symAlgo is only logged, and the method returns null.
				alderelUtils.logger_info(logger4this, "algo:" + symAlgo + " is not support.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return oEnv;
	}

	/**
	 * SM1 always yields null. SM4 uses the inherited encodeEnveloper, which takes the data first
	 * and the certificate last. Every other ID goes to the engine's static CMS enveloping with the
	 * certificate.
	 */
	@Override
	public byte[] encodePKCS7EnveloperByDevice(byte[] bCert, byte[] raw, int symAlgID) {
		byte[] o = null;
		if (alderelUtils.K_ALDEREL_SYM_SM1 == symAlgID) {
			o = null;
		} else if (alderelUtils.K_ALDEREL_SYM_SM4 == symAlgID) {
			o = encodeEnveloper(raw, symAlgID, bCert);
		} else {
			o = javasafeengine.genPKCS7enveloperWithCert(bCert, raw, symAlgID);
		}
		return o;
	}

	/**
	 * Picks the format from the public key's algorithm name: "RSA" (any case) and names containing
	 * "ECDSA" take the CMS path, and anything else, such as "SM2", takes the engine's own envelope
	 * format. The SM2 path needs a parse result of 0 with an SM2 asymmetric ID; otherwise the
	 * result stays null.
	 */
	@Override
	public byte[] decodePKCS7EnveloperWithDeviceKeyPair(KeyPair kr, byte[] bCipher) {
		byte[] oDec = null;
		try {
			if (!kr.getPublic().getAlgorithm().equalsIgnoreCase("RSA") && kr.getPublic().getAlgorithm().indexOf("ECDSA") < 0) { //== SM2
				alderelEnvelopeStructure envInfo = parseEnveloper(bCipher);
				if (envInfo.retCode == 0 && envInfo.asymAlgoID == alderelUtils.K_ALDEREL_ASYM_SM2) {
					// Runs from the inside out: SM2-decrypt the wrapped symmetric key, then
					// decrypt the body with the symmetric algorithm the envelope names. A failed
					// key decryption passes null as the key, and the cipher call then fails to a
					// null result.
					oDec = doSymDecryptByDevice(envInfo.cipherText, envInfo.symAlgoID, doSM2DecryptWithDeviceKeyPair(kr, envInfo.symkeyCipher));
				}
			} else {
				CMSEnvelopedData env = new CMSEnvelopedData(bCipher);
				Iterator<RecipientInformation> it = env.getRecipientInfos().iterator();
				// Only the first RecipientInfo is tried, so an envelope whose matching recipient
				// is not first fails to decrypt and returns null.
				if (it.hasNext()) {
					RecipientInformation recipient = it.next();
					oDec = recipient.getContent(new JceKeyTransEnvelopedRecipient(kr.getPrivate()).setProvider("SwxaJCE"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return oDec;
	}

	/**
	 * Maps the SGD signature IDs to JCA names, which match without regard to case. An unmapped ID
	 * gives an empty name, so Signature.getInstance throws and the calling sign method returns
	 * null.
	 */
	private String getAlgNameByDevice(int hashAlgID) {
		String algName = "";
		if (hashAlgID == alderelUtils.K_SGD_SHA1_RSA) {
			algName = "SHA1WithRSA";
		} else if (hashAlgID == alderelUtils.K_SGD_SHA256_RSA) {
			algName = "SHA256WithRSA";
		} else if (hashAlgID == alderelUtils.K_SGD_SHA384_RSA) {
			algName = "SHA384WithRSA";
		} else if (hashAlgID == alderelUtils.K_SGD_SHA512_RSA) {
			algName = "SHA512WithRSA";
		} else if (hashAlgID == alderelUtils.K_SGD_SHA224_ECDSA) {
			algName = "SHA224WITHECDSA";
		} else if (hashAlgID == alderelUtils.K_SGD_SHA256_ECDSA) {
			algName = "SHA256WITHECDSA";
		} else if (hashAlgID == alderelUtils.K_SGD_SHA384_ECDSA) {
			algName = "SHA384WITHECDSA";
		} else if (hashAlgID == alderelUtils.K_SGD_SHA512_ECDSA) {
			algName = "SHA512WITHECDSA";
		}
		return algName;
	}

	/**
	 * Plain signature over raw with the device private key, named through getAlgNameByDevice; the
	 * result is the provider's raw signature bytes, or null on any error.
	 */
	@Override
	public byte[] doRSASignWithDeviceKeyPair(KeyPair kr, byte[] raw, int signAlgID) {
		byte[] oSign = null;
		String algName = getAlgNameByDevice(signAlgID);
		try {
			Signature tSig = Signature.getInstance(algName, "SwxaJCE");
			tSig.initSign(kr.getPrivate());
			tSig.update(raw);
			oSign = tSig.sign();
		} catch (Exception e) {
            e.printStackTrace();
		}
		return oSign;
	}

	/**
	 * Fixed to SM3withSM2, so the provider computes the SM3 digest itself; callers pass the
	 * message, not a hash.
	 */
	@Override
	public byte[] doSM2SignWithDeviceKeyPair(KeyPair kr, byte[] raw) {
		byte[] oSign = null;
		try {
			Signature tSig = Signature.getInstance("SM3withSM2", "SwxaJCE");
			tSig.initSign(kr.getPrivate());
			tSig.update(raw);
			oSign = tSig.sign();
		} catch (Exception e) {
            e.printStackTrace();
		}
		return oSign;
	}

	/**
	 * Same as the RSA sign method but expects one of the ECDSA IDs; an RSA ID would select an RSA
	 * algorithm and fail with the EC key.
	 */
	@Override
	public byte[] doECCSignWithDeviceKeyPair(KeyPair kr, byte[] raw, int signAlgID) {
		byte[] oSign = null;
		String algName = getAlgNameByDevice(signAlgID);
		try {
			Signature tSig = Signature.getInstance(algName, "SwxaJCE");
			tSig.initSign(kr.getPrivate());
			tSig.update(raw);
			oSign = tSig.sign();
		} catch (Exception e) {
            e.printStackTrace();
		}
		return oSign;
	}

	/**
	 * Produces CMS SignedData with one signer and that signer's certificate added to the
	 * certificate set. Direct signature means no signed attributes, so the signature covers the
	 * content itself. isAttach decides whether raw is embedded or only signed (detached).
	 */
	@Override
	public byte[] doRSAPKCS7signWithDeviceKeyPair(KeyPair kr, byte[] bSignCert, byte[] raw, int algID, boolean isAttach) {
		byte[] oRet = null;
		try {
			String algName = javasafeengine.getAlgNameWithAlgID(algID);
			ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("SwxaJCE").build(kr.getPrivate());
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			X509CertificateHolder oSignCert = new X509CertificateHolder(bSignCert);
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("SwxaJCE").build()).setDirectSignature(true).build(sigGen, oSignCert));

			// A raw List is used because JcaCertStore accepts holders as well as X509Certificate
			// objects.
			List certList = new ArrayList();
			certList.add(oSignCert);
			Store certs = new JcaCertStore(certList);
			gen.addCertificates(certs);
			CMSTypedData msg = new CMSProcessableByteArray(raw);
			CMSSignedData oSignData = gen.generate(msg,isAttach);
			// Same DEROctetString trick as in enveloping: the octets are the DER bytes of the
			// ContentInfo.
			DEROctetString oSeq = new DEROctetString(oSignData.toASN1Structure().toASN1Primitive());
			oRet = oSeq.getOctets();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return oRet;
	}

	/**
	 * Same structure as the RSA CMS signer with SM3withSM2. The encoded output is passed through
	 * convertIdFromPKCS7toSM2, so the identifiers in the result differ from the plain CMS encoding
	 * the other variants return.
	 */
	@Override
	public byte[] doSM2PKCS7signWithDeviceKeyPair(KeyPair kr, byte[] bSignCert, byte[] raw, boolean isAttach) {
		byte[] oRet = null;
		try {
			ContentSigner sigGen = new JcaContentSignerBuilder("SM3withSM2").setProvider("SwxaJCE").build(kr.getPrivate());
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			X509CertificateHolder oSignCert = new X509CertificateHolder(bSignCert);
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("SwxaJCE").build()).setDirectSignature(true).build(sigGen, oSignCert));
			List certList = new ArrayList();
			certList.add(oSignCert);
			Store certs = new JcaCertStore(certList);
			gen.addCertificates(certs);
			CMSTypedData msg = new CMSProcessableByteArray(raw);
			CMSSignedData oSignData = gen.generate(msg,isAttach);
			DEROctetString oSeq = new DEROctetString(oSignData.toASN1Structure().toASN1Primitive());
			oRet = alderelUtils.convertIdFromPKCS7toSM2(oSeq.getOctets());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return oRet;
	}

	/**
	 * ECDSA counterpart of the RSA CMS signer; algID goes through getAlgNameWithAlgID, not
	 * getAlgNameByDevice.
	 */
	@Override
	public byte[] doECCPKCS7signWithDeviceKeyPair(KeyPair kr, byte[] bSignCert, byte[] raw, int algID, boolean isAttach) {
		byte[] oRet = null;
		try {
			String algName = javasafeengine.getAlgNameWithAlgID(algID);
			ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("SwxaJCE").build(kr.getPrivate());
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			X509CertificateHolder oSignCert = new X509CertificateHolder(bSignCert);
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("SwxaJCE").build()).setDirectSignature(true).build(sigGen, oSignCert));
			List certList = new ArrayList();
			certList.add(oSignCert);
			Store certs = new JcaCertStore(certList);
			gen.addCertificates(certs);
			CMSTypedData msg = new CMSProcessableByteArray(raw);
			CMSSignedData oSignData = gen.generate(msg,isAttach);
			DEROctetString oSeq = new DEROctetString(oSignData.toASN1Structure().toASN1Primitive());
			oRet = oSeq.getOctets();
		} catch (Exception e) {
            e.printStackTrace();
		}
		return oRet;
	}

	/**
	 * Stream signing is not implemented here; both stream variants always return null.
	 */
	@Override
	public byte[] doRSASignWithDeviceKeyPairByStream(KeyPair kr, InputStream inStream, int signAlgID) {
		return null;
	}

	@Override
	public byte[] doSM2SignWithDeviceKeyPairByStream(KeyPair kr, InputStream inStream) {
		return null;
	}

	/**
	 * Parses the CA certificate, lets the CRL builder fill the issuer and entries from the CA and
	 * JSON context, then signs with the device key. A CA buffer that is not an X509 certificate
	 * throws and gives null.
	 */
	@Override
	public byte[] generateRSACrlWithDeviceKeyPair(KeyPair kp4signer, byte[] bCA, int algID, String sJsonCtx) {
		byte[] bCrl = null;
		try {
			X509Certificate ca = (X509Certificate) getCertificateFromBuffer(bCA);
			X509v2CRLBuilder v2CrlGen = alderelX509v2CRLBuilder.genX509v2CRLBuilder(ca, sJsonCtx);
			String algName = javasafeengine.getAlgNameWithAlgID(algID);
			ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("SwxaJCE").build(kp4signer.getPrivate());
			X509CRLHolder holder = v2CrlGen.build(sigGen);
			bCrl = holder.toASN1Structure().getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bCrl;
	}

	/**
	 * The variants that start from a previous CRL path or a history folder always return null;
	 * only the JSON-driven builders are implemented.
	 */
	@Override
	public byte[] generateRSACrlWithDeviceKeyPairByPreviousCrlPath(KeyPair kp4signer, byte[] bCA, int algID, String sJsonCtx,
			String preCrlPath) {
		return null;
	}

	@Override
	public byte[] generateRSACrlWithDeviceKeyPairByHistoryCrlFolder(KeyPair kp4signer, byte[] bCA, int algID, String sJsonCtx,
			String hisCrlFolder) {
		return null;
	}

	/**
	 * SM2 CRL signing uses the fixed SM3withSM2 name; otherwise identical to the RSA flow.
	 */
	@Override
	public byte[] generateSM2CrlWithDeviceKeyPair(KeyPair kp4signer, byte[] bCA, String sJsonCtx) {
		byte[] bCrl = null;
		try {
			X509Certificate ca = (X509Certificate) getCertificateFromBuffer(bCA);
			X509v2CRLBuilder v2CrlGen = alderelX509v2CRLBuilder.genX509v2CRLBuilder(ca, sJsonCtx);
			ContentSigner sigGen = new JcaContentSignerBuilder("SM3withSM2").setProvider("SwxaJCE").build(kp4signer.getPrivate());
			X509CRLHolder holder = v2CrlGen.build(sigGen);
			bCrl = holder.toASN1Structure().getEncoded();
		} catch (Exception e) {
            e.printStackTrace();
		}
		return bCrl;
	}

	@Override
	public byte[] generateSM2CrlWithDeviceKeyPairByPreviousCrlPath(KeyPair kp4signer, byte[] bCA, String sJsonCtx,
			String preCrlPath) {
		return null;
	}

	/**
	 * ECDSA CRL signing, with the name looked up through getAlgNameWithAlgID.
	 */
	@Override
	public byte[] generateECCCrlWithDeviceKeyPair(KeyPair kp4signer, byte[] bCA, int algID, String sJsonCtx) {
		byte[] bCrl = null;
		try {
			X509Certificate ca = (X509Certificate) getCertificateFromBuffer(bCA);
			X509v2CRLBuilder v2CrlGen = alderelX509v2CRLBuilder.genX509v2CRLBuilder(ca, sJsonCtx);
			String algName = javasafeengine.getAlgNameWithAlgID(algID);
			ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("SwxaJCE").build(kp4signer.getPrivate());
			X509CRLHolder holder = v2CrlGen.build(sigGen);
			bCrl = holder.toASN1Structure().getEncoded();
		} catch (Exception e) {
            e.printStackTrace();
		}
		return bCrl;
	}

	@Override
	public byte[] generateSM2CrlWithDeviceKeyPairByHistoryCrlFolder(KeyPair kp4signer, byte[] bCA, String sJsonCtx,
			String hisCrlFolder) {
		return null;
	}

	/**
	 * The JSON context decides the outcome: with a "response" key a BasicOCSPResp is built, signed
	 * with the device key, given the certificates listed in the JSON and stamped with the current
	 * time, then wrapped as SUCCESSFUL. Without it, only the integer "responseStatus" is encoded,
	 * with no body.
	 */
	@Override
	public byte[] generateRSAocspWithDeviceKeyPair(KeyPair kp4signer, byte[] bIssuerCert, byte[] bOCSPreq, int algID,
			String sJsonCtx) {
		byte[] bOCSPres = null;
		try {
			OCSPRespBuilder oResBuiler = new OCSPRespBuilder();
			// Invalid JSON throws here, and a missing "responseStatus" in the else branch throws
			// from getInt; both give null.
			JSONObject inJSON = new JSONObject(sJsonCtx);
			OCSPResp o = null;
			if (inJSON.has("response")) {
				BasicOCSPRespBuilder oOCSPres_builder = alderelOcspBuilder.genBasicOCSPRespBuilder(sJsonCtx, bIssuerCert, bOCSPreq);
				String algName = javasafeengine.getAlgNameWithAlgID(algID);
				ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("SwxaJCE").build(kp4signer.getPrivate());
				// The produced-at time is taken from the clock at signing, not from the JSON.
				BasicOCSPResp oBasicRes = oOCSPres_builder.build(sigGen, alderelOcspBuilder.genX509CertificateHolderListFromJSON(sJsonCtx), new Date());
				o = oResBuiler.build(OCSPResp.SUCCESSFUL, oBasicRes);
			} else {
				o = oResBuiler.build(inJSON.getInt("responseStatus"), null);
			}
			bOCSPres = o.getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bOCSPres;
	}

	/**
	 * Same JSON-driven branching as the RSA OCSP method, with SM3withSM2 as the signature.
	 */
	@Override
	public byte[] generateSM2ocspWithDeviceKeyPair(KeyPair kp4signer, byte[] bIssuerCert, byte[] bOCSPreq, String sJsonCtx) {
		byte[] bOCSPres = null;
		try {
			OCSPRespBuilder oResBuiler = new OCSPRespBuilder();
			JSONObject inJSON = new JSONObject(sJsonCtx);
			OCSPResp o = null;
			if (inJSON.has("response")) {
				BasicOCSPRespBuilder oOCSPres_builder = alderelOcspBuilder.genBasicOCSPRespBuilder(sJsonCtx, bIssuerCert, bOCSPreq);
				ContentSigner sigGen = new JcaContentSignerBuilder("SM3withSM2").setProvider("SwxaJCE").build(kp4signer.getPrivate());
				BasicOCSPResp oBasicRes = oOCSPres_builder.build(sigGen, alderelOcspBuilder.genX509CertificateHolderListFromJSON(sJsonCtx), new Date());
				o = oResBuiler.build(OCSPResp.SUCCESSFUL, oBasicRes);
			} else {
				o = oResBuiler.build(inJSON.getInt("responseStatus"), null);
			}
			bOCSPres = o.getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bOCSPres;
	}

	/**
	 * ECDSA counterpart of the RSA OCSP method; only the signer name source differs.
	 */
	@Override
	public byte[] generateECCocspWithDeviceKeyPair(KeyPair kp4signer, byte[] bIssuerCert, byte[] bOCSPreq, int algID,
			String sJsonCtx) {
		byte[] bOCSPres = null;
		try {
			OCSPRespBuilder oResBuiler = new OCSPRespBuilder();
			JSONObject inJSON = new JSONObject(sJsonCtx);
			OCSPResp o = null;
			if (inJSON.has("response")) {
				BasicOCSPRespBuilder oOCSPres_builder = alderelOcspBuilder.genBasicOCSPRespBuilder(sJsonCtx, bIssuerCert, bOCSPreq);
				String algName = javasafeengine.getAlgNameWithAlgID(algID);
				ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("SwxaJCE").build(kp4signer.getPrivate());
				BasicOCSPResp oBasicRes = oOCSPres_builder.build(sigGen, alderelOcspBuilder.genX509CertificateHolderListFromJSON(sJsonCtx), new Date());
				o = oResBuiler.build(OCSPResp.SUCCESSFUL, oBasicRes);
			} else {
				o = oResBuiler.build(inJSON.getInt("responseStatus"), null);
			}
			bOCSPres = o.getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bOCSPres;
	}

	/**
	 * Builds a signer-info builder and a device ContentSigner, lets the helper make the token
	 * generator from the signer certificate and JSON, then answers the request with genDate as the
	 * token time. Any exception is turned into an encoded rejection response, so callers get bytes
	 * rather than null on failure.
	 */
	@Override
	public byte[] genrateRSAtimeStampResWithDeviceKeyPair(KeyPair kp4signer, byte[] bTsReq, byte[] bCertOfSigner,
			Date genDate, int algID, String sJsonCtx) {
		byte[] o = null;
		// The lookup runs before the try block, so an exception thrown here escapes instead of
		// becoming a rejection.
		String algName = javasafeengine.getAlgNameWithAlgID(algID);
		try {
			JcaSignerInfoGeneratorBuilder infoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(
					new JcaDigestCalculatorProviderBuilder().setProvider("SwxaJCE").build());
			ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("SwxaJCE").build(kp4signer.getPrivate());
			TimeStampTokenGenerator tsTokenGen = alderelTimeStampBuilder.getAlderelRsaTsTokenGenerator(infoGeneratorBuilder,
					sigGen, bCertOfSigner, sJsonCtx);
			o = alderelTimeStampBuilder.buildAlderelRsaTsResp(tsTokenGen, bTsReq, sJsonCtx, genDate);
		} catch (Exception e) {
			o = alderelTimeStampBuilder.genAlderelRejectedTimeStamp(e);
		}
		return o;
	}

	/**
	 * Always returns null; no enveloping code is reached.
	 */
	@Override
	public byte[] decodeRSAEnveloperByALDERELStandard(KeyPair kp4enc, byte[] bEnv, int symAlgID) {
		return null;
	}

	/**
	 * SM2 time-stamp response with SM3withSM2, built through the SM2-specific token and response
	 * helpers; any failure again becomes an encoded rejection.
	 */
	@Override
	public byte[] genrateSM2timeStampResWithDeviceKeyPair(KeyPair kp4signer, byte[] bTsReq, byte[] bCertOfSigner,
			Date genDate, String sJsonCtx) {
		byte[] oTS = null;
		try {
			JcaSignerInfoGeneratorBuilder infoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(
					new JcaDigestCalculatorProviderBuilder().setProvider("SwxaJCE").build());
			ContentSigner sigGen = new JcaContentSignerBuilder("SM3withSM2").setProvider("SwxaJCE").build(kp4signer.getPrivate());
			TimeStampTokenGenerator tsTokenGen = alderelTimeStampBuilder.getAlderelSm2TsTokenGenerator(infoGeneratorBuilder,
					sigGen, bCertOfSigner, sJsonCtx);
			oTS = alderelTimeStampBuilder.buildAlderelSm2TsResp(tsTokenGen, bTsReq, sJsonCtx, genDate);
		} catch (Exception e) {
			oTS = alderelTimeStampBuilder.genAlderelRejectedTimeStamp(e);
		}
		return oTS;
	}

	/**
	 * Always returns null; ECC time stamping is not implemented here.
	 */
	@Override
	public byte[] genrateECCtimeStampResWithDeviceKeyPair(KeyPair kp4signer, byte[] bTsReq, byte[] bCertOfSigner,
			Date genDate, int algID, String sJsonCtx) {
		return null;
	}
}
