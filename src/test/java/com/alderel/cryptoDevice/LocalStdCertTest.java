/*
 * Tests the local device's CSR generation and its certificate generation from a JSON context, and
 * holds the helpers that the CRL, OCSP, envelope and key-store tests import statically. certCtx
 * builds contexts by string concatenation, and keyPair and selfCert get key pairs and self-signed
 * certificates from the device. Every DER blob the device produces is parsed back with the
 * BouncyCastle X.509 factory, so the assertions read standard certificate fields.
 */
package com.alderel.cryptoDevice;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.alderel.safeengine.javasafeengine;

/** Jobs 4 (CSRs) and 5 (certificates from a JSON context); also the shared helpers of the LocalStd tests. */
public class LocalStdCertTest {

	/**
	 * Signature algorithm identifiers handed unchanged to the device's RSA and ECC methods; the
	 * SM2 methods take none.
	 */
	static final int SHA256_RSA = 65540, SHA256_ECDSA = 524292;

	static alderelCryptoDevice dev() {
		return alderelCryptoDeviceFactory.getInstance("LocalCrypto");
	}

	/** a certificate context with the given serial, subject CN and "standard" section */
	static String certCtx(String sn, String cn, String standard) {
		// Values are pasted in without escaping, so sn and cn must not contain quotes. "standard"
		// is the last member, so the string ends with that section's brace and one more; tests
		// rely on this to append top-level sections with replaceFirst("}$", ...) or to cut the
		// section out with an exact replace.
		return "{\"basic\":{\"serialnumber\":\"" + sn + "\",\"notbefore\":\"20240101000000\",\"notafter\":\"20441231235959\","
				+ "\"subjectDN\":{\"C\":\"CN\",\"O\":\"Alderel\",\"CN\":\"" + cn + "\"},"
				+ "\"issuerDN\":{\"C\":\"CN\",\"O\":\"Alderel\",\"CN\":\"Alderel Test CA\"}},"
				+ "\"standard\":" + standard + "}";
	}

	static final String CA_STD = "{\"basicConstraints\":{\"isCritical\":true,\"value\":{\"isCA\":true}},"
			+ "\"keyUsage\":{\"isCritical\":true,\"value\":[\"keyCertSign\",\"cRLSign\",\"digitalSignature\"]}}";

	static final String TSA_STD = "{\"keyUsage\":{\"isCritical\":true,\"value\":[\"digitalSignature\",\"nonRepudiation\"]},"
			+ "\"extKeyUsage\":{\"isCritical\":true,\"value\":[\"TimeStamping\"]}}";

	/** self-signed certificate of kp made by the device; alg is "RSA", "SM2" or "ECC" */
	static byte[] selfCert(String alg, KeyPair kp, String std) {
		// A null issuer certificate makes the device sign with kp itself. Every certificate made
		// here has serial 0102, and any alg other than RSA or SM2 falls through to ECC.
		String ctx = certCtx("0102", "Alderel " + alg, std);
		if (alg.equals("RSA"))
			return dev().generateRSACertWithDeviceKeyPair(kp, null, SHA256_RSA, ctx);
		if (alg.equals("SM2"))
			return dev().generateSM2CertWithDeviceKeyPair(kp, null, ctx);
		return dev().generateECCCertWithDeviceKeyPair(kp, null, SHA256_ECDSA, ctx);
	}

	static KeyPair keyPair(String alg) {
		// Same fall-through as selfCert: anything but RSA or SM2 gives a 256-bit ECC pair, and the
		// leading 0 goes to every generator unchanged.
		if (alg.equals("RSA"))
			return dev().genRSAKeyPairFromCryptoDevice(0, 2048);
		if (alg.equals("SM2"))
			return dev().genSM2KeyPairFromCryptoDevice(0);
		return dev().genECCKeyPairFromCryptoDevice(0, 256);
	}

