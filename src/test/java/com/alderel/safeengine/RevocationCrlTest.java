/*
 * Drives verifyCertificateWithCertChain in mode 1 against CRLs from a local HTTP server and an
 * in-memory LDAP directory, and checks the on-disk CRL cache. The CA, both servers and a snapshot
 * of the cache folder are built once before all tests. Each test stores CRL bodies in files or
 * publishes them in LDAP, then issues certificates pointing at them. Teardown stops the servers
 * and deletes only the cache entries missing from the snapshot.
 */
package com.alderel.safeengine;

import static com.alderel.safeengine.RevocationPki.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/** verifyCertificateWithCertChain(chain, cert, 1) with CRLs over HTTP and LDAP, and the CRL cache. */
class RevocationCrlTest {
	static RevocationPki pki;
	/**
	 * Path-to-body map that the HTTP handler reads on each request, so a test can add, swap or
	 * remove a CRL between calls.
	 */
	static final Map<String, byte[]> files = new ConcurrentHashMap<>();
	static HttpServer http;
	static InMemoryDirectoryServer ldap;
	static Set<String> cacheBefore;
	final javasafeengine jse = javasafeengine.getInstance();

	@BeforeAll
	static void start() throws Exception {
		pki = new RevocationPki();
		http = serve(files);
		ldap = ldap();
		cacheBefore = cacheFiles();
	}

	@AfterAll
	static void stop() {
		http.stop(0);
		ldap.shutDown(true);
		cleanCache(cacheBefore);
	}

	@Test
	void httpCrlGivesGoodAndRevokedAndIsCachedForNextTime() throws Exception {
		String goodSn = serial(), revokedSn = serial();
		String goodUrl = url(http, "/" + RUN + "/Good.crl"), revokedUrl = url(http, "/" + RUN + "/revoked.crl");
		files.put("/" + RUN + "/Good.crl", pki.crl(-1, 24, revokedSn));
		files.put("/" + RUN + "/revoked.crl", pki.crl(-1, 24, revokedSn));
		byte[] good = pki.issue(goodSn, crlPoints(goodUrl));

		assertEquals(0, jse.verifyCertificateWithCertChain(pki.chain, good, 1));
		// The good result writes the fetched CRL, byte for byte, to the file that cacheFile names
		// for that URL.
		assertArrayEquals(files.get("/" + RUN + "/Good.crl"), Files.readAllBytes(cacheFile(goodUrl).toPath()));
		files.remove("/" + RUN + "/Good.crl");
		// The server now answers 404, so this second 0 comes from the cached copy.
		assertEquals(0, jse.verifyCertificateWithCertChain(pki.chain, good, 1));

		assertEquals(-2113667050, jse.verifyCertificateWithCertChain(pki.chain, pki.issue(revokedSn, crlPoints(revokedUrl)), 1));
		// No cache file is expected for the point whose CRL revoked the certificate.
		assertFalse(cacheFile(revokedUrl).exists());
	}

	@Test
	void ldapCrlPointRewrittenByUrlSettingGivesGoodAndRevoked() throws Exception {
		String goodSn = serial(), revokedSn = serial();
		String goodPoint = ldapPoint("good"), revokedPoint = ldapPoint("revoked");
		publish(ldap, goodPoint, pki.crl(-1, 24, revokedSn));
		publish(ldap, revokedPoint, pki.crl(-1, 24, revokedSn));

		assertEquals(0, jse.verifyCertificateWithCertChain(pki.chain, pki.issue(goodSn, crlPoints(goodPoint)), 1));
		assertEquals(-2113667050, jse.verifyCertificateWithCertChain(pki.chain, pki.issue(revokedSn, crlPoints(revokedPoint)), 1));
	}

	@Test
	void crlOutsideItsWindowOrNotFetchedGivesNoCrlCode() throws Exception {
		// stale ran from 48 to 24 hours ago, future starts in 2 hours, and missing.crl gets a 404;
		// each must give -2113667049.
		files.put("/" + RUN + "/stale.crl", pki.crl(-48, -24));
		files.put("/" + RUN + "/future.crl", pki.crl(2, 24));
		for (String path : new String[] { "/stale.crl", "/future.crl", "/missing.crl" })
			assertEquals(-2113667049, jse.verifyCertificateWithCertChain(pki.chain,
					pki.issue(serial(), crlPoints(url(http, "/" + RUN + path))), 1), path);
	}

	@Test
	void crlNotFromTheCertificatesIssuerGivesNoCrlCode() throws Exception {
		String window = "{\"thisUpdateDate\":\"" + date(-HOUR) + "\",\"nextUpdateDate\":\"" + date(24 * HOUR) + "\",\"cRLNumber\":\"01\",\"CRLlist\":[]}";
		byte[] otherCa = DEVICE.generateRSACertWithDeviceKeyPair(pki.userKey, null, null, 65540, certContext(serial(), "Other Test CA", ""));
		files.put("/" + RUN + "/other.crl", DEVICE.generateRSACrlWithDeviceKeyPair(pki.userKey, otherCa, 65540, window));
		assertEquals(-2113667049, jse.verifyCertificateWithCertChain(pki.chain, pki.issue(serial(), crlPoints(url(http, "/" + RUN + "/other.crl"))), 1));

		// forged names the real CA as issuer but is signed with userKey.
		files.put("/" + RUN + "/forged.crl", DEVICE.generateRSACrlWithDeviceKeyPair(pki.userKey, pki.caCert, 65540, window));
		byte[] cert = pki.issue(serial(), crlPoints(url(http, "/" + RUN + "/forged.crl")));
		assertEquals(-2113667049, jse.verifyCertificateWithCertChain(pki.chain, cert, 1));
		// The same certificate passes once that URL serves a CRL signed by caKey, so the refused
		// CRL was not reused.
		files.put("/" + RUN + "/forged.crl", pki.crl(-1, 24));
		assertEquals(0, jse.verifyCertificateWithCertChain(pki.chain, cert, 1));
	}

	@Test
	void crlServerThatNeverAnswersGivesNoCrlCode() throws Exception {
		// The socket is bound but never accepts, so connections queue with no answer; the
		// preemptive 30-second limit fails the test if the engine waits longer.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			byte[] cert = pki.issue(serial(), crlPoints("http://127.0.0.1:" + silent.getLocalPort() + "/" + RUN + "/silent.crl"));
			assertEquals(-2113667049, assertTimeoutPreemptively(Duration.ofSeconds(30), () -> jse.verifyCertificateWithCertChain(pki.chain, cert, 1)));
		}
	}

	@Test
	void certificateWithoutCrlPointsGivesErrorCode() {
		assertEquals(-1, jse.verifyCertificateWithCertChain(pki.chain,
				pki.issue(serial(), "\"keyUsage\":{\"isCritical\":true,\"value\":[\"digitalSignature\"]}"), 1));
	}
}
