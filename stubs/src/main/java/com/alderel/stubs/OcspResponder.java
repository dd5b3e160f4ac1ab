/*
 * Stand-in for the CA's OCSP responder that shcaOcsp.check posts to (the URL in a certificate's
 * AIA, e.g. http://ocsp3.sheca.com/ocsp/...). It takes POST application/ocsp-request and answers
 * 200 with a DER OCSPResponse and a Content-Length. Each answer is built by the project's own
 * alderelLocalStd.generate{RSA,SM2,ECC}ocspWithDeviceKeyPair from the signing key, the issuer
 * certificate and the OCSP context it is given. The context gives response.thisUpdate and
 * response.nextUpdate (yyyyMMddHHmmss) and, optionally, certs (base64, sent with the answer); its
 * response.certStatus is set for the serial asked: revoked (the entry's date and reason) when the
 * issuer's CRL lists it, else good.
 * Start: OcspResponder <key.p8 (PKCS#8 DER of the issuer key)> <issuer.cer> <issuer.crl (DER)> <context.json> [port, default 8088]
 */
package com.alderel.stubs;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;

import org.bouncycastle.cert.ocsp.OCSPReq;
import org.json.JSONObject;

import com.alderel.cryptoDevice.alderelCryptoDevice;
import com.alderel.cryptoDevice.alderelCryptoDeviceFactory;
import com.alderel.safeengine.alderelUtils;
import com.alderel.safeengine.javasafeengine;
import com.sun.net.httpserver.HttpServer;

public class OcspResponder {
	public static final int DEFAULT_PORT = 8088;

	private final HttpServer server;

	public OcspResponder(int port, final KeyPair keyPair, final byte[] issuerCert, byte[] issuerCrl, final String context) throws Exception {
		final alderelCryptoDevice device = alderelCryptoDeviceFactory.getInstance("LocalCrypto");
		final X509Certificate issuer = (X509Certificate) javasafeengine.getCertificateFromBuffer(issuerCert);
		final X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509", "BC").generateCRL(new ByteArrayInputStream(issuerCrl));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] request = exchange.getRequestBody().readAllBytes();
			byte[] response;
			JSONObject answer = new JSONObject(context);
			if (answer.has("response")) {
				// Only the first request in the list is looked up. An OCSP request may carry
				// several, and a standard responder answers each of them.
				BigInteger serial = new OCSPReq(request).getRequestList()[0].getCertID().getSerialNumber();
				X509CRLEntry entry = crl.getRevokedCertificate(serial);
				JSONObject certStatus = new JSONObject().put("status", entry == null ? 0 : 1);
				if (entry != null)
					certStatus.put("revokedInfo", new JSONObject()
							.put("revocationDate", new SimpleDateFormat("yyyyMMddHHmmss").format(entry.getRevocationDate()))
							.put("reason", entry.getRevocationReason() == null ? 0 : entry.getRevocationReason().ordinal()));
				answer.getJSONObject("response").put("certStatus", certStatus);
			}
			if ("RSA".equals(keyPair.getPrivate().getAlgorithm()))
				response = device.generateRSAocspWithDeviceKeyPair(keyPair, issuerCert, request, alderelUtils.K_SGD_SHA256_RSA, answer.toString());
			else if ("1.2.156.10197.1.501".equals(issuer.getSigAlgOID()))
				response = device.generateSM2ocspWithDeviceKeyPair(keyPair, issuerCert, request, answer.toString());
			else
				response = device.generateECCocspWithDeviceKeyPair(keyPair, issuerCert, request, alderelUtils.K_SGD_SHA256_ECDSA, answer.toString());
			if (response == null) {
				exchange.sendResponseHeaders(500, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
				exchange.sendResponseHeaders(200, response.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(response);
				}
			}
			exchange.close();
		});
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		byte[] cert = Files.readAllBytes(Paths.get(args[1]));
		X509Certificate issuer = (X509Certificate) javasafeengine.getCertificateFromBuffer(cert);
		PrivateKey key = KeyFactory.getInstance(issuer.getPublicKey().getAlgorithm(), "BC")
				.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get(args[0]))));
		byte[] crl = Files.readAllBytes(Paths.get(args[2]));
		String context = new String(Files.readAllBytes(Paths.get(args[3])), "UTF-8");
		int port = args.length > 4 ? Integer.parseInt(args[4]) : DEFAULT_PORT;
		OcspResponder responder = new OcspResponder(port, new KeyPair(issuer.getPublicKey(), key), cert, crl, context);
		responder.start();
		System.out.println("OCSP responder on http://127.0.0.1:" + responder.getPort() + "/");
	}
}