	static X509Certificate x509(byte[] der) throws Exception {
		// The BouncyCastle provider is passed explicitly so that SM2-signed certificates parse as
		// well as RSA and ECC ones.
		return (X509Certificate) CertificateFactory.getInstance("X.509", new BouncyCastleProvider())
				.generateCertificate(new ByteArrayInputStream(der));
	}

	@Test
	void csrsReadBack() throws Exception {
		KeyPair rsa = keyPair("RSA"), sm2 = keyPair("SM2"), ecc = keyPair("ECC");
		String dn = "C=CN,O=Alderel,CN=csr user";
		JSONObject j = new JSONObject(javasafeengine.getJSONStringOfP10FromCSR(dev().generateRSACsrWithDeviceKeyPair(rsa, SHA256_RSA, dn)));
		assertEquals(65536, j.getInt("ASYM_ALG_ID"));
		assertEquals(2048, j.getInt("KEYSIZE"));
		// For RSA and ECC, the PUBKEY field decodes to the full X.509 public-key encoding; for SM2
		// it matches the getSM2PublicKey form instead.
		assertArrayEquals(rsa.getPublic().getEncoded(), javasafeengine.b64tohex(j.getString("PUBKEY")));
		assertEquals("csr user", j.getString("CN"));

		j = new JSONObject(javasafeengine.getJSONStringOfP10FromCSR(dev().generateSM2CsrWithDeviceKeyPair(sm2, dn)));
		assertEquals(131328, j.getInt("ASYM_ALG_ID"));
		assertArrayEquals(javasafeengine.getSM2PublicKey(sm2.getPublic()), javasafeengine.b64tohex(j.getString("PUBKEY")));
		assertEquals("Alderel", j.getString("O"));

		j = new JSONObject(javasafeengine.getJSONStringOfP10FromCSR(dev().generateECCCsrWithDeviceKeyPair(ecc, SHA256_ECDSA, dn)));
		assertEquals(524288, j.getInt("ASYM_ALG_ID"));
		assertArrayEquals(ecc.getPublic().getEncoded(), javasafeengine.b64tohex(j.getString("PUBKEY")));
		assertEquals("CN", j.getString("C"));
	}

