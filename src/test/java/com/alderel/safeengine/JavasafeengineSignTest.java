/*
 * Checks signing and verification with RSA, SM2 and ECDSA keys made once per class on the local
 * crypto device, with self-signed RSA and SM2 certificates built from JavasafeengineCertTest.ctx.
 * Device signatures must verify through each public-key, certificate and algorithm-id entry point,
 * and a one-bit change made by tamper must make them fail. PKCS#7 signed data is parsed and
 * verified attached and detached, including a two-signer structure built directly with Bouncy
 * Castle CMS, and chains go through generatePKCS7ofCertChain. Certificate requests are read to
 * JSON and refused once their signature no longer matches.
 */
package com.alderel.safeengine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alderel.cryptoDevice.alderelCryptoDevice;
import com.alderel.cryptoDevice.alderelCryptoDeviceFactory;

/** javasafeengine jobs 5, 9, 11: signatures, PKCS#7, CSRs. */
class JavasafeengineSignTest {

    static final alderelCryptoDevice dev = alderelCryptoDeviceFactory.getInstance("LocalCrypto");
    final javasafeengine jse = new javasafeengine();
    /**
     * Shared by every test; never changed, since tamper works on a copy.
     */
    static final byte[] data = "signed content".getBytes();

    static KeyPair rsa, sm2, ecc;
    static byte[] rsaCert, sm2Cert;

    @BeforeAll
    static void keys() {
        // Made once per class; each certificate is self-signed, its key certifying itself.
        rsa = dev.genRSAKeyPairFromCryptoDevice(0, 1024);
        sm2 = dev.genSM2KeyPairFromCryptoDevice(0);
        ecc = dev.genECCKeyPairFromCryptoDevice(0, 256);
        rsaCert = dev.generateRSACertWithDeviceKeyPair(rsa, null, 65540, JavasafeengineCertTest.ctx("0E01", "RSA Signer", "RSA Signer", false, false));
        sm2Cert = dev.generateSM2CertWithDeviceKeyPair(sm2, null, JavasafeengineCertTest.ctx("0E02", "SM2 Signer", "SM2 Signer", false, false));
    }

    /**
     * Flips the lowest bit of the middle byte of a copy; for the 14-byte content that is index 7,
     * and the shared input stays intact.
     */
    static byte[] tamper(byte[] b) {
        byte[] t = b.clone();
        t[t.length / 2] ^= 1;
        return t;
    }

    @TempDir
    Path dir;

