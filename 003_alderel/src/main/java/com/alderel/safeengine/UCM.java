package com.alderel.safeengine;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.Memoable;
import org.bouncycastle.util.Pack;
import org.json.JSONObject;

public class UCM {
   private static SM2 sm2 = null;
   public static final String K_UCM_KEY_D1 = "d1";
   public static final String K_UCM_KEY_D1_INV = "d1_inv";
   public static final String K_UCM_KEY_D2 = "d2";
   public static final String K_UCM_KEY_D2_INV = "d2_inv";
   public static final String K_UCM_KEY_P1 = "p1";
   public static final String K_UCM_KEY_K1 = "k1";
   public static final String K_UCM_KEY_K2 = "k2";
   public static final String K_UCM_KEY_K3 = "k3";
   public static final String K_UCM_KEY_Q1 = "q1";
   public static final String K_UCM_KEY_Q2 = "Q2";
   public static final String K_UCM_KEY_PUBKEY = "pubKey";
   public static final String K_UCM_KEY_CREDENTIAL = "credential";
   public static final String K_UCM_KEY_R = "r";
   public static final String K_UCM_KEY_S2 = "s2";
   public static final String K_UCM_KEY_S3 = "s3";
   public static final int K_UCM_KEY_C1_LEN = 65;
   public static final int K_UCM_KEY_C3_LEN = 32;
   private X9ECParameters curveParameters;

   public UCM() {
      this.curveParameters = GMNamedCurves.getByName("sm2p256v1");
      javasafeengine.getInstance();
      sm2 = new SM2();
   }

   // SM2 key derivation: XORs the stream derived from the point's coordinates into the data in place
   private void kdf(Digest digest, ECPoint point, byte[] data) {
      int digestSize = digest.getDigestSize();
      byte[] buffer = new byte[Math.max(4, digestSize)];
      int offset = 0;
      Memoable memo = null;
      Memoable initialState = null;
      if(digest instanceof Memoable) {
         this.updateDigestWithCoordinate(digest, point.getAffineXCoord());
         this.updateDigestWithCoordinate(digest, point.getAffineYCoord());
         initialState = (memo = (Memoable)digest).copy();
      }

      int counter = 0;
      int blockLength;
      for(; offset < data.length; offset += blockLength) {
         if(memo != null) {
            memo.reset(initialState);
         } else {
            this.updateDigestWithCoordinate(digest, point.getAffineXCoord());
            this.updateDigestWithCoordinate(digest, point.getAffineYCoord());
         }

         counter++;
         Pack.intToBigEndian(counter, buffer, 0);
         digest.update(buffer, 0, 4);
         digest.doFinal(buffer, 0);
         blockLength = Math.min(digestSize, data.length - offset);

         for(int i = 0; i != blockLength; ++i) {
            data[offset + i] ^= buffer[i];
         }
      }

   }

   private void updateDigestWithCoordinate(Digest digest, ECFieldElement coordinate) {
      int length = (this.curveParameters.getCurve().getFieldSize() + 7) / 8;
      byte[] bytes = BigIntegers.asUnsignedByteArray(length, coordinate.toBigInteger());
      digest.update(bytes, 0, bytes.length);
   }

   public BigInteger getBigRandom(BigInteger limit) {
      return (new BigInteger(limit.bitLength(), new SecureRandom())).mod(limit.subtract(BigInteger.ONE)).add(BigInteger.ONE);
   }

   public ECPoint getPointWithXYBytes(byte[] xBytes, byte[] yBytes) {
      BigInteger x = new BigInteger(1, xBytes);
      BigInteger y = new BigInteger(1, yBytes);
      ECFieldElement.Fp xElement = new ECFieldElement.Fp(SM2.curvePrime, x);
      ECFieldElement.Fp yElement = new ECFieldElement.Fp(SM2.curvePrime, y);
      return new ECPoint.Fp(SM2.curve, xElement, yElement, false);
   }

   public ECPoint getPointWithXYBytes(byte[] encoded) {
      return javasafeengine.genSM2KeyWithBuffer(encoded);
   }