	@Test
	void everyExtensionSectionAndCustomOid() throws Exception {
		String std = "{\"basicConstraints\":{\"isCritical\":true,\"value\":{\"pathLenConstraint\":2}},"
				+ "\"keyUsage\":{\"isCritical\":true,\"value\":[\"digitalSignature\",\"keyCertSign\"]},"
				+ "\"extKeyUsage\":{\"isCritical\":false,\"value\":[\"ServerAuth\",\"ClientAuth\"]},"
				+ "\"crlDistributionPoints\":{\"isCritical\":false,\"value\":[\"http://127.0.0.1/ca.crl\"]},"
				+ "\"ocspNoCheck\":{},"
				+ "\"authorityInfoAccess\":{\"isCritical\":false,\"value\":[{\"oid\":\"1.3.6.1.5.5.7.48.1\",\"val\":\"http://127.0.0.1/ocsp\"}]},"
				+ "\"certPolicies\":{\"isCritical\":false,\"value\":[{\"policyIdentifier\":\"2.5.29.32.0\",\"policyQualifiers\":[{\"CPSuri\":\"http://127.0.0.1/cps\"}]}]},"
				+ "\"subjectAlternativeName\":{\"isCritical\":false,\"value\":[{\"type\":\"dnsName\",\"value\":\"a.example\"},{\"type\":\"email\",\"value\":\"a@example.com\"}]},"
				+ "\"poisonMark\":{\"oid\":\"1.3.6.1.4.1.11129.2.4.3\",\"isCritical\":true},"
				+ "\"SCTs\":{\"value\":\"BAMBAgM=\"}}";
		// replaceFirst swaps the context's final brace for the custom section plus a new brace.
		// This makes "custom" a top-level sibling of "basic" and "standard" rather than a member
		// of "standard".
		String ctx = certCtx("9a0b0c", "full", std).replaceFirst("}$",
				",\"custom\":{\"isCritical\":false,\"value\":[{\"oid\":\"1.2.156.10260.4.1.1\",\"val\":\"ID310101\"},{\"oid\":\"1.2.156.112570.11.205\",\"val\":\"abc 123\"}]}}");
		for (String alg : new String[] { "RSA", "SM2", "ECC" }) {
			KeyPair kp = keyPair(alg);
			byte[] der = alg.equals("RSA") ? dev().generateRSACertWithDeviceKeyPair(kp, null, SHA256_RSA, ctx)
					: alg.equals("SM2") ? dev().generateSM2CertWithDeviceKeyPair(kp, null, ctx)
					: dev().generateECCCertWithDeviceKeyPair(kp, null, SHA256_ECDSA, ctx);
			X509Certificate c = x509(der);
			c.verify(kp.getPublic(), "BC");
			// The context serial is hex, so 9a0b0c must read back as 10095372.
			assertEquals(new java.math.BigInteger("9a0b0c", 16), c.getSerialNumber(), alg);
			// getBasicConstraints returns -1 for a non-CA certificate, so expecting 2 means the
			// device marks the certificate as a CA even though the section only gives
			// pathLenConstraint.
			assertEquals(2, c.getBasicConstraints());
			// In the JDK keyUsage array, index 0 is digitalSignature, 5 is keyCertSign and 6 is
			// cRLSign, so both requested bits must be set and cRLSign clear.
			assertTrue(c.getKeyUsage()[0] && c.getKeyUsage()[5] && !c.getKeyUsage()[6]);
			assertEquals(Arrays.asList("1.3.6.1.5.5.7.3.1", "1.3.6.1.5.5.7.3.2"), c.getExtendedKeyUsage());
			assertEquals(2, c.getSubjectAlternativeNames().size());
			// getExtensionValue returns the DER-wrapped extension. Decoding it as ISO-8859-1 maps
			// each byte to one character, so the ASCII URL can be found without parsing the
			// structure.
			assertTrue(new String(c.getExtensionValue("2.5.29.31"), "ISO-8859-1").contains("http://127.0.0.1/ca.crl"));
			assertTrue(new String(c.getExtensionValue("1.3.6.1.5.5.7.1.1"), "ISO-8859-1").contains("http://127.0.0.1/ocsp"));
			assertTrue(new String(c.getExtensionValue("2.5.29.32"), "ISO-8859-1").contains("http://127.0.0.1/cps"));
			// OCSP no-check comes from its empty section, while the authority and subject key
			// identifiers appear without any section asking for them.
			for (String oid : new String[] { "1.3.6.1.5.5.7.48.1.5", "2.5.29.35", "2.5.29.14" })
				assertNotNull(c.getExtensionValue(oid), oid);
			assertTrue(c.getCriticalExtensionOIDs().contains("1.3.6.1.4.1.11129.2.4.3"));
			// fromByteArray strips the outer OCTET STRING that getExtensionValue adds. What
			// remains must itself be the DER octet string holding 1, 2, 3.
			assertArrayEquals(new DEROctetString(new byte[] { 1, 2, 3 }).getEncoded(),
					((DEROctetString) DEROctetString.fromByteArray(c.getExtensionValue("1.3.6.1.4.1.11129.2.4.2"))).getOctets());
			assertEquals("ID310101", javasafeengine.getCertExtInfo("1.2.156.10260.4.1.1", c));
			assertEquals("abc 123", javasafeengine.getCertExtInfo("1.2.156.112570.11.205", c));
		}
	}

