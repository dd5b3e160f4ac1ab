/*
 * Exercises certificate handling against certificates issued once per class through the local
 * crypto device: an SM2 and an RSA CA each sign their own certificate, then each issues one user
 * certificate. The static keys and certificates set by issue() are shared by every test, and ctx
 * builds the JSON context that the device's certificate generators take. Tests read fields and
 * extensions back, verify user certificates against chains wrapped as PKCS#7 by chain(), open
 * envelopes sealed to the user certificates, and load PKCS#12 keystores that pfx writes into the
 * per-test temporary directory.
 */
package com.alderel.safeengine;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alderel.cryptoDevice.alderelCryptoDevice;
import com.alderel.cryptoDevice.alderelCryptoDeviceFactory;
import com.alderel.cryptoDevice.alderelLocalStd;

/** javasafeengine jobs 7, 8, 10, 12: certificate reading, verification without revocation, envelopes, keystores. */
class JavasafeengineCertTest {

    /**
     * Static because issue() is static and the keys it makes must outlive each test instance.
     */
    static final alderelCryptoDevice dev = alderelCryptoDeviceFactory.getInstance("LocalCrypto");
    /**
     * Instance methods such as getValidDays, the verify calls and the envelope calls need an
     * object; the static helpers are called on the class itself.
     */
    final javasafeengine jse = new javasafeengine();

    /** A certificate context. */
    static String ctx(String serial, String cn, String issuerCn, boolean expired, boolean ca) {
        // The expired flag swaps in a validity window that has already ended, so one helper drives
        // both valid and expired cases; subject and issuer DNs differ only in CN, which fixes the
        // DN strings asserted later.
        JSONObject basic = new JSONObject()
                .put("serialnumber", serial)
                .put("notbefore", expired ? "20200101000000" : "20240101000000")
                .put("notafter", expired ? "20210101000000" : "20451231235959")
                .put("subjectDN", new JSONObject().put("C", "CN").put("O", "Alderel").put("CN", cn))
                .put("issuerDN", new JSONObject().put("C", "CN").put("O", "Alderel").put("CN", issuerCn));
        // The ca flag sets both isCA and the key usages, certificate and CRL signing for a CA,
        // signature and key encipherment otherwise; both extensions are marked critical.
        JSONObject std = new JSONObject()
                .put("basicConstraints", new JSONObject().put("isCritical", true).put("value", new JSONObject().put("isCA", ca)))
                .put("keyUsage", new JSONObject().put("isCritical", true).put("value",
                        ca ? new String[] {"keyCertSign", "cRLSign"} : new String[] {"digitalSignature", "keyEncipherment"}));
        // Returned as JSON text because the device generators take the context as a string; the
        // other test classes reuse this helper.
        return new JSONObject().put("basic", basic).put("standard", std).toString();
    }

    /**
     * Set once by issue() before any test runs and only read afterwards.
     */
    static KeyPair sm2Ca, sm2User, rsaCa, rsaUser;
    static byte[] sm2CaCert, sm2UserCert, rsaCaCert, rsaUserCert;

    @BeforeAll
    static void issue() {
        sm2Ca = dev.genSM2KeyPairFromCryptoDevice(0);
        sm2User = dev.genSM2KeyPairFromCryptoDevice(0);
        // A null subject key makes the generator certify the signing pair's own key, which gives
        // the self-signed CA certificate.
        sm2CaCert = dev.generateSM2CertWithDeviceKeyPair(sm2Ca, null, ctx("0C01", "SM2 CA", "SM2 CA", false, true));
        // The user certificate takes the user key and the CA certificate; the issuer DN comes from
        // that certificate, as the issuer assertions in certificateFieldsAreRead show, so the
        // issuerCn passed here is not used.
        sm2UserCert = dev.generateSM2CertWithDeviceKeyPair(sm2Ca, javasafeengine.getSM2PublicKey(sm2User.getPublic()), sm2CaCert,
                ctx("0C02", "SM2 User", "ignored", false, false));
        rsaCa = dev.genRSAKeyPairFromCryptoDevice(0, 1024);
        rsaUser = dev.genRSAKeyPairFromCryptoDevice(0, 1024);
        // 65540 is the id getAlgNameWithAlgID maps to SHA256WithRSA, as asserted below; the RSA
        // user key goes in as its X.509 encoding, not as a raw point.
        rsaCaCert = dev.generateRSACertWithDeviceKeyPair(rsaCa, null, 65540, ctx("0D01", "RSA CA", "RSA CA", false, true));
        rsaUserCert = dev.generateRSACertWithDeviceKeyPair(rsaCa, rsaUser.getPublic().getEncoded(), rsaCaCert, 65540,
                ctx("0D02", "RSA User", "ignored", false, false));
    }

