/*
 * Checks the engine's building blocks against fixed inputs: Base64, message digests of known
 * vectors, symmetric ciphers by name and by numeric id, password-derived keys, key format
 * conversions for SM2, RSA and ECC, random bytes, SM2 encryption and the version text. Keys come
 * from the local crypto device, and files for the stream and file forms go into a per-test
 * temporary directory. Results are compared with published vectors, with the same computation done
 * through the JDK, or by a round trip back to the input.
 */
package com.alderel.safeengine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alderel.cryptoDevice.alderelCryptoDevice;
import com.alderel.cryptoDevice.alderelCryptoDeviceFactory;

/** javasafeengine jobs 1-4, 6, 13: encoding, digests, symmetric, keys and random, SM2 encryption, version. */
class JavasafeengineCoreTest {

    static final alderelCryptoDevice dev = alderelCryptoDeviceFactory.getInstance("LocalCrypto");
    final javasafeengine jse = new javasafeengine();

    @TempDir
    Path dir;

    @Test
    void encodingRoundTripsBase64() {
        // hex2b64 takes raw bytes and returns Base64 text; b64tohex turns that text back into
        // bytes.
        assertEquals("YWJj", javasafeengine.hex2b64("abc".getBytes()));
        assertEquals("abc", new String(javasafeengine.b64tohex("YWJj")));
        // The sample covers 00, ff, 7f and 80, and its Base64 holds both + and /, so sign handling
        // and the whole alphabet are checked.
        byte[] bin = Hex.decode("00ff10fe7f80");
        assertEquals("AP8Q/n+A", jse.base64Encode(bin));
        assertArrayEquals(bin, jse.base64Decode("AP8Q/n+A"));
    }