	@Test
	void certsSignedByIssuerCert() throws Exception {
		// Each algorithm makes its own CA and self-signs it with CA_STD. The user certificate is
		// then issued through the overload that takes the subject public key and the issuer
		// certificate: SM2 passes the key in getSM2PublicKey form, RSA and ECC pass the X.509
		// encoding.
		for (String alg : new String[] { "RSA", "SM2", "ECC" }) {
			KeyPair ca = keyPair(alg), user = keyPair(alg);
			byte[] caCert = selfCert(alg, ca, CA_STD);
			String ctx = certCtx("77", "user " + alg, "{}");
			byte[] der = alg.equals("RSA") ? dev().generateRSACertWithDeviceKeyPair(ca, user.getPublic().getEncoded(), caCert, SHA256_RSA, ctx)
					: alg.equals("SM2") ? dev().generateSM2CertWithDeviceKeyPair(ca, javasafeengine.getSM2PublicKey(user.getPublic()), caCert, ctx)
					: dev().generateECCCertWithDeviceKeyPair(ca, user.getPublic().getEncoded(), caCert, SHA256_ECDSA, ctx);
			X509Certificate c = x509(der), issuer = x509(caCert);
			c.verify(ca.getPublic(), "BC");
			// The issuer name must equal the CA certificate's subject, whose CN differs from the
			// context's issuerDN, so the issuer certificate supplies the issuer name.
			assertEquals(issuer.getSubjectX500Principal(), c.getIssuerX500Principal(), alg);
			assertTrue(c.getSubjectX500Principal().getName().contains("CN=user " + alg));
			if (alg.equals("SM2"))
				assertArrayEquals(javasafeengine.getSM2PublicKey(user.getPublic()), javasafeengine.getSM2PublicKey(c.getPublicKey()));
			else
				assertArrayEquals(user.getPublic().getEncoded(), c.getPublicKey().getEncoded(), alg);
		}
	}

	@Test
	void concurrentCertsKeepTheirOwnContext() throws Exception {
		// Four threads share one ECC key pair, and each asks ten times for a certificate whose
		// context requests a single key usage. The usages array follows the JDK keyUsage bit
		// order, so thread t must see bit t set and the other three clear; this fails if contexts
		// leak between concurrent calls.
		KeyPair kp = keyPair("ECC");
		String[] usages = { "digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment" };
		java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(usages.length);
		java.util.List<java.util.concurrent.Future<?>> jobs = new java.util.ArrayList<>();
		for (int t = 0; t < usages.length; t++) {
			final int bit = t;
			String ctx = certCtx("0" + (t + 1), "thread " + t, "{\"keyUsage\":{\"isCritical\":true,\"value\":[\"" + usages[t] + "\"]}}");
			// The lambda returns null, which makes it a Callable that may throw the checked
			// exception from x509. Assertion failures surface from f.get() as ExecutionException.
			jobs.add(pool.submit(() -> {
				for (int i = 0; i < 10; i++) {
					X509Certificate c = x509(dev().generateECCCertWithDeviceKeyPair(kp, null, SHA256_ECDSA, ctx));
					boolean[] ku = c.getKeyUsage();
					for (int b = 0; b < usages.length; b++)
						assertEquals(b == bit, ku[b], "thread " + bit + " bit " + b);
				}
				return null;
			}));
		}
		pool.shutdown();
		for (java.util.concurrent.Future<?> f : jobs)
			f.get();
	}

	@Test
	void certWithoutStandardSectionKeepsKeyIdentifiers() throws Exception {
		KeyPair ca = keyPair("RSA");
		// The replace only matches because certCtx puts the empty standard section, with its
		// leading comma, right before the final brace.
		String ctx = certCtx("0103", "no standard", "{}").replace(",\"standard\":{}", "");
		X509Certificate c = x509(dev().generateRSACertWithDeviceKeyPair(ca, null, SHA256_RSA, ctx));
		assertNotNull(c.getExtensionValue("2.5.29.14"));
		assertNotNull(c.getExtensionValue("2.5.29.35"));
	}

	@Test
	void certContextErrorGivesNoCert() {
		KeyPair ca = keyPair("RSA");
		// The keyUsage section lacks isCritical, and the device answers with null rather than a
		// certificate without that extension.
		String ctx = certCtx("0104", "bad keyUsage", "{\"keyUsage\":{\"value\":[\"digitalSignature\"]}}");
		assertNull(dev().generateRSACertWithDeviceKeyPair(ca, null, SHA256_RSA, ctx));
	}
}