   public byte[] getBytesWithPoint(ECPoint point) {
      byte[] encoded = new byte[65];
      byte[] xBytes = BigIntegers.asUnsignedByteArray(32, point.getXCoord().toBigInteger());
      byte[] yBytes = BigIntegers.asUnsignedByteArray(32, point.getYCoord().toBigInteger());
      encoded[0] = 4;

      int i;
      for(i = 0; i < 32; ++i) {
         encoded[i + 1] = xBytes[i];
      }

      for(i = 0; i < 32; ++i) {
         encoded[i + 1 + 32] = yBytes[i];
      }

      return encoded;
   }

   public byte[] getSM2BytesWithBigInteger(BigInteger value) {
      byte[] bytes;
      if(value.toByteArray().length > 32) {
         bytes = sm2.subByte(value.toByteArray(), 1, 32);
      } else {
         bytes = value.toByteArray();
      }

      return bytes;
   }

   public String UCM_Client_CreateKeyShare() {
      while(true) {
         BigInteger d1 = this.getBigRandom(this.curveParameters.getN());
         if(!d1.equals(BigInteger.ZERO)) {
            if(d1.compareTo(this.curveParameters.getN()) < 0) {
               if(d1.bitLength() == 256) {
                  BigInteger d1Inverse = d1.modInverse(this.curveParameters.getN());
                  ECPoint p1 = this.curveParameters.getG().multiply(d1Inverse);
                  if(!p1.getCurve().equals(this.curveParameters.getCurve())) {
                     System.out.println("hhh");
                     continue;
                  }

                  JSONObject result;
                  (result = new JSONObject()).put("d1", javasafeengine.hex2b64(this.getSM2BytesWithBigInteger(d1)));
                  result.put("d1_inv", javasafeengine.hex2b64(this.getSM2BytesWithBigInteger(d1Inverse)));
                  result.put("p1", javasafeengine.hex2b64(p1.getEncoded(false)));
                  return result.toString();
               }
            }
         }
      }
   }

   public String UCM_Server_CreateKeyShare(String p1) {
      System.out.println("p1:".concat(String.valueOf(p1)));
      byte[] p1Bytes = javasafeengine.b64tohex(p1);
      ECPoint p1Point = javasafeengine.genSM2KeyWithBuffer(p1Bytes);
      return this.UCM_Server_CreateKeyShare(p1Point);
   }

   public String UCM_Server_CreateKeyShare(byte[] p1) {
      return this.UCM_Server_CreateKeyShare(javasafeengine.genSM2KeyWithBuffer(p1));
   }

   public String UCM_Server_CreateKeyShare(ECPoint p1) {
      while(true) {
         BigInteger d2 = this.getBigRandom(this.curveParameters.getN());
         if(!d2.equals(BigInteger.ZERO)) {
            if(d2.compareTo(this.curveParameters.getN()) < 0) {
               if(d2.bitLength() == 256) {
                  BigInteger d2Inverse = d2.modInverse(this.curveParameters.getN());
                  ECPoint publicPoint = p1.multiply(d2Inverse);
                  publicPoint = publicPoint.subtract(this.curveParameters.getG());
                  if(publicPoint.getCurve().equals(this.curveParameters.getCurve())) {
                     publicPoint = javasafeengine.genSM2KeyWithBuffer(publicPoint.getEncoded(false));
                     ECPoint credential = this.curveParameters.getG().multiply(d2Inverse);
                     JSONObject result;
                     (result = new JSONObject()).put("d2", javasafeengine.hex2b64(this.getSM2BytesWithBigInteger(d2)));
                     result.put("d2_inv", javasafeengine.hex2b64(this.getSM2BytesWithBigInteger(d2Inverse)));
                     result.put("pubKey", javasafeengine.hex2b64(publicPoint.getEncoded(false)));
                     result.put("credential", javasafeengine.hex2b64(credential.getEncoded(false)));
                     String json = result.toString();
                     return json;
                  }

                  System.out.println("zzz");
               }
            }
         }
      }
   }