    /**
     * Each DER certificate is first turned into Base64 text by hex2b64, the form
     * generatePKCS7ofCertChain takes.
     */
    static byte[] chain(byte[]... certs) {
        List<String> l = new ArrayList<>();
        for (byte[] c : certs) l.add(javasafeengine.hex2b64(c));
        return javasafeengine.generatePKCS7ofCertChain(l);
    }

    @Test
    void certificateFieldsAreRead() throws Exception {
        // The CA certificate must carry the generated CA public key, and the user certificate's
        // signature must verify under it through BC, proving the CA pair signed it.
        X509Certificate c = (X509Certificate) javasafeengine.getCertificateFromBuffer(sm2UserCert);
        assertEquals(sm2Ca.getPublic(), ((X509Certificate) javasafeengine.getCertificateFromBuffer(sm2CaCert)).getPublicKey());
        c.verify(sm2Ca.getPublic(), "BC");
        // DN strings come out in the C, O, CN order given by ctx, comma-joined without spaces.
        assertEquals("C=CN,O=Alderel,CN=SM2 User", javasafeengine.getSubjectDnStrFromCert(sm2UserCert));
        assertEquals("C=CN,O=Alderel,CN=SM2 CA", javasafeengine.getIssuerDnStrFromCert(sm2UserCert));
        assertEquals("C=CN,O=Alderel,CN=SM2 CA", javasafeengine.getX509FromBuffer(sm2UserCert).getIssuer().toString());
        // The Bouncy Castle structure holds the serial as an ASN1Integer, so getValue() gives the
        // BigInteger to compare with the JCA certificate.
        assertEquals(c.getSerialNumber(), javasafeengine.getX509FromBufferWithBC(sm2UserCert).getSerialNumber().getValue());

        // The JSON detail gives the serial as lowercase hex, so the ctx serial "0D02" reads back
        // as "0d02", and signAlg holds the OID, not a name.
        JSONObject j = new JSONObject(javasafeengine.getJSONofDetailFromCert(rsaUserCert));
        assertEquals("0d02", j.getString("SN"));
        assertEquals("1.2.840.113549.1.1.11", j.getString("signAlg"));
        assertEquals("RSA User", j.getJSONObject("subject").getString("CN"));
        assertEquals("RSA CA", j.getJSONObject("issuer").getString("CN"));
        assertEquals("Alderel", j.getJSONObject("issuer").getString("O"));
        // getDetailFromCert picks a field by number; here 2 gives the serial, 8 the issuer CN, 17
        // the subject CN and 99 the Base64 signature.
        assertEquals("0d02", javasafeengine.getDetailFromCert(2, rsaUserCert));
        assertEquals("RSA CA", javasafeengine.getDetailFromCert(8, rsaUserCert));
        assertEquals("RSA User", javasafeengine.getDetailFromCert(17, rsaUserCert));
        assertEquals(javasafeengine.hex2b64(c.getSignature()), javasafeengine.getDetailFromCert(99, sm2UserCert));

        // the signature algorithm maps name what the certificate holds
        assertEquals("SHA256WithRSA", javasafeengine.getAlgNameWithOID(j.getString("signAlg")));
        assertEquals("SM3WithSM2", javasafeengine.getAlgNameWithOID(c.getSigAlgOID()));
        // The name maps differ in case, SHA256WITHECDSA against SHA256WithRSA, so callers
        // comparing names must match them exactly.
        assertEquals("SHA256WithRSA", javasafeengine.getAlgNameWithAlgID(65540));
        assertEquals("SHA256WITHECDSA", javasafeengine.getAlgNameWithAlgID(524292));
        // The Shca numbering is separate from the algorithm ids above: 6 names SHA512WithRSA here.
        assertEquals("SHA512WithRSA", javasafeengine.getAlgNameWithShcaAlgID(6));
        // An OID with no mapping gives an empty string rather than null.
        assertEquals("", javasafeengine.getAlgNameWithOID("1.2.3"));

        // The expected value repeats the truncating division of milliseconds by 86400000; one day
        // of slack absorbs the clock moving between the two reads.
        int days = jse.getValidDays(rsaUserCert);
        long expect = (c.getNotAfter().getTime() - System.currentTimeMillis()) / 86400000L;
        assertTrue(Math.abs(days - expect) <= 1, days + " vs " + expect);
        byte[] expired = dev.generateRSACertWithDeviceKeyPair(rsaCa, null, 65540, ctx("0D03", "Old", "Old", true, false));
        // An expired certificate gives 0, never a negative count.
        assertEquals(0, jse.getValidDays(expired));
    }

