/*
 * Builds one fixed set of elliptic-curve domain parameters from hex strings in a static
 * initializer and computes SM3 hashes over them. Sm2GetZ hashes a user ID, the curve parameters
 * and a public key into a digest. calcPreprocessSm3Digest hashes a Z value together with a
 * message, so the two can be chained by passing Sm2GetZ's result as Z. All curve state is static
 * and shared by every instance, and the methods keep no state of their own.
 */
package com.alderel.safeengine;

import java.math.BigInteger;

import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;

public class SM2 {
	/**
	 * Parsed as base-16 numbers into ecc_p, ecc_a, ecc_b, ecc_n, ecc_gx and ecc_gy, in that order.
	 */
	static String sm2_param[] = {
			"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF",
			"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC",
			"28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93",
			"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123",
			"32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7",
			"BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0" };

	static BigInteger ecc_p;
	static BigInteger ecc_a;
	static BigInteger ecc_b;
	public static BigInteger ecc_n;
	static BigInteger ecc_gx;
	static BigInteger ecc_gy;
	static ECCurve ecc_curve;
	static ECPoint ecc_point_g;
	static ECDomainParameters ecc_bc_spec;
	public static ECParameterSpec ecParameterSpec;
	static ECFieldElement ecc_gx_fieldelement;
	static ECFieldElement ecc_gy_fieldelement;
	public static ECKeyPairGenerator ecc_keypair_generator = null;
	
	static{
		ecc_p = new BigInteger(sm2_param[0], 16);
		ecc_a = new BigInteger(sm2_param[1], 16);
		ecc_b = new BigInteger(sm2_param[2], 16);
		ecc_n = new BigInteger(sm2_param[3], 16);
		ecc_gx = new BigInteger(sm2_param[4], 16);
		ecc_gy = new BigInteger(sm2_param[5], 16);

		// These need ecc_p, because each coordinate is a field element over that prime, so ecc_p
		// must be parsed before them.
		ecc_gx_fieldelement = new ECFieldElement.Fp(ecc_p, ecc_gx);
		ecc_gy_fieldelement = new ECFieldElement.Fp(ecc_p, ecc_gy);

		ecc_curve = new ECCurve.Fp(ecc_p, ecc_a, ecc_b);
		// The curve must exist before the generator point built on it; the false argument turns
		// off point compression.
		ecc_point_g = new ECPoint.Fp(ecc_curve, ecc_gx_fieldelement, ecc_gy_fieldelement,
				false);
		// The same curve, generator and order are wrapped twice: once for the lightweight crypto
		// API and once as a JCE-style parameter spec.
		ecc_bc_spec = new ECDomainParameters(ecc_curve, ecc_point_g, ecc_n);

		ecParameterSpec = new ECParameterSpec(ecc_curve, ecc_point_g, ecc_n);
	
	}

	public static final String K_SM2_USERID = "1234567812345678";
	
	public SM2() {

	}
	
	/**
	 * Copies length bytes starting at startIndex and throws ArrayIndexOutOfBoundsException when
	 * startIndex plus length exceeds input.length.
	 */
	public byte[] subByte(byte[] input, int startIndex, int length) {
		byte[] bt = new byte[length];
		for (int i = 0; i < length; i++) {
			bt[i] = input[i + startIndex];
		}
		return bt;
	}

	public byte[] calcPreprocessSm3Digest(byte[] Z, byte[] M) {
		SM3Digest sm3 = new SM3Digest();

		byte in_data[] = alderelUtils.mergeBytes(Z, M);

		sm3.update(in_data, 0, in_data.length);
		// SM3 produces a 32-byte digest, so this buffer holds the whole output.
		byte[] out = new byte[32];
		sm3.doFinal(out, 0);

		return out;
	}

	public byte[] Sm2GetZ(byte[] userId, ECPoint userKey) {
		SM3Digest sm3 = new SM3Digest();
		
		sm3.reset();

		// userId length
		byte[] p = null;
		// The ID length in bits goes in as two bytes, high byte first; for example, a 16-byte ID
		// gives 128, sent as 0x00 then 0x80.
		int len = userId.length * 8;
		sm3.update((byte) ((len >> 8) & 0xFF));
		sm3.update((byte) (len & 0xFF));

		// userId
		sm3.update(userId, 0, userId.length);

		// a,b,gx,gy

		p = ecc_a.toByteArray();

		// toByteArray adds a leading zero sign byte when the top bit is set, which gives 33 bytes,
		// so starting at index 1 takes exactly the 32 magnitude bytes.
		if (p.length > 32) {
			sm3.update(p, 1, 32);
		} else {
			sm3.update(p, 0, 32);
		}

		p = ecc_b.toByteArray();
		if (p.length > 32) {
			sm3.update(p, 1, 32);
		} else {
			sm3.update(p, 0, 32);
		}
		p = ecc_gx.toByteArray();
		if (p.length > 32) {
			sm3.update(p, 1, 32);
		} else {
			sm3.update(p, 0, 32);
		}
		p = ecc_gy.toByteArray();
		if (p.length > 32) {
			sm3.update(p, 1, 32);
		} else {
			sm3.update(p, 0, 32);
		}

		// x,y

		p = userKey.getXCoord().toBigInteger().toByteArray();
		if (p.length > 32) {
			sm3.update(p, 1, 32);
		} else if(p.length == 32){
			sm3.update(p, 0, 32);
		} else {
			// A shorter coordinate is left-padded with zeros to 32 bytes; for example, a 31-byte
			// value is copied into indexes 1 to 31.
			byte[] inHex = new byte[32];
			inHex[0] = 0;
			for(int idx=0; idx<p.length; idx++){
				inHex[32 - p.length + idx] = p[idx];
			}
			sm3.update(inHex, 0, 32);
		}
		
		// The y coordinate is normalized to 32 bytes the same way as x.
		p = userKey.getYCoord().toBigInteger().toByteArray();
		if (p.length > 32) {
			sm3.update(p, 1, 32);
		} else if(p.length == 32) {
			sm3.update(p, 0, 32);
		} else {
			byte[] inHex = new byte[32];
			inHex[0] = 0;
			for(int idx=0; idx<p.length; idx++){
				inHex[32 - p.length + idx] = p[idx];
			}
			sm3.update(inHex, 0, 32);
		}

		byte[] md = new byte[sm3.getDigestSize()];
		sm3.doFinal(md, 0);
		return md;
	}
}
