package com.alderel.safeengine;

import java.math.BigInteger;

import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;

public class SM2 {
    private static String[] curveParamsHex;
    static BigInteger curvePrime;
    private static BigInteger curveA;
    private static BigInteger curveB;
    public static BigInteger ecc_n;
    private static BigInteger baseX;
    private static BigInteger baseY;
    private static ECFieldElement baseXField;
    private static ECFieldElement baseYField;
    public static ECParameterSpec ecParameterSpec;
    public static ECKeyPairGenerator ecc_keypair_generator;
    private static ECPoint basePoint;
    public static final String K_SM2_USERID = "1234567812345678";
    static ECDomainParameters  domainParams;
    static ECCurve    curve;


    static {
        String[] hexParams = curveParamsHex = new String[]{"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF",
                "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC",
                "28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93",
                "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123",
                "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7",
                "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0"};
        curvePrime = new BigInteger(hexParams[0], 16);
        curveA = new BigInteger(hexParams[1], 16);
        curveB = new BigInteger(hexParams[2], 16);
        ecc_n = new BigInteger(hexParams[3], 16);
        baseX = new BigInteger(hexParams[4], 16);
        baseY = new BigInteger(hexParams[5], 16);
        baseXField = new ECFieldElement.Fp(curvePrime, baseX);
        baseYField = new ECFieldElement.Fp(curvePrime, baseY);
        curve = new ECCurve.Fp(curvePrime, curveA, curveB);
        basePoint = new ECPoint.Fp(curve, baseXField, baseYField, false);
        domainParams = new ECDomainParameters(curve, basePoint, ecc_n);

        ecParameterSpec = new ECParameterSpec(curve, basePoint, ecc_n);
    }
    public byte[] subByte(byte[] b,int off,int length){
        byte[] b1=new byte[length];
        for(int i=0;i<length;i++){
            b1[i]=b[i+off];
        }
        return b1;
    }

    public byte[] calcPreprocessSm3Digest(byte[] userId,byte[] bytesPubKey) {
        SM3Digest sm3 = new SM3Digest();
        byte[] temp = alderelUtils.mergeBytes(userId, bytesPubKey);
        sm3.update(temp, 0, temp.length);
        byte[] result = new byte[32];
        sm3.doFinal(result, 0);
        byte[] hash = result;
        return hash;
    }

    public byte[] Sm2GetZ(byte[] aUserId, ECPoint aPublicKey){
        SM3Digest sm3 = new SM3Digest();
        byte[] buf;

        SM2 ecc_test = new SM2();
        byte[] temp= aUserId;
        sm3.reset();
        int len = temp.length*8;
       sm3.update((byte)(len>>8));
       sm3.update((byte)(len));
       sm3.update(aUserId,0,aUserId.length);
        buf = curveA.toByteArray();
        if(buf.length > 32){
            sm3.update(buf, 1, 32);
        }else {
           sm3.update(buf, 0, 32);
        }
        buf = curveB.toByteArray();
        if(buf.length > 32){
            sm3.update(buf, 1, 32);
        }else {
           sm3.update(buf, 0, 32);
        }
        buf = baseX.toByteArray();
        if(buf.length > 32){
            sm3.update(buf,1,32);
        }else{
           sm3.update(buf,0,32);
        }
        buf = baseY.toByteArray();
        if(buf.length > 32){
           sm3.update(buf,1,32);
        }else{
           sm3.update(buf,0,32);
        }
        buf = aPublicKey.getXCoord().toBigInteger().toByteArray();
        if(buf.length > 32) {
           sm3.update(buf, 1, 32);
        }else if(buf.length != 32){
            // left-pad the coordinate with zeros to 32 bytes
            byte[] buf2 = new byte[32];
            buf2[0] =0;
            for(int i=0;i<buf.length;i++)
                buf2[i+32-buf.length] = buf[i];
            buf = buf2;
           sm3.update(buf,0,32);
        }else{
           sm3.update(buf,0,32);
        }
        buf = aPublicKey.getYCoord().toBigInteger().toByteArray();
        if(buf.length > 32) {
           sm3.update(buf, 1, 32);
        }else if(buf.length != 32){
            // left-pad the coordinate with zeros to 32 bytes
            byte[] buf2 = new byte[32];
            buf2[0] =0;
            for(int i=0;i<buf.length;i++)
                buf2[i+32-buf.length] = buf[i];
            buf = buf2;
           sm3.update(buf,0,32);
        }else{
           sm3.update(buf,0,32);
        }
        byte[] result = new byte[sm3.getDigestSize()];
        sm3.doFinal(result,0);
        return result;
    }

}
