/*
 * Exercises CRL and OCSP generation on the local device, using the key, certificate and context
 * helpers imported from LocalStdCertTest. CRLs come either from a JSON context alone or from a
 * context merged with a previous CRL file or a folder of earlier CRLs. OCSP answers are built for
 * requests made by the OCSP helper class. Each result is parsed with BouncyCastle and its
 * signature checked against the CA key.
 */
package com.alderel.cryptoDevice;

import static com.alderel.cryptoDevice.LocalStdCertTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alderel.safeengine.javasafeengine;
import com.alderel.safeengine.shcaOcsp;

/** Jobs 6 (CRLs) and 7 (OCSP responses). */
public class LocalStdCrlOcspTest {

	/**
	 * JUnit gives each test a fresh directory, so the CRL files written below do not collide
	 * between tests.
	 */
	@TempDir
	Path tmp;

	/** a CRL context revoking the given hex serials with reason 1 */
	static String crlCtx(String number, String... serials) {
		// Entries are joined by commas, and each one gets the same revocation time and reason 1;
		// for example, crlCtx("05", "1a2b", "3c4d") lists two entries.
		StringBuilder list = new StringBuilder();
		for (String sn : serials)
			list.append(list.length() == 0 ? "" : ",").append("{\"certSN\":\"" + sn + "\",\"revocationDate\":\"20240301000000\",\"reason\":1}");
		return "{\"thisUpdateDate\":\"20240401000000\",\"cRLNumber\":\"" + number + "\",\"nextUpdateDate\":\"20440401000000\",\"CRLlist\":[" + list + "]}";
	}

	static X509CRL crl(byte[] der) throws Exception {
		return (X509CRL) CertificateFactory.getInstance("X.509", new BouncyCastleProvider()).generateCRL(new ByteArrayInputStream(der));
	}

	static void assertRevoked(X509CRL crl, String... serials) {
		// Matching the count and finding each serial means the CRL revokes exactly these serials,
		// provided they are distinct. The JDK returns null from getRevokedCertificates when a CRL
		// has no entries, so at least one serial is expected.
		assertEquals(serials.length, crl.getRevokedCertificates().size());
		for (String sn : serials)
			assertNotNull(crl.getRevokedCertificate(new BigInteger(sn, 16)), sn);
	}

