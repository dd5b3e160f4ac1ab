package com.alderel.cryptoDevice;

import com.alderel.safeengine.javasafeengine;
import com.alderel.safeengine.shcaSM2PrivateKey;
import com.alderel.safeengine.shcaSM2PublicKey;
import com.alderel.safeengine.alderelCsrUtils;
import com.alderel.safeengine.alderelEnvelopeStructure;
import com.alderel.safeengine.alderelOcspBuilder;
import com.alderel.safeengine.alderelTimeStampBuilder;
import com.alderel.safeengine.alderelUtils;
import com.alderel.safeengine.alderelX509v2CRLBuilder;
import com.alderel.safeengine.alderelX509v3CertBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jcajce.spec.SM2ParameterSpec;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.Store;
import org.json.JSONObject;

public class alderelLocalStd extends javasafeengine implements alderelCryptoDevice {
    private static Logger logger;

    private static alderelLocalStd instance = null;
    public static final String K_NAME_PRIKEY = "prikey";
    public static final String K_NAME_PUBKEY = "pubkey";
    public static final String K_NAME_CERT = "cert";

    public alderelLocalStd() {
        if (logger == null) {
            try {
                Class.forName("org.apache.log4j.Logger");
                logger = Logger.getLogger(alderelDatechStd.class);
            } catch (ClassNotFoundException e) {
                logger = null;
                e.printStackTrace();
            }
        }
    }

    public static alderelLocalStd getInstance() {
        if (null == instance) {
            instance = new alderelLocalStd();
        }
        return instance;
    }

    public int calcDeviceSM2signIndexFromGmSM2Index(int sm2SignIndex) {
        return 0;
    }

    public int calcDeviceSM2encryptIndexFromGmSM2Index(int sm2SignIndex) {
        return 0;
    }

    public int calcRSAsignIndexFromCryptoDevice(int rsaSignIndex) {
        return 0;
    }

    public int calcRSAencryptIndexFromCryptoDevice(int rsaEncryptIndex) {
        return 0;
    }

    public int calcSM2signIndexFromCryptoDevice(int sm2SignIndex) {
        return 0;
    }

    public int calcSM2encryptIndexFromCryptoDevice(int sm2EncryptIndex) {
        return 0;
    }

    public int calcECCsignIndexFromCryptoDevice(int eccSignIndex) {
        return 0;
    }

    public int calcECCencryptIndexFromCryptoDevice(int eccEncryptIndex) {
        return 0;
    }

    public static Map exportRSAKeyPair(KeyPair keyPair) {
        byte[] prikeyEncoded = keyPair.getPrivate().getEncoded();
        byte[] pubkeyEncoded = keyPair.getPublic().getEncoded();

        Map keyPairMap = new HashMap();
        keyPairMap.put(alderelLocalStd.K_NAME_PRIKEY, javasafeengine.hex2b64(prikeyEncoded));
        keyPairMap.put(alderelLocalStd.K_NAME_PUBKEY, javasafeengine.hex2b64(pubkeyEncoded));
        return keyPairMap;
    }

