package com.alderel.safeengine;

import static com.alderel.safeengine.RevocationPki.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alderel.stubs.OcspResponder;

/** Job 2: verifyCertificateWithCertChain(chain, cert, 8) through shcaOcsp.check and the responder in the AIA. */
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

	static String status(String certStatus) {
		return "{\"response\":{\"thisUpdate\":\"" + date(-HOUR) + "\",\"nextUpdate\":\"" + date(24 * HOUR) + "\",\"certStatus\":"
				+ certStatus + "}}";
	}

	/** A certificate whose AIA names a responder signing with key and answering from context. */
	byte[] certAnsweredBy(KeyPair key, String context) throws Exception {
		OcspResponder r = new OcspResponder(0, key, pki.caCert, context);
		r.start();
		responders.add(r);
		return pki.issue(serial(), aia("http://127.0.0.1:" + r.getPort() + "/ocsp"));
	}

	static String aia(String url) {
		return "\"authorityInfoAccess\":{\"isCritical\":false,\"value\":[{\"oid\":\"1.3.6.1.5.5.7.48.1\",\"val\":\"" + url + "\"}]}";
	}

	@Test
	void responderAnswersGoodRevokedAndUnknown() throws Exception {
		assertEquals(0, jse.verifyCertificateWithCertChain(pki.chain, certAnsweredBy(pki.caKey, status("{\"status\":0}")), 8));
		assertEquals(-2113666975, jse.verifyCertificateWithCertChain(pki.chain, certAnsweredBy(pki.caKey,
				status("{\"status\":1,\"revokedInfo\":{\"revocationDate\":\"" + date(-2 * HOUR) + "\",\"reason\":1}}")), 8));
		assertEquals(-2113667042, jse.verifyCertificateWithCertChain(pki.chain, certAnsweredBy(pki.caKey, status("{\"status\":2}")), 8));
	}

	@Test
	void answerNotFromIssuerOrUnsuccessfulOrMissing() throws Exception {
		assertEquals(-2113667042, jse.verifyCertificateWithCertChain(pki.chain, certAnsweredBy(pki.userKey, status("{\"status\":0}")), 8));
		assertEquals(-2113667042, jse.verifyCertificateWithCertChain(pki.chain, certAnsweredBy(pki.caKey, "{\"responseStatus\":6}"), 8));
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		assertEquals(-2113667046, jse.verifyCertificateWithCertChain(pki.chain, pki.issue(serial(), aia("http://127.0.0.1:" + closed + "/")), 8));
		assertEquals(-2113667057, jse.verifyCertificateWithCertChain(pki.chain, pki.issue(serial(), "\"keyUsage\":{\"isCritical\":true,\"value\":[\"digitalSignature\"]}"), 8));
	}
}