   public String UCM_Server_CreateKeyShareCredential(String d2Inverse) {
      BigInteger value = new BigInteger(1, javasafeengine.b64tohex(d2Inverse));
      return this.UCM_Server_CreateKeyShareCredential(value);
   }

   public String UCM_Server_CreateKeyShareCredential(BigInteger d2Inverse) {
      ECPoint credential = this.curveParameters.getG().multiply(d2Inverse);
      JSONObject result;
      (result = new JSONObject()).put("credential", javasafeengine.hex2b64(credential.getEncoded(false)));
      return result.toString();
   }

   public boolean UCM_Client_VerifyKeyShares(String d1, String publicKey, String credential) {
      BigInteger d1Value = new BigInteger(1, javasafeengine.b64tohex(d1));
      ECPoint publicPoint = javasafeengine.genSM2KeyWithBuffer(javasafeengine.b64tohex(publicKey));
      ECPoint credentialPoint = javasafeengine.genSM2KeyWithBuffer(javasafeengine.b64tohex(credential));
      return this.UCM_Client_VerifyKeyShares(d1Value, publicPoint, credentialPoint);
   }

   public boolean UCM_Client_VerifyKeyShares(BigInteger d1, ECPoint publicPoint, ECPoint credential) {
      ECPoint sum = publicPoint.add(this.curveParameters.getG());
      sum.multiply(d1);
      ECPoint expected = publicPoint.add(this.curveParameters.getG()).multiply(d1);
      return expected.equals(credential);
   }

   public String UCM_Client_Encrypt(byte[] data, String publicKey) {
      byte[] publicKeyBytes = javasafeengine.b64tohex(publicKey);
      byte[] cipher = javasafeengine.sm2Encrypt(data, javasafeengine.genSM2PublicKeyWithGM(publicKeyBytes));
      byte[] c1 = new byte[65];
      System.arraycopy(cipher, 0, c1, 0, 65);
      ECPoint c1Point = this.getPointWithXYBytes(c1);
      return c1Point.isInfinity()?null:javasafeengine.hex2b64(cipher);
   }

   public String UCM_Client_GetT1(String cipher, String d1Inverse) {
      byte[] cipherBytes = javasafeengine.b64tohex(cipher);
      byte[] c1 = new byte[65];
      System.arraycopy(cipherBytes, 0, c1, 0, 65);
      ECPoint t1 = this.getPointWithXYBytes(c1);
      BigInteger scalar = new BigInteger(1, javasafeengine.b64tohex(d1Inverse));
      t1 = t1.multiply(scalar);
      return javasafeengine.hex2b64(t1.getEncoded(false));
   }

   // cipher layout: C1 (65 bytes) | C3 (32 bytes) | C2
   public String UCM_Client_Decrypt(String t2, String cipher) {
      SM3Digest digest = new SM3Digest();
      byte[] cipherBytes = javasafeengine.b64tohex(cipher);
      byte[] c1 = new byte[65];
      System.arraycopy(cipherBytes, 0, c1, 0, 65);
      byte[] data = new byte[cipherBytes.length - 65 - 32];
      System.arraycopy(cipherBytes, 65 + 32, data, 0, data.length);
      byte[] c3 = new byte[32];
      System.arraycopy(cipherBytes, 65, c3, 0, 32);
      ECPoint c1Point = this.getPointWithXYBytes(c1);
      byte[] t2Bytes = javasafeengine.b64tohex(t2);
      ECPoint point = this.getPointWithXYBytes(t2Bytes);
      point = point.subtract(c1Point).normalize();
      this.kdf(digest, point, data);
      byte[] hash = new byte[digest.getDigestSize()];
      digest.update(point.getAffineXCoord().getEncoded(), 0, point.getAffineXCoord().getEncoded().length);
      digest.update(data, 0, data.length);
      digest.update(point.getAffineYCoord().getEncoded(), 0, point.getAffineYCoord().getEncoded().length);
      digest.doFinal(hash, 0);
      return !Arrays.areEqual(hash, c3)?null:javasafeengine.hex2b64(data);
   }

