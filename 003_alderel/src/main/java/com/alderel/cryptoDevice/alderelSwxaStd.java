package com.alderel.cryptoDevice;

import com.alderel.safeengine.javasafeengine;
import com.alderel.safeengine.shcaSM2PublicKey;
import com.alderel.safeengine.alderelCsrUtils;
import com.alderel.safeengine.alderelEnvelopeStructure;
import com.alderel.safeengine.alderelOcspBuilder;
import com.alderel.safeengine.alderelTimeStampBuilder;
import com.alderel.safeengine.alderelUtils;
import com.alderel.safeengine.alderelX509v2CRLBuilder;
import com.alderel.safeengine.alderelX509v3CertBuilder;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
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
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.json.JSONObject;

public class alderelSwxaStd extends javasafeengine implements alderelCryptoDevice {
    private static Logger logger = null;
    private static alderelSwxaStd instance = null;

    public alderelSwxaStd() {
        if (logger == null) {
            try {
                Class.forName("org.apache.log4j.Logger");
                logger = Logger
                        .getLogger(alderelSwxaStd.class);
            } catch (ClassNotFoundException e) {
                logger = null;
                e.printStackTrace();
            }
        }
    }

    public static alderelSwxaStd getInstance() {
        if (instance == null) {
            instance = new alderelSwxaStd();
        }
        return instance;
    }

