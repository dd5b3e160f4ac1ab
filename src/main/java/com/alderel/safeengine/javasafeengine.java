/*
 * Wraps Bouncy Castle and the standard Java security APIs into one engine for digests, random
 * bytes, RSA, EC and SM2 keys, X.509 certificate parsing and checking, signatures, PKCS#7 signed
 * and enveloped data, and symmetric encryption of arrays, streams and files. Static helpers share
 * SM2 curve parameters built once from the sm2p256v1 named curve, plus a static SM2 helper and SM3
 * digest that the constructor replaces. Instance methods add key store access, certificate-chain
 * and revocation checks that call out to CRL, LDAP, HTTP and OCSP checkers, and envelope formats
 * that put a wrapped key in front of the ciphertext. Many methods catch every exception, print or
 * log it, and return null, -1 or false instead of throwing, so callers must test results. The
 * static initializer registers the BC provider, which later calls look up by name.
 */
package com.alderel.safeengine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jcajce.spec.SM2ParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;

public class javasafeengine {

	/**
	 * 公私钥名称
	 */
	public static final String K_ALDEREL_PRIKEY_NAME = "prikey";
	public static final String K_ALDEREL_PUBKEY_NAME = "pubkey";

    public static final String K_ALDEREL_SHA1_RSASIGN = "SHA1withRSA";
    public static final String K_ALDEREL_SHA256_RSASIGN = "SHA256withRSA";
    public static final String K_ALDEREL_SHA384_RSASIGN = "SHA384withRSA";
    public static final String K_ALDEREL_SHA512_RSASIGN = "SHA512withRSA";

    public static final String K_ALDEREL_SM3WITHSM2 = "SM3withSM2";

    /**
     * Static, so it is shared by every engine; the constructor sets it back to 0, so creating a
     * new engine clears the value that getLastErrorCode reports for all callers.
     */
    protected static int alderelLastErrorCode = 0;	// 上一次错误码

    /**
     * Stays null when the log4j class cannot be loaded; every logging call still passes it to
     * alderelUtils, which then receives null.
     */
    private static Logger logger = null;
    /**
     * Filled lazily by getInstance; engines built with the constructor directly are not stored
     * here.
     */
    private static javasafeengine instance = null;

    /**
     * Static, yet the constructor assigns a fresh SM2 to it, so each new engine replaces the
     * helper that static methods such as genSM2KeyWithBuffer and sm2Sign use.
     */
    private static SM2 sm2 = new SM2();

    /**
     * Only sm2Sign uses this shared object, resetting it before each signature; digest and
     * digestMessage create their own SM3Digest instead of touching it.
     */
    private static SM3Digest sm3Digest = new SM3Digest();

    /**
     * Looked up once when the class loads; domainParams feeds the low-level SM2Engine and
     * private-key parameters, while ecSpec, built from the same curve, G and N, feeds JCA key
     * generation and BCECPrivateKey, so both views describe one curve.
     */
    private static X9ECParameters curveParams = GMNamedCurves.getByName("sm2p256v1");
    private static ECDomainParameters domainParams = new ECDomainParameters(curveParams.getCurve(), curveParams.getG(),
            curveParams.getN());
    private static ECParameterSpec ecSpec = new ECParameterSpec(curveParams.getCurve(), curveParams.getG(),
            curveParams.getN());

	/**
	 * Set to 5000 by the constructor, changed by SetVerifyTimeout, and passed by verifyCert to
	 * FetchCRL as both its connect and read timeout.
	 */
	private int m_verifyTimeout;
	private String local_url;