    public byte[] generatePFX(KeyPair keyPair, byte[] cert, String password) {
        ByteArrayOutputStream baos=null;
        try {
            KeyStore ks = null;
            ks = KeyStore.getInstance("PKCS12");
            ks.load(null, password.toCharArray()); 
            ks.setKeyEntry("", keyPair.getPrivate(), password.toCharArray(),
                    new Certificate[]{getCertificateFromBuffer(cert)});
            baos = new ByteArrayOutputStream();
            ks.store(baos, password.toCharArray());
            return baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    public byte[] generatePFX(Map keyMap, byte[] cert, String password) {
        byte[] pfxBytes = null;
        KeyPair keyPair = null;
        X509Certificate certTmp = (X509Certificate) getCertificateFromBuffer(cert);
        if (!"SM3withSM2".equalsIgnoreCase(certTmp.getSigAlgName())) {
            keyPair = getRSAKeyPairFromKeyMap(keyMap);
        } else {
            keyPair = getSM2KeyPairFromKeyMap(keyMap);
        }
        if(keyPair != null) {
            pfxBytes = generatePFX(keyPair, cert, password);
        }
        return pfxBytes;
    }

    public Map exportSM2KeyPairFromPFX(byte[] pfxBuffer, String password) {
        try {
            PKCS12PfxPdu ppdu = new PKCS12PfxPdu(pfxBuffer);
			alderelUtils.logger_info(logger, hex2b64(ppdu.getEncoded()));
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // key extraction is not implemented, always returns null
        return null;
    }

    public Map exportRSAKeyPairFromPFX(byte[] pfxBuffer, String password) {
        Map keyMap = null;
        try {
            KeyStore ks = null;
            ks = KeyStore.getInstance("PKCS12");
            ByteArrayInputStream bAIS = new ByteArrayInputStream(pfxBuffer);
            ks.load(bAIS, password.toCharArray());
            bAIS.close();
            Enumeration aliases = ks.aliases();
            String keyAlias = (String) aliases.nextElement();
            PrivateKey prk = (PrivateKey) ks.getKey(keyAlias, password.toCharArray());
            java.security.PublicKey puk = ks.getCertificate(keyAlias).getPublicKey();
            byte[] prikeyEncoded = prk.getEncoded();
            byte[] pubkeyEncoded = puk.getEncoded();
            keyMap = new HashMap();
            keyMap.put(alderelLocalStd.K_NAME_PRIKEY, javasafeengine.hex2b64(prikeyEncoded));
            keyMap.put(alderelLocalStd.K_NAME_PUBKEY, javasafeengine.hex2b64(pubkeyEncoded));
            keyMap.put(alderelLocalStd.K_NAME_CERT, javasafeengine.hex2b64(ks.getCertificate(keyAlias).getEncoded()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyMap;
    }

    /**
     * 按照SHECA-SM2-KeyPair-Struct的数据格式>>分别返回私钥与公钥的Base64编码
     *
     * @return Map, prikey + pubkey
     */
    public static Map exportSM2KeyPair(KeyPair sm2KeyPair) {
        byte[] prikeyEncoded = getSM2PrivateKeyBuffer(sm2KeyPair);
        byte[] pubkeyEncoded = getSM2PublicKeyBuffer(sm2KeyPair);

        Map keyPairMap = new HashMap();
        keyPairMap.put(K_NAME_PRIKEY, javasafeengine.hex2b64(prikeyEncoded));
        keyPairMap.put(K_NAME_PUBKEY, javasafeengine.hex2b64(pubkeyEncoded));

        return keyPairMap;
    }

    public static Map exportKeyWithSM2KeyPair(KeyPair sm2KeyPair) {
        Map keyPairMap = new HashMap();
        BCECPrivateKey privateKey = (BCECPrivateKey)sm2KeyPair.getPrivate();
        BCECPublicKey publicKey = (BCECPublicKey)sm2KeyPair.getPublic();
        byte[] private_d = privateKey.getD().toByteArray();
        byte[] public_xy = publicKey.getQ().getEncoded(false);
        keyPairMap.put(K_NAME_PRIKEY, private_d);
        keyPairMap.put(K_NAME_PUBKEY, public_xy);

        return keyPairMap;
    }

    public KeyPair getRSAKeyPairFromKeyMap(Map keyMap) {
        String prikeyB64 = (String) keyMap.get(K_NAME_PRIKEY);
        String pubkeyB64 = (String) keyMap.get(K_NAME_PUBKEY);

        byte[] prikeyEncoded = b64tohex(prikeyB64);
        byte[] pubkeyEncoded = b64tohex(pubkeyB64);
        PrivateKey privateKey = getRSAPrivateKey(prikeyEncoded);
        PublicKey publicKey = getRSAPublicKey(pubkeyEncoded);
        return new KeyPair(publicKey, privateKey);
    }

    public KeyPair getSM2KeyPairFromKeyMap(Map keyMap) {
        String prikeyB64 = (String) keyMap.get(K_NAME_PRIKEY);
        String pubkeyB64 = (String) keyMap.get(K_NAME_PUBKEY);

        byte[] prikeyEncoded = b64tohex(prikeyB64);
        byte[] pubkeyEncoded = b64tohex(pubkeyB64);
        PrivateKey privateKey = getSM2PrivateKey(prikeyEncoded);
        PublicKey publicKey = getSM2PublicKey(pubkeyEncoded);
        return new KeyPair(publicKey, privateKey);
    }

    private static JcaContentSignerBuilder getSM2SignerBuilder(PublicKey pk) throws Exception {
        JcaContentSignerBuilder contentSignerBuilder = null;

        if (pk.getAlgorithm().equals("EC") || pk.getAlgorithm().equals("ECC")) {
            contentSignerBuilder = new JcaContentSignerBuilder("SM3withSM2");
            contentSignerBuilder.setProvider("BC");
        } else {
            throw new Exception("Unsupported PublicKey Algorithm:" + pk.getAlgorithm());
        }
        return contentSignerBuilder;
    }

    public KeyPair genRSAKeyPairFromCryptoDevice(int index, int keyBits) {
        KeyPair keyPair = null;
        // 0. get from local device.
        if (0 == index) {
            keyPair = generateRSAKeyPair(keyBits);
        }

        return keyPair;
    }

    public KeyPair genSM2KeyPairFromCryptoDevice(int index) {
        KeyPair keyPair = null;
        // 0. get from local device.
        if (0 == index) {
            keyPair = generateSM2KeyPair();
        }

        return keyPair;
    }

    public KeyPair genECCKeyPairFromCryptoDevice(int index, int keyBits) {
        KeyPair keyPair = null;
        // 0. get from local device.
        if (0 == index) {
            keyPair = generateECCKeyPair(keyBits);
        }

        return keyPair;
    }

    public byte[] genRandomBytesByDevice(int devIndex, int length) {
        byte[] randomKey = null;

        // 0. get from local device.
        if (0 == devIndex) {
            randomKey = genRandomBytes(length);
        }
        return randomKey;
    }

    public byte[] doSymEncryptByDevice(byte[] quota, int symmAlgId, byte[] sessionKey) {
        byte[] cipherText = null;
        cipherText = doSymEncrypt(symmAlgId, quota, sessionKey, 0);
        return cipherText;
    }

    public byte[] doSymDecryptByDevice(byte[] cipherText, int symmAlgId, byte[] sessionKey) {
        byte[] quota = null;
        quota = doSymDecrypt(symmAlgId, cipherText, sessionKey, 0);
        return quota;
    }

    public byte[] doRSADecryptWithDeviceKeyPair(KeyPair keyPair, byte[] cipherText) {
        byte[] quota = null;

        PrivateKey privateKey = keyPair.getPrivate();
        quota = decryptByPrivateKey(privateKey, cipherText);

        return quota;
    }

    public byte[] doSM2DecryptWithDeviceKeyPair(KeyPair keyPair, byte[] cipherText) {
        byte[] quota = null;
        PrivateKey privateKey = keyPair.getPrivate();
        quota = sm2Decrypt(alderelUtils.toAsn1DecodeWithSM2Cipher(cipherText), privateKey);
        return quota;
    }

    public byte[] encodePKCS7EnveloperByDevice(byte[] quota, byte[] cert, int symmAlgID) {
        byte[] cipherText = null;
        // 257 is not supported here and yields null
        if (257 != symmAlgID) {
            if (1025 == symmAlgID) {
                // 0.1使用SHECA对称数密加密标准
                cipherText = encodeEnveloper(cert, symmAlgID, quota);
            } else {
                // 0.x使用CMS标准
                cipherText = javasafeengine.genPKCS7enveloperWithCert(quota, cert, symmAlgID);
            }
        }
        return cipherText;
    }

    public byte[] decodePKCS7EnveloperWithDeviceKeyPair(KeyPair keyPair, byte[] cipherText) {
        byte[] quota = null;
        // 0. RSA密文格式解码为明文
        try {
            if (keyPair.getPublic().getAlgorithm().equalsIgnoreCase("RSA")
                    || keyPair.getPublic().getAlgorithm().indexOf("ECDSA") > 0) {

                CMSEnvelopedData cmse = new CMSEnvelopedData(cipherText);

                RecipientInformationStore recipients = cmse.getRecipientInfos();
                Iterator it = recipients.iterator();

                if (it.hasNext()) {
                    RecipientInformation recipient = (RecipientInformation) it.next();
                    quota = recipient.getContent(
                            new JceKeyTransEnvelopedRecipient(keyPair
                                    .getPrivate()).setProvider("SwxaJCE"));
                }
            } else {
                // 1.x使用SHECA标准定义的密文
                alderelEnvelopeStructure envelopeStructure = parseEnveloper(cipherText);
                if (envelopeStructure.retCode == 0) {
                    // 1.1获得非对称加密算法标识
                    int asymAlgoId = (int) envelopeStructure.asymAlgoID;
                    // 1.1.1 SM2算法标识
                    if (131328 == asymAlgoId) {
                        // 1.2读取对称加密的加密会话密钥
                        byte[] encryptSymKey = envelopeStructure.symkeyCipher;
                        if (encryptSymKey != null) {
                            //1.3使用私钥解密出对称会话密钥
                            byte[] decryptSessionKey = sm2Decrypt(alderelUtils.toAsn1DecodeWithSM2Cipher(encryptSymKey), keyPair.getPrivate());
                            if (decryptSessionKey != null) {
                                //1.4使用会话密钥，解密出用户原始数据
                                byte[] encryptedData = envelopeStructure.cipherText;
                                quota = doSymDecrypt(envelopeStructure.symAlgoID, encryptedData, decryptSessionKey, 0);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return quota;
    }

    /**
     * SM2签名，生成不含原文和证书的CMS签名数据
     *
     * @param keyPair 签名证书公钥对应的私钥
     * @param cert    签名证书字节数组
     * @param content 待签名原文字节数组
     * @return CMS签名数据
     */
    public byte[] doSM2SM2signWithDeviceKeyPair(KeyPair keyPair, byte[] cert, byte[] content) {

        byte[] signedDataBytes = null;
        try {
            JcaContentSignerBuilder sm2SignerBuilder = getSM2SignerBuilder(keyPair.getPublic());
            ContentSigner signer = sm2SignerBuilder.build(keyPair.getPrivate());
            CMSSignedDataGenerator dataGenerator = new CMSSignedDataGenerator();
            X509CertificateHolder cerHolder = new X509CertificateHolder(
                    cert);
            dataGenerator
                    .addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                            new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(signer, cerHolder));
            CMSSignedData signedData = dataGenerator.generate(new CMSProcessableByteArray(content), false);
            DEROctetString signedDataDER = new DEROctetString(signedData
                    .toASN1Structure().toASN1Primitive());
            signedDataBytes = signedDataDER.getOctets();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return signedDataBytes;
    }

    /**
     * PKCS7 RSA签名数据
     *
     * @param keyPair   签名证书公钥对应的私钥
     * @param cert      签名证书
     * @param content   待签名原文字节数组
     * @param algID     摘要算法<br />
     *                  SGD_SHA1	//SHA1消息摘要算法<br />
     *                  SGD_SHA256	//SHA256消息摘要算法<br />
     *                  SGD_SM3		//SM3消息摘要算法<br />
     * @param isContent true 包含原文,false 只有签名值
     * @return PKCS No.7 数字签名码流
     */
    public byte[] doRSAPKCS7signWithDeviceKeyPair(KeyPair keyPair, byte[] cert, byte[] content, int algID,
                                                  boolean isContent) {
        byte[] signedDataBytes = null;
        try {
            String dAlg = javasafeengine.getAlgNameWithAlgID(algID);
            JcaContentSignerBuilder contentSignerBuilder = new JcaContentSignerBuilder(dAlg);
            contentSignerBuilder.setProvider("BC");

            ContentSigner signer = contentSignerBuilder.build(keyPair.getPrivate());
            // CMSSignedDataGenerator服务类
            CMSSignedDataGenerator dataGenerator = new CMSSignedDataGenerator();
            // 数字证书
            X509CertificateHolder cerHolder = new X509CertificateHolder(
                    cert);
            dataGenerator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(signer, cerHolder));
            List certList = new ArrayList();
            certList.add(cerHolder);
            Store certs = new JcaCertStore(certList);
            dataGenerator.addCertificates(certs);
            CMSSignedData signedData = dataGenerator.generate(new CMSProcessableByteArray(content), isContent);
            DEROctetString signedDataDER = new DEROctetString(signedData
                    .toASN1Structure().toASN1Primitive());
            signedDataBytes = signedDataDER.getOctets();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return signedDataBytes;
    }

    public byte[] doSM2PKCS7signWithDeviceKeyPair(KeyPair keyPair, byte[] cert, byte[] content, boolean isContent) {
        byte[] signedDataBytes = null;
        try {
            JcaContentSignerBuilder sm2SignerBuilder = getSM2SignerBuilder(keyPair.getPublic());
            ContentSigner signer = sm2SignerBuilder.build(keyPair.getPrivate());
            // CMSSignedDataGenerator服务类
            CMSSignedDataGenerator dataGenerator = new CMSSignedDataGenerator();

            // 数字证书
            X509CertificateHolder cerHolder = new X509CertificateHolder(cert);

            dataGenerator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(signer, cerHolder));

            List certList = new ArrayList();
            certList.add(cerHolder);

            Store certs = new JcaCertStore(certList);

            dataGenerator.addCertificates(certs);

            CMSSignedData signedData = dataGenerator.generate(new CMSProcessableByteArray(content), isContent);
            DEROctetString signedDataDER = new DEROctetString(signedData
                    .toASN1Structure().toASN1Primitive());
            signedDataBytes = signedDataDER.getOctets();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return signedDataBytes;
    }

    public byte[] doECCPKCS7signWithDeviceKeyPair(KeyPair keyPair, byte[] cert, byte[] content, int algID,
                                                  boolean isContent) {
        byte[] signedDataBytes = null;
        try {
            String dAlg = javasafeengine.getAlgNameWithAlgID(algID);
            JcaContentSignerBuilder contentSignerBuilder = new JcaContentSignerBuilder(dAlg);
            contentSignerBuilder.setProvider("BC");

            ContentSigner signer = contentSignerBuilder.build(keyPair.getPrivate());
            // CMSSignedDataGenerator服务类
            CMSSignedDataGenerator dataGenerator = new CMSSignedDataGenerator();
            // 数字证书
            X509CertificateHolder cerHolder = new X509CertificateHolder(cert);
            dataGenerator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(signer, cerHolder));
            List certList = new ArrayList();
            certList.add(cerHolder);
            Store certs = new JcaCertStore(certList);
            dataGenerator.addCertificates(certs);
            CMSSignedData signedData = dataGenerator.generate(new CMSProcessableByteArray(content), isContent);
            DEROctetString signedDataDER = new DEROctetString(signedData
                    .toASN1Structure().toASN1Primitive());
            signedDataBytes = signedDataDER.getOctets();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return signedDataBytes;
    }

    public byte[] doRSASignWithDeviceKeyPair(KeyPair keyPair, byte[] bookkeeping, int algID) {
        String dAlg = javasafeengine.getAlgNameWithAlgID(algID);
        return signBytesWithAlgName(keyPair.getPrivate(), bookkeeping, dAlg);
    }

    public byte[] doSM2SignWithDeviceKeyPair(KeyPair keyPair, byte[] bookkeeping) {
        return signWithSM2PrivateKey(keyPair.getPrivate(), bookkeeping);
    }

    public byte[] generateRSACertWithDeviceKeyPair(KeyPair caKeyPair, byte[] toBeSignedPubKeyBytes, int algorithmID,
                                                   String subjectDN) {

        byte[] cert = null;
        PrivateKey key;
        try {
            key = caKeyPair.getPrivate();
            PublicKey caPubkey = caKeyPair.getPublic();
            PublicKey subjectPubkey = null;
            if (toBeSignedPubKeyBytes == null)
                subjectPubkey = caKeyPair.getPublic();
            else
                subjectPubkey = getRSAPublicKey(toBeSignedPubKeyBytes);

            X509v3CertificateBuilder certGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(subjectDN, caPubkey, subjectPubkey);
            String sigAlg = javasafeengine.getAlgNameWithAlgID(algorithmID);
            JcaContentSignerBuilder sigBuilder = new JcaContentSignerBuilder(sigAlg).setProvider("BC");

            ContentSigner sigGen = sigBuilder.build(key);
            X509CertificateHolder holder = certGen.build(sigGen);

            cert = holder.toASN1Structure().getEncoded();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return cert;
    }

    public byte[] generateSM2CertWithDeviceKeyPair(KeyPair caKeyPair, byte[] toBeSignedPubKeyBytes, String subjectDN) {
        byte[] cert = null;
        PrivateKey key;
        shcaSM2PublicKey sm2PublicKey = null;
        try {
            if (toBeSignedPubKeyBytes == null) {
                byte[] subjectPubkey = getSM2PublicKey(caKeyPair.getPublic());
                sm2PublicKey = new shcaSM2PublicKey(alderelUtils.toAsn1EncodeWithSM2Pubkey(subjectPubkey));
            } else {
                sm2PublicKey = new shcaSM2PublicKey(alderelUtils.toAsn1EncodeWithSM2Pubkey(toBeSignedPubKeyBytes));
            }
            key = caKeyPair.getPrivate();
            PublicKey caPubkey = caKeyPair.getPublic();

            X509v3CertificateBuilder certGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(subjectDN, caPubkey, sm2PublicKey);
            JcaContentSignerBuilder sm2SignerBuilder = getSM2SignerBuilder(caPubkey);
            ContentSigner sigGen = sm2SignerBuilder.build(key);
            X509CertificateHolder holder = certGen.build(sigGen);
            cert = holder.toASN1Structure().getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cert;
    }

    public byte[] generateECCCertWithDeviceKeyPair(KeyPair caKeyPair, byte[] toBeSignedPubKeyBytes, int algorithmID,
                                                   String subjectDN) {

        byte[] cert = null;
        PrivateKey key;
        try {
            key = caKeyPair.getPrivate();
            PublicKey caPubkey = caKeyPair.getPublic();
            PublicKey subjectPubkey = null;
            if (toBeSignedPubKeyBytes == null)
                subjectPubkey = caKeyPair.getPublic();
            else
                subjectPubkey = getECCPublicKey(toBeSignedPubKeyBytes);

            X509v3CertificateBuilder certGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(subjectDN, caPubkey, subjectPubkey);
            String sigAlg = javasafeengine.getAlgNameWithAlgID(algorithmID);
            JcaContentSignerBuilder sigBuilder = new JcaContentSignerBuilder(sigAlg);
            sigBuilder.setProvider("BC");
            ContentSigner sigGen = sigBuilder.build(key);
            X509CertificateHolder holder = certGen.build(sigGen);
            cert = holder.toASN1Structure().getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cert;
    }

    private static byte[] signBytesWithKey(PrivateKey privateKey, byte[] bookkeeping, String dAlg) {
        byte[] signValue = null;
        try {
            Signature sgr = Signature.getInstance(dAlg, Security.getProvider("BC"));
            sgr.initSign(privateKey);
            sgr.update(bookkeeping);
            signValue = sgr.sign();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signValue;
    }

    // privatekey encode signed data
    private static byte[] signBytesWithAlgName(PrivateKey privateKey, byte[] bookkeeping, String dAlg) {
        byte[] signValue = null;
        try {
            Signature sgr = Signature.getInstance(dAlg, Security.getProvider("BC"));
            sgr.initSign(privateKey);
            sgr.update(bookkeeping);
            signValue = sgr.sign();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return signValue;
    }

    @Override
    public byte[] signWithRSAPrivateKey(byte[] prikey, byte[] bookkeeping, String dAlg) {
        PrivateKey privateKey = getRSAPrivateKey(prikey);

        return signBytesWithAlgName(privateKey, bookkeeping, dAlg);
    }

    @Override
    public byte[] signWithSM2PrivateKey(PrivateKey privateKey, byte[] bookkeeping) {
        byte[] signValue = null;
        try {
            String userId = "1234567812345678";
            SM2ParameterSpec userIdSpec = new SM2ParameterSpec(userId.getBytes());
            Signature sgr = Signature.getInstance("SM3withSM2", "BC");
            sgr.setParameter(userIdSpec);
            sgr.initSign(privateKey, new SecureRandom());
            sgr.update(bookkeeping, 0, bookkeeping.length);
            signValue = sgr.sign();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return signValue;
    }

    // privatekey encode signed data
    public byte[] doRSASignWithDeviceKeyPairByStream(KeyPair keyPair, InputStream bookkeeping, int algID) {
        byte[] signValue = null;
        try {
            Provider provider = Security.getProvider("BC");
            String dAlg = javasafeengine.getAlgNameWithAlgID(algID);
            Signature sgr = Signature.getInstance(dAlg, provider);
            sgr.initSign(keyPair.getPrivate());
            byte[] buffer = new byte[1048576];
            int buffreadSize = 0;
            while ((buffreadSize = bookkeeping.read(buffer)) != -1) {
                sgr.update(buffer, 0, buffreadSize);
            }
            signValue = sgr.sign();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return signValue;
    }

    public byte[] doSM2SignWithDeviceKeyPairByStream(KeyPair keyPair, InputStream bookkeeping) {
        byte[] signValue = null;
        try {
            String userId = "1234567812345678";
            SM2ParameterSpec userIdSpec = new SM2ParameterSpec(userId.getBytes());

            Signature sgr = Signature.getInstance("SM3withSM2", "BC");
            sgr.setParameter(userIdSpec);
            sgr.initSign(keyPair.getPrivate(), new SecureRandom());

            byte[] buffer = new byte[1048576];
            int buffreadSize = 0;
            while ((buffreadSize = bookkeeping.read(buffer)) != -1) {
                sgr.update(buffer, 0, buffreadSize);
            }
            signValue = sgr.sign();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signValue;
    }

    public byte[] generateRSACsrWithDeviceKeyPair(KeyPair keyPair, int signAlgorithm, String subjectDN) {
        byte[] p10Bytes = null;
        try {
            alderelCsrUtils csrUtils = new alderelCsrUtils();
            CertificationRequestInfo reqInfo = csrUtils.makeCertReqInfo(
                    new X500Principal(subjectDN), keyPair.getPublic());

            // Sign the ASN1 Encoded CertificateRequestInfo
            byte[] bookkeeping = reqInfo.getEncoded();
            String algName = javasafeengine.getAlgNameWithAlgID(signAlgorithm);
            byte[] signedBytes = signBytesWithAlgName(keyPair.getPrivate(), bookkeeping, algName);
            if (signedBytes != null) {
                // Construct the CertReqReq object
                DERBitString signature = new DERBitString(signedBytes);
                CertificationRequest csr = csrUtils.makeCertReq(reqInfo,
                        csrUtils.makeCertReqAlgo(signAlgorithm), signature);
                // DER-encode the request
                p10Bytes = csr.getEncoded();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return p10Bytes;
    }

    public byte[] generateSM2CsrWithDeviceKeyPair(KeyPair keyPair, String subjectDN) {
        byte[] p10Bytes = null;
        try {
            alderelCsrUtils csrUtils = new alderelCsrUtils();
            CertificationRequestInfo reqInfo = csrUtils.makeSM2CertReqInfo(
                    subjectDN, alderelUtils.toAsn1EncodeWithSM2Pubkey(getSM2PublicKey(keyPair.getPublic())));
            // Sign the ASN1 Encoded CertificateRequestInfo
            byte[] bookkeeping = reqInfo.getEncoded();

            byte[] signedBytes = signWithSM2PrivateKey(keyPair.getPrivate(), bookkeeping);
            if (signedBytes != null) {
                // Construct the CertReqReq object
                DERBitString signature = csrUtils.makeSM2CertReqSign(signedBytes);
                CertificationRequest csr = csrUtils.makeCertReq(reqInfo,
                        csrUtils.makeSM2CertReqAlgo(), signature);
                // DER-encode the request
                p10Bytes = csr.getEncoded();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return p10Bytes;
    }

    public byte[] generateECCCsrWithDeviceKeyPair(KeyPair keyPair, int signAlgorithm, String subjectDN) {
        byte[] p10Bytes = null;
        try {
            alderelCsrUtils csrUtils = new alderelCsrUtils();
            CertificationRequestInfo reqInfo = csrUtils.makeCertReqInfo(
                    new X500Principal(subjectDN), keyPair.getPublic());

            // Sign the ASN1 Encoded CertificateRequestInfo
            byte[] bookkeeping = reqInfo.getEncoded();
            String algName = javasafeengine.getAlgNameWithAlgID(signAlgorithm);
            byte[] signedBytes = signBytesWithKey(keyPair.getPrivate(), bookkeeping, algName);
            if (signedBytes != null) {
                // Construct the CertReqReq object
                DERBitString signature = new DERBitString(signedBytes);
                CertificationRequest csr = csrUtils.makeCertReq(reqInfo,
                        csrUtils.makeCertReqAlgo(signAlgorithm), signature);
                // DER-encode the request
                p10Bytes = csr.getEncoded();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return p10Bytes;
    }

    public byte[] generateRSACrlWithDeviceKeyPair(KeyPair caKeyPair, byte[] caCertBytes, int algorithmID,
                                                  String version) {
        byte[] crlBytes = null;
        try {
            X509Certificate caCert = (X509Certificate) getCertificateFromBuffer(caCertBytes);
            X509v2CRLBuilder crlBuilder = alderelX509v2CRLBuilder.genX509v2CRLBuilder(caCert, version);
            String sigAlg = javasafeengine.getAlgNameWithAlgID(algorithmID);
            ContentSigner signer = new JcaContentSignerBuilder(sigAlg).setProvider("BC").build(caKeyPair.getPrivate());
            X509CRLHolder crlHolder = crlBuilder.build(signer);
            crlBytes = crlHolder.toASN1Structure().getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return crlBytes;
    }

    public byte[] generateSM2CrlWithDeviceKeyPair(KeyPair caKeyPair, byte[] caCertBytes, String version) {
        byte[] crlBytes = null;
        try {
            X509Certificate caCert = (X509Certificate) getCertificateFromBuffer(caCertBytes);
            X509v2CRLBuilder crlBuilder = alderelX509v2CRLBuilder.genX509v2CRLBuilder(caCert, version);
            JcaContentSignerBuilder sm2SignerBuilder = getSM2SignerBuilder(caKeyPair.getPublic());
            ContentSigner signer = sm2SignerBuilder.build(caKeyPair.getPrivate());
            X509CRLHolder crlHolder = crlBuilder.build(signer);
            crlBytes = crlHolder.toASN1Structure().getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return crlBytes;
    }

    public byte[] generateECCCrlWithDeviceKeyPair(KeyPair caKeyPair, byte[] caCertBytes, int algorithmID,
                                                  String version) {
        byte[] crlBytes = null;
        try {
            X509Certificate caCert = (X509Certificate) getCertificateFromBuffer(caCertBytes);
            X509v2CRLBuilder crlBuilder = alderelX509v2CRLBuilder.genX509v2CRLBuilder(caCert, version);
            String sigAlg = javasafeengine.getAlgNameWithAlgID(algorithmID);
            ContentSigner signer = new JcaContentSignerBuilder(sigAlg).setProvider("BC").build(caKeyPair.getPrivate());
            X509CRLHolder crlHolder = crlBuilder.build(signer);
            crlBytes = crlHolder.toASN1Structure().getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return crlBytes;
    }

    public byte[] generateRSAocspWithDeviceKeyPair(KeyPair ocspKeyPair, byte[] ocspCertBytes, byte[] caCertBytes,
                                                   int signAlgorithmID, String ocspRequest) {
        byte[] ocspRespBytes = null;
        try {
            OCSPRespBuilder ocspRespBuilder = new OCSPRespBuilder();
            JSONObject requestJson = new JSONObject(ocspRequest);
            OCSPResp ocspResp = null;
            if (requestJson.has("response")) {
                BasicOCSPRespBuilder basicOCSPRespBuilder = alderelOcspBuilder.genBasicOCSPRespBuilder(ocspRequest,
                        ocspCertBytes, caCertBytes);
                String sigAlg = javasafeengine.getAlgNameWithAlgID(signAlgorithmID);
                ContentSigner signer = new JcaContentSignerBuilder(sigAlg).setProvider("BC")
                        .build(ocspKeyPair.getPrivate());
                X509CertificateHolder[] caCertList = alderelOcspBuilder.genX509CertificateHolderListFromJSON(ocspRequest);
                Date currentDate = new Date();
                BasicOCSPResp basicOCSPResp = basicOCSPRespBuilder.build(signer, caCertList, currentDate);
                ocspResp = ocspRespBuilder.build(OCSPRespBuilder.SUCCESSFUL, basicOCSPResp);
            } else {
                int status = requestJson.getInt("responseStatus");
                ocspResp = ocspRespBuilder.build(status, null);
            }

            ocspRespBytes = ocspResp.getEncoded();
        } catch (Exception e) {
            e.printStackTrace();

        }

        return ocspRespBytes;
    }

    public byte[] generateSM2ocspWithDeviceKeyPair(KeyPair ocspKeyPair, byte[] ocspCertBytes, byte[] caCertBytes,
                                                   String ocspRequest) {
        byte[] ocspRespBytes = null;
        try {
            OCSPRespBuilder ocspRespBuilder = new OCSPRespBuilder();
            JSONObject requestJson = new JSONObject(ocspRequest);
            OCSPResp ocspResp = null;
            if (requestJson.has("response")) {
                BasicOCSPRespBuilder basicOCSPRespBuilder = alderelOcspBuilder.genBasicOCSPRespBuilder(ocspRequest,
                        ocspCertBytes, caCertBytes);
                JcaContentSignerBuilder sm2SignerBuilder = getSM2SignerBuilder(ocspKeyPair.getPublic());
                ContentSigner signer = sm2SignerBuilder.build(ocspKeyPair.getPrivate());
                X509CertificateHolder[] caCertList = alderelOcspBuilder.genX509CertificateHolderListFromJSON(ocspRequest);
                Date currentDate = new Date();
                BasicOCSPResp basicOCSPResp = basicOCSPRespBuilder.build(signer, caCertList, currentDate);
                ocspResp = ocspRespBuilder.build(OCSPRespBuilder.SUCCESSFUL, basicOCSPResp);
            } else {
                int status = requestJson.getInt("responseStatus");
                ocspResp = ocspRespBuilder.build(status, null);
            }

            ocspRespBytes = ocspResp.getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ocspRespBytes;
    }

    public byte[] generateECCocspWithDeviceKeyPair(KeyPair ocspKeyPair, byte[] ocspCertBytes, byte[] caCertBytes,
                                                   int signAlgorithmID, String ocspRequest) {
        byte[] ocspRespBytes = null;
        try {
            OCSPRespBuilder ocspRespBuilder = new OCSPRespBuilder();
            JSONObject requestJson = new JSONObject(ocspRequest);
            OCSPResp ocspResp = null;
            if (requestJson.has("response")) {
                BasicOCSPRespBuilder basicOCSPRespBuilder = alderelOcspBuilder.genBasicOCSPRespBuilder(ocspRequest,
                        ocspCertBytes, caCertBytes);
                String sigAlg = javasafeengine.getAlgNameWithAlgID(signAlgorithmID);
                ContentSigner signer = new JcaContentSignerBuilder(sigAlg).setProvider("BC")
                        .build(ocspKeyPair.getPrivate());
                X509CertificateHolder[] caCertList = alderelOcspBuilder.genX509CertificateHolderListFromJSON(ocspRequest);
                Date currentDate = new Date();
                BasicOCSPResp basicOCSPResp = basicOCSPRespBuilder.build(signer, caCertList, currentDate);
                ocspResp = ocspRespBuilder.build(OCSPRespBuilder.SUCCESSFUL, basicOCSPResp);
            } else {
                int status = requestJson.getInt("responseStatus");
                ocspResp = ocspRespBuilder.build(status, null);
            }

            ocspRespBytes = ocspResp.getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ocspRespBytes;
    }

    public byte[] generateRSACrlWithDeviceKeyPairByPreviousCrlPath(KeyPair caKeyPair, byte[] caCertBytes,
                                                                   int algorithmID, String version, String previousCrlPath) {
        byte[] crlBytes = null;
        try {
            String sigAlg = javasafeengine.getAlgNameWithAlgID(algorithmID);
            ContentSigner signer = new JcaContentSignerBuilder(sigAlg).setProvider("BC").build(caKeyPair.getPrivate());

            X509v2CRLBuilder crlBuilder = alderelX509v2CRLBuilder.genX509v2CRLBuilderByFullSizeCrl(previousCrlPath,
                    (X509Certificate) getCertificateFromBuffer(caCertBytes), version);
            if (crlBuilder != null) {
                X509CRLHolder crlHolder = crlBuilder.build(signer);
                crlBytes = crlHolder.toASN1Structure().getEncoded();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return crlBytes;
    }

    public byte[] generateRSACrlWithDeviceKeyPairByHistoryCrlFolder(KeyPair caKeyPair, byte[] caCertBytes,
                                                                    int algorithmID, String version, String path) {
        byte[] crlBytes = null;
        try {
            String sigAlg = javasafeengine.getAlgNameWithAlgID(algorithmID);
            ContentSigner signer = new JcaContentSignerBuilder(sigAlg).setProvider("BC").build(caKeyPair.getPrivate());

            X509Certificate caCert = (X509Certificate) getCertificateFromBuffer(caCertBytes);
            alderelX509v2CRLBuilder x509v2CRLBuilder = new alderelX509v2CRLBuilder();
            X509v2CRLBuilder crlBuilder = x509v2CRLBuilder.genX509v2CRLBuilderByCrlList(path, caCert, version);

            if (crlBuilder != null) {
                X509CRLHolder crlHolder = crlBuilder.build(signer);
                crlBytes = crlHolder.toASN1Structure().getEncoded();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return crlBytes;
    }

    @Override
    public byte[] generateSM2CrlWithDeviceKeyPairByPreviousCrlPath(KeyPair caKeyPair, byte[] caCertBytes,
                                                                   String version, String previousCrlPath) {
        byte[] crlBytes = null;
        try {
            JcaContentSignerBuilder sm2SignerBuilder = getSM2SignerBuilder(caKeyPair.getPublic());
            ContentSigner signer = sm2SignerBuilder.build(caKeyPair.getPrivate());
            X509v2CRLBuilder crlBuilder = alderelX509v2CRLBuilder.genX509v2CRLBuilderByFullSizeCrl(previousCrlPath,
                    (X509Certificate) getCertificateFromBuffer(caCertBytes), version);
            if (crlBuilder != null) {
				alderelUtils.logger_info(logger, "build crl by datech.");
                X509CRLHolder crlHolder = crlBuilder.build(signer);
                crlBytes = crlHolder.toASN1Structure().getEncoded();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return crlBytes;
    }

    @Override
    public byte[] generateSM2CrlWithDeviceKeyPairByHistoryCrlFolder(KeyPair caKeyPair, byte[] caCertBytes,
                                                                    String version, String path) {
        byte[] crlBytes = null;
        try {
            JcaContentSignerBuilder sm2SignerBuilder = getSM2SignerBuilder(caKeyPair.getPublic());
            ContentSigner signer = sm2SignerBuilder.build(caKeyPair.getPrivate());
            X509Certificate caCert = (X509Certificate) getCertificateFromBuffer(caCertBytes);
            alderelX509v2CRLBuilder x509v2CRLBuilder = new alderelX509v2CRLBuilder();
			alderelUtils.logger_info(logger, "genX509v2CRLBuilderByCrlList start in local device.");
            X509v2CRLBuilder crlBuilder = x509v2CRLBuilder.genX509v2CRLBuilderByCrlList(path, caCert, version);
            if (crlBuilder != null) {
				alderelUtils.logger_info(logger, "build crl by local device.");
                X509CRLHolder crlHolder = crlBuilder.build(signer);
                crlBytes = crlHolder.toASN1Structure().getEncoded();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return crlBytes;
    }

    @Override
    public byte[] decodeRSAEnveloperByALDERELStandard(KeyPair rsaKeyPair, byte[] envelope, int symmAlgType) {
        byte[] quota = null;

        alderelEnvelopeStructure cmse = parseEnveloperByALDERELStandard(rsaKeyPair, envelope, symmAlgType);
        if (cmse.retCode == 0) {
            byte[] session = decryptByPrivateKey(rsaKeyPair.getPrivate(), cmse.symkeyCipher);
            if (session != null) {
                quota = doSymDecrypt(cmse.symAlgoID, cmse.cipherText, session, 0);
            }
        }
        return quota;
    }

    @Override
    public byte[] decodeRSAEnveloperByALDERELStandard(PrivateKey key, int keyAlgorithmID, byte[] envelope, int symmAlgID) {
        byte[] quota = null;
        alderelEnvelopeStructure cmse = parseEnveloperByALDERELStandard(keyAlgorithmID, envelope, symmAlgID);
        if (cmse.retCode == 0) {
            byte[] session = decryptByPrivateKey(key, cmse.symkeyCipher);
            if (session != null) {
                quota = doSymDecrypt(cmse.symAlgoID, cmse.cipherText, session, 0);
            }
        }
        return quota;
    }

    @Override
    public byte[] decodeRSAEnveloperByALDERELStandard(String prikeyb64, int keyAlgorithmID, byte[] envelope, int symmAlgID) {
        byte[] quota = null;
        System.out.println("decodeRSAEnveloperByALDERELStandard start...");
        alderelEnvelopeStructure cmse = parseEnveloperByALDERELStandard(keyAlgorithmID, envelope, symmAlgID);
        if (cmse.retCode == 0) {
            System.out.println("parseEnveloperByALDERELStandard completed.");
            byte[] prikeyBytes = b64tohex(prikeyb64);
            if(prikeyBytes == null){
            	System.out.println("param prikeyB64 is error.");
            }
            byte[] session = decryptByPrivateKeyWithSunJCE(getRSAPrivateKey(prikeyBytes), cmse.symkeyCipher);
            if (session != null) {
                System.out.println("decryptByPrivateKey completed.");
                quota = doSymDecrypt(cmse.symAlgoID, cmse.cipherText, session, 0);
                if(quota == null){
                	System.out.println("doSymDecrypt error.");
                }
            } else {
            	System.out.println("decryptByPrivateKey error.");
            }
        } else {
        	System.out.println("param parseEnveloperByALDERELStandard is error.");
        }
        return quota;
    }

    @Override
    public byte[] genrateRSAtimeStampResWithDeviceKeyPair(KeyPair timeStampKeyPair, byte[] timeStampRequest,
                                                          byte[] timeStampCertBytes, Date date, int signAlgorithmID, String tsAuthority) {

        String sigAlg = javasafeengine.getAlgNameWithAlgID(signAlgorithmID);
        byte[] responseBytes;
        try {
            TimeStampTokenGenerator tsTokenGenerator = alderelTimeStampBuilder.getAlderelRsaTsTokenGenerator(
                    new JcaSignerInfoGeneratorBuilder(
                            new JcaDigestCalculatorProviderBuilder()
                                    .setProvider("BC").build()),
                    new JcaContentSignerBuilder(sigAlg)
                            .setProvider("BC")
                            .build(timeStampKeyPair.getPrivate()),
                    timeStampCertBytes, tsAuthority);

            responseBytes = alderelTimeStampBuilder.buildAlderelRsaTsResp(tsTokenGenerator, timeStampRequest, tsAuthority,
                    date);
        } catch (Exception ex) {
            responseBytes = alderelTimeStampBuilder.genAlderelRejectedTimeStamp(ex);
        }
        return responseBytes;
    }

    @Override
    public byte[] genrateSM2timeStampResWithDeviceKeyPair(KeyPair timeStampKeyPair, byte[] timeStampRequest,
                                                          byte[] timeStampCertBytes, Date date, String tsAuthority) {

        byte[] responseBytes;
        try {
            JcaContentSignerBuilder sm2SignerBuilder = getSM2SignerBuilder(timeStampKeyPair.getPublic());
            TimeStampTokenGenerator tsTokenGenerator = alderelTimeStampBuilder.getAlderelRsaTsTokenGenerator(
                    new JcaSignerInfoGeneratorBuilder(
                            new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()),
                    sm2SignerBuilder.build(timeStampKeyPair.getPrivate()), timeStampCertBytes, tsAuthority);

            responseBytes = alderelTimeStampBuilder.buildAlderelRsaTsResp(tsTokenGenerator, timeStampRequest, tsAuthority,
                    date);
        } catch (Exception ex) {
            responseBytes = alderelTimeStampBuilder.genAlderelRejectedTimeStamp(ex);
        }

        return responseBytes;
    }

    @Override
    public byte[] doECCSignWithDeviceKeyPair(KeyPair keyPair, byte[] bookkeeping, int algID) {
        String dAlg = javasafeengine.getAlgNameWithAlgID(algID);
        return signBytesWithKey(keyPair.getPrivate(), bookkeeping, dAlg);
    }

    @Override
    public byte[] genrateECCtimeStampResWithDeviceKeyPair(KeyPair timeStampKeyPair, byte[] timeStampRequest,
                                                          byte[] timeStampCertBytes, Date date, int signAlgorithmID, String tsAuthority) {
        return null;
    }

    @Override
    public byte[] genSM2EncEnvelopedKeyBlobWithCert(byte[] x509Cert, byte[] rawkey) {
        byte[] encryptedKey = null;
        try {
            ASN1EncodableVector vector = new ASN1EncodableVector();
            ASN1EncodableVector vector2 = new ASN1EncodableVector();
            shcaSM2PrivateKey sm2PrivateKey = null;
			sm2PrivateKey = new shcaSM2PrivateKey(rawkey, 0);
            byte[] priv = sm2PrivateKey.getD_Bytes();
            byte[] pub = sm2PrivateKey.getPublicKeyBytes();
            byte[] symKey = genRandomBytes(16);
            vector2.add(new ASN1ObjectIdentifier("1.2.156.10197.1.104.1"));
            vector2.add(DERNull.INSTANCE);
            vector.add(new DERSequence(vector2));
            X509Certificate x509Certificate = (X509Certificate) getCertificateFromBuffer(x509Cert);
            PublicKey publicKey = x509Certificate.getPublicKey();
            byte[] sm2Cipher = sm2Encrypt(symKey, publicKey);
            vector.add(alderelUtils.toAns1WithSM2Cipher(sm2Cipher));
            byte[] symCipher = doSymmetricAlgoWithAlgName(
                    "SM4/ECB/NoPadding", true, symKey, priv);
            vector.add(new DERBitString(pub));
            vector.add(new DERBitString(symCipher));
            encryptedKey = ((DERSequence) new DERSequence(vector)).getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encryptedKey;
    }

    @Override
    public byte[] genRSAEncEnvelopedKeyBlobWithCert(byte[] rawKey, String in, byte[] derCert, byte[] ENC_KEY) {
        byte[] result = null;
        byte[] iv = null;
        if (in.toUpperCase().indexOf("CBC") > 0) {
            iv = genRandomBytes(8);
        }
        byte[] sessionKeyBytes = genRandomBytes(24);
        try {
            ASN1Sequence certSeq = (ASN1Sequence) ASN1Sequence
                    .fromByteArray(derCert);
            if (certSeq.size() > 2) {
                ASN1OctetString rsaPub = (ASN1OctetString) certSeq
                        .getObjectAt(2);
                byte[] rsapub = rsaPub.getOctets();
                if (rsapub != null) {
                    ASN1EncodableVector vector = new ASN1EncodableVector();
                    ASN1EncodableVector vector2 = new ASN1EncodableVector();
                    vector2.add(new ASN1ObjectIdentifier(
                            "1.2.840.113549.3.7"));
                    if (iv != null)
                        vector2.add(new DEROctetString(iv));
                    else
                        vector2.add(DERNull.INSTANCE);

                    vector.add(new DERSequence(vector2));

                    byte[] sessionKeyCipher = encryptByPublicKey(getRSAPublicKey(ENC_KEY), sessionKeyBytes);
                    vector.add(new DERBitString(sessionKeyCipher));
                    vector.add(ASN1Sequence.fromByteArray(ENC_KEY));
                    byte[] keyCipher = doSymmetricAlgoWithAlgName("DESede/CBC/PKCS5Padding", iv, true, sessionKeyBytes, rsapub);
                    vector.add(new DERBitString(keyCipher));
                    result = ((DERSequence) new DERSequence(vector))
                            .getEncoded();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