   public String UCM_Server_Decrypt(String t1, String d2Inverse) {
      BigInteger scalar = new BigInteger(1, javasafeengine.b64tohex(d2Inverse));
      ECPoint t1Point = this.getPointWithXYBytes(javasafeengine.b64tohex(t1));
      ECPoint t2Point = t1Point.multiply(scalar);
      return javasafeengine.hex2b64(t2Point.getEncoded(false));
   }

   public String UCM_Client_CreateSigShareOnDigest() {
      BigInteger k1 = this.getBigRandom(this.curveParameters.getN());
      ECPoint q1 = this.curveParameters.getG().multiply(k1);
      System.out.println("[[Q1]]:".concat(String.valueOf(alderelUtils.hex2ascii(q1.getEncoded(false)))));
      JSONObject result;
      (result = new JSONObject()).put("k1", javasafeengine.hex2b64(this.getSM2BytesWithBigInteger(k1)));
      result.put("q1", javasafeengine.hex2b64(q1.getEncoded(false)));
      return result.toString();
   }

   public String UCM_Server_CreateSigShare(String digest, String q1, String d2) {
      System.out.println("dig_str:".concat(String.valueOf(digest)));
      System.out.println("pt_Q1_str:".concat(String.valueOf(q1)));
      byte[] digestBytes = javasafeengine.b64tohex(digest);
      ECPoint q1Point = javasafeengine.genSM2KeyWithBuffer(javasafeengine.b64tohex(q1));
      BigInteger d2Value = new BigInteger(1, javasafeengine.b64tohex(d2));
      return this.UCM_Server_CreateSigShare(digestBytes, q1Point, d2Value);
   }

   public String UCM_Server_CreateSigShare(byte[] digest, ECPoint q1, BigInteger d2) {
      BigInteger k2 = this.getBigRandom(this.curveParameters.getN());
      BigInteger k3 = this.getBigRandom(this.curveParameters.getN());
      BigInteger e = new BigInteger(1, digest);
      ECPoint q2 = this.curveParameters.getG().multiply(k2);
      System.out.println("[[Q2]]:".concat(String.valueOf(alderelUtils.hex2ascii(q2.getEncoded(false)))));
      ECPoint combined = q1.multiply(k3).add(q2);
      System.out.println("[[pt_o]]:".concat(String.valueOf(alderelUtils.hex2ascii(combined.getEncoded(false)))));
      ECPoint combinedPoint = javasafeengine.genSM2KeyWithBuffer(combined.getEncoded(false));
      BigInteger sum = e.add(combinedPoint.getXCoord().toBigInteger());
      BigInteger r = sum.mod(this.curveParameters.getN());
      BigInteger s2 = k3.multiply(d2).mod(this.curveParameters.getN());
      BigInteger rPlusK2 = r.add(k2).mod(this.curveParameters.getN());
      BigInteger s3 = rPlusK2.multiply(d2).mod(this.curveParameters.getN());
      s3 = s3.mod(this.curveParameters.getN());
      JSONObject result;
      (result = new JSONObject()).put("r", javasafeengine.hex2b64(this.getSM2BytesWithBigInteger(r)));
      result.put("s2", javasafeengine.hex2b64(this.getSM2BytesWithBigInteger(s2)));
      result.put("s3", javasafeengine.hex2b64(this.getSM2BytesWithBigInteger(s3)));
      result.put("k2", javasafeengine.hex2b64(this.getSM2BytesWithBigInteger(k2)));
      result.put("k3", javasafeengine.hex2b64(this.getSM2BytesWithBigInteger(k3)));
      result.put("d2", javasafeengine.hex2b64(this.getSM2BytesWithBigInteger(d2)));
      result.put("Q2", javasafeengine.hex2b64(q2.getEncoded(false)));
      return result.toString();
   }