    static {
        // The Class.forName probe turns a missing log4j into a ClassNotFoundException that is
        // caught here, leaving logger null instead of failing class initialization.
        if(logger == null){
            try {
                Class.forName("org.apache.log4j.Logger");
                logger = Logger.getLogger(javasafeengine.class);
            } catch (ClassNotFoundException e) {
                logger = null;
                e.printStackTrace();
            }
        }

        // Adds Bouncy Castle only when no provider named BC is registered, so loading the class
        // twice does not register it twice; every later lookup by "BC" or PROVIDER_NAME relies on
        // this step.
        if(Security.getProvider("BC") == null){
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Besides setting the default verify timeout, the constructor overwrites the static SM2
     * helper, static SM3 digest and static error code, so every new engine changes state seen by
     * static callers and by other engines.
     */
    public javasafeengine(){
        m_verifyTimeout = 5000;
        sm2 = new SM2();
        sm3Digest = new SM3Digest();
        alderelLastErrorCode = 0;
    }

    /**
     * 返回上一次call ALDEREL API 的错误码
     *
     * @return
     */
    public static int getLastErrorCode() {
        return alderelLastErrorCode;
    }

    /**
     * Creates the engine on the first call and returns that same object afterwards; there is no
     * locking, so the first call is where the shared instance is chosen.
     */
    public static javasafeengine getInstance(){
        if(instance == null){
            instance = new javasafeengine();
        }

        return instance;
    }

    /**
     * Returns the Base64 text of source; Base64 output is ASCII, so building the String with the
     * platform charset gives the same text everywhere. The else branch only logs, and ret stays
     * null.
     */
    public String base64Encode(byte[] source){
        String ret = null;
        byte[] base64String = Base64.encode(source);
        if (base64String != null){
            ret = new String(base64String);
        }
        else{
            alderelUtils.logger_error(logger, "base64Encode is null");
        }
        return ret;
    }

    /**
     * 根据算法ID 获取对应的算法名称
     *
     * @param algID
     * @return 算法名称
     */
    public static String getAlgNameWithAlgID(int algID) {
        // Any ID not listed, including an unknown or mistyped one, falls through to SHA1WithRSA,
        // so a wrong ID selects SHA-1 with RSA rather than failing.
        String algName = "SHA1WithRSA";
        if(algID == alderelUtils.K_SGD_SHA256_RSA)
            algName =  "SHA256WithRSA";
        else if(algID == alderelUtils.K_SGD_SHA384_RSA)
            algName = "SHA384WithRSA";
        else if(algID == alderelUtils.K_SGD_SHA512_RSA)
            algName = "SHA512WithRSA";
        else if(algID == alderelUtils.K_SGD_SHA224_ECDSA)
            algName = "SHA224WITHECDSA";
        else if(algID == alderelUtils.K_SGD_SHA256_ECDSA)
            algName = "SHA256WITHECDSA";
        else if(algID == alderelUtils.K_SGD_SHA384_ECDSA)
            algName = "SHA384WITHECDSA";
        else if(algID == alderelUtils.K_SGD_SHA512_ECDSA)
            algName = "SHA512WITHECDSA";

        return algName;
    }

    /**
     * 根据OID 获取对应的算法名称
     *
     * @param oid
     * @return 算法名称
     */
    public static String getAlgNameWithOID(String oid) {
        // Returns an empty string for an OID not listed, unlike getAlgNameWithAlgID, which falls
        // back to a default; both 1.2.840.113549.1.1.5 and 1.2.840.113549.1.1.1 give SHA1WithRSA,
        // and a null oid throws NullPointerException.
        String algName = "";
        if(oid.equalsIgnoreCase("1.2.840.113549.1.1.5") || oid.equalsIgnoreCase("1.2.840.113549.1.1.1"))
            algName = "SHA1WithRSA";
        else if(oid.equalsIgnoreCase("1.2.840.113549.1.1.11"))
            algName = "SHA256WithRSA";
        else if(oid.equalsIgnoreCase("1.2.840.113549.1.1.12"))
            algName = "SHA384WithRSA";
        else if(oid.equalsIgnoreCase("1.2.840.113549.1.1.13"))
            algName = "SHA512WithRSA";
        else if(oid.equalsIgnoreCase("1.2.156.10197.1.501"))
            algName = "SM3WithSM2";
        else if(oid.equalsIgnoreCase("1.2.840.10045.4.3.1"))
            algName = "SHA224WithECDSA";
        else if(oid.equalsIgnoreCase("1.2.840.10045.4.3.2"))
            algName = "SHA256WithECDSA";
        else if(oid.equalsIgnoreCase("1.2.840.10045.4.3.3"))
            algName = "SHA384WithECDSA";
        else if(oid.equalsIgnoreCase("1.2.840.10045.4.3.4"))
            algName = "SHA512WithECDSA";

        return algName;
    }

    /**
     * 根据SDK 的算法id 获取算法名称
     * @param algID
     * @return
     */
    public static String getAlgNameWithShcaAlgID(int algID){
        // Only 0x04, 0x05 and 0x06 select SHA-256, SHA-384 and SHA-512; any other value, for
        // example 0x03 or 0x07, yields SHA1WithRSA. verifySignWithCertByShcaAlgID uses this for
        // RSA keys only.
        String algName = "SHA1WithRSA";
        if(algID == 0x04)
            algName =  "SHA256WithRSA";
        else if(algID == 0x05)
            algName = "SHA384WithRSA";
        else if(algID == 0x06)
            algName = "SHA512WithRSA";
        return algName;
    }

    /**
     * Base64 解码
     * @param source
     * @return
     */
    public byte[] base64Decode(String source){
        // Encodes source with the platform charset before decoding, which is harmless for Base64
        // text; a null source throws NullPointerException, and Bouncy Castle's decoder throws on
        // malformed input, neither caught here.
        return Base64.decode(source.getBytes());
    }

    /**
     * hex 转 base64
     * @param source
     * @return
     */
    public static String hex2b64(byte[] source){
        // Static Base64 encoder with the same null handling as base64Encode, so static helpers can
        // put signatures, keys and certificates into JSON and log text.
        String ret = null;
        byte[] base64String = Base64.encode(source);
        if (base64String != null){
            ret = new String(base64String);
        }
        else{
            alderelUtils.logger_error(logger, "base64Encode is null");
        }
        return ret;
    }

    /**
     * base64 转 hex
     * @param source
     * @return
     */
    public static byte[] b64tohex(String source){
        // Static Base64 decoder, the inverse of hex2b64; for example the text "AQI=" decodes to
        // the two bytes 0x01 0x02.
        return Base64.decode(source.getBytes());
    }

    /**
     * 对数据进行摘要运算，SM3 使用本地实现，其余使用 BC provider
     * @param source    源数据
     * @param algName   摘要算法名称
     * @param provideName    提供者(未使用)
     * @return 摘要后的数据
     */
    public byte[] digest(byte[] source, String algName, String provideName){
        // SM3 is computed with a local SM3Digest into a fixed 32-byte buffer; every other name
        // goes to the BC MessageDigest, so "SHA-256" gives 32 bytes and "SHA1" gives 20. A null
        // algName, a null source or an unknown name is caught and logged, and null is returned.
        byte[] digest = null;
        try {
            if (algName.equalsIgnoreCase("SM3")){
                // A fresh digest object per call keeps this method apart from the shared static
                // sm3Digest that sm2Sign resets and reuses.
                SM3Digest sm3Digest = new SM3Digest();
                sm3Digest.update(source, 0, source.length);
                digest = new byte[32];
                sm3Digest.doFinal(digest, 0);
            }
            else{
                MessageDigest digestObj = MessageDigest.getInstance(algName, "BC");
                digest = digestObj.digest(source);
            }
        } catch (Exception e) {
            alderelUtils.logger_error(logger, e.toString());
        }
        return digest;
    }

    /**
     *
     * @param source
     * @param algName
     * @return
     */
    public static byte[] digestMessage(byte[] source, String algName){
        // Static counterpart of digest with the same SM3 special case and the same null-on-error
        // result; foldSha256To128Key relies on it for its SHA256 step.
        byte[] digest = null;
        try {
            if (algName.equalsIgnoreCase("SM3")){
                SM3Digest sm3Digest = new SM3Digest();
                sm3Digest.update(source, 0, source.length);
                digest = new byte[32];
                sm3Digest.doFinal(digest, 0);
            }
            else {
                MessageDigest digestObj = MessageDigest.getInstance(algName, "BC");
                digest = digestObj.digest(source);
            }
        } catch (Exception e) {
            alderelUtils.logger_error(logger, e.toString());
        }
        return digest;
    }

    /**
     * 摘要运算
     * @param alg
     * @return
     */
    public static byte[] digestWithAlgNameByStream(String alg, InputStream ins){
        // Reads the stream in 1 MiB chunks until end of stream and feeds each chunk to the digest,
        // so large inputs are hashed without loading them whole. The stream is left open for its
        // caller, and any failure prints a trace and returns null.
        byte[] digest = null;
        try {
            MessageDigest digestObj = MessageDigest.getInstance(alg, "BC");
            byte[] buf = new byte[1024 * 1024];
            int len;
            while ((len = ins.read(buf)) != -1) {
                digestObj.update(buf, 0, len);
            }

            digest = digestObj.digest();
            return digest;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return digest;
    }

    /**
     * 摘要运算
     * @param filePath
     * @return
     */
    public static byte[] digestWithAlgNameByFile(String alg, String filePath){
        // Opens the file and delegates to the stream digest, then closes the stream when it was
        // opened; a missing file prints a trace and returns null.
        byte[] digest = null;
        FileInputStream ins = null;
        try {
            ins = new FileInputStream(filePath);
            digest = digestWithAlgNameByStream(alg, ins);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {
            if (ins != null) {
                ins.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return digest;
    }

    /**
     * 使用 BC provider 对数据进行摘要运算
     * @param source    源数据
     * @param algName   摘要算法名称
     * @return 摘要后的数据
     */
    public byte[] digest(byte[] source, String algName){
        // Delegates with "BC" as provider name to the three-argument form, which picks the SM3 or
        // BC path from algName alone.
        return digest(source, algName, "BC");
    }

    /**
     * Accepts a 64-byte X||Y buffer, or a longer one whose first byte is a point-format marker, as
     * in the 65-byte form 0x04||X||Y; in both cases the 64 bytes after the optional marker become
     * two 32-byte coordinates on SM2.ecc_curve. A buffer under 64 bytes returns null, which
     * genSM2PublicKey and sm2Sign then hand on to their own error handling.
     */
    public static ECPoint genSM2KeyWithBuffer(byte[] pointBuf) {
        byte[] pubkey = null;
        if (pointBuf.length == 64) {
            pubkey = sm2.subByte(pointBuf, 0, 64);
        } else if (pointBuf.length > 64) {
            // 跳过首字节的点格式标记
            pubkey = sm2.subByte(pointBuf, 1, 64);
        } else {
            return null;
        }
        byte[] x = sm2.subByte(pubkey, 0, 32);
        byte[] y = sm2.subByte(pubkey, 32, 32);
        // The sign argument 1 reads each coordinate as unsigned, so a first byte of 0x80 or more
        // still gives a positive value.
        BigInteger bigIntegerX = new BigInteger(1, x);
        BigInteger bigIntegerY = new BigInteger(1, y);
        ECFieldElement.Fp X = new ECFieldElement.Fp(SM2.ecc_p, bigIntegerX);
        ECFieldElement.Fp Y = new ECFieldElement.Fp(SM2.ecc_p, bigIntegerY);
        return new ECPoint.Fp(SM2.ecc_curve, X, Y, false);
    }

    /**
     * Wraps the raw point in a BC public key named "SM2" on SM2.ecc_bc_spec; a short buffer makes
     * the parameter constructor fail, and any failure prints a trace and returns null.
     */
    public static PublicKey genSM2PublicKey(byte[] pubkey) {
        PublicKey publicKey = null;
        try {
            ECPoint ecc_point = genSM2KeyWithBuffer(pubkey);
            ECPublicKeyParameters pubKey = new ECPublicKeyParameters(ecc_point, SM2.ecc_bc_spec);
            publicKey = new BCECPublicKey("SM2",pubKey, BouncyCastleProvider.CONFIGURATION);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return publicKey;
    }

    /**
     * 使用默认 SecureRandom 生成指定长度的随机字节码
     * @param length    指定长度
     * @param algName   算法名称(未使用)
     * @param provideName    提供者(未使用)
     * @return 指定长度的随机字节码, 如果发生错误 返回null
     */
    public byte[] random(int length, String algName, String provideName){
        // generateSeed draws seed bytes from the platform's seed source rather than from the
        // generator's output stream; an exception is logged and null returned.
        byte[] random = null;
        try {
            SecureRandom random2 = new SecureRandom();
            random = random2.generateSeed(length);

        } catch (Exception e) {
            alderelUtils.logger_error(logger, e.toString());
        }

        return random;
    }

    /**
     * 使用默认 SecureRandom 生成指定长度的随机字节码
     * @param length    指定长度
     * @return 指定长度的随机字节码, 如果发生错误 返回null
     */
    public byte[] random(int length){
        return random(length, "", "BC");
    }

    /**
     * 生成RSA 密钥对
     * @param keysize 密钥长度
     * @return 若产生密钥对成功, 返回实例。反之, 返回null
     */
    protected KeyPair generateRSAKeyPair(int keysize){
        // keysize is the RSA modulus length in bits, for example 2048, and a fresh SecureRandom
        // seeds generation; a size BC rejects is caught and null is returned.
        KeyPair keypair = null;
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA", BouncyCastleProvider.PROVIDER_NAME);
            keyGen.initialize(keysize, new SecureRandom());
            keypair = keyGen.generateKeyPair();
        } catch (Exception e) {
            alderelUtils.logger_error(logger, e.getStackTrace().toString());
        }

        return keypair;
    }

    /**
     * Generates an EC pair on the shared sm2p256v1 ecSpec, so the key type reports "EC" while
     * lying on the SM2 curve; its public half is a BCECPublicKey, the type
     * getSM2PublicKey(PublicKey) and sm2EncryptWithKey cast to.
     */
    protected KeyPair generateSM2KeyPair(){
        KeyPair keypair = null;
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("EC",BouncyCastleProvider.PROVIDER_NAME);
            gen.initialize(ecSpec, new SecureRandom());
            keypair = gen.generateKeyPair();
        } catch (Exception ex) {
            ex.printStackTrace();
            alderelUtils.logger_error(logger, ex.toString());
        }

        return keypair;
    }


    /**
     * 生成 EC 密钥对
     * @param keysize 密钥长度
     * @return 若产生密钥对成功, 返回实例。反之, 返回null
     */
    protected KeyPair generateECCKeyPair(int keysize){
        // Lets BC choose its default named curve for the given bit size, for example 256; unlike
        // generateSM2KeyPair it does not use the SM2 curve. Failures print, log and return null.
        KeyPair keypair = null;
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME);
            keyGen.initialize(keysize);
            keypair = keyGen.generateKeyPair();
        } catch (Exception e) {
            e.printStackTrace();
            alderelUtils.logger_error(logger, e.toString());
        }
        return keypair;
    }

    /**
     * 获取SM2私钥二进制格式
     * @param keypair
     * @return
     */
    public static byte[] getSM2PrivateKeyBuffer(KeyPair keypair){
        // Returns the private key's standard encoding, which for BC EC keys is PKCS#8, the same
        // form getSM2PrivateKey parses back; a null pair is caught and gives null.
        byte[] key = null;
        try {
			key = keypair.getPrivate().getEncoded();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return key;
    }

    /**
     * 通过字节流构建SM2私钥对象
     * @param privateKeyOctets
     * @return
     */
    public PrivateKey getSM2PrivateKey(byte[] privateKeyOctets){
        // Expects PKCS#8 bytes, such as those from getSM2PrivateKeyBuffer; raw 32-byte scalars go
        // through genSM2PrivateKeyWithGM instead. Failure prints a trace and returns null.
        PrivateKey privateKey = null;
        try {
            KeyFactory keyFact = KeyFactory.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME);
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(privateKeyOctets);
            privateKey = keyFact.generatePrivate(priPKCS8);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return privateKey;
    }

    /**
     * Same raw-point parsing as genSM2PublicKey, but builds the key on SM2.ecParameterSpec with
     * algorithm name "EC", which is the name encryptByPublicKey tests before SM2-encrypting.
     */
    public static BCECPublicKey genSM2PublicKeyWithGM(byte[] pubkey) {
        BCECPublicKey publicKey = null;
        try {
            ECPoint ecc_point = genSM2KeyWithBuffer(pubkey);
            ECPublicKeySpec pubKey = new ECPublicKeySpec(ecc_point, SM2.ecParameterSpec);
            publicKey = new BCECPublicKey("EC",pubKey, BouncyCastleProvider.CONFIGURATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return publicKey;
    }


    /**
     * privateKey holds the unsigned scalar d, for example 32 bytes, and pub the raw point, so the
     * BC private key carries its public half; any failure prints a trace and returns null.
     */
    public static BCECPrivateKey genSM2PrivateKeyWithGM(byte[] privateKey, byte[] pub){
        BCECPrivateKey priKey = null;
        try {
            BigInteger d = new BigInteger(1, privateKey);
            BCECPublicKey pubKey = genSM2PublicKeyWithGM(pub);
            ECPrivateKeyParameters privkey = new ECPrivateKeyParameters(d, domainParams);
            priKey = new BCECPrivateKey("EC", privkey, pubKey, ecSpec, BouncyCastleProvider.CONFIGURATION);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return priKey;
    }

    /**
     * Builds the two halves separately from the same pub buffer; if either build fails, its null
     * is placed in the KeyPair as is.
     */
    public static KeyPair genSM2KeyPairWithGM(byte[] privateKey, byte[] pub){
        BCECPublicKey pubKey = genSM2PublicKeyWithGM(pub);
        BCECPrivateKey priKey = genSM2PrivateKeyWithGM(privateKey, pub);
        return new KeyPair(pubKey, priKey);
    }

    /**
     * 获取SM2公钥， 二进制格式
     * @param pubKey
     * @return
     */
    public static byte[] getSM2PublicKey(PublicKey pubKey){
        // Returns the uncompressed point 0x04||X||Y, 65 bytes on this 256-bit curve, which
        // genSM2KeyWithBuffer accepts by skipping the first byte; a key that is not a
        // BCECPublicKey fails the cast, is logged and gives null.
        byte[] puboctets = null;
        try {
			puboctets = ((BCECPublicKey)pubKey).getQ().getEncoded(false);
        }
        catch (Exception e) {
            e.printStackTrace();
            alderelUtils.logger_error(logger, e.toString());
        }

        return puboctets;
    }

    /**
     * 获取SM2公钥，二进制格式
     * @param keypair
     * @return
     */
    public static byte[] getSM2PublicKeyBuffer(KeyPair keypair){
        // Unlike getSM2PublicKey(PublicKey), this returns the X.509 SubjectPublicKeyInfo encoding,
        // which is the form getSM2PublicKey(byte[]) reads back.
        byte[] puboctets = null;
        try {
            puboctets = keypair.getPublic().getEncoded();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return puboctets;
    }

    /**
     * 通过字节流构建SM2公钥对象
     * @param publicKeyOctets
     * @return
     */
    public static PublicKey getSM2PublicKey(byte[] publicKeyOctets){
        // Expects SubjectPublicKeyInfo DER rather than a raw point; raw points are handled by
        // genSM2PublicKey and genSM2PublicKeyWithGM.
        PublicKey publicKey = null;
        try {
            KeyFactory keyFact = KeyFactory.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME);
            X509EncodedKeySpec x509Encoded = new X509EncodedKeySpec(publicKeyOctets);
            publicKey = keyFact.generatePublic(x509Encoded);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return publicKey;
    }

    /**
     * 通过字节流构建RSA私钥对象
     * @param privateKeyOctets 私钥字节流
     * @return
     */
    public static PrivateKey getRSAPrivateKey(byte[] privateKeyOctets){
        // Expects PKCS#8 DER; any other encoding is caught, printed and logged, and null is
        // returned.
        PrivateKey privateKey = null;
        try {
            KeyFactory keyFact = KeyFactory.getInstance("RSA",BouncyCastleProvider.PROVIDER_NAME);
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(privateKeyOctets);
            privateKey = keyFact.generatePrivate(priPKCS8);
        } catch (Exception ex) {
            ex.printStackTrace();
            alderelUtils.logger_error(logger, ex.toString());
        }
        return privateKey;
    }

    /**
     * 通过字节流构建RSA公钥对象
     * @param publicKeyOctets 公钥字节流
     * @return
     */
    public static PublicKey getRSAPublicKey(byte[] publicKeyOctets){
        // Expects SubjectPublicKeyInfo DER; a bare PKCS#1 RSAPublicKey fails to parse and returns
        // null, while getRSAPubkeyWithPKCS8 converts in the other direction.
        PublicKey publicKey = null;
        try {
            KeyFactory keyFact = KeyFactory.getInstance("RSA",BouncyCastleProvider.PROVIDER_NAME);
            X509EncodedKeySpec x509Encoded = new X509EncodedKeySpec(publicKeyOctets);
            publicKey = keyFact.generatePublic(x509Encoded);
        } catch (Exception ex) {
            ex.printStackTrace();
            alderelUtils.logger_error(logger, ex.toString());
        }
        return publicKey;
    }

    /**
     * 通过字节流构建 EC 公钥对象
     * @param publicKeyOctets 公钥字节流
     * @return
     */
    public static PublicKey getECCPublicKey(byte[] publicKeyOctets){
        // Same SubjectPublicKeyInfo parsing for EC keys, used by
        // verifySignWithECCPublicKey(byte[]) and the CSR reader.
        PublicKey publicKey = null;
        try {
            KeyFactory keyFact = KeyFactory.getInstance("EC",BouncyCastleProvider.PROVIDER_NAME);
            X509EncodedKeySpec x509Encoded = new X509EncodedKeySpec(publicKeyOctets);
            publicKey = keyFact.generatePublic(x509Encoded);
        } catch (Exception ex) {
            ex.printStackTrace();
            alderelUtils.logger_error(logger, ex.toString());
        }
        return publicKey;
    }

    /**
     * 通过字节流构造 X509 证书对象
     *
     * @param certOctets
     * @return
     */
    public static Certificate getCertificateFromBuffer(byte[] certOctets) {
        // Parses one certificate with the BC factory and returns null on a parse error; callers
        // such as verifySignWithCert and getPublicKeyWithCert use the result directly, so they
        // need bytes that parse.
        Certificate certificate = null;
        ByteArrayInputStream bIn = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509","BC");
            bIn = new ByteArrayInputStream(certOctets);
            certificate = cf.generateCertificate(bIn);

        } catch (Exception ex) {
            ex.printStackTrace();
            alderelUtils.logger_error(logger, ex.toString());
        }
        finally{
            try {
                bIn.close();
            } catch (IOException e) {
                e.printStackTrace();
                alderelUtils.logger_error(logger, e.toString());
            }
        }

        return certificate;
    }

    /**
     * 通过字节流构造 X509 证书编码
     *
     * @param certOctets 证书字节级
     * @return X509 证书encode
     */
    public static org.bouncycastle.asn1.x509.Certificate getX509FromBufferWithBC(byte[] certOctets){
        // Reads only the first ASN.1 object and views it as a certificate structure without
        // checking any signature; the JSON and DN readers need only its fields. Returns null when
        // parsing fails.
        try {
            ByteArrayInputStream bIn = new ByteArrayInputStream(certOctets);
            ASN1InputStream aIn = new ASN1InputStream(bIn);
            org.bouncycastle.asn1.x509.Certificate x509Struct = org.bouncycastle.asn1.x509.Certificate.getInstance(aIn.readObject());
            bIn.close();
            aIn.close();
            return x509Struct;
        } catch (Exception e) {
            alderelUtils.logger_error(logger, e.toString());
        }
        return null;
    }


    /**
     * 通过字节流构造 X509 证书编码
     *
     * @param certOctets 证书字节级
     * @return X509 证书encode
     */
    public static X509CertificateStructure getX509FromBuffer(byte[] certOctets){
        // Same parse into the older X509CertificateStructure type; errors are logged and null is
        // returned.
        X509CertificateStructure x509Struct = null;
        try {
            ByteArrayInputStream bIn = new ByteArrayInputStream(certOctets);
            ASN1InputStream aIn = new ASN1InputStream(bIn);
            x509Struct = X509CertificateStructure.getInstance(aIn.readObject());
            bIn.close();
            aIn.close();
        } catch (Exception e) {
            alderelUtils.logger_error(logger, e.toString());
        }
        return x509Struct;
    }

    /**
     * 通过证书内容构 JSONString 字符串
     *
     * @param certOctets
     * @return
     */
    public static String getJSONofDetailFromCert(byte[] certOctets) {
        // Builds JSON with version, serial, signature algorithm OID, start and end times as BC
        // time strings, and subject and issuer objects holding only the name parts present;
        // returns null when the bytes do not parse. The serial comes from toByteArray, which adds
        // a leading 0x00 when the top bit is set, so serial 0x80 reaches hex2ascii as 00 80.
        String jsonStr = null;
        org.bouncycastle.asn1.x509.Certificate x509Struct = getX509FromBufferWithBC(certOctets);
        if(x509Struct != null){
            JSONObject json = new JSONObject();
            json.put("version", x509Struct.getVersion().toString());
            json.put("SN", alderelUtils.hex2ascii(x509Struct.getSerialNumber().getValue().toByteArray()));
            json.put("signAlg", x509Struct.getSignatureAlgorithm().getAlgorithm().getId());
            json.put("startDate", x509Struct.getStartDate().getTime());
            json.put("endDate", x509Struct.getEndDate().getTime());

            JSONObject subjectNames = new JSONObject();
            X500Name subCert = x509Struct.getSubject();
            if (subCert != null){
                // Only the first RDN of each type is read, so a subject with two OU values reports
                // just the first one.
                RDN[] rdn = subCert.getRDNs(X509ObjectIdentifiers.commonName);
                if(rdn != null && rdn.length > 0){
                    subjectNames.put("CN", rdn[0].getFirst().getValue().toString());
                }

                rdn = subCert.getRDNs(X509ObjectIdentifiers.countryName);
                if(rdn != null && rdn.length > 0){
                    subjectNames.put("C", rdn[0].getFirst().getValue().toString());
                }

                rdn = subCert.getRDNs(X509ObjectIdentifiers.organization);
                if(rdn != null && rdn.length > 0){
                    subjectNames.put("O", rdn[0].getFirst().getValue().toString());
                }

                rdn = subCert.getRDNs(X509ObjectIdentifiers.organizationalUnitName);
                if(rdn != null && rdn.length > 0){
                    subjectNames.put("OU", rdn[0].getFirst().getValue().toString());
                }

                rdn = subCert.getRDNs(X509ObjectIdentifiers.stateOrProvinceName);
                if(rdn != null && rdn.length > 0){
                    subjectNames.put("ST", rdn[0].getFirst().getValue().toString());
                }

                rdn = subCert.getRDNs(X509ObjectIdentifiers.localityName);
                if(rdn != null && rdn.length > 0){
                    subjectNames.put("L", rdn[0].getFirst().getValue().toString());
                }

                rdn = subCert.getRDNs(PKCSObjectIdentifiers.pkcs_9_at_emailAddress);
                if(rdn != null && rdn.length > 0){
                    subjectNames.put("E", rdn[0].getFirst().getValue().toString());
                }

                json.put("subject", subjectNames);
            }

            // The issuer object uses the same seven attribute types and the same first-value rule
            // as the subject object above.
            JSONObject issuerNames = new JSONObject();
            X500Name issCert = x509Struct.getIssuer();
            if(issCert != null){
                RDN[] rdn = issCert.getRDNs(X509ObjectIdentifiers.commonName);
                if(rdn != null && rdn.length > 0){
                    issuerNames.put("CN", rdn[0].getFirst().getValue().toString());
                }

                rdn = issCert.getRDNs(X509ObjectIdentifiers.countryName);
                if(rdn != null && rdn.length > 0){
                    issuerNames.put("C", rdn[0].getFirst().getValue().toString());
                }

                rdn = issCert.getRDNs(X509ObjectIdentifiers.organization);
                if(rdn != null && rdn.length > 0){
                    issuerNames.put("O", rdn[0].getFirst().getValue().toString());
                }

                rdn = issCert.getRDNs(X509ObjectIdentifiers.organizationalUnitName);
                if(rdn != null && rdn.length > 0){
                    issuerNames.put("OU", rdn[0].getFirst().getValue().toString());
                }

                rdn = issCert.getRDNs(X509ObjectIdentifiers.stateOrProvinceName);
                if(rdn != null && rdn.length > 0){
                    issuerNames.put("ST", rdn[0].getFirst().getValue().toString());
                }

                rdn = issCert.getRDNs(X509ObjectIdentifiers.localityName);
                if(rdn != null && rdn.length > 0){
                    issuerNames.put("L", rdn[0].getFirst().getValue().toString());
                }

                rdn = issCert.getRDNs(PKCSObjectIdentifiers.pkcs_9_at_emailAddress);
                if( rdn != null && rdn.length > 0 ){
                    issuerNames.put("E", rdn[0].getFirst().getValue().toString());
                }
                json.put("issuer",issuerNames);
            }

            jsonStr = json.toString();
        }
        return jsonStr;
    }

    /**
     * 获取证书主体 DN 字符串
     *
     * @param certOctets 证书字节级
     * @return 主体 DN
     */
    public static String getSubjectDnStrFromCert(byte[] certOctets) {
        // A buffer that does not parse leaves x509Struct null, and the next line then throws
        // NullPointerException to the caller.
        String ret = null;
        org.bouncycastle.asn1.x509.Certificate x509Struct = getX509FromBufferWithBC(certOctets);
        ret = x509Struct.getSubject().toString();
        return ret;
    }

    /**
     * 获取证书颁发者 DN 字符串
     *
     * @param certOctets 证书字节级
     * @return 颁发者 DN
     */
    public static String getIssuerDnStrFromCert(byte[] certOctets) {
        // Same parse as getSubjectDnStrFromCert, returning the issuer in BC's X500Name text form.
        String ret = null;
        org.bouncycastle.asn1.x509.Certificate x509Struct = getX509FromBufferWithBC(certOctets);
        ret = x509Struct.getIssuer().toString();
        return ret;
    }

    /**
     * 根据字段代码 获取证书对应的字段名
     * @param certField
     * @param certOctets
     * @return
     */
    public static String getDetailFromCert(int certField, byte[] certOctets){
        // certField picks one value: 1 to 3 version, serial, signature OID; 4 to 10 issuer C, O,
        // OU, ST, CN, L, E; 11 and 12 validity start and end; 13 to 19 subject C, O, OU, ST, CN,
        // L, E; 20 the Base64 public key bits; 21 subject telephone; any other number, for example
        // 0 or 22, the Base64 signature value. A name part absent from the certificate leaves the
        // result null.
        String ret = null;
        org.bouncycastle.asn1.x509.Certificate x509Struct = getX509FromBufferWithBC(certOctets);
        if(x509Struct != null){
            RDN[] rdns;

            if(certField == 1){	// 证书版本
                ret = x509Struct.getVersion().toString();
            }
            else if (certField == 2){  // 证书序列号
                ret = alderelUtils.hex2ascii(x509Struct.getSerialNumber().getValue().toByteArray());
            }
            else if (certField == 3){  // 证书签名算法
                ret = x509Struct.getSignatureAlgorithm().getAlgorithm().getId();
            }
            else if (certField == 4){ // 颁发机构国家名
                rdns = x509Struct.getIssuer().getRDNs(X509CertificateStructure.countryName);
                if(rdns != null && rdns.length > 0){
                    ret = (rdns[0] != null) ? rdns[0].getFirst().getValue().toString() : "";
                }
            }
            else if (certField == 5){	// 颁发机构组织名称
                rdns = x509Struct.getIssuer().getRDNs(X509CertificateStructure.organization);
                if(rdns != null && rdns.length > 0){
                    ret = (rdns[0] != null) ? rdns[0].getFirst().getValue().toString() : "";
                }
            }
            else if (certField == 6){  // 颁发机构组织单位
                rdns = x509Struct.getIssuer().getRDNs(X509CertificateStructure.organizationalUnitName);
                if(rdns != null && rdns.length > 0){
                    ret = (rdns[0] != null) ? rdns[0].getFirst().getValue().toString() : "";
                }
            }
            else if (certField == 7){ // 颁发机构省级行政单位名称
                rdns = x509Struct.getIssuer().getRDNs(X509CertificateStructure.stateOrProvinceName);
                if(rdns != null && rdns.length > 0){
                    ret = (rdns[0] != null) ? rdns[0].getFirst().getValue().toString() : "";
                }
            }
            else if (certField == 8){ // 颁发机构通用名称
                rdns = x509Struct.getIssuer().getRDNs(X509CertificateStructure.commonName);
                if(rdns != null && rdns.length > 0){
                    ret = (rdns[0] != null) ? rdns[0].getFirst().getValue().toString() : "";
                }
            }
            else if (certField == 9){ // 颁发机构区或县级行政单位名称
                rdns = x509Struct.getIssuer().getRDNs(X509CertificateStructure.localityName);
                if(rdns != null && rdns.length > 0){
                    ret = (rdns[0] != null) ? rdns[0].getFirst().getValue().toString() : "";
                }
            }
            else if (certField == 10){ // 颁发机构电子邮件地址
                rdns = x509Struct.getIssuer().getRDNs(X509CertificateStructure.pkcs_9_at_emailAddress);
                if(rdns != null && rdns.length > 0){
                    ret = (rdns[0] != null) ? rdns[0].getFirst().getValue().toString() : "";
                }
            }
            else if (certField == 11){  // 证书有效期起始有效期，UTC时间
                ret = x509Struct.getStartDate().getTime();
            }
            else if (certField == 12){ // 证书有效期的截止有效期，UTC时间
                ret = x509Struct.getEndDate().getTime();
            }
            else if (certField == 13){ // 证书主体国家名
                rdns = x509Struct.getSubject().getRDNs(X509CertificateStructure.countryName);
                if(rdns != null && rdns.length > 0){
                    ret = (rdns[0] != null) ? rdns[0].getFirst().getValue().toString() : "";
                }
            }
            else if (certField == 14){  // 证书主体组织名称
                rdns = x509Struct.getSubject().getRDNs(X509CertificateStructure.organization);
                if(rdns != null && rdns.length > 0){
                    ret = (rdns[0] != null) ? rdns[0].getFirst().getValue().toString() : "";
                }
            }
            else if (certField == 15){ // 证书主体组织单位
                rdns = x509Struct.getSubject().getRDNs(X509CertificateStructure.organizationalUnitName);
                if(rdns != null && rdns.length > 0){
                    ret = (rdns[0] != null) ? rdns[0].getFirst().getValue().toString() : "";
                }
            }
            else if (certField == 16){ // 证书主体省级行政单位名称
                rdns = x509Struct.getSubject().getRDNs(X509CertificateStructure.stateOrProvinceName);
                if(rdns != null && rdns.length > 0){
                    ret = (rdns[0] != null) ? rdns[0].getFirst().getValue().toString() : "";
                }
            }
            else if (certField == 17){ // 证书主体通用名称
                rdns = x509Struct.getSubject().getRDNs(X509CertificateStructure.commonName);
                if(rdns != null && rdns.length > 0){
                    ret = (rdns[0] != null) ? rdns[0].getFirst().getValue().toString() : "";
                }
            }

            else if (certField == 18){ // 证书主体名称区或县级行政单位名称
                rdns = x509Struct.getSubject().getRDNs(X509CertificateStructure.localityName);
                if(rdns != null && rdns.length > 0){
                    ret = (rdns[0] != null) ? rdns[0].getFirst().getValue().toString() : "";
                }
            }
            else if (certField == 19){ // 证书主体电子邮件地址
                rdns = x509Struct.getSubject().getRDNs(X509CertificateStructure.pkcs_9_at_emailAddress);
                if(rdns != null && rdns.length > 0){
                    ret = (rdns[0] != null) ? rdns[0].getFirst().getValue().toString() : "";
                }
            }

            else if (certField == 20){  // base64形式存放的公钥信息
                // getPublicKeyData holds the key bits without the algorithm identifier, so for RSA
                // this is the PKCS#1 RSAPublicKey DER rather than a full SubjectPublicKeyInfo.
                SubjectPublicKeyInfo keyInfo = x509Struct.getSubjectPublicKeyInfo();
                byte[] keyData = keyInfo.getPublicKeyData().getBytes();
                ret = hex2b64(keyData);
            }
            else if (certField == 21){ // 证书主体联系电话号码
                rdns = x509Struct.getSubject().getRDNs(X509CertificateStructure.id_at_telephoneNumber);
                if(rdns != null && rdns.length > 0){
                    ret = (rdns[0] != null) ? rdns[0].getFirst().getValue().toString() : "";
                }
            }
            else{
                ret = hex2b64(x509Struct.getSignature().getBytes());
            }
        }

        return ret;
    }

    /**
     * Runs the full check without a chain: for CRL and normal modes the chain step counts as
     * passed, while OCSP mode reports a chain error because OCSP needs an issuer from the chain.
     */
    public int verifyCertificate(byte[] certOctets, int validType) {
        return verifyCertificateWithCertChain(null, certOctets, validType);
    }

    /**
     * Parses the PKCS#7 chain and asks OCSP directly, with no date or chain-signature check on
     * this path; when shcaOcsp.check returns 0, checkOcspWithChain turns it into 1 and this method
     * turns it back into 0.
     */
    public int verifyCertificateWithCertChainByOCSP(byte[] certBase64Str,
                                                    byte[] certOctets){
        int ret = -1;
        X509Certificate cer = (X509Certificate) getCertificateFromBuffer(certOctets);
        List certBase64Chain = parseCertChain(certBase64Str);
        ret = checkOcspWithChain(cer, certBase64Chain);
        if(ret == 1){
            ret = 0;
        }
        return ret;
    }

    /**
     * Runs three stages in order: validity dates, then chain signature when a chain is given, then
     * revocation by validType as CRL, OCSP or none. Inside, 1 means passed; the last step maps 1
     * to 0, so callers see 0 for success. Expired and not-yet-valid certificates return separate
     * codes before any chain work.
     */
    public int verifyCertificateWithCertChain(byte[] certBase64Str,
                                              byte[] certOctets, int validType) {
        int ret = 0;
        X509Certificate cer = (X509Certificate) getCertificateFromBuffer(certOctets);
        try {
            cer.checkValidity();
        } catch (CertificateExpiredException e) {
            return SHCA_ERROR_CODE.K_SHCA_ERROR_CERT_EXPIRED;
        } catch (CertificateNotYetValidException e) {
            return SHCA_ERROR_CODE.K_SHCA_ERROR_INVALID_CERT;
        }
        List certBase64Chain = null;
        int chainRet = -1;
        if (null != certBase64Str) {
            certBase64Chain = parseCertChain(certBase64Str);
            // The signature algorithm name is compared case-insensitively with SM3withSM2 to
            // choose the SM2 chain check; any other algorithm uses the generic public-key verify.
            if (!K_ALDEREL_SM3WITHSM2.equalsIgnoreCase(cer.getSigAlgName())) {
                chainRet = verifyChainSignature(certBase64Chain, cer);
            }else {
                chainRet = verifySm2ChainSignature(certBase64Chain, cer);
            }
        } else if (validType != alderelEnum.K_VERIFY_CERTIFICATE_MODE_OCSP) {	// 未给证书链: 不做链校验(OCSP 校验须从链中取颁发者证书)
            chainRet = 1;
        }
        // -1 marks a failed or impossible chain check, which skips revocation and reports the
        // chain error code instead.
        if(chainRet != -1){
            if (validType == alderelEnum.K_VERIFY_CERTIFICATE_MODE_CRL) {	// CRL 校验
                // findIssuerInChain returns null when no chain was given, so the CRL checkers then
                // receive no issuer certificate.
                ret = this.checkCrlWithUri(validType, cer, findIssuerInChain(certBase64Chain, cer));
            }else if(validType == alderelEnum.K_VERIFY_CERTIFICATE_MODE_OCSP){	// OCSP 校验
                ret = this.checkOcspWithChain(cer, certBase64Chain);
            }else if(validType == alderelEnum.K_VERIFY_CERTIFICATE_MODE_NORMAL){	// 不做吊销校验
                ret = 1;
            }else{
                ret = SHCA_ERROR_CODE.K_SHCA_ERROR_PARAM;
            }
        }else{
            ret =  SHCA_ERROR_CODE.K_SHCA_ERROR_VERIFY_CERTCHAIN;
        }

        // Maps the internal pass value 1 to the public success value 0; other results pass through
        // unchanged.
        if(ret == 1){
            ret = 0;
        }
        return ret;
    }

    /**
     * Parses the bytes as a PKCS#7 certificate path with the BC factory and returns its
     * certificates in the order the path reports them; bytes that do not parse print a trace and
     * give null.
     */
    private static List parseCertChain(byte[] certBase64Str) {
        List certBase64Chain = null;
        ByteArrayInputStream base64Input = new ByteArrayInputStream(certBase64Str);
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509",
                    BouncyCastleProvider.PROVIDER_NAME);
            CertPath certpath = cf.generateCertPath(base64Input, "PKCS7");
            certBase64Chain = certpath.getCertificates();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                base64Input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return certBase64Chain;
    }

    /**
     * 验证sm2证书链
     * @param certChain
     * @param cert
     * @return
     */
    private static int verifySm2ChainSignature(List certChain, X509Certificate cert) {
        // Tries the chain's first certificate as the issuer, checking the subject's signed TBS
        // bytes with SM3withSM2 through verifySignWithCert, and returns 1 when that gives 0, else
        // -1. A thrown exception moves on to the next chain entry, while a plain verification
        // failure ends the loop at once.
        int ret = -1;
        if (null == certChain)
            return ret;
        int chainLen = certChain.size();
        if (chainLen <= 0)
            return ret;

        for (int i = 0;; i++) {
            X509Certificate tmpcert = (X509Certificate) certChain.get(i);
            try {
                // The TBS bytes are the signed part of the certificate, so verifying them against
                // getSignature with the candidate's key checks the certificate signature directly.
                byte[] tbsCert = cert.getTBSCertificate();
                byte[] signCert = cert.getSignature();
                if (verifySignWithCert(tmpcert.getEncoded(), tbsCert, signCert, K_ALDEREL_SM3WITHSM2) == 0) {
                    ret = 1;
                } else {
                    ret = -1;
                }
            } catch (Exception e) {
                ret = -1;
                // 仅在发生异常时尝试下一张证书
                if (i != certChain.size())
                    continue;
            }
            break;
        }
        return ret;
    }

    /**
     * 对数字证书进行逐级验签
     *
     * @param certChain
     *            证书链
     * @param cert
     *            待验证证书
     * @return 验证通过返回 1
     */
    private static int verifyChainSignature(List certChain, X509Certificate cert) {
        // Chooses each candidate issuer from chainLen, which drops by one per pass: if the first
        // entry is self-signed, judged by equal issuer and subject DN text, passes try the
        // original indices from the end, for three entries 2, 1, 0; otherwise a reversed copy is
        // read at chainLen-1, giving original indices 0, 1, 2. Returns 1 at the first key that
        // verifies, else -1.
        int ret = -1;
        if (null == certChain)
            return ret;
        int chainLen = certChain.size();
        if (chainLen <= 0)
            return ret;

        int i = 0;
        while (chainLen > 0) {
            i++;
            X509Certificate tmpcert = (X509Certificate) certChain.get(0);
            String key = tmpcert.getIssuerDN().getName();
            String value = tmpcert.getSubjectDN().getName();
            X509Certificate issuercert = null;
            List certChainEx = new ArrayList();
            // DN equality here compares getName text, so two names that differ only in formatting
            // count as different.
            if (key.equals(value)) {
                issuercert = (X509Certificate) certChain.get(chainLen - 1);
            } else {
                // 证书链首张不是自签名证书时，倒序排列证书链
                for (int j = certChain.size() - 1; j >= 0; j--) {
                    certChainEx.add((X509Certificate) certChain.get(j));
                }
                issuercert = (X509Certificate) certChainEx.get(chainLen - 1);

            }
            chainLen--;
            try {
                cert.verify(issuercert.getPublicKey());
                ret = 1;
            } catch (Exception e) {
                ret = -1;
                if (i != certChain.size())
                    continue;
            }
            break;
        }
        return ret;
    }

    /* 证书链中签发该证书的证书，CRL 的签名用它验证；没有时为 null */
    private static X509Certificate findIssuerInChain(List certChain, X509Certificate cert) {
        // Compares the chain certificate's subject with the target's issuer as X500Principal
        // objects and returns the first match; a null chain skips the loop and returns null.
        for (int i = 0; certChain != null && i < certChain.size(); i++) {
            X509Certificate chainCert = (X509Certificate) certChain.get(i);
            if (chainCert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
                return chainCert;
        }
        return null;
    }

    /**
     * Finds the issuer by matching Base64 SHA-1 hashes of the issuer and subject name encodings,
     * which in effect compares the encoded names; caCert stays null when nothing matches.
     * shcaOcsp.check's 0 becomes 1 here, and any exception becomes K_SHCA_ERROR_OCSP_RES. The
     * chain must be non-null, because the loop reads its size outside the try.
     */
    private int checkOcspWithChain(X509Certificate cert, List certBase64Chain) {
        int ret = 0;
        X509Certificate caCert = null;
        byte[] issuer_name_hash = digest(cert.getIssuerX500Principal().getEncoded(), "SHA1", "BC");
        String issuer_name_hash_b64 = new String(Base64.encode(issuer_name_hash));
        for (int i = 0; i < certBase64Chain.size(); i++) {
            X509Certificate paramCert = (X509Certificate) certBase64Chain
                    .get(i);
            byte[] subject_name_hash = digest(paramCert.getSubjectX500Principal()
                    .getEncoded(), "SHA1", "BC");
            String subject_name_hash_b64 = new String(Base64
                    .encode(subject_name_hash));
            if (subject_name_hash_b64.equals(issuer_name_hash_b64)) {
                caCert = paramCert;
                break;
            }

        }
        try {
            ret = shcaOcsp.check(cert, caCert);
            if (ret == 0) {
                ret = 1;
            }
        } catch (Exception e) {
            ret = SHCA_ERROR_CODE.K_SHCA_ERROR_OCSP_RES;
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Asks the local CRL file cache first; when that does not return 1 and validType is CRL mode,
     * asks LDAP, and only when LDAP neither passes nor reports revocation does it fall back to
     * HTTP. The result is 1 for not revoked, K_SHCA_ERROR_CRL_REVOKED for revoked, or whatever the
     * last checker returned.
     */
    private int checkCrlWithUri(int validType, X509Certificate cert, X509Certificate issuerCert) {
        int ret = 0;
        CrlFileCacheChecker cerFileCacheChecker = new CrlFileCacheChecker();
        ret = cerFileCacheChecker.checkRevocation(cert, issuerCert);
        if (ret != 1) {
            alderelUtils.logger_debug(logger, "verify failture from local CRL.");
            if (validType == alderelEnum.K_VERIFY_CERTIFICATE_MODE_CRL) {

                LdapRevocationChecker ldapRevocationChecker = new LdapRevocationChecker();
                ret = ldapRevocationChecker.checkRevocation(cert, issuerCert);

                if (ret == 1) {
                    alderelUtils.logger_debug(logger, "verify CRL completed,userCert not revoked");
                } else if (ret == SHCA_ERROR_CODE.K_SHCA_ERROR_CRL_REVOKED) {
                    alderelUtils.logger_debug(logger, "verify CRL completed,userCert be revoked!!!");
                } else {
                    final HttpRevocationChecker httpRevocationChecker = new HttpRevocationChecker();
                    ret = httpRevocationChecker.checkRevocation(cert, issuerCert);
                }
            }
        }
        return ret;
    }

    /**
     * Returns 0 when the signature verifies and -1 otherwise, including any exception such as an
     * algorithm name BC does not know; this 0-for-success convention differs from the boolean
     * verifySign methods further down.
     */
    public static int verifySignWithRSAPublicKey(PublicKey pubKey, byte[] signOctets, byte[] signature, String algName) {
        int ret = -1;
        try {
            Signature sig = Signature.getInstance(algName, Security.getProvider("BC"));
            sig.initVerify(pubKey);
            sig.update(signOctets);
            ret = sig.verify(signature) ? 0 : -1;
        } catch (Exception e) {
            e.printStackTrace();
            alderelUtils.logger_error(logger, e.toString());
        }
        return ret;
    }

    /**
     * Same body as the RSA form: the algorithm name, for example SHA256WITHECDSA, decides the
     * scheme, and the two methods differ only in name.
     */
    public static int verifySignWithECCPublicKey(PublicKey pubKey, byte[] signOctets, byte[] signature, String algName) {
        int ret = -1;
        try {
            Signature sig = Signature.getInstance(algName, Security.getProvider("BC"));
            sig.initVerify(pubKey);
            sig.update(signOctets);
            ret = sig.verify(signature) ? 0 : -1;
        } catch (Exception e) {
            e.printStackTrace();
            alderelUtils.logger_error(logger, e.toString());
        }
        return ret;
    }

    /**
     * 检验 PKCS7 签名是否为分离式签名
     *
     * @param signatureInPKCS7
     * @return
     */
    public static boolean isDetachedSignatureInPKCS7(byte[] signatureInPKCS7) {
        // ret starts true and only a successful parse overwrites it, so bytes that are not CMS
        // signed data also return true.
        boolean ret = true;
        try {
            CMSSignedData s = new CMSSignedData(signatureInPKCS7);
            ret = s.isDetachedSignature();
        } catch (CMSException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 获取 signatureInPKCS7 PKCS7 签名数据中的的信息
     *
     * @param signatureInPKCS7
     * @return
     */
    public static String parseInfoWithPKCS7(byte[] signatureInPKCS7) {
        // Walks the signers and writes signData, rawData when content is attached, signAlgo and
        // signCert into one JSON object, binary values as Base64. With several signers each
        // overwrites the same keys, so the last one processed wins; the loop stops at the first
        // signer whose certificate is missing from the message. Returns null on a parse error.
        String ret = null;
        try {
            JSONObject json = new JSONObject();
            CMSSignedData s = new CMSSignedData(signatureInPKCS7);
            SignerInformationStore signers = s.getSignerInfos();

            Collection c = signers.getSigners();
            Iterator it = c.iterator();
            while (it.hasNext()) {
                SignerInformation signer = (SignerInformation) it.next();
                Collection matches = s.getCertificates().getMatches(signer
                        .getSID());

                // A signer without a matching embedded certificate ends the walk, and the JSON
                // built so far is still returned.
                if (matches.isEmpty()) {
                    break;
                } else {
                    byte[] sigData = signer.getSignature();
                    json.put("signData",  hex2b64(sigData));
                    if(!s.isDetachedSignature()){
                        byte[] contentbuf = (byte[]) s.getSignedContent().getContent();
                        json.put("rawData", hex2b64(contentbuf));
                    }
                    json.put("signAlgo", signer.getEncryptionAlgOID());
                    X509CertificateHolder cert = (X509CertificateHolder) matches
                            .iterator().next();
                    json.put("signCert", hex2b64(cert.getEncoded()));
                }
            }
            ret = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 对 PKCS7 中的原始数据进行验证
     *
     * @param signatureInPKCS7
     * @return
     */
    public static int verifySignatureWithPKCS7(byte[] signatureInPKCS7) {
        // Checks every signer against the certificate embedded in the message; returns 0 only when
        // at least one signer exists and all verify, and -1 when a signer lacks a certificate,
        // fails, or an exception occurs. It reads content carried inside the message, so detached
        // signatures need the two-argument form.
        int ret = -1;
        try {
            CMSSignedData s = new CMSSignedData(signatureInPKCS7);
            SignerInformationStore signers = s.getSignerInfos();
            Collection c = signers.getSigners();
            Iterator it = c.iterator();
            while (it.hasNext()) {
                SignerInformation signer = (SignerInformation) it.next();
                Collection matches = s.getCertificates().getMatches(signer.getSID());

                if (matches.isEmpty()) {
                    return -1;
                }
                X509CertificateHolder cert = (X509CertificateHolder) matches.iterator().next();

                if(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert))){
                    ret = 0;
                }else{
                    return -1;
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * 对 原始数据进行验证
     *
     * @param signatureInPKCS7
     * @return
     */
    public static int verifySignatureWithPKCS7(byte[] signatureInPKCS7, byte[] content) {
        // Supplies external content so a detached signature can be checked; the results follow the
        // same 0 and -1 rules as the one-argument form.
        int ret = -1;
        try {
            CMSProcessableByteArray sc = new CMSProcessableByteArray(content);
            CMSSignedData s = new CMSSignedData(sc, signatureInPKCS7);

            SignerInformationStore signers = s.getSignerInfos();
            Collection c = signers.getSigners();
            Iterator it = c.iterator();
            while (it.hasNext()) {
                SignerInformation signer = (SignerInformation) it.next();
                Collection matches = s.getCertificates().getMatches(signer
                        .getSID());

                if (matches.isEmpty()) {
                    return -1;
                } else {
                    X509CertificateHolder cert = (X509CertificateHolder) matches
                            .iterator().next();

                    if(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert))){
                        ret = 0;
                    }else{
                        return -1;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Logs the Base64 key at info level and parses it as SubjectPublicKeyInfo; a bad buffer gives
     * a null key, which the PublicKey overload catches when initVerify fails and reports as -1.
     */
    public static int verifySignWithRSAPublicKey(byte[] pubKey, byte[] signOctets, byte[] signature, String algName) {
        int ret = -1;
        alderelUtils.logger_info(logger, "rsa_pubkey:" + hex2b64(pubKey));
        PublicKey publicKey = getRSAPublicKey(pubKey);

        ret = verifySignWithRSAPublicKey(publicKey, signOctets, signature, algName);
        return ret;
    }

    /**
     * Same flow for EC keys: parse SubjectPublicKeyInfo, then verify with the given algorithm
     * name, returning 0 or -1.
     */
    public static int verifySignWithECCPublicKey(byte[] pubKey, byte[] signOctets, byte[] signature, String algName) {
        int ret = -1;
        alderelUtils.logger_info(logger, "ecc_pubkey:" + hex2b64(pubKey));
        PublicKey publicKey = getECCPublicKey(pubKey);

        ret = verifySignWithECCPublicKey(publicKey, signOctets, signature, algName);
        return ret;
    }

    /**
     * Dispatches by name: SM3withSM2 or SM2withSM3 in any case uses SM2 verification with its
     * fixed user ID, a name containing ECDSA after its first character uses the EC path, and
     * anything else, for example SHA256withRSA, goes to RSA. A certificate that fails to parse
     * leaves cer null, and the next line then throws.
     */
    public static int verifySignWithCert(byte[] certOctets, byte[] bRaw, byte[] bSign, String algName) {
        int ret = -1;
        Certificate cer = getCertificateFromBuffer(certOctets);
        PublicKey publicKey = cer.getPublicKey();
        if (algName.equalsIgnoreCase("SM3withSM2") || algName.equalsIgnoreCase("SM2withSM3")) {// SM3处理对象
            ret = verifySignWithSM2PublicKey(publicKey, bRaw, bSign);
        } else if (algName.indexOf("ECDSA") > 0) {
            ret = verifySignWithECCPublicKey(publicKey, bRaw, bSign, algName);
        } else {
            ret = verifySignWithRSAPublicKey(publicKey, bRaw, bSign, algName);
        }
        return ret;
    }

    /**
     * Chooses by key type, not by ID: any non-RSA key goes to SM2 verification and the ID is not
     * consulted, while for RSA the ID picks the hash through getAlgNameWithShcaAlgID, for example
     * 0x04 gives SHA256WithRSA.
     */
    public static int verifySignWithCertByShcaAlgID(byte[] certOctets, byte[] bRaw, byte[] bSign, int alderelAlgID) {
        int ret = -1;
        Certificate cer = getCertificateFromBuffer(certOctets);
        PublicKey publicKey = cer.getPublicKey();
        alderelUtils.logger_info(logger, "verifySignWithCertByShcaAlgID.signAlg=" + publicKey.getAlgorithm());

        //检查公钥 KEY 的算法
        if (!publicKey.getAlgorithm().equalsIgnoreCase("RSA")) {
            ret = verifySignWithSM2PublicKey(publicKey, bRaw, bSign);
        } else {
            String algName = javasafeengine.getAlgNameWithShcaAlgID(alderelAlgID);
            ret = verifySignWithRSAPublicKey(publicKey, bRaw, bSign, algName);
        }

        return ret;
    }


    /**
     * Computes an SM2 signature by hand: e is SM3 of Z followed by the message, where Z comes from
     * the user ID and public point; then a random k in 1 to n-1 gives r = (e + x1) mod n from the
     * point k·G, and s = (1 + d)^-1 · (k - r·d) mod n. The result is the DER SEQUENCE of INTEGER r
     * and INTEGER s; any error prints a trace and returns null.
     */
    public static byte[] sm2Sign(byte[] toBeSign, byte[] pubKey, byte[] priKey){
        byte[] encodeSig = null;
        try {
            // The static digest is shared, so reset clears any state left from an earlier call
            // before Z and the message are fed in.
            sm3Digest.reset();

            ECPoint ecc_point = genSM2KeyWithBuffer(pubKey);
            // The same ID string is given to the verifier in verifySignWithSM2PublicKey; signer
            // and verifier must use identical ID bytes, or the Z value, and with it the hash being
            // signed, differs.
            String userID = "1234567812345678";
            byte[] z1 = null;
            z1 = sm2.Sm2GetZ(userID.getBytes(), ecc_point);

            sm3Digest.update(z1, 0, z1.length);
            sm3Digest.update(toBeSign, 0, toBeSign.length);
            byte[] md = new byte[32];
            sm3Digest.doFinal(md, 0);

            BigInteger e = new BigInteger(1, md);
            BigInteger k = null;
            byte[] dA = priKey;
            BigInteger bigIntegerD = new BigInteger(1, dA);
            BigInteger r = null;
            BigInteger s = null;
            // The inner loop draws a new k whenever r is 0 or r + k equals n; the outer loop
            // starts over whenever s comes out 0.
            do {
                do {

                    // The range is inclusive on both ends, so k lies between 1 and n-1.
                    k = BigIntegers.createRandomInRange(BigInteger.ONE, SM2.ecc_n.subtract(BigInteger.ONE), new SecureRandom());
                    // normalize converts to affine coordinates, which getXCoord needs to return
                    // the true x1.
                    ecc_point = SM2.ecc_point_g.multiply(k).normalize();
                    BigInteger x1 = ecc_point.getXCoord().toBigInteger();

                    r = e.add(x1);
                    r = r.mod(SM2.ecc_n);

                } while (r.equals(BigInteger.ZERO) || r.add(k).equals(SM2.ecc_n));
                // (1 + d) is inverted mod n; a d equal to n-1 has no inverse, modInverse throws,
                // and the catch returns null.
                BigInteger s_1 = new BigInteger(1, dA);
                s_1 = s_1.add(BigInteger.ONE);
                s_1 = s_1.modInverse(SM2.ecc_n);

                BigInteger rda = r.multiply(bigIntegerD);
                BigInteger kMinusrda = k.subtract(rda);
                // BigInteger.mod always returns a value from 0 to n-1, so a negative k - r·d still
                // becomes a proper residue before the multiplication.
                BigInteger kMinusrda_mod = kMinusrda.mod(SM2.ecc_n);

                s = s_1.multiply(kMinusrda_mod);
                s = s.mod(SM2.ecc_n);
            } while (s.equals(BigInteger.ZERO));

            // r and s are DER-encoded as two INTEGERs, the signature form the BC SM3withSM2
            // verifier reads.
            ASN1Encodable[] signatureArray = new ASN1Encodable[2];
            signatureArray[0] = new ASN1Integer(r);
            signatureArray[1] = new ASN1Integer(s);
            DERSequence dsq = new DERSequence(signatureArray);
            encodeSig = dsq.getEncoded();

        } catch (Exception e) {
            e.printStackTrace();

        }
        return encodeSig;
    }

    /**
     * Rejects RSA keys with a logged error and -1; any other key is handed to BC's SM3withSM2
     * verifier with the fixed user ID through SM2ParameterSpec. Returns 0 when the DER signature
     * verifies, -1 otherwise, including on exceptions.
     */
    public static int verifySignWithSM2PublicKey(PublicKey pubKey, byte[] signOctets, byte[] signature) {
        int ret = -1;
        try {
            if (!pubKey.getAlgorithm().equalsIgnoreCase("RSA")) {
                String algName = "SM3withSM2";

                SM2ParameterSpec spec = new SM2ParameterSpec("1234567812345678".getBytes());
                Signature sig = Signature.getInstance(algName, "BC");
                sig.setParameter(spec);


                sig.initVerify(pubKey);
                sig.update(signOctets, 0, signOctets.length);
                ret = sig.verify(signature) ? 0 : -1;
            } else {
                alderelUtils.logger_error(logger, "verifySignWithSM2PublicKey with RSA Publickey.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Raw-point overload: builds the key with genSM2PublicKey, so both the 64-byte form and the
     * form with a leading marker byte are accepted.
     */
    public static int verifySignWithSM2PublicKey(byte[] pubKey, byte[] signOctets, byte[] signature) {
        PublicKey publicKey = genSM2PublicKey(pubKey);
        return verifySignWithSM2PublicKey(publicKey, signOctets, signature);
    }

    /**
     * 根据 oid 获取证书扩展项信息
     * @param oidInfo
     * @param cer
     * @return
     */
    public static String getCertExtInfo(String oidInfo, X509Certificate cer) {
        // OIDs beginning with 1.2.156.1.8888 are read from inside that single wrapper extension,
        // others directly from the certificate; when both give nothing, getCertExtInfoFallback may
        // look elsewhere. Bytes become a String in the platform charset, or null.
        String ret = null;
        byte[] extData = null;
        if (oidInfo.startsWith("1.2.156.1.8888")) {
            extData = getAlderelExtensionBytes(oidInfo, cer);
        } else 
            extData = getCertExtensionBytes(oidInfo, cer);

        extData = getCertExtInfoFallback(oidInfo, cer, extData);

        if (extData != null)
            ret = new String(extData);
        return ret;
    }

    /**
     * 获取证书扩展项
     * @param oidInfo
     * @param cer
     * @return
     */
    private static byte[] getCertExtensionBytes(String oidInfo, X509Certificate cer) {

        // Unwraps the OCTET STRING around the extension value, then returns the text of a
        // PrintableString, of a tag 0 or 2 tagged PrintableString, or of a tag 1 tagged
        // UTF8String, and otherwise the raw inner DER. An absent extension makes the first parse
        // throw while ret is still null, so the result is null.
        byte[] ret = null;
        try {
            ret = cer.getExtensionValue(oidInfo);
            DEROctetString oct = (DEROctetString) DEROctetString.fromByteArray(ret);
            ret = oct.getOctets();
            ASN1Primitive derObject = ASN1Primitive.fromByteArray(ret);
            String classname = derObject.getClass().getName();
            // Matching on the concrete class name means only the DER PrintableString class is
            // unwrapped; other ASN.1 string classes fall through and return the inner DER bytes.
            if("org.bouncycastle.asn1.DERPrintableString".equals(classname)){
                DERPrintableString ds = DERPrintableString.getInstance(derObject) ;
                ret = ds.getString().getBytes();
            }else if("org.bouncycastle.asn1.DERTaggedObject".equals(classname)){
                DERTaggedObject ds = (DERTaggedObject)DERTaggedObject.getInstance(derObject);
                int tag = ds.getTagNo();
                switch (tag) {
                    case 0:
                    case 2:
                        DERPrintableString dString = (DERPrintableString) ds.getObject();
                        ret = dString.getString().getBytes();
                        break;
                    case 1:
                        DERUTF8String dstring = (DERUTF8String) ds.getObject();
                        ret = dstring.getString().getBytes();
                        break;
                    default:
                        break;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }


        return ret;
    }

    /**
     * 从 证书中获取 alderel 提供的 1.2.156.1.8888 扩展信息
     *
     * @param oidInfo
     * @param cer
     * @return 如果发生错误，返回null
     */
    private static byte[] getAlderelExtensionBytes(String oidInfo, X509Certificate cer) {

        // Reads the 1.2.156.1.8888 wrapper, strips its DER header by hand, parses the contents as
        // a SEQUENCE of extensions, and returns the value octets of the entry named oidInfo; null
        // when the wrapper is absent or anything fails, including an oidInfo not inside it.
        byte[] ret = null;
        try {
            alderelUtils.logger_debug(logger, "getAlderelCertInfo start.");
            // getExtensionValue returns the OCTET STRING that wraps the extension value, so the
            // header removed below is that OCTET STRING's tag and length.
            byte[] alderelExt = cer.getExtensionValue("1.2.156.1.8888");
            if (null != alderelExt) {
                byte[] alderelValue = alderelExt;
                // 解析 DER 长度字段（短格式或长格式）
                int valueLen = alderelValue[1] & 0xff;
                int expHeadLen = 2;
                // Short form keeps byte 1 as the length, for example 0x20 means 32 content bytes
                // after a 2-byte header; long form reads the following bytes, for example 0x82
                // 0x01 0x00 gives a 4-byte header and 256 content bytes.
                if (valueLen >= 128) {
                    expHeadLen = valueLen - 128 + 2;
                    valueLen = 0;
                    for (int i = 0; i < expHeadLen -2; i++) {
                        valueLen = (valueLen << 8) + (alderelValue[i + 2] & 0xff);
                    }
                }

                byte[] onlyVal = new byte[valueLen];
                for (int i = 0; i < valueLen; i++)
                    onlyVal[i] = alderelValue[expHeadLen + i];

                ByteArrayInputStream bIn = new ByteArrayInputStream(onlyVal);
                ASN1InputStream aIn = new ASN1InputStream(bIn);
                ASN1Sequence asn1Seq = (ASN1Sequence) aIn.readObject();
                X509Extensions e = new X509Extensions(asn1Seq);
                ASN1ObjectIdentifier extOid = new ASN1ObjectIdentifier(oidInfo);
                X509Extension ext = e.getExtension(extOid);
                ret = ext.getValue().getOctets();
            } else {
                alderelUtils.logger_debug(logger, "OID:8888 is null");
            }
            alderelUtils.logger_debug(logger, "getAlderelCertInfo end.");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 根据证书 oid 获取相应扩展项(直接以用户证书字节形式进行获取)
     * @param oid : 证书扩展 ID
     * @return  如果未能正常给出 oid证书或提取出bytes,返回null
     */
    public static String getCertInfoByOID(String oid, byte[] certOctets){
        // Static entry point for raw certificate bytes; the result is cast to X509Certificate, and
        // a parse failure passes null on to getCertExtInfo.
        X509Certificate cer = (X509Certificate) javasafeengine
                .getCertificateFromBuffer(certOctets);
        return getCertExtInfo(oid, cer);
    }

    /**
     * 转换为 x509Structs
     * @param structBuf
     * @return
     */
    private static X509CertificateStructure parseX509Structure(byte[] structBuf){
        // Same parse as getX509FromBuffer but closes the stream in finally; encodeEnveloper uses
        // it to read the issuer and serial number.
        X509CertificateStructure x509Struct = null;
        ASN1InputStream in = null;
        try {
            in = new ASN1InputStream(structBuf);
            x509Struct = X509CertificateStructure.getInstance(in.readObject());

        } catch (Exception e) {
            alderelUtils.logger_error(logger, e.toString());
            e.printStackTrace();
        }
        finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    alderelUtils.logger_error(logger, e.toString());
                    e.printStackTrace();
                }
            }
        }
        return x509Struct;
    }

    /**
     * 生成指定长度的随机字节码
     * @param size 生成随机字节码大小
     * @param algName 生成随机字节码算法名称
     * @param providerName 生成随机字节码提供者名称， 此参数保留，未使用
     * @return 随机字节码。如果出现异常，返回null
     */
    public byte[] genRandomBytes(int size, String algName, String providerName){
        // Fetches the named SecureRandom algorithm, for example SHA1PRNG, and returns generateSeed
        // bytes from it; an unknown name is logged and gives null.
        byte[] bRet = null;
        try {
            SecureRandom random = SecureRandom.getInstance(algName);
            bRet = random.generateSeed(size);
        } catch (Exception e) {
            alderelUtils.logger_error(logger, e.toString());
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * 使用 SHA1PRNG 生成指定长度的随机字节码
     * @param size 生成随机字节码大小
     * @return 随机字节码。如果出现异常，返回null
     */
    protected byte[] genRandomBytes(int size){
        return genRandomBytes(size, "SHA1PRNG", "BC");
    }

    /**
     * 执行对称加密操作
     *
     * @param alderelSymAlgoId 对称算法ID(1025: SM4, 6: SDBI, 8: AES)
     * @param clear 待加密数据
     * @param symKey 对称密钥
     * @param symIVBytes 填充参数
     * @return
     */
    public byte[] doSymEncrypt(int alderelSymAlgoId, byte[] clear, byte[] symKey, int symIVBytes){
        // Dispatches on the algorithm ID: SM4 pads with File_P5pad, passing symIVBytes as its
        // third argument, and encrypts with sms4 in mode 1, giving null when either step fails;
        // SDBI calls SDBIEncryptData; AES streams through doSymmetricAlgorithmWithAlgNameBySteam
        // with BC's default AES mode and padding. Any other ID returns null.
        byte[] encBuf = null;
        if(alderelSymAlgoId == alderelUtils.K_ALDEREL_SYM_SM4){
            SM4 Sm4 = new SM4();
            byte[] Plain1 = Sm4.File_P5pad(clear, clear.length, symIVBytes);
            if(Plain1 != null){
                byte[] Cipher = new byte[Plain1.length];
                int ret = Sm4.sms4(Plain1, Plain1.length, symKey, Cipher, 1);
                if(ret == 0){
                    encBuf = Cipher;
                }
            }
        }
        else if (alderelSymAlgoId == alderelUtils.K_ALDEREL_SYM_SDBI) {
            Sdbi sdbi=new Sdbi();
            try {
                encBuf=sdbi.SDBIEncryptData(clear,symKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (alderelSymAlgoId == alderelUtils.K_ALDEREL_SYM_AES) {
            ByteArrayInputStream input=new ByteArrayInputStream(clear);
            ByteArrayOutputStream output=new ByteArrayOutputStream();
            try {
                doSymmetricAlgorithmWithAlgNameBySteam("AES",true,symKey,input,output);
                encBuf=output.toByteArray();
                output.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return encBuf;
    }

    /**
     * 执行对称解密
     * @param alderelSymAlgoId
     * @param enc
     * @param symKey
     * @return
     */
    public byte[] doSymDecrypt(int alderelSymAlgoId, byte[] enc, byte[] symKey, int padding){
        // Mirrors doSymEncrypt: SM4 decrypts with sms4 in mode 0 and then strips padding with
        // File_P5unpad, the padding argument standing where symIVBytes stood on encryption; SDBI
        // and AES call the matching decrypt paths.
        byte[] clear = null;
        if(alderelSymAlgoId == alderelUtils.K_ALDEREL_SYM_SM4){
            SM4 Sm4 = new SM4();
            byte[] srcd2 = new byte[enc.length];
            int ret = Sm4.sms4(enc, enc.length, symKey, srcd2, 0);
            if(ret == 0){
                clear = Sm4.File_P5unpad(srcd2, srcd2.length, padding);
            }
        }
        else if(alderelSymAlgoId == alderelUtils.K_ALDEREL_SYM_SDBI){
            System.out.println("do SDBI start...");


            Sdbi sdbi=new Sdbi();

            try {
                clear=sdbi.SDBIDecryptData(enc,symKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (alderelSymAlgoId == alderelUtils.K_ALDEREL_SYM_AES) {
            ByteArrayInputStream input=new ByteArrayInputStream(enc);
            ByteArrayOutputStream output=new ByteArrayOutputStream();
            try {
                doSymmetricAlgorithmWithAlgNameBySteam("AES",false,symKey,input,output);
                clear=output.toByteArray();
                output.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return clear;
    }


    /**
     * 使用公钥加密生成shecaKeyEnc 并使用对称密钥加密 data 执行SHECA 标准封套
     * @param data 明文
     * @param encAlgo 对称加密算法类型
     * @param cert 公钥证书
     * @return
     */
    public alderelEnvelopeStructure genKeyWithEPK_RSA(byte[] data, int encAlgo, byte[] cert){
        // Builds an envelope structure: 16 random bytes serve as the symmetric key, encrypted with
        // the certificate's key through encryptByPublicKey and also used by doSymEncrypt on data.
        // retCode is set to 0 only after every step has run without throwing.
        alderelEnvelopeStructure keyInfo = new  alderelEnvelopeStructure();
        try {
            PublicKey key = getCertificateFromBuffer(cert).getPublicKey();
            // 16 bytes is a 128-bit key, the size both the SM4 and AES-128 paths of doSymEncrypt
            // can take.
            byte[] srcd = genRandomBytes(16);

            keyInfo.cert = cert;
            keyInfo.asymAlgoID = alderelUtils.K_ALDEREL_ASYM_RSA;
            keyInfo.symkeyCipher = encryptByPublicKey(key, srcd);
            keyInfo.symAlgoID = encAlgo;
            keyInfo.cipherText = doSymEncrypt(keyInfo.symAlgoID, data, srcd, 0);
            keyInfo.retCode = 0;

        } catch (Exception e) {
            alderelUtils.logger_error(logger, e.toString());
            e.printStackTrace();
        }

        return keyInfo;
    }


    /**
     * 使用公钥加密生成shecaKeyEnc 并使用对称密钥加密 data 执行SHECA 标准封套
     * @param data 明文
     * @param encAlgo 对称加密算法类型
     * @param cert 公钥证书
     * @return
     */
    protected alderelEnvelopeStructure genKeyWithEPK(byte[] data, int encAlgo, byte[] cert){
        // Like genKeyWithEPK_RSA but branches on the certificate key: RSA keys use PKCS#1
        // encryption, any other key is SM2-encrypted and ASN.1-encoded through alderelUtils, and
        // asymAlgoID records which was used so encodeEnveloper can pick matching OIDs.
        alderelEnvelopeStructure keyInfo = new alderelEnvelopeStructure();
        try {
            X509Certificate keyCert = (X509Certificate) getCertificateFromBuffer(cert);
            PublicKey key = keyCert.getPublicKey();
            byte[] srcd = genRandomBytes(16);

            keyInfo.cert = cert;
            if(key.getAlgorithm().equals("RSA")){
                keyInfo.asymAlgoID = alderelUtils.K_ALDEREL_ASYM_RSA;
                keyInfo.symkeyCipher = encryptByPublicKey(key, srcd);
            }
            else{
                keyInfo.asymAlgoID = alderelUtils.K_ALDEREL_ASYM_SM2;
                keyInfo.symkeyCipher = alderelUtils.toAns1EncodeWithSM2Cipher(sm2Encrypt(srcd, key));
            }
            keyInfo.symAlgoID = encAlgo;
            keyInfo.cipherText = doSymEncrypt(keyInfo.symAlgoID, data, srcd, 0);
            keyInfo.retCode = 0;

        } catch (Exception e) {
            alderelUtils.logger_error(logger, e.toString());
            e.printStackTrace();
        }

        return keyInfo;
    }

    /**
     * 将 alderelEnvelopeStructure 编码为 PKCS#7 数字信封(仅支持 SM4 对称算法)
     * @param keyInfo 封套结构
     * @return 编码后的信封数据，失败返回 null
     */
    public byte[] encodeEnveloper(alderelEnvelopeStructure keyInfo){
        // Hand-builds an EnvelopedData: one RecipientInfo with version 1, the certificate's issuer
        // and serial, a key-encryption OID chosen by asymAlgoID and the wrapped key; an
        // EncryptedContentInfo with the symmetric OID, the IV or NULL, and the ciphertext; then a
        // ContentInfo. RSA envelopes get the standard PKCS#7 data and envelopedData OIDs, others
        // the alternative pair. Returns null for non-SM4 envelopes, unparseable certificates or
        // any error.
        byte[] ret = null;
        try {
            if (keyInfo.symAlgoID != alderelUtils.K_ALDEREL_SYM_SM4) {
                return null;
            }
            String symAlgOid = "1.2.156.10197.1.104";
            Certificate cert = getCertificateFromBuffer(keyInfo.cert);
            X509CertificateStructure x509Struct = parseX509Structure(keyInfo.cert);
            if (cert == null || x509Struct == null) {
                return null;
            }

            // RecipientInfo
            ASN1Encodable[] recipientInfo = new ASN1Encodable[4];
            // RecipientInfo fields in order: version, issuer and serial of the recipient
            // certificate, key-encryption algorithm, encrypted key.
            recipientInfo[0] = new ASN1Integer(1L);
            ASN1Integer serialNumber = x509Struct.getSerialNumber();
            X509Name x509Name = X509Name.getInstance(x509Struct.getIssuer());
            recipientInfo[1] = new IssuerAndSerialNumber(x509Name, serialNumber).toASN1Primitive();
            ASN1ObjectIdentifier keyEncAlgOid;
            if (keyInfo.asymAlgoID == alderelUtils.K_ALDEREL_ASYM_SM2) {
                keyEncAlgOid = new ASN1ObjectIdentifier("1.2.156.10197.1.301.3");
            } else {
                keyEncAlgOid = new ASN1ObjectIdentifier("1.2.840.113549.1.1.1");
            }
            // A sequence holding only the OID forms an AlgorithmIdentifier with no parameters
            // field.
            recipientInfo[2] = new DERSequence(keyEncAlgOid);
            recipientInfo[3] = new DEROctetString(keyInfo.symkeyCipher);
            DERSequence recipientSeq = new DERSequence(recipientInfo);
            DERSet recipientInfos = new DERSet(recipientSeq);

            // EncryptedContentInfo
            ASN1ObjectIdentifier dataOid;
            if (keyInfo.asymAlgoID == alderelUtils.K_ALDEREL_ASYM_RSA) {
                dataOid = new ASN1ObjectIdentifier("1.2.840.113549.1.7.1");
            } else {
                dataOid = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
            }
            ASN1Encodable[] algParams = new ASN1Encodable[2];
            algParams[0] = new ASN1ObjectIdentifier(symAlgOid);
            if (keyInfo.symCipherIV != null) {
                algParams[1] = new DEROctetString(keyInfo.symCipherIV);
            } else {
                algParams[1] = DERNull.INSTANCE;
            }
            DERSequence algSeq = new DERSequence(algParams);
            AlgorithmIdentifier contentEncAlg = AlgorithmIdentifier.getInstance(algSeq);
            EncryptedContentInfo encContentInfo = new EncryptedContentInfo(dataOid, contentEncAlg,
                    new DEROctetString(keyInfo.cipherText));

            // EnvelopedData
            ASN1Encodable[] envelopedData = new ASN1Encodable[3];
            envelopedData[0] = new ASN1Integer(0L);
            envelopedData[1] = recipientInfos;
            envelopedData[2] = encContentInfo;
            DERSequence envelopedSeq = new DERSequence(envelopedData);

            ASN1ObjectIdentifier contentTypeOid;
            if (keyInfo.asymAlgoID == alderelUtils.K_ALDEREL_ASYM_RSA) {
                contentTypeOid = new ASN1ObjectIdentifier("1.2.840.113549.1.7.3");
            } else {
                contentTypeOid = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3");
            }
            ContentInfo contentInfo = new ContentInfo(contentTypeOid, envelopedSeq);
            // Wrapping the ContentInfo in a DEROctetString and taking getOctets returns exactly
            // the DER encoding of the ContentInfo, which is the form parseEnveloper reads back.
            DEROctetString os = new DEROctetString(contentInfo.toASN1Primitive());
            ret = os.getOctets();
        } catch (Exception e) {
            alderelUtils.logger_error(logger, e.toString());
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 生成PKCS#10，尚未实现
     * @param cryptoKeyPair 密钥对
     * @param signAlg 算法名称
     * @return 总是返回 null
     */
    public byte[] generatePKCS10ofRSA(KeyPair cryptoKeyPair, String signAlg){
        return null;
    }

    /**
     * 生成PKCS#10，尚未实现
     * @param cryptoKeyPair 密钥对
     * @param signAlg 算法名称
     * @return 总是返回 null
     */
    public byte[] generatePKCS10ofSM2(KeyPair cryptoKeyPair, String signAlg){
        return null;
    }

    /**
     *使用公钥加密生成shecaKeyEnc并使用对称密钥加密data生成封套数据
     *
     * @param data 明文
     * @param encSymAlgo 加密数据的算法类型
     * @param cert 对方的公钥证书
     * @return
     */
    public byte[] encodeEnveloper(byte[] data, int encSymAlgo, byte[] cert){
        // Chains genKeyWithEPK and encodeEnveloper(keyInfo); because the latter accepts only SM4,
        // any other encSymAlgo still performs the key wrapping and encryption and then returns
        // null.
        byte[] ret = null;

        alderelEnvelopeStructure keyInfo = genKeyWithEPK(data, encSymAlgo, cert);

        if (keyInfo.retCode == 0) {    // 成功则
            ret = encodeEnveloper(keyInfo);
        }
        else {
            ret = null;
        }
        return ret;
    }

    /**
     * 按 RSA 公钥模长拆分 ALDEREL 标准封套(前部为加密的对称密钥，其余为密文)
     * @param keypair 公私钥对
     * @param data 封套数据
     * @param symAlgoType 对称加密算法类型
     * @return
     */
    protected alderelEnvelopeStructure parseEnveloperByALDERELStandard(KeyPair keypair, byte[] data, int symAlgoType)
    {
        // Splits data into a wrapped key as long as the RSA modulus in bytes and the ciphertext
        // after it; data no longer than the key part leaves retCode and the byte fields as the
        // structure's defaults. A non-RSA public key fails the cast, which is not caught here.
        alderelEnvelopeStructure keyInfo = new alderelEnvelopeStructure();
        java.security.interfaces.RSAPublicKey publicKey = (java.security.interfaces.RSAPublicKey)keypair.getPublic();

        if (publicKey != null) {
            // Adding 7 before dividing rounds up, so a 2048-bit modulus gives 256 bytes and a
            // 1023-bit one still gives 128.
            int keySizeBytes = (publicKey.getModulus().bitLength() + 7) / 8;
            int cipherSizeBytes = data.length - keySizeBytes;

            if ((cipherSizeBytes > 0) && (keySizeBytes > 0)) {
                byte[] alderelKeyCipher = new byte[keySizeBytes];
                for (int i = 0; i < keySizeBytes; i++)
                    alderelKeyCipher[i] = data[i];

                byte[] alderelCipherText = new byte[cipherSizeBytes];
                for (int i = 0; i < cipherSizeBytes; i++)
                    alderelCipherText[i] = data[i + keySizeBytes];

                keyInfo.asymAlgoID = alderelUtils.K_ALDEREL_ASYM_RSA;
                keyInfo.symAlgoID = symAlgoType;
                keyInfo.cipherText = alderelCipherText;
                keyInfo.symkeyCipher = alderelKeyCipher;
                keyInfo.retCode = 0;
            }
        }

        return keyInfo;
    }

    /**
     * 按指定密钥长度拆分 ALDEREL 标准封套
     * @param keyLen 密钥的长度(Byte)
     * @param data 封套数据
     * @param symAlgoType 对称加密算法类型
     * @return
     */
    protected alderelEnvelopeStructure parseEnveloperByALDERELStandard(int keyLen, byte[] data, int symAlgoType)
    {
        // Same split with an explicit key length: keyLen 128 on 300 bytes gives 128 key bytes and
        // 172 cipher bytes; keyLen 0, or data not longer than keyLen, prints a message and leaves
        // the fields unset.
        alderelEnvelopeStructure keyInfo = new alderelEnvelopeStructure();

        int keySizeBytes = keyLen;
        int cipherSizeBytes = data.length - keySizeBytes;

        if ((cipherSizeBytes > 0) && (keySizeBytes > 0)) {
            byte[] alderelKeyCipher = new byte[keySizeBytes];
            for (int i = 0; i < keySizeBytes; i++)
                alderelKeyCipher[i] = data[i];

            byte[] alderelCipherText = new byte[cipherSizeBytes];
            for (int i = 0; i < cipherSizeBytes; i++)
                alderelCipherText[i] = data[i + keySizeBytes];

            keyInfo.asymAlgoID = alderelUtils.K_ALDEREL_ASYM_RSA;
            keyInfo.symAlgoID = symAlgoType;
            keyInfo.cipherText = alderelCipherText;
            keyInfo.symkeyCipher = alderelKeyCipher;
            keyInfo.retCode = 0;
        }
        else{
            System.out.println("enveloper's buffer is error. ");
        }

        return keyInfo;
    }

    /**
     *对数字信封进行解析
     * @param encRaw
     * @return
     */
    protected alderelEnvelopeStructure parseEnveloper2(byte[] encRaw)
    {
        return null;
    }

    /**
     * 按照SHECA 标准产生信封的逆向算法。
     * @param encRaw 信封数据
     * @return
     */
    protected alderelEnvelopeStructure parseEnveloper(byte[] encRaw)
    {
        // Reads back the layout encodeEnveloper writes: the standard envelopedData content type
        // means RSA and anything else SM2; the first RecipientInfo's fourth element is the wrapped
        // key; algorithm parameters that are present and not NULL become the IV; symAlgoID is
        // always set to SM4. Only IOException is caught, so a ClassCastException from input in
        // another encoding reaches the caller.
        alderelEnvelopeStructure keyInfo = new alderelEnvelopeStructure();
        try {
            ContentInfo cont = ContentInfo.getInstance(ASN1Primitive.fromByteArray(encRaw));
            ASN1ObjectIdentifier oid=new ASN1ObjectIdentifier("1.2.840.113549.1.7.3");

            if(cont.getContentType().equals(oid)) {
                keyInfo.asymAlgoID = alderelUtils.K_ALDEREL_ASYM_RSA;

            }
            else {
                keyInfo.asymAlgoID = alderelUtils.K_ALDEREL_ASYM_SM2;
            }

            EnvelopedData Edata = new EnvelopedData((DERSequence) cont.getContent());
            DERSet Set1 = (DERSet) Edata.getRecipientInfos();

            DERSequence Sequence3 = (DERSequence) Set1.getObjectAt(0);
            DEROctetString EnencrptedKey = (DEROctetString) Sequence3.getObjectAt(3);

            keyInfo.symkeyCipher=EnencrptedKey.getOctets();

            EncryptedContentInfo Sequence5 = Edata.getEncryptedContentInfo();



            AlgorithmIdentifier algorithmIdentifier = Sequence5.getContentEncryptionAlgorithm();

            ASN1OctetString asn1oct = null;

            if(algorithmIdentifier.getParameters()!=null&&!algorithmIdentifier.getParameters().equals(DERNull.INSTANCE)){

                asn1oct = ASN1OctetString.getInstance(algorithmIdentifier.getParameters());

            }

            if (asn1oct != null){
                keyInfo.symCipherIV = asn1oct.getOctets();
            }
            keyInfo.symAlgoID = alderelUtils.K_ALDEREL_SYM_SM4;

            keyInfo.cipherText = Sequence5.getEncryptedContent().getOctets();

            keyInfo.retCode = 0;


        } catch (IOException e) {
            e.printStackTrace();
        }

        return keyInfo;
    }

    /**
     * 使用公钥加密 并返回加密数据
     * @param pubkey 公钥
     * @param clearText 待加密数据
     * @return 加密后数据
     */
    public static byte[] encryptByPublicKey(PublicKey pubkey, byte[] clearText) {
        // RSA keys use PKCS#1 v1.5 padding, which limits clearText to the modulus size less 11
        // bytes, for example 245 bytes for a 2048-bit key; keys named "EC" are SM2-encrypted and
        // ASN.1-encoded; any other algorithm, or any exception, gives null.
        byte[] encRaw = null;
        try {
            if(pubkey.getAlgorithm().equalsIgnoreCase("RSA")){
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
                cipher.init(Cipher.ENCRYPT_MODE, pubkey);
                encRaw = cipher.doFinal(clearText);
            }
            else if(pubkey.getAlgorithm().equalsIgnoreCase("EC")){
                byte[] cipherText = sm2Encrypt(clearText, pubkey);
                encRaw = alderelUtils.toAns1EncodeWithSM2Cipher(cipherText);
            }
        } catch (Exception ex) {
            alderelUtils.logger_error(logger, ex.toString());
        }
        return encRaw;
    }

    /**
     * 获取证书公钥
     * @param buf
     * @return
     */
    public static PublicKey getPublicKeyWithCert(byte[] buf){
        // The certificate must parse; a parse failure leaves cer null and the next call throws
        // NullPointerException.
        Certificate cer = getCertificateFromBuffer(buf);
        return cer.getPublicKey();
    }

    /**
     * 通过私钥对数据进行解密
     * @param prikey 私钥
     * @param encRaw 待解密数据
     * @return
     */
    public byte[] decryptByPrivateKey(PrivateKey prikey, byte[] encRaw) {
        // Only RSA keys are decrypted, with PKCS#1 v1.5 through BC after printing BC's version; EC
        // and other keys print a message and return null, and sm2Decrypt is the path for SM2 keys.
        byte[] clearText = null;
        try {
            // 私钥解密
            if (prikey.getAlgorithm().equalsIgnoreCase("RSA")) {
                BouncyCastleProvider b = new BouncyCastleProvider();
                System.out.println("BC_VER:" + b.getVersion());

                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
                cipher.init(Cipher.DECRYPT_MODE, prikey);
                clearText = cipher.doFinal(encRaw);
            }
           else if (prikey.getAlgorithm().equalsIgnoreCase("EC")) {
                System.out.println("ECC not support in decryptByPrivateKey");
            }
           else {
               System.out.println("UNKNOW not support in decryptByPrivateKey");
           }
        } catch (Exception ex) {
            System.out.println("decryptByPrivateKey ERROR:" + ex.toString());
        }
        return clearText;
    }

    /**
     * 通过私钥对数据进行解密
     * @param prikey 私钥
     * @param encRaw 待解密数据
     * @return
     */
    public byte[] decryptByPrivateKeyWithSunJCE(PrivateKey prikey, byte[] encRaw) {
        // Same RSA-only logic, but the Cipher is obtained without naming a provider, so the JCA
        // uses the first installed provider that supports the transformation.
        byte[] clearText = null;
        try {
            // 私钥解密
            if (prikey.getAlgorithm().equalsIgnoreCase("RSA")) {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, prikey);
                clearText = cipher.doFinal(encRaw);
            }
            else if (prikey.getAlgorithm().equalsIgnoreCase("EC")) {
                System.out.println("ECC not support in decryptByPrivateKey");
            }
            else {
                System.out.println("UNKNOW not support in decryptByPrivateKey");
            }
        } catch (Exception ex) {
            System.out.println("decryptByPrivateKey ERROR:" + ex.toString());
        }
        return clearText;
    }

    /**
     * 从 CSR_PKCS#10 信息中 提取签名信息,并验证签名；同sdk标准
     *
     * @param csrCon
     * @return
     */
    public static String getJSONStringOfP10FromCSR(byte[] csrCon) {
        // Parses a DER PKCS#10 request, verifies its signature with its own public key, and only
        // when that gives 0 returns JSON with ASYM_ALG_ID, KEYSIZE for RSA, Base64 PUBKEY and the
        // subject fields present. The signature OID picks the path: the SM2 OID, OIDs under
        // 1.2.840.10045 for EC, and RSA for the rest. Returns null when parsing or verification
        // fails.
        String ret = null;
        InputStream in = null;
        ASN1InputStream in2 = null;
        try {
            int asymAlgoID = 0;
            in = new ByteArrayInputStream(csrCon);
            in2 = new ASN1InputStream(in);
            ASN1Sequence	body = (ASN1Sequence) in2.readObject();
            CertificationRequest temp = CertificationRequest
                    .getInstance(body);

            alderelUtils.logger_debug(logger, temp.getSignatureAlgorithm().getAlgorithm().getId());
            byte[] csrInfo = temp.getCertificationRequestInfo().getEncoded();
            byte[] sign = temp.getSignature().getBytes();
            int ret2 = -1;
            byte[] pubkeyBytes = null;
            String signAlgName = null;

            if ("1.2.156.10197.1.501".equalsIgnoreCase(temp.getSignatureAlgorithm()
                    .getAlgorithm().getId())) {
                asymAlgoID = alderelUtils.K_ALDEREL_ASYM_SM2;
                // SM2 passes the raw point bits, the form the byte-array
                // verifySignWithSM2PublicKey expects, so PUBKEY holds a raw point for SM2 but a
                // full SubjectPublicKeyInfo for EC and RSA.
                pubkeyBytes = temp.getCertificationRequestInfo()
                        .getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
                ret2 = javasafeengine.verifySignWithSM2PublicKey(pubkeyBytes,
                        csrInfo, sign);
            }
            else{
                if(temp.getSignatureAlgorithm().getAlgorithm().getId().indexOf("1.2.840.10045") >=0 ){
                    asymAlgoID = alderelUtils.K_ALDEREL_ASYM_ECC;
                    pubkeyBytes = temp.getCertificationRequestInfo().getSubjectPublicKeyInfo().getEncoded();
                    // The OID text itself serves as the signature algorithm name; BC resolves
                    // signature OIDs given in this form.
                    signAlgName = temp.getSignatureAlgorithm().getAlgorithm().toString();
                    alderelUtils.logger_debug(logger, signAlgName);
                    ret2 = javasafeengine.verifySignWithECCPublicKey(pubkeyBytes, csrInfo, sign, signAlgName);
                }
                else{
                    asymAlgoID = alderelUtils.K_ALDEREL_ASYM_RSA;
                    pubkeyBytes = temp.getCertificationRequestInfo()
                            .getSubjectPublicKeyInfo().getEncoded();
                    signAlgName = temp.getSignatureAlgorithm().getAlgorithm().toString();
                    alderelUtils.logger_debug(logger, signAlgName);
                    ret2 = javasafeengine.verifySignWithRSAPublicKey(pubkeyBytes,
                            csrInfo, sign, signAlgName);
                }
            }
            if(ret2 == 0){
                JSONObject json = new JSONObject();
                // 1024 is only a starting value; KEYSIZE is written only for RSA, after being
                // replaced by the modulus bit length read from the key.
                int keysize = 1024;
                json.put("ASYM_ALG_ID", asymAlgoID);
                if (alderelUtils.K_ALDEREL_ASYM_RSA == asymAlgoID){
                    keysize = getRSAPubkeyKeySize(pubkeyBytes);
                    json.put("KEYSIZE", keysize);
                }

                json.put("PUBKEY", hex2b64(pubkeyBytes));


                RDN[] rdns = null;
                rdns = temp.getCertificationRequestInfo().getSubject()
                        .getRDNs(X509ObjectIdentifiers.countryName);
                // getRDNs returns an empty array when the attribute is absent, so each length test
                // simply skips missing fields.
                if(rdns.length > 0){
                    json.put("C", rdns[0].getFirst().getValue().toString());
                }

                rdns = temp.getCertificationRequestInfo().getSubject()
                        .getRDNs(X509ObjectIdentifiers.commonName);
                if (rdns.length > 0){
                    json.put("CN", rdns[0].getFirst().getValue().toString());
                }

                rdns = temp.getCertificationRequestInfo().getSubject()
                        .getRDNs(X509ObjectIdentifiers.organization);
                if (rdns.length > 0){
                    json.put("O", rdns[0].getFirst().getValue().toString());
                }

                rdns = temp.getCertificationRequestInfo().getSubject()
                        .getRDNs(X509ObjectIdentifiers.organizationalUnitName);
                if (rdns.length > 0){
                    json.put("OU", rdns[0].getFirst().getValue().toString());
                }

                rdns = temp.getCertificationRequestInfo().getSubject()
                        .getRDNs(X509CertificateStructure.pkcs_9_at_emailAddress);
                if (rdns.length > 0){
                    json.put("E", rdns[0].getFirst().getValue().toString());
                }

                rdns = temp.getCertificationRequestInfo().getSubject()
                        .getRDNs(X509ObjectIdentifiers.localityName);
                if (rdns.length > 0){
                    json.put("L", rdns[0].getFirst().getValue().toString());
                }

                rdns = temp.getCertificationRequestInfo().getSubject()
                        .getRDNs(X509ObjectIdentifiers.stateOrProvinceName);
                if (rdns.length > 0){
                    json.put("ST", rdns[0].getFirst().getValue().toString());
                }
                ret = json.toString();
            }
            else{
                alderelUtils.logger_debug(logger, String.valueOf(ret2));
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        finally{
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                in2.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * 从 CSR 中获取BASE64 公钥
     * @param csrCon
     * @return
     */
    public static byte[] getPublicKeyBufferFromCSR(byte[] csrCon) {
        // Runs the full parse and signature check first, then Base64-decodes PUBKEY, so a request
        // whose signature fails yields null here too.
        byte[] ret = null;
        String retInfoInJSON = getJSONStringOfP10FromCSR(csrCon);
        if(retInfoInJSON != null){
            JSONObject json = new JSONObject(retInfoInJSON);
            String asymAlgStr = json.getString("PUBKEY");
            ret = b64tohex(asymAlgStr);
        }
        return ret;
    }

    /**
     * 将 C1C2C3 顺序的 SM2 密文转换成 C1C3C2 顺序输出
     * @param source
     * @return
     */
    private static byte[] toC1C3C2Order(byte[] source) {

        // C1 is the uncompressed point, (256 + 7) / 8 * 2 + 1 = 65 bytes on this curve, and C3 the
        // 32-byte hash at the end of the input; for a 100-byte input with 3 bytes of C2, input
        // bytes 65 to 67 move to 97 to 99 and the hash moves to 65 to 96.
        int c1Len = ((curveParams.getCurve().getFieldSize() + 7) / 8 * 2) + 1;
        byte[] c1c3c2 = new byte[source.length];
        System.arraycopy(source, 0, c1c3c2, 0, c1Len); // copy C1座标
        System.arraycopy(source, source.length-32, c1c3c2, c1Len, 32);// copy c3 座标

        System.arraycopy(source, c1Len, c1c3c2, c1Len + 32, source.length - c1Len - 32);// copy c2 座标

        return c1c3c2;
    }

    /**
     *
     * 将 C1C3C2 顺序的 SM2 密文转换成 C1C2C3 顺序输出
     * @param source
     * @return
     */
    private static byte[] toC1C2C3Order(byte[] source) {

        // Inverse of toC1C3C2Order with the same 65-byte C1; for a 100-byte input the hash at 65
        // to 96 moves to the end and C2 at 97 to 99 moves back to 65 to 67.
        int c1Len = ((curveParams.getCurve().getFieldSize() + 7) / 8 * 2) + 1;
        byte[] c1c2c3 = new byte[source.length];
        System.arraycopy(source, 0, c1c2c3, 0, c1Len); // copy C1座标
        System.arraycopy(source,c1Len+32, c1c2c3, c1Len, c1c2c3.length-c1Len-32);// copy c2 座标
        System.arraycopy(source, c1Len, c1c2c3, c1c2c3.length-32, 32);// copy c3 座标

        return c1c2c3;
    }

    /**
     * 使用公钥产生 SM2Cipher(C1C2C3 顺序)
     * @param source
     * @param key
     * @return
     */
    private static byte[] sm2EncryptWithKey(byte[] source, PublicKey key) {
        // Rebuilds engine parameters from the key's point and the shared SM2 domain, so the key
        // must be a BCECPublicKey on that curve; SM2Engine in its default mode yields C1, C2, C3,
        // which is why the callers reorder afterwards. Cipher errors are rethrown as
        // RuntimeException.
        BCECPublicKey publicKey = (BCECPublicKey)key;
        ECPublicKeyParameters pubKey = new ECPublicKeyParameters(publicKey.getQ(), domainParams);

        SM2Engine sm2_engine = new SM2Engine();
        sm2_engine.init(true, new ParametersWithRandom(pubKey, new SecureRandom()));

        try {
            return sm2_engine.processBlock(source, 0, source.length);
        } catch (InvalidCipherTextException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 使用公钥点进行 SM2 加密，输出 C1C3C2 顺序密文
     * @param clearBuf
     * @param pubkey
     * @return
     */
    protected static byte[] sm2Encrypt(byte[] clearBuf, ECPoint pubkey)
    {
        // Raw-point variant; the catch also takes the RuntimeException thrown on cipher failure,
        // so every failure returns null.
        byte[] encBuf = null;
        try {
            encBuf = sm2EncryptWithPoint(clearBuf, pubkey);
            encBuf = toC1C3C2Order(encBuf);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return encBuf;
    }

    private static byte[] sm2EncryptWithPoint(byte[] source, ECPoint pubkey) {

        // Same engine setup as sm2EncryptWithKey, starting from a point instead of a key object.
        ECPublicKeyParameters pubKey = new ECPublicKeyParameters(pubkey, domainParams);

        SM2Engine sm2_engine = new SM2Engine();
        sm2_engine.init(true, new ParametersWithRandom(pubKey, new SecureRandom()));

        try {
            return sm2_engine.processBlock(source, 0, source.length);
        } catch (InvalidCipherTextException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * 使用 SM2 公钥加密，输出 C1C3C2 顺序密文
     *
     * @param source  待加密数据
     * @param key	SM2加密公钥
     * @return C1C3C2 顺序密文
     */
    public static byte[] sm2Encrypt(byte[] source,PublicKey key) {
        // Output is 97 bytes longer than the input, 65 for C1 and 32 for C3; for example a 16-byte
        // symmetric key becomes 113 bytes, which alderelUtils then ASN.1-encodes in the envelope
        // paths.
        byte[] encryptedSrcd = null;
        try {
            encryptedSrcd = sm2EncryptWithKey(source, key);
            encryptedSrcd = toC1C3C2Order(encryptedSrcd);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedSrcd;
    }


    /**
     *
     * @param source
     * @param key
     * @return
     */
    private static byte[] sm2DecryptWithKey(byte[] source, PrivateKey key) {

        // Uses only the scalar D with the shared domain; the engine expects C1, C2, C3 order, so
        // sm2Decrypt reorders before calling it.
        BCECPrivateKey privKey = (BCECPrivateKey) key;
        ECPrivateKeyParameters priKey = new ECPrivateKeyParameters(privKey.getD(), domainParams);
        SM2Engine sm2_engine = new SM2Engine();
        sm2_engine.init(false, priKey);

        try {
            return sm2_engine.processBlock(source, 0, source.length);
        } catch (InvalidCipherTextException ex) {
            throw new RuntimeException(ex);
        }
    }


    /**
     * 使用私钥 D 值进行 SM2 解密(输入为 C1C2C3 顺序)
     * @param source
     * @param D
     * @return
     */
    private static  byte[] sm2DecryptWithD(byte[] source, BigInteger D) {
        // A ciphertext whose hash part does not match makes the engine throw
        // InvalidCipherTextException, rethrown here as RuntimeException.
        ECPrivateKeyParameters priKey = new ECPrivateKeyParameters(D,domainParams);
        SM2Engine sm2_engine = new SM2Engine();
        sm2_engine.init(false, priKey);

        try {
            return sm2_engine.processBlock(source, 0, source.length);
        } catch (InvalidCipherTextException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 使用 SM2 私钥进行解密 (GM版)
     * @param encryptedSrcd 待解密数据
     * @param prikey SM2私钥
     * @return
     */
    protected byte[] sm2Decrypt(byte[] encryptedSrcd, PrivateKey prikey){
        // Takes input in C1, C3, C2 order, as sm2Encrypt produces, reorders it and decrypts; any
        // failure, including a key that is not a BCECPrivateKey, returns null.
        byte[] clearbytes = null;
        try {
            BCECPrivateKey privKey= (BCECPrivateKey)prikey;
            encryptedSrcd = toC1C2C3Order(encryptedSrcd);
            clearbytes = sm2DecryptWithKey(encryptedSrcd, privKey);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return clearbytes;
    }

   /**
    * 使用 SM2 私钥进行解密 (GM版)
    * @param encryptedSrcd  待解密数据
    * @param D	SM2私钥
    * @return
    */
    public byte[] sm2Decrypt(byte[] encryptedSrcd, BigInteger D){
        // Same as the PrivateKey overload but starts from the raw scalar D, so no key object is
        // needed.
        byte[] clearbytes = null;
        try {
            encryptedSrcd = toC1C2C3Order(encryptedSrcd);
            clearbytes = sm2DecryptWithD(encryptedSrcd, D);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return clearbytes;
    }
    /**
     * 生成 PKCS7 格式证书链
     *
     * @param chain 证书链(base64)
     * @return 生成的证书链
     */

    public static byte[] generatePKCS7ofCertChain(List chain)
    {
        // Each list entry must be a Base64 String; entries are decoded, parsed and added in list
        // order, and the resulting CertPath is returned in PKCS7 encoding. An empty list returns
        // null, as does any exception such as a non-String entry.
        byte[] pk7 = null;
        List cGroups = new ArrayList();
        try {
            for(int i = 0; i < chain.size(); i++){
                String certb64 = (String) chain.get(i);

                byte[] certChainBinary = b64tohex(certb64);
                Certificate cert = getCertificateFromBuffer(certChainBinary);
                cGroups.add(cert);
            }

            if(cGroups.size() > 0){

                CertificateFactory cf = CertificateFactory.getInstance("X.509","BC");
                CertPath cp = cf.generateCertPath(cGroups);
                pk7 = cp.getEncoded("PKCS7");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pk7;
    }

    /**
     * Reads through a CipherInputStream in 1 MiB chunks and writes each processed chunk to out;
     * closing the CipherInputStream closes in as well, while out is left open for the caller. A
     * bare name such as AES uses BC's default mode and padding for that name.
     */
    public static void doSymmetricAlgorithmWithAlgNameBySteam(String alg, boolean encrypt, byte[] key, InputStream in, OutputStream out)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException
    {
        Key aesKey = new SecretKeySpec(key, alg);
        Cipher cipher = Cipher.getInstance(alg, BouncyCastleProvider.PROVIDER_NAME);

        if(encrypt){
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);
        }
        else{
            cipher.init(Cipher.DECRYPT_MODE, aesKey);
        }

        byte[] buf = new byte[1024*1024];
        CipherInputStream cipherIn = new CipherInputStream(in, cipher);
        int bytesRead;
        while ((bytesRead = cipherIn.read(buf)) != -1) {
            out.write(buf, 0, bytesRead);
        }

        cipherIn.close();
    }

    /**
     * Single-shot form for byte arrays; alg serves both as key algorithm and transformation, so a
     * bare name gets BC's defaults for mode and padding.
     */
    public static byte[] doSymmetricAlgoWithAlgName(String alg, boolean encrypt, byte[] key, byte[] input)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        Key aesKey = new SecretKeySpec(key, alg);
        Cipher cipher = Cipher.getInstance(alg, BouncyCastleProvider.PROVIDER_NAME);

        if(encrypt){
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);
        }
        else{
            cipher.init(Cipher.DECRYPT_MODE, aesKey);
        }

        return cipher.doFinal(input);
    }

    /**
     * Transformation form with an optional IV, for example a name with an explicit CBC mode plus a
     * 16-byte IV.
     */
    public static byte[] doSymmetricAlgoWithAlgName(String alg, byte[] IVBytes, boolean encrypt, byte[] key, byte[] input)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        Cipher cipher = Cipher.getInstance(alg, BouncyCastleProvider.PROVIDER_NAME);
        // A null IVBytes passes a null parameter spec to init, which suits modes that take no IV.
        IvParameterSpec iv = IVBytes == null ? null : new IvParameterSpec(IVBytes);
        Key aesKey = new SecretKeySpec(key, alg);


        if(encrypt){
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, iv);
        }
        else{
            cipher.init(Cipher.DECRYPT_MODE, aesKey, iv);
        }

        return cipher.doFinal(input);
    }

    /**
     * 对称解密数据流，并将解密得到的 HEX 字符串转换为字节输出
     * @param alg
     * @param key
     * @param in
     * @param out
     * @throws IOException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws NoSuchPaddingException
     */
    public static void doHexStrSymDecodeWithAlgNameBySteam(String alg, byte[] key, InputStream in, OutputStream out)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException
    {
        // Each decrypted chunk is read as text and passed through alderelUtils.ascii2hex, and the
        // resulting bytes are written to out.
        Key aesKey = new SecretKeySpec(key, alg);
        Cipher cipher = Cipher.getInstance(alg, BouncyCastleProvider.PROVIDER_NAME);

        cipher.init(Cipher.DECRYPT_MODE, aesKey);

        byte[] buf = new byte[1024*1024];
        CipherInputStream cipherIn = new CipherInputStream(in, cipher);
        int bytesRead;
        while ((bytesRead = cipherIn.read(buf)) != -1) {
            String hexStr = new String(buf, 0, bytesRead);
            byte[] hexStrbyHex = alderelUtils.ascii2hex(hexStr);
            out.write(hexStrbyHex, 0, hexStrbyHex.length);
        }

        cipherIn.close();
    }

    /**
     * FileOutputStream creates or truncates outFile; in is closed first by the stream helper and
     * then again here, which has no further effect.
     */
    public static void doSymmetricAlgorithmWithAlgNameByFile(String alg, boolean encrypt, byte[] key, String inputFile, String outFile)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException
    {
        FileInputStream in = new FileInputStream(inputFile);
        OutputStream out = new FileOutputStream(outFile);
        doSymmetricAlgorithmWithAlgNameBySteam(alg, encrypt, key, in, out);

        out.close();	// 释放文件
        in.close();		//	释放文件
    }

    /**
     * 生成128bitkey 使用sha256 进行摘要运算，并破碎摘要后为16字节。
     * @param symKey
     * @return
     */
    public static byte[] calc128bitSymkey(String symKey) {
        // Uses the platform charset to turn the text into bytes, so non-ASCII text can produce
        // different keys under different default charsets.
        return foldSha256To128Key(symKey.getBytes());
    }

    /**
     * 生成128bitkey 使用sha256 进行摘要运算，并破碎摘要后为16字节。
     * @param symKeyBytes
     * @return  16byte 对称密钥
     */
    public static byte[] calc128bitSymkey(byte[] symKeyBytes) {
        return foldSha256To128Key(symKeyBytes);
    }


    /**
     * 计算 base64 格式口令 128bit对称密钥并返回，如果算法异常返回null
     * @param symKeyBase64Str base64格式数据
     * @return  16byte 对称密钥
     */
    public static byte[] calc128bitSymkeyWithB64(String symKeyBase64Str) {
        byte[] symkey = null;
        // Decodes the Base64 text first, so the hash input is the raw bytes rather than the Base64
        // characters.
        byte[] symKeyHEXStr = b64tohex(symKeyBase64Str);
        symkey = foldSha256To128Key(symKeyHEXStr);
        return symkey;
    }

    /**
     * 对口令做 SHA256 摘要，并将摘要折叠为 128bit 对称密钥
     * @param symSha256Key  口令数据
     * @return 16byte 对称密钥
     */
    private static byte[] foldSha256To128Key(byte[] symSha256Key) {
        byte[] symkey = null;
        byte[] used32Symkey = digestMessage(symSha256Key, "SHA256");
        if(used32Symkey.length == 32){
            // 前16字节 与 后16字节 异或生成 128位对称密钥
            byte[] front0fkbit = new byte[16];
            // Byte i of the key is digest byte i XOR digest byte i + 16; for example 0x12 at index
            // 0 and 0x34 at index 16 give 0x26.
            for(int index = 0; index < 16; index++){
                byte frontItem = used32Symkey[index];
                byte lastItem = used32Symkey[index + 16];
                frontItem = (byte)(frontItem ^ lastItem);
                front0fkbit[index] = frontItem;
            }

            symkey = front0fkbit;
        }
        return symkey;
    }

    /**
     *使用证书公钥对数据进行加密产生 P7封套
     * @param certBuf 公钥证书
     * @param srcBuf 被加密数据
     * @param symAlgType 内容加密的对称算法类型(1: DES, 2: 3DES, 8: AES128)
     * @return
     */
    public static byte[] genPKCS7enveloperWithCert(byte[] certBuf, byte[] srcBuf, int symAlgType) {
        // Uses BC's CMS generator with one key-transport recipient built from the certificate; any
        // type outside the three listed returns null before encryption. The return value is the
        // DER encoding of the CMS ContentInfo.
        byte[] encStream = null;
        try {
            CMSProcessableByteArray srcBuf1 = new CMSProcessableByteArray(srcBuf);
            CMSEnvelopedDataGenerator  gen = new CMSEnvelopedDataGenerator();
            X509Certificate cert = (X509Certificate) getCertificateFromBuffer(certBuf);
            gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider("BC"));
            ASN1ObjectIdentifier algType = null;
            if(1 == symAlgType )
            {
                algType = CMSAlgorithm.DES_CBC;

            }
            else if( 2 == symAlgType)
            {
                algType = CMSAlgorithm.DES_EDE3_CBC;
            }
            else if( 8 == symAlgType)
            {
                algType = CMSAlgorithm.AES128_CBC;
            }
            else
            {
                return null;
            }

            // The content encryptor generates its own random key and IV for the chosen CBC
            // algorithm.
            CMSEnvelopedData result = gen.generate(srcBuf1, new JceCMSContentEncryptorBuilder(algType).setProvider("BC").build());

            DEROctetString os = new DEROctetString(result.toASN1Structure().toASN1Primitive());
            encStream = os.getOctets();


        }
        catch (Exception e) {
            e.printStackTrace();
        }


        return encStream;

    }

    /**
     * 获取 PKCS#1 公钥长度。
     *
     * @param pubkeyBuf 公钥介质编码
     * @return  公钥长度
     */
    public static int getRSAPubkeyKeySize(byte[] pubkeyBuf){
        // Parses SubjectPublicKeyInfo with BC, converts the key to an RSAPublicKeySpec and returns
        // the modulus bit length, for example 2048; any failure returns 0.
        int ret = 0;
        try {
            PublicKey pub = getRSAPublicKey(pubkeyBuf);
            KeyFactory kf = KeyFactory.getInstance(pub.getAlgorithm());
            RSAPublicKeySpec rpk = kf.getKeySpec(pub, RSAPublicKeySpec.class);
            ret = rpk.getModulus().bitLength();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 获取 PKCS#1 公钥长度。
     *
     * @param cert 证书来源，如果不含 PKCS#1 公钥，此函数返回 0值
     * @return  公钥长度。如果出现异常，返回0
     */
    public static int getRSAPubkeyKeySizeWithCert(byte[] cert){
        // Same modulus lookup starting from a certificate; a non-RSA key fails the spec conversion
        // and returns 0.
        int ret = 0;
        try {
            PublicKey pubkeyWithCert = getPublicKeyWithCert(cert);
            KeyFactory kf = KeyFactory.getInstance(pubkeyWithCert.getAlgorithm());
            RSAPublicKeySpec rpk = kf.getKeySpec(pubkeyWithCert, RSAPublicKeySpec.class);
            ret = rpk.getModulus().bitLength();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * X.509 SubjectPublicKeyInfo 编码的 RSA 公钥转换为 PKCS#1 RSAPublicKey 编码
     *
     * @param pubkeyBuf SubjectPublicKeyInfo DER 编码的公钥
     * @return PKCS#1 RSAPublicKey DER 编码。如果出现异常，返回null
     */
    public static byte[] getRSAPubkeyWithPKCS8(byte[] pubkeyBuf){
        // Removes the AlgorithmIdentifier wrapper and returns the key bits without checking the
        // key type, so an EC key yields its point bytes instead.
        byte[] ret = null;
        try {
            SubjectPublicKeyInfo keyInfo = SubjectPublicKeyInfo.getInstance(pubkeyBuf);
            ret = keyInfo.getPublicKeyData().getBytes();
        } catch (Exception e) {
            e.printStackTrace();
            alderelUtils.logger_error(logger, e.toString());
        }
        return ret;
    }

    /**
     * 获取工具捆绑BC，SDK 版本号
     * @return
     */
    public static String getVersion(){
        return "javasafeengine-jdk6-bc160on-0.9.8.build20200730A";
    }

    /**
     * 显示当前版本号
     */
    public static void showVersion(){
        System.out.println(getVersion());
    }

    /**
     * 使用公钥加密数据 并封套化
     * @param data
     * @param cert
     * @return
     */
    public byte[] encodeRSAEnveloperByALDERELStandard(byte[] data, byte[] cert) {
        // Concatenates wrapped key and ciphertext with no separator, the layout
        // parseEnveloperByALDERELStandard splits by key length; the symmetric ID is passed as the
        // literal 6.
        byte[] ret = null;
        alderelEnvelopeStructure karr = genKeyWithEPK_RSA(data, 6, cert);
        if((karr != null) && karr.retCode == 0){
            if((karr.symkeyCipher.length > 0) && (karr.cipherText.length > 0)){
                ret = alderelUtils.mergeBytes(karr.symkeyCipher, karr.cipherText);
            }
        }

        return ret;
    }

	/**
	 * Prints sInfo to stderr, or the text null when sInfo is null, then the stack trace when e is
	 * given, then a blank line to stdout.
	 */
	private static void printErr(String sInfo, Exception e) {
		String sErr = null;
		if (sInfo != null)
			sErr = sInfo;

		System.err.println(sErr);
		if (e != null)
			e.printStackTrace();
		System.out.println();
	}

	/**
	 * map1 holds the 64 Base64 characters in standard order, A to Z, a to z, 0 to 9, then + and /;
	 * map2, filled below, is the reverse lookup by character code with -1 for every character
	 * outside that set.
	 */
	private static char map1[] = new char[64];
	private static byte map2[] = new byte[128];
	static {
		int i = 0;
		for (char c = 'A'; c <= 'Z'; c++)
			map1[i++] = c;
		for (char c = 'a'; c <= 'z'; c++)
			map1[i++] = c;
		for (char c = '0'; c <= '9'; c++)
			map1[i++] = c;
		map1[i++] = '+';
		map1[i++] = '/';
		for (i = 0; i < map2.length; i++)
			map2[i] = -1;
		for (i = 0; i < 64; i++)
			map2[map1[i]] = (byte) i;
	}

	/**
	 * PKCS12 is created with the default provider and other types with sProviderName; a failed
	 * getInstance leaves the store null, so the load then throws, is printed, and null is
	 * returned.
	 */
	public KeyStore getKeyStore(String sStoreType, String sProviderName,
			String sStoreName, String sStorePin) {
		KeyStore oKeyStoreToken = null;
		try {
			if (sStoreType.equals("PKCS12"))
				oKeyStoreToken = KeyStore.getInstance("PKCS12");
			else {
				oKeyStoreToken = KeyStore.getInstance(sStoreType, sProviderName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			printErr("getKeyStore error:", e);
		}

		try {
			// A file name that is non-empty and not NONE in any case loads from that file;
			// otherwise the store is initialized empty with the PIN.
			if ((sStoreName != null) && (!sStoreName.equalsIgnoreCase(""))
					&& (!sStoreName.equalsIgnoreCase("NONE"))) {
				oKeyStoreToken.load(new FileInputStream(sStoreName), sStorePin
						.toCharArray());
			} else
				oKeyStoreToken.load(null, sStorePin.toCharArray());
		} catch (Exception e) {
			e.printStackTrace();
			printErr("getKeyStore load error:", e);
		}

		return oKeyStoreToken;
	}

	/**
	 * Returns null when the store is null or not loaded, after printing the error.
	 */
	public Enumeration getAliasEnum(KeyStore oStore) {
		Enumeration eNum = null;
		try {
			eNum = oStore.aliases();
		} catch (Exception e) {
			printErr("getAliasEnum error:", e);
		}

		return eNum;
	}

	/**
	 * Trusted-certificate entries are read first with no protection and then with the PIN as
	 * password; other entries, such as private-key entries, return their certificate directly.
	 * Null on any failure.
	 */
	public Certificate getCertFromStore(KeyStore oStore, String sAlias,
			String sPin) {
		Certificate oCert = null;
		KeyStore.TrustedCertificateEntry oEntry = null;
		boolean jEn = false;

		try {
			jEn = oStore.isCertificateEntry(sAlias);
		} catch (Exception e) {
			printErr("getCertFromStore isCertificateEntry error:", e);
			return null;
		}
		if (jEn) {
			try {
				oEntry = (KeyStore.TrustedCertificateEntry) oStore.getEntry(
						sAlias, null);
			} catch (Exception e) {
				// Some stores demand a password even for certificate entries, so the PIN is tried
				// as a second attempt.
				try {
					oEntry = (KeyStore.TrustedCertificateEntry) oStore
							.getEntry(sAlias, new KeyStore.PasswordProtection(
									sPin.toCharArray()));
				} catch (Exception e1) {
					printErr("getCertFromStore certificate entry error:", e1);
					return null;
				}
			}
			// oEntry is non-null here, because both failing paths above return.
			oCert = oEntry.getTrustedCertificate();
		} else {
			try {
				oCert = oStore.getCertificate(sAlias);
			} catch (Exception e) {
				printErr("getCertFromStore error:", e);
			}
		}

		return oCert;
	}

	/**
	 * Uses the default X.509 factory rather than BC, so the first registered provider that
	 * supports X.509 does the parsing; each failure prints its own message and returns null.
	 */
	public Certificate getCertFromBuffer(byte[] bCert) {
		Certificate oCert = null;
		CertificateFactory cf = null;
		ByteArrayInputStream iData = null;

		try {
			cf = CertificateFactory.getInstance("X.509");
		} catch (Exception e) {
			printErr("getCertFromBuffer getInstance error:", e);
			return null;
		}

		try {
			iData = new ByteArrayInputStream(bCert);
		} catch (Exception e) {
			printErr("getCertFromBuffer create ByteArrayInputStream error:", e);
			return null;
		}

		try {
			oCert = cf.generateCertificate(iData);
		} catch (Exception e) {
			printErr("getCertFromBuffer generate certificate error:", e);
		}
		return oCert;
	}

	/**
	 * Returns null when the alias is unknown or the PIN is wrong, after printing the error.
	 */
	public Key getPrivateKeyFromStore(KeyStore oStore, String sAlias,
			String sKeyPin) {
		Key oKey = null;
		try {
			oKey = oStore.getKey(sAlias, sKeyPin.toCharArray());
		} catch (Exception e) {
			printErr("getPrivateKeyFromStore error:", e);
		}
		return oKey;
	}

	/**
	 * Returns the public key of the certificate stored under the alias; an unknown alias gives a
	 * null certificate, the call throws, and null is returned.
	 */
	public Key getPublicKeyFromStore(KeyStore oStore, String sAlias) {
		Key oKey = null;
		try {
			oKey = oStore.getCertificate(sAlias).getPublicKey();
		} catch (Exception e) {
			printErr("getPublicKeyFromStore error:", e);
		}
		return oKey;
	}

	/**
	 * Looks up the provider by name and returns null when it is absent, then signs bData with the
	 * given key; every failing step prints its own message and returns null.
	 */
	public byte[] sign(byte[] bData, PrivateKey oPrivateKey, String sAlg,
			String sProviderName) {
		Signature oSig = null;
		Provider oProvider = null;
		byte[] bSign = null;

		try {
			oProvider = Security.getProvider(sProviderName);
		} catch (Exception e) {
			printErr("sign getProvider in sign error:", e);
		}
		// Security.getProvider returns null for an unknown name rather than throwing, so this test
		// is what stops that case.
		if (oProvider == null) {
			System.out.println("no provider found in sign.");
			return null;
		}

		try {
			oSig = Signature.getInstance(sAlg, oProvider);
		} catch (Exception e) {
			printErr("sign getInstance error:", e);
		}
		if (oSig == null) {
			System.out.println("no signature found in sign.");
			return null;
		}

		try {
			oSig.initSign(oPrivateKey);
		} catch (Exception e) {
			printErr("sign initSign error:", e);
			return null;
		}

		try {
			oSig.update(bData);
		} catch (Exception e) {
			printErr("sign update error:", e);
			return null;
		}
		try {
			bSign = oSig.sign();
		} catch (Exception e) {
			printErr("sign sign error:", e);
		}

		return bSign;
	}

	
	/**
	 * Generates a fresh 1024-bit RSA key pair from the SecureRandom algorithm named keyName in
	 * sProviderName and signs with its private half; the pair is neither returned nor stored, so
	 * the caller gets only the signature.
	 */
	public byte[] sign(byte[] bData, String keyName ,String sAlg,
			String sProviderName) {
		Signature oSig = null;
		Provider oProvider = null;
		byte[] bSign = null;
		KeyPair kr = null;

		try {
			oProvider = Security.getProvider(sProviderName);
		} catch (Exception e) {
			printErr("sign getProvider in sign error:", e);
		}
		if (oProvider == null) {
			System.out.println("no provider found in sign.");
			return null;
		}

		try {
			oSig = Signature.getInstance(sAlg, oProvider);
		} catch (Exception e) {
			printErr("sign getInstance error:", e);
		}
		if (oSig == null) {
			System.out.println("no signature found in sign.");
			return null;
		}

		try {
			SecureRandom secureRandom = SecureRandom.getInstance(keyName,sProviderName);
			KeyPairGenerator pg = KeyPairGenerator.getInstance("RSA", sProviderName);
			pg.initialize(1024, secureRandom);    
			kr = pg.genKeyPair();
			oSig.initSign(kr.getPrivate());
		} catch (Exception e) {
			printErr("sign initSign error:", e);
			return null;
		}
		try {
			oSig.update(bData);
		} catch (Exception e) {
			printErr("sign update error:", e);
			return null;
		}
		try {
			bSign = oSig.sign();
		} catch (Exception e) {
			printErr("sign sign error:", e);
		}

		return bSign;
	}

	
	/**
	 * Reads the private key by alias and PIN and signs with it; a missing key prints a message and
	 * returns null.
	 */
	public byte[] sign(byte[] bData, KeyStore oStore, String sAlias,
			String sKeyPin, String sAlg, String sProviderName) {
		PrivateKey oPrivateKey = (PrivateKey) getPrivateKeyFromStore(oStore,
				sAlias, sKeyPin);
		if (oPrivateKey == null) {
			printErr("sign get private key from store error:", null);
			return null;
		}
		return sign(bData, oPrivateKey, sAlg, sProviderName);
	}

	/**
	 * Verifies with the certificate's public key and returns true only when it matches; an unknown
	 * provider name yields a null provider, Signature.getInstance then throws, and false is
	 * returned.
	 */
	public boolean verifySign(byte[] bData, byte[] bSign, String sAlg,
			Certificate oCert, String sProviderName) {
		Signature oSig = null;
		boolean bRet = false;
		Provider oProvider = null;

		try {
			oProvider = Security.getProvider(sProviderName);
		} catch (Exception e) {
			printErr("verifySign getProvider error:", e);
			return false;
		}

		try {
			oSig = Signature.getInstance(sAlg, oProvider);
		} catch (Exception e) {
			printErr("verifySign getInstance error:", e);
			return false;
		}

		try {
			oSig.initVerify(oCert.getPublicKey());
		} catch (Exception e) {
			printErr("verifySign initVerify error:", e);
			return false;
		}

		try {
			oSig.update(bData);
		} catch (Exception e) {
			printErr("verifySign update error:", e);
			return false;
		}
		try {
			bRet = oSig.verify(bSign);
		} catch (Exception e) {
			printErr("verifySign verify error:", e);
		}

		return bRet;
	}

	/**
	 * Parses the certificate with getCertFromBuffer first; a failed parse prints a message and
	 * returns false.
	 */
	public boolean verifySign(byte[] bData, byte[] bSign, String sAlg,
			byte[] bCert, String sProviderName) {
		boolean ret = false;
		Certificate oCert = getCertFromBuffer(bCert);
		if (oCert == null) {
			printErr("verifySign getCertFromBuffer error:", null);
			return ret;
		}
		ret = verifySign(bData, bSign, sAlg, oCert, sProviderName);
		return ret;
	}

	/**
	 * Strips a DER tag and length header and returns the content bytes, reading the same short and
	 * long length forms as getAlderelExtensionBytes; for example a header 04 81 90 gives 144
	 * content bytes starting at index 3.
	 */
	private static byte[] getExtContent(byte[] bExt) {
		int i = 0;
		int tag = bExt[1] & 0xFF;
		int len = 0;
		int outLen;
		if (tag >= 128) {
			len = tag - 128;
			int ii = 0;
			for (outLen = 0; outLen < len; outLen++) {
				ii <<= 8;
				ii += (bExt[(i + outLen + 2)] & 0xFF);
			}
			outLen = ii;
		} else {
			outLen = tag;
		}
		len += 2;
		byte[] bRet = new byte[outLen];
		for (i = 0; i < outLen; i++) {
			bRet[i] = bExt[(len + i)];
		}
		return bRet;
	}

	/**
	 * Same wrapper lookup as getAlderelExtensionBytes, but every step prints its own error and
	 * returns null; used by getCertExtInfo1 and by the fallback for 1.2.156.1.8888.148.
	 */
	private static byte[] getAlderelCertInfo(String sOid, X509Certificate oCert) {
		byte[] bDerExt = null;
		byte[] bRetExt = null;
		ByteArrayInputStream bIn = null;
		X509Extensions oExts = null;
		ASN1InputStream aIn = null;
		ASN1Sequence seq = null;
		DERObjectIdentifier oid = null;
		X509Extension oExt = null;

		try {
			bDerExt = oCert.getExtensionValue("1.2.156.1.8888");
		} catch (Exception e) {
			printErr("getAlderelCertInfo getExtensionvalue error:", e);
			return null;
		}

		try {
			bDerExt = getExtContent(bDerExt);
			bIn = new ByteArrayInputStream(bDerExt);
		} catch (Exception e) {
			printErr("getAlderelCertInfo ByteArrayInputStream error:", e);
			return null;
		}

		try {
			aIn = new ASN1InputStream(bIn);
		} catch (Exception e) {
			printErr("getAlderelCertInfo create ASN1InputStream error:", e);
			return null;
		}

		try {
			seq = (ASN1Sequence) aIn.readObject();
		} catch (Exception e) {
			printErr("getAlderelCertInfo readObject error:", e);
			return null;
		}

		try {
			oExts = new X509Extensions(seq);
		} catch (Exception e) {
			printErr("getAlderelCertInfo create X509Extension error:", e);
			return null;
		}

		try {
			oid = new DERObjectIdentifier(sOid);
		} catch (Exception e) {
			printErr("getAlderelCertInfo create DERObjectIdentifier error:", e);
			return null;
		}

		try {
			oExt = oExts.getExtension(oid);
		} catch (Exception e) {
			printErr("getAlderelCertInfo getExtension error:", e);
			return null;
		}

		try {
			bRetExt = oExt.getValue().getOctets();
		} catch (Exception e) {
			printErr("getAlderelCertInfo getOctets error:", e);
			return null;
		}

		return bRetExt;
	}

	/**
	 * Returns the extension's inner DER bytes with only the OCTET STRING header removed; unlike
	 * getCertExtensionBytes it does not unwrap string types.
	 */
	private byte[] getCertExtInfo1(String sOid, X509Certificate oCert) {
		byte[] bRet = null;

		if (sOid.startsWith("1.2.156.1.8888")) {
			bRet = getAlderelCertInfo(sOid, oCert);
		} else {
			try {
				bRet = oCert.getExtensionValue(sOid);
			} catch (Exception e) {
				printErr("getCertExtInfo getExtensionvalue error:", e);
				return null;
			}
			try {
				bRet = getExtContent(bRet);
			} catch (Exception e) {
				printErr("getCertExtInfo getExtContent error:", e);
				return null;
			}
		}
		return bRet;
	}

    /**
     * 未取到扩展项时的回退查询: 扩展 1.2.156.112570.11.206 为 "1" 时经 alderel.properties 的 cagURL 在线查询;
     * 1.2.156.10260.4.1.5 回退到 1.2.156.1.8888.148
     * @return 如果未找到，返回null
     */
	private static byte[] getCertExtInfoFallback(String sOid, X509Certificate oCert, byte[] bRet){
	     // Runs only when bRet is null and otherwise returns it untouched; the marker extension is
	     // read with getCAGCertInfo, which returns its text bytes.
	     if(bRet == null){
	    	   bRet = getCAGCertInfo("1.2.156.112570.11.206", oCert);
	   	
	    	 // The marker value is compared with the one-character text "1"; any other value, or
	    	 // no marker, takes the branch further down.
	    	 if(bRet != null && "1".equals(new String(bRet))){
	    		 		    	
	    		 if("1.2.156.10260.4.1.5".equals(sOid))
				{
					return null;
				}
	    		 
	    		 String cagURL="";
	    		 try {
	 				Properties prop = new Properties();
	 				// The properties file is read from the class path on every call; a missing
	 				// file or missing cagURL key leaves cagURL null, and a null or empty URL
	 				// prints a message and returns null.
	 				prop.load(javasafeengine.class.getClassLoader().getResourceAsStream(
	 						"alderel.properties"));
	 				cagURL = prop.getProperty("cagURL");
	 				
	 			} catch (Exception ex) {
	 				cagURL = null;	 				
	 			}
	    		 
	    		if(cagURL != null && !"".equals(cagURL)){
	    			  bRet = getCertInfoOnLine(sOid, oCert, cagURL);
	     		 }
	    		else{
	    				System.out.println("cagURL not exist in alderel.properties!");
	 					bRet = null;	    	   
	    		}
	    	  }
	    	 else{
	    		 if("1.2.156.10260.4.1.5".equals(sOid))
	    		 {
	    			 // Without the marker, 1.2.156.10260.4.1.5 is read from the 1.2.156.1.8888.148
	    			 // entry inside the wrapper extension, and every other OID ends as null.
	    			 bRet = getAlderelCertInfo("1.2.156.1.8888.148", oCert);
	    		 }
	    		 else{
	    			 bRet = null;
	    		 }
	    	}
	     }   
		return bRet;
	}

	/**
	 * Instance overload that parses with the default factory and then runs the static lookup and
	 * fallback; a failed parse passes null on.
	 */
	public String getCertExtInfo(String sOid, byte[] bCert) {
		X509Certificate oCert = (X509Certificate) getCertFromBuffer(bCert);
		return getCertExtInfo(sOid, oCert);
	}

	/**
	 * Single-shot symmetric encryption with the named provider; sAlg names both the key algorithm
	 * and the transformation, and each failing step prints its message and returns null.
	 */
	public byte[] encrypt(byte[] bData, byte[] bKey, String sAlg,
			String sProviderName) {
		byte[] bCipher = null;
		Cipher c1 = null;
		SecretKeySpec oKeySpec = null;

		try {
			oKeySpec = new SecretKeySpec(bKey, sAlg);
		} catch (Exception e) {
			printErr("encrypt create SecretKeySpec error:", e);
			return null;
		}

		try {
			c1 = Cipher.getInstance(sAlg, sProviderName);
		} catch (Exception e) {
			printErr("encrypt cipher getInstance error:", e);
			return null;
		}

		try {
			c1.init(Cipher.ENCRYPT_MODE, oKeySpec);
		} catch (Exception e) {
			printErr("encrypt cipher init error:", e);
			return null;
		}
		try {
			bCipher = c1.doFinal(bData);
		} catch (Exception e) {
			printErr("encrypt cipher doFinal error:", e);
			return null;
		}
		return bCipher;
	}

	/**
	 * Mirror of encrypt in decrypt mode, with the same null result for any failing step.
	 */
	public byte[] decrypt(byte[] bCipher, byte[] bKey, String sAlg,
			String sProviderName) {
		byte[] bDecipher = null;
		Cipher c1 = null;
		SecretKeySpec oKeySpec = null;

		try {
			oKeySpec = new SecretKeySpec(bKey, sAlg);
		} catch (Exception e) {
			printErr("decrypt create SecretKeySpec error:", e);
			return null;
		}

		try {
			c1 = Cipher.getInstance(sAlg, sProviderName);
		} catch (Exception e) {
			printErr("decrypt cipher getInstance error:", e);
			return null;
		}

		try {
			c1.init(Cipher.DECRYPT_MODE, oKeySpec);
		} catch (Exception e) {
			printErr("decrypt cipher init error:", e);
			return null;
		}
		try {
			bDecipher = c1.doFinal(bCipher);
		} catch (Exception e) {
			printErr("decrypt cipher doFinal error:", e);
			return null;
		}
		return bDecipher;
	}

	/**
	 * Checks validity dates, then the given chain, then the chains listed in CertChain.properties
	 * when that fails; with bit 0x1 of iCfg set it then checks revocation, starting with a local
	 * CRL. Returns -1 for a date or chain failure, 1 when revocation is not requested, else the
	 * last checker's result.
	 */
	private int verifyUserCert(X509Certificate subject, List certChain,
			int iCfg) {
		int verify = 1;
		int size = certChain.size();
		try {
			subject.checkValidity();
		} catch (Exception e) {
			System.out.println("verify cert validity error");
			return -1;
		}

		verify = verifyCertChain(certChain, subject);

		if (verify == -1) {
			verify = verifyLocalCertChain(subject);
			if (verify == -1) {
				System.out
						.println("verify cert chain error!Please check the certchain!");
				return -1;
			}
		}

		// Revocation runs only when bit 0x1 is set; for example iCfg 5 runs it and takes the
		// LDAP-only branch, while iCfg 1 runs it with the LDAP then URL branch.
		if ((verify != -1) && ((iCfg & 0x1) != 0)) {
			System.out.print("\nverify starting...");
			X509Certificate issuer = findIssuerInChain(certChain, subject);

			verify = new CertIsRevokeFromLocal()
					.certIsRevoked(subject, issuer);

			int cfg = iCfg;
			if (verify != 0) {
				// Masking leaves cfg as 4 or 0, so exactly one of the two branches below runs: 4
				// asks the local LDAP only, 0 asks LDAP and then the URL checker when LDAP does
				// not return 0.
				cfg &= 4;
				if (cfg == 4) {
					verify = new CertIsRevokeFromLocalLdap()
							.certIsRevoked(subject, issuer);
				}
				if (cfg == 0) {
					verify = new CertIsRevokeFromLocalLdap()
							.certIsRevoked(subject, issuer);

					if (verify != 0) {
						verify = new CertIsRevokeFromUrl()
								.certIsRevoked(subject, issuer);
					}

				}

			}
		}

		return verify;
	}

	/**
	 * Reads CertChainNum, then for each index i the pair CertChain i and Sign i; a chain whose
	 * text verifies with SHA1withRSA under the CA.der certificate is decoded as a PKCS#7 path and
	 * tried against the subject. Returns the first result that is not -1, else -1.
	 */
	private int verifyLocalCertChain(X509Certificate subject) {
		int verify = -1;
		Properties prop = null;

		try {
			prop = new Properties();
			prop.load(getClass().getClassLoader()
					.getResourceAsStream("CertChain.properties"));
		} catch (Exception e) {
			printErr("CertChain.properties not exist!", e);
			return -1;
		}

		List certs = null;
		ByteArrayInputStream bIn = null;
		CertificateFactory cf = null;
		CertPath oCertPath = null;
		InputStream CACertIs = null;
		byte bCACert[] = null;
		boolean isSign = false;

		try {
			String certChainNum = prop.getProperty("CertChainNum");
			int chainNum = Integer.valueOf(certChainNum).intValue();

			String certChain = "";
			String sign = "";
			try {
				CACertIs = getClass().getClassLoader()
						.getResourceAsStream("CA.der");

				bCACert = new byte[CACertIs.available()];
				CACertIs.read(bCACert);
			} catch (Exception e) {
				printErr("CA cert read error:", e);
				return -1;
			} finally {
				if (CACertIs != null)
					try {
						CACertIs.close();
					} catch (Exception localException1) {
					}
			}
			for (int i = 0; i < chainNum; i++) {
				certChain = prop.getProperty(new StringBuilder()
						.append("CertChain").append(i).toString());
				sign = prop.getProperty(new StringBuilder().append("Sign")
						.append(i).toString());

				if ((certChain != null) && (!"".equals(certChain))
						&& (sign != null) && (!"".equals(sign))) {
					try {
						X509Certificate oCert = (X509Certificate) getCertFromBuffer(bCACert);
						// The signature covers the Base64 chain text itself, so the property value
						// must be checked byte for byte before it is decoded below.
						isSign = verifySign(certChain.getBytes(),
								base64Decode(sign), "SHA1withRSA", oCert,
								"SunRsaSign");
					} catch (Exception e) {
						printErr("verify CA cert fail!", e);
						isSign = false;
					}
				}

				if (isSign) {
					try {
						bIn = new ByteArrayInputStream(
								base64Decode(certChain));
					} catch (Exception e) {
						printErr(
								"verifyCert create ByteArrayInputStrea error:",
								e);
						continue;
					}
					try {
						cf = CertificateFactory.getInstance("X.509");
						oCertPath = cf.generateCertPath(bIn, "PKCS7");
					} catch (Exception e) {
						printErr("verifyCert generateCertPath error:",
								e);
						continue;
					}
					try {
						certs = oCertPath.getCertificates();
					} catch (Exception e) {
						printErr("verifyCert getCertificates error:",
								e);
						continue;
					}
					verify = verifyCertChain(certs, subject);
					if (verify == -1)
						continue;
					return verify;
				}
			}
		} catch (Exception e) {
			printErr("CertChain.properties data error!", e);
			return -1;
		}
		return verify;
	}

	private String initLocalURL(String url) {
		return url;
	}

	/**
	 * Tries chain entries as issuer from the last toward the first, stopping at the first whose
	 * public key verifies the subject, and prints each attempt. Returns 1 on success and -1 for an
	 * empty chain, a subject outside its validity dates, or no key that verifies.
	 */
	private int verifyCertChain(List certChain, X509Certificate subject) {
		int nRtn = 1;
		int size = certChain.size();
		if (size <= 0)
			nRtn = -1;
		else {
			int i = 0;
			while (size > 0) {
				i++;
				try {
					subject.checkValidity();
				} catch (Exception e) {
					nRtn = -1;
					break;
				}

				// Pre-decrementing size walks from the last index downward, for three entries 2,
				// then 1, then 0.
				X509Certificate issuer = (X509Certificate) certChain.get(--size);

				System.out.println(new StringBuilder().append(i).append(":").append(issuer.getSubjectDN()));
				try {
					subject.verify(issuer.getPublicKey());
					nRtn = 1;
					System.out.println(new StringBuilder().append("succ").append(i));
					break;
				} catch (Exception e) {
					nRtn = -1;
					System.out.println(new StringBuilder().append("err").append(i));
					if (i == certChain.size())
						break;
				}
			}
		}

		return nRtn;
	}

	/**
	 * Takes effect on the next verifyCert call, which hands this value to FetchCRL.
	 */
	public void SetVerifyTimeout(int timeout) {
		this.m_verifyTimeout = timeout;
	}

	/**
	 * Parses bChain as a PKCS#7 certificate path with the default factory, applies the timeout to
	 * FetchCRL's connect and read settings, then runs verifyUserCert; any parse step that fails
	 * prints a message and returns -1.
	 */
	public int verifyCert(X509Certificate oCert, byte[] bChain, int iCfg) {
		List certs = null;
		ByteArrayInputStream bIn = null;
		CertificateFactory cf = null;
		CertPath oCertPath = null;

		try {
			bIn = new ByteArrayInputStream(bChain);
		} catch (Exception e) {
			printErr("verifyCert create ByteArrayInputStrea error:", e);
			return -1;
		}

		try {
			cf = CertificateFactory.getInstance("X.509");
			oCertPath = cf.generateCertPath(bIn, "PKCS7");
		} catch (Exception e) {
			printErr("verifyCert generateCertPath error:", e);
			return -1;
		}

		try {
			certs = oCertPath.getCertificates();
		} catch (Exception e) {
			printErr("verifyCert getCertificates error:", e);
			return -1;
		}

		FetchCRL.SetConnectTimeout(this.m_verifyTimeout);
		FetchCRL.SetReadTimeout(this.m_verifyTimeout);
		return verifyUserCert(oCert, certs, iCfg);
	}

	/**
	 * Parses the certificate with getCertFromBuffer first; a null result prints a message and
	 * returns -1.
	 */
	public int verifyCert(byte[] bCert, byte[] bChain, int iCfg) {
		X509Certificate subject;
		subject=(X509Certificate)getCertFromBuffer(bCert);
		if (subject == null) {
			printErr("verifyCert getCertFromBuffer error:", null);
			return -1;
		}
		return verifyCert(subject, bChain, iCfg);
	}

	/**
	 * Counts whole days until notAfter, truncated, so 36 hours left gives 1; returns 0 once
	 * expired and -1 before notBefore, so 0 can also mean less than a day remains.
	 */
	public int getValidDays(X509Certificate oCert) {
		Date date = new Date();
		Date oNA = oCert.getNotAfter();
		Date oNB = oCert.getNotBefore();
		if (date.after(oNA)) {
			printErr("This certificate is expired.", null);
			return 0;
		}
		if (date.before(oNB)) {
			printErr("This certificate hasn't become effective.", null);
			return -1;
		}
		long i = date.getTime();
		i = oNA.getTime() - i;
		return (int) (i / 86400000L);
	}

	/**
	 * Parses with the default factory and delegates, so the bytes must form a valid X.509
	 * certificate.
	 */
	public int getValidDays(byte[] bCert) {
		X509Certificate oCert = (X509Certificate) getCertFromBuffer(bCert);

		return getValidDays(oCert);
	}

	/**
	 * Two specific provider names force their own RSA transformation strings, otherwise sAlg is
	 * used as given; the Cipher itself is fetched without naming a provider, so sProvider only
	 * picks the string.
	 */
	public byte[] encryptByPublicKey(PublicKey pk, byte[] data, String sAlg,
			String sProvider) {
		Cipher cipher = null;
		byte[] bRet = null;

		try {
			if (sProvider.equals("SwxaJCE"))
				sAlg = "RSA/ECB/PKCS1Padding";
			else if (sProvider.equals("FishermanJCE"))
				sAlg = "RSA/2/PKCS1PADDING";
			cipher = Cipher.getInstance(sAlg);
		} catch (Exception e) {
			printErr("encryptByPublicKey cipher getInstance error:", e);
			return null;
		}

		try {
			cipher.init(Cipher.ENCRYPT_MODE, pk);
		} catch (Exception e) {
			printErr("encryptByPublicKey cipher init error:", e);
			return null;
		}

		cipher.getOutputSize(data.length);
		try {
			bRet = cipher.doFinal(data);
		} catch (Exception e) {
			printErr("encryptByPublicKey cipher encrypt error:", e);
			return null;
		}
		return bRet;
	}

	/**
	 * Unlike its encrypt counterpart, this takes the Cipher from sProvider itself, so that
	 * provider must be registered.
	 */
	public byte[] decryptByPrivateKey(PrivateKey pk, byte[] bCipher,
			String sAlg, String sProvider) {
		Cipher cipher = null;
		byte[] bRet = null;

		try {
			if (sProvider.equals("SwxaJCE"))
				sAlg = "RSA/ECB/PKCS1Padding";
			else if (sProvider.equals("FishermanJCE"))
				sAlg = "RSA/1/PKCS1PADDING";
			cipher = Cipher.getInstance(sAlg, sProvider);
		} catch (Exception e) {
			printErr("decryptByPrivateKey cipher getInstance error:", e);
			return null;
		}

		try {
			cipher.init(Cipher.DECRYPT_MODE, pk);
		} catch (Exception e) {
			printErr("decryptByPrivateKey cipher init error:", e);
			return null;
		}

		try {
			bRet = cipher.doFinal(bCipher);
		} catch (Exception e) {
			printErr("decryptByPrivateKey cipher decrypt error:", e);
			return null;
		}
		return bRet;
	}

	/**
	 * Mode 1 seals: 16 random bytes key the Sdbi encryption of data and are RSA-encrypted under
	 * the alias's certificate, giving the wrapped key followed by the ciphertext. Mode 2 opens:
	 * the wrapped-key length comes from the encoded public key size, for example a 162-byte
	 * encoding of a 1024-bit key gives 128. Any other i returns null.
	 */
	public byte[] envelope(int i, byte[] data, KeyStore oKeyStore,
			String sAlias, String sPin, String sAlg, String sProvider,
			String sAlgProvider) {
		byte[] envelope = null;

		if (i == 1) {
			try {
				String ranAlg = "SHA1PRNG";
				if (sAlgProvider.equals("SwxaJCE"))
					ranAlg = "RND";
				else if (sAlgProvider.equals("FishermanJCE"))
					ranAlg = "TrueRandom";
				byte[] bRan = random(16, ranAlg, sProvider);
				Sdbi sdbi = new Sdbi();
				byte[] encrypt_data = sdbi.SDBIEncryptData(data, bRan);
				Certificate oCert = getCertFromStore(oKeyStore, sAlias, sPin);
				PublicKey pbkey = oCert.getPublicKey();
				byte[] encrpt_key = encryptByPublicKey(pbkey, bRan, sAlg,
						sAlgProvider);

				envelope = new byte[encrypt_data.length + encrpt_key.length];
				envelope = getMergeBytes(encrpt_key, encrypt_data);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (i == 2) {
			Certificate oCert = getCertFromStore(oKeyStore, sAlias, sPin);
			PublicKey pubkey = oCert.getPublicKey();
			byte[] pbkey = pubkey.getEncoded();
			// length of the wrapped key, derived from the encoded public key size
			int at = 0;
			if ((pbkey.length >= 162) && (pbkey.length < 200)) {
				at = 128;
			} else if ((pbkey.length >= 270) && (pbkey.length <= 400)) {
				at = 256;

			} else
				at = 512;

			byte[] encrpt_key = new byte[at];
			int aCount = data.length;

			// Ciphertext is everything after the wrapped key; data shorter than the key length
			// makes this array size negative and throws.
			byte[] encrypt_data = new byte[data.length - at];

			for (int j = 0; j < at; j++)
				encrpt_key[j] = data[j];
			for (int j = at; j < aCount; j++)
				encrypt_data[j - at] = data[j];
			byte[] bKey = decryptByPrivateKey(
					(PrivateKey) getPrivateKeyFromStore(oKeyStore, sAlias, sPin),
					encrpt_key, sAlg, sAlgProvider);

			Sdbi sdbi = new Sdbi();
			return sdbi.SDBIDecryptData(encrypt_data, bKey);
		}
		return envelope;
	}
	

	
	/**
	 * Same two modes as the key-store overload, with the certificate and private key passed in
	 * directly.
	 */
	public byte[] envelope(int i, byte[] out_data,Certificate oCert  , PrivateKey oPrivateKey,String sAlg, String sProviderName, String sAlgProvider) {
		byte[] envelope = null;
		if (i == 1) {
			try {	
				String ranAlg = "SHA1PRNG";
				if (sAlgProvider.equals("SwxaJCE"))
					ranAlg = "RND";					
				else if (sAlgProvider.equals("FishermanJCE"))
					ranAlg = "TrueRandom";
				byte[] bRan =random(16, ranAlg, sProviderName);
				Sdbi sdbi = new Sdbi();
				byte[] encrypt_data = sdbi.SDBIEncryptData(out_data, bRan);
				PublicKey pbkey = oCert.getPublicKey();
				byte[] encrpt_key = encryptByPublicKey(pbkey, bRan, sAlg,sAlgProvider);
				envelope = new byte[encrypt_data.length + encrpt_key.length];
				envelope =getMergeBytes(encrpt_key	, encrypt_data);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (i == 2) {
			PublicKey pubkey = oCert.getPublicKey();			
			byte[] pbkey = pubkey.getEncoded();
			int at = 0;
			if ((pbkey.length >= 162) && (pbkey.length < 200)) {
				at = 128;
			} else if ((pbkey.length >= 270) && (pbkey.length <= 400)) {
				at = 256;
			} else {
				at = 512;
			}

			byte[] encrpt_key = new byte[at];
			int aCount = out_data.length;

			byte[] encrypt_data = new byte[out_data.length - at];

			for (int j = 0; j < at; j++) {
				encrpt_key[j] = out_data[j];
			}
			for (int j = at; j < aCount; j++) {
				encrypt_data[j - at] = out_data[j];
			}
			
			byte[] bKey = decryptByPrivateKey(oPrivateKey, encrpt_key,sAlg,sAlgProvider);			
			Sdbi sdbi = new Sdbi();
			return sdbi.SDBIDecryptData(encrypt_data, bKey);
		}
		return envelope;
	}
	
	
	/**
	 * Adds a choice of cipher: encAlg starting with DES takes an 8-byte key, one containing
	 * TripleDES takes 24, anything else such as SM4 takes 16; exactly DES or TripleDES encrypt
	 * with the encrypt method, others with Sdbi. ranAlg is passed through to random.
	 */
	public byte[] envelope(int i, byte[] out_data,Certificate oCert  , PrivateKey oPrivateKey,String sAlg, String sProviderName, String sAlgProvider, String ranAlg, String encAlg) {
		byte[] envelope = null;
		if (i == 1) {
			try {	
				int iByteLen =0;
				// indexOf("DES") is 6 for TripleDES, not 0, so TripleDES reaches the second test
				// and gets 24 bytes.
				if(encAlg.indexOf("DES")==0)
					iByteLen=8;
				else if(encAlg.indexOf("TripleDES")>=0)
					iByteLen=24;
				else
					iByteLen=16;
				byte[] bRan =random(iByteLen, ranAlg, sProviderName);				
				byte[] encrypt_data = null;
				Sdbi sdbi = new Sdbi();
				if(encAlg.equals("DES")){
					encrypt_data = encrypt(out_data,bRan,encAlg,sAlgProvider);
				}
				else if(encAlg.equals("TripleDES")){
					encrypt_data = encrypt(out_data,bRan,encAlg,sAlgProvider);
				}
				else
					encrypt_data = sdbi.SDBIEncryptData(out_data, bRan);
				
				PublicKey pbkey = oCert.getPublicKey();
				byte[] encrpt_key = encryptByPublicKey(pbkey, bRan, sAlg,sAlgProvider);
				envelope = new byte[encrypt_data.length + encrpt_key.length];
				envelope =getMergeBytes(encrpt_key	, encrypt_data);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (i == 2) {
			PublicKey pubkey = oCert.getPublicKey();			
			byte[] pbkey = pubkey.getEncoded();
			int at = 0;
			if ((pbkey.length >= 162) && (pbkey.length < 200)) {
				at = 128;
			} else if ((pbkey.length >= 270) && (pbkey.length <= 400)) {
				at = 256;
			} else {
				at = 512;
			}

			byte[] encrpt_key = new byte[at];
			int aCount = out_data.length;

			byte[] encrypt_data = new byte[out_data.length - at];

			for (int j = 0; j < at; j++) {
				encrpt_key[j] = out_data[j];
			}
			for (int j = at; j < aCount; j++) {
				encrypt_data[j - at] = out_data[j];
			}
			
			
			byte[] bKey = decryptByPrivateKey(oPrivateKey, encrpt_key,sAlg,sAlgProvider);			
			byte[] origin =null;
			if(encAlg.indexOf("DES")==0)
				origin = decrypt(encrypt_data,bKey,encAlg,sAlgProvider);
			else if(encAlg.indexOf("TripleDES")>=0){
				origin= decrypt(encrypt_data,bKey,encAlg,sAlgProvider);
			}
			else {
				Sdbi sdbi = new Sdbi();
				origin =sdbi.SDBIDecryptData(encrypt_data, bKey);
			}
			return origin;
		}
		return envelope;
	}
	
	/**
	 * Returns a new array with all of pByteA followed by all of pByteB, for example {1, 2} and {3}
	 * give {1, 2, 3}; neither argument may be null.
	 */
	public static byte[] getMergeBytes(byte[] pByteA, byte[] pByteB) {
		// 定义一个byte数组，该数组的长度为byteA和byteB的数组的长度之和
		int aCount = pByteA.length;
		int bCount = pByteB.length;
		byte[] b = new byte[aCount + bCount];

		// 循环变量数组A和B，给b赋值
		for (int i = 0; i < aCount; i++) {
			b[i] = pByteA[i];
		}
		for (int i = 0; i < bCount; i++) {
			b[aCount + i] = pByteB[i];
		}
		return b;
	}
	
	/**
	 * Chunk size for the file methods below, 1 MiB.
	 */
	private int block = 1024*1024;

	
	/**
	 * Deletes and recreates the destination, then streams the source through the cipher in 1 MiB
	 * chunks, writing update output as it appears and the doFinal tail last. On any error the
	 * destination is deleted and the exception rethrown, so a failed run leaves no output file.
	 */
	public void encrypt(String srcPath, String desPath, byte[] bKey,String sAlg, String sProviderName) throws Exception{

		Cipher c1 = null;
		SecretKeySpec oKeySpec = null;
		File file = new File(desPath);
		FileInputStream fileInputStream = null;
		BufferedInputStream bufferedInputStream = null;
		RandomAccessFile randomAccessFile = null;
		try{
	        if(file.exists()) file.delete();
	        file.createNewFile();		   	
			oKeySpec = new SecretKeySpec(bKey, sAlg);			
			c1 = Cipher.getInstance(sAlg, sProviderName);
			c1.init(Cipher.ENCRYPT_MODE, oKeySpec);				    
			randomAccessFile = new RandomAccessFile(desPath,"rw");		    
			fileInputStream = new FileInputStream(srcPath);		
            bufferedInputStream = new BufferedInputStream(fileInputStream);
            byte[] buf = new byte[block];
    		byte[] tempByte = null;
            int length = 0;
            while ((length = bufferedInputStream.read(buf)) != -1) {
		    	tempByte = c1.update(buf, 0, length);
		    	// update returns null when a block cipher is still holding a partial block, hence
		    	// the check before writing.
		    	if (tempByte != null)
		    		randomAccessFile.write(tempByte);
            }
		    tempByte = c1.doFinal();
		    randomAccessFile.write(tempByte);
		}catch(Exception e){				
			file.delete();
			throw e;
		}finally{
			if (randomAccessFile!=null) {  
		           try {  
					randomAccessFile.close();
					randomAccessFile=null;
		           } catch (IOException e) {  
					e.printStackTrace();
		           }   
		       } 
			if (bufferedInputStream!=null) {  
		           try {  
		           		bufferedInputStream.close();
		           		bufferedInputStream = null;
		           } catch (IOException e) {  
		           }   
		       }
		}  
	}

	/**
	 * Mirror of the file encrypt method: reads the source in read mode, writes through a buffered
	 * stream, and deletes the destination and rethrows on error.
	 */
	public void decrypt(String srcPath, String desPath, byte[] bKey,String sAlg, String sProviderName) throws Exception{	
		Cipher c1 = null;
		SecretKeySpec oKeySpec = null;	    		   
		File file = new File(desPath);
		RandomAccessFile randomAccessFile = null;
		BufferedOutputStream bufferedOutputStream = null;
		byte[] tempByte = null;
		try {  
			if(file.exists()) file.delete();
			file.createNewFile();   
			oKeySpec = new SecretKeySpec(bKey, sAlg);
			c1 = Cipher.getInstance(sAlg, sProviderName);
			c1.init(Cipher.DECRYPT_MODE, oKeySpec);		
		   
			randomAccessFile = new RandomAccessFile(srcPath, "r");  
			bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(desPath));
            byte[] buf = new byte[block];
            int length = 0;

            while ((length = randomAccessFile.read(buf)) != -1) {
    			tempByte = c1.update(buf, 0, length);
    			if (tempByte != null)
	        		bufferedOutputStream.write(tempByte);
            }
		    tempByte = c1.doFinal();		  
	        bufferedOutputStream.write(tempByte);
		} catch (Exception e) {  
			file.delete();
			throw e;
		}finally{
		       if (randomAccessFile!=null) {  
		           randomAccessFile.close();
		           randomAccessFile=null;
		       } 
		       if(bufferedOutputStream!=null){
		    	   bufferedOutputStream.close(); 
		           bufferedOutputStream=null;
		       }
		       
		}  
	}
	
	
	/**
	 * Unlike the byte-array forms it throws rather than returning false, and hands the whole
	 * certificate to initVerify, which rejects a certificate whose critical key-usage extension
	 * excludes digital signatures.
	 */
	public boolean verifySign(String srcPath, byte[] bSign, String sAlg,
			Certificate oCert, String sProviderName) throws Exception{
		Signature oSig = null;
		boolean bRet = false;
		Provider oProvider = null;
		
		oProvider = Security.getProvider(sProviderName);
		oSig = Signature.getInstance(sAlg, oProvider);
		oSig.initVerify(oCert);
		byte[] bData = new byte[block];
		int length = 0;	
	
		FileInputStream fileInputStream = null;
		BufferedInputStream bufferedInputStream = null;
		try {
			fileInputStream = new FileInputStream(srcPath);
            bufferedInputStream = new BufferedInputStream(fileInputStream);
            while ((length = bufferedInputStream.read(bData)) != -1) {
            	oSig.update(bData, 0, length);
            }
			bRet = oSig.verify(bSign);
		}finally{
			if(bufferedInputStream!=null){
				   bufferedInputStream.close();
				   bufferedInputStream=null;
			}
			if(fileInputStream!=null){
				fileInputStream.close();
				fileInputStream=null;
			}
		}
		
		return bRet;
	}
	
    /**
     * Reads the 1.2.156.112570.11.205 extension as the lookup value, posts JSON with gextval and
     * extoid as the form field smsg to cagURL, and expects a JSON array whose first object has
     * extval, returning that text's bytes. A missing lookup extension returns null before any
     * request, and an empty array gives null.
     */
    private static byte[] getCertInfoOnLine(String extOid, X509Certificate oCert,String cagURL){
    	byte[] bRet = null;

  	   	
    	String commonOid = "1.2.156.112570.11.205";
    	
		byte[] gextVal = getCAGCertInfo(commonOid, oCert);
				
		if(gextVal == null)
		{
			return null;
		}
		
		
    	HttpClient client =new DefaultHttpClient();
    	HttpPost httpPost = null;
 
    	// The request and reply use the json-lib JSONObject and JSONArray classes, not the
    	// org.json classes used elsewhere in this class.
    	net.sf.json.JSONObject requestMsg = new net.sf.json.JSONObject();
    						
    	requestMsg.put("gextval",new String(gextVal));
    	requestMsg.put("extoid", extOid);
    		     	
    	String smsg = requestMsg.toString();
 
    	List dataList = new ArrayList();
    	dataList.add(new BasicNameValuePair("smsg", smsg));
    	
    	InputStream inputStream  = null; 
    	ByteArrayOutputStream bytestream = null;
    	try { 
			httpPost = new HttpPost(cagURL);
		    
		    HttpEntity entity = new UrlEncodedFormEntity(dataList,"UTF-8"); 
		    
		    httpPost.setEntity(entity); 

		    HttpResponse response = client.execute(httpPost); 

		    inputStream  = response.getEntity().getContent();
		    int ch;
				 		       
			bytestream = new ByteArrayOutputStream();

			while ((ch = inputStream.read()) != -1) 
			{
				bytestream.write(ch);
			}
				
			bRet = bytestream.toByteArray();
					    	
			// The reply must be a JSON array; only its first element is read.
			net.sf.json.JSONArray resultMsg = net.sf.json.JSONArray.fromObject( new String(bRet) ); 
						
			if( resultMsg == null || resultMsg.size() <= 0)
				bRet = null;
			else{
				   net.sf.json.JSONObject resultJObj = resultMsg.getJSONObject(0);
				   String resultVal =  resultJObj.getString("extval");

				   bRet = resultVal.getBytes();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
			   if(bytestream!=null)
				   bytestream.close();
			   if(inputStream!=null)
				   inputStream.close();
      
			} catch (IOException e) {
				e.printStackTrace();
			}
		}  	 					
		return bRet;
    }
    
	/**
	 * Same unwrapping as getCertExtensionBytes: a PrintableString's text, a tag 0 or 2 tagged
	 * PrintableString, a tag 1 tagged UTF8String, otherwise the inner DER; an absent extension
	 * returns null.
	 */
	private static byte[] getCAGCertInfo(String sOid, X509Certificate oCert){
		byte[] bRet = null;
	    
		try{
			bRet = oCert.getExtensionValue(sOid);
			DEROctetString dRet = (DEROctetString)DEROctetString.fromByteArray(bRet);
			
			bRet = dRet.getOctets();
			
			ASN1Object aRet =ASN1Primitive.fromByteArray(bRet);			
		   
			String type = aRet.getClass().getName();
			
			if("org.bouncycastle.asn1.DERPrintableString".equals(type)){
				DERPrintableString pntStr = (DERPrintableString)DERPrintableString.fromByteArray(bRet);   			   
			    bRet = pntStr.getString().getBytes();
			}
			else if("org.bouncycastle.asn1.DERTaggedObject".equals(type)){
			    DERTaggedObject tobj = (DERTaggedObject)DERTaggedObject.fromByteArray(bRet);
				int tagNo = tobj.getTagNo();
											
				switch(tagNo)
				{
				   case 0:
				   case 2:
				   {					    
					    DERPrintableString tagPntStr = (DERPrintableString)tobj.getObject();
				    	bRet = tagPntStr.getString().getBytes();
				    	break;
				   }
				   case 1:{
					    DERUTF8String tagUTFStr = (DERUTF8String)tobj.getObject();
				    	bRet = tagUTFStr.getString().getBytes();
				    	break;
				    }
				       
				   default:				    	
				    	break;
				}				       
			}	
		}catch(Exception e){
			
			e.printStackTrace();
		}    
		return bRet;
	}   
}