    @Test
    void certExtensionsAreReadByOid() throws Exception {
        // a plain extension from the context's "custom" section, and an alderel 1.2.156.1.8888 container added to the builder
        JSONObject c = new JSONObject(ctx("0F01", "Ext", "Ext", false, false)).put("custom", new JSONObject().put("isCritical", false)
                .put("value", new org.json.JSONArray().put(new JSONObject().put("oid", "1.2.156.112570.11.210").put("val", "ID-0001"))));
        // Built through genX509v3CertificateBuilder rather than the device so an extra extension
        // can be added before signing; the certificate is then signed by the user's own private
        // key.
        org.bouncycastle.cert.X509v3CertificateBuilder b = alderelX509v3CertBuilder.genX509v3CertificateBuilder(c.toString(), rsaUser.getPublic(), rsaUser.getPublic(), null);
        // The container extension wraps an Extensions sequence whose inner extensions hold raw
        // bytes, so lookups by inner OID must look inside it.
        b.addExtension(new org.bouncycastle.asn1.ASN1ObjectIdentifier("1.2.156.1.8888"), false, new org.bouncycastle.asn1.x509.Extensions(new org.bouncycastle.asn1.x509.Extension[] {
                new org.bouncycastle.asn1.x509.Extension(new org.bouncycastle.asn1.ASN1ObjectIdentifier("1.2.156.1.8888.1"), false, "Alderel-1".getBytes()),
                new org.bouncycastle.asn1.x509.Extension(new org.bouncycastle.asn1.ASN1ObjectIdentifier("1.2.156.1.8888.148"), false, "Alderel-148".getBytes())}));
        // Signed with SHA256withRSA through BC; every lookup below reads these DER bytes.
        byte[] cert = b.build(new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(rsaUser.getPrivate())).getEncoded();

        // The custom-section value reads back the same through the static certificate-object form
        // and the instance byte-array form.
        assertEquals("ID-0001", javasafeengine.getCertExtInfo("1.2.156.112570.11.210", (X509Certificate) javasafeengine.getCertificateFromBuffer(cert)));
        assertEquals("ID-0001", jse.getCertExtInfo("1.2.156.112570.11.210", cert));
        // Inner OIDs of the container are found directly and their bytes come back as a string.
        assertEquals("Alderel-1", javasafeengine.getCertInfoByOID("1.2.156.1.8888.1", cert));
        assertEquals("Alderel-148", javasafeengine.getCertInfoByOID("1.2.156.1.8888.148", cert));
        // 1.2.156.10260.4.1.5 falls back to 1.2.156.1.8888.148
        assertEquals("Alderel-148", javasafeengine.getCertInfoByOID("1.2.156.10260.4.1.5", cert));
        // absent: nothing found (no online lookup flag in these certificates)
        assertNull(javasafeengine.getCertInfoByOID("1.2.3.4.5", cert));
        // An inner OID missing from the container, and a certificate with no container at all,
        // both give null rather than an empty string.
        assertNull(javasafeengine.getCertInfoByOID("1.2.156.1.8888.2", cert));
        assertNull(javasafeengine.getCertInfoByOID("1.2.156.1.8888.1", rsaUserCert));
        assertNull(javasafeengine.getCertInfoByOID("1.2.156.10260.4.1.5", rsaUserCert));
    }

