/*
 * Holds encoded SM2 public key bytes, either as given or rebuilt from the BIT STRING of a parsed
 * sequence, and converts them to a JCA PublicKey through the Bouncy Castle EC key factory. Only
 * getEncoded and getSM2PublicKey return data; the other interface methods return null.
 */
package com.alderel.safeengine;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECPoint;

public class shcaSM2PublicKey implements ECPublicKey {
    private byte[] encoded = null;
    public shcaSM2PublicKey(byte[] bytes) {
        this.encoded = bytes;
    }

    /**
     * Element 1 of the sequence must be a BIT STRING; with fewer than two elements or on a parse
     * error, encoded stays null.
     */
    public shcaSM2PublicKey(byte[] encoded, int flag){
        // 取出序列中第二个元素的公钥位串并重新编码
        try {
            ASN1Sequence s = (ASN1Sequence) ASN1Sequence.fromByteArray(encoded);
            if (s.size() > 1) {
                ASN1BitString b = (ASN1BitString) s.getObjectAt(1);
                this.encoded = alderelUtils.toAsn1EncodeWithSM2Pubkey(b.getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public ECParameterSpec getParameters() {
        return null;
    }

    @Override
    public String getAlgorithm() {
        return null;
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return this.encoded;
    }

    @Override
    public ECPoint getQ() {
        return null;
    }

    /**
     * Needs the BC provider registered and X.509-encoded bytes; any failure is printed and null is
     * returned.
     */
    public PublicKey getSM2PublicKey(){
        PublicKey key = null;
        try{
            KeyFactory keyFactory = KeyFactory.getInstance("EC","BC");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(this.encoded);
            key = keyFactory.generatePublic(keySpec);
        } catch (Exception e){
            e.printStackTrace();
        }
        return key;
    }
}
