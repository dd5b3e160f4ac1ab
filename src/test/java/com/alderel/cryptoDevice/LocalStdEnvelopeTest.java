/*
 * Checks that a PKCS#7 envelope the device makes for a certificate opens only with that
 * certificate's key pair. Also checks that the standard-envelope encode round-trips through each
 * of its three decode overloads.
 */
package com.alderel.cryptoDevice;

import static com.alderel.cryptoDevice.LocalStdCertTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.junit.jupiter.api.Test;

import com.alderel.safeengine.javasafeengine;

/** PKCS#7 envelopes and the ALDEREL-standard RSA envelope. */
public class LocalStdEnvelopeTest {

	static final byte[] DATA = "sealed for the certificate holder only".getBytes();

	@Test
	void pkcs7EnvelopesRoundTrip() throws Exception {
		KeyPair rsa = keyPair("RSA"), sm2 = keyPair("SM2");
		byte[] rsaCert = selfCert("RSA", rsa, "{}"), sm2Cert = selfCert("SM2", sm2, "{}");
		// Indexed by cipher id: 1, 2 and 8 map to DES-CBC, triple-DES-CBC and AES-128-CBC, and the
		// other slots are never read.
		String[] cmsAlg = { null, CMSAlgorithm.DES_CBC.getId(), CMSAlgorithm.DES_EDE3_CBC.getId(), null, null, null, null, null, CMSAlgorithm.AES128_CBC.getId() };
		for (int id : new int[] { 1, 2, 8 }) {
			byte[] env = dev().encodePKCS7EnveloperByDevice(rsaCert, DATA, id);
			assertEquals(cmsAlg[id], new CMSEnvelopedData(env).getEncryptionAlgOID(), "id " + id);
			assertArrayEquals(DATA, dev().decodePKCS7EnveloperWithDeviceKeyPair(rsa, env), "id " + id);
			// Opening with a freshly made RSA pair returns null rather than throwing.
			assertNull(dev().decodePKCS7EnveloperWithDeviceKeyPair(keyPair("RSA"), env));
		}
		byte[] env = dev().encodePKCS7EnveloperByDevice(sm2Cert, DATA, 1025);
		assertArrayEquals(DATA, dev().decodePKCS7EnveloperWithDeviceKeyPair(sm2, env));
		assertNull(dev().decodePKCS7EnveloperWithDeviceKeyPair(keyPair("SM2"), env));
		assertNull(dev().encodePKCS7EnveloperByDevice(rsaCert, DATA, 257));
	}

	@Test
	void alderelStandardEnvelopeOpensWithEachOverload() {
		// The cast requires the LocalCrypto device to be the local-standard class.
		alderelLocalStd local = (alderelLocalStd) dev();
		KeyPair rsa = keyPair("RSA");
		byte[] env = local.encodeRSAEnveloperByALDERELStandard(DATA, selfCert("RSA", rsa, "{}"));
		// The key is given as a KeyPair, as a PrivateKey with 256, or as its PKCS#8 encoding
		// passed through hex2b64 with 256; every call passes the same trailing 6.
		assertArrayEquals(DATA, local.decodeRSAEnveloperByALDERELStandard(rsa, env, 6));
		assertArrayEquals(DATA, local.decodeRSAEnveloperByALDERELStandard(rsa.getPrivate(), 256, env, 6));
		assertArrayEquals(DATA, local.decodeRSAEnveloperByALDERELStandard(javasafeengine.hex2b64(rsa.getPrivate().getEncoded()), 256, env, 6));
		assertNull(local.decodeRSAEnveloperByALDERELStandard(keyPair("RSA"), env, 6));
	}
}
