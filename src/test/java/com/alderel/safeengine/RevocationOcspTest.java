/*
 * Drives verifyCertificateWithCertChain in mode 8 against the responder URL in a certificate's
 * authorityInfoAccess. Each OcspResponder stub is started on demand with a signing key, a JSON
 * answer context and a CA CRL for revoked serials. Each stub is kept in responders so teardown
 * stops it. Certificates are issued with an AIA naming the stub's port, so one test can mix good,
 * revoked, wrongly signed, stale and unreachable answers.
 */
package com.alderel.safeengine;

import static com.alderel.safeengine.RevocationPki.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alderel.stubs.OcspResponder;
import com.sun.net.httpserver.HttpServer;

/** verifyCertificateWithCertChain(chain, cert, 8) through shcaOcsp.check and the responder in the AIA. */
class RevocationOcspTest {
	static RevocationPki pki;
	static final List<OcspResponder> responders = new ArrayList<>();
	final javasafeengine jse = javasafeengine.getInstance();

	@BeforeAll
	static void start() throws Exception {
		pki = new RevocationPki();
	}

	@AfterAll
	static void stop() {
		for (OcspResponder r : responders)
			r.stop();
	}

	/**
	 * Answer valid from an hour ago to a day ahead; certStatus is spliced in as raw JSON, such as
	 * {"status":0}.
	 */
	static String status(String certStatus) {
		return "{\"response\":{\"thisUpdate\":\"" + date(-HOUR) + "\",\"nextUpdate\":\"" + date(24 * HOUR) + "\",\"certStatus\":"
				+ certStatus + "}}";
	}

	/** A responder signing with key, answering from context and the CA's CRL that revokes the given serials. */
	static OcspResponder responder(KeyPair key, String context, String... revoked) throws Exception {
		// Started with port 0; callers read the actual port back with getPort.
		OcspResponder r = new OcspResponder(0, key, pki.caCert, pki.crl(-1, 24, revoked), context);
		r.start();
		responders.add(r);
		return r;
	}

	/** A certificate with the given serial whose AIA names the responder. */
	static byte[] certAnsweredBy(OcspResponder r, String serial) {
		return pki.issue(serial, aia("http://127.0.0.1:" + r.getPort() + "/ocsp"));
	}

	byte[] certAnsweredBy(KeyPair key, String context) throws Exception {
		return certAnsweredBy(responder(key, context), serial());
	}

	static String aia(String url) {
		// 1.3.6.1.5.5.7.48.1 is the OCSP access method, so the engine takes url as the responder.
		return "\"authorityInfoAccess\":{\"isCritical\":false,\"value\":[{\"oid\":\"1.3.6.1.5.5.7.48.1\",\"val\":\"" + url + "\"}]}";
	}

	@Test
	void oneResponderAnswersGoodAndRevokedFromTheCrl() throws Exception {
		String revokedSn = serial();
		OcspResponder r = responder(pki.caKey, status("{\"status\":0}"), revokedSn);
		assertEquals(0, jse.verifyCertificateWithCertChain(pki.chain, certAnsweredBy(r, serial()), 8));
		assertEquals(-2113666975, jse.verifyCertificateWithCertChain(pki.chain, certAnsweredBy(r, revokedSn), 8));
	}

	@Test
	void answerNotFromIssuerOrUnsuccessfulOrMissing() throws Exception {
		// An answer signed with userKey instead of the CA key, and an answer carrying only
		// responseStatus 6, both give -2113667042.
		assertEquals(-2113667042, jse.verifyCertificateWithCertChain(pki.chain, certAnsweredBy(pki.userKey, status("{\"status\":0}")), 8));
		assertEquals(-2113667042, jse.verifyCertificateWithCertChain(pki.chain, certAnsweredBy(pki.caKey, "{\"responseStatus\":6}"), 8));
		int closed;
		// Opening and closing a socket yields a local port with nothing listening, so the
		// connection is refused and the result is -2113667046.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		assertEquals(-2113667046, jse.verifyCertificateWithCertChain(pki.chain, pki.issue(serial(), aia("http://127.0.0.1:" + closed + "/")), 8));
		// A certificate with no AIA at all gives -2113667057.
		assertEquals(-2113667057, jse.verifyCertificateWithCertChain(pki.chain, pki.issue(serial(), "\"keyUsage\":{\"isCritical\":true,\"value\":[\"digitalSignature\"]}"), 8));
	}

	@Test
	void answerPastItsNextUpdateIsNotTaken() throws Exception {
		// nextUpdate is a day in the past and there is no certStatus; the answer is rejected with
		// -2113667042.
		String stale = "{\"response\":{\"thisUpdate\":\"" + date(-48 * HOUR) + "\",\"nextUpdate\":\"" + date(-24 * HOUR) + "\"}}";
		assertEquals(-2113667042, jse.verifyCertificateWithCertChain(pki.chain, certAnsweredBy(pki.caKey, stale), 8));
	}

	@Test
	void answerWithoutContentLengthIsRead() throws Exception {
		HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		chunked.createContext("/", exchange -> {
			byte[] response = DEVICE.generateRSAocspWithDeviceKeyPair(pki.caKey, pki.caCert, exchange.getRequestBody().readAllBytes(), 65540,
					status("{\"status\":0}"));
			// A response length of 0 makes the JDK server use chunked transfer encoding, so the
			// engine must read the body without a Content-Length.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(response);
			exchange.close();
		});
		chunked.start();
		try {
			assertEquals(0, jse.verifyCertificateWithCertChain(pki.chain, pki.issue(serial(), aia("http://127.0.0.1:" + chunked.getAddress().getPort() + "/ocsp")), 8));
		} finally {
			chunked.stop(0);
		}
	}
}