    @Test
    void certificateChainsVerifyWithoutRevocation() {
        // Each chain holds only the CA certificate, which is enough to verify a user certificate
        // that CA issued.
        byte[] sm2Chain = chain(sm2CaCert);
        byte[] rsaChain = chain(rsaCaCert);
        assertEquals(0, jse.verifyCertificateWithCertChain(sm2Chain, sm2UserCert, 0));
        assertEquals(0, jse.verifyCertificateWithCertChain(rsaChain, rsaUserCert, 0));
        // wrong issuer
        assertEquals(-2113667051, jse.verifyCertificateWithCertChain(rsaChain, sm2UserCert, 0));
        assertEquals(-2113667051, jse.verifyCertificateWithCertChain(sm2Chain, rsaUserCert, 0));
        // A second SM2 CA with the very same DN but its own key also fails, so the issuer is
        // proven by signature and not by matching names.
        KeyPair otherCa = dev.genSM2KeyPairFromCryptoDevice(0);
        byte[] otherChain = chain(dev.generateSM2CertWithDeviceKeyPair(otherCa, null, ctx("0C03", "SM2 CA", "SM2 CA", false, true)));
        assertEquals(-2113667051, jse.verifyCertificateWithCertChain(otherChain, sm2UserCert, 0));
        // expired
        byte[] expired = dev.generateRSACertWithDeviceKeyPair(rsaCa, rsaUser.getPublic().getEncoded(), rsaCaCert, 65540,
                ctx("0D04", "Old User", "ignored", true, false));
        // The certificate is otherwise well formed and issued by the RSA CA, so this distinct code
        // comes from the validity check alone, with or without a chain.
        assertEquals(-2113667054, jse.verifyCertificateWithCertChain(rsaChain, expired, 0));
        assertEquals(-2113667054, jse.verifyCertificate(expired, 0));
        // no chain given: no chain check; OCSP takes the issuer from the chain, so it fails with the chain error
        assertEquals(0, jse.verifyCertificate(rsaUserCert, 0));
        assertEquals(0, jse.verifyCertificate(sm2UserCert, 0));
        // The same good certificate fails with validType 8, so the result depends on validType and
        // not only on the certificate.
        assertEquals(-2113667051, jse.verifyCertificate(rsaUserCert, 8));
        // unknown validType
        assertEquals(-2113666981, jse.verifyCertificateWithCertChain(rsaChain, rsaUserCert, 5));

        // verifyCert, cfg 0: 1 = OK, -1 = error
        assertEquals(1, jse.verifyCert(rsaUserCert, rsaChain, 0));
        // The certificate-object overload gives the same result as the byte-array form.
        assertEquals(1, jse.verifyCert((X509Certificate) jse.getCertFromBuffer(rsaUserCert), rsaChain, 0));
        // verifyCert folds each failure, wrong chain or expiry, into -1.
        assertEquals(-1, jse.verifyCert(rsaUserCert, chain(sm2CaCert), 0));
        assertEquals(-1, jse.verifyCert(expired, rsaChain, 0));
    }

