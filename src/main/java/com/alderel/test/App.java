/*
 * Interactive console harness that drives three crypto devices obtained from a factory. It
 * generates key pairs on device slots, issues certificates and CRLs, builds PKCS#7 signatures and
 * envelopes, time-stamp responses and private-key envelope blobs, runs OCSP checks, and prints
 * each result as Base64. main loads three JSON context templates from files into static fields,
 * then runs a menu loop that reads stdin lines and dispatches by number. Most routines first
 * assign one of the three devices to the shared _myCryptoDevice, then call it; debug and debug2
 * read that field without assigning it. Base64 text becomes the byte[] that device calls take
 * through javasafeengine.b64tohex, and results go back through hex2b64 for printing.
 */
package com.alderel.test;

import com.alderel.cryptoDevice.alderelCryptoDevice;
import com.alderel.cryptoDevice.alderelCryptoDeviceFactory;
import com.alderel.cryptoDevice.alderelLocalStd;
import com.alderel.safeengine.javasafeengine;
import com.alderel.safeengine.alderelTimeStampBuilder;
import com.alderel.safeengine.alderelUtils;
import com.alderel.safeengine.shcaOcsp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.json.JSONObject;

public class App 
{
    static Logger logger4this = null;
    /**
     * The three devices are created once during static initialization, before main runs, so an
     * exception thrown by the factory surfaces as a class initialization error rather than inside
     * a menu choice.
     */
    private static alderelCryptoDevice daDevice  = alderelCryptoDeviceFactory.getInstance("DatechCrypto");
    private static alderelCryptoDevice swDevice  = alderelCryptoDeviceFactory.getInstance("SwxaJCE");
    private static alderelCryptoDevice lcDevice  = alderelCryptoDeviceFactory.getInstance("LocalCrypto");
    /**
     * These start empty and main overwrites the first three from files before any menu routine can
     * run, so routines always see the loaded templates.
     */
    private static String _GenCert_JsonCtx = "";
    private static String _GenTs_JsonCtx = "";
    private static String _GenCrl_JsonCtx = "";
    private static String _GenOcsp_JsonCtx = "";

    private static String _myProviderName = null;
    /**
     * Shared "current device": each routine that sets it overwrites the previous choice. Routines
     * that only read it depend on an earlier assignment and see null if none has happened.
     */
    private static alderelCryptoDevice _myCryptoDevice = null;
    /**
     * A single reader wraps System.in for the whole run, so input buffered by one readLine is not
     * lost to the next menu prompt.
     */
    private static BufferedReader _userInput = new BufferedReader(new InputStreamReader(System.in));

    /**
     * Generates a 2048-bit RSA pair on local slot 0 and exports it to a map whose "pubkey" entry
     * is Base64 text. It prints that key, converts it with getRSAPubkeyWithPKCS8, and prints the
     * converted form.
     */
    private static void debug3() throws IOException {
        // The cast throws ClassCastException unless the factory returned an alderelLocalStd for
        // the local device.
        alderelLocalStd myCryptoDevice = (alderelLocalStd)lcDevice;
        KeyPair kr = myCryptoDevice.genRSAKeyPairFromCryptoDevice(0,2048);
        Map<String,String> krMAP = alderelLocalStd.exportRSAKeyPair(kr);
        String sPub = krMAP.get("pubkey");
        System.out.println(sPub);
        byte[] b = javasafeengine.getRSAPubkeyWithPKCS8(javasafeengine.b64tohex(sPub));
        System.out.println(javasafeengine.hex2b64(b));
    }

