/*
 * Runs the same device jobs against two devices obtained by provider name from
 * alderelCryptoDeviceFactory. The jobs are per-index key pairs, random bytes, symmetric round
 * trips, RSA and SM2 decryption, raw and PKCS#7 signatures, CSRs, certificates, CRLs, OCSP
 * responses, envelopes and time stamps. Parameterized tests run each job for both "SwxaJCE" and
 * "DatechCrypto"; plain tests cover jobs checked on one device only. The rsa, sm2 and ecc helpers
 * turn a logical index into a device index through the calc methods before fetching a key. The
 * cert, crl and csr helpers parse the output with Bouncy Castle and verify its signature. The JSON
 * contexts take their dates from the current clock, and the last test edits the JVM-wide provider
 * list, putting it back in a finally block.
 */
package com.alderel.cryptoDevice;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.alderel.safeengine.alderelUtils;
import com.alderel.safeengine.javasafeengine;

/** Swxa and Datech devices on their stand-in JCE providers (stubs/java.security): the jobs of issue 5. */
class SwxaDatechStdTest {
    /**
     * Algorithm ids passed to the device; the signature checks pair them with SHA256WithRSA and
     * SHA256WITHECDSA verification.
     */
    static final int SHA256_RSA = 65540, SHA256_ECDSA = 524292;
    /**
     * DATA is 49 bytes, three full 16-byte blocks plus one byte, so block ciphers must handle
     * several blocks and a partial one.
     */
    static final byte[] DATA = "device data longer than one SM4 block, 0123456789".getBytes();

