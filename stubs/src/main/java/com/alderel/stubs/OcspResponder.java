/*
 * Stand-in for the CA's OCSP responder that shcaOcsp.check posts to (the URL in a certificate's
 * AIA, e.g. http://ocsp3.sheca.com/ocsp/...). It takes POST application/ocsp-request and answers
 * 200 with a DER OCSPResponse and a Content-Length. Each answer is built by the project's own
 * alderelLocalStd.generate{RSA,SM2,ECC}ocspWithDeviceKeyPair from the signing key, the issuer
 * certificate and the OCSP context (notes/pki-test.md §3.4) it is given.
 * Start: OcspResponder <key.p8 (PKCS#8 DER of the issuer key)> <issuer.cer> <context.json> [port, default 8088]
 */
package com.alderel.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import com.alderel.cryptoDevice.alderelCryptoDevice;
import com.alderel.cryptoDevice.alderelCryptoDeviceFactory;
import com.alderel.safeengine.javasafeengine;
import com.sun.net.httpserver.HttpServer;

public class OcspResponder {
	public static final int DEFAULT_PORT = 8088;

	private final HttpServer server;

	public OcspResponder(int port, final KeyPair keyPair, final byte[] issuerCert, final String context) throws IOException {
		final alderelCryptoDevice device = alderelCryptoDeviceFactory.getInstance("LocalCrypto");
		final X509Certificate issuer = (X509Certificate) javasafeengine.getCertificateFromBuffer(issuerCert);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] request = exchange.getRequestBody().readAllBytes();
			byte[] response;
			if ("RSA".equals(keyPair.getPrivate().getAlgorithm()))
				response = device.generateRSAocspWithDeviceKeyPair(keyPair, issuerCert, request, 65540, context);
			else if ("1.2.156.10197.1.501".equals(issuer.getSigAlgOID()))
				response = device.generateSM2ocspWithDeviceKeyPair(keyPair, issuerCert, request, context);
			else
				response = device.generateECCocspWithDeviceKeyPair(keyPair, issuerCert, request, 524292, context);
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
		String context = new String(Files.readAllBytes(Paths.get(args[2])), "UTF-8");
		int port = args.length > 3 ? Integer.parseInt(args[3]) : DEFAULT_PORT;
		OcspResponder responder = new OcspResponder(port, new KeyPair(issuer.getPublicKey(), key), cert, context);
		responder.start();
		System.out.println("OCSP responder on http://127.0.0.1:" + responder.getPort() + "/");
	}
}