    /**
     * Recovers a symmetric key that was encrypted with SM2, then uses it to run SM4 over the
     * encrypted file bytes and prints the output. It uses the SM2 pair at slot 1 of the current
     * device.
     */
    private static void debug2() throws IOException {
        String sDataSymKeyEnc = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABlea6ATk4tFCP7Pd4KZI8qR5SA7IhHBRjU5cy1Xe7wtAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAIbxG51+9H2ddRfjBwKBmhTc2q7m0pCRz0aLh7kM7ngfMMpUanvYskR0d8mwFB7n++LyFbj+hXxCHFKx6nCbJzxAAAADiK/yXb1CLptiuoYdzTAWR";
        String sEncFile = "lh4IBaFs0iQF6X3UrR1I7Td8hJD6XqtSp6Ee1RreSuuzUz6t+I1ThWQer4TIZtf9tQzFDUpeR1Z0u5kTtXylhOmcN1PQIRLNMeLy3nz90Txor59WBU41Qlb8ScsJp6mS/ZTr0hKXBWPF4YRKiPzCp7on0ds12nAafAxxSYIoA79b+QI+atyYPj1Cb/8XABh0D0gBn30uZ5NJzUlJwIU+wcHcyl3D8U9JNSc6gYC6EpBNUJf5xcMjsMLdRejHXooOTkb2rjI0aYI9fqXc3jlV2EhSTyoYKQTRdHdVa6CckQliR8Q1bi0wZWLbvPSsKBzwTsES1utI6Itb7B7XC0V58oSGaB91cuUJZOKetUVjf/Fa1o/plY4UVMPy7dKVIUia54K0NxLICtTa/UbbjAIkMfwkq4zSfHHKIfc+G+6Q7CY=";
        KeyPair myKR     = null;
        myKR = _myCryptoDevice.genSM2KeyPairFromCryptoDevice(1);
        // The raw ciphertext is first wrapped by toAsn1WithSM2Cipher into the ASN.1 form that
        // doSM2DecryptWithDeviceKeyPair is given.
        byte[] asn1_cipher = alderelUtils.toAsn1WithSM2Cipher(javasafeengine.b64tohex(sDataSymKeyEnc));
        byte[] symkey = _myCryptoDevice.doSM2DecryptWithDeviceKeyPair(myKR, asn1_cipher);
        try {
            // Only this SM4 step is guarded. Failures in key generation or SM2 decryption
            // propagate as thrown.
            byte[] msg = javasafeengine.doSymmetricAlgoWithAlgName("SM4", false, symkey, javasafeengine.b64tohex(sEncFile));
            System.out.println("MSG:"+javasafeengine.hex2b64(msg));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a PKCS#10 request for the SM2 pair at slot 1 of the current device, using a fixed
     * subject DN string, and prints it as Base64.
     */
    private static void debug() throws IOException {
        KeyPair myKR     = null;
        myKR = _myCryptoDevice.genSM2KeyPairFromCryptoDevice(1);
        byte[] bCSR = null;
        bCSR = _myCryptoDevice.generateSM2CsrWithDeviceKeyPair(myKR,"C=CN,CN=Example Certificate Authority Co., Ltd.");
        System.out.println("SM2csr:"+javasafeengine.hex2b64(bCSR));
    }

    /**
     * Produces private-key envelope blobs for two fresh key pairs on the local device, first SM2
     * and then RSA. Each private key is wrapped for a fixed certificate's public key, and the blob
     * is printed both as returned and after convertToSKFwithEncEnvelopedKeyBlob.
     */
    private static void genPrivateKeyCipherFromLocal() {
        _myCryptoDevice = lcDevice;
        KeyPair kr4Enc = null;

        kr4Enc = _myCryptoDevice.genSM2KeyPairFromCryptoDevice(0);
        String sSM2cert = "MIICFjCCAbugAwIBAgIILMMAVgAAANUwDAYIKoEcz1UBg3UFADAjMQswCQYDVQQGEwJDTjEUMBIGA1UEAwwLU0hFQ0FFQ0NTVUIwHhcNMTIwNDIxMTYwMDAwWhcNMTMwNDIxMTYwMDAwWjBpMQswCQYDVQQGEwJDTjESMBAGA1UECAwJ5LiK5rW35biCMQ4wDAYDVQQKDAVzaGVjYTEcMBoGCSqGSIb3DQEJARYNc2hlY2FAMTIzLmNvbTEYMBYGA1UEAwwP5aSW572R5a6h5qC45ZGYMFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAENAMhIf/M/aX/mO8CMv7aPFD1T+blbcnnZmYnJ4JUGo4F1bIMAK9ROZZgVSAjF8qBlITKz4uIE7jQU3xc9nKly6OBkDCBjTAMBgNVHRMEBTADAQEAMB0GA1UdJQQWMBQGCCsGAQUFBwMCBggrBgEFBQcDBDALBgNVHQ8EBAMCAMAwEQYJYIZIAYb4QgEBBAQDAgCAMB8GA1UdIwQYMBaAFDVmb0Y6BtdpXC3o68BOtQdiO8s4MB0GA1UdDgQWBBQ7KEkCUYKU9cXxU2hw72YWRaUmyzAMBggqgRzPVQGDdQUAA0cAMEQCIG1JMYo89a+EPeGSk1qAhhF+Ho9nR+mw8NOFvjX7iF2AAiCqIEAo+VdMN3cILU2grFi9LQ+UbGMAxP9BMO/hDqqwDQ==";
        byte[] bSM2cert = javasafeengine.b64tohex(sSM2cert);
        // The blob takes the certificate bytes and the private key's encoded form from getEncoded.
        // The cast is needed because the envelope method is called through alderelLocalStd, not
        // through the device type.
        byte[] b = ((alderelLocalStd)_myCryptoDevice).genSM2EncEnvelopedKeyBlobWithCert(bSM2cert, kr4Enc.getPrivate().getEncoded());
        System.out.println("SM2:"+javasafeengine.hex2b64(b));
        System.out.println("SM2_SKF:"+javasafeengine.hex2b64(alderelUtils.convertToSKFwithEncEnvelopedKeyBlob(b)));

        // kr4Enc and b are reused: the SM2 pair and blob are replaced by the RSA ones.
        kr4Enc = _myCryptoDevice.genRSAKeyPairFromCryptoDevice(0,2048);
        String sRSACert = "MIIFajCCA1KgAwIBAgIQRV8Fqa8SQ4GZMlfCVSGxcDANBgkqhkiG9w0BAQwFADBPMQswCQYDVQQGEwJDTjERMA8GA1UECgwIVW5pVHJ1c3QxLTArBgNVBAMMJFVuaVRydXN0IEdsb2JhbCBSb290IENBIFIxIC0gU3RhZ2luZzAeFw0yMDA5MjQxNjAwMDBaFw00NTA5MjQxNTU5NTlaME8xCzAJBgNVBAYTAkNOMREwDwYDVQQKDAhVbmlUcnVzdDEtMCsGA1UEAwwkVW5pVHJ1c3QgR2xvYmFsIFJvb3QgQ0EgUjEgLSBTdGFnaW5nMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEArh/kc8ThPRPYI8UXyNog/EkLjGK+/avXkEC5EQ1z2eLyyfMCC9IF5CLb8UIHaR30R6A7jkJ3Pz78OXU20GWJR0zq3GmTWCCPSxOble75XzMxj0I/mi9oZhKi5D/no9wm8zxEspixzIFAnewl+/zj1i8RleRFELX5Sw5NKPHQhsIZ6gfnNpJrJIDwJt55/dS8AIyyAgSlrjspCrjTlJfHphNnRhLk4kkbWu0U1uF6AUo0zMvcT8D8UkZ00FR0tKRIYCvPo8q27/jwb7IVEoh6kad9YNnZp5uIrh0fKoqH6t42BTHZFKoSiLf+9r9GqdOEIKWQuvY/Q9B+FeUf/TBbMEOKMe7UX2mKVwQ3ZZtG4KUKS5P/Ae6K4DgM1GrdqRRUqqmfSW2uks344QvSSd3eLRjkjlNIx6Pp6Zbb9Z7roT3EkMjQ6oMZFiNy/Ll/ZkW/yKx6mAGjK+1WlsN/IPomDEokrV7wwLBPPk4HThggAlB38b1CeqP1zFl3v639LYWRov2YwshliijaiHBkbTfgLRJ7Tuh+51FwiqDEY2zpQNkMrXCdblLwZE7Sm8TBQQ+wyInz94thDKej2pYn6k/jvqcbZG4b3ZPbsXUl4vhSNm7hS2SOWqWhmAVynOFS5D6w7mJ6N/r654iS0bHelGf7UKc50ow9tyNmUF9GtvTxzVUCAwEAAaNCMEAwDwYDVR0TAQH/BAUwAwEB/zAOBgNVHQ8BAf8EBAMCAYYwHQYDVR0OBBYEFCTkunuHv7GInsC3+z6L+ldLwaiWMA0GCSqGSIb3DQEBDAUAA4ICAQAZ3ZCoUZ3cOv4Pu28USZgi+av0OYNBZkuoA+OQ9Z36sTXjZXapRYPyNiBNz2PzMfDH3iu4FKXO0m+Za/s7NydBQipGbHfohPP2qB75O/GXf1/TXKsHw1R+DmceHR+m49I05iPVkBOIh5CHF8fEK3aMGuGTzBtj3T6zy1SEUdZ2M0PaiX2co9WXFZ8WHR6NTLVds5/vayDMfssrA6iUMG6BNRXmv2yrZzM1ogrf2k4qpkedfDmxFRtr1ZARH2TvfiMbk6MAkI7vToIFh5ZmmTSYRWg+mU1IWa9Toev8qs62XM/8nojD5lSiRwzcEvcCc18DWlTBY/NWCdN12vTpHQQgojGZWDXDFTNqrNMHTCCjeAxbNIaL4ggtnnZsTSBsyObUrHG/MCwM3T98+824+4pFaqPb+mVVm6qsJrp/CyBsGzYSt6SVbBz5sc5C7cu1WCsq/umDW4yzJnlEAL7j5bQa9I5teZSkfq5wcWHVpgdt/J9Ir5tIwyyJdd+Ufp+x/mQlSm/LgHVoWxR1MB33ouGD5fkkOLx4LYaX1dh1yR3az1MLzq+FqEtVKMOzKNCdqqEVHjykLW0VUziICVFtnb1sZJJGO2x2wu948jMwXAYDtavhJELRI1/RlLgnees/gtSpSeeJnlinqRnIe/tO0N714txcdjtFUBxeblAmIO046Q==";
        byte[] bRSAcert = javasafeengine.b64tohex(sRSACert);
        // The RSA variant also takes a symmetric algorithm name, "SM4" here, and the public key's
        // encoding, besides the certificate and private key.
        b = ((alderelLocalStd)_myCryptoDevice).genRSAEncEnvelopedKeyBlobWithCert(bRSAcert, "SM4", kr4Enc.getPrivate().getEncoded(), kr4Enc.getPublic().getEncoded());
        System.out.println("RSA:"+javasafeengine.hex2b64(b));
        System.out.println("RSA_SKF:"+javasafeengine.hex2b64(alderelUtils.convertToSKFwithEncEnvelopedKeyBlob(b)));

    }

    /**
     * Generates a 384-bit ECC pair on the device held in swDevice and issues a certificate for it
     * with null as the subject-key argument. It then produces a CRL signed by the same pair,
     * passing that certificate and the loaded CRL template.
     */
    private static void genCrlFromSwxa() {
        _myCryptoDevice = swDevice;
        KeyPair kr = null;
        // The signing index is obtained from the device for input 36, not used as a raw slot
        // number as some other routines do.
        int idx = _myCryptoDevice.calcECCsignIndexFromCryptoDevice(36);
        kr = _myCryptoDevice.genECCKeyPairFromCryptoDevice(idx,384);
        byte[] bCert = _myCryptoDevice.generateECCCertWithDeviceKeyPair(kr, null, alderelUtils.K_SGD_SHA256_ECDSA, _GenCert_JsonCtx);

        byte[] bCrl = _myCryptoDevice.generateECCCrlWithDeviceKeyPair(kr, bCert, alderelUtils.K_SGD_SHA256_ECDSA, _GenCrl_JsonCtx);
        System.out.println("CRL:"+javasafeengine.hex2b64(bCrl));
    }

    /**
     * Creates an SM2 pair on local slot 0 and issues a certificate for it from the certificate
     * template. It then signs "HelloWorld" as PKCS#7 with that pair and certificate, with flag
     * false, and prints the result.
     */
    private static void genPKCS7signFromLocal() {
        _myCryptoDevice = lcDevice;
        KeyPair kr = null;
        kr = _myCryptoDevice.genSM2KeyPairFromCryptoDevice(0);
        byte[] bCert = _myCryptoDevice.generateSM2CertWithDeviceKeyPair(kr, null, _GenCert_JsonCtx);

        String msg = "HelloWorld";
        // getBytes() uses the platform default charset. That makes no difference for this ASCII
        // text but would for other messages.
        byte[] bP7 = _myCryptoDevice.doSM2PKCS7signWithDeviceKeyPair(kr, bCert, msg.getBytes(), false);
        System.out.println("P7:"+javasafeengine.hex2b64(bP7));
    }

    /**
     * Issues two certificates on the swDevice device from one JSON context. The first is signed by
     * a 384-bit ECC key with SHA256-ECDSA, the second by a 4096-bit RSA key with SHA384-RSA. Each
     * one certifies a fixed subject public key under a fixed issuer certificate.
     */
    private static void genCertificateFromSwxa() {
        _myCryptoDevice = swDevice;
        KeyPair kp4signer = null;
        // The index for the ECC signer is derived by the device from 26. The RSA signer later uses
        // an index derived from 36.
        int idx = _myCryptoDevice.calcECCsignIndexFromCryptoDevice(26);
        kp4signer = _myCryptoDevice.genECCKeyPairFromCryptoDevice(idx, 384);

        // Subject: O=UniTrust, C=CN

        String sCtx = "{\"basic\":{\"version\":\"V3\",\"serialnumber\":\"20EC2CCF5AF94102BF83FA188B2CDC81\",\"notbefore\":\"20200927095750\",\"notafter\":\"20351009235959\",\"subjectDN\":{\"encoding\":\"utf8String\",\"C\":\"CN\",\"CN\":\"EXCA DV Server CA 2A - Staging\",\"O\":\"UniTrust\"},\"issuerDN\":{\"encoding\":\"utf8String\",\"C\":\"CN\",\"CN\":\"UniTrust Global Root CA R2 - Staging\",\"O\":\"UniTrust\"}},\"standard\":{\"basicConstraints\":{\"isCritical\":true,\"value\":{\"pathLenConstraint\":0,\"ca\":true,\"isCA\":true}},\"extKeyUsage\":{\"isCritical\":false,\"value\":[\"ServerAuth\",\"ClientAuth\"]},\"keyUsage\":{\"isCritical\":true,\"value\":[\"DigitalSignature\",\"NonRepudiation\"]},\"authorityInfoAccess\":{\"value\":[{\"oid\":\"1.3.6.1.5.5.7.48.1\",\"val\":\"http://ocsp-staging.pki.example/rcar2\"},{\"oid\":\"1.3.6.1.5.5.7.48.2\",\"val\":\"http://certs-staging.pki.example/rcar2.crt\"}],\"isCritical\":false},\"crlDistributionPoints\":{\"value\":[\"http://crl-staging.pki.example/root/rcar2.crl\"],\"isCritical\":false},\"certPolicies\":{\"value\":[{\"policyIdentifier\":\"2.5.29.32.0\",\"policyQualifiers\":[{\"CPSuri\":\"https://www.pki.example/repository\"}]}],\"isCritical\":false},\"subjectAlternativeName\":{}}}";

        String sSubjectKey = "MHYwEAYHKoZIzj0CAQYFK4EEACIDYgAE3CZzSH4fReu35oBlTkmMva+Ph1Nr+LJLH3Yn++QBzNWDU/UeNEVgqjHbeWczH5tFRZ9Yd1N9I3W8JPIQvVN65cn3AzjAWQL9WKEUB+xklMVJdDZ7zx3ZXxg5EdpzlWy9";

        String sIssuerCert = "MIICGzCCAaGgAwIBAgIQQcIN+/i3T4+7KuTSAY6YaDAKBggqhkjOPQQDAzBPMQswCQYDVQQGEwJDTjERMA8GA1UECgwIVW5pVHJ1c3QxLTArBgNVBAMMJFVuaVRydXN0IEdsb2JhbCBSb290IENBIFIyIC0gU3RhZ2luZzAeFw0yMDA5MjQxNjAwMDBaFw00NTA5MjQxNTU5NTlaME8xCzAJBgNVBAYTAkNOMREwDwYDVQQKDAhVbmlUcnVzdDEtMCsGA1UEAwwkVW5pVHJ1c3QgR2xvYmFsIFJvb3QgQ0EgUjIgLSBTdGFnaW5nMHYwEAYHKoZIzj0CAQYFK4EEACIDYgAE/kqEyr18yKo8hbxH2IdBai1SWtSAfnlqnJA2Lts9PgCkmfvwO+HFm+tMBqRKrpWNJeGVyI0ZGRzLrbgPAS/OUp2nB4Z//fveA44bPMgydiILsSexkxXmrQ+PkxNzZZBYo0IwQDAPBgNVHRMBAf8EBTADAQH/MA4GA1UdDwEB/wQEAwIBhjAdBgNVHQ4EFgQU2ujl920fSqd74Gr2xJx4EZIGf1swCgYIKoZIzj0EAwMDaAAwZQIwDW7oF7r3Tk8z/KOLPO4PN1BInR/soxNuCYi0jXN9ie+5gIhe/wAdVGV+C4emzPk2AjEAyhg64EW+qg2S2YZnxN2avPT5wKFLZIZ684dxM/UezT86jbf8vf8MhdkTxhSQUP2j";

        byte[] bSubjectKey = javasafeengine.b64tohex(sSubjectKey);
        byte[] bIssuerCert = javasafeengine.b64tohex(sIssuerCert);
        // This overload takes both the subject public key and the issuer certificate explicitly,
        // unlike calls elsewhere that pass null for the subject key and no issuer.
        byte[] bCert = _myCryptoDevice.generateECCCertWithDeviceKeyPair(kp4signer, bSubjectKey, bIssuerCert, alderelUtils.K_SGD_SHA256_ECDSA, sCtx);
        System.out.println("eccCert:"+javasafeengine.hex2b64(bCert));
        // Both idx and kp4signer are replaced here, so the ECC signer is no longer referenced
        // after the first certificate.
        idx = _myCryptoDevice.calcRSAsignIndexFromCryptoDevice(36);
        kp4signer = _myCryptoDevice.genRSAKeyPairFromCryptoDevice(idx,4096);
        sSubjectKey = "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAu6RhSSqyZ7BQdaH8Ui2GETwWPeOf099OFIUoRHyVNcg/aR2pdxudZlBIliSpFIQmaoJs8N5Fpd29Et4SD8BiZWDP4L6fXpxqolFxsMQaOV808CfljUybInnWuMkG53uTmeTjVbjfjzVGV9+jI4JHjo7do7dcahZOBnlfT3sWAXu7hlqhrYDVLxOyuXRkQPcILVfdy5MSpMVRawL3Lb37h3UYZ/q/dBpcPxTZQidJBU5T/mRuWRwC8cWyhrW3pOREgwJXmnhb3SH6KTw/7aAWOAgtp4ePeRC1bqJMad2lGu3nMrfHJVOEQXhjAJzpxmNNcb2mVPM/RewlesM2UJLWjxoD1nhYsXfKqMq8v2L8y17PZa+bPRl0TW9u0TUaKLC4RWuHRzcfzn1TEpRkBDCBfhZ7m+wpGA9tpE5DiR8svDqExg9Pv228yY6+msOd4EaS9QlGMdcYW0rNsLAvQ0F+mYISbE0iPjdx6h/0D39WQ6Nir9357TNMB4U5i7rNmWu4S389x9K6f2BJZ5zPPhwjbUt6LJRoZHpXZIcGZbApEY7RqKf7fjDQZYueVMTeKFJfFyG90tDW0JdX2VPVFCMmZyPUCiMs+s2ilufLszxKqoLrD2MZ7BZzDF5tqQq8kA6YuKsOdB4tHffAHnq0ZUPDQWUXsCywsBcNHqJxhpEJemcCAwEAAQ==";

        sIssuerCert = "MIIFajCCA1KgAwIBAgIQRV8Fqa8SQ4GZMlfCVSGxcDANBgkqhkiG9w0BAQwFADBPMQswCQYDVQQGEwJDTjERMA8GA1UECgwIVW5pVHJ1c3QxLTArBgNVBAMMJFVuaVRydXN0IEdsb2JhbCBSb290IENBIFIxIC0gU3RhZ2luZzAeFw0yMDA5MjQxNjAwMDBaFw00NTA5MjQxNTU5NTlaME8xCzAJBgNVBAYTAkNOMREwDwYDVQQKDAhVbmlUcnVzdDEtMCsGA1UEAwwkVW5pVHJ1c3QgR2xvYmFsIFJvb3QgQ0EgUjEgLSBTdGFnaW5nMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEArh/kc8ThPRPYI8UXyNog/EkLjGK+/avXkEC5EQ1z2eLyyfMCC9IF5CLb8UIHaR30R6A7jkJ3Pz78OXU20GWJR0zq3GmTWCCPSxOble75XzMxj0I/mi9oZhKi5D/no9wm8zxEspixzIFAnewl+/zj1i8RleRFELX5Sw5NKPHQhsIZ6gfnNpJrJIDwJt55/dS8AIyyAgSlrjspCrjTlJfHphNnRhLk4kkbWu0U1uF6AUo0zMvcT8D8UkZ00FR0tKRIYCvPo8q27/jwb7IVEoh6kad9YNnZp5uIrh0fKoqH6t42BTHZFKoSiLf+9r9GqdOEIKWQuvY/Q9B+FeUf/TBbMEOKMe7UX2mKVwQ3ZZtG4KUKS5P/Ae6K4DgM1GrdqRRUqqmfSW2uks344QvSSd3eLRjkjlNIx6Pp6Zbb9Z7roT3EkMjQ6oMZFiNy/Ll/ZkW/yKx6mAGjK+1WlsN/IPomDEokrV7wwLBPPk4HThggAlB38b1CeqP1zFl3v639LYWRov2YwshliijaiHBkbTfgLRJ7Tuh+51FwiqDEY2zpQNkMrXCdblLwZE7Sm8TBQQ+wyInz94thDKej2pYn6k/jvqcbZG4b3ZPbsXUl4vhSNm7hS2SOWqWhmAVynOFS5D6w7mJ6N/r654iS0bHelGf7UKc50ow9tyNmUF9GtvTxzVUCAwEAAaNCMEAwDwYDVR0TAQH/BAUwAwEB/zAOBgNVHQ8BAf8EBAMCAYYwHQYDVR0OBBYEFCTkunuHv7GInsC3+z6L+ldLwaiWMA0GCSqGSIb3DQEBDAUAA4ICAQAZ3ZCoUZ3cOv4Pu28USZgi+av0OYNBZkuoA+OQ9Z36sTXjZXapRYPyNiBNz2PzMfDH3iu4FKXO0m+Za/s7NydBQipGbHfohPP2qB75O/GXf1/TXKsHw1R+DmceHR+m49I05iPVkBOIh5CHF8fEK3aMGuGTzBtj3T6zy1SEUdZ2M0PaiX2co9WXFZ8WHR6NTLVds5/vayDMfssrA6iUMG6BNRXmv2yrZzM1ogrf2k4qpkedfDmxFRtr1ZARH2TvfiMbk6MAkI7vToIFh5ZmmTSYRWg+mU1IWa9Toev8qs62XM/8nojD5lSiRwzcEvcCc18DWlTBY/NWCdN12vTpHQQgojGZWDXDFTNqrNMHTCCjeAxbNIaL4ggtnnZsTSBsyObUrHG/MCwM3T98+824+4pFaqPb+mVVm6qsJrp/CyBsGzYSt6SVbBz5sc5C7cu1WCsq/umDW4yzJnlEAL7j5bQa9I5teZSkfq5wcWHVpgdt/J9Ir5tIwyyJdd+Ufp+x/mQlSm/LgHVoWxR1MB33ouGD5fkkOLx4LYaX1dh1yR3az1MLzq+FqEtVKMOzKNCdqqEVHjykLW0VUziICVFtnb1sZJJGO2x2wu948jMwXAYDtavhJELRI1/RlLgnees/gtSpSeeJnlinqRnIe/tO0N714txcdjtFUBxeblAmIO046Q==";

        bSubjectKey = javasafeengine.b64tohex(sSubjectKey);
        bIssuerCert = javasafeengine.b64tohex(sIssuerCert);
        // The same sCtx is reused, so both certificates get the serial number, validity, names and
        // extensions written in that JSON.
        bCert = _myCryptoDevice.generateRSACertWithDeviceKeyPair(kp4signer, bSubjectKey, bIssuerCert, alderelUtils.K_SGD_SHA384_RSA, sCtx);
        System.out.println("rsaCert:"+javasafeengine.hex2b64(bCert));
    }

    /**
     * Signs an RSA certificate with a 2048-bit pair at fixed slot 13 of daDevice. It passes no
     * subject key and reads the context from makeCert4TimeStamp.txt.
     */
    private static void genCertificateFromDatech() {
        _myCryptoDevice = daDevice;
        KeyPair kp4signer = null;
        kp4signer = _myCryptoDevice.genRSAKeyPairFromCryptoDevice(13,2048);
        // new String(byte[]) decodes the file with the platform default charset, so non-ASCII JSON
        // content depends on that setting.
        String sCtx = new String(alderelUtils.readBufferFromFilePath("safeengine/makeCert4TimeStamp.txt"));
        byte[] bCert = _myCryptoDevice.generateRSACertWithDeviceKeyPair(kp4signer, null, alderelUtils.K_SGD_SHA256_RSA, sCtx);
        System.out.println("rsaCert:"+javasafeengine.hex2b64(bCert));
    }

    /**
     * Issues an SM2 certificate for the public key inside a fixed PKCS#10 request. The request is
     * parsed to JSON, its "PUBKEY" value is extracted, and that key is certified with an SM2
     * signer on daDevice under the time-stamp certificate template.
     */
    private static void genSM2CertificateFromDatech() {
        _myCryptoDevice = daDevice;
        String sP10 = "MIIBPzCB4wIBADCBgDELMAkGA1UEBgwCQ04xETAPBgNVBAMMCHZlbml3YW5nMQ4wDAYDVQQKDAVzaGVjYTEjMCEGCgmSJomT8ixkAQMME3dhbmd5dWxpbkBzaGVjYS5jb20xFjAUBgNVBAsMDVJBIFNIRUNBLixDT00xETAPBgNVBAcMCHNoYW5naGFpMFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAE+BEHtzQcAvz/FDuQ8sYgoaKtv1UycQtbzdkeh9CyAeAEa9eqtbHxX8dIP/UFggS2RJeF5E2qOs2cZghwII6IF6AAMAwGCCqBHM9VAYN1BQADSQAwRgIhAPTSG6wgXQE3F+O9Mx5HVD/2ankA3vl+L0WWuMgvnTHWAiEA2uDMiUqDNhAamLvIgbHoCXiSc7AS749Eddna6cAHnMs=";
        KeyPair kp4signer = null;
        // The signer index is derived by the device from 1, not used directly as a slot.
        int idx = _myCryptoDevice.calcSM2signIndexFromCryptoDevice(1);
        kp4signer = _myCryptoDevice.genSM2KeyPairFromCryptoDevice(idx);

        String sCtx = new String(alderelUtils.readBufferFromFilePath("safeengine/makeCert4TimeStamp.txt"));

        String myJSON = javasafeengine.getJSONStringOfP10FromCSR(javasafeengine.b64tohex(sP10));
        // org.json's getString throws an unchecked JSONException if "PUBKEY" is absent. Nothing
        // here or in main catches it, so the program would end.
        String sPubkey = new JSONObject(myJSON).getString("PUBKEY");
        System.out.println("PUBKEY:"+sPubkey);

        byte[] bCert = _myCryptoDevice.generateSM2CertWithDeviceKeyPair(kp4signer, javasafeengine.b64tohex(sPubkey), sCtx);
        System.out.println("sm2Cert:"+javasafeengine.hex2b64(bCert));
    }


    /**
     * On the local device, issues an SM2 certificate, builds two time-stamp requests, makes an SM2
     * time-stamp response, and parses and validates a modified copy of it. It then repeats the
     * response step with an RSA pair and a SHA1-RSA certificate. The requests digest "HelloWorld"
     * with SM3 and with SHA1, and both pass 100 as the second builder argument.
     */
    private static void genTimeStampFromLocal() {
        _myCryptoDevice = lcDevice;
        KeyPair kr = null;
        kr = _myCryptoDevice.genSM2KeyPairFromCryptoDevice(0);
        byte[] bCert = _myCryptoDevice.generateSM2CertWithDeviceKeyPair(kr, null, _GenCert_JsonCtx);

        String msg = "HelloWorld";
        byte[] bTsReq = alderelTimeStampBuilder.buildAlderelSm2TimeStampRequest(javasafeengine.digestMessage(msg.getBytes(), "SM3"), 100);
        byte[] bTsReq2 = alderelTimeStampBuilder.buildAlderelRsaTimeStampRequest(javasafeengine.digestMessage(msg.getBytes(), "SHA1"), 100);
        // The SM2 response is generated for bTsReq2, the SHA1-based request. Validation below
        // compares it against bTsReq, the SM3-based one.
        byte[] bTsRes = _myCryptoDevice.genrateSM2timeStampResWithDeviceKeyPair(kr, bTsReq2, bCert, new Date(), _GenTs_JsonCtx);
        try {
            // Alter one byte of the response before parsing and validating it
            bTsRes[bTsRes.length-2] = 10;
            TimeStampResponse tsResp = new TimeStampResponse(bTsRes);
            // Bouncy Castle's validate throws TSPException when the response does not match the
            // request or carries no valid token. That exception is caught and printed below.
            tsResp.validate(new TimeStampRequest(bTsReq));
        } catch (TSPException e ) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // This line runs whether parsing and validation succeeded or failed, because both
        // exception types are caught above.
        System.out.println("[OK]SM2_TS:"+javasafeengine.hex2b64(bTsRes));

        kr = _myCryptoDevice.genRSAKeyPairFromCryptoDevice(0,2048);
        bCert = _myCryptoDevice.generateRSACertWithDeviceKeyPair(kr, null, alderelUtils.K_SGD_SHA1_RSA, _GenCert_JsonCtx);
        // The RSA response answers bTsReq, the SM3 request, and is signed with SHA1-RSA using the
        // certificate issued just above.
        bTsRes = _myCryptoDevice.genrateRSAtimeStampResWithDeviceKeyPair(kr, bTsReq, bCert, new Date(), alderelUtils.K_SGD_SHA1_RSA, _GenTs_JsonCtx);
        System.out.println("RSA_TS:"+javasafeengine.hex2b64(bTsRes));
    }

    /**
     * On swDevice, makes an SM2 pair at slot 1 with a certificate and prints a time-stamp response
     * for an SM3 request. It then round-trips "ACME" through a PKCS#7 envelope, encrypting to the
     * certificate with SM4 and decrypting with the same pair, and finally decodes a fixed
     * envelope.
     */
    private static void genTimeStampFromSwxa() {
        _myCryptoDevice = swDevice;
        KeyPair kr = null;
        kr = _myCryptoDevice.genSM2KeyPairFromCryptoDevice(1);
        byte[] bCert = _myCryptoDevice.generateSM2CertWithDeviceKeyPair(kr, null, _GenCert_JsonCtx);

        String msg = "HelloWorld";
        byte[] bTsReq = alderelTimeStampBuilder.buildAlderelSm2TimeStampRequest(javasafeengine.digestMessage(msg.getBytes(), "SM3"), 100);
        byte[] bTsRes = _myCryptoDevice.genrateSM2timeStampResWithDeviceKeyPair(kr, bTsReq, bCert, new Date(), _GenTs_JsonCtx);

        System.out.println("TS:"+javasafeengine.hex2b64(bTsRes));
        byte[]  envBlob = _myCryptoDevice.encodePKCS7EnveloperByDevice(bCert, "ACME".getBytes(), alderelUtils.K_ALDEREL_SYM_SM4);
        byte[] bMsg = _myCryptoDevice.decodePKCS7EnveloperWithDeviceKeyPair(kr, envBlob);
        // new String uses the platform default charset, which round-trips the ASCII "ACME" bytes
        // unchanged.
        System.out.println("MSG:"+new String(bMsg));
        String content = "MIIBLQYKKoEcz1UGAQQCA6CCAR0wggEZAgEAMYHmMIHjAgEBMFQwQDELMAkGA1UEBhMCQ04xDTALBgNVBAoMBFRlc3QxDTALBgNVBAsMBFRlc3QxEzARBgNVBAMMClRlc3RVc2VyMDECEGZJgd3YijNGxBdfIt7zwyMwCwYJKoEcz1UBgi0DBHsweQIgZxOgDAHMdNl7XgwGmVijXGcK+GvhCJad+/oDIZeAft0CIQD14y+kJEUsmD6g+rWgCqWTecGoe1h+NrOsvhlqX8qdmgQgCgAmBdjMDU1Zw71FslUqb1aF1DAROPcu3xF27FgDlL0EEDPyaSAq7aAnqAv7jE3vslwwKwYKKoEcz1UGAQQCATALBgcqgRzPVQFoBQCAEKj0zxEG1pc8n8Pp0TcTQGk=";
        // The decoded result of the fixed envelope is discarded. Only exceptions from this call
        // would be visible.
        _myCryptoDevice.decodePKCS7EnveloperWithDeviceKeyPair(kr, javasafeengine.b64tohex(content));
    }

    /**
     * Runs two OCSP checks through shcaOcsp.check on three certificates decoded from Base64. The
     * first passes Y2 with Y1, the second Y1 with RC, and each boolean-or-object result is printed
     * after "OCSP:".
     */
    private static void checkOcspOfCertificates() {
        String certRCB64 = "MIIDODCCAiCgAwIBAgIQRFKgsukFOUZ6U7BPI2qjwzANBgkqhkiG9w0BAQsFADA2MQswCQYDVQQGEwJDTjERMA8GA1UECgwIVW5pVHJ1c3QxFDASBgNVBAMMC1VDQSBSb290IEcyMB4XDTE2MDkwMTAwMDAwMFoXDTM2MTIzMTAwMDAwMFowNjELMAkGA1UEBhMCQ04xETAPBgNVBAoMCFVuaVRydXN0MRQwEgYDVQQDDAtVQ0EgUm9vdCBHMjCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBANswIkZMROhLDsyUvUr0skfmjf1ekvEYYhuru2jVJ29fHSjoXqgYw4/h5LwAd051a+cLSjekY30nsWOLBsfIPPkrlV4DfJ9hXHkfzpf7haUFKSWxpMtvALLLUJynkXwZ8w7BXw9QSRkFyB9U5sKb9+UJ7w5fYl7D8LTDelqXPsQNtmVWdPrXxuPoMjm2QWEduUsF6brmLbBgDxor8RWAHXwAjqJXwsOdjd1L+R1HwGTKMpbf6Zx9oJ6Fg8zb0oXG1evzowq0NMuULrczHvb1zsNbXb2glfy0mUclu40/lZfEOsXGM08Uu4i70B+CQ4r6h1D5xSmKHgzdJHD3J+O1ABUCAwEAAaNCMEAwDgYDVR0PAQH/BAQDAgEGMA8GA1UdEwEB/wQFMAMBAf8wHQYDVR0OBBYEFOS7LJ+ytRyIMa9/y9z0BSvghfcBMA0GCSqGSIb3DQEBCwUAA4IBAQDMEeGod//fwhQcGmlqb03c/LO8a61Gv3Rf1GPtt4xDhO6oveBEVH5sPPcJSFB+nEiGHhntFADVnNY6tK9zde5M0CQpZlBu5/wG7JICDNa6tVvDffxkX5/ftwiEmdHVDuqhl1PguMVh3CJO9P22Pm8zVWXEPTdEHY7qqRnwocy5nFFtNoahO498z0CBX/rzlLayUrxFoNS0fgeR2n8IazplHov9QHIk7EHLIseTfltcnLhKz5CLkeYyBSGXUFZrKLYclpabl/udN22nAr9zsRjJz8SzeyZIrGlYmhXNKghNS0M2llu951BFkqsI+65Ws05La3PA9+adN0KrYCaezh00";
        String certY1B64 = "MIIEUzCCAzugAwIBAgIQTw61Q+oLwCB+3I5tigGMmjANBgkqhkiG9w0BAQsFADA2MQswCQYDVQQGEwJDTjERMA8GA1UECgwIVW5pVHJ1c3QxFDASBgNVBAMMC1VDQSBSb290IEcyMB4XDTE2MDkwNzAwMDAwMFoXDTI5MTIzMTAwMDAwMFowMzELMAkGA1UEBhMCQ04xETAPBgNVBAoMCFVuaVRydXN0MREwDwYDVQQDDAhTSEVDQSBHMjCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAN6IIHj7qZIYrz466zxTGCPURSI6GZqbFCTtxBrPnTE5SKtCIyqRNwj/+3A9f/cCyWYHptLeGeY80WORDGuZBBHiVTEsIHSnXZvfqCnQf9KmAisVOOTIGCPWJvCRnfMWLdAcENNaZDIxpkc31ZejALBNPHJDDhxmt6PqyvdX5/cF6gkXO2OOzCa/EF5+x9LwWUKAGR/b+x5j5vt637AQjNmt5Xym63sQdwEaAHqTuPCbcwl+Y1eKXmWuFUXcMk+JdbOhXmjqbOIhup5yrx+hyXc+dtRBJzuSEpvC7WkXLJInR2dqb+Bc2ReJd6zM1deM1MPRmqdJQKEDyT7lEXST53UCAwEAAaOCAV4wggFaMD0GA1UdIAQ2MDQwMgYEVR0gADAqMCgGCCsGAQUFBwIBFhxodHRwOi8vd3d3LnNoZWNhLmNvbS9wb2xpY3kvMH0GCCsGAQUFBwEBBHEwbzA2BggrBgEFBQcwAYYqaHR0cDovL29jc3AzLnNoZWNhLmNvbS9vY3NwL3Jvb3Qvcm9vdC5vY3NwMDUGCCsGAQUFBzAChilodHRwOi8vbGRhcDIuc2hlY2EuY29tL3Jvb3QvdWNhZzJyb290LmRlcjAdBgNVHQ4EFgQUVoje4xhDgrdypCbrRKli0IfErCYwHwYDVR0jBBgwFoAU5Lssn7K1HIgxr3/L3PQFK+CF9wEwNgYDVR0fBC8wLTAroCmgJ4YlaHR0cDovL2xkYXAyLnNoZWNhLmNvbS9yb290L3VjYWcyLmNybDAOBgNVHQ8BAf8EBAMCAYYwEgYDVR0TAQH/BAgwBgEB/wIBADANBgkqhkiG9w0BAQsFAAOCAQEAhaqUxheQ0mh+vzyBR/mw4V1v7R3O58GEe+7LN2798JAcFmUVGa0WgO67ISerXbdQWRMOvnNf0A62WlWU0nXy01xxflZWFtoCgD8wV5CaTzMH6gYeqWb6Fy4D/6w3Jw14fWw0bPClocMYkBkmWbWCXG0bollekBcZYoTpWwxOKCzVzgBd4evSRQkNDhbT6EIDenOPZKLuuFEZkeqe5jFJDbdkWbpfkkA2ypr46sL2eW7mobNmrIp10O9esDZWSB7A0kAHjH2/W8Lz9b/NcT72f9fAYDGiq2OQ+F3LlGJK8aDrNAGRvXMbIJeZrIB8I/V8rZrQc5sqZf2rfj9VnECIsA==";
        String certY2B64 = "MIIF4TCCBMmgAwIBAgIQZjRA1g+N3Hz+bilR1Vc2+zANBgkqhkiG9w0BAQsFADAzMQswCQYDVQQGEwJDTjERMA8GA1UECgwIVW5pVHJ1c3QxETAPBgNVBAMMCFNIRUNBIEcyMB4XDTIwMTAyMzA0MzQ0MloXDTIwMTEyMzE1NTk1OVoweDELMAkGA1UEBhMCQ04xDzANBgNVBAgeBk4KbXdeAjErMCkGA1UECh4ibUuL1U4KbXdeAmVwW1eLwU5mi6SLwU4tX8NnCZZQUWxT+DErMCkGA1UEAx4ibUuL1U4KbXdeAmVwW1eLwU5mi6SLwU4tX8NnCZZQUWxT+DCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKcAuVwByWmL9dil8MJk0QSaUlflJPkvMLMA+Xt83itl5fH8IAQ4wy3Z+XfxT+YVc+CXfzyWTk7YQKx6VFB/6flqBr0iRnI/UHZusbjve1yZKmEHVs8GduhZZ3uzfNcwnz6f400626ryC7JR78Xd8Wp3An/9Wk2PPROV0kb9J7ZpGI2uq0kpXBHM+YyBQoLQcupNh1MFh7wDA10VBxGm5b3T76U5Oz0YEcn367f9SAIZxOccxU87eJOJoCMs3qiqQEQsgtHwXhZuXp/OUOYQKBSen4HlsGBJ8uRHBaj2eWDfP6Xl38rxjG/UK8o3eVQfEsEF37JLL8uTVf51Gd7MQGECAwEAAaOCAqowggKmMCIGA1UdIwEB/wQYMBaAFFaI3uMYQ4K3cqQm60SpYtCHxKwmMCAGA1UdDgEB/wQWBBTtRy8Dysxeci08U5W1Jd6GkirmtTAOBgNVHQ8BAf8EBAMCBsAwEwYDVR0lBAwwCgYIKwYBBQUHAwIwQgYDVR0gBDswOTA3BgkqgRwBhu86gRUwKjAoBggrBgEFBQcCARYcaHR0cDovL3d3dy5zaGVjYS5jb20vcG9saWN5LzAJBgNVHRMEAjAAMH0GCCsGAQUFBwEBBHEwbzA4BggrBgEFBQcwAYYsaHR0cDovL29jc3AzLnNoZWNhLmNvbS9vY3NwL3NoZWNhL3NoZWNhLm9jc3AwMwYIKwYBBQUHMAKGJ2h0dHA6Ly9sZGFwMi5zaGVjYS5jb20vcm9vdC9zaGVjYWcyLmRlcjAgBggqgRzQFAQBAwQUExIwMDEyMDA2MTYwMDU3NTgxMjMwJwYJKoEchu86C4FNBBoTGDIwM0BYWTAwMTIwMDYxNjAwNTc1ODEyMzAQBgkqgRyG7zoLgU4EAxMBMTAhBgkqgRyG7zoLgVIEFBMSMDAxMjAwNjE2MDA1NzU4MTIzMIHqBgNVHR8EgeIwgd8wgZ6ggZuggZiGgZVsZGFwOi8vbGRhcDIuc2hlY2EuY29tOjM4OS9jbj1DUkw2NDM5My5jcmwsb3U9UkExMjA1MDEwMCxvdT1DQTIwMDExLG91PWNybCxvPVVuaVRydXN0P2NlcnRpZmljYXRlUmV2b2NhdGlvbkxpc3Q/YmFzZT9vYmplY3RDbGFzcz1jUkxEaXN0cmlidXRpb25Qb2ludDA8oDqgOIY2aHR0cDovL2xkYXAyLnNoZWNhLmNvbS9DQTIwMDExL1JBMTIwNTAxMDAvQ1JMNjQzOTMuY3JsMA0GCSqGSIb3DQEBCwUAA4IBAQCTJ/VAgmzvMQ1IitCQkLi93ZyNlN47H0bN8uvgIVEpMRHk4K4WXDa2a8Cie9AX7cwQEkplwS3cIyZE+rFrfcr0SP3jd9TjqcfeVcbMZsXxv9RFoLWXoMzMtNXBQr4GQPgCybOC99l+ty4rq4myyO7mhjYzH8InCjmz1wKoeR+dHehgzDGWExwITo17i4Cbk2huke6cuU62WXGun8XEPL8q6RoznbZ5XqKanx3GHxSTAeVrmy7K+IqIdmPnWI3JFl1PXSwHq6g0f45mrB/heYFj1O15JWw/M1+oAZm3Kvaq3ZCiNlHz9RfsvVv9oY9Vo7kG35XRSV89xBx8uYbAAKIW";
        // Both checks share one try, so any exception in the first, including a failed
        // X509Certificate cast, skips the second.
        try {
            System.out.println("OCSP:"+shcaOcsp.check((X509Certificate)javasafeengine.getCertificateFromBuffer(javasafeengine.b64tohex(certY2B64)), (X509Certificate)javasafeengine.getCertificateFromBuffer(javasafeengine.b64tohex(certY1B64))));
            System.out.println("OCSP:"+shcaOcsp.check((X509Certificate)javasafeengine.getCertificateFromBuffer(javasafeengine.b64tohex(certY1B64)), (X509Certificate)javasafeengine.getCertificateFromBuffer(javasafeengine.b64tohex(certRCB64))));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On daDevice, uses an SM2 pair at raw slot 3 and an RSA 4096 pair at raw slot 101, each with
     * a certificate from the shared template. Both time-stamp responses answer the same SM3-based
     * request, and the RSA one is signed with SHA1-RSA.
     */
    private static void genTimeStampFromDatech() {
        _myCryptoDevice = daDevice;
        KeyPair kr = null;
        kr = _myCryptoDevice.genSM2KeyPairFromCryptoDevice(3);
        byte[] bCert = _myCryptoDevice.generateSM2CertWithDeviceKeyPair(kr, null, _GenCert_JsonCtx);

        String msg = "HelloWorld";
        byte[] bTsReq = alderelTimeStampBuilder.buildAlderelSm2TimeStampRequest(javasafeengine.digestMessage(msg.getBytes(), "SM3"), 100);
        byte[] bTsRes = _myCryptoDevice.genrateSM2timeStampResWithDeviceKeyPair(kr, bTsReq, bCert, new Date(), _GenTs_JsonCtx);

        System.out.println("TS:"+javasafeengine.hex2b64(bTsRes));

        kr = _myCryptoDevice.genRSAKeyPairFromCryptoDevice(101,4096);
        bCert = _myCryptoDevice.generateRSACertWithDeviceKeyPair(kr, null, alderelUtils.K_SGD_SHA1_RSA, _GenCert_JsonCtx);
        bTsRes = _myCryptoDevice.genrateRSAtimeStampResWithDeviceKeyPair(kr, bTsReq, bCert, new Date(), alderelUtils.K_SGD_SHA1_RSA, _GenTs_JsonCtx);
        System.out.println("TS_4096:"+javasafeengine.hex2b64(bTsRes));

    }

    /**
     * A null from readLine means stdin has ended, so it is mapped to "0". Both menus treat 0 as
     * leave, which ends the loops at end of input instead of repeating the prompt forever.
     */
    private static String readUserInput() throws IOException {
        String sRet = _userInput.readLine();
        System.out.println();
        return sRet == null ? "0" : sRet;
    }

    /**
     * Sub-menu whose choices 1, 2 and 3 run the time-stamp routines for the local, swDevice and
     * daDevice devices, repeating until 0 is entered.
     */
    private static void printTestSignView() throws IOException {
        int dSelect = -1;
        while(true) {
            System.out.print("\n");
            System.out.print("-------------------------------------------------------------\n");
            System.out.print("->1.Sign and VerifySign\n");
            System.out.print("-------------------------------------------------------------\n");
            System.out.print("1|Local Crypto Device.\n");
            System.out.print("2|Swxa Crypto Device.\n");
            System.out.print("3|Datech Crypto Device.\n");
            System.out.print("\n");
            System.out.print("Please enter the number[Return(0)]:");
            try {
                // Non-numeric text, surrounding spaces, or numbers outside int range throw
                // NumberFormatException and become -1, which reaches "Wrong Choice." For example,
                // input " 2" gives -1, not 2.
                dSelect = Integer.valueOf(readUserInput());
            } catch (NumberFormatException e) {
                dSelect = -1;
            }
            if(dSelect == 1) genTimeStampFromLocal();
            else if(dSelect == 2) genTimeStampFromSwxa();
            else if(dSelect == 3) genTimeStampFromDatech();
            else if(dSelect == 0) return;
            else {
                System.out.print("Wrong Choice.\n");
            }
        }
    }

    /**
     * Top-level menu loop. 0 returns to main, which then ends. Numbers with no branch, such as 8
     * or a parse failure mapped to -1, fall through silently and the banner redraws.
     */
    private static void printTestMainView() throws IOException {
        int dSelect = 0;
        while(true) {
            System.out.print("==============================================================================\n");
            System.out.print("=                                                                            =\n");
            System.out.print("=                      UniTrust JAVA SafeEngine Tools Program                =\n");
            System.out.print("=                   Copyright 1999-2020 EXCA. All rights reserved.           =\n");
            System.out.print("=                                                                            =\n");
            System.out.print("==============================================================================\n");
            System.out.print("\n");
            System.out.print("Please choose functions.\n");
            System.out.print("01. Generate Time Stamp.\t\t02. Sign and VerifySign.\n");
            System.out.print("03. Generate Certificate.\t\t04. Generate CRL.\n");
            System.out.print("05. Generate PrivateKey.\t\t06. Test OCSP.\n");
            System.out.print("07. Time Stamp Loops.\n");
            System.out.print("97. Thread Test for 3DES.\t\t98. Thread Test for SM4.\n");
            System.out.print("0. Exit.\n");
            System.out.print("\n");
            System.out.print("Please enter your choice:");
            try {
                dSelect = Integer.valueOf(readUserInput());
            } catch (NumberFormatException e) {
                dSelect = -1;
            }
            // Choice 1 opens the time-stamp sub-menu. Choices 2 to 6 each run one routine and
            // return to this loop.
            if(dSelect == 0) return;
            else if(dSelect == 1) printTestSignView();
            else if(dSelect == 2) genPKCS7signFromLocal();
            else if(dSelect == 3) genSM2CertificateFromDatech();
            else if(dSelect == 4) genCrlFromSwxa();
            else if(dSelect == 5) genPrivateKeyCipherFromLocal();
            else if(dSelect == 6) checkOcspOfCertificates();
            else if(dSelect == 7) {
                // Four threads start and the menu resumes at once, so their output can interleave
                // with later prompts and menu work.
                new Thread(new LocalSm2TimeStampLoop()).start();
                new Thread(new SM2TimeStampLoop()).start();
                new Thread(new RsaTimeStampLoop()).start();
                new Thread(new SwxaRsaTimeStampLoop()).start();
            }
            else if(dSelect == 97) {
                // run() is called directly rather than through a Thread, so the 20 runs execute
                // one after another on this thread and the menu waits until all finish. Choice 98
                // does the same.
                for(int i = 0;i<20;i++) (new Processor4_3DES()).run();
            }
            else if(dSelect == 98) {
                for(int i = 0;i<20;i++) (new Processor4_SM4()).run();
            }
        }
    }

    /**
     * Loads the certificate, time-stamp and CRL JSON templates, decoding each with the platform
     * default charset, then hands control to the menu. An IOException from a load or from reading
     * stdin prints its trace and ends the program. Unchecked exceptions from any routine propagate
     * out of main uncaught.
     */
    public static void main( String[] args ) {
        try {
            _GenCert_JsonCtx = new String(alderelUtils.readBufferFromFilePath("safeengine/makeCert4GB.txt"));
            _GenTs_JsonCtx = new String(alderelUtils.readBufferFromFilePath("safeengine/makeTimeStamp.txt"));
            _GenCrl_JsonCtx = new String(alderelUtils.readBufferFromFilePath("safeengine/makeCrl.txt"));

            printTestMainView();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