    @Test
    void signaturesVerifyAndTamperedOnesFail() throws Exception {
        byte[] rsaSig = dev.doRSASignWithDeviceKeyPair(rsa, data, 65540);
        byte[] sm2Sig = dev.doSM2SignWithDeviceKeyPair(sm2, data);
        // 524292 is the id getAlgNameWithAlgID maps to SHA256WITHECDSA, matching the
        // SHA256withECDSA used to verify.
        byte[] eccSig = dev.doECCSignWithDeviceKeyPair(ecc, data, 524292);
        byte[] point = javasafeengine.getSM2PublicKey(sm2.getPublic());

        // In these calls 0 means the signature holds and -1 that it does not.
        assertEquals(0, javasafeengine.verifySignWithRSAPublicKey(rsa.getPublic(), data, rsaSig, "SHA256withRSA"));
        assertEquals(0, javasafeengine.verifySignWithRSAPublicKey(rsa.getPublic().getEncoded(), data, rsaSig, "SHA256withRSA"));
        assertEquals(0, javasafeengine.verifySignWithECCPublicKey(ecc.getPublic(), data, eccSig, "SHA256withECDSA"));
        assertEquals(0, javasafeengine.verifySignWithECCPublicKey(ecc.getPublic().getEncoded(), data, eccSig, "SHA256withECDSA"));
        assertEquals(0, javasafeengine.verifySignWithSM2PublicKey(sm2.getPublic(), data, sm2Sig));
        assertEquals(0, javasafeengine.verifySignWithSM2PublicKey(point, data, sm2Sig));
        assertEquals(0, javasafeengine.verifySignWithCert(rsaCert, data, rsaSig, "SHA256withRSA"));
        assertEquals(0, javasafeengine.verifySignWithCert(sm2Cert, data, sm2Sig, "SM3withSM2"));
        // The Shca ids pick the algorithm: 4 verifies the RSA signature and 0 the SM2 one, while 2
        // fails for the same RSA signature.
        assertEquals(0, javasafeengine.verifySignWithCertByShcaAlgID(rsaCert, data, rsaSig, 4));
        assertEquals(0, javasafeengine.verifySignWithCertByShcaAlgID(sm2Cert, data, sm2Sig, 0));
        byte[] d = ((BCECPrivateKey) sm2.getPrivate()).getD().toByteArray();
        // sm2Sign takes the point and the bytes of d directly, with no key objects.
        byte[] sm2Sig1 = javasafeengine.sm2Sign(data, point, d), sm2Sig2 = javasafeengine.sm2Sign(data, point, d);
        assertEquals(0, javasafeengine.verifySignWithSM2PublicKey(point, data, sm2Sig1));
        assertEquals(0, javasafeengine.verifySignWithSM2PublicKey(point, data, sm2Sig2));
        // a fresh random nonce for each signature
        assertFalse(Arrays.equals(sm2Sig1, sm2Sig2));

        // tampered signature, other data, wrong key, wrong algorithm
        assertEquals(-1, javasafeengine.verifySignWithRSAPublicKey(rsa.getPublic(), data, tamper(rsaSig), "SHA256withRSA"));
        assertEquals(-1, javasafeengine.verifySignWithECCPublicKey(ecc.getPublic(), tamper(data), eccSig, "SHA256withECDSA"));
        assertEquals(-1, javasafeengine.verifySignWithSM2PublicKey(point, data, tamper(sm2Sig)));
        // An RSA key handed to the SM2 verifier gives -1 rather than an exception.
        assertEquals(-1, javasafeengine.verifySignWithSM2PublicKey(rsa.getPublic(), data, sm2Sig));
        assertEquals(-1, javasafeengine.verifySignWithCert(sm2Cert, tamper(data), sm2Sig, "SM3withSM2"));
        assertEquals(-1, javasafeengine.verifySignWithCertByShcaAlgID(rsaCert, data, rsaSig, 2));

        // sign / verifySign: private key, keystore alias; certificate object, bytes, file
        byte[] s1 = jse.sign(data, rsa.getPrivate(), "SHA256withRSA", "BC");
        // RSA PKCS#1 v1.5 signing is deterministic, so the engine's signature equals the device's
        // byte for byte, and the keystore form does too.
        assertArrayEquals(rsaSig, s1);
        Path ksFile = Path.of(JavasafeengineCertTest.pfx(rsa, rsaCert, dir));
        KeyStore ks = jse.getKeyStore("PKCS12", "BC", ksFile.toString(), "1234");
        String alias = (String) jse.getAliasEnum(ks).nextElement();
        assertArrayEquals(rsaSig, jse.sign(data, ks, alias, "1234", "SHA256withRSA", "BC"));
        Certificate cert = jse.getCertFromBuffer(rsaCert);
        // verifySign returns a boolean and takes the certificate as an object or as DER bytes, and
        // the data as bytes or as a file path.
        assertTrue(jse.verifySign(data, s1, "SHA256withRSA", cert, "BC"));
        assertTrue(jse.verifySign(data, s1, "SHA256withRSA", rsaCert, "BC"));
        Path f = dir.resolve("signed.txt");
        Files.write(f, data);
        assertTrue(jse.verifySign(f.toString(), s1, "SHA256withRSA", cert, "BC"));
        assertFalse(jse.verifySign(data, tamper(s1), "SHA256withRSA", cert, "BC"));
        assertFalse(jse.verifySign(tamper(data), s1, "SHA256withRSA", rsaCert, "BC"));
        assertFalse(jse.verifySign(f.toString(), tamper(s1), "SHA256withRSA", cert, "BC"));
        // keyName form: signs with a fresh RSA-1024 key seeded by that SecureRandom (as written), so only its size is known
        assertEquals(128, jse.sign(data, "DEFAULT", "SHA256withRSA", "BC").length);
        // An unknown provider and a wrong keystore password each give null rather than throwing.
        assertNull(jse.sign(data, rsa.getPrivate(), "SHA256withRSA", "NoSuchProvider"));
        assertNull(jse.sign(data, ks, alias, "wrong", "SHA256withRSA", "BC"));
    }