    /**
     * Formats the current time shifted by whole days in the default time zone; offsetDays is a
     * long, so offsetDays * 86400000L is computed without int overflow, and t(-1) gives this
     * moment yesterday.
     */
    static String t(long offsetDays) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + offsetDays * 86400000L));
    }

    /**
     * Self-issued certificate context: serial 9a1b2c, which the RSA test checks, valid from
     * yesterday for 365 days, with digitalSignature and cRLSign so one certificate can sign both
     * data and CRLs, and the critical TimeStamping usage that Bouncy Castle's token validation
     * requires.
     */
    static final String CERT_CTX = "{\"basic\":{\"serialnumber\":\"9a1b2c\",\"notbefore\":\"" + t(-1) + "\",\"notafter\":\"" + t(365)
            + "\",\"subjectDN\":{\"C\":\"CN\",\"O\":\"Alderel\",\"CN\":\"Device TSA\"},\"issuerDN\":{\"C\":\"CN\",\"O\":\"Alderel\",\"CN\":\"Device TSA\"}},"
            + "\"standard\":{\"keyUsage\":{\"isCritical\":true,\"value\":[\"digitalSignature\",\"cRLSign\"]},"
            + "\"extKeyUsage\":{\"isCritical\":true,\"value\":[\"TimeStamping\"]}}}";
    /**
     * One revoked entry whose serial 9a0b0c0e crl() looks up, dated yesterday, with validity from
     * now to seven days ahead.
     */
    static final String CRL_CTX = "{\"thisUpdateDate\":\"" + t(0) + "\",\"nextUpdateDate\":\"" + t(7) + "\",\"cRLNumber\":\"05\","
            + "\"CRLlist\":[{\"certSN\":\"9a0b0c0e\",\"revocationDate\":\"" + t(-1) + "\",\"reason\":1}]}";
    /**
     * Serial 0c0d is what checkToken expects in every token.
     */
    static final String TS_CTX = "{\"policyAlgName\":\"1.2.3.4.5\",\"serialNumber\":\"0c0d\",\"isTSA\":1}";

    static alderelCryptoDevice dev(String name) {
        return alderelCryptoDeviceFactory.getInstance(name);
    }

    /**
     * The logical index goes through calcRSAsignIndexFromCryptoDevice, so tests that reuse a
     * logical index get the same device key.
     */
    static KeyPair rsa(alderelCryptoDevice d, int i) {
        return d.genRSAKeyPairFromCryptoDevice(d.calcRSAsignIndexFromCryptoDevice(i), 2048);
    }

    static KeyPair sm2(alderelCryptoDevice d, int i) {
        return d.genSM2KeyPairFromCryptoDevice(d.calcSM2signIndexFromCryptoDevice(i));
    }

    /**
     * ECC always uses logical index 1 and size 256, so each call reaches the same key.
     */
    static KeyPair ecc(alderelCryptoDevice d) {
        return d.genECCKeyPairFromCryptoDevice(d.calcECCsignIndexFromCryptoDevice(1), 256);
    }

    static X509Certificate cert(byte[] der, PublicKey signer) throws Exception {
        // Parsing then verifying with the signer's public key; passing the certificate's own key
        // checks that it is self-signed.
        X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509", "BC").generateCertificate(new ByteArrayInputStream(der));
        c.verify(signer, "BC");
        return c;
    }

    static X509CRL crl(byte[] der, PublicKey signer) throws Exception {
        X509CRL c = (X509CRL) CertificateFactory.getInstance("X.509", "BC").generateCRL(new ByteArrayInputStream(der));
        c.verify(signer, "BC");
        // The CRL must list the serial given in CRL_CTX, not only be correctly signed.
        assertNotNull(c.getRevokedCertificate(new BigInteger("9a0b0c0e", 16)));
        return c;
    }

    static void csr(byte[] der, PublicKey pub) throws Exception {
        PKCS10CertificationRequest req = new PKCS10CertificationRequest(der);
        assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(pub)));
        // The subject must keep the CN passed to the CSR methods.
        assertTrue(req.getSubject().toString().contains("CN=Req"));
    }

    @ParameterizedTest
    @ValueSource(strings = { "SwxaJCE", "DatechCrypto" })
    void keyPairsAreHeldPerIndex(String p) {
        alderelCryptoDevice d = dev(p);
        // Equal public keys for the same index show the device returns the stored pair each time,
        // while another index must give a different key.
        assertEquals(rsa(d, 1).getPublic(), rsa(d, 1).getPublic());
        assertNotEquals(rsa(d, 1).getPublic(), rsa(d, 2).getPublic());
        assertEquals(sm2(d, 1).getPublic(), sm2(d, 1).getPublic());
        assertNotEquals(sm2(d, 1).getPublic(), sm2(d, 2).getPublic());
    }

    @ParameterizedTest
    @ValueSource(strings = { "SwxaJCE", "DatechCrypto" })
    void randomBytesFillTheWholeBuffer(String p) {
        // A 2500-byte request checks that large buffers are filled.
        byte[] a = dev(p).genRandomBytesByDevice(0, 2500), b = dev(p).genRandomBytesByDevice(0, 2500);
        assertEquals(2500, a.length);
        assertFalse(Arrays.equals(a, b));
        // A zero last 100 bytes would mean the buffer was filled only partway, for example up to
        // some internal chunk size.
        assertFalse(Arrays.equals(new byte[100], Arrays.copyOfRange(a, 2400, 2500)));
    }

    @ParameterizedTest
    @ValueSource(strings = { "SwxaJCE", "DatechCrypto" })
    void symmetricRoundTripsForSm1Ssf33AndSoftwareSm4(String p) {
        alderelCryptoDevice d = dev(p);
        byte[] key = "0123456789abcdef".getBytes();
        for (int id : new int[] { 257, 513, 1025 }) {
            byte[] enc = d.doSymEncryptByDevice(DATA, id, key);
            // The start of the ciphertext must differ from the plaintext, so an id that passed
            // data through unchanged would fail before the round trip.
            assertFalse(Arrays.equals(DATA, Arrays.copyOf(enc, DATA.length)), "id " + id);
            assertArrayEquals(DATA, d.doSymDecryptByDevice(enc, id, key), "id " + id);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "SwxaJCE", "DatechCrypto" })
    void rsaAndSm2DecryptWithTheDeviceKey(String p) throws Exception {
        alderelCryptoDevice d = dev(p);
        KeyPair r = rsa(d, 3), s = sm2(d, 3);
        // The public key encrypts in software with PKCS#1 padding, so the device must decrypt with
        // the matching private key.
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        c.init(Cipher.ENCRYPT_MODE, r.getPublic());
        assertArrayEquals(DATA, d.doRSADecryptWithDeviceKeyPair(r, c.doFinal(DATA)));
        // javasafeengine's SM2 ciphertext is converted to its ASN.1 form first, the form the
        // device decrypt call is given.
        byte[] sm2Cipher = alderelUtils.toAns1EncodeWithSM2Cipher(javasafeengine.sm2Encrypt(DATA, s.getPublic()));
        assertArrayEquals(DATA, d.doSM2DecryptWithDeviceKeyPair(s, sm2Cipher));
    }

    @ParameterizedTest
    @ValueSource(strings = { "SwxaJCE", "DatechCrypto" })
    void rawSignaturesVerifyAndUnknownIdsSignNothing(String p) {
        alderelCryptoDevice d = dev(p);
        KeyPair r = rsa(d, 1), s = sm2(d, 1);
        assertEquals(0, javasafeengine.verifySignWithRSAPublicKey(r.getPublic(), DATA, d.doRSASignWithDeviceKeyPair(r, DATA, SHA256_RSA), "SHA256WithRSA"));
        // Id 65538 must give a signature that verifies as SHA1WithRSA.
        assertEquals(0, javasafeengine.verifySignWithRSAPublicKey(r.getPublic(), DATA, d.doRSASignWithDeviceKeyPair(r, DATA, 65538), "SHA1WithRSA"));
        assertEquals(0, javasafeengine.verifySignWithSM2PublicKey(s.getPublic(), DATA, d.doSM2SignWithDeviceKeyPair(s, DATA)));
        // Id 131329 yields null instead of a signature or an exception.
        assertNull(d.doRSASignWithDeviceKeyPair(r, DATA, 131329));
    }

    @ParameterizedTest
    @ValueSource(strings = { "SwxaJCE", "DatechCrypto" })
    void csrsCertificatesAndPkcs7SignaturesVerify(String p) throws Exception {
        alderelCryptoDevice d = dev(p);
        KeyPair r = rsa(d, 1), s = sm2(d, 1);
        csr(d.generateRSACsrWithDeviceKeyPair(r, SHA256_RSA, "CN=Req,O=Alderel"), r.getPublic());
        csr(d.generateSM2CsrWithDeviceKeyPair(s, "CN=Req,O=Alderel"), s.getPublic());
        // With a null issuer certificate the device signs the certificate with the pair's own key,
        // as the self-signed check in cert() confirms.
        byte[] rsaCert = d.generateRSACertWithDeviceKeyPair(r, null, SHA256_RSA, CERT_CTX);
        byte[] sm2Cert = d.generateSM2CertWithDeviceKeyPair(s, null, CERT_CTX);
        assertEquals(new BigInteger("9a1b2c", 16), cert(rsaCert, r.getPublic()).getSerialNumber());
        assertEquals("SHA256WITHRSA", cert(rsaCert, r.getPublic()).getSigAlgName());
        assertEquals("1.2.156.10197.1.501", cert(sm2Cert, s.getPublic()).getSigAlgOID());

        byte[] p7 = d.doRSAPKCS7signWithDeviceKeyPair(r, rsaCert, DATA, SHA256_RSA, true);
        assertEquals(0, javasafeengine.verifySignatureWithPKCS7(p7));
        assertArrayEquals(DATA, (byte[]) new CMSSignedData(p7).getSignedContent().getContent());
        // The SM2 PKCS#7 output goes through convertIdFromSM2toPKCS7 before the generic verifier
        // and CMSSignedData read it.
        byte[] sm2p7 = alderelUtils.convertIdFromSM2toPKCS7(d.doSM2PKCS7signWithDeviceKeyPair(s, sm2Cert, DATA, true));
        assertEquals(0, javasafeengine.verifySignatureWithPKCS7(sm2p7));
        assertArrayEquals(DATA, (byte[]) new CMSSignedData(sm2p7).getSignedContent().getContent());
    }

    /**
     * Builds an OCSP request for one serial under the given issuer certificate, using a SHA-1
     * CertificateID.
     */
    static byte[] ocspReq(byte[] issuerCert, BigInteger serial) throws Exception {
        return new OCSPReqBuilder().addRequest(new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                new X509CertificateHolder(issuerCert), serial)).build().getEncoded();
    }

    static void checkOcsp(byte[] res, PublicKey signer) throws Exception {
        BasicOCSPResp basic = (BasicOCSPResp) new OCSPResp(res).getResponseObject();
        assertTrue(basic.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(signer)));
        SingleResp one = basic.getResponses()[0];
        assertEquals(BigInteger.valueOf(77), one.getCertID().getSerialNumber());
        // In Bouncy Castle a null certificate status means good, which matches status 0 in the
        // context.
        assertNull(one.getCertStatus()); // good
        // The single embedded certificate comes from the context's certs array.
        assertEquals(1, basic.getCerts().length);
    }

    @ParameterizedTest
    @ValueSource(strings = { "SwxaJCE", "DatechCrypto" })
    void ocspResponsesAreSignedAndStatusOnlyWithoutBody(String p) throws Exception {
        alderelCryptoDevice d = dev(p);
        KeyPair r = rsa(d, 1), s = sm2(d, 1);
        byte[] rsaCert = d.generateRSACertWithDeviceKeyPair(r, null, SHA256_RSA, CERT_CTX);
        byte[] sm2Cert = d.generateSM2CertWithDeviceKeyPair(s, null, CERT_CTX);
        // The template's %s is filled with the Base64 certificate, and status 0 asks for a good
        // status.
        String ctx = "{\"certs\":[\"%s\"],\"response\":{\"thisUpdate\":\"" + t(0) + "\",\"nextUpdate\":\"" + t(1) + "\",\"certStatus\":{\"status\":0}}}";
        checkOcsp(d.generateRSAocspWithDeviceKeyPair(r, rsaCert, ocspReq(rsaCert, BigInteger.valueOf(77)), SHA256_RSA,
                String.format(ctx, Base64.getEncoder().encodeToString(rsaCert))), r.getPublic());
        checkOcsp(d.generateSM2ocspWithDeviceKeyPair(s, sm2Cert, ocspReq(sm2Cert, BigInteger.valueOf(77)),
                String.format(ctx, Base64.getEncoder().encodeToString(sm2Cert))), s.getPublic());
        // A context holding only responseStatus 6, the OCSP unauthorized code, must give a
        // response with that status and no body.
        OCSPResp unauthorized = new OCSPResp(d.generateRSAocspWithDeviceKeyPair(r, rsaCert, ocspReq(rsaCert, BigInteger.ONE), SHA256_RSA, "{\"responseStatus\":6}"));
        assertEquals(6, unauthorized.getStatus());
        assertNull(unauthorized.getResponseObject());
    }

    static TimeStampRequest tsReq() throws Exception {
        TimeStampRequestGenerator g = new TimeStampRequestGenerator();
        g.setCertReq(true);
        // A SHA-256 request with nonce 10 that also asks for the signer certificate.
        return g.generate(TSPAlgorithms.SHA256, MessageDigest.getInstance("SHA-256").digest(DATA), BigInteger.TEN);
    }

    /** Validates the token (signature, signer certificate, imprint) and returns it. */
    static TimeStampToken checkToken(TimeStampToken tok, TimeStampRequest req, byte[] cert, Date when) throws Exception {
        tok.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(new X509CertificateHolder(cert)));
        assertArrayEquals(req.getMessageImprintDigest(), tok.getTimeStampInfo().getMessageImprintDigest());
        // Times are compared in whole seconds, since the token may drop milliseconds; for example
        // 1000123 ms and 1000000 ms both give 1000.
        assertEquals(when.getTime() / 1000, tok.getTimeStampInfo().getGenTime().getTime() / 1000);
        assertEquals(new BigInteger("0c0d", 16), tok.getTimeStampInfo().getSerialNumber());
        return tok;
    }

    static TimeStampToken token(byte[] res, TimeStampRequest req) throws Exception {
        TimeStampResponse r = new TimeStampResponse(res);
        // validate throws unless the response matches the request, and the token is returned only
        // after that.
        r.validate(req);
        return r.getTimeStampToken();
    }

    @ParameterizedTest
    @ValueSource(strings = { "SwxaJCE", "DatechCrypto" })
    void timeStampResponsesValidate(String p) throws Exception {
        alderelCryptoDevice d = dev(p);
        KeyPair r = rsa(d, 1), s = sm2(d, 1);
        byte[] rsaCert = d.generateRSACertWithDeviceKeyPair(r, null, SHA256_RSA, CERT_CTX);
        byte[] sm2Cert = d.generateSM2CertWithDeviceKeyPair(s, null, CERT_CTX);
        TimeStampRequest req = tsReq();
        Date when = new Date();
        checkToken(token(d.genrateRSAtimeStampResWithDeviceKeyPair(r, req.getEncoded(), rsaCert, when, SHA256_RSA, TS_CTX), req), req, rsaCert, when);
        byte[] sm2Res = d.genrateSM2timeStampResWithDeviceKeyPair(s, req.getEncoded(), sm2Cert, when, TS_CTX);
        // The SM2 response's element 1 is the token; only Swxa's content type is pinned, as the
        // existing comment explains.
        ASN1Sequence token = (ASN1Sequence) ASN1Sequence.getInstance(sm2Res).getObjectAt(1);
        if (p.equals("SwxaJCE")) { // Swxa marks the token with the GM SignedData OID; Datech uses the RSA token generator
            assertEquals("1.2.156.10197.6.1.4.2.2", token.getObjectAt(0).toString());
        }
        // The explicitly tagged content of the token is the SignedData; wrapping it in a standard
        // signedData ContentInfo lets Bouncy Castle read either device's token whatever its outer
        // OID.
        Object signedData = ((ASN1TaggedObject) token.getObjectAt(1)).getObject();
        TimeStampToken tok = new TimeStampToken(new ContentInfo(PKCSObjectIdentifiers.signedData, (org.bouncycastle.asn1.ASN1Encodable) signedData));
        checkToken(tok, req, sm2Cert, when);
    }

    @Test
    void swxaEccJobsAndCrls() throws Exception {
        alderelCryptoDevice d = dev("SwxaJCE");
        KeyPair e = ecc(d), r = rsa(d, 1), s = sm2(d, 1);
        // ecc() always uses the same logical index, so a second call must return the same key.
        assertEquals(e.getPublic(), ecc(d).getPublic());
        assertEquals(0, javasafeengine.verifySignWithECCPublicKey(e.getPublic(), DATA, d.doECCSignWithDeviceKeyPair(e, DATA, SHA256_ECDSA), "SHA256WITHECDSA"));
        csr(d.generateECCCsrWithDeviceKeyPair(e, SHA256_ECDSA, "CN=Req,O=Alderel"), e.getPublic());
        byte[] eccCert = d.generateECCCertWithDeviceKeyPair(e, null, SHA256_ECDSA, CERT_CTX);
        assertEquals("SHA256WITHECDSA", cert(eccCert, e.getPublic()).getSigAlgName());
        assertEquals(0, javasafeengine.verifySignatureWithPKCS7(d.doECCPKCS7signWithDeviceKeyPair(e, eccCert, DATA, SHA256_ECDSA, true)));
        String ctx = "{\"certs\":[\"" + Base64.getEncoder().encodeToString(eccCert) + "\"],\"response\":{\"thisUpdate\":\"" + t(0) + "\",\"nextUpdate\":\"" + t(1) + "\",\"certStatus\":{\"status\":0}}}";
        checkOcsp(d.generateECCocspWithDeviceKeyPair(e, eccCert, ocspReq(eccCert, BigInteger.valueOf(77)), SHA256_ECDSA, ctx), e.getPublic());

        // CRLs under all three algorithms must verify with the issuing key and list the revoked
        // serial.
        crl(d.generateECCCrlWithDeviceKeyPair(e, eccCert, SHA256_ECDSA, CRL_CTX), e.getPublic());
        crl(d.generateRSACrlWithDeviceKeyPair(r, d.generateRSACertWithDeviceKeyPair(r, null, SHA256_RSA, CERT_CTX), SHA256_RSA, CRL_CTX), r.getPublic());
        crl(d.generateSM2CrlWithDeviceKeyPair(s, d.generateSM2CertWithDeviceKeyPair(s, null, CERT_CTX), CRL_CTX), s.getPublic());
    }

    @Test
    void swxaEnvelopesRoundTripSm2AndRsa() {
        alderelCryptoDevice d = dev("SwxaJCE");
        KeyPair r = rsa(d, 2), s = sm2(d, 2);
        byte[] sm2Cert = d.generateSM2CertWithDeviceKeyPair(s, null, CERT_CTX);
        byte[] rsaCert = d.generateRSACertWithDeviceKeyPair(r, null, SHA256_RSA, CERT_CTX);
        // An envelope made for the SM2 certificate with id 1025 must open with the matching device
        // key pair.
        assertArrayEquals(DATA, d.decodePKCS7EnveloperWithDeviceKeyPair(s, d.encodePKCS7EnveloperByDevice(sm2Cert, DATA, 1025)));
        assertArrayEquals(DATA, d.decodePKCS7EnveloperWithDeviceKeyPair(r, d.encodePKCS7EnveloperByDevice(rsaCert, DATA, 2)));
        // Id 257 with an RSA recipient yields null rather than an envelope.
        assertNull(d.encodePKCS7EnveloperByDevice(rsaCert, DATA, 257));
    }

    @Test
    void datechCrlsRebuiltAndEnvelopes() throws Exception {
        // Casting to alderelDatechStd reaches the rebuild and cached-signer methods that only the
        // Datech class has.
        alderelDatechStd d = (alderelDatechStd) dev("DatechCrypto");
        KeyPair r = rsa(d, 1), r2 = rsa(d, 2), s = sm2(d, 1);
        byte[] rsaCrl = d.generateRSACrlWithDeviceKeyPair(r, d.generateRSACertWithDeviceKeyPair(r, null, SHA256_RSA, CERT_CTX), SHA256_RSA, CRL_CTX);
        crl(rsaCrl, r.getPublic());
        // Rebuilding re-signs the CRL with r2, so it must verify with r2's public key and still
        // list the revoked serial.
        crl(d.rebuildRsaCrlWithDeviceKeyPair(r2, rsaCrl, SHA256_RSA), r2.getPublic());
        alderelCryptoDevice swxa = dev("SwxaJCE");
        KeyPair other = sm2(swxa, 5);
        // This SM2 CRL comes from the Swxa device at index 5, so the Datech rebuild is shown to
        // accept a CRL signed by another device's key.
        byte[] sm2Crl = swxa.generateSM2CrlWithDeviceKeyPair(other, swxa.generateSM2CertWithDeviceKeyPair(other, null, CERT_CTX), CRL_CTX);
        crl(d.rebuildSM2CrlWithDeviceKeyPair(s, sm2Crl), s.getPublic());

        byte[] sm2Cert = d.generateSM2CertWithDeviceKeyPair(s, null, CERT_CTX);
        byte[] rsaCert = d.generateRSACertWithDeviceKeyPair(r, null, SHA256_RSA, CERT_CTX);
        assertArrayEquals(DATA, d.decodePKCS7EnveloperWithDeviceKeyPair(s, d.encodePKCS7EnveloperByDevice(sm2Cert, DATA, 1025)));
        assertArrayEquals(DATA, d.decodeRSAEnveloperByALDERELStandard(r, d.encodeRSAEnveloperByALDERELStandard(DATA, rsaCert), 6));
    }

    @Test
    void datechCachedSm2TimeStampSignerAnswersOnlyOnceSet() throws Exception {
        alderelDatechStd d = (alderelDatechStd) dev("DatechCrypto");
        KeyPair s = sm2(d, 6);
        byte[] sm2Cert = d.generateSM2CertWithDeviceKeyPair(s, null, CERT_CTX);
        TimeStampRequest req = tsReq();
        Date when = new Date();
        // Before any SM2 signer is cached, this overload answers with status 2, which RFC 3161
        // defines as rejection.
        assertEquals(2, new TimeStampResponse(d.genrateSM2timeStampResWithDeviceKeyPair(req.getEncoded(), sm2Cert, when, TS_CTX)).getStatus());
        // Caches the signer that the key-pair-less time-stamp overload uses from then on.
        d.genSM2InfoSignerWithDeviceKeyPair(s);
        checkToken(token(d.genrateSM2timeStampResWithDeviceKeyPair(req.getEncoded(), sm2Cert, when, TS_CTX), req), req, sm2Cert, when);
    }

    @Test
    void swxaSm2CrlNeedsOnlyTheSwxaProvider() throws Exception {
        alderelCryptoDevice d = dev("SwxaJCE");
        KeyPair s = sm2(d, 1);
        byte[] sm2Cert = d.generateSM2CertWithDeviceKeyPair(s, null, CERT_CTX);
        Provider datech = Security.getProvider("DatechCrypto");
        // indexOf is zero-based and insertProviderAt takes a one-based position, hence the added
        // 1.
        int at = Arrays.asList(Security.getProviders()).indexOf(datech) + 1;
        Security.removeProvider("DatechCrypto"); // a machine with the Swxa device only
        try {
            crl(d.generateSM2CrlWithDeviceKeyPair(s, sm2Cert, CRL_CTX), s.getPublic());
        } finally {
            // Putting the provider back at its old position keeps the JVM-wide provider order
            // unchanged for later tests, even if the CRL check fails.
            Security.insertProviderAt(datech, at);
        }
    }
}