    @Test
    void envelopesOpenAgain() throws Exception {
        // Longer than one cipher block, so the symmetric layer handles more than a single block.
        byte[] data = "envelope content, longer than one block".getBytes();
        // Each id seals to the RSA user certificate; only the user pair opens it, and the CA pair
        // gets null instead of an exception.
        for (int alg : new int[] {1, 2, 8}) {
            byte[] p7 = javasafeengine.genPKCS7enveloperWithCert(rsaUserCert, data, alg);
            assertArrayEquals(data, dev.decodePKCS7EnveloperWithDeviceKeyPair(rsaUser, p7), "alg " + alg);
            assertNull(dev.decodePKCS7EnveloperWithDeviceKeyPair(rsaCa, p7));
        }
        // 1025 is the SM4 id in JavasafeengineCoreTest; this RSA-certificate path returns null for
        // it.
        assertNull(javasafeengine.genPKCS7enveloperWithCert(rsaUserCert, data, 1025));

        // The SM2 envelope is then opened by hand, parse, unwrap the key with SM2, symmetric
        // decrypt, so each layer is checked on its own before the device decoder.
        byte[] sm2Env = jse.encodeEnveloper(data, 1025, sm2UserCert);
        alderelEnvelopeStructure parsed = jse.parseEnveloper(sm2Env);
        // 131328 is also the ASYM_ALG_ID of an SM2 CSR in JavasafeengineSignTest.
        assertEquals(131328, parsed.asymAlgoID);
        // the recipient is named by the certificate's issuer and serial
        org.bouncycastle.asn1.ASN1Sequence ri = org.bouncycastle.asn1.ASN1Sequence.getInstance(org.bouncycastle.asn1.cms.EnvelopedData.getInstance(
                org.bouncycastle.asn1.cms.ContentInfo.getInstance(sm2Env).getContent()).getRecipientInfos().getObjectAt(0));
        // Element 0 of the recipient info is its version, so the recipient identifier is element
        // 1.
        org.bouncycastle.asn1.cms.IssuerAndSerialNumber ias = org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(ri.getObjectAt(1));
        org.bouncycastle.cert.X509CertificateHolder recipient = new org.bouncycastle.cert.X509CertificateHolder(sm2UserCert);
        assertArrayEquals(recipient.getIssuer().getEncoded(), ias.getName().getEncoded());
        assertEquals(recipient.getSerialNumber(), ias.getSerialNumber().getValue());
        // The wrapped key passes through toAsn1DecodeWithSM2Cipher before sm2Decrypt can open it.
        byte[] symKey = jse.sm2Decrypt(alderelUtils.toAsn1DecodeWithSM2Cipher(parsed.symkeyCipher), sm2User.getPrivate());
        assertArrayEquals(data, jse.doSymDecrypt(parsed.symAlgoID, parsed.cipherText, symKey, 0));
        assertArrayEquals(data, dev.decodePKCS7EnveloperWithDeviceKeyPair(sm2User, sm2Env));
        assertNull(dev.decodePKCS7EnveloperWithDeviceKeyPair(sm2Ca, sm2Env));
        // The same SM2 path that takes 1025 returns null for id 8, so the allowed symmetric ids
        // depend on the method and key type.
        assertNull(jse.encodeEnveloper(data, 8, sm2UserCert));

        byte[] rsaEnv = jse.encodeRSAEnveloperByALDERELStandard(data, rsaUserCert);
        // The envelope is 128 bytes longer than an id-6 ciphertext of the data, the size of one
        // RSA-1024 block holding the wrapped key.
        assertEquals(128, rsaEnv.length - jse.doSymEncrypt(6, data, new byte[16], 0).length);
        // Opening needs the same symmetric id, 6, passed in explicitly.
        assertArrayEquals(data, dev.decodeRSAEnveloperByALDERELStandard(rsaUser, rsaEnv, 6));
        // The parser only splits the envelope; the wrapped key is opened with decryptByPrivateKey,
        // and the wrong private key gives null rather than throwing.
        alderelEnvelopeStructure rsaParsed = jse.parseEnveloperByALDERELStandard(rsaUser, rsaEnv, 6);
        assertArrayEquals(data, jse.doSymDecrypt(6, rsaParsed.cipherText, jse.decryptByPrivateKey(rsaUser.getPrivate(), rsaParsed.symkeyCipher), 0));
        assertNull(jse.decryptByPrivateKey(rsaCa.getPrivate(), rsaParsed.symkeyCipher));

        // envelope: mode 1 seals, mode 2 opens (keystore, and certificate + key forms)
        KeyStore ks = jse.getKeyStore("PKCS12", "BC", pfx(rsaUser, rsaUserCert, dir), "1234");
        String alias = (String) jse.getAliasEnum(ks).nextElement();
        // Mode 1 seals to the certificate under the alias, and mode 2 with the same password
        // reopens it.
        byte[] sealed = jse.envelope(1, data, ks, alias, "1234", "RSA/ECB/PKCS1Padding", "BC", "BC");
        // Same layout as the standard RSA envelope: one 128-byte RSA block plus an id-6-sized
        // ciphertext.
        assertEquals(128 + jse.doSymEncrypt(6, data, new byte[16], 0).length, sealed.length);
        assertArrayEquals(data, jse.envelope(2, sealed, ks, alias, "1234", "RSA/ECB/PKCS1Padding", "BC", "BC"));
        Certificate cert = jse.getCertFromBuffer(rsaUserCert);
        // Sealing needs only the certificate, so the private key is null; opening supplies the
        // user private key.
        byte[] sealed2 = jse.envelope(1, data, cert, null, "RSA/ECB/PKCS1Padding", "BC", "BC");
        assertArrayEquals(data, jse.envelope(2, sealed2, cert, rsaUser.getPrivate(), "RSA/ECB/PKCS1Padding", "BC", "BC"));
        // The longer overload also names a SecureRandom algorithm and the symmetric algorithm,
        // here DES, and both sides pass the same pair.
        byte[] sealed3 = jse.envelope(1, data, cert, null, "RSA/ECB/PKCS1Padding", "BC", "BC", "SHA1PRNG", "DES");
        assertArrayEquals(data, jse.envelope(2, sealed3, cert, rsaUser.getPrivate(), "RSA/ECB/PKCS1Padding", "BC", "BC", "SHA1PRNG", "DES"));
    }