	@Test
	void crlsFromContextPreviousFileAndHistoryFolder() throws Exception {
		for (String alg : new String[] { "RSA", "SM2", "ECC" }) {
			KeyPair ca = keyPair(alg);
			byte[] caCert = selfCert(alg, ca, CA_STD);
			String ctx = crlCtx("05", "1a2b", "3c4d");
			byte[] der = alg.equals("RSA") ? dev().generateRSACrlWithDeviceKeyPair(ca, caCert, SHA256_RSA, ctx)
					: alg.equals("SM2") ? dev().generateSM2CrlWithDeviceKeyPair(ca, caCert, ctx)
					: dev().generateECCCrlWithDeviceKeyPair(ca, caCert, SHA256_ECDSA, ctx);
			X509CRL c = crl(der);
			c.verify(ca.getPublic(), "BC");
			assertRevoked(c, "1a2b", "3c4d");
			assertEquals(x509(caCert).getSubjectX500Principal(), c.getIssuerX500Principal());
			// Reason code 1 in the context must read back as keyCompromise.
			assertEquals(java.security.cert.CRLReason.KEY_COMPROMISE, c.getRevokedCertificate(new BigInteger("1a2b", 16)).getRevocationReason());
			assertNotNull(c.getNextUpdate());
			// The previous-file and history-folder variants run only for RSA and SM2.
			if (alg.equals("ECC"))
				continue;

			// The previous file holds the first CRL, which revokes 1a2b and 3c4d. The folder holds
			// that CRL plus one numbered 06 that revokes 5e6f.
			Path prev = tmp.resolve(alg + "-prev.crl"), folder = Files.createDirectories(tmp.resolve(alg + "-history"));
			Files.write(prev, der);
			Files.write(folder.resolve("a.crl"), der);
			Files.write(folder.resolve("b.crl"), alg.equals("RSA") ? dev().generateRSACrlWithDeviceKeyPair(ca, caCert, SHA256_RSA, crlCtx("06", "5e6f"))
					: dev().generateSM2CrlWithDeviceKeyPair(ca, caCert, crlCtx("06", "5e6f")));
			String next = crlCtx("07", "7081");
			X509CRL fromPrev = crl(alg.equals("RSA") ? dev().generateRSACrlWithDeviceKeyPairByPreviousCrlPath(ca, caCert, SHA256_RSA, next, prev.toString())
					: dev().generateSM2CrlWithDeviceKeyPairByPreviousCrlPath(ca, caCert, next, prev.toString()));
			X509CRL fromFolder = crl(alg.equals("RSA") ? dev().generateRSACrlWithDeviceKeyPairByHistoryCrlFolder(ca, caCert, SHA256_RSA, next, folder.toString())
					: dev().generateSM2CrlWithDeviceKeyPairByHistoryCrlFolder(ca, caCert, next, folder.toString()));
			fromPrev.verify(ca.getPublic(), "BC");
			fromFolder.verify(ca.getPublic(), "BC");
			// Both variants keep the context's own serial and add the earlier ones: three serials
			// in all from the previous file, four from the folder's two CRLs.
			assertRevoked(fromPrev, "7081", "1a2b", "3c4d");
			assertRevoked(fromFolder, "7081", "1a2b", "3c4d", "5e6f");
		}
	}

	static String ocspCtx(String certStatus, byte[] responderCert) {
		// The responder certificate goes in as base64, and certStatus is pasted in as raw JSON.
		return "{\"certs\":[\"" + javasafeengine.hex2b64(responderCert) + "\"],\"response\":{\"thisUpdate\":\"20240401000000\","
				+ "\"nextUpdate\":\"20440401000000\",\"certStatus\":" + certStatus + "}}";
	}

