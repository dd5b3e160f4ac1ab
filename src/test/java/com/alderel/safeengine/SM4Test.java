package com.alderel.safeengine;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SM4Test {

    @Test
    void symEncrypt1025RoundTripsAndIsSm4EcbPkcs5() throws Exception {
        javasafeengine jse = new javasafeengine();
        byte[] key = jse.genRandomBytes(16);
        for (int len : new int[] {0, 15, 16, 33}) {
            byte[] clear = new byte[len];
            System.arraycopy(jse.genRandomBytes(40), 0, clear, 0, len);
            byte[] enc = jse.doSymEncrypt(1025, clear, key, 0);
            assertArrayEquals(javasafeengine.doSymmetricAlgoWithAlgName("SM4/ECB/PKCS5Padding", true, key, clear), enc);
            assertArrayEquals(clear, jse.doSymDecrypt(1025, enc, key, 0));
        }
    }

    @Test
    void symAlgo1025FailsWithWrongOrBadKey() {
        javasafeengine jse = new javasafeengine();
        byte[] key = jse.genRandomBytes(16);
        byte[] enc = jse.doSymEncrypt(1025, "HelloWorld".getBytes(), key, 0);
        byte[] other = key.clone();
        other[0] ^= 1;
        byte[] clear = jse.doSymDecrypt(1025, enc, other, 0);
        assertFalse(clear != null && new String(clear).equals("HelloWorld"));
        assertNull(jse.doSymEncrypt(1025, "HelloWorld".getBytes(), new byte[5], 0));
    }
}