    /**
     * JUnit gives each test a fresh directory, so keystore files from different tests never meet.
     */
    @TempDir
    Path dir;

    /**
     * Static with the directory as a parameter, which lets JavasafeengineSignTest call it too;
     * generatePFX is reached through the alderelLocalStd cast.
     */
    static String pfx(KeyPair kp, byte[] cert, Path dir) throws Exception {
        // createTempFile picks a unique name, so several keystores can share one directory.
        Path f = Files.createTempFile(dir, "ks", ".p12");
        Files.write(f, ((alderelLocalStd) dev).generatePFX(kp, cert, "1234"));
        return f.toString();
    }

    @Test
    void keystoreGivesCertificateAndKeys() throws Exception {
        KeyStore ks = jse.getKeyStore("PKCS12", "BC", pfx(rsaUser, rsaUserCert, dir), "1234");
        // Collections.list drains the enumeration so the aliases can be counted: the file holds
        // exactly one.
        List<?> aliases = Collections.list(jse.getAliasEnum(ks));
        assertEquals(1, aliases.size());
        String alias = (String) aliases.get(0);
        // The certificate read back is byte-identical to the issued one, and the public key equals
        // the generated one.
        Certificate cert = jse.getCertFromStore(ks, alias, "1234");
        assertArrayEquals(rsaUserCert, cert.getEncoded());
        assertEquals(rsaUser.getPublic(), jse.getPublicKeyFromStore(ks, alias));
        // The private key is proven usable by signing and checking the result against the known
        // public key.
        PrivateKey pri = (PrivateKey) jse.getPrivateKeyFromStore(ks, alias, "1234");
        byte[] sig = jse.sign("keystore".getBytes(), pri, "SHA256withRSA", "BC");
        assertEquals(0, javasafeengine.verifySignWithRSAPublicKey(rsaUser.getPublic(), "keystore".getBytes(), sig, "SHA256withRSA"));

        // A wrong password and an unknown alias give null rather than throwing.
        assertNull(jse.getPrivateKeyFromStore(ks, alias, "wrong"));
        assertNull(jse.getCertFromStore(ks, "nobody", "1234"));
        assertNull(jse.getPublicKeyFromStore(ks, "nobody"));
        // For a file that does not exist the assertion accepts a null enumeration or an empty one.
        KeyStore empty = jse.getKeyStore("PKCS12", "BC", dir.resolve("missing.p12").toString(), "1234");
        assertFalse(jse.getAliasEnum(empty) != null && jse.getAliasEnum(empty).hasMoreElements());
    }
}
