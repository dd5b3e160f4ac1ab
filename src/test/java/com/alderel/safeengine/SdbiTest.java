package com.alderel.safeengine;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Random;

import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.jupiter.api.Test;

import dortalor.AlderelEncrypt;

class SdbiTest {

    private static byte[] bytes(int len, long seed) {
        byte[] b = new byte[len];
        new Random(seed).nextBytes(b);
        return b;
    }

    /** SDBI is IDEA/ECB over data || 0x01 || 0x00.. up to a multiple of 8. */
    private static byte[] ideaEcb(byte[] key, byte[] data) {
        byte[] in = Arrays.copyOf(data, data.length / 8 * 8 + 8);
        in[data.length] = 1;
        IDEAEngine idea = new IDEAEngine();
        idea.init(true, new KeyParameter(Arrays.copyOf(key, 16)));
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i += 8) idea.processBlock(in, i, out, i);
        return out;
    }

    @Test
    void sdbiEncryptIsIdeaEcbAndDecryptsBack() {
        byte[] key = bytes(16, 1);
        // lengths across the 8-byte padding and the 4096-byte FIRST/MID/LAST chunks
        for (int len : new int[] {0, 7, 8, 4095, 4096, 4097, 8193}) {
            byte[] data = bytes(len, len);
            byte[] enc = new Sdbi().SDBIEncryptData(data, key);
            assertArrayEquals(ideaEcb(key, data), enc, "length " + len);
            assertArrayEquals(data, new Sdbi().SDBIDecryptData(enc, key), "length " + len);
        }
        byte[] enc = new Sdbi().SDBIEncryptData("secret text".getBytes(), key);
        byte[] other = key.clone();
        other[15] ^= 1;
        assertFalse(Arrays.equals("secret text".getBytes(), new Sdbi().SDBIDecryptData(enc, other)));
    }

    @Test
    void sdbiDecryptOfBadCiphertextReturnsNull() {
        byte[] key = bytes(16, 3);
        assertNull(new Sdbi().SDBIDecryptData(new byte[12], key));
        // first block only: it decrypts to eight zero bytes, with no 0x01 padding mark
        byte[] enc = new Sdbi().SDBIEncryptData(new byte[8], key);
        assertNull(new Sdbi().SDBIDecryptData(Arrays.copyOf(enc, 8), key));
    }

    @Test
    void nativeAlderelEncryptMatchesSdbi() {
        byte[] key = bytes(16, 2);
        for (int len : new int[] {13, 5000}) {
            byte[] data = bytes(len, len);
            byte[] enc = AlderelEncrypt.SDBIEncryptData(data, key);
            assertArrayEquals(new Sdbi().SDBIEncryptData(data, key), enc);
            assertArrayEquals(data, AlderelEncrypt.SDBIDecryptData(enc, key));
        }
    }
}
