package com.alderel.safeengine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.util.encoders.Base64;

public class alderelCsrUtils {

    public CertificationRequest makeCertReq(CertificationRequestInfo certReqInfo, AlgorithmIdentifier signAlg, DERBitString signature) {
        return new CertificationRequest(certReqInfo, signAlg, signature);
    }

    public DERBitString makeSM2CertReqSign(byte[] signature) {
        DERBitString signature_bit = null;
        try {
            // sm2签名要先encode()一下，改成asn1格式
            if(signature.length == 64) {
                ASN1Integer r = new ASN1Integer(new BigInteger(1, alderelUtils.subByte(signature, 0, 32)));
                ASN1Integer s = new ASN1Integer(new BigInteger(1, alderelUtils.subByte(signature, 32, 32)));
                ASN1Encodable[] sign_obj = new ASN1Encodable[2];
                sign_obj[0] = r;
                sign_obj[1] = s;
                ASN1Sequence signed = new DERSequence(sign_obj);
                signature_bit = new DERBitString(signed.getEncoded());
            } else if (signature.length > 64) {
                // 长度大于64时视为已是asn1格式的签名
                try {
                    ASN1Primitive prim = ASN1Primitive.fromByteArray(signature);
                    signature_bit = new DERBitString(prim);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return signature_bit;
    }

    public DERBitString makeCertReqSign(byte[] signature) {
        return new DERBitString(signature);
    }

    public AlgorithmIdentifier makeSM2CertReqAlgo() {
        return makeCertReqAlgo("1.2.156.10197.1.501");
    }

    public AlgorithmIdentifier makeCertReqAlgo() {
        return makeCertReqAlgo(P10_Sig_Alg_SHA1WithRSA);
    }

    public AlgorithmIdentifier makeCertReqAlgo(int signAlg) {
        AlgorithmIdentifier sigAlgID = null;
        
        if( signAlg == SGD_SHA1_RSA ) {
            sigAlgID = makeCertReqAlgo(P10_Sig_Alg_SHA1WithRSA);
        } else if( signAlg == SGD_SHA256_RSA ) {
            sigAlgID = makeCertReqAlgo(P10_Sig_Alg_SHA256WithRSA);
        } else if( signAlg == SGD_SHA384_RSA ) {
                sigAlgID = makeCertReqAlgo(P10_Sig_Alg_SHA384WithRSA);
        } else if( signAlg == SGD_SHA512_RSA ) {
                sigAlgID = makeCertReqAlgo(P10_Sig_Alg_SHA512WithRSA);
        } else if( signAlg == SGD_SHA1_ECC ) {
                sigAlgID = makeCertReqAlgo(P10_Sig_Alg_SHA1WithECDSA);
        } else if( signAlg == SGD_SHA256_ECC ) {
                sigAlgID = makeCertReqAlgo(P10_Sig_Alg_SHA256WithECDSA);
        } else if( signAlg == SGD_SHA384_ECC ) {
                sigAlgID = makeCertReqAlgo(P10_Sig_Alg_SHA384WithECDSA);
        } else if( signAlg == SGD_SHA512_ECC ) {
                sigAlgID = makeCertReqAlgo(P10_Sig_Alg_SHA512WithECDSA);
        }
        
        return sigAlgID;
    }

    public AlgorithmIdentifier makeRSACertReqAlgo() {
        return new AlgorithmIdentifier(new ASN1ObjectIdentifier(PKCSObjectIdentifiers.rsaEncryption.getId()), DERNull.INSTANCE);
    }

    public AlgorithmIdentifier makeCertReqAlgo(String algOid) {
        return new AlgorithmIdentifier(new ASN1ObjectIdentifier(algOid));
    }

    private static X509Name toX509Name(X500Principal principal)
    {
        try {
            return new X509Principal(principal.getEncoded());
        } catch (IOException e) {
            throw new IllegalArgumentException("can't convert name");
        }
    }

    public CertificationRequestInfo makeSM2CertReqInfo(X500Principal subject, byte[] publicKey) {
        return makeSM2CertReqInfo(toX509Name(subject), publicKey);
    }

    public CertificationRequestInfo makeCertReqInfo(X500Principal subject, PublicKey publicKey) {
        return makeCertReqInfo(toX509Name(subject), publicKey);
    }

    public CertificationRequestInfo makeSM2CertReqInfo(String subject, byte[] publicKey) {
        X500Principal principal = new X500Principal(subject);
        return makeSM2CertReqInfo(principal, publicKey);
    }

    public CertificationRequestInfo makeCertReqInfo(X500Principal subject, byte[] publicKey) {
        return makeCertReqInfo(toX509Name(subject), publicKey);
    }

    public CertificationRequestInfo makeCertReqInfo(byte[] csrInfoEncode) {

        ByteArrayInputStream i = new ByteArrayInputStream(csrInfoEncode);
        ASN1InputStream aIn = new ASN1InputStream(i);
        try {
            ASN1Sequence sequence = (ASN1Sequence) aIn.readObject();
            return makeCertReqInfo(sequence);
        } catch (IOException e) {

        }
        return null;
    }

    public CertificationRequestInfo makeCertReqInfo(ASN1Sequence sequence){
        return new CertificationRequestInfo(sequence);
    }

    public CertificationRequestInfo makeCertReqInfo(X509Name subject, byte[] publicKey) {
        try {
            SubjectPublicKeyInfo pubInfo =
                    new SubjectPublicKeyInfo(makeRSACertReqAlgo(),
                            publicKey);
            return new CertificationRequestInfo(subject, pubInfo, null);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.toString()+"&can't encode public key");
        }
    }

    public CertificationRequestInfo makeCertReqInfo(X509Name subject, PublicKey publicKey) {
        try {
            SubjectPublicKeyInfo pubInfo =
                    SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());

            byte[] attr = { (byte) 0xa0, (byte) 0x00 };

            return new CertificationRequestInfo(subject, pubInfo, null);

        } catch (Exception e) {
            throw new IllegalArgumentException(e.toString()+"&can't encode public key");
        }
    }

    public CertificationRequestInfo makeSM2CertReqInfo(X509Name subject, byte[] publicKey) {
        try {
            SubjectPublicKeyInfo pubInfo =
                    SubjectPublicKeyInfo.getInstance(publicKey);

            return new CertificationRequestInfo(subject, pubInfo, new DERSet());
        } catch (Exception e) {
            throw new IllegalArgumentException(e.toString()+"&can't encode public key");
        }

    }

    public String makeSM2Pkcs10String(CertificationRequestInfo reqInfo, byte[] signature){
        DERBitString signBit = makeSM2CertReqSign(signature);

        CertificationRequest pk10 = makeCertReq(reqInfo, makeSM2CertReqAlgo(), signBit);

        return new String(Base64.encode(pk10.getEncoded()));

    }

    /* 所有关于签名算法的定义 */
    private static final int SGD_SHA1_RSA = (1 << 16) | 0x02;
    private static final int SGD_SHA256_RSA = (1 << 16) | 0x04;
    private static final int SGD_SHA384_RSA = (1 << 16) | 0x05;
    private static final int SGD_SHA512_RSA = (1 << 16) | 0x06;
    private static final int SGD_SHA1_ECC = (8 << 16) | 0x02;
    private static final int SGD_SHA256_ECC = (8 << 16) | 0x04;
    private static final int SGD_SHA384_ECC = (8 << 16) | 0x05;
    private static final int SGD_SHA512_ECC = (8 << 16) | 0x06;


    private static final String P10_Sig_Alg_SHA256WithRSA = "1.2.840.113549.1.1.11";
    private static final String P10_Sig_Alg_SHA384WithRSA = "1.2.840.113549.1.1.12";
    private static final String P10_Sig_Alg_SHA512WithRSA = "1.2.840.113549.1.1.13";
    private static final String P10_Sig_Alg_SHA1WithRSA = "1.2.840.113549.1.1.5";
    private static final String P10_Sig_Alg_SHA1WithECDSA = "1.2.840.10045.4.3.1";
    private static final String P10_Sig_Alg_SHA256WithECDSA = "1.2.840.10045.4.3.2";
    private static final String P10_Sig_Alg_SHA384WithECDSA = "1.2.840.10045.4.3.3";
    private static final String P10_Sig_Alg_SHA512WithECDSA = "1.2.840.10045.4.3.4";
}