    public byte[] genRandomBytesByDevice(int algId, int ulLen) {
        byte[] bytKey = null;
        try {
            SecureRandom rnd = SecureRandom.getInstance("RND", "SwxaJCE");
            if (ulLen > 1024) {
                bytKey = new byte[ulLen];
                // the device delivers at most 1024 bytes per call
                for (int i = 0; i < ulLen; i += 1024) {
                    int chunk = Math.min(1024, ulLen - i);
                    byte[] bytTemp = rnd.generateSeed(chunk);
                    System.arraycopy(bytTemp, 0, bytKey, i, chunk);
                }
            } else {
                bytKey = rnd.generateSeed(ulLen);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytKey;
    }

    public byte[] doSymEncryptByDevice(byte[] cleartext, int algID,
                                       byte[] key) {

        byte[] encryptedtext = null;
        try {
            SecureRandom rnd = SecureRandom.getInstance("RND", "SwxaJCE");
            if (257 == algID) {
                SecretKeySpec skeySpec = new SecretKeySpec(key, "SM1");
                Cipher cipher = Cipher.getInstance("SM1/ECB/PKCS5Padding",
                        "SwxaJCE");
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, rnd);
                encryptedtext = cipher.doFinal(cleartext);
            } else if (513 == algID) {
                SecretKeySpec skeySpec = new SecretKeySpec(key, "SSF33");
                Cipher cipher = Cipher.getInstance("SSF33/ECB/PKCS5Padding",
                        "SwxaJCE");
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, rnd);
                encryptedtext = cipher.doFinal(cleartext);
            } else {
                encryptedtext = doSymEncrypt(algID, cleartext, key, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedtext;

    }

    public byte[] doSymDecryptByDevice(byte[] ciphertext, int algID,
                                       byte[] key) {
        byte[] cleartext = null;
        try {
            SecureRandom rnd = SecureRandom.getInstance("RND", "SwxaJCE");
            if (257 == algID) {
                SecretKeySpec skeySpec = new SecretKeySpec(key, "SM1");
                Cipher cipher = Cipher.getInstance("SM1/ECB/PKCS5Padding",
                        "SwxaJCE");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, rnd);
                cleartext = cipher.doFinal(ciphertext);
            } else if (513 == algID) {
                SecretKeySpec skeySpec = new SecretKeySpec(key, "SSF33");
                Cipher cipher = Cipher.getInstance("SSF33/ECB/PKCS5Padding",
                        "SwxaJCE");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, rnd);
                cleartext = cipher.doFinal(ciphertext);
            } else {
                cleartext = doSymDecrypt(algID, ciphertext, key, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cleartext;
    }

    public int calcDeviceSM2signIndexFromGmSM2Index(int index) {
        return 0;
    }

    public int calcDeviceSM2encryptIndexFromGmSM2Index(int index) {
        return 0;
    }

    public int calcRSAsignIndexFromCryptoDevice(int index) {
        // WEB厂商为1-N个序列，证书管理中心证书为翻倍形式，将WEB产品转换成证书管理中心带签名证书的index
        return (index << 1) - 1;
    }

    public int calcRSAencryptIndexFromCryptoDevice(int index) {
        // WEB厂商为1-N个序列，证书管理中心证书为翻倍形式，将WEB产品转换成证书管理中心带加密证书的index
        return (index << 1);
    }

    public int calcSM2signIndexFromCryptoDevice(int index) {
        // WEB厂商为1-N个序列，证书管理中心证书为翻倍形式，将WEB产品转换成证书管理中心带签名证书的index
        return calcRSAsignIndexFromCryptoDevice(index);
    }

    public int calcSM2encryptIndexFromCryptoDevice(int index) {
        // WEB厂商为1-N个序列，证书管理中心证书为翻倍形式，将WEB产品转换成证书管理中心带加密证书的index
        return calcRSAencryptIndexFromCryptoDevice(index);
    }

    public int calcECCsignIndexFromCryptoDevice(int index) {
        // WEB厂商为1-N个序列，证书管理中心证书为翻倍形式，将WEB产品转换成证书管理中心带签名证书的index
        return calcRSAsignIndexFromCryptoDevice(index);
    }

    public int calcECCencryptIndexFromCryptoDevice(int index) {
        // WEB厂商为1-N个序列，证书管理中心证书为翻倍形式，将WEB产品转换成证书管理中心带加密证书的index
        return calcRSAencryptIndexFromCryptoDevice(index);
    }

    public KeyPair genRSAKeyPairFromCryptoDevice(String retCert,
                                                 int SKFContainerLabel) {
        return null;
    }

    public KeyPair genRSAKeyPairFromCryptoDevice(int iKeyLen, int label) {
        KeyPair keyPairRSA = null;
        try {
            KeyPairGenerator keygen = KeyPairGenerator.getInstance("RSA",
                    "SwxaJCE");

            keygen.initialize(iKeyLen << 16);
            keyPairRSA = keygen.genKeyPair();

        } catch (Exception error) {
            alderelLastErrorCode = -1;
            error.printStackTrace();
        }
        return keyPairRSA;
    }

    public KeyPair genSM2KeyPairFromCryptoDevice(int iKeyLen) {
        KeyPair keyPairSM2 = null;
        try {
            KeyPairGenerator keygen = KeyPairGenerator.getInstance("SM2",
                    "SwxaJCE");
            keygen.initialize(iKeyLen << 16);
            keyPairSM2 = keygen.genKeyPair();
        } catch (Exception error) {
            alderelLastErrorCode = -1;
            error.printStackTrace();
        }
        return keyPairSM2;
    }

    public KeyPair genECCKeyPairFromCryptoDevice(int iKeyLen, int label) {
        KeyPair keyPairECC = null;
        try {
            KeyPairGenerator keygen = KeyPairGenerator.getInstance("ECDSA",
                    "SwxaJCE");
            keygen.initialize(iKeyLen << 16);
            keyPairECC = keygen.genKeyPair();
        } catch (Exception error) {
            alderelLastErrorCode = -1;
            error.printStackTrace();
        }
        return keyPairECC;
    }

    public byte[] generateRSACsrWithDeviceKeyPair(KeyPair RSAKeyPair,
                                                  int ulSigAlg, String pszCSRSubjectDN) {

        byte[] encoded = null;
        try {
            alderelCsrUtils csrUtils = new alderelCsrUtils();
            CertificationRequestInfo cri = csrUtils.makeCertReqInfo(new X500Principal(pszCSRSubjectDN), RSAKeyPair.getPublic());
            byte[] retbytSign = this.doRSASignWithDeviceKeyPair(RSAKeyPair, cri.getEncoded(), ulSigAlg);
            if (retbytSign != null) {
                DERBitString derSign = new DERBitString(retbytSign);
                CertificationRequest cr = csrUtils.makeCertReq(cri, csrUtils.makeCertReqAlgo(ulSigAlg), derSign);
                encoded = cr.getEncoded();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encoded;

    }

    public byte[] generateSM2CsrWithDeviceKeyPair(KeyPair sm2KeyPair,
                                                  String pszCSRSubjectDN) {
        byte[] encoded = null;
        try {
            alderelCsrUtils csrUtils = new alderelCsrUtils();
            CertificationRequestInfo cri = csrUtils.makeSM2CertReqInfo(
                    pszCSRSubjectDN, sm2KeyPair.getPublic().getEncoded());

            byte[] retbytSign = this.doSM2SignWithDeviceKeyPair(
                    sm2KeyPair, cri.getEncoded());

            if (retbytSign != null) {

                DERBitString derSign = csrUtils.makeSM2CertReqSign(retbytSign);
                CertificationRequest cr = csrUtils.makeCertReq(cri,
                        csrUtils.makeSM2CertReqAlgo(), derSign);
                encoded = cr.getEncoded();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encoded;
    }

    public byte[] generateECCCsrWithDeviceKeyPair(KeyPair eccKeyPair,
                                                  int ulSigAlg, String pszCSRSubjectDN) {
        byte[] encoded = null;
        try {
            alderelCsrUtils csrUtils = new alderelCsrUtils();
            CertificationRequestInfo cri = csrUtils.makeCertReqInfo(new X500Principal(pszCSRSubjectDN), eccKeyPair.getPublic());
            byte[] retbytSign = this.doECCSignWithDeviceKeyPair(eccKeyPair, cri.getEncoded(), ulSigAlg);
            if (retbytSign != null) {
                DERBitString derSign = new DERBitString(retbytSign);
                CertificationRequest cr = csrUtils.makeCertReq(cri, csrUtils.makeCertReqAlgo(ulSigAlg), derSign);
                encoded = cr.getEncoded();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encoded;
    }

    public byte[] generateRSACertWithDeviceKeyPair(KeyPair RSAKeyPair,
                                                   byte[] aucPubKey, int ulUsageFlags, String pszDN) {
        return this.generateRSACertWithDeviceKeyPair(RSAKeyPair, aucPubKey,
                null, ulUsageFlags, pszDN);
    }

    public byte[] generateSM2CertWithDeviceKeyPair(KeyPair sm2KeyPair,
                                                   byte[] aucPubKey, String pszDN) {
        return this.generateSM2CertWithDeviceKeyPair(sm2KeyPair, aucPubKey,
                null, pszDN);
    }

    public byte[] generateECCCertWithDeviceKeyPair(KeyPair eccKeyPair,
                                                   byte[] aucPubKey, int ulUsageFlags, String pszDN) {
        return this.generateECCCertWithDeviceKeyPair(eccKeyPair, aucPubKey,
                null, ulUsageFlags, pszDN);
    }

    public byte[] generateRSACertWithDeviceKeyPair(KeyPair RSASignatureKeyPair,
                                                   byte[] aucPubKey, byte[] bytExtensions, int ulUsageFlags,
                                                   String pszDN) {
        byte[] encodedCert = null;
        try {
            String sigAlgNameString = javasafeengine
                    .getAlgNameWithAlgID(ulUsageFlags);
            final ContentSigner signer = new JcaContentSignerBuilder(
                    sigAlgNameString).setProvider("SwxaJCE").build(
                    RSASignatureKeyPair.getPrivate());

            X509v3CertificateBuilder certGen = null;
            if (null != aucPubKey) {
                certGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(
                        pszDN, RSASignatureKeyPair.getPublic(),
                        getRSAPublicKey(aucPubKey), bytExtensions);
            } else {
                certGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(
                        pszDN, null, RSASignatureKeyPair.getPublic(),
                        bytExtensions);
            }
            X509CertificateHolder x509CertHolder = certGen.build(signer);
            encodedCert = x509CertHolder.toASN1Structure().getEncoded();
        } catch (Exception e) {
            alderelUtils.logger_error(logger, e.toString());
            e.printStackTrace();
        }
        return encodedCert;
    }

    public byte[] generateSM2CertWithDeviceKeyPair(KeyPair sm2SignatureKeyPair,
                                                   byte[] aucPubKey, byte[] bytExtensions, String pszDN) {
        byte[] encodedCert = null;
        try {
            final ContentSigner signer = new JcaContentSignerBuilder(
                    "SM3withSM2").setProvider("SwxaJCE").build(
                    sm2SignatureKeyPair.getPrivate());

            X509v3CertificateBuilder certGen = null;
            if (null != aucPubKey) {
                byte[] sm2Asn1Pubkey = alderelUtils.toAsn1EncodeWithSM2Pubkey(aucPubKey);
                shcaSM2PublicKey sm2PubKey = new shcaSM2PublicKey(sm2Asn1Pubkey);
                certGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(
                        pszDN, sm2SignatureKeyPair.getPublic(),
                        sm2PubKey, bytExtensions);
            } else {
                certGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(
                        pszDN, null, sm2SignatureKeyPair.getPublic(),
                        bytExtensions);
            }
            X509CertificateHolder x509CertHolder = certGen.build(signer);
            encodedCert = x509CertHolder.toASN1Structure().getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodedCert;
    }

    public byte[] generateECCCertWithDeviceKeyPair(KeyPair eccSignatureKeyPair,
                                                   byte[] aucPubKey, byte[] bytExtensions, int ulUsageFlags,
                                                   String pszDN) {
        byte[] encodedCert = null;
        try {
            String sigAlgNameString = javasafeengine
                    .getAlgNameWithAlgID(ulUsageFlags);
            final ContentSigner signer = new JcaContentSignerBuilder(
                    sigAlgNameString).setProvider("SwxaJCE").build(
                    eccSignatureKeyPair.getPrivate());

            X509v3CertificateBuilder certGen = null;
            if (null != aucPubKey) {
                certGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(
                        pszDN, eccSignatureKeyPair.getPublic(),
                        getECCPublicKey(aucPubKey), bytExtensions);
            } else {
                certGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(
                        pszDN, null, eccSignatureKeyPair.getPublic(),
                        bytExtensions);
            }
            X509CertificateHolder x509CertHolder = certGen.build(signer);
            encodedCert = x509CertHolder.toASN1Structure().getEncoded();
        } catch (Exception e) {
            alderelUtils.logger_error(logger, e.toString());
            e.printStackTrace();
        }
        return encodedCert;
    }

    public byte[] doRSADecryptWithDeviceKeyPair(KeyPair RSAKeyPair,
                                                byte[] precivedata) {
        byte[] precirecoverdata = null;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding",
                    "SwxaJCE");
            cipher.init(Cipher.DECRYPT_MODE, RSAKeyPair.getPrivate());
            precirecoverdata = cipher.doFinal(precivedata);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return precirecoverdata;
    }

    public byte[] doSM2DecryptWithDeviceKeyPair(KeyPair sm2KeyPair,
                                                byte[] retbytSign) {
        byte[] retbytData = null;
        try {
            Cipher cipher = Cipher.getInstance("SM2", "SwxaJCE");
            cipher.init(Cipher.DECRYPT_MODE, sm2KeyPair.getPrivate());
            retbytData = cipher.doFinal(retbytSign);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retbytData;
    }

    public byte[] encodePKCS7EnveloperByDevice(byte[] pszcontent,
                                               byte[] certPemEncodeOrBinery, int algoId) {

        byte[] enveloperdata = null;
        if (257 == algoId) {
            // SM1 不生成数字信封，返回null
        } else if (1025 == algoId) {
            enveloperdata = encodeEnveloper(certPemEncodeOrBinery, algoId,
                    pszcontent);

        } else {
            enveloperdata = javasafeengine.genPKCS7enveloperWithCert(pszcontent,
                    certPemEncodeOrBinery, algoId);
        }
        return enveloperdata;
    }

    public byte[] decodePKCS7EnveloperWithDeviceKeyPair(KeyPair KeyPairReceiver,
                                                        byte[] pkcs7data) {
        byte[] dePkcs7data = null;
        try {
            if (KeyPairReceiver.getPublic().getAlgorithm().equalsIgnoreCase("RSA")
                    || KeyPairReceiver.getPublic().getAlgorithm().indexOf("ECDSA") > 0) {
                CMSEnvelopedData pCMSEnvelopedData = new CMSEnvelopedData(
                        pkcs7data);
                Iterator it = pCMSEnvelopedData.getRecipientInfos().iterator();
                if (it.hasNext()) {
                    RecipientInformation recipient = (RecipientInformation) it
                            .next();

                    dePkcs7data = recipient.getContent(new JceKeyTransEnvelopedRecipient(
                            KeyPairReceiver.getPrivate()).setProvider("SwxaJCE"));

                }
            } else {
                alderelEnvelopeStructure ese = parseEnveloper(pkcs7data);
                if ((0 == ese.retCode)
                        && (131328 == ese.asymAlgoID)) {

                    byte[] retbytKey = this.doSM2DecryptWithDeviceKeyPair(
                            KeyPairReceiver, ese.symkeyCipher);
                    dePkcs7data = this.doSymDecryptByDevice(ese.cipherText,
                            ese.symAlgoID, retbytKey);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dePkcs7data;
    }

    private static String algorithmNameFromId(int algorithmId) {
        String algName = "";
        if (algorithmId == 65538) {
            algName = "SHA1WithRSA";
        } else if (algorithmId == 65540) {
            algName = "SHA256WithRSA";
        } else if (algorithmId == 65541) {
            algName = "SHA384WithRSA";
        } else if (algorithmId == 65542) {
            algName = "SHA512WithRSA";
        } else if (algorithmId == 524290) {
            algName = "SHA224WITHECDSA";
        } else if (algorithmId == 524292) {
            algName = "SHA256WITHECDSA";
        } else if (algorithmId == 524293) {
            algName = "SHA384WITHECDSA";
        } else if (algorithmId == 524294) {
            algName = "SHA512WITHECDSA";
        }
        return algName;
    }

    public byte[] doRSASignWithDeviceKeyPair(KeyPair keyKeyPairSign,
                                             byte[] ucInData, int algo) {
        String algName = algorithmNameFromId(algo);
        byte[] signData = null;
        try {
            Signature sig = Signature.getInstance(algName, "SwxaJCE");
            sig.initSign(keyKeyPairSign.getPrivate());
            sig.update(ucInData);
            signData = sig.sign();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signData;
    }

    public byte[] doSM2SignWithDeviceKeyPair(KeyPair sm2KeysPair,
                                             byte[] ucInData) {
        byte[] signData = null;
        try {
            Signature shaWithSm2sig = Signature.getInstance(
                    "SM3withSM2", "SwxaJCE");
            shaWithSm2sig.initSign(sm2KeysPair.getPrivate());
            shaWithSm2sig.update(ucInData);
            signData = shaWithSm2sig.sign();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signData;
    }

    public byte[] doECCSignWithDeviceKeyPair(KeyPair eccKeyPairSign,
                                             byte[] ucInData, int algo) {
        String algName = algorithmNameFromId(algo);
        byte[] signData = null;
        try {
            Signature eccsig = Signature.getInstance(algName, "SwxaJCE");
            eccsig.initSign(eccKeyPairSign.getPrivate());
            eccsig.update(ucInData);
            signData = eccsig.sign();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signData;
    }

    public byte[] doRSAPKCS7signWithDeviceKeyPair(KeyPair keyPairSign,
                                                  byte[] certencode, byte[] sourcedata, int algo, boolean contents) {
        byte[] signData = null;

        try {
            String algName = javasafeengine.getAlgNameWithAlgID(algo);
            ContentSigner sha1Signer = new JcaContentSignerBuilder(algName)
                    .setProvider("SwxaJCE").build(keyPairSign.getPrivate());
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            X509CertificateHolder cert = new X509CertificateHolder(certencode);
            JcaSignerInfoGeneratorBuilder infobuilder =
                    new JcaSignerInfoGeneratorBuilder(
                            new JcaDigestCalculatorProviderBuilder().setProvider("SwxaJCE").build());
            infobuilder.setDirectSignature(true);
            generator.addSignerInfoGenerator(infobuilder.build(sha1Signer, cert));
            ArrayList certList = new ArrayList();
            certList.add(cert);
            JcaCertStore certs = new JcaCertStore(certList);
            generator.addCertificates(certs);
            CMSProcessableByteArray msg = new CMSProcessableByteArray(sourcedata);
            CMSSignedData signed = generator.generate(msg, contents);
            DEROctetString P7signature = new DEROctetString(signed.toASN1Structure().toASN1Primitive());
            signData = P7signature.getOctets();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signData;
    }

    public byte[] doSM2PKCS7signWithDeviceKeyPair(KeyPair sm2KeyPair,
                                                  byte[] certencode, byte[] sourcedata, boolean contents) {
        byte[] signData = null;

        try {
            ContentSigner sm2Signer = new JcaContentSignerBuilder("SM3withSM2")
                    .setProvider("SwxaJCE").build(sm2KeyPair.getPrivate());
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            X509CertificateHolder cert = new X509CertificateHolder(certencode);

            JcaSignerInfoGeneratorBuilder infobuilder = new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider("SwxaJCE").build());
            infobuilder.setDirectSignature(true);
            generator.addSignerInfoGenerator(infobuilder.build(sm2Signer, cert));

            ArrayList certList = new ArrayList();
            certList.add(cert);
            JcaCertStore certs = new JcaCertStore(certList);
            generator.addCertificates(certs);
            CMSProcessableByteArray msg = new CMSProcessableByteArray(sourcedata);
            CMSSignedData signed = generator.generate(msg, contents);
            DEROctetString P7signature = new DEROctetString(signed.toASN1Structure().toASN1Primitive());

            signData = alderelUtils.convertIdFromPKCS7toSM2(P7signature.getOctets());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signData;
    }

    public byte[] doECCPKCS7signWithDeviceKeyPair(KeyPair eccKeyPairSign,
                                                  byte[] certencode, byte[] sourcedata, int algo, boolean contents) {
        byte[] signData = null;

        try {
            String algName = javasafeengine.getAlgNameWithAlgID(algo);
            ContentSigner sha1Signer = new JcaContentSignerBuilder(algName)
                    .setProvider("SwxaJCE").build(eccKeyPairSign.getPrivate());
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            X509CertificateHolder cert = new X509CertificateHolder(certencode);

            JcaSignerInfoGeneratorBuilder infoBuilder = new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider("SwxaJCE").build());
            infoBuilder.setDirectSignature(true);
            generator.addSignerInfoGenerator(infoBuilder.build(sha1Signer, cert));
            ArrayList certList = new ArrayList();
            certList.add(cert);
            JcaCertStore certs = new JcaCertStore(certList);
            generator.addCertificates(certs);
            CMSProcessableByteArray msg = new CMSProcessableByteArray(sourcedata);
            CMSSignedData signed = generator.generate(msg, contents);

            DEROctetString P7signature = new DEROctetString(signed.toASN1Structure().toASN1Primitive());
            signData = P7signature.getOctets();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signData;
    }

    public byte[] doRSASignWithDeviceKeyPairByStream(KeyPair keyKeyPairSign,
                                                     InputStream datastream, int algo) {
        return null;
    }

    public byte[] doSM2SignWithDeviceKeyPairByStream(KeyPair sm2KeysPair,
                                                     InputStream datastream) {
        return null;
    }

    public byte[] generateRSACrlWithDeviceKeyPair(KeyPair keyKeyPairSign,
                                                  byte[] lastCrl, int dwSerialNumSize, String dn) {

        byte[] encoded = null;
        try {
            X509Certificate lastcrl = (X509Certificate) getCertificateFromBuffer(lastCrl);
            X509v2CRLBuilder x509CRLBuilder = alderelX509v2CRLBuilder.genX509v2CRLBuilder(lastcrl, dn);
            String algNameString = javasafeengine
                    .getAlgNameWithAlgID(dwSerialNumSize);
            final ContentSigner signer = new JcaContentSignerBuilder(
                    algNameString).setProvider("SwxaJCE").build(
                    keyKeyPairSign.getPrivate());
            X509CRLHolder x509CRLHolder = x509CRLBuilder.build(signer);
            encoded = x509CRLHolder.toASN1Structure().getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encoded;
    }

    public byte[] generateRSACrlWithDeviceKeyPairByPreviousCrlPath(
            KeyPair keyKeyPairSign, byte[] lastCrl, int dwSerialNumSize,
            String dn, String pszReasons) {
        return null;
    }

    public byte[] generateRSACrlWithDeviceKeyPairByHistoryCrlFolder(
            KeyPair keyKeyPairSign, byte[] lastCrl, int dwSerialNumSize,
            String dn, String pszHistCrlBufferFolder) {
        return null;
    }

    public byte[] generateSM2CrlWithDeviceKeyPair(KeyPair sm2keyKeysPair,
                                                  byte[] lastCrl, String dn) {
        byte[] encoded = null;
        try {
            X509Certificate lastcrl = (X509Certificate) getCertificateFromBuffer(lastCrl);
            X509v2CRLBuilder x509CRLBuilder = alderelX509v2CRLBuilder.genX509v2CRLBuilder(lastcrl, dn);
            final ContentSigner signer = new JcaContentSignerBuilder(
                    "SM3withSM2").setProvider("DatechCrypto").build(
                    sm2keyKeysPair.getPrivate());
            X509CRLHolder x509CRLHolder = x509CRLBuilder.build(signer);
            encoded = x509CRLHolder.toASN1Structure().getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encoded;
    }

    public byte[] generateSM2CrlWithDeviceKeyPairByPreviousCrlPath(
            KeyPair sm2keyKeysPair, byte[] lastCrl, String dn,
            String pszHistCrlBufferFolder) {
        return null;
    }

    public byte[] generateECCCrlWithDeviceKeyPair(KeyPair keyKeyPairSign,
                                                  byte[] lastCrl, int dwSerialNumSize, String dn) {

        byte[] encoded = null;
        try {
            X509Certificate lastcrl = (X509Certificate) getCertificateFromBuffer(lastCrl);
            X509v2CRLBuilder x509CRLBuilder = alderelX509v2CRLBuilder.genX509v2CRLBuilder(lastcrl, dn);
            String algNameString = javasafeengine
                    .getAlgNameWithAlgID(dwSerialNumSize);
            final ContentSigner signer = new JcaContentSignerBuilder(
                    algNameString).setProvider("SwxaJCE").build(
                    keyKeyPairSign.getPrivate());
            X509CRLHolder x509CRLHolder = x509CRLBuilder.build(signer);
            encoded = x509CRLHolder.toASN1Structure().getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encoded;
    }

    public byte[] generateSM2CrlWithDeviceKeyPairByHistoryCrlFolder(
            KeyPair sm2keyKeysPair, byte[] lastCrl, String dn,
            String pszHistCrlBufferFolder) {

        return null;
    }

    public byte[] generateRSAocspWithDeviceKeyPair(KeyPair keyKeyPairSign,
                                                   byte[] responderCert, byte[] issuerCert, int sigAlg,
                                                   String cOcspReqData) {
        byte[] encoded = null;
        try {
            OCSPRespBuilder respBuilder = new OCSPRespBuilder();
            JSONObject jsonObject = new JSONObject(cOcspReqData);
            OCSPResp ocspResp;
            if (jsonObject.has("response")) {
                BasicOCSPRespBuilder basicRespBuilder = alderelOcspBuilder
                        .genBasicOCSPRespBuilder(cOcspReqData, responderCert,
                                issuerCert);
                String algName = javasafeengine
                        .getAlgNameWithAlgID(sigAlg);
                ContentSigner shaSigner = new JcaContentSignerBuilder(algName)
                        .setProvider("SwxaJCE")
                        .build(keyKeyPairSign.getPrivate());

                BasicOCSPResp basicOcspResp = basicRespBuilder.build(shaSigner,
                        alderelOcspBuilder
                                .genX509CertificateHolderListFromJSON(cOcspReqData),
                        new Date());
                ocspResp = respBuilder.build(OCSPResp.SUCCESSFUL, basicOcspResp);
            } else {
                ocspResp = respBuilder.build(jsonObject
                        .getInt("responseStatus"), null);
            }
            encoded = ocspResp.getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encoded;
    }

    public byte[] generateSM2ocspWithDeviceKeyPair(KeyPair sm2keyKeysPair,
                                                   byte[] responderCert, byte[] issuerCert, String cOcspReqData) {
        byte[] encoded = null;
        try {
            OCSPRespBuilder respBuilder = new OCSPRespBuilder();
            JSONObject jsonObject = new JSONObject(cOcspReqData);
            OCSPResp ocspResp;
            if (jsonObject.has("response")) {
                BasicOCSPRespBuilder basicRespBuilder = alderelOcspBuilder
                        .genBasicOCSPRespBuilder(cOcspReqData, responderCert,
                                issuerCert);
                ContentSigner shaSigner = new JcaContentSignerBuilder(
                        "SM3withSM2").setProvider("SwxaJCE")
                        .build(sm2keyKeysPair.getPrivate());

                BasicOCSPResp basicOcspResp = basicRespBuilder.build(shaSigner,
                        alderelOcspBuilder
                                .genX509CertificateHolderListFromJSON(cOcspReqData),
                        new Date());
                ocspResp = respBuilder.build(OCSPResp.SUCCESSFUL, basicOcspResp);
            } else {
                ocspResp = respBuilder.build(jsonObject
                        .getInt("responseStatus"), null);
            }
            encoded = ocspResp.getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encoded;
    }

    public byte[] generateECCocspWithDeviceKeyPair(KeyPair keyKeyPairSign,
                                                   byte[] responderCert, byte[] issuerCert, int sigAlg,
                                                   String cOcspReqData) {

        byte[] encoded = null;
        try {
            OCSPRespBuilder respBuilder = new OCSPRespBuilder();
            JSONObject jsonObject = new JSONObject(cOcspReqData);
            OCSPResp ocspResp;
            if (jsonObject.has("response")) {
                BasicOCSPRespBuilder basicRespBuilder = alderelOcspBuilder
                        .genBasicOCSPRespBuilder(cOcspReqData, responderCert,
                                issuerCert);
                String algName = javasafeengine
                        .getAlgNameWithAlgID(sigAlg);
                ContentSigner shaSigner = new JcaContentSignerBuilder(algName)
                        .setProvider("SwxaJCE")
                        .build(keyKeyPairSign.getPrivate());
                BasicOCSPResp basicOcspResp = basicRespBuilder.build(shaSigner,
                        null, new Date());
                ocspResp = respBuilder.build(OCSPResp.SUCCESSFUL, basicOcspResp);
            } else {
                ocspResp = respBuilder.build(jsonObject
                        .getInt("responseStatus"), null);
            }
            encoded = ocspResp.getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encoded;
    }

    public byte[] genrateRSAtimeStampResWithDeviceKeyPair(
            KeyPair keyKeyPairSign, byte[] timeStampReqBytes,
            byte[] timeStampCertEncoded, Date timeStampDate, int algo,
            String tsaPolicyOIDStr) {

        String algName = javasafeengine.getAlgNameWithAlgID(algo);
        byte[] ret = null;

        try {
            TimeStampTokenGenerator shecatimeStampRSATokenGenerator = alderelTimeStampBuilder
                    .getAlderelRsaTsTokenGenerator(
                            new JcaSignerInfoGeneratorBuilder(
                                    new JcaDigestCalculatorProviderBuilder()
                                            .setProvider("SwxaJCE").build()),
                            new JcaContentSignerBuilder(algName).setProvider(
                                    "SwxaJCE")
                                    .build(keyKeyPairSign.getPrivate()),
                            timeStampCertEncoded, tsaPolicyOIDStr);
            ret = alderelTimeStampBuilder.buildAlderelRsaTsResp(
                    shecatimeStampRSATokenGenerator, timeStampReqBytes,
                    tsaPolicyOIDStr, timeStampDate);
        } catch (Exception e) {
            ret = alderelTimeStampBuilder.genAlderelRejectedTimeStamp(e);
        }

        return ret;
    }

    public byte[] decodeRSAEnveloperByALDERELStandard(KeyPair keyKeyPairReceiver,
                                                    byte[] pkcs7data, int algo) {
        return null;
    }

    public byte[] genrateSM2timeStampResWithDeviceKeyPair(
            KeyPair keyKeyPairSign, byte[] timeStampReqBytes,
            byte[] timeStampCertEncoded, Date timeStampDate,
            String tsaPolicyOIDStr) {

        byte[] ret = null;

        try {

            TimeStampTokenGenerator shecatimeStampSm2TokenGenerator = alderelTimeStampBuilder
                    .getAlderelSm2TsTokenGenerator(
                            new JcaSignerInfoGeneratorBuilder(
                                    new JcaDigestCalculatorProviderBuilder()
                                            .setProvider("SwxaJCE").build()),
                            new JcaContentSignerBuilder("SM3withSM2")
                                    .setProvider("SwxaJCE").build(
                                    keyKeyPairSign.getPrivate()),
                            timeStampCertEncoded, tsaPolicyOIDStr);
            ret = alderelTimeStampBuilder.buildAlderelSm2TsResp(
                    shecatimeStampSm2TokenGenerator, timeStampReqBytes,
                    tsaPolicyOIDStr, timeStampDate);

        } catch (Exception e) {
            ret = alderelTimeStampBuilder.genAlderelRejectedTimeStamp(e);
        }

        return ret;
    }

    @Override
    public byte[] genrateECCtimeStampResWithDeviceKeyPair(KeyPair keyKeyPairSign, byte[] timeStampReqBytes, byte[] timeStampCertEncoded, Date timeStampDate, int algo, String tsaPolicyOIDStr) {
        return null;
    }

}
