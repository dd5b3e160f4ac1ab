/*
 * Round-trips key material through the local device's key-store helpers: PFX files and the maps
 * exported from them, raw SM2 key bytes, and private keys sealed in ASN.1 key blobs for a
 * certificate holder, together with their SKF byte layouts. Restored SM2 keys are checked by
 * cross-signing, and key blobs by decrypting them with the holder's pair. Two further tests cover
 * PFX logging and GBK-to-UTF-8 conversion.
 */
package com.alderel.cryptoDevice;

import static com.alderel.cryptoDevice.LocalStdCertTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.util.BigIntegers;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

import com.alderel.safeengine.alderelUtils;
import com.alderel.safeengine.javasafeengine;

/** Jobs 10 (PFX and key maps) and 11 (encrypted private-key blobs). */
public class LocalStdKeyStoreTest {

	static final byte[] DATA = "key material round trip".getBytes();

	static void assertSm2PairWorks(KeyPair original, KeyPair restored) {
		// SM2 signatures are randomized, so the pairs are compared by cross-verification: each
		// pair's signature must verify, with result 0, under the other pair's public key.
		assertEquals(0, javasafeengine.verifySignWithSM2PublicKey(original.getPublic(), DATA, dev().doSM2SignWithDeviceKeyPair(restored, DATA)));
		assertEquals(0, javasafeengine.verifySignWithSM2PublicKey(restored.getPublic(), DATA, dev().doSM2SignWithDeviceKeyPair(original, DATA)));
	}

	@Test
	void pfxAndKeyMapsRoundTrip() {
		alderelLocalStd local = (alderelLocalStd) dev();
		KeyPair rsa = keyPair("RSA"), sm2 = keyPair("SM2");
		byte[] rsaCert = selfCert("RSA", rsa, "{}"), sm2Cert = selfCert("SM2", sm2, "{}");

		Map rsaMap = local.exportRSAKeyPairFromPFX(local.generatePFX(rsa, rsaCert, "1234"), "1234");
		// Map values are the text hex2b64 makes from each encoding. A wrong PIN gives null instead
		// of a map.
		assertEquals(javasafeengine.hex2b64(rsa.getPrivate().getEncoded()), rsaMap.get(alderelLocalStd.K_NAME_PRIKEY));
		assertEquals(javasafeengine.hex2b64(rsa.getPublic().getEncoded()), rsaMap.get(alderelLocalStd.K_NAME_PUBKEY));
		assertEquals(javasafeengine.hex2b64(rsaCert), rsaMap.get(alderelLocalStd.K_NAME_CERT));
		assertNull(local.exportRSAKeyPairFromPFX(local.generatePFX(rsa, rsaCert, "1234"), "wrong"));
		Map exported = alderelLocalStd.exportRSAKeyPair(rsa);
		// A PFX built from the exported map must export the same map as one built from the
		// KeyPair.
		assertEquals(rsaMap, local.exportRSAKeyPairFromPFX(local.generatePFX(exported, rsaCert, "pin"), "pin"));
		KeyPair back = local.getRSAKeyPairFromKeyMap(exported);
		assertEquals(0, javasafeengine.verifySignWithRSAPublicKey(rsa.getPublic(), DATA, dev().doRSASignWithDeviceKeyPair(back, DATA, SHA256_RSA), "SHA256WithRSA"));
		back = alderelLocalStd.getRSAKeyPair(rsa.getPrivate().getEncoded(), rsa.getPublic().getEncoded());
		assertArrayEquals(rsa.getPrivate().getEncoded(), back.getPrivate().getEncoded());

		Map sm2Map = local.exportSM2KeyPairFromPFX(local.generatePFX(sm2, sm2Cert, "1234"), "1234");
		assertEquals(javasafeengine.hex2b64(sm2Cert), sm2Map.get(alderelLocalStd.K_NAME_CERT));
		assertSm2PairWorks(sm2, local.getSM2KeyPairFromKeyMap(sm2Map));
		exported = alderelLocalStd.exportSM2KeyPair(sm2);
		Map again = local.exportSM2KeyPairFromPFX(local.generatePFX(exported, sm2Cert, "pin"), "pin");
		assertSm2PairWorks(sm2, local.getSM2KeyPairFromKeyMap(again));

		Map raw = alderelLocalStd.exportKeyWithSM2KeyPair(sm2);
		// The raw export holds byte arrays, with the public key in getSM2PublicKey form.
		assertArrayEquals(javasafeengine.getSM2PublicKey(sm2.getPublic()), (byte[]) raw.get(alderelLocalStd.K_NAME_PUBKEY));
		KeyPair gm = alderelLocalStd.genSM2KeyPairWithGM((byte[]) raw.get(alderelLocalStd.K_NAME_PRIKEY), (byte[]) raw.get(alderelLocalStd.K_NAME_PUBKEY));
		// genSM2KeyPairWithGM must rebuild the same private scalar d from those bytes.
		assertEquals(((BCECPrivateKey) sm2.getPrivate()).getD(), ((BCECPrivateKey) gm.getPrivate()).getD());
		assertSm2PairWorks(sm2, gm);
		KeyPair high = sm2;
		// Drawing pairs until d uses all 256 bits makes its 32-byte form start with a byte of 0x80
		// or more, which a signed reading would turn negative.
		while (((BCECPrivateKey) high.getPrivate()).getD().bitLength() < 256)
			high = keyPair("SM2");
		BigInteger d = ((BCECPrivateKey) high.getPrivate()).getD();
		gm = alderelLocalStd.genSM2KeyPairWithGM(BigIntegers.asUnsignedByteArray(32, d), javasafeengine.getSM2PublicKey(high.getPublic()));
		assertEquals(d, ((BCECPrivateKey) gm.getPrivate()).getD());
		assertSm2PairWorks(high, gm);
	}

