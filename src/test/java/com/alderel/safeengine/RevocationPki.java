/*
 * Builds a throwaway RSA CA with the LocalCrypto device and issues user certificates and CRLs from
 * JSON contexts. It also supplies the HTTP file server, the LDAP directory and the cache-folder
 * helpers that the revocation tests share. Construction makes both key pairs, issues the CA
 * certificate from caKey and wraps it alone as a PKCS7 chain; issue and crl then sign with caKey.
 * Names carry RUN, so one run's URLs, LDAP entries and cache files do not clash with earlier ones.
 */
package com.alderel.safeengine;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.bouncycastle.util.encoders.Base64;

import com.alderel.cryptoDevice.alderelCryptoDevice;
import com.alderel.cryptoDevice.alderelCryptoDeviceFactory;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.RDN;

/** A CA, its certificates and CRLs made with the project's LocalCrypto device, and the servers the revocation tests start. */
final class RevocationPki {
	static final alderelCryptoDevice DEVICE = alderelCryptoDeviceFactory.getInstance("LocalCrypto");
	/** LDAP port and base of `URL` in alderel.properties. */
	static final int LDAP_PORT = 1389;
	static final String LDAP_BASE = "ou=crl,o=alderel.com";
	static final long HOUR = 3600000L;
	/**
	 * Hex of System.nanoTime, fixed once per JVM and put into paths and LDAP names so each run
	 * gets fresh ones.
	 */
	static final String RUN = Long.toHexString(System.nanoTime());
	private static final Random RANDOM = new Random();

	final KeyPair caKey = DEVICE.genRSAKeyPairFromCryptoDevice(0, 2048);
	final KeyPair userKey = DEVICE.genRSAKeyPairFromCryptoDevice(0, 2048);
	final byte[] caCert;
	/**
	 * PKCS7 encoding of a cert path holding only caCert, the chain the engine verifies against.
	 */
	final byte[] chain;

	RevocationPki() throws Exception {
		caCert = DEVICE.generateRSACertWithDeviceKeyPair(caKey, null, null, 65540, certContext(serial(), "Revocation Test CA",
				"\"basicConstraints\":{\"isCritical\":true,\"value\":{\"isCA\":true}},"
						+ "\"keyUsage\":{\"isCritical\":true,\"value\":[\"keyCertSign\",\"cRLSign\"]}"));
		chain = CertificateFactory.getInstance("X.509").generateCertPath(Collections.singletonList(x509(caCert))).getEncoded("PKCS7");
	}

	/** A user certificate issued by the CA; standard holds the extension members of the "standard" section. */
	byte[] issue(String serial, String standard) {
		return DEVICE.generateRSACertWithDeviceKeyPair(caKey, userKey.getPublic().getEncoded(), caCert, 65540,
				certContext(serial, "Revocation Test User " + serial, standard));
	}

	/** A CRL valid from now+fromHours to now+toHours, revoking the given serials. */
	byte[] crl(long fromHours, long toHours, String... revoked) {
		StringBuilder list = new StringBuilder();
		// Entries are comma-joined, and each revoked serial gets a revocation date two hours ago.
		// With no serials the list is empty.
		for (String sn : revoked)
			list.append(list.length() == 0 ? "" : ",").append("{\"certSN\":\"").append(sn).append("\",\"revocationDate\":\"")
					.append(date(-2 * HOUR)).append("\",\"reason\":1}");
		// Example: crl(-1, 24) is valid from an hour ago to a day ahead, while crl(-48, -24) ended
		// yesterday. The CRL number is a fresh serial.
		return DEVICE.generateRSACrlWithDeviceKeyPair(caKey, caCert, 65540, "{\"thisUpdateDate\":\"" + date(fromHours * HOUR)
				+ "\",\"nextUpdateDate\":\"" + date(toHours * HOUR) + "\",\"cRLNumber\":\"" + serial() + "\",\"CRLlist\":[" + list + "]}");
	}

