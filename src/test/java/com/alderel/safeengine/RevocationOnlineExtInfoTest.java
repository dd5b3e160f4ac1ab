/*
 * Checks getCertExtInfo's online lookup and its fallback extension. A CagExtService stub on port
 * 8090 serves values keyed by GEXTVAL from a JSON file written to a temporary folder. A
 * certificate carrying both 1.2.156.112570.11.206 and 1.2.156.112570.11.205 gets the online value.
 * One with only 205 is not answered.
 */
package com.alderel.safeengine;

import static com.alderel.safeengine.RevocationPki.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alderel.stubs.CagExtService;

/** getCertExtInfo's online fallback through cagURL (port 8090 in alderel.properties) and the 1.2.156.10260.4.1.5 fallback. */
class RevocationOnlineExtInfoTest {
	/**
	 * Built from RUN, so each run uses its own key into the stub's data.
	 */
	static final String GEXTVAL = "G" + RUN;
	static RevocationPki pki;
	static CagExtService service;

	@BeforeAll
	static void start(@TempDir File dir) throws Exception {
		pki = new RevocationPki();
		File data = new File(dir, "extvals.json");
		// Maps GEXTVAL to one OID and value; any other OID is absent, which is why the 4.1.2
		// lookup below returns null.
		Files.write(data.toPath(), ("{\"" + GEXTVAL + "\":{\"1.2.156.10260.4.1.1\":\"ID310101 online\"}}").getBytes("UTF-8"));
		service = new CagExtService(8090, data);
		service.start();
	}

	@AfterAll
	static void stop() {
		service.stop();
	}

	/** A certificate carrying the given custom extensions (PrintableString values), made by the project's cert builder. */
	static java.security.cert.X509Certificate customCert(String customValues) {
		String ctx = certContext(serial(), "Ext Test User", "\"keyUsage\":{\"isCritical\":true,\"value\":[\"digitalSignature\"]}");
		// Drops the context's closing brace and appends custom before closing it again, so custom
		// sits beside basic and standard at the top level.
		ctx = ctx.substring(0, ctx.length() - 1) + ",\"custom\":{\"isCritical\":false,\"value\":[" + customValues + "]}}";
		return x509(DEVICE.generateRSACertWithDeviceKeyPair(pki.caKey, pki.userKey.getPublic().getEncoded(), pki.caCert, 65540, ctx));
	}

	static String ext(String oid, String val) {
		return "{\"oid\":\"" + oid + "\",\"val\":\"" + val + "\"}";
	}

	@Test
	void missingExtensionIsAskedOnline() {
		java.security.cert.X509Certificate cert = customCert(ext("1.2.156.112570.11.206", "1") + "," + ext("1.2.156.112570.11.205", GEXTVAL));
		assertEquals("ID310101 online", javasafeengine.getCertExtInfo("1.2.156.10260.4.1.1", cert));
		// Neither 4.1.2 nor 4.1.5 is in the stub's data or in the certificate, so both are null.
		assertNull(javasafeengine.getCertExtInfo("1.2.156.10260.4.1.2", cert));
		assertNull(javasafeengine.getCertExtInfo("1.2.156.10260.4.1.5", cert));
	}

	@Test
	void unmarkedCertificateIsNotAskedAndFallsBackTo8888_148() throws Exception {
		// Only 205 is present, without the 206 mark, so no online answer comes back for 4.1.1.
		assertNull(javasafeengine.getCertExtInfo("1.2.156.10260.4.1.1", customCert(ext("1.2.156.112570.11.205", GEXTVAL))));

		String ctx = certContext(serial(), "Ext Test User", "\"keyUsage\":{\"isCritical\":true,\"value\":[\"digitalSignature\"]}");
		X509v3CertificateBuilder builder = alderelX509v3CertBuilder.genX509v3CertificateBuilder(ctx, pki.caKey.getPublic(), pki.userKey.getPublic(), pki.caCert);
		// Extension 1.2.156.1.8888 wraps an Extensions holding 1.2.156.1.8888.148, whose octet
		// string getCertExtInfo returns for 4.1.5.
		builder.addExtension(new ASN1ObjectIdentifier("1.2.156.1.8888"), false, new Extensions(
				new Extension(new ASN1ObjectIdentifier("1.2.156.1.8888.148"), false, new DEROctetString("310101199001011234".getBytes()))));
		byte[] cert = builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(pki.caKey.getPrivate())).getEncoded();
		assertEquals("310101199001011234", javasafeengine.getCertExtInfo("1.2.156.10260.4.1.5", x509(cert)));
	}
}