	static byte[] bits(ASN1Sequence s, int i) {
		// Element i must be a BIT STRING, and its content bytes are returned.
		return ((DERBitString) s.getObjectAt(i)).getBytes();
	}

	@Test
	void sm2KeyBlobRecoveredByCertificateHolder() throws Exception {
		alderelLocalStd local = (alderelLocalStd) dev();
		KeyPair holder = keyPair("SM2"), protectedKey = keyPair("SM2");
		byte[] holderCert = selfCert("SM2", holder, "{}"), blob;
		ASN1Sequence s, c1;
		do { // until the session key's cipher has an x or y that starts with a zero byte
			blob = local.genSM2EncEnvelopedKeyBlobWithCert(holderCert, protectedKey.getPrivate().getEncoded());
			s = ASN1Sequence.getInstance(blob);
			c1 = ASN1Sequence.getInstance(s.getObjectAt(1));
		} while (ASN1Integer.getInstance(c1.getObjectAt(0)).getValue().bitLength() > 248 && ASN1Integer.getInstance(c1.getObjectAt(1)).getValue().bitLength() > 248);
		// Element 0 names the algorithm, element 1 is the SM2 ciphertext of the session key,
		// element 2 is the protected public key, and element 3 is its private scalar encrypted
		// under the session key.
		assertEquals("1.2.156.10197.1.104.1", AlgorithmIdentifier.getInstance(s.getObjectAt(0)).getAlgorithm().getId());
		byte[] symkey = dev().doSM2DecryptWithDeviceKeyPair(holder, s.getObjectAt(1).toASN1Primitive().getEncoded());
		// SM4/ECB/NoPadding decryption of element 3 gives d as bytes. These are compared as an
		// unsigned integer, so a leading zero byte does not matter.
		byte[] d = javasafeengine.doSymmetricAlgoWithAlgName("SM4/ECB/NoPadding", false, symkey, bits(s, 3));
		assertEquals(((BCECPrivateKey) protectedKey.getPrivate()).getD(), new BigInteger(1, d));
		assertArrayEquals(javasafeengine.getSM2PublicKey(protectedKey.getPublic()), bits(s, 2));

		// SKF ENVELOPEDKEYBLOB: version, SM4 id, bits, encrypted d, public key, then the ECCCIPHERBLOB of the session key
		byte[] skf = alderelUtils.convertToSKFwithEncEnvelopedKeyBlob(blob);
		// The SKF form is 388 bytes in all. Bytes 44 to 76 hold the encrypted d, and bytes 112 to
		// 144 hold the public key's x coordinate, which is element 2 without its leading format
		// byte.
		assertEquals(388, skf.length);
		assertArrayEquals(new byte[] { 1, 0, 0, 0, 1, 4, 0, 0, 0, 1, 0, 0 }, Arrays.copyOf(skf, 12));
		assertArrayEquals(bits(s, 3), Arrays.copyOfRange(skf, 44, 76));
		assertArrayEquals(Arrays.copyOfRange(bits(s, 2), 1, 33), Arrays.copyOfRange(skf, 112, 144));
		// Bytes 240–272 and 304–336 are the last 32 bytes of the cipher's x and y, 336–368 the
		// 32-byte hash, and 372–388 the 16 encrypted bytes. Prefixed with 4 they form C1‖C3‖C2,
		// which must decrypt back to the session key even when a coordinate starts with a zero
		// byte.
		byte[] c1c3c2 = alderelUtils.mergeBytes(new byte[] { 4 }, alderelUtils.mergeBytes(Arrays.copyOfRange(skf, 240, 272),
				alderelUtils.mergeBytes(Arrays.copyOfRange(skf, 304, 368), Arrays.copyOfRange(skf, 372, 388))));
		// The byte at 368 starts the cipher length field and holds 16, the session key's length.
		assertEquals(16, skf[368]);
		assertArrayEquals(symkey, dev().doSM2DecryptWithDeviceKeyPair(holder, alderelUtils.toAns1EncodeWithSM2Cipher(c1c3c2)));
	}

