package com.alderel.safeengine;

/**
 * 实现 SDBI 对称密码算法
 * **/

public class Sdbi {
	private final int MAX_IM = 0x10001;
	private final int MAX_TEXT_LEN = 2048;
	private final int MAX_BLOCK_LEN = 4096;

	private int outZeroLength = 0;
	
	public short[] byte2short(byte[] inData) {
		int j = inData.length / 2;
		short[] outData = new short[j];
		for (int i = 0, k = 0; i < j; i++, k += 2)
			outData[i] = (short) (inData[k] * 0x100 + (int) (inData[k + 1] & 0xff));
		return outData;
	}

	public byte[] short2byte(short[] inData) {
		int j = inData.length;
		byte[] outData = new byte[j * 2];
		for (int i = 0, k = 0; i < j; i++) {
			outData[k++] = (byte) (((int) inData[i] & 0xffff) >>> 8);
			outData[k++] = (byte) (inData[i]);
		}
		return outData;
	}

	byte[] genDeckey(byte[] encKey) {
		short[] t_enkey_array = new short[52 + 12];
		short[] t_dekey_array = new short[52 + 12];
		short i = 0, k = 0;
		int point = 0;
		t_enkey_array = byte2short(encKey);
		point += 46;
		t_dekey_array[k++] = inv(t_enkey_array[point + 2]);
		t_dekey_array[k++] = (short) (-t_enkey_array[point + 3]);
		t_dekey_array[k++] = (short) (-t_enkey_array[point + 4]);
		t_dekey_array[k++] = inv(t_enkey_array[point + 5]);
		t_dekey_array[k++] = t_enkey_array[point];
		t_dekey_array[k++] = t_enkey_array[point + 1];
		point -= 6;
		for (i = 0; i < 7; i++) {
			t_dekey_array[k++] = inv(t_enkey_array[point + 2]);
			t_dekey_array[k++] = (short) (-t_enkey_array[point + 4]);
			t_dekey_array[k++] = (short) (-t_enkey_array[point + 3]);
			t_dekey_array[k++] = inv(t_enkey_array[point + 5]);
			t_dekey_array[k++] = (short) (t_enkey_array[point]);
			t_dekey_array[k++] = (short) (t_enkey_array[point + 1]);
			if (i != 6) {
				point -= 6;
			}
		}
		t_dekey_array[k++] = inv(t_enkey_array[0]);
		t_dekey_array[k++] = (short) (-t_enkey_array[1]);
		t_dekey_array[k++] = (short) (-t_enkey_array[2]);
		t_dekey_array[k++] = inv(t_enkey_array[3]);
		return short2byte(t_dekey_array);
	}

	byte[] genEnckey(byte[] inkey) {
		short[] t_inkey = new short[8];
		short i, k;
		short[] t_enkey_array = new short[56];
		t_inkey = byte2short(inkey);
		k = 0;
		for (i = 0; i < 8; i++) {
			t_enkey_array[k++] = t_inkey[i];
		}
		
		short []p = t_enkey_array;
		int point = 0;
		for (i = 0; i < 6; i++, point+=8) {
			p[k++] =  (short) ((p[point+1] << 9) | (p[point+2] & 0xFFFF) >>> 7);
			p[k++] =  (short) ((p[point+2] << 9) | (p[point+3] & 0xFFFF) >>> 7);
			p[k++] =  (short) ((p[point+3] << 9) | (p[point+4] & 0xFFFF) >>> 7);
			p[k++] =  (short) ((p[point+4] << 9) | (p[point+5] & 0xFFFF) >>> 7);
			p[k++] =  (short) ((p[point+5] << 9) | (p[point+6] & 0xFFFF) >>> 7);
			p[k++] =  (short) ((p[point+6] << 9) | (p[point+7] & 0xFFFF) >>> 7);
			p[k++] =  (short) ((p[point+7] << 9) | (p[point] & 0xFFFF) >>> 7);
			p[k++] =  (short) ((p[point] << 9) | (p[point+1] & 0xFFFF) >>> 7);			
		}		
		return short2byte(t_enkey_array);
	}

	short inv(short xin) {
		int n1 = 0;
		int n2 = 0;
		int q, r, b1, b2, t;
		if (xin == 0)
			b2 = 0;
		else {
			n1 = MAX_IM;
			n2 = (int) (xin & 0xFFFF);
			b2 = 1;
			b1 = 0;
			do {
				r = n1 % n2;
				q = (n1 - r) / n2;
				if (r == 0) {
					if (b2 < 0)
						b2 = MAX_IM + b2;
				} else {
					n1 = n2;
					n2 = r;
					t = b2;
					b2 = b1 - q * b2;
					b1 = t;
				}
			} while (r != 0);
		}
		return ((short) b2);
	}