    @Test
    void pkcs7SignaturesAndChains() throws Exception {
        // the last flag means "content included" (isContent)
        byte[] attached = dev.doRSAPKCS7signWithDeviceKeyPair(rsa, rsaCert, data, 65540, true);
        byte[] detached = dev.doRSAPKCS7signWithDeviceKeyPair(rsa, rsaCert, data, 65540, false);
        // The detached check tells the two forms apart by whether content is embedded.
        assertFalse(javasafeengine.isDetachedSignatureInPKCS7(attached));
        assertTrue(javasafeengine.isDetachedSignatureInPKCS7(detached));

        // The parsed JSON carries Base64 content, the signer certificate and the signature
        // algorithm OID; a detached signature has no rawData key.
        JSONObject info = new JSONObject(javasafeengine.parseInfoWithPKCS7(attached));
        assertArrayEquals(data, javasafeengine.b64tohex(info.getString("rawData")));
        assertArrayEquals(rsaCert, javasafeengine.b64tohex(info.getString("signCert")));
        assertEquals("1.2.840.113549.1.1.11", info.getString("signAlgo"));
        assertFalse(new JSONObject(javasafeengine.parseInfoWithPKCS7(detached)).has("rawData"));

        // The one-argument form checks embedded content; a detached signature needs the data
        // passed in.
        assertEquals(0, javasafeengine.verifySignatureWithPKCS7(attached));
        assertEquals(0, javasafeengine.verifySignatureWithPKCS7(detached, data));
        assertEquals(-1, javasafeengine.verifySignatureWithPKCS7(detached, tamper(data)));
        assertEquals(-1, javasafeengine.verifySignatureWithPKCS7(tamper(attached)));
        // two signers, the first (serial 0E01, signed by another key) invalid, the last valid: not verified
        byte[] rsaCert2 = dev.generateRSACertWithDeviceKeyPair(rsa, null, 65540, JavasafeengineCertTest.ctx("0E03", "RSA Signer", "RSA Signer", false, false));
        org.bouncycastle.cms.CMSSignedDataGenerator gen = new org.bouncycastle.cms.CMSSignedDataGenerator();
        org.bouncycastle.operator.DigestCalculatorProvider dcp = new org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
        for (Object[] signer : new Object[][] {{dev.genRSAKeyPairFromCryptoDevice(0, 1024), rsaCert}, {rsa, rsaCert2}})
            gen.addSignerInfoGenerator(new org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder(dcp).build(
                    new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(((KeyPair) signer[0]).getPrivate()),
                    new org.bouncycastle.cert.X509CertificateHolder((byte[]) signer[1])));
        // Both certificates go into the store so each signer can be matched to its certificate by
        // issuer and serial.
        gen.addCertificates(new org.bouncycastle.util.CollectionStore<>(Arrays.asList(new org.bouncycastle.cert.X509CertificateHolder(rsaCert), new org.bouncycastle.cert.X509CertificateHolder(rsaCert2))));
        byte[] twoSigners = gen.generate(new org.bouncycastle.cms.CMSProcessableByteArray(data), true).getEncoded();
        // One bad signer makes both forms return -1 even though the other signer verifies.
        assertEquals(-1, javasafeengine.verifySignatureWithPKCS7(twoSigners));
        assertEquals(-1, javasafeengine.verifySignatureWithPKCS7(twoSigners, data));

        // Two unrelated self-signed certificates still give a bundle that parses as a PKCS7
        // certificate path.
        byte[] p7 = javasafeengine.generatePKCS7ofCertChain(Arrays.asList(javasafeengine.hex2b64(rsaCert), javasafeengine.hex2b64(sm2Cert)));
        CertPath path = CertificateFactory.getInstance("X.509", "BC").generateCertPath(new ByteArrayInputStream(p7), "PKCS7");
        List<? extends Certificate> certs = path.getCertificates();
        assertEquals(2, certs.size());
        // a PKCS#7 certificate SET: DER sorts it
        java.util.Set<String> got = new java.util.HashSet<>();
        for (Certificate c : certs) got.add(javasafeengine.hex2b64(c.getEncoded()));
        assertEquals(new java.util.HashSet<>(Arrays.asList(javasafeengine.hex2b64(rsaCert), javasafeengine.hex2b64(sm2Cert))), got);
    }

