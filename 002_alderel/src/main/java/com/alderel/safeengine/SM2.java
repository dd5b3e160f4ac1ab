package com.alderel.safeengine;

import java.math.BigInteger;

import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;

public class SM2  {

	public byte[] subByte(byte[] buf, int offset, int length) {
		byte[] out = new byte[length];
		for (int i = 0; i < length; ++i)
			out[i] = buf[i + offset];
		return out;
	}
	
	public byte[] Sm2GetZ(byte[] userID, ECPoint userKey)
	{
		SM3Digest sm3 = new SM3Digest();
		
        byte[] p;
        
		int bits = userID.length * 8;
		sm3.update((byte)(bits>>8));
		sm3.update((byte)bits);
        sm3.update(userID,0,userID.length);
        
        
        p = curveA.toByteArray();
        if (p.length > 32)
        	sm3.update(p, 1, 32);
        else
            sm3.update(p, 0, 32);
        
        p = curveB.toByteArray();
        if (p.length > 32)
        	sm3.update(p, 1, 32);
        else
        	sm3.update(p, 0, 32);

        p = curveGxHex.toByteArray();       
        if (p.length > 32)
        	sm3.update(p, 1, 32);
        else
        	sm3.update(p, 0, 32);
        
        p = curveGyHex.toByteArray();
        if (p.length > 32)
        	sm3.update(p, 1, 32);
        else
        	sm3.update(p, 0, 32);
        
        p = userKey.getXCoord().toBigInteger().toByteArray();   
        if (p.length > 32)
        	sm3.update(p, 1, 32);
        else if (p.length != 32)
        {
            // left-pad the coordinate with zeros to 32 bytes
            byte[] tmp = new byte[32];
            tmp[0]=0;
            for(int i=0; i<p.length;i++)
            	tmp[i + 32 - p.length] = p[i];
            sm3.update(tmp, 0, 32);
        }
        else
        	sm3.update(p, 0, 32);
        
        p = userKey.getYCoord().toBigInteger().toByteArray();   
        if (p.length > 32)
        	sm3.update(p, 1, 32);
        else if (p.length != 32)
        {
            byte[] tmp = new byte[32];
            tmp[0]=0;
            for(int i=0; i<p.length;i++)
            	tmp[i + 32 - p.length] = p[i];
            sm3.update(tmp, 0, 32);
        }
        else
        	sm3.update(p, 0, 32);
        
        byte[] md = new byte[sm3.getDigestSize()]; 
        sm3.doFinal(md, 0);
        return md;
	}

	private static String curveHexParams[] = {"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF",
			                                  "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC",
			                                  "28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93",
			                                  "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123",
			                                  "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7",
			                                  "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0"
	};
	
	static BigInteger curveP = new BigInteger(curveHexParams[0], 16);
	private static BigInteger curveA = new BigInteger(curveHexParams[1], 16);
	private static BigInteger curveB = new BigInteger(curveHexParams[2], 16);
	public static BigInteger ecc_n = new BigInteger(curveHexParams[3], 16);
	private static BigInteger curveGxHex = new BigInteger(curveHexParams[4], 16);
	private static BigInteger curveGyHex = new BigInteger(curveHexParams[5], 16);
	private static ECFieldElement gxField =new ECFieldElement.Fp(curveP, curveGxHex);
	private static ECFieldElement gyField =new ECFieldElement.Fp(curveP, curveGyHex);
    static ECCurve curve = new ECCurve.Fp(curveP, curveA, curveB);
    private static ECPoint basePoint = new ECPoint.Fp(curve,gxField, gyField, false);
    static ECDomainParameters domainParams = new ECDomainParameters(curve, basePoint, ecc_n);
    public static ECParameterSpec ecParameterSpec = new ECParameterSpec(curve ,basePoint, ecc_n);
    public static ECKeyPairGenerator ecc_keypair_generator;
    public static final String K_SM2_USERID = "1234567812345678";

}