	@Test
	void rsaKeyBlobRecoveredByCertificateHolder() throws Exception {
		alderelLocalStd local = (alderelLocalStd) dev();
		KeyPair holder = keyPair("RSA"), protectedKey = keyPair("RSA");
		byte[] holderCert = selfCert("RSA", holder, "{}");
		// Element 3 must decrypt to this inner PKCS#1 RSAPrivateKey, not to the PKCS#8 wrapper.
		// Element 1 holds the session key encrypted to the holder, and element 2 holds the X.509
		// public key.
		byte[] rsaPrivateKey = PrivateKeyInfo.getInstance(protectedKey.getPrivate().getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded();
		for (String alg : new String[] { "SM4", "DESede" }) {
			byte[] blob = local.genRSAEncEnvelopedKeyBlobWithCert(holderCert, alg, protectedKey.getPrivate().getEncoded(), protectedKey.getPublic().getEncoded());
			ASN1Sequence s = ASN1Sequence.getInstance(blob);
			assertEquals(alg.equals("SM4") ? "1.2.156.10197.1.104.1" : "1.2.840.113549.3.7", AlgorithmIdentifier.getInstance(s.getObjectAt(0)).getAlgorithm().getId());
			byte[] symkey = dev().doRSADecryptWithDeviceKeyPair(holder, bits(s, 1));
			// Session keys are 16 bytes for SM4 and 24 bytes for DESede.
			assertEquals(alg.equals("SM4") ? 16 : 24, symkey.length);
			assertArrayEquals(rsaPrivateKey, javasafeengine.doSymmetricAlgoWithAlgName(alg, false, symkey, bits(s, 3)), alg);
			assertArrayEquals(protectedKey.getPublic().getEncoded(), ((ASN1Encodable) s.getObjectAt(2)).toASN1Primitive().getEncoded());

			byte[] skf = alderelUtils.convertToSKFwithEncEnvelopedKeyBlob(blob);
			// The RSA SKF form is the encrypted session key followed directly by the encrypted
			// private key.
			assertArrayEquals(alderelUtils.mergeBytes(bits(s, 1), bits(s, 3)), skf, alg);
		}
		// a key parameter that is not a PKCS#8 sequence of three gives no blob
		assertNull(local.genRSAEncEnvelopedKeyBlobWithCert(holderCert, "SM4", protectedKey.getPublic().getEncoded(), protectedKey.getPublic().getEncoded()));
	}

	@Test
	void pfxImportLogsNoKeyContainer() throws Exception {
		alderelLocalStd local = (alderelLocalStd) dev();
		KeyPair sm2 = keyPair("SM2");
		byte[] pfx = local.generatePFX(sm2, selfCert("SM2", sm2, "{}"), "1234");
		// An appender on the class logger captures whatever the PFX export logs. It is detached in
		// finally so later tests do not write into it. The log must not contain the base64 of the
		// PFX as re-encoded by PKCS12PfxPdu.
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger(alderelLocalStd.class).addAppender(appender);
		try {
			assertNotNull(local.exportSM2KeyPairFromPFX(pfx, "1234"));
		} finally {
			Logger.getLogger(alderelLocalStd.class).removeAppender(appender);
		}
		assertFalse(log.toString().contains(javasafeengine.hex2b64(new PKCS12PfxPdu(pfx).getEncoded())));
	}

	@Test
	void sm4CbcKeyBlobCarriesA16ByteIv() throws Exception {
		alderelLocalStd local = (alderelLocalStd) dev();
		KeyPair holder = keyPair("RSA"), protectedKey = keyPair("RSA");
		byte[] rsaPrivateKey = PrivateKeyInfo.getInstance(protectedKey.getPrivate().getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded();
		String alg = "SM4/CBC/PKCS5Padding";
		byte[] blob = local.genRSAEncEnvelopedKeyBlobWithCert(selfCert("RSA", holder, "{}"), alg, protectedKey.getPrivate().getEncoded(), protectedKey.getPublic().getEncoded());
		assertNotNull(blob);
		ASN1Sequence s = ASN1Sequence.getInstance(blob);
		// With SM4/CBC, the algorithm parameters carry the IV as a 16-byte octet string, which is
		// needed to decrypt element 3.
		byte[] iv = ASN1OctetString.getInstance(AlgorithmIdentifier.getInstance(s.getObjectAt(0)).getParameters()).getOctets();
		assertEquals(16, iv.length);
		byte[] symkey = dev().doRSADecryptWithDeviceKeyPair(holder, bits(s, 1));
		assertArrayEquals(rsaPrivateKey, javasafeengine.doSymmetricAlgoWithAlgName(alg, iv, false, symkey, bits(s, 3)));
	}

	@Test
	void sm2RawPrivateKeyIs32BytesWhateverItsTopBits() {
		// One d has bit 255 set, and the other fits in 57 bits, so its 32-byte form starts with
		// many zero bytes. Both must come back as exactly 32 bytes, with the public key equal to
		// the uncompressed d·G.
		for (BigInteger d : new BigInteger[] { BigInteger.ONE.shiftLeft(255).add(BigInteger.TEN), new BigInteger("123456789abcdef", 16) }) {
			byte[] pub = GMNamedCurves.getByName("sm2p256v1").getG().multiply(d).normalize().getEncoded(false);
			Map raw = alderelLocalStd.exportKeyWithSM2KeyPair(alderelLocalStd.genSM2KeyPairWithGM(BigIntegers.asUnsignedByteArray(32, d), pub));
			assertArrayEquals(BigIntegers.asUnsignedByteArray(32, d), (byte[]) raw.get(alderelLocalStd.K_NAME_PRIKEY));
			assertArrayEquals(pub, (byte[]) raw.get(alderelLocalStd.K_NAME_PUBKEY));
		}
	}

	@Test
	void gbkTextToUtf8() throws Exception {
		String name = "买买提·艾力 αБ";
		// A mixed-script string must convert to the same UTF-8 bytes whether it is given as GBK
		// bytes or through the String overload.
		assertArrayEquals(name.getBytes("UTF-8"), alderelUtils.getUTF8BytesFromGBKString(name.getBytes("GBK")));
		assertArrayEquals(name.getBytes("UTF-8"), alderelUtils.getUTF8BytesFromGBKString(name));
	}
}