	short mul(short a, short b) {
		int lx;
		short lc;
		short rc;

		if (a != 0) {
			if (b != 0) {
				lx = (0xFFFF & (int) a) * (0xFFFF & (int) b);
				short temp = (short) (lx & 0xFFFF);
				lc = temp;
				rc = (short) (lx >>> 16);
				temp = (short) ((lc & 0xFFFF) - (rc & 0xFFFF));
				if ((lc & 0xFFFF) < (rc & 0xFFFF))
					temp++;
				return (temp);
			} else
				return ((short) (1 - (0xFFFF & (int) a)));
		} else
			return ((short) (1 - (0xFFFF & (int) b)));
	}

	byte[] cip(byte[] indata, byte[] key) {
		short[] t_indata = new short[4];
		short[] t_outdata = new short[4];
		short[] t_key = new short[52];
		short x1, x2, x3, x4;
		short x5, t1,t2;
		int i,point=0;

		t_indata = byte2short(indata);
		t_key = byte2short(key);

		x1 = t_indata[0];
		x2 = t_indata[1];
		x3 = t_indata[2];
		x4 = t_indata[3];

		for (i = 0; i < 8; i++) {
			x1 = mul(x1, t_key[point]);
			x2 = (short) (x2 + t_key[point + 1]);
			x3 = (short) (x3 + t_key[point + 2]);
			x4 = mul(x4, t_key[point + 3]);
			x5 = (short) (x1 ^ x3);
			t2 = mul(x5, t_key[point + 4]);
			t1 = (short) (t2 + (x2 ^ x4));
			t1 = mul(t1, t_key[point + 5]);
			t2 = (short) (t1 + t2);
			x1 = (short) (x1 ^ t1);
			x4 = (short) (x4 ^ t2);
			t2 = (short) (t2 ^ x2);
			x2 = (short) (x3 ^ t1);
			x3 = t2;
			point += 6;
		}
		t_outdata[0] = mul(x1, t_key[point]);
		t_outdata[1] = (short) (x3 + t_key[point + 1]);
		t_outdata[2] = (short) (x2 + t_key[point + 2]);
		t_outdata[3] = mul(x4, t_key[point + 3]);
		return short2byte(t_outdata);
	}
	
	byte[] sdbiOneRound(byte[] indata, byte[] key) {
		return cip(indata, key);
	}

	byte[] getEncKey(byte[] key) {
		return genEnckey(key);
	}

	byte[] getDecKey(byte[] key) {
		byte[] g_tempenkey;
		g_tempenkey = genEnckey(key);
		return genDeckey(g_tempenkey);
	}

	byte[] padding(byte[] input) {
		int length = input.length;
		int remainder = length % 8;
		int padlength;

		if (0 == remainder) {
			padlength = 8;
		} else {
			padlength = 8 - remainder;
		}
		byte[] output = new byte[length + padlength];
		byte[] bpad = new byte[padlength];

		bpad[0] = (byte) 0x01;
		for (int i = 1; i < padlength; i++) {
			bpad[i] = (byte) 0x00;
		}

		System.arraycopy(input, 0, output, 0, length);
		System.arraycopy(bpad, 0, output, length, padlength);

		return output;
	}

	byte[] unpadding(byte[] input) throws Exception {
		int length = input.length;
		int tailPos = length - 1;

		for (int i = 0; input[tailPos] != (byte) 0x01; tailPos--) {
			if (++i >= 8)
				throw new Exception("解密错误");
		}

		byte[] output = new byte[tailPos];
		System.arraycopy(input, 0, output, 0, tailPos);
		return output;
	}

	public byte[] SDBIEncryptData(byte[] msg, byte[] key) throws Exception {
		if (key == null) {
			throw new Exception("对称密钥为空");
		} else if (key.length < 16) {
			throw new Exception("对称密钥长度小于16");
		}

		if (msg == null || msg.length == 0) {
			throw new Exception("原文为空");
		}
		
		byte[] msg1 = null;
		byte[] msgTmp = padding(msg);

		int msgLength = msgTmp.length;
		byte[] ret = new byte[msgLength];
		byte[] sk = getEncKey(key);
		
		int i;
		byte[] retTmp = null;
		for (i = 0; i < msgLength; i+=8) {
			msg1 = new byte[8];			
			System.arraycopy(msgTmp, i, msg1, 0, 8);
			retTmp = sdbiOneRound(msg1, sk);

			System.arraycopy(retTmp, 0, ret, i, 8);
		}
		
		return ret;
	}

	public byte[] SDBIDecryptData(byte[] msg, byte[] key) throws Exception {
		if (key == null) {
			throw new Exception("对称密钥为空");
		} else if (key.length < 16) {
			throw new Exception("对称密钥长度小于16");
		}

		int msgLength;

		if (msg == null || msg.length == 0) {
			throw new Exception("密文为空");
		}
		msgLength = msg.length;
		
		byte[] msg1 = null;
		byte[] ret = new byte[msgLength];
		byte[] sk = getDecKey(key);

		int i;
		byte[] retTmp = null;
		for (i = 0; i < msgLength; i+=8) {
			msg1 = new byte[8];			
			System.arraycopy(msg, i, msg1, 0, 8);
			retTmp = sdbiOneRound(msg1, sk);

			System.arraycopy(retTmp, 0, ret, i, 8);
		}
		
		return unpadding(ret);
	}
}