   public byte[] UCM_Client_AssemblySigEncode(String d1, String k1, String r, String s2, String s3) {
      BigInteger d1Value = new BigInteger(1, javasafeengine.b64tohex(d1));
      BigInteger k1Value = new BigInteger(1, javasafeengine.b64tohex(k1));
      BigInteger rValue = new BigInteger(1, javasafeengine.b64tohex(r));
      BigInteger s2Value = new BigInteger(1, javasafeengine.b64tohex(s2));
      BigInteger s3Value = new BigInteger(1, javasafeengine.b64tohex(s3));
      return this.UCM_Client_AssemblySigEncode(d1Value, k1Value, rValue, s2Value, s3Value);
   }

   public byte[] UCM_Client_AssemblySigEncode(BigInteger d1, BigInteger k1, BigInteger r, BigInteger s2, BigInteger s3) {
      byte[] encoded = null;
      BigInteger d1k1 = d1.multiply(k1).mod(this.curveParameters.getN());
      BigInteger combined = d1k1.multiply(s2).mod(this.curveParameters.getN());
      combined = combined.add(d1.multiply(s3).mod(this.curveParameters.getN()));
      combined = combined.mod(this.curveParameters.getN());
      BigInteger s = combined.subtract(r).mod(this.curveParameters.getN());
      if(!s.equals(BigInteger.ZERO)) {
         ASN1Encodable[] values = new ASN1Encodable[]{null, null};
         System.out.println("[[r]]:".concat(String.valueOf(alderelUtils.hex2ascii(r.toByteArray()))));
         System.out.println("[[s]]:".concat(String.valueOf(alderelUtils.hex2ascii(s.toByteArray()))));
         values[0] = new ASN1Integer(r);
         values[1] = new ASN1Integer(s);

         try {
            encoded = (new DERSequence(values)).getEncoded();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      return encoded;
   }

   public byte[] calcPreprocessSm3Digest(ECPoint publicPoint, byte[] message) {
      byte[] zValue = "1234567812345678".getBytes();
      zValue = sm2.Sm2GetZ(zValue, publicPoint);
      return sm2.calcPreprocessSm3Digest(zValue, message);
   }

   public void temp() {
      SM3Digest digest = new SM3Digest();
      String pointHex = "6D503D22AEB44149F8A6BF40C13114BC0158FAD506E4B7ECBEDC1A57B7E421D1C4A998B4B1933295892408D97890B5F5F101F2E1AF294CE63C1EA149961517A4";
      ECPoint point = this.getPointWithXYBytes(alderelUtils.ascii2hex(pointHex));
      String dataHex = "48656c6c6f20576f726c6421";
      byte[] data = alderelUtils.ascii2hex(dataHex);
      this.kdf(digest, point, data);
   }

   public void test() {
      String message = "message digest";
      String clientShare = this.UCM_Client_CreateKeyShare();
      String serverShare = this.UCM_Server_CreateKeyShare((new JSONObject(clientShare)).getString("p1"));
      String credential = this.UCM_Server_CreateKeyShareCredential((new JSONObject(serverShare)).getString("d2_inv"));
      boolean verified = this.UCM_Client_VerifyKeyShares((new JSONObject(clientShare)).getString("d1"),
            (new JSONObject(serverShare)).getString("pubKey"), (new JSONObject(credential)).getString("credential"));
      System.out.println("result:".concat(String.valueOf(verified)));
      String publicKey = (new JSONObject(serverShare)).getString("pubKey");
      ECPoint publicPoint = javasafeengine.genSM2KeyWithBuffer(javasafeengine.b64tohex(publicKey));
      byte[] digest = this.calcPreprocessSm3Digest(publicPoint, message.getBytes());
      System.out.println("dig:" + alderelUtils.hex2ascii(digest));
      String clientSigShare = this.UCM_Client_CreateSigShareOnDigest();
      String serverSigShare = this.UCM_Server_CreateSigShare(javasafeengine.hex2b64(digest),
            (new JSONObject(clientSigShare)).getString("q1"), (new JSONObject(serverShare)).getString("d2"));
      byte[] signature = this.UCM_Client_AssemblySigEncode((new JSONObject(clientShare)).getString("d1"),
            (new JSONObject(clientSigShare)).getString("k1"), (new JSONObject(serverSigShare)).getString("r"),
            (new JSONObject(serverSigShare)).getString("s2"), (new JSONObject(serverSigShare)).getString("s3"));
      System.out.println("sm2_sign:".concat(String.valueOf(javasafeengine.hex2b64(signature))));
      int verifyResult = javasafeengine.verifySignWithSM2PublicKey(javasafeengine.genSM2PublicKey(javasafeengine.b64tohex(publicKey)), message.getBytes(), signature);
      System.out.println("rv1:".concat(String.valueOf(verifyResult)));
   }

   public void test_with_data() {
      String c1Hex = "040d687d5648b5141aa4f9b096f4da808fa9ea75b19802b388fb4e9bbe2b878980e711590180d76cbe58731b8bf877b81d3dc081e786852eba4cd4419baa6d495c";
      String c2Hex = "cbfe6c48ee41c6b46d7e87d1b9ae5a71";
      String c3Hex = "caacedd442eab9fa32150c30a719d6f04eecc9d16d4ae798e48097d13df2a492";
      String t2Hex = "04b3722a367377ba943f05eff87c0f2da857f831c16fb0c1cdbed588399fcb6e702c7a40f1c5b327872053e3da8ee8552be77e42107785bfd5bf088222db11cab2";
      byte[] t2 = alderelUtils.ascii2hex(t2Hex);
      byte[] c1 = alderelUtils.ascii2hex(c1Hex);
      byte[] c2 = alderelUtils.ascii2hex(c2Hex);
      byte[] c3 = alderelUtils.ascii2hex(c3Hex);
      byte[] cipher = new byte[c1.length + c2.length + c3.length];
      System.arraycopy(c1, 0, cipher, 0, c1.length);
      System.arraycopy(c3, 0, cipher, c1.length, c3.length);
      System.arraycopy(c2, 0, cipher, c1.length + c3.length, c2.length);
      String d1InverseHex = "17518a499cc85c1bbf4d9dd76eaac2929893e97e7a98bc8819f1caacf7e722b0";
      byte[] d1Inverse = alderelUtils.ascii2hex(d1InverseHex);
      alderelUtils.ascii2hex(c1Hex);
      this.UCM_Client_GetT1(javasafeengine.hex2b64(cipher), javasafeengine.hex2b64(d1Inverse));
      String d2InverseHex = "6b4f52398b381b6279a9f38840ee41d8e1b04275df435c2d26a997e28bf144da";
      byte[] d2Inverse = alderelUtils.ascii2hex(d2InverseHex);
      String t1Hex = "04de795a3a24069bd5ad0b0ad55c763cec44c57d6523109fc46983f6a50bf49b021f3ba58c5232bdb678936d4d81da841ea16adfc9e0b433ca7bfda4ed7bb368c0";
      this.UCM_Server_Decrypt(javasafeengine.hex2b64(alderelUtils.ascii2hex(t1Hex)), javasafeengine.hex2b64(d2Inverse));
      String plain;
      if((plain = this.UCM_Client_Decrypt(javasafeengine.hex2b64(t2), javasafeengine.hex2b64(cipher))) != null) {
         System.out.println(new String(javasafeengine.b64tohex(plain)));
      }

   }

   public void test_pyw() {
      String message = "digest message";
      String clientShare = this.UCM_Client_CreateKeyShare();
      String serverShare = this.UCM_Server_CreateKeyShare((new JSONObject(clientShare)).getString("p1"));
      String cipher = this.UCM_Client_Encrypt(message.getBytes(), (new JSONObject(serverShare)).getString("pubKey"));
      String t1 = this.UCM_Client_GetT1(cipher, (new JSONObject(clientShare)).getString("d1_inv"));
      String t2 = this.UCM_Server_Decrypt(t1, (new JSONObject(serverShare)).getString("d2_inv"));
      String plain = this.UCM_Client_Decrypt(t2, cipher);
      if(plain != null) {
         System.out.println(new String(javasafeengine.b64tohex(plain)));
      }

   }
}
