package com.alderel.safeengine;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4 分组密码(ECB)及 PKCS#5 尾部填充，分组运算交由 BouncyCastle SM4Engine
 */
public class SM4 {

    /**
     * Stateless wrapper; each sms4 call builds its own engine.
     */
    public SM4() {

    }

    /**
     * PKCS#5 填充至 16 字节整数倍
     * @param data 待填充数据
     * @param len 数据长度
     * @param padMode 填充位置(调用者均传 0: 尾部)
     * @return 填充后数据
     */
    public byte[] File_P5pad(byte[] data, int len, int padMode) {
        // Always adds 1..16 bytes. For example, len 20 pads 12 bytes of 0x0C to 32, and len 32
        // adds 16 bytes of 0x10.
        int padLen = 16 - (len % 16);
        byte[] out = new byte[len + padLen];
        System.arraycopy(data, 0, out, 0, len);
        for (int i = len; i < out.length; i++) {
            out[i] = (byte) padLen;
        }
        return out;
    }

    /**
     * SM4 ECB 运算
     * @param in 输入数据
     * @param len 输入长度(16 字节整数倍)
     * @param key 16 字节密钥
     * @param out 输出缓冲区
     * @param mode 1: 加密, 0: 解密
     * @return 成功返回 0，失败返回 -1
     */
    public int sms4(byte[] in, int len, byte[] key, byte[] out, int mode) {
        try {
            SM4Engine engine = new SM4Engine();
            // Any mode other than 1 decrypts. A key that is not 16 bytes makes the engine throw.
            engine.init(mode == 1, new KeyParameter(key));
            // Each pass processes a full 16 bytes at off, so len should be a multiple of 16. Any
            // exception returns -1, possibly with out partly written.
            for (int off = 0; off < len; off += 16) {
                engine.processBlock(in, off, out, off);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * 去除 PKCS#5 填充
     * @param data 已填充数据
     * @param len 数据长度
     * @param padMode 填充位置(调用者均传 0: 尾部)
     * @return 去除填充后数据，填充错误返回 null
     */
    public byte[] File_P5unpad(byte[] data, int len, int padMode) {
        int padLen = len > 0 ? data[len - 1] & 0xff : 0;
        // Empty input, a last byte outside 1..16, or one larger than len all return null.
        if (padLen < 1 || padLen > 16 || padLen > len) {
            return null;
        }
        for (int i = len - padLen; i < len; i++) {
            if ((data[i] & 0xff) != padLen) {
                return null;
            }
        }
        byte[] out = new byte[len - padLen];
        System.arraycopy(data, 0, out, 0, out.length);
        return out;
    }
}