    @Test
    void csrsAreReadAndTheirSignaturesChecked() {
        // The subject holds six attributes; the JSON exposes them by attribute name.
        byte[] rsaCsr = dev.generateRSACsrWithDeviceKeyPair(rsa, 65540, "CN=Alice,OU=Dev,O=Alderel,L=Pudong,ST=Shanghai,C=CN");
        JSONObject j = new JSONObject(javasafeengine.getJSONStringOfP10FromCSR(rsaCsr));
        // ASYM_ALG_ID is 65536 for RSA, 131328 for SM2 and 524288 for ECC in these assertions, and
        // KEYSIZE gives the RSA modulus bits.
        assertEquals(65536, j.getInt("ASYM_ALG_ID"));
        assertEquals(1024, j.getInt("KEYSIZE"));
        assertEquals("Alice", j.getString("CN"));
        assertEquals("Dev", j.getString("OU"));
        assertEquals("Shanghai", j.getString("ST"));
        assertEquals("CN", j.getString("C"));
        // The key buffer is the X.509 encoding for RSA and ECC but the 65-byte point for SM2.
        assertArrayEquals(rsa.getPublic().getEncoded(), javasafeengine.getPublicKeyBufferFromCSR(rsaCsr));

        byte[] sm2Csr = dev.generateSM2CsrWithDeviceKeyPair(sm2, "CN=Bob,O=Alderel,C=CN");
        JSONObject s = new JSONObject(javasafeengine.getJSONStringOfP10FromCSR(sm2Csr));
        assertEquals(131328, s.getInt("ASYM_ALG_ID"));
        assertEquals("Bob", s.getString("CN"));
        assertArrayEquals(javasafeengine.getSM2PublicKey(sm2.getPublic()), javasafeengine.getPublicKeyBufferFromCSR(sm2Csr));

        byte[] eccCsr = dev.generateECCCsrWithDeviceKeyPair(ecc, 524292, "CN=Carol,C=CN");
        JSONObject e = new JSONObject(javasafeengine.getJSONStringOfP10FromCSR(eccCsr));
        assertEquals(524288, e.getInt("ASYM_ALG_ID"));
        assertArrayEquals(ecc.getPublic().getEncoded(), javasafeengine.getPublicKeyBufferFromCSR(eccCsr));

        // a CSR whose signature does not match is refused
        byte[] bad = rsaCsr.clone();
        // Three bytes from the end falls inside the trailing signature, so the request still
        // parses and only the signature check can fail.
        bad[bad.length - 3] ^= 1;
        assertNull(javasafeengine.getJSONStringOfP10FromCSR(bad));
        // tamper hits the middle of the SM2 request instead; either way the public key is not
        // returned.
        assertNull(javasafeengine.getPublicKeyBufferFromCSR(tamper(sm2Csr)));
    }
}
