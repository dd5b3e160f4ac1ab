/*
 * Calls CertIsRevokeFromLocal directly, with no server. A CRL is written into the cache with
 * saveCrl and then read back through getDPNs, fetchDPN and certIsRevoked. The cache folder is
 * snapshotted before the tests, and entries added since then are deleted afterwards.
 */
package com.alderel.safeengine;

import static com.alderel.safeengine.RevocationPki.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CertIsRevokeFromLocal saveCrl, fetchDPN, getLocalPath and main. */
class RevocationLocalCacheTest {
	static RevocationPki pki;
	static Set<String> cacheBefore;

	@BeforeAll
	static void start() throws Exception {
		pki = new RevocationPki();
		cacheBefore = cacheFiles();
	}

	@AfterAll
	static void stop() {
		cleanCache(cacheBefore);
	}

	@Test
	void mainPrintsCacheFolderUnderHome() {
		String expected = new File(System.getenv("HOME"), "alderel_crl_cache").getAbsolutePath();
		assertEquals(expected, CertIsRevokeFromLocal.getLocalPath());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			CertIsRevokeFromLocal.main(new String[0]);
		} finally {
			// Restored in finally, so a throwing main cannot leave System.out redirected for later
			// tests.
			System.setOut(out);
		}
		// main prints the path with no trailing newline, since the captured output must equal it
		// exactly.
		assertEquals(expected, printed.toString());
	}

	@Test
	void savedCrlIsFetchedAndChecked() throws Exception {
		String goodSn = serial(), revokedSn = serial();
		String point = "http://127.0.0.1/" + RUN + "/Local.crl";
		byte[] crl = pki.crl(-1, 24, revokedSn);
		CertIsRevokeFromLocal.saveCrl(point, crl);
		CertIsRevokeFromLocal local = new CertIsRevokeFromLocal();
		byte[] good = pki.issue(goodSn, crlPoints(point));

		String[] names = local.getDPNs(x509(good));
		assertEquals(1, names.length);
		assertArrayEquals(crl, local.fetchDPN(names[0]));
		// Here a good certificate yields 1, unlike the 0 that verifyCertificateWithCertChain
		// returns.
		assertEquals(1, local.certIsRevoked(x509(good), x509(pki.caCert)));
		assertEquals(-2113667050, local.certIsRevoked(x509(pki.issue(revokedSn, crlPoints(point))), x509(pki.caCert)));
	}

	@Test
	void nothingCachedOrNoCrlPoint() throws Exception {
		CertIsRevokeFromLocal local = new CertIsRevokeFromLocal();
		assertNull(local.fetchDPN("not-cached-" + RUN + ".crl"));
		// With nothing saved for none.crl the result is -2113667049, even with a null issuer; with
		// no CRL point at all it is -1.
		assertEquals(-2113667049, local.certIsRevoked(x509(pki.issue(serial(), crlPoints("http://127.0.0.1/" + RUN + "/none.crl"))), null));
		assertEquals(-1, local.certIsRevoked(x509(pki.issue(serial(), "\"keyUsage\":{\"isCritical\":true,\"value\":[\"digitalSignature\"]}")), null));
	}
}
