/*
 * Tests the local software crypto device returned by dev() across key generation, random bytes,
 * symmetric encryption, raw RSA, SM2 and ECC signatures, PKCS#7 signatures and a signature over a
 * time-stamp response. Every test gets its key pairs from keyPair and its certificates from
 * selfCert, both statically imported from LocalStdCertTest. It then checks what the device
 * produced with a separate verifier: javasafeengine, Bouncy Castle's CMS and TSP classes, or a JCE
 * cipher. The only field here is the constant DATA payload that all tests sign, encrypt or
 * time-stamp.
 */
package com.alderel.cryptoDevice;

import static com.alderel.cryptoDevice.LocalStdCertTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.tsp.TimeStampResponse;
import org.junit.jupiter.api.Test;

import com.alderel.safeengine.alderelTimeStampBuilder;
import com.alderel.safeengine.javasafeengine;

/** Jobs 1 (keys, random, symmetric), 2 (raw signatures) and 3 (PKCS#7 signatures). */
public class LocalStdSignTest {

	/**
	 * Every check compares against this same array, so the default-charset encoding never has to
	 * match anything outside the test.
	 */
	static final byte[] DATA = "alderel local crypto device".getBytes();

	@Test
	void keysRandomAndSymmetric() throws Exception {
		// The cast assumes the RSA public key is an RSAPublicKey, which would otherwise throw
		// ClassCastException, and the key must have exactly a 2048-bit modulus.
		assertEquals(2048, ((RSAPublicKey) keyPair("RSA").getPublic()).getModulus().bitLength());
		// The SM2 key is checked only by its curve, compared with the sm2p256v1 curve from
		// GMNamedCurves, so any BCECPublicKey on that curve passes.
		assertEquals(GMNamedCurves.getByName("sm2p256v1").getCurve(), ((BCECPublicKey) keyPair("SM2").getPublic()).getParameters().getCurve());
		// With index 0 and size 384, the ECC generator must return a key on a 384-bit field, so
		// the size argument is what chooses the curve.
		assertEquals(384, ((BCECPublicKey) dev().genECCKeyPairFromCryptoDevice(0, 384).getPublic()).getParameters().getCurve().getFieldSize());
		// Two separate 32-byte draws; a device that returned a fixed buffer would fail the
		// inequality check that follows.
		byte[] r1 = dev().genRandomBytesByDevice(0, 32), r2 = dev().genRandomBytesByDevice(0, 32);
		assertEquals(32, r1.length);
		assertFalse(java.util.Arrays.equals(r1, r2));

		// Sixteen random bytes serve as the symmetric key, the length an SM4 key needs.
		byte[] key = dev().genRandomBytesByDevice(0, 16);
		// Id 1025 has to produce output that plain Bouncy Castle SM4/ECB/PKCS5Padding can decrypt
		// with the raw key bytes, which pins its format beyond the device's own round trip.
		byte[] enc = dev().doSymEncryptByDevice(DATA, 1025, key);
		// The "BC" provider must already be registered, or getInstance throws
		// NoSuchProviderException.
		Cipher sm4 = Cipher.getInstance("SM4/ECB/PKCS5Padding", "BC");
		sm4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "SM4"));
		assertArrayEquals(DATA, sm4.doFinal(enc));
		assertArrayEquals(DATA, dev().doSymDecryptByDevice(enc, 1025, key));
		// Id 8 is checked only as a round trip with the same key, so its ciphertext format is not
		// pinned down.
		enc = dev().doSymEncryptByDevice(DATA, 8, key);
		assertArrayEquals(DATA, dev().doSymDecryptByDevice(enc, 8, key));
	}

	@Test
	void onlyKeyIndexZeroExistsOnTheLocalDevice() {
		// On this device any index other than 0 yields null rather than an exception, for each of
		// the three key generators and for the random source.
		assertNull(dev().genRSAKeyPairFromCryptoDevice(1, 2048));
		assertNull(dev().genSM2KeyPairFromCryptoDevice(1));
		assertNull(dev().genECCKeyPairFromCryptoDevice(1, 256));
		assertNull(dev().genRandomBytesByDevice(1, 16));
	}

	@Test
	void rawSignaturesVerify() {
		KeyPair rsa = keyPair("RSA"), sm2 = keyPair("SM2"), ecc = keyPair("ECC");
		// javasafeengine returns 0 on success. The verifier is told SHA256WithRSA, so the
		// SHA256_RSA id must really sign a SHA-256 digest.
		byte[] s = dev().doRSASignWithDeviceKeyPair(rsa, DATA, SHA256_RSA);
		assertEquals(0, javasafeengine.verifySignWithRSAPublicKey(rsa.getPublic(), DATA, s, "SHA256WithRSA"));
		// The stream form must give a signature that verifies over the same bytes as the array
		// form.
		s = dev().doRSASignWithDeviceKeyPairByStream(rsa, new ByteArrayInputStream(DATA), SHA256_RSA);
		assertEquals(0, javasafeengine.verifySignWithRSAPublicKey(rsa.getPublic(), DATA, s, "SHA256WithRSA"));

		s = dev().doSM2SignWithDeviceKeyPair(sm2, DATA);
		assertEquals(0, javasafeengine.verifySignWithSM2PublicKey(sm2.getPublic(), DATA, s));
		s = dev().doSM2SignWithDeviceKeyPairByStream(sm2, new ByteArrayInputStream(DATA));
		// This signature is checked with the key after it passes through getSM2PublicKey, so the
		// verifier must also accept that converted key form.
		assertEquals(0, javasafeengine.verifySignWithSM2PublicKey(javasafeengine.getSM2PublicKey(sm2.getPublic()), DATA, s));

		s = dev().doECCSignWithDeviceKeyPair(ecc, DATA, SHA256_ECDSA);
		assertEquals(0, javasafeengine.verifySignWithECCPublicKey(ecc.getPublic(), DATA, s, "SHA256WITHECDSA"));
	}

	@Test
	void pkcs7SignaturesAttachedAndDetached() throws Exception {
		// The 4KS methods exist only on alderelLocalStd, so dev() must return that class or this
		// cast throws ClassCastException.
		alderelLocalStd local = (alderelLocalStd) dev();
		for (String alg : new String[] { "RSA", "SM2", "ECC" }) {
			KeyPair kp = keyPair(alg);
			byte[] cert = selfCert(alg, kp, "{}");
			for (boolean attach : new boolean[] { false, true }) { // the flag (named "detached") encapsulates the content when true
				// RSA yields two signatures, the standard one and the 4KS one; SM2 and ECC yield
				// one each in this loop.
				byte[][] sigs = alg.equals("RSA")
						? new byte[][] { dev().doRSAPKCS7signWithDeviceKeyPair(kp, cert, DATA, SHA256_RSA, attach), local.doRSAPKCS7sign4KSWithDeviceKeyPair(kp, cert, DATA, SHA256_RSA, attach) }
						: alg.equals("SM2") ? new byte[][] { dev().doSM2PKCS7signWithDeviceKeyPair(kp, cert, DATA, attach) }
						: new byte[][] { dev().doECCPKCS7signWithDeviceKeyPair(kp, cert, DATA, SHA256_ECDSA, attach) };
				for (byte[] p7 : sigs) {
					// Whether a signature is detached must be the inverse of the flag; the
					// algorithm name labels any failure.
					assertEquals(!attach, javasafeengine.isDetachedSignatureInPKCS7(p7), alg);
					// An attached signature verifies against its own encapsulated content, while a
					// detached one needs DATA passed in.
					assertEquals(0, attach ? javasafeengine.verifySignatureWithPKCS7(p7) : javasafeengine.verifySignatureWithPKCS7(p7, DATA), alg + attach);
					// Both forms must return -1 when given other content, so even the attached
					// check compares the supplied bytes with the signature instead of ignoring
					// them.
					assertEquals(-1, javasafeengine.verifySignatureWithPKCS7(p7, "other".getBytes()), alg);
				}
			}
		}
		// SM2: GM content types; the 4KS form names the signature 1.2.156.10197.1.301.1, which BC's CMS verifier does not map,
		// so its signature is checked on the raw content with the SM2 verify call
		KeyPair sm2 = keyPair("SM2");
		byte[] cert = selfCert("SM2", sm2, "{}");
		byte[] p7 = dev().doSM2PKCS7signWithDeviceKeyPair(sm2, cert, DATA, true);
		// The outer ContentInfo of the attached SM2 signature must carry the GM SignedData type,
		// not the PKCS#7 one.
		assertEquals("1.2.156.10197.6.1.4.2.2", ContentInfo.getInstance(p7).getContentType().getId());
		// The encapsulated content type is also the GM one, so generic CMS parsing is used here
		// only to read OIDs.
		assertEquals("1.2.156.10197.6.1.4.2.1", new CMSSignedData(p7).getSignedContentTypeOID());
		// This takes the first signer of the attached 4KS signature; each signature built here
		// holds a single signer.
		SignerInformation si = new CMSSignedData(local.doSM2PKCS7sign4KSWithDeviceKeyPair(sm2, cert, DATA, true)).getSignerInfos().getSigners().iterator().next();
		assertEquals("1.2.156.10197.1.301.1", si.getEncryptionAlgOID());
		// The signature verifies directly over DATA, which shows the 4KS form signs the raw
		// content and not a set of signed attributes.
		assertEquals(0, javasafeengine.verifySignWithSM2PublicKey(sm2.getPublic(), DATA, si.getSignature()));
	}

	@Test
	void sm2Sm2SignTimeStampSignAndRebuiltSignerInfo() throws Exception {
		alderelLocalStd local = (alderelLocalStd) dev();
		KeyPair sm2 = keyPair("SM2");
		byte[] sm2Cert = selfCert("SM2", sm2, "{}");
		// The SM2SM2 signature is detached, so CMSSignedData has to be given DATA through
		// CMSProcessableByteArray before the signer can be verified.
		byte[] p7 = local.doSM2SM2signWithDeviceKeyPair(sm2, sm2Cert, DATA);
		CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(DATA), p7);
		assertTrue(sd.isDetachedSignature());
		// getMatches(null) returns every certificate in the store; an empty result means none is
		// embedded, so verification must bring sm2Cert from outside.
		assertTrue(sd.getCertificates().getMatches(null).isEmpty());
		SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
		// Bouncy Castle checks the signature with the certificate's key and the content digest
		// against the supplied DATA.
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(new X509CertificateHolder(sm2Cert))));

		// the signer info rebuilt without its signed attributes keeps signer and signature
		byte[] rebuilt = alderelLocalStd.rebuildSignerInfoWithKeyPair(sm2, "", "", p7);
		SignerInformation si2 = new CMSSignedData(rebuilt).getSignerInfos().getSigners().iterator().next();
		assertNotNull(si.getSignedAttributes());
		assertNull(si2.getSignedAttributes());
		assertArrayEquals(si.getSignature(), si2.getSignature());
		assertEquals(si.getSID(), si2.getSID());

		// an RSA signature carrying the TSTInfo of a time-stamp response
		KeyPair rsa = keyPair("RSA");
		// TSA_STD from LocalStdCertTest is the certificate context used for the time-stamp
		// authority.
		byte[] tsaCert = selfCert("RSA", rsa, TSA_STD);
		// The request carries a SHA-1 digest of DATA and nonce 5.
		byte[] req = alderelTimeStampBuilder.buildAlderelRsaTimeStampRequest(javasafeengine.digestMessage(DATA, "SHA1"), 5);
		// The JSON context supplies the policy OID and a hex serial number for the TSTInfo.
		byte[] tsResp = dev().genrateRSAtimeStampResWithDeviceKeyPair(rsa, req, tsaCert, new Date(), SHA256_RSA,
				"{\"policyAlgName\":\"1.2.3.4\",\"serialNumber\":\"0a\"}");
		// The DER-encoded TSTInfo is kept so it can be compared byte for byte with the content of
		// the later signature.
		byte[] tstInfo = new TimeStampResponse(tsResp).getTimeStampToken().getTimeStampInfo().getEncoded();
		byte[] tsSig = local.doRSATimeStampOfPKCS7signWithDeviceKeyPair(rsa, tsaCert, SHA256_RSA, tsResp);
		assertEquals(0, javasafeengine.verifySignatureWithPKCS7(tsSig));
		// The attached signature must encapsulate exactly that TSTInfo, not the whole response and
		// not DATA.
		assertArrayEquals(tstInfo, (byte[]) new CMSSignedData(tsSig).getSignedContent().getContent());
	}
}
