/*
 * Represents an SM2 private key, either built from a ready integer or parsed from one of two DER
 * layouts, and exposes it through the Bouncy Castle ECPrivateKey interface. The two-argument
 * constructor fills only the scalar bytes and the public key bytes, while the other two
 * constructors fill only d, so getD returns null for keys built the first way. Parse errors print
 * a stack trace and leave the fields null.
 */
package com.alderel.safeengine;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.spec.ECParameterSpec;

public class shcaSM2PrivateKey implements ECPrivateKey {
    private byte[] dBytes = null;
    private byte[] publicKeyBytes = null;
    private BigInteger d = null;

    public shcaSM2PrivateKey(BigInteger BigInt) {
        this.d = BigInt;
    }

    /**
     * Expects a DER SEQUENCE whose element at index 1 is an INTEGER; with fewer than two elements,
     * d stays null.
     */
    public shcaSM2PrivateKey(byte[] encoded) {
        // 私钥序列中的第二个元素为私钥整数d
        try {
            ASN1Sequence s = (ASN1Sequence) ASN1Sequence.fromByteArray(encoded);
            if (s.size() > 1) {
                ASN1Integer dint = (ASN1Integer) s.getObjectAt(1);
                this.d = dint.getPositiveValue();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects an outer SEQUENCE whose third element is an OCTET STRING wrapping an inner SEQUENCE
     * of at least four items: index 1 holds the scalar octets, and index 3 holds a tagged BIT
     * STRING with the public key.
     */
    public shcaSM2PrivateKey(byte[] encoded, int forAlderel) {
        // 解析OCTET STRING中嵌套的私钥及公钥数据
        try {
            ASN1Sequence s = (ASN1Sequence) ASN1Sequence.fromByteArray(encoded);
            if (s.size() > 2) {
                ASN1OctetString dstring = (ASN1OctetString) s.getObjectAt(2);
                ASN1Sequence sKey = (ASN1Sequence) ASN1Sequence.fromByteArray(dstring.getOctets());
                if (sKey.size()> 3) {
                    ASN1OctetString dData_tmp = (ASN1OctetString) sKey.getObjectAt(1);
                    this.dBytes = dData_tmp.getOctets();

                    ASN1TaggedObject taggedObj = (ASN1TaggedObject) sKey.getObjectAt(3);
                    ASN1BitString dPub = (ASN1BitString) taggedObj.getObject();
                    this.publicKeyBytes = dPub.getBytes();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public ECParameterSpec getParameters() {
        // The parameters are always those of the named curve sm2p256v1, whatever was parsed.
        X9ECParameters ecP = GMNamedCurves.getByName("sm2p256v1");
        return new ECParameterSpec(ecP.getCurve(), ecP.getG(), ecP.getN());
    }

    @Override
    public String getAlgorithm() {
        return "1.2.156.10197.1.301";
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }

    @Override
    public BigInteger getD() {
        return this.d;
    }

    public byte[] getD_Bytes(){
        return this.dBytes;
    }

    public byte[] getPublicKeyBytes(){
        return this.publicKeyBytes;
    }
}
