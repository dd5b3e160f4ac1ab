package com.alderel.safeengine;

import static com.alderel.safeengine.RevocationPki.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/** verifyCert(cert, chain, cfg), cfg 1 (cache, LDAP, then URL) and cfg 5 (cache, then LDAP only); revoked is negative. */
class RevocationVerifyCertTest {
	static RevocationPki pki;
	static final Map<String, byte[]> files = new ConcurrentHashMap<>();
	static HttpServer http;
	static InMemoryDirectoryServer ldap;
	static Set<String> cacheBefore;
	final javasafeengine jse = new javasafeengine();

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

	/** A certificate with an LDAP and an HTTP CRL point; the CRL (revoking revokedSn) is published on the LDAP one, and on the HTTP one if onHttp. */
	byte[] certWithBothPoints(String name, String sn, boolean onHttp, String revokedSn) throws Exception {
		byte[] crl = pki.crl(-1, 24, revokedSn);
		publish(ldap, ldapPoint(name), crl);
		if (onHttp)
			files.put("/" + RUN + "/" + name + ".crl", crl);
		return pki.issue(sn, crlPoints(ldapPoint(name), url(http, "/" + RUN + "/" + name + ".crl")));
	}

	@Test
	void cfg1GoodAndRevoked() throws Exception {
		String revokedSn = serial();
		assertEquals(1, jse.verifyCert(x509(certWithBothPoints("vgood", serial(), true, revokedSn)), pki.chain, 1));
		assertEquals(-2113667050, jse.verifyCert(x509(certWithBothPoints("vrevoked", revokedSn, true, revokedSn)), pki.chain, 1));
	}

	@Test
	void cfg5AsksLdapOnly() throws Exception {
		String revokedSn = serial();
		byte[] good = certWithBothPoints("vldaponly", serial(), false, revokedSn);
		assertEquals(1, jse.verifyCert(good, pki.chain, 5));
		assertEquals(-2113667050, jse.verifyCert(certWithBothPoints("vldaprevoked", revokedSn, false, revokedSn), pki.chain, 5));
		// cfg 1 goes on to the URL point, which has no CRL
		assertEquals(-2113667049, jse.verifyCert(good, pki.chain, 1));
	}

	@Test
	void crlNotSignedByTheIssuerIsRefused() throws Exception {
		publish(ldap, ldapPoint("vforged"), new RevocationPki().crl(-1, 24));	// the same CA name, another key
		assertEquals(-2113667049, jse.verifyCert(pki.issue(serial(), crlPoints(ldapPoint("vforged"))), pki.chain, 5));
	}

	@Test
	void certWithoutCrlPointHasNoCrlToCheck() throws Exception {
		byte[] noPoint = pki.issue(serial(), "\"keyUsage\":{\"isCritical\":true,\"value\":[\"digitalSignature\"]}");
		assertEquals(-1, jse.verifyCert(noPoint, pki.chain, 1));
		assertEquals(-1, jse.verifyCert(noPoint, pki.chain, 5));
	}

	@Test
	void certNotFromChainFails() throws Exception {
		RevocationPki other = new RevocationPki();
		assertEquals(-1, jse.verifyCert(certWithBothPoints("vother", serial(), true, serial()), other.chain, 1));
	}
}
