package com.alderel.test;

import static org.junit.jupiter.api.Assertions.*;

import com.alderel.cryptoDevice.alderelCryptoDevice;
import com.alderel.cryptoDevice.alderelCryptoDeviceFactory;
import com.alderel.safeengine.alderelUtils;
import com.alderel.safeengine.javasafeengine;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server is started once for all tests, and each call to ask opens a fresh connection, so the
 * tests share no connection state.
 */
class MyWebSocketServerTest {

    static MyWebSocketServer server;
    static int port;
    static final String CTX = new String(alderelUtils.readBufferFromFilePath("safeengine/makeCert.txt"));
    static final alderelCryptoDevice LOCAL = alderelCryptoDeviceFactory.getInstance("LocalCrypto");

    @BeforeAll
    static void startServer() throws Exception {
        // Binding port 0 lets the system pick a free port. The socket is closed before the server
        // takes that port.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        server = new MyWebSocketServer(port);
        server.start();
        // start() returns before the server listens, so keep connecting until it accepts. That is
        // up to 102 tries 50 ms apart (about 5 s), after which the last error is thrown.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("localhost", port)) { break; } catch (Exception e) { if (i > 100) throw e; Thread.sleep(50); }
        }
    }

    @AfterAll
    static void stopServer() throws Exception {
        // Waits up to 1000 ms for open connections to close.
        server.stop(1000);
    }

    /** Sends each request on one connection and returns the answers in order. */
    static String[] ask(String... requests) throws Exception {
        // onMessage runs on the client's own thread. Only one request is in flight at a time, so
        // answers line up with requests.
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        WebSocketClient c = new WebSocketClient(new URI("ws://localhost:" + port)) {
            public void onOpen(ServerHandshake h) {}
            public void onMessage(String m) { answers.add(m); }
            public void onClose(int code, String reason, boolean remote) {}
            public void onError(Exception e) {}
        };
        // connectBlocking gives false on timeout, so a server that never answers the handshake
        // fails here.
        assertTrue(c.connectBlocking(10, TimeUnit.SECONDS));
        String[] out = new String[requests.length];
        for (int i = 0; i < requests.length; i++) {
            c.send(requests[i]);
            // poll gives null after 60 s, so a request with no answer shows as a null entry
            // instead of hanging the test.
            out[i] = answers.poll(60, TimeUnit.SECONDS);
        }
        c.closeBlocking();
        return out;
    }

    static JSONObject ask(JSONObject request) throws Exception {
        return new JSONObject(ask(request.toString())[0]);
    }

    @Test
    void type1IssuesCertificateForTheCsrKey() throws Exception {
        byte[] csr = LOCAL.generateSM2CsrWithDeviceKeyPair(LOCAL.genSM2KeyPairFromCryptoDevice(0), "C=CN,CN=ws user");
        JSONObject res = ask(new JSONObject().put("type", 1).put("csr", javasafeengine.hex2b64(csr)));
        assertEquals(0, res.getInt("code"));
        assertEquals(1, res.getInt("type"));
        X509CertificateHolder cert = new X509CertificateHolder(javasafeengine.b64tohex(res.getString("cert")));
        // Only the key comes from the request. The subject asserted below is not the CSR's
        // "C=CN,CN=ws user".
        assertArrayEquals(CertificationRequest.getInstance(csr).getCertificationRequestInfo().getSubjectPublicKeyInfo().getPublicKeyData().getBytes(),
                cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
        assertEquals("C=CN,O=Alderel,CN=Alderel Test", cert.getSubject().toString());
    }

    @Test
    void type102AnswersTheVersion() throws Exception {
        JSONObject res = ask(new JSONObject().put("type", 102));
        assertEquals(0, res.getInt("code"));
        assertEquals(javasafeengine.getVersion(), res.getString("data"));
    }

    @Test
    void type200SignsPkcs7WithTheDeviceKey() throws Exception {
        alderelCryptoDevice swxa = alderelCryptoDeviceFactory.getInstance("SwxaJCE");
        int idx = swxa.calcRSAsignIndexFromCryptoDevice(2);
        byte[] cert = swxa.generateRSACertWithDeviceKeyPair(swxa.genRSAKeyPairFromCryptoDevice(idx, 2048), null, 65538, CTX);
        byte[] raw = "WebSocket raw data".getBytes();
        JSONObject res = ask(new JSONObject().put("type", 200).put("raw", javasafeengine.hex2b64(raw)).put("cert", javasafeengine.hex2b64(cert))
                .put("provider", "SwxaJCE").put("index", idx).put("modLen", 2048));
        assertEquals(0, res.getInt("code"));
        byte[] p7 = javasafeengine.b64tohex(res.getString("data"));
        // 0 means the signature covers raw. Any other content must give -1.
        assertEquals(0, javasafeengine.verifySignatureWithPKCS7(p7, raw));
        assertEquals(-1, javasafeengine.verifySignatureWithPKCS7(p7, "other data".getBytes()));
        CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(raw), p7);
        // The first certificate in the signed data must be exactly the one sent in the request.
        assertArrayEquals(cert, ((X509CertificateHolder) sd.getCertificates().getMatches(null).iterator().next()).getEncoded());
    }

    @Test
    void type301VerifiesCertificateAgainstChain() throws Exception {
        KeyPair ca = LOCAL.genSM2KeyPairFromCryptoDevice(0);
        byte[] caCert = LOCAL.generateSM2CertWithDeviceKeyPair(ca, null, CTX);
        byte[] userPub = javasafeengine.getSM2PublicKey(LOCAL.genSM2KeyPairFromCryptoDevice(0).getPublic());
        byte[] user = LOCAL.generateSM2CertWithDeviceKeyPair(ca, userPub, CTX);
        byte[] stranger = LOCAL.generateSM2CertWithDeviceKeyPair(LOCAL.genSM2KeyPairFromCryptoDevice(0), userPub, CTX);
        // Both replace calls must match CTX text exactly. Otherwise this certificate keeps CTX's
        // dates and case 2 fails.
        byte[] expired = LOCAL.generateSM2CertWithDeviceKeyPair(ca, userPub,
                CTX.replace("\"notbefore\":\"20250101000000\"", "\"notbefore\":\"20190101000000\"").replace("20451231235959", "20200101000000"));
        CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
        // The chain holds only the CA certificate, as a PKCS7-encoded cert path in base64.
        String chain = javasafeengine.hex2b64(cf.generateCertPath(Arrays.asList((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(caCert)))).getEncoded("PKCS7"));

        // Cases are user, stranger, expired, and then the valid user certificate again under
        // chkMode 5, which must give a code of its own.
        int[] expect = {0, -2113667051, -2113667054, -2113666981};
        byte[][] certs = {user, stranger, expired, user};
        int[] modes = {0, 0, 0, 5};
        for (int i = 0; i < expect.length; i++) {
            JSONObject res = ask(new JSONObject().put("type", 301).put("cert", javasafeengine.hex2b64(certs[i])).put("certChain", chain).put("chkMode", modes[i]));
            assertEquals(expect[i], res.getInt("code"), "case " + i);
        }
    }

    @Test
    void badRequestsAnswerMinusOneAndServerKeepsServing() throws Exception {
        // One connection carries all requests, including an empty message. The last one shows the
        // connection and server still answer after every error.
        String[] res = ask("not json", "", "{}", "{\"type\":0}", "{\"type\":2}", "{\"type\":201}", "{\"type\":999}", "{\"type\":-1}",
                "{\"type\":1,\"csr\":\"AAAA\"}", "{\"type\":102}");
        // This is a string comparison: the error answer must be exactly {code:-1}, with the key
        // unquoted.
        for (int i = 0; i < res.length - 1; i++) assertEquals("{code:-1}", res[i], "request " + i);
        assertEquals(javasafeengine.getVersion(), new JSONObject(res[res.length - 1]).getString("data"));
    }
}