    @Test
    void digestsGiveStandardVectors() throws Exception {
        byte[] abc = "abc".getBytes();
        // Standard digests of "abc"; the same expected strings serve every entry point, static or
        // instance, with or without a provider.
        String sm3 = "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0";
        String sha1 = "a9993e364706816aba3e25717850c26c9cd0d89d";
        String sha256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        assertEquals(sm3, Hex.toHexString(javasafeengine.digestMessage(abc, "SM3")));
        assertEquals(sha1, Hex.toHexString(javasafeengine.digestMessage(abc, "SHA1")));
        assertEquals(sha256, Hex.toHexString(javasafeengine.digestMessage(abc, "SHA256")));
        assertEquals(sm3, Hex.toHexString(jse.digest(abc, "SM3")));
        assertEquals(sha256, Hex.toHexString(jse.digest(abc, "SHA256", "BC")));
        assertEquals(sha1, Hex.toHexString(javasafeengine.digestWithAlgNameByStream("SHA1", new ByteArrayInputStream(abc))));
        // a file larger than the 1 MB read buffer
        byte[] big = new byte[3 * 1024 * 1024 / 2];
        Arrays.fill(big, (byte) 'a');
        Path f = dir.resolve("big.dat");
        Files.write(f, big);
        // The reference is the JDK digest; 1.5 MB forces one full 1 MB read followed by a partial
        // one.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(big),
                javasafeengine.digestWithAlgNameByFile("SHA256", f.toString()));
        // A missing file gives null, not an exception.
        assertNull(javasafeengine.digestWithAlgNameByFile("SHA256", dir.resolve("missing").toString()));
    }

    @Test
    void symmetricAlgorithmsEncryptAndDecrypt() throws Exception {
        // FIPS-197 and GB/T 32907 single-block vectors
        byte[] aesKey = Hex.decode("009e604a6e419cd6a010ed980eea3d8a");
        // NoPadding with a 16-byte input gives exactly one block, so the output can be compared
        // with the published vector.
        byte[] aesCt = javasafeengine.doSymmetricAlgoWithAlgName("AES/ECB/NoPadding", true, aesKey, Hex.decode("00112233445566778899aabbccddeeff"));
        assertEquals("69c4e0d86a7b0430d8cdb78070b4c55a", Hex.toHexString(aesCt));
        byte[] sm4Key = Hex.decode("0123456789abcdeffedcba9876543210");
        // The SM4 vector uses the key as its own plaintext, and decryption must give it back.
        byte[] sm4Ct = javasafeengine.doSymmetricAlgoWithAlgName("SM4/ECB/NoPadding", true, sm4Key, sm4Key);
        assertEquals("681edf34d206965e86b3e94f536e4246", Hex.toHexString(sm4Ct));
        assertArrayEquals(sm4Key, javasafeengine.doSymmetricAlgoWithAlgName("SM4/ECB/NoPadding", false, sm4Key, sm4Ct));

        byte[] clear = "The quick brown fox jumps over the lazy dog".getBytes();
        byte[] desKey = "123456781234567812345678".getBytes();
        byte[] iv = "abcdefgh".getBytes();
        // The 24-byte key suits DESede and the 8-byte IV matches its block size; CBC needs the IV
        // overload.
        byte[] desCt = javasafeengine.doSymmetricAlgoWithAlgName("DESede/CBC/PKCS5Padding", iv, true, desKey, clear);
        assertArrayEquals(clear, javasafeengine.doSymmetricAlgoWithAlgName("DESede/CBC/PKCS5Padding", iv, false, desKey, desCt));

        // stream, file and hex-string stream forms
        byte[] big = new byte[1024 * 1024 + 100];
        new java.util.Random(1).nextBytes(big);
        ByteArrayOutputStream enc = new ByteArrayOutputStream();
        javasafeengine.doSymmetricAlgorithmWithAlgNameBySteam("AES", true, aesKey, new ByteArrayInputStream(big), enc);
        ByteArrayOutputStream dec = new ByteArrayOutputStream();
        javasafeengine.doSymmetricAlgorithmWithAlgNameBySteam("AES", false, aesKey, new ByteArrayInputStream(enc.toByteArray()), dec);
        assertArrayEquals(big, dec.toByteArray());
        Path in = dir.resolve("in"), ct = dir.resolve("ct"), out = dir.resolve("out");
        Files.write(in, big);
        javasafeengine.doSymmetricAlgorithmWithAlgNameByFile("SM4", true, sm4Key, in.toString(), ct.toString());
        javasafeengine.doSymmetricAlgorithmWithAlgNameByFile("SM4", false, sm4Key, ct.toString(), out.toString());
        assertArrayEquals(big, Files.readAllBytes(out));
        // The hex-string decoder writes the bytes its decrypted hex text stands for, so the
        // ciphertext of "48656c6c6f21" comes out as "Hello!".
        byte[] hexCt = javasafeengine.doSymmetricAlgoWithAlgName("AES", true, aesKey, "48656c6c6f21".getBytes());
        ByteArrayOutputStream hexOut = new ByteArrayOutputStream();
        javasafeengine.doHexStrSymDecodeWithAlgNameBySteam("AES", aesKey, new ByteArrayInputStream(hexCt), hexOut);
        assertEquals("Hello!", hexOut.toString());

        // alderel ids: 1025 SM4 (SM4Test), 6 SDBI, 8 AES
        byte[] k16 = jse.genRandomBytes(16);
        for (int id : new int[] {6, 8}) {
            byte[] c = jse.doSymEncrypt(id, clear, k16, 0);
            assertFalse(Arrays.equals(clear, c));
            assertArrayEquals(clear, jse.doSymDecrypt(id, c, k16, 0), "id " + id);
        }
        // Id 8 gives the same bytes as plain "AES" with the same key, so that id adds no framing
        // of its own.
        assertArrayEquals(javasafeengine.doSymmetricAlgoWithAlgName("AES", true, k16, clear), jse.doSymEncrypt(8, clear, k16, 0));

        // 128-bit key: SHA-256 folded by xor of its halves
        byte[] h = MessageDigest.getInstance("SHA-256").digest("pass".getBytes());
        byte[] fold = new byte[16];
        for (int i = 0; i < 16; i++) fold[i] = (byte) (h[i] ^ h[i + 16]);
        // Example: SHA-256 of "pass" gives 32 bytes h, and key byte i is h[i] xor h[i+16] for i
        // from 0 to 15; the string, byte and Base64 forms must all give it.
        assertArrayEquals(fold, javasafeengine.calc128bitSymkey("pass"));
        assertArrayEquals(fold, javasafeengine.calc128bitSymkey("pass".getBytes()));
        assertArrayEquals(fold, javasafeengine.calc128bitSymkeyWithB64("cGFzcw=="));

        // encrypt/decrypt with a provider name, of bytes and of files
        byte[] c1 = jse.encrypt(clear, desKey, "DESede", "BC");
        assertArrayEquals(clear, jse.decrypt(c1, desKey, "DESede", "BC"));
        // Decrypting with a different DESede key returns null instead of throwing.
        assertNull(jse.decrypt(c1, "876543218765432187654321".getBytes(), "DESede", "BC"));
        jse.encrypt(in.toString(), ct.toString(), aesKey, "AES", "BC");
        jse.decrypt(ct.toString(), out.toString(), aesKey, "AES", "BC");
        assertArrayEquals(big, Files.readAllBytes(out));
        // a file shorter than a block: the cipher gives no output until the end
        Files.write(in, "Hello!".getBytes());
        jse.encrypt(in.toString(), ct.toString(), aesKey, "AES", "BC");
        // Example: "Hello!" is 6 bytes and comes out as one 16-byte AES block.
        assertEquals(16, Files.size(ct));
        jse.decrypt(ct.toString(), out.toString(), aesKey, "AES", "BC");
        assertEquals("Hello!", Files.readString(out));
        // A wrong key makes the file decrypt throw, and no output file is left behind.
        assertThrows(Exception.class, () -> jse.decrypt(ct.toString(), out.toString(), k16, "AES", "BC"));
        assertFalse(Files.exists(out));
    }

    @Test
    void keyConversionsKeepTheKeys() throws Exception {
        byte[] data = "key conversions".getBytes();
        KeyPair sm2 = dev.genSM2KeyPairFromCryptoDevice(0);
        byte[] point = javasafeengine.getSM2PublicKey(sm2.getPublic());
        // 65 bytes is the uncompressed point: one format byte then 32-byte x and y.
        assertEquals(65, point.length);
        byte[] sig = dev.doSM2SignWithDeviceKeyPair(sm2, data);
        assertEquals(0, javasafeengine.verifySignWithSM2PublicKey(javasafeengine.genSM2PublicKey(point), data, sig));
        assertEquals(0, javasafeengine.verifySignWithSM2PublicKey(javasafeengine.getSM2PublicKey(javasafeengine.getSM2PublicKeyBuffer(sm2)), data, sig));
        // genSM2KeyWithBuffer takes the point with or without its leading byte; the 64 bytes from
        // index 1 give an equal key.
        assertEquals(javasafeengine.genSM2KeyWithBuffer(point), javasafeengine.genSM2KeyWithBuffer(Arrays.copyOfRange(point, 1, 65)));
        PrivateKey pri = jse.getSM2PrivateKey(javasafeengine.getSM2PrivateKeyBuffer(sm2));
        // toByteArray of d may add a sign byte or drop leading zeros, and genSM2KeyPairWithGM is
        // given it as is.
        byte[] d = ((BCECPrivateKey) sm2.getPrivate()).getD().toByteArray();
        KeyPair gm = javasafeengine.genSM2KeyPairWithGM(d, point);
        assertArrayEquals(point, javasafeengine.getSM2PublicKey(gm.getPublic()));
        // Both rebuilt private keys must produce signatures that verify under the original point.
        for (PrivateKey k : new PrivateKey[] {pri, gm.getPrivate()}) {
            byte[] s = dev.doSM2SignWithDeviceKeyPair(new KeyPair(sm2.getPublic(), k), data);
            assertEquals(0, javasafeengine.verifySignWithSM2PublicKey(point, data, s));
        }

        KeyPair rsa = dev.genRSAKeyPairFromCryptoDevice(0, 1024);
        // PKCS#8 and X.509 encodings rebuild keys equal to the originals.
        assertEquals(rsa.getPrivate(), javasafeengine.getRSAPrivateKey(rsa.getPrivate().getEncoded()));
        PublicKey rsaPub = javasafeengine.getRSAPublicKey(rsa.getPublic().getEncoded());
        assertEquals(rsa.getPublic(), rsaPub);
        assertEquals(1024, javasafeengine.getRSAPubkeyKeySize(rsa.getPublic().getEncoded()));
        byte[] pkcs1 = javasafeengine.getRSAPubkeyWithPKCS8(rsa.getPublic().getEncoded());
        // The converted key parses as a PKCS#1 RSAPublicKey with the same modulus.
        org.bouncycastle.asn1.pkcs.RSAPublicKey p1 = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(pkcs1);
        assertEquals(((java.security.interfaces.RSAPublicKey) rsaPub).getModulus(), p1.getModulus());
        byte[] rsaCert = dev.generateRSACertWithDeviceKeyPair(rsa, null, 65540, JavasafeengineCertTest.ctx("0B01", "RSA Key", "RSA Key", false, false));
        assertEquals(rsa.getPublic(), javasafeengine.getPublicKeyWithCert(rsaCert));
        assertEquals(1024, javasafeengine.getRSAPubkeyKeySizeWithCert(rsaCert));
        // Key size from a certificate is 1024 for the RSA certificate and 0 for an SM2 one.
        assertEquals(0, javasafeengine.getRSAPubkeyKeySizeWithCert(dev.generateSM2CertWithDeviceKeyPair(sm2, null,
                JavasafeengineCertTest.ctx("0B02", "SM2 Key", "SM2 Key", false, false))));

        KeyPair ecc = dev.genECCKeyPairFromCryptoDevice(0, 256);
        assertEquals(ecc.getPublic(), javasafeengine.getECCPublicKey(ecc.getPublic().getEncoded()));
        // Bytes that are not a key encoding give null.
        assertNull(javasafeengine.getECCPublicKey(new byte[] {1, 2, 3}));

        byte[] r1 = jse.genRandomBytes(24, "SHA1PRNG", "BC");
        assertEquals(24, r1.length);
        // Two draws of the same length differ; an unknown SecureRandom algorithm gives null below.
        assertFalse(Arrays.equals(r1, jse.genRandomBytes(24, "SHA1PRNG", "BC")));
        assertEquals(32, jse.random(32).length);
        assertFalse(Arrays.equals(jse.random(32), jse.random(32)));
        assertNull(jse.genRandomBytes(8, "NoSuchRandom", "BC"));
    }

    @Test
    void sm2EncryptionRoundTrips() {
        KeyPair kp = dev.genSM2KeyPairFromCryptoDevice(0);
        byte[] clear = "SM2 encryption of more than one 32-byte KDF block".getBytes();
        byte[] enc = javasafeengine.sm2Encrypt(clear, kp.getPublic());
        // Ciphertext is a 65-byte point, a 32-byte hash and as many bytes as the input: this
        // 49-byte message gives 146.
        assertEquals(65 + 32 + clear.length, enc.length);
        assertArrayEquals(clear, jse.sm2Decrypt(enc, kp.getPrivate()));
        BigInteger d = ((BCECPrivateKey) kp.getPrivate()).getD();
        // The private scalar alone also decrypts, and a different scalar gives null.
        assertArrayEquals(clear, jse.sm2Decrypt(enc, d));
        BigInteger other = ((BCECPrivateKey) dev.genSM2KeyPairFromCryptoDevice(0).getPrivate()).getD();
        assertNull(jse.sm2Decrypt(enc, other));
    }

    @Test
    void versionIsNamedAndShown() {
        assertEquals("javasafeengine-jdk6-bc160on-0.9.8.build20200730A", javasafeengine.getVersion());
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is swapped for a buffer to capture showVersion and restored in finally, so a
        // failure cannot leave later tests writing into the buffer.
        System.setOut(new PrintStream(buf));
        try {
            javasafeengine.showVersion();
        } finally {
            System.setOut(old);
        }
        assertEquals(javasafeengine.getVersion(), buf.toString().trim());
    }
}
