package com.alderel.test;

import static org.junit.jupiter.api.Assertions.*;

import com.alderel.safeengine.javasafeengine;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CRLEntryHolder;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

/** Drives the console tool as a user would: a fresh JVM per run, each answer typed after its prompt. */
class AppTest {

    private static Process start(String... jvmArgs) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        if (System.getProperty("java.security.properties") != null)
            cmd.add("-Djava.security.properties=" + System.getProperty("java.security.properties"));
        for (String a : jvmArgs) cmd.add(a);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("com.alderel.test.App");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread watchdog = new Thread(() -> {
            try { if (!p.waitFor(240, TimeUnit.SECONDS)) p.destroyForcibly(); } catch (InterruptedException e) { p.destroyForcibly(); }
        });
        watchdog.setDaemon(true);
        watchdog.start();
        return p;
    }

    /** Types one answer after each prompt ("Please enter ...:"), returns everything printed until the program ends. */
    static String run(String... answers) throws Exception {
        return run(new String[0], answers);
    }

    static String run(String[] jvmArgs, String... answers) throws Exception {
        Process p = start(jvmArgs);
        Reader r = new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8);
        OutputStream w = p.getOutputStream();
        StringBuilder out = new StringBuilder();
        char[] buf = new char[8192];
        int n, prompts = 0, sent = 0;
        while ((n = r.read(buf)) > 0) {
            out.append(buf, 0, n);
            for (int i = out.indexOf("Please enter"); i >= 0; i = out.indexOf("Please enter", i + 1)) prompts++;
            for (; sent < answers.length && sent < prompts; sent++) {
                w.write((answers[sent] + "\n").getBytes());
                w.flush();
            }
            prompts = 0;
        }
        assertTrue(p.waitFor(10, TimeUnit.SECONDS));
        assertEquals(answers.length, sent, out.toString());
        return out.toString();
    }

    static byte[] printed(String out, String label) {
        Matcher m = Pattern.compile("(?m)^" + Pattern.quote(label) + "([A-Za-z0-9+/=]+)$").matcher(out);
        assertTrue(m.find(), label + " not printed:\n" + out);
        return Base64.decode(m.group(1));
    }

    /** Parses a granted time-stamp response from the makeTimeStamp.txt policy, named after the signer subject of the safeengine/makeCert*.txt context. */
    static TimeStampToken grantedToken(byte[] resp) throws Exception {
        TimeStampResponse tsr = new TimeStampResponse(resp);
        assertEquals(0, tsr.getStatus(), tsr.getStatusString());
        TimeStampToken tok = tsr.getTimeStampToken();
        assertEquals("1.2.156.112570.1.1", tok.getTimeStampInfo().getPolicy().getId());
        assertTrue(tok.getTimeStampInfo().getTsa().getName().toString().contains("O=Alderel,CN=Alderel"));
        assertTrue(Math.abs(System.currentTimeMillis() - tok.getTimeStampInfo().getGenTime().getTime()) < 600000);
        return tok;
    }

    static final byte[] SM3_HELLO = javasafeengine.digestMessage("HelloWorld".getBytes(), "SM3");

    @Test
    void item01LocalTimeStamps() throws Exception {
        String out = run("1", "1", "0", "0");
        grantedToken(printed(out, "[OK]SM2_TS:"));
        TimeStampToken rsa = grantedToken(printed(out, "RSA_TS:"));
        assertArrayEquals(SM3_HELLO, rsa.getTimeStampInfo().getMessageImprintDigest());
    }

    @Test
    void item01SwxaTimeStampAndEnvelope() throws Exception {
        String out = run("1", "2", "0", "0");
        assertArrayEquals(SM3_HELLO, grantedToken(printed(out, "TS:")).getTimeStampInfo().getMessageImprintDigest());
        assertTrue(out.contains("\nMSG:ACME\n"), out);
    }

    @Test
    void item01DatechTimeStamps() throws Exception {
        String out = run("1", "3", "0", "0");
        assertArrayEquals(SM3_HELLO, grantedToken(printed(out, "TS:")).getTimeStampInfo().getMessageImprintDigest());
        TimeStampToken rsa = grantedToken(printed(out, "TS_4096:"));
        assertArrayEquals(SM3_HELLO, rsa.getTimeStampInfo().getMessageImprintDigest());
    }

    @Test
    void wrongChoiceInTimeStampMenuPrintsWrongChoice() throws Exception {
        String out = run("1", "9", "0", "0");
        assertTrue(out.contains("Wrong Choice."), out);
        assertFalse(out.contains("TS:"), out);
    }

    @Test
    void item02SignsPkcs7ThatVerifies() throws Exception {
        byte[] p7 = printed(run("2", "0"), "P7:");
        assertEquals(0, javasafeengine.verifySignatureWithPKCS7(p7, "HelloWorld".getBytes()));
        assertEquals(-1, javasafeengine.verifySignatureWithPKCS7(p7, "HelloWorlD".getBytes()));
    }

    @Test
    void item03IssuesCertificateForTheCsrKey() throws Exception {
        String out = run("3", "0");
        X509CertificateHolder cert = new X509CertificateHolder(printed(out, "sm2Cert:"));
        assertArrayEquals(printed(out, "PUBKEY:"), cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
        assertEquals("C=CN,O=Alderel,CN=Alderel Time Stamp", cert.getSubject().toString());
    }

    @Test
    void item04CrlListsTheRevokedSerial() throws Exception {
        X509CRLHolder crl = new X509CRLHolder(printed(run("4", "0"), "CRL:"));
        assertEquals("C=CN,O=Alderel,CN=Alderel Time Stamp GB", crl.getIssuer().toString());
        assertNotNull(crl.getExtension(Extension.authorityKeyIdentifier));
        X509CRLEntryHolder entry = crl.getRevokedCertificate(new BigInteger("1A2B3C4D5E6F7081", 16));
        assertEquals(CRLReason.keyCompromise, CRLReason.getInstance(entry.getExtensions().getExtensionParsedValue(Extension.reasonCode)).getValue().intValue());
        assertEquals(1, crl.getRevokedCertificates().size());
    }

    @Test
    void item05PrivateKeyBlobs() throws Exception {
        String out = run("5", "0");
        ASN1Sequence sm2 = ASN1Sequence.getInstance(printed(out, "SM2:"));
        assertEquals(new ASN1ObjectIdentifier("1.2.156.10197.1.104.1"), ASN1Sequence.getInstance(sm2.getObjectAt(0)).getObjectAt(0));
        byte[] point = DERBitString.getInstance(sm2.getObjectAt(2)).getBytes();
        assertEquals(65, point.length);
        assertEquals(32, DERBitString.getInstance(sm2.getObjectAt(3)).getBytes().length);
        String skf = Hex.toHexString(printed(out, "SM2_SKF:"));
        assertTrue(skf.contains(Hex.toHexString(point, 1, 32)));

        ASN1Sequence rsa = ASN1Sequence.getInstance(printed(out, "RSA:"));
        assertEquals(512, DERBitString.getInstance(rsa.getObjectAt(1)).getBytes().length);
        RSAPublicKey pub = RSAPublicKey.getInstance(SubjectPublicKeyInfo.getInstance(rsa.getObjectAt(2)).parsePublicKey());
        assertEquals(2048, pub.getModulus().bitLength());
        assertTrue(printed(out, "RSA_SKF:").length > 0);
    }

    @Test
    void item06ChecksBothPairsAndComesBack(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        Path hosts = Files.writeString(dir.resolve("hosts"), "127.0.0.1 ocsp3.sheca.com\n");
        String out = run(new String[] {"-Djdk.net.hosts.file=" + hosts}, "6", "0");
        assertEquals(2, out.split("\nOCSP:-2113667046\n", -1).length - 1, out);
        assertEquals(2, out.split("\nOCSP_REQ:", -1).length - 1, out);
    }

    @Test
    void item97And98ThreadTestsRunAllRounds() throws Exception {
        String out = run("97", "98", "0");
        assertEquals(40, out.split("次数:500\n", -1).length - 1, out);
        assertEquals(20, out.split("\n3DES_TPS:", -1).length - 1);
        assertEquals(20, out.split("\nSM4_TPS:", -1).length - 1);
    }

    @Test
    void item07StartsTheFourTimeStampLoops() throws Exception {
        Process p = start();
        try {
            p.getOutputStream().write("7\n".getBytes());
            p.getOutputStream().flush();
            java.io.BufferedReader r = new java.io.BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            java.util.Set<String> loops = new java.util.HashSet<>();
            boolean localSm2 = false;
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
            for (String line; (!localSm2 || loops.size() < 3) && System.nanoTime() < deadline && (line = r.readLine()) != null; ) {
                Matcher m = Pattern.compile("^(Thread-\\d+)\\[\\d+\\]:(.+)$").matcher(line);
                if (m.find()) {
                    grantedToken(Base64.decode(m.group(2)));
                    loops.add(m.group(1));
                } else if (line.startsWith("SM2_TSres:")) {
                    assertArrayEquals(javasafeengine.digestMessage("12345678".getBytes(), "SM3"),
                            grantedToken(Base64.decode(line.substring(10))).getTimeStampInfo().getMessageImprintDigest());
                    localSm2 = true;
                }
            }
            assertTrue(localSm2);
            assertEquals(3, loops.size());
        } finally {
            p.destroyForcibly();
        }
    }
}