	@Test
	void ocspResponsesGoodAndRevoked() throws Exception {
		for (String alg : new String[] { "RSA", "SM2", "ECC" }) {
			// The user is always an RSA key issued by the CA under test, so only the responder
			// side changes with alg.
			KeyPair ca = keyPair(alg), user = keyPair("RSA");
			byte[] caCert = selfCert(alg, ca, CA_STD);
			byte[] userCert = dev().generateRSACertWithDeviceKeyPair(user, null, caCert, SHA256_RSA, certCtx("3344", "ocsp user", "{}"));
			byte[] req = shcaOcsp.genOcspRequest(userCert, caCert);
			String good = ocspCtx("{\"status\":0}", caCert);
			String revoked = ocspCtx("{\"status\":1,\"revokedInfo\":{\"revocationDate\":\"20240301000000\",\"reason\":1}}", caCert);
			// ctx == good compares references; this works because ctx iterates over the same two
			// String objects.
			for (String ctx : new String[] { good, revoked }) {
				byte[] res = alg.equals("RSA") ? dev().generateRSAocspWithDeviceKeyPair(ca, caCert, req, SHA256_RSA, ctx)
						: alg.equals("SM2") ? dev().generateSM2ocspWithDeviceKeyPair(ca, caCert, req, ctx)
						: dev().generateECCocspWithDeviceKeyPair(ca, caCert, req, SHA256_ECDSA, ctx);
				JSONObject j = new JSONObject(shcaOcsp.getJSONofOCSPresponse(res));
				assertEquals(0, j.getInt("resCode"));
				// The revoked answer carries a fixed non-zero certCode, while resCode stays 0 for
				// both answers.
				assertEquals(ctx == good ? 0 : -2113666975, j.getInt("certCode"), alg);

				BasicOCSPResp basic = (BasicOCSPResp) new OCSPResp(res).getResponseObject();
				assertTrue(basic.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(ca.getPublic())), alg);
				SingleResp single = basic.getResponses()[0];
				// The single response's CertID must hash to the CA certificate and carry the user
				// serial 3344.
				assertTrue(single.getCertID().matchesIssuer(new JcaX509CertificateHolder(x509(caCert)), new JcaDigestCalculatorProviderBuilder().build()));
				assertEquals(new BigInteger("3344", 16), single.getCertID().getSerialNumber());
				if (ctx == revoked)
					assertEquals(1, ((RevokedStatus) single.getCertStatus()).getRevocationReason());
			}
		}
	}

	@Test
	void ocspWithoutResponseSectionAnswersItsStatusOnly() {
		KeyPair ca = keyPair("RSA");
		byte[] caCert = selfCert("RSA", ca, CA_STD);
		byte[] req = shcaOcsp.genOcspRequest(caCert, caCert);
		// A context holding only responseStatus yields an answer with just that status, which
		// reads back as resCode 6.
		byte[] res = dev().generateRSAocspWithDeviceKeyPair(ca, caCert, req, SHA256_RSA, "{\"responseStatus\":6}");
		assertEquals(6, new JSONObject(shcaOcsp.getJSONofOCSPresponse(res)).getInt("resCode"));
	}

	@Test
	void crlIssuerIsTheCaSubjectAsEncoded() throws Exception {
		KeyPair ca = keyPair("RSA");
		// An extra inc_country attribute is inserted at the front of the subject DN. The CRL
		// issuer must then equal the CA subject byte for byte, not merely as an equal name.
		String ctx = certCtx("0102", "Alderel RSA", CA_STD).replace("\"subjectDN\":{", "\"subjectDN\":{\"inc_country\":\"CN\",");
		byte[] caCert = dev().generateRSACertWithDeviceKeyPair(ca, null, SHA256_RSA, ctx);
		X509CRL c = crl(dev().generateRSACrlWithDeviceKeyPair(ca, caCert, SHA256_RSA, crlCtx("05", "1a2b")));
		assertArrayEquals(x509(caCert).getSubjectX500Principal().getEncoded(), c.getIssuerX500Principal().getEncoded());
	}

	@Test
	void crlNumberReadUnsigned() throws Exception {
		KeyPair ca = keyPair("RSA");
		byte[] caCert = selfCert("RSA", ca, CA_STD);
		for (String number : new String[] { "80", "0005" }) {
			// CRL number 80 has its top bit set and must read as 128, not -128; 0005 must read as
			// 5 despite its leading zeros.
			X509CRL c = crl(dev().generateRSACrlWithDeviceKeyPair(ca, caCert, SHA256_RSA, crlCtx(number, "1a2b")));
			assertEquals(new BigInteger(number, 16), org.bouncycastle.asn1.ASN1Integer.getInstance(
					org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils.parseExtensionValue(c.getExtensionValue("2.5.29.20"))).getValue(), number);
			assertRevoked(c, "1a2b");
		}
	}

	@Test
	void crlContextOrPreviousCrlErrorGivesNoCrl() {
		KeyPair ca = keyPair("RSA");
		byte[] caCert = selfCert("RSA", ca, CA_STD);
		// Renaming nextUpdateDate makes the context invalid, and the device returns null; a
		// previous CRL path that does not exist also gives null.
		assertNull(dev().generateRSACrlWithDeviceKeyPair(ca, caCert, SHA256_RSA, crlCtx("05", "1a2b").replace("\"nextUpdateDate\"", "\"next\"")));
		assertNull(dev().generateRSACrlWithDeviceKeyPairByPreviousCrlPath(ca, caCert, SHA256_RSA, crlCtx("06", "3c4d"), tmp.resolve("missing.crl").toString()));
	}
}