	static String certContext(String serial, String cn, String standard) {
		// Valid from a day ago to ten days ahead; the same DN is written as both subject and
		// issuer.
		return "{\"basic\":{\"serialnumber\":\"" + serial + "\",\"notbefore\":\"" + date(-24 * HOUR) + "\",\"notafter\":\""
				+ date(240 * HOUR) + "\",\"subjectDN\":{\"C\":\"CN\",\"O\":\"Alderel\",\"CN\":\"" + cn
				+ "\"},\"issuerDN\":{\"C\":\"CN\",\"O\":\"Alderel\",\"CN\":\"" + cn + "\"}},\"standard\":{" + standard + "}}";
	}

	static String crlPoints(String... urls) {
		// Example: crlPoints(a, b) gives value ["a","b"].
		return "\"crlDistributionPoints\":{\"isCritical\":false,\"value\":[\"" + String.join("\",\"", urls) + "\"]}";
	}

	static String serial() {
		// The first part is 0x10 to 0x6F, always two hex digits. OR-ing in the sign bit makes the
		// second part always 16 digits, so every serial has 18 digits and starts with 1 to 6.
		return Integer.toHexString(0x10 + RANDOM.nextInt(0x60)) + Long.toHexString(RANDOM.nextLong() | Long.MIN_VALUE);
	}

	static String date(long offsetMillis) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + offsetMillis));
	}

	static X509Certificate x509(byte[] cert) {
		return (X509Certificate) javasafeengine.getCertificateFromBuffer(cert);
	}

	/** Static file server for CRLs: path -> body, 404 for anything else. */
	static HttpServer serve(final Map<String, byte[]> files) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// Length -1 sends the 404 with no body; a found body is sent with its exact length.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static InMemoryDirectoryServer ldap() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=alderel.com");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", LDAP_PORT));
		// A null schema turns off schema checks, so the cRLDistributionPoint entries that publish
		// adds are accepted.
		config.setSchema(null);
		InMemoryDirectoryServer ds = new InMemoryDirectoryServer(config);
		// The base and ou=crl entries must exist before publish can add children under them.
		ds.add("dn: o=alderel.com", "objectClass: organization", "o: alderel.com");
		ds.add("dn: " + LDAP_BASE, "objectClass: organizationalUnit", "ou: crl");
		ds.startListening();
		return ds;
	}

	/** Publishes a CRL under the name the LDAP checkers look up for an ldap:// point outside /didms/. */
	static void publish(InMemoryDirectoryServer ds, String ldapPoint, byte[] crl) throws Exception {
		// The lowercased point is Base64-encoded and + and / are dropped, leaving letters, digits
		// and any = padding.
		String cn = new String(Base64.encode(ldapPoint.toLowerCase().getBytes())).replace("+", "").replace("/", "");
		Entry entry = new Entry(new DN(new RDN("cn", cn), new DN(LDAP_BASE)));
		entry.addAttribute("objectClass", "cRLDistributionPoint");
		entry.addAttribute("cn", cn);
		entry.addAttribute("certificateRevocationList", crl);
		ds.add(entry);
	}

	static String ldapPoint(String name) {
		return "ldap://127.0.0.1:" + LDAP_PORT + "/cn=" + name + RUN + "," + LDAP_BASE;
	}

	static File cacheDir() {
		return new File(CertIsRevokeFromLocal.getLocalPath());
	}

	static Set<String> cacheFiles() {
		String[] names = cacheDir().list();
		// A missing folder lists as null and becomes an empty set.
		return names == null ? new HashSet<String>() : new HashSet<String>(Arrays.asList(names));
	}

	/** Removes the cache entries made since the snapshot. */
	static void cleanCache(Set<String> before) {
		for (String name : cacheFiles())
			if (!before.contains(name))
				new File(cacheDir(), name).delete();
	}

	static File cacheFile(String point) {
		// The file name is the hex SHA1 of the lowercased point plus .crl, the name the cache test
		// compares against.
		return new File(cacheDir(), alderelUtils.hex2ascii(javasafeengine.digestMessage(point.toLowerCase().getBytes(), "SHA1")) + ".crl");
	}
}
