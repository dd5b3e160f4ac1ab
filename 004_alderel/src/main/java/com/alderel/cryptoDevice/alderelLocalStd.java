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
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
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
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jcajce.spec.SM2ParameterSpec;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.Store;
import org.json.JSONObject;

public class alderelLocalStd extends javasafeengine implements alderelCryptoDevice {
    private static alderelLocalStd myProvider = null;

    public static final String K_NAME_PRIKEY = "prikey";
    public static final String K_NAME_PUBKEY = "pubkey";
    public static final String K_NAME_CERT = "cert";
    static Logger logger4this = null;

	public alderelLocalStd(){
        if(logger4this == null){
            try
            {
                Class.forName("org.apache.log4j.Logger");
                logger4this = Logger.getLogger(alderelLocalStd.class);
            }
            catch (ClassNotFoundException e)
            {
                logger4this = null;
                e.printStackTrace();
            }
        }
	}

    public static alderelLocalStd getInstance(){
        if(myProvider == null)
            myProvider = new alderelLocalStd();
        return myProvider;
    }

    public int calcDeviceSM2signIndexFromGmSM2Index(int gmSM2Index){
        return 0;
    }

    public int  calcDeviceSM2encryptIndexFromGmSM2Index(int gmSM2Index){
        return 0;
    }

    public int calcRSAsignIndexFromCryptoDevice(int cfgIdx){
        return 0;
    }

    public int calcRSAencryptIndexFromCryptoDevice(int cfgIdx){
        return 0;
    }

    public int calcSM2signIndexFromCryptoDevice(int cfgIdx){
        return 0;
    }

    public int calcSM2encryptIndexFromCryptoDevice(int cfgIdx){
        return 0;
    }

    public int calcECCsignIndexFromCryptoDevice(int cfgIdx){
        return 0;
    }

    public int calcECCencryptIndexFromCryptoDevice(int cfgIdx){
        return 0;
    }

    public static KeyPair genSM2KeyPairWithGM(byte[] bPrikey, byte[] bPubkey){
        KeyPair kr = null;
        BCECPublicKey pub = genSM2PublicKeyWithGM(bPubkey);
        BCECPrivateKey pri = genSM2PrivateKeyWithGM(bPrikey, bPubkey);

        kr = new KeyPair(pub, pri);
        return kr;
    }

    public static Map<String, String> exportRSAKeyPair(KeyPair kp){
        Map<String, String> omap = null;
        byte[] privk = kp.getPrivate().getEncoded();
        byte[] pk = kp.getPublic().getEncoded();

        omap = new HashMap<String, String>();
        omap.put(alderelLocalStd.K_NAME_PRIKEY, javasafeengine.hex2b64(privk));
        omap.put(alderelLocalStd.K_NAME_PUBKEY, javasafeengine.hex2b64(pk));
        return omap;
    }

    public byte[] generatePFX(KeyPair kp, byte[] bCert, String pwd){
        byte[] bPFX = null;
        ByteArrayOutputStream bOut = null;

        try{
            KeyStore oKeyStoreToken = KeyStore.getInstance("PKCS12");
            oKeyStoreToken.load(null, pwd.toCharArray());

            Certificate oCert = javasafeengine.getCertificateFromBuffer(bCert);
            Certificate[] oCertChianList = new Certificate[1];
            oCertChianList[0] = oCert;

            oKeyStoreToken.setKeyEntry("", kp.getPrivate(), pwd.toCharArray(), oCertChianList);
            bOut = new ByteArrayOutputStream();
            oKeyStoreToken.store(bOut, pwd.toCharArray());

            bPFX = bOut.toByteArray();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            if(bOut != null){
                try{
                    bOut.close();
                }
                catch(IOException e){
                    e.printStackTrace();
                }
            }
        }


        return bPFX;
    }

    public byte[] generatePFX(Map<String, String> map_kp, byte[] bCert, String pwd){
        byte[] bPFX = null;
        KeyPair myKR = null;
        X509Certificate oCert = (X509Certificate)javasafeengine.getCertificateFromBuffer(bCert);
        if(!"SM3withSM2".equalsIgnoreCase(oCert.getSigAlgName())){
            myKR = this.getRSAKeyPairFromKeyMap(map_kp);
        }
        else{
            myKR = this.getSM2KeyPairFromKeyMap(map_kp);
        }
        if(myKR != null)
            bPFX = this.generatePFX(myKR, bCert, pwd);
        return bPFX;
    }

    public Map<String, String> exportSM2KeyPairFromPFX(byte[] bPFX, String sPwd){
        Map<String, String> omap = null;

        try{
            PKCS12PfxPdu oPFX = new PKCS12PfxPdu(bPFX);
            alderelUtils.logger_info(alderelLocalStd.logger4this, javasafeengine.hex2b64(oPFX.getEncoded()));
        }
        catch(IOException e){
            e.printStackTrace();
        }
        return omap;
    }

    public Map<String, String> exportRSAKeyPairFromPFX(byte[] bPFX, String sPwd){
        Map<String, String> omap = null;
        KeyStore oKeyStoreToken = null;

        try{
            oKeyStoreToken = KeyStore.getInstance("PKCS12");
            ByteArrayInputStream in_steam = new ByteArrayInputStream(bPFX);
            oKeyStoreToken.load(in_steam, sPwd.toCharArray());
            in_steam.close();

            Enumeration<String> oAliases = oKeyStoreToken.aliases();
            String myAliases = oAliases.nextElement();

            PrivateKey prikey = (PrivateKey)oKeyStoreToken.getKey(myAliases, sPwd.toCharArray());
            PublicKey pubkey = (PublicKey)oKeyStoreToken.getCertificate(myAliases).getPublicKey();

            byte[] privk = prikey.getEncoded();
            byte[] pk = pubkey.getEncoded();

            omap = new HashMap<String, String>();
            omap.put(alderelLocalStd.K_NAME_PRIKEY, javasafeengine.hex2b64(privk));
            omap.put(alderelLocalStd.K_NAME_PUBKEY, javasafeengine.hex2b64(pk));
            omap.put(alderelLocalStd.K_NAME_CERT, javasafeengine.hex2b64(oKeyStoreToken.getCertificate(myAliases).getEncoded()));
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return omap;
    }


    public static Map<String, String> exportSM2KeyPair(KeyPair kp){
        Map<String, String> omap = null;
        byte[] privk = javasafeengine.getSM2PrivateKeyBuffer(kp);
        byte[] pk = javasafeengine.getSM2PublicKeyBuffer(kp);

        omap = new HashMap<String, String>();
        omap.put(alderelLocalStd.K_NAME_PRIKEY, javasafeengine.hex2b64(privk));
        omap.put(alderelLocalStd.K_NAME_PUBKEY, javasafeengine.hex2b64(pk));

        return omap;
    }


    public static Map<String, byte[]> exportKeyWithSM2KeyPair(KeyPair kp){
        Map<String, byte[]> omap = null;

        omap = new HashMap<String, byte[]>();
        BCECPrivateKey pri = (BCECPrivateKey)kp.getPrivate();
        BCECPublicKey pub = (BCECPublicKey)kp.getPublic();

        byte[] bPrikey = pri.getD().toByteArray();
        byte[] bPubkey = pub.getQ().getEncoded(false);

        omap.put(alderelLocalStd.K_NAME_PRIKEY, bPrikey);
        omap.put(alderelLocalStd.K_NAME_PUBKEY, bPubkey);
        return omap;
    }

    public KeyPair getRSAKeyPairFromKeyMap(Map<String, String> kp){
        String sPrikey = kp.get(alderelLocalStd.K_NAME_PRIKEY);
        String sPubkey = kp.get(alderelLocalStd.K_NAME_PUBKEY);

        PrivateKey objPrikey = (PrivateKey)javasafeengine.getRSAPrivateKey(javasafeengine.b64tohex(sPrikey));
        PublicKey objPubkey = (PublicKey)javasafeengine.getRSAPublicKey(javasafeengine.b64tohex(sPubkey));
        return new KeyPair(objPubkey, objPrikey);
    }

    public static KeyPair getRSAKeyPair(byte[] bPrikey, byte[] bPubkey){
        PrivateKey objPrikey = (PrivateKey)javasafeengine.getRSAPrivateKey(bPrikey);
        PublicKey objPubkey = (PublicKey)javasafeengine.getRSAPublicKey(bPubkey);
        return new KeyPair(objPubkey, objPrikey);
    }

    public KeyPair getSM2KeyPairFromKeyMap(Map<String, String> kp){
        String sPrikey = kp.get(alderelLocalStd.K_NAME_PRIKEY);
        String sPubkey = kp.get(alderelLocalStd.K_NAME_PUBKEY);

        PrivateKey objPrikey = (PrivateKey)getSM2PrivateKey(javasafeengine.b64tohex(sPrikey));
        PublicKey objPubkey = (PublicKey)getSM2PublicKey(javasafeengine.b64tohex(sPubkey));
        return new KeyPair(objPubkey, objPrikey);
    }

    private JcaContentSignerBuilder makeContentSignerBuilder(PublicKey issPub) throws Exception {
        JcaContentSignerBuilder contentSignerBuilder ;

        if (issPub.getAlgorithm().equals("EC") || issPub.getAlgorithm().equals("ECC")){
            contentSignerBuilder = new JcaContentSignerBuilder("SM3withSM2");

            contentSignerBuilder.setProvider("BC");
        }else{
            throw new Exception("Unsupported PublicKey Algorithm:" + issPub.getAlgorithm());
        }

        return contentSignerBuilder;
    }

	public KeyPair genRSAKeyPairFromCryptoDevice(int keyIdx, int moduleLen){
        return keyIdx == 0 ? generateRSAKeyPair(moduleLen) : null;
	}

    public KeyPair genSM2KeyPairFromCryptoDevice(int keyIdx){
        return keyIdx == 0 ? generateSM2KeyPair() : null;
    }

    public KeyPair genECCKeyPairFromCryptoDevice(int keyIdx, int moduleLen){
        return keyIdx == 0 ? generateECCKeyPair(moduleLen) : null;
    }

    public byte[] genRandomBytesByDevice(int keyIdx, int len){
        return keyIdx == 0 ? genRandomBytes(len) : null;
    }

    public byte[] doSymEncryptByDevice(byte[] raw, int symAlgID, byte[] symKey){
        return doSymEncrypt(symAlgID, raw, symKey, 0);
    }

    public byte[] doSymDecryptByDevice(byte[] raw, int symAlgID, byte[] symKey){
        return doSymDecrypt(symAlgID, raw, symKey, 0);
    }

	public byte[] doRSADecryptWithDeviceKeyPair(KeyPair kr, byte[] bCipher){
        return decryptByPrivateKey(kr.getPrivate(), bCipher);
	}

    public byte[] doSM2DecryptWithDeviceKeyPair(KeyPair kr, byte[] bCipher){
        byte[] bC1C3C2 = alderelUtils.toAsn1DecodeWithSM2Cipher(bCipher);
        return sm2Decrypt(bC1C3C2, kr.getPrivate());
    }

	public byte[] encodePKCS7EnveloperByDevice(byte[] bCert, byte[] raw, int symAlgID){
        byte[] o = null;
        if(257 == symAlgID){
            // no envelope is produced for algorithm 257
        }
        else if(1025 == symAlgID){
            o = encodeEnveloper(raw, symAlgID, bCert);
        }
        else{
            o = javasafeengine.genPKCS7enveloperWithCert(bCert, raw, symAlgID);
        }
		return o;
	}

    public byte[] decodePKCS7EnveloperWithDeviceKeyPair(KeyPair kr, byte[] bCipher){
        byte[] oDec = null;
        try{
            if(kr.getPublic().getAlgorithm().equalsIgnoreCase("RSA") ||
                    kr.getPublic().getAlgorithm().indexOf("ECDSA") > 0){
                CMSEnvelopedData env = new CMSEnvelopedData(bCipher);
                Iterator<RecipientInformation> it = env.getRecipientInfos().iterator();
                RecipientInformation recipient;
                if(it.hasNext()) {
                    recipient = it.next();
                    oDec = recipient.getContent(new JceKeyTransEnvelopedRecipient(kr.getPrivate()).setProvider("BC"));
                }
            }
            else{
                alderelEnvelopeStructure envInfo = parseEnveloper(bCipher);
                if(envInfo.retCode == 0 && envInfo.asymAlgoID == 131328){
                    byte[] asn1Sm2Cipher = envInfo.symkeyCipher;
                    if(asn1Sm2Cipher != null){
                        byte[] bSymCipher = alderelUtils.toAsn1DecodeWithSM2Cipher(asn1Sm2Cipher);
                        byte[] bSymkey = sm2Decrypt(bSymCipher, kr.getPrivate());
                        if(bSymkey != null){
                            oDec = doSymDecrypt(envInfo.symAlgoID, envInfo.cipherText, bSymkey, 0);
                        }
                    }
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return oDec;
    }

	public byte[] doRSAPKCS7signWithDeviceKeyPair(KeyPair kr, byte[] bSignCert, byte[] raw, int algID, boolean isAttach){
        byte[] oRet = null;
        try{
            String algName = javasafeengine.getAlgNameWithAlgID(algID);
            ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("BC").build(kr.getPrivate());
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            X509CertificateHolder oSignCert = new X509CertificateHolder(bSignCert);
            JcaSignerInfoGeneratorBuilder myBuilder = new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider("BC").build());
            myBuilder.setDirectSignature(true);

            gen.addSignerInfoGenerator(myBuilder.build(sigGen, oSignCert));

            List<X509CertificateHolder> certList = new ArrayList<X509CertificateHolder>();
            certList.add(oSignCert);
            Store<?> certs = new JcaCertStore(certList);
            gen.addCertificates(certs);

            CMSTypedData msg = new CMSProcessableByteArray(raw);
            CMSSignedData oSignData = gen.generate(msg, isAttach);

            DEROctetString oSeq = new DEROctetString(oSignData.toASN1Structure().toASN1Primitive());
            oRet = oSeq.getOctets();
        }
        catch(Exception e){
            e.printStackTrace();
        }
		return oRet;
	}

    public byte[] doRSATimeStampOfPKCS7signWithDeviceKeyPair(KeyPair kr, byte[] bSignCert, int algID, byte[] bTsOfALDEREL){
        byte[] oRet = null;
        try{
            String algName = javasafeengine.getAlgNameWithAlgID(algID);
            ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("BC").build(kr.getPrivate());
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            X509CertificateHolder oSignCert = new X509CertificateHolder(bSignCert);
            JcaSignerInfoGeneratorBuilder myBuilder = new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider("BC").build());
            gen.addSignerInfoGenerator(myBuilder.build(sigGen, oSignCert));

            List<X509CertificateHolder> certList = new ArrayList<X509CertificateHolder>();
            certList.add(oSignCert);
            Store<?> certs = new JcaCertStore(certList);
            gen.addCertificates(certs);

            byte[] raw = null;
            ASN1Sequence ori_ts_seq = (ASN1Sequence)ASN1Sequence.fromByteArray(bTsOfALDEREL);
            ASN1Sequence ori_p7 = (ASN1Sequence)ori_ts_seq.getObjectAt(1);
            CMSSignedData oriSignData = new CMSSignedData(ori_p7.getEncoded());
            raw = (byte[])oriSignData.getSignedContent().getContent();

            CMSTypedData msg = new CMSProcessableByteArray(raw);
            CMSSignedData oSignData = gen.generate(msg, true);

            DEROctetString oSeq = new DEROctetString(oSignData.toASN1Structure().toASN1Primitive());
            oRet = oSeq.getOctets();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return oRet;
    }

    public byte[] doRSAPKCS7sign4KSWithDeviceKeyPair(KeyPair kr, byte[] bSignCert, byte[] raw, int algID, boolean isAttach){
        byte[] oRv = null;
        byte[] tP7 = doRSAPKCS7signWithDeviceKeyPair(kr, bSignCert, raw, algID, isAttach);
        if(tP7 != null){
            oRv = alderelUtils.changeSignerInfoEncryptDigestAlgID("", "1.2.840.113549.1.1.1", tP7);
        }
        return oRv;
    }

    public byte[] doSM2PKCS7sign4KSWithDeviceKeyPair(KeyPair kr, byte[] bSignCert, byte[] raw, boolean isAttach){
        byte[] oRv = null;
        byte[] tP7 = doSM2PKCS7signWithDeviceKeyPair(kr, bSignCert, raw, isAttach);
        if(tP7 != null){
            oRv = alderelUtils.changeSignerInfoEncryptDigestAlgID("", "1.2.156.10197.1.301.1", tP7);
        }

        return oRv;
    }

	public byte[] doSM2PKCS7signWithDeviceKeyPair(KeyPair kr, byte[] bSignCert, byte[] raw, boolean isAttach){
        byte[] oRet = null;
        try{
            JcaContentSignerBuilder contentSignerBuilder = makeContentSignerBuilder(kr.getPublic());
            ContentSigner sigGen = contentSignerBuilder.build(kr.getPrivate());

            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            X509CertificateHolder oSignCert = new X509CertificateHolder(bSignCert);
            JcaSignerInfoGeneratorBuilder myBuilder = new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider("BC").build());
            myBuilder.setDirectSignature(true);


            gen.addSignerInfoGenerator(myBuilder.build(sigGen, oSignCert));

            List<X509CertificateHolder> certList = new ArrayList<X509CertificateHolder>();
            certList.add(oSignCert);
            Store<?> certs = new JcaCertStore(certList);
            gen.addCertificates(certs);

            CMSTypedData msg = new CMSProcessableByteArray(raw);
            CMSSignedData oSignData = gen.generate(msg, isAttach);
            DEROctetString oSeq = new DEROctetString(oSignData.toASN1Structure().toASN1Primitive());
            oRet = alderelUtils.convertIdFromPKCS7toSM2(oSeq.getOctets());
        }
        catch(Exception e){
            e.printStackTrace();
        }
		return oRet;
	}

    public byte[] doECCPKCS7signWithDeviceKeyPair(KeyPair kr, byte[] bSignCert, byte[] raw, int algID, boolean isAttach){
        byte[] oRet = null;
        try{
            String algName = javasafeengine.getAlgNameWithAlgID(algID);
            ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("BC").build(kr.getPrivate());
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            X509CertificateHolder oSignCert = new X509CertificateHolder(bSignCert);
            JcaSignerInfoGeneratorBuilder myBuilder = new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider("BC").build());
            myBuilder.setDirectSignature(true);

            gen.addSignerInfoGenerator(myBuilder.build(sigGen, oSignCert));

            List<X509CertificateHolder> certList = new ArrayList<X509CertificateHolder>();
            certList.add(oSignCert);
            Store<?> certs = new JcaCertStore(certList);
            gen.addCertificates(certs);

            CMSTypedData msg = new CMSProcessableByteArray(raw);
            CMSSignedData oSignData = gen.generate(msg, isAttach);

            DEROctetString oSeq = new DEROctetString(oSignData.toASN1Structure().toASN1Primitive());
            oRet = oSeq.getOctets();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return oRet;
    }

    public byte[] doRSASignWithDeviceKeyPair(KeyPair kr, byte[] raw, int hashAlgID){
        return signWithRSAPrivateKey(kr.getPrivate(), raw, javasafeengine.getAlgNameWithAlgID(hashAlgID));
    }

    public byte[] doSM2SignWithDeviceKeyPair(KeyPair kr, byte[] raw){
        return signWithSM2PrivateKey(kr.getPrivate(), raw);
    }

	public byte[] generateRSACertWithDeviceKeyPair(KeyPair kp4signer, byte[] bSubjectPublickey, int algID, String sJsonCtx){
		return generateRSACertWithDeviceKeyPair(kp4signer, bSubjectPublickey, null, algID, sJsonCtx);
	}

    public byte[] generateSM2CertWithDeviceKeyPair(KeyPair kp4signer, byte[] bSubjectPublickey, String sJsonCtx){
        return generateSM2CertWithDeviceKeyPair(kp4signer, bSubjectPublickey, null, sJsonCtx);
    }

    public byte[] generateECCCertWithDeviceKeyPair(KeyPair kp4signer, byte[] bSubjectPublickey, int algID, String sJsonCtx){
        return generateECCCertWithDeviceKeyPair(kp4signer, bSubjectPublickey, null, algID, sJsonCtx);
    }


	public byte[] generateRSACertWithDeviceKeyPair(KeyPair kp4signer, byte[] bSubjectPublickey, byte[] bIssuerCert, int algID, String sJsonCtx){
		byte[] bCert = null;
		try{
			PrivateKey issuerPrikey = kp4signer.getPrivate();
			PublicKey issuerPubkey = kp4signer.getPublic();
			PublicKey subjectPubkey = null;

            if(bSubjectPublickey == null){
                subjectPubkey = kp4signer.getPublic();
            }
            else{
                subjectPubkey = javasafeengine.getRSAPublicKey(bSubjectPublickey);
            }
			X509v3CertificateBuilder v3CertGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(sJsonCtx, issuerPubkey, subjectPubkey, bIssuerCert);

			String algName = javasafeengine.getAlgNameWithAlgID(algID);
			ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("BC").build(issuerPrikey);

			X509CertificateHolder  holder = v3CertGen.build(sigGen);

			bCert = holder.toASN1Structure().getEncoded();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return bCert;
	}

    public byte[] generateSM2CertWithDeviceKeyPair(KeyPair kp4signer, byte[] bSubjectPublickey, byte[] bIssuerCert, String sJsonCtx){
        byte[] bCert = null;
        try{
            PublicKey subjectPubkey = null;
            if(bSubjectPublickey == null){
                byte[] bSM2pubkey = javasafeengine.getSM2PublicKey(kp4signer.getPublic());
                byte[] bASN1pubkey = alderelUtils.toAsn1EncodeWithSM2Pubkey(bSM2pubkey);
                shcaSM2PublicKey pubInfo = new shcaSM2PublicKey(bASN1pubkey);
                subjectPubkey = pubInfo;
            }
            else{
                byte[] bASN1pubkey = alderelUtils.toAsn1EncodeWithSM2Pubkey(bSubjectPublickey);
                shcaSM2PublicKey pubInfo = new shcaSM2PublicKey(bASN1pubkey);

                subjectPubkey = pubInfo;
            }
            PrivateKey issuerPrikey = kp4signer.getPrivate();
            PublicKey issuerPubkey = kp4signer.getPublic();

            X509v3CertificateBuilder v3CertGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(sJsonCtx, issuerPubkey, subjectPubkey, bIssuerCert);

            JcaContentSignerBuilder contentSignerBuilder = makeContentSignerBuilder(issuerPubkey);
            ContentSigner sigGen = contentSignerBuilder.build(issuerPrikey);

            X509CertificateHolder  holder = v3CertGen.build(sigGen);

            bCert = holder.toASN1Structure().getEncoded();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return bCert;
    }
    public byte[] generateECCCertWithDeviceKeyPair(KeyPair kp4signer, byte[] bSubjectPublickey, byte[] bIssuerCert, int algID, String sJsonCtx){
        byte[] bCert = null;
        try{
            PublicKey subjectPubkey = null;
            PrivateKey issuerPrikey = kp4signer.getPrivate();
            PublicKey issuerPubkey = kp4signer.getPublic();
            if(bSubjectPublickey == null){
                subjectPubkey = kp4signer.getPublic();
            }
            else{
                subjectPubkey = getECCPublicKey(bSubjectPublickey);
            }
            X509v3CertificateBuilder v3CertGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(sJsonCtx, issuerPubkey, subjectPubkey, bIssuerCert);

            String algName = javasafeengine.getAlgNameWithAlgID(algID);
            JcaContentSignerBuilder contentSignerBuilder = new JcaContentSignerBuilder(algName);
            contentSignerBuilder.setProvider("BC") ;

            ContentSigner sigGen = contentSignerBuilder.build(issuerPrikey);
            X509CertificateHolder  holder = v3CertGen.build(sigGen);

            bCert = holder.toASN1Structure().getEncoded();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return bCert;
    }

    private byte[] signWithECCPrivateKey(PrivateKey priKey, byte[] bData, String sAlg){
        byte[] bSign = null;
        Signature oSig = null;
        Provider oProvider = null;
        try{
            oProvider = Security.getProvider("BC");
            oSig = Signature.getInstance(sAlg, oProvider);
            oSig.initSign(priKey);
            oSig.update(bData);
            bSign = oSig.sign();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return bSign;
    }

    private byte[] signWithRSAPrivateKey(PrivateKey priKey, byte[] bData, String sAlg){
        byte[] bSign = null;
        Signature oSig = null;
        Provider oProvider = null;
        try{
            oProvider = Security.getProvider("BC");
            oSig = Signature.getInstance(sAlg, oProvider);
            oSig.initSign(priKey);
            oSig.update(bData);
            bSign = oSig.sign();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return bSign;
    }

    public byte[] signWithRSAPrivateKey(byte[] bPrikey, byte[] bData, String sAlg){
        return signWithRSAPrivateKey(javasafeengine.getRSAPrivateKey(bPrikey), bData, sAlg);
    }

    public byte[] signWithSM2PrivateKey(PrivateKey sm2Prikey, byte[] msg){
        byte[] bSign = null;
        try {
            SM2ParameterSpec parameterSpec = new SM2ParameterSpec("1234567812345678".getBytes()); // 用户ID
            Signature signer = Signature.getInstance("SM3withSM2", "BC");
            signer.setParameter(parameterSpec);
            signer.initSign(sm2Prikey, new SecureRandom());
            signer.update(msg, 0, msg.length);
            bSign = signer.sign();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return bSign;
    }

    public byte[] doRSASignWithDeviceKeyPairByStream(KeyPair kr, InputStream inStream, int signAlgID){
		Signature oSig = null;
		Provider oProvider = null;
        byte[] bSign = null;

		try{
			oProvider = Security.getProvider("BC");
			oSig = Signature.getInstance(javasafeengine.getAlgNameWithAlgID(signAlgID), oProvider);
			oSig.initSign(kr.getPrivate());

			byte[] data = new byte[1024 * 1024];
            int len = 0;
			while((len = inStream.read(data)) != -1) {
                oSig.update(data, 0, len);
            }

			bSign = oSig.sign();
		}
		catch(Exception e){
			e.printStackTrace();
		}
        return bSign;
	}

    public byte[] doSM2SignWithDeviceKeyPairByStream(KeyPair kr, InputStream inStream){
        byte[] bSign = null;
        try{
            SM2ParameterSpec parameterSpec = new SM2ParameterSpec("1234567812345678".getBytes()); // 用户ID
            Signature signer = Signature.getInstance("SM3withSM2", "BC");
            signer.setParameter(parameterSpec);
            signer.initSign(kr.getPrivate(), new SecureRandom());

            byte[] data = new byte[1024 * 1024];
            int len = 0;
            while((len = inStream.read(data)) != -1) {
                signer.update(data, 0, len);
            }

            bSign = signer.sign();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return bSign;
    }

	public byte[] generateRSACsrWithDeviceKeyPair(KeyPair kp4signer, int algID, String sDN){
		byte[] oRet = null;
        try{
            alderelCsrUtils myUtils = new alderelCsrUtils();
            X500Principal subjectName = new X500Principal(sDN);
            CertificationRequestInfo reqInfo = myUtils.makeCertReqInfo(subjectName, kp4signer.getPublic());	
            byte[] bRaw = reqInfo.getEncoded();
            String sAlgID = javasafeengine.getAlgNameWithAlgID(algID);
            byte[] bSign = signWithRSAPrivateKey(kp4signer.getPrivate(), bRaw, sAlgID);
            if(bSign != null){
                DERBitString sign = new DERBitString(bSign);

                AlgorithmIdentifier algo = myUtils.makeCertReqAlgo(algID);
                CertificationRequest req = myUtils.makeCertReq(reqInfo, algo, sign);
                oRet = req.getEncoded();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return oRet;
    }

    public byte[] generateSM2CsrWithDeviceKeyPair(KeyPair kp4signer, String sDN){
        byte[] oRet = null;
        try {
            alderelCsrUtils myUtils = new alderelCsrUtils();
            byte[] bPubkey = javasafeengine.getSM2PublicKey(kp4signer.getPublic());
            byte[] bPubkey_asn1 = alderelUtils.toAsn1EncodeWithSM2Pubkey(bPubkey);

            CertificationRequestInfo reqInfo = myUtils.makeSM2CertReqInfo(sDN, bPubkey_asn1);
            byte[] bRaw = reqInfo.getEncoded();

            byte[] bSign = signWithSM2PrivateKey(kp4signer.getPrivate(), bRaw);
            if (bSign != null) {
                DERBitString sign = myUtils.makeSM2CertReqSign(bSign);
                AlgorithmIdentifier algo = myUtils.makeSM2CertReqAlgo();
                CertificationRequest req = myUtils.makeCertReq(reqInfo, algo, sign);
                oRet = req.getEncoded();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return oRet;
    }

    public byte[] generateECCCsrWithDeviceKeyPair(KeyPair kp4signer, int algID, String sDN){
        byte[] oRet = null;
        try{
            alderelCsrUtils myUtils = new alderelCsrUtils();
            X500Principal subjectName = new X500Principal(sDN);
            CertificationRequestInfo reqInfo = myUtils.makeCertReqInfo(subjectName, kp4signer.getPublic());
            byte[] bRaw = reqInfo.getEncoded();

            String sAlgID = javasafeengine.getAlgNameWithAlgID(algID);
            byte[] bSign = signWithECCPrivateKey(kp4signer.getPrivate(), bRaw, sAlgID);
            if(bSign != null){
                DERBitString sign = new DERBitString(bSign);

                AlgorithmIdentifier algo = myUtils.makeCertReqAlgo(algID);
                CertificationRequest req = myUtils.makeCertReq(reqInfo, algo, sign);
                
                oRet = req.getEncoded();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return oRet;
    }

	public byte[] generateRSACrlWithDeviceKeyPair(KeyPair kp4signer, byte[] bCA, int algID, String sJsonCtx){
		byte[] bCrl = null;
		try{
			X509Certificate oCA =(X509Certificate)javasafeengine.getCertificateFromBuffer(bCA);
			X509v2CRLBuilder v2CrlGen = alderelX509v2CRLBuilder.genX509v2CRLBuilder(oCA, sJsonCtx);
			String algName = javasafeengine.getAlgNameWithAlgID(algID);
			ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("BC").build(kp4signer.getPrivate());
			X509CRLHolder  holder = v2CrlGen.build(sigGen);
			bCrl = holder.toASN1Structure().getEncoded();

		}
		catch(Exception e){
			e.printStackTrace();
		}
		return bCrl;
	}

    public byte[] generateSM2CrlWithDeviceKeyPair(KeyPair kp4signer, byte[] bCA, String sJsonCtx){
        byte[] bCrl = null;
        try{
            X509Certificate oCA =(X509Certificate)javasafeengine.getCertificateFromBuffer(bCA);
            X509v2CRLBuilder v2CrlGen = alderelX509v2CRLBuilder.genX509v2CRLBuilder(oCA, sJsonCtx);

            JcaContentSignerBuilder contentSignerBuilder = makeContentSignerBuilder(kp4signer.getPublic());
            ContentSigner sigGen = contentSignerBuilder.build(kp4signer.getPrivate());
            X509CRLHolder  holder = v2CrlGen.build(sigGen);
            bCrl = holder.toASN1Structure().getEncoded();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return bCrl;
    }
    public byte[] generateECCCrlWithDeviceKeyPair(KeyPair kp4signer, byte[] bCA, int algID, String sJsonCtx){
        byte[] bCrl = null;
        try{
            X509Certificate oCA =(X509Certificate)javasafeengine.getCertificateFromBuffer(bCA);
            X509v2CRLBuilder v2CrlGen = alderelX509v2CRLBuilder.genX509v2CRLBuilder(oCA, sJsonCtx);

            String algName = javasafeengine.getAlgNameWithAlgID(algID);
            ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("BC").build(kp4signer.getPrivate());
            X509CRLHolder  holder = v2CrlGen.build(sigGen);
            bCrl = holder.toASN1Structure().getEncoded();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return bCrl;
    }

	public byte[] generateRSAocspWithDeviceKeyPair(KeyPair kp4signer, byte[] bIssuerCert, byte[] bOCSPreq, int algID, String sJsonCtx){
		byte[] bOCSPres = null;
		try{
			OCSPRespBuilder oResBuiler = new OCSPRespBuilder();
			JSONObject inJSON = new JSONObject(sJsonCtx);
			OCSPResp o = null; 

			if(inJSON.has("response")){
				BasicOCSPRespBuilder oOCSPres_builder = alderelOcspBuilder.genBasicOCSPRespBuilder(sJsonCtx, bIssuerCert, bOCSPreq);
				String algName = javasafeengine.getAlgNameWithAlgID(algID);
				ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("BC").build(kp4signer.getPrivate());
				BasicOCSPResp oBasicRes = oOCSPres_builder.build(sigGen, alderelOcspBuilder.genX509CertificateHolderListFromJSON(sJsonCtx), new Date());
				o = oResBuiler.build(OCSPRespBuilder.SUCCESSFUL, oBasicRes);
			}
			else{
				o = oResBuiler.build(inJSON.getInt("responseStatus"), null);
			}
			bOCSPres = o.getEncoded();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return bOCSPres;
	}

    public byte[] generateSM2ocspWithDeviceKeyPair(KeyPair kp4signer, byte[] bIssuerCert, byte[] bOCSPreq, String sJsonCtx){
        byte[] bOCSPres = null;
        try{
            OCSPRespBuilder oResBuiler = new OCSPRespBuilder();
            JSONObject inJSON = new JSONObject(sJsonCtx);
            OCSPResp o = null;

            if(inJSON.has("response")){
                BasicOCSPRespBuilder oOCSPres_builder = alderelOcspBuilder.genBasicOCSPRespBuilder(sJsonCtx, bIssuerCert, bOCSPreq);

                JcaContentSignerBuilder contentSignerBuilder = makeContentSignerBuilder(kp4signer.getPublic());
                ContentSigner sigGen = contentSignerBuilder.build(kp4signer.getPrivate());
                BasicOCSPResp oBasicRes = oOCSPres_builder.build(sigGen, alderelOcspBuilder.genX509CertificateHolderListFromJSON(sJsonCtx), new Date());
                o = oResBuiler.build(OCSPRespBuilder.SUCCESSFUL, oBasicRes);
            }
            else{
                o = oResBuiler.build(inJSON.getInt("responseStatus"), null);
            }
            bOCSPres = o.getEncoded();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return bOCSPres;
    }
    public byte[] generateECCocspWithDeviceKeyPair(KeyPair kp4signer, byte[] bIssuerCert, byte[] bOCSPreq, int algID, String sJsonCtx){
        byte[] bOCSPres = null;
        try{
            OCSPRespBuilder oResBuiler = new OCSPRespBuilder();
            JSONObject inJSON = new JSONObject(sJsonCtx);
            OCSPResp o = null;

            if(inJSON.has("response")){
                BasicOCSPRespBuilder oOCSPres_builder = alderelOcspBuilder.genBasicOCSPRespBuilder(sJsonCtx, bIssuerCert, bOCSPreq);
                String algName = javasafeengine.getAlgNameWithAlgID(algID);
                ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("BC").build(kp4signer.getPrivate());
                BasicOCSPResp oBasicRes = oOCSPres_builder.build(sigGen, alderelOcspBuilder.genX509CertificateHolderListFromJSON(sJsonCtx), new Date());
                o = oResBuiler.build(OCSPRespBuilder.SUCCESSFUL, oBasicRes);
            }
            else{
                o = oResBuiler.build(inJSON.getInt("responseStatus"), null);
            }
            bOCSPres = o.getEncoded();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return bOCSPres;
    }
    public byte[] generateRSACrlWithDeviceKeyPairByPreviousCrlPath(KeyPair kp4signer, byte[] bCA, int algID, String sJsonCtx, String preCrlPath){
        byte[] bCrl = null;
        X509v2CRLBuilder v2CrlGen = null;
        try {
            String algName = javasafeengine.getAlgNameWithAlgID(algID);
            ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("BC").build(kp4signer.getPrivate());
            X509Certificate caIssuer = (X509Certificate) getCertificateFromBuffer(bCA);
            v2CrlGen = alderelX509v2CRLBuilder.genX509v2CRLBuilderByFullSizeCrl(preCrlPath, caIssuer, sJsonCtx);

            if(v2CrlGen != null){
                X509CRLHolder holder = v2CrlGen.build(sigGen);
                bCrl = holder.toASN1Structure().getEncoded();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return bCrl;
    }

    public  byte[] generateRSACrlWithDeviceKeyPairByHistoryCrlFolder(KeyPair kp4signer, byte[] bCA, int algID, String sJsonCtx, String hisCrlFolder){
        byte[] bCrl = null;
        X509v2CRLBuilder v2CrlGen = null;
        try {
            String algName = javasafeengine.getAlgNameWithAlgID(algID);
            ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("BC").build(kp4signer.getPrivate());
            X509Certificate caIssuer = (X509Certificate) getCertificateFromBuffer(bCA);

            alderelX509v2CRLBuilder genCrlObj = new alderelX509v2CRLBuilder();
            v2CrlGen = genCrlObj.genX509v2CRLBuilderByCrlList(hisCrlFolder, caIssuer, sJsonCtx);

            if(v2CrlGen != null){
                X509CRLHolder holder = v2CrlGen.build(sigGen);
                bCrl = holder.toASN1Structure().getEncoded();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return bCrl;
    }

    public byte[] generateSM2CrlWithDeviceKeyPairByPreviousCrlPath(KeyPair kp4signer, byte[] bCA, String sJsonCtx, String preCrlPath){
        byte[] bCrl = null;
        X509v2CRLBuilder v2CrlGen = null;
        try {
            JcaContentSignerBuilder contentSignerBuilder = makeContentSignerBuilder(kp4signer.getPublic());
            ContentSigner sigGen = contentSignerBuilder.build(kp4signer.getPrivate());
            X509Certificate caIssuer = (X509Certificate) getCertificateFromBuffer(bCA);

            v2CrlGen = alderelX509v2CRLBuilder.genX509v2CRLBuilderByFullSizeCrl(preCrlPath, caIssuer, sJsonCtx);
            if(v2CrlGen != null){
                alderelUtils.logger_info(logger4this, "build crl by datech.");
                X509CRLHolder holder = v2CrlGen.build(sigGen);
                bCrl = holder.toASN1Structure().getEncoded();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return bCrl;
    }

    public  byte[] generateSM2CrlWithDeviceKeyPairByHistoryCrlFolder(KeyPair kp4signer, byte[] bCA, String sJsonCtx, String hisCrlFolder){
        byte[] bCrl = null;
        X509v2CRLBuilder v2CrlGen = null;
        try {
            JcaContentSignerBuilder contentSignerBuilder = makeContentSignerBuilder(kp4signer.getPublic());
            ContentSigner sigGen = contentSignerBuilder.build(kp4signer.getPrivate());
            X509Certificate caIssuer = (X509Certificate) getCertificateFromBuffer(bCA);

            alderelX509v2CRLBuilder genCrlObj = new alderelX509v2CRLBuilder();
            alderelUtils.logger_info(logger4this, "genX509v2CRLBuilderByCrlList start in local device.");
            v2CrlGen = genCrlObj.genX509v2CRLBuilderByCrlList(hisCrlFolder, caIssuer, sJsonCtx);

            if(v2CrlGen != null){
                alderelUtils.logger_info(logger4this, "build crl by local device.");
                X509CRLHolder holder = v2CrlGen.build(sigGen);
                bCrl = holder.toASN1Structure().getEncoded();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return bCrl;
    }

    public byte[] decodeRSAEnveloperByALDERELStandard(KeyPair kp4enc, byte[] bEnv, int symAlgID) {
        byte[] bDec = null;
        alderelEnvelopeStructure envInfo = parseEnveloperByALDERELStandard(kp4enc, bEnv, symAlgID);
        if (envInfo.retCode == 0) {
            byte[] bSymkey = decryptByPrivateKey(kp4enc.getPrivate(), envInfo.symkeyCipher);
            if (bSymkey != null) {
                bDec = doSymDecrypt(envInfo.symAlgoID, envInfo.cipherText, bSymkey, 0);
            }
        }
        return bDec;
    }

    public byte[] decodeRSAEnveloperByALDERELStandard(PrivateKey prikey, int moudleBytesLen, byte[] bEnv, int symAlgID) {
        byte[] bDec = null;

        alderelEnvelopeStructure envInfo = parseEnveloperByALDERELStandard(moudleBytesLen, bEnv, symAlgID);
        if (envInfo.retCode == 0) {
            byte[] bSymkey = decryptByPrivateKey(prikey, envInfo.symkeyCipher);
            if (bSymkey != null) {
                bDec = doSymDecrypt(envInfo.symAlgoID, envInfo.cipherText, bSymkey, 0);
            }
        }
        return bDec;
    }

    public byte[] decodeRSAEnveloperByALDERELStandard(String prikeyB64, int moudleBytesLen, byte[] bEnv, int symAlgID) {
        byte[] bDec = null;

        System.out.println("decodeRSAEnveloperByALDERELStandard start...");
        alderelEnvelopeStructure envInfo = parseEnveloperByALDERELStandard(moudleBytesLen, bEnv, symAlgID);
        if (envInfo.retCode == 0) {
            System.out.println("parseEnveloperByALDERELStandard completed.");
            byte[] bPrikey = javasafeengine.b64tohex(prikeyB64);
            if(bPrikey == null)
                System.out.println("param prikeyB64 is error.");

            byte[] bSymkey = decryptByPrivateKeyWithSunJCE(javasafeengine.getRSAPrivateKey(bPrikey), envInfo.symkeyCipher);

            if (bSymkey != null) {
                System.out.println("decryptByPrivateKey completed.");
                bDec = doSymDecrypt(envInfo.symAlgoID, envInfo.cipherText, bSymkey, 0);
                if(bDec == null){
                    System.out.println("doSymDecrypt error.");
                }
            }
            else{
                System.out.println("decryptByPrivateKey error.");
            }
        }
        else{
            System.out.println("param parseEnveloperByALDERELStandard is error.");
        }
        return bDec;
    }

    public byte[] genrateRSAtimeStampResWithDeviceKeyPair(KeyPair kp4signer, byte[] bTsReq, byte[] bCertOfSigner, Date genDate, int algID, String sJsonCtx){
        byte[] o = null;

        String algName = javasafeengine.getAlgNameWithAlgID(algID);
        try {
            DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
            JcaSignerInfoGeneratorBuilder infoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(dcp);
            ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("BC").build(kp4signer.getPrivate());
            TimeStampTokenGenerator tsTokenGen = alderelTimeStampBuilder.getAlderelRsaTsTokenGenerator(infoGeneratorBuilder, sigGen, bCertOfSigner, sJsonCtx);
            o = alderelTimeStampBuilder.buildAlderelRsaTsResp(tsTokenGen, bTsReq, sJsonCtx, genDate);
        }
        catch(Exception e){
            o = alderelTimeStampBuilder.genAlderelRejectedTimeStamp(e);
        }
        return o;
    }

    public byte[] genrateSM2timeStampResWithDeviceKeyPair(KeyPair kp4signer, byte[] bTsReq, byte[] bCertOfSigner, Date genDate, String sJsonCtx){
        byte[] oTS = null;
        try {
            DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
            JcaSignerInfoGeneratorBuilder infoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(dcp);
            JcaContentSignerBuilder contentSignerBuilder = makeContentSignerBuilder(kp4signer.getPublic());
            ContentSigner sigGen = contentSignerBuilder.build(kp4signer.getPrivate());
            TimeStampTokenGenerator tsTokenGen = alderelTimeStampBuilder.getAlderelSm2TsTokenGenerator(infoGeneratorBuilder, sigGen, bCertOfSigner, sJsonCtx);
            oTS = alderelTimeStampBuilder.buildAlderelSm2TsResp(tsTokenGen, bTsReq, sJsonCtx, genDate);
        }
        catch(Exception e){
            oTS = alderelTimeStampBuilder.genAlderelRejectedTimeStamp(e);
        }
        return oTS;
    }

    public byte[] doECCSignWithDeviceKeyPair(KeyPair kr, byte[] raw, int signAlgID){
        String sAlgID = javasafeengine.getAlgNameWithAlgID(signAlgID);
        return signWithECCPrivateKey(kr.getPrivate(), raw, sAlgID);
    }

    public byte[] genrateECCtimeStampResWithDeviceKeyPair(KeyPair kp4signer, byte[] bTsReq, byte[] bCertOfSigner, Date genDate, int algID, String sJsonCtx){
        return null;
    }

    public byte[] genSM2EncEnvelopedKeyBlobWithCert(byte[] bCert, byte[] sm2Prikey){
        byte[] o = null;
        try{
            ASN1EncodableVector sm2EnvBlob = new ASN1EncodableVector();
            ASN1EncodableVector sm2EnvBlob_alg = new ASN1EncodableVector();

            byte[] bSM2pri = null;
            byte[] bSM2pub = null;
            byte[] bRnd = null;

            shcaSM2PrivateKey sm2_pri = new shcaSM2PrivateKey(sm2Prikey, 0);

            bSM2pri = sm2_pri.getD_Bytes();
            bSM2pub = sm2_pri.getPublicKeyBytes();
            bRnd = genRandomBytes(16);

            sm2EnvBlob_alg.add(new ASN1ObjectIdentifier("1.2.156.10197.1.104.1"));
            sm2EnvBlob_alg.add(DERNull.INSTANCE);
            sm2EnvBlob.add(new DERSequence(sm2EnvBlob_alg));

            X509Certificate oX509Cert = (X509Certificate)javasafeengine.getCertificateFromBuffer(bCert);
            PublicKey certPubkey = oX509Cert.getPublicKey();
            sm2EnvBlob.add(alderelUtils.toAns1WithSM2Cipher(javasafeengine.sm2Encrypt(bRnd, certPubkey)));

            byte[] bSM2priCipher = javasafeengine.doSymmetricAlgoWithAlgName("SM4/ECB/NoPadding", true, bRnd, bSM2pri);
            sm2EnvBlob.add(new DERBitString(bSM2pub));
            sm2EnvBlob.add(new DERBitString(bSM2priCipher));

            o = new DERSequence(sm2EnvBlob).getEncoded();

        }
        catch (Exception e){
            e.printStackTrace();
        }
        return o;
    }


    public  byte[] genRSAEncEnvelopedKeyBlobWithCert(byte[] bCert, String algName, byte[] rsaPrikey, byte[] rsaPubkey){
        byte[] o = null;
        byte[] bIV = null;
        byte[] bRnd = null;

        bIV = algName.toUpperCase().indexOf("CBC") > 0 ? genRandomBytes(8) : null;
        bRnd = algName.toUpperCase().indexOf("DESEDE") >= 0 ? genRandomBytes(24) : genRandomBytes(16);

        try{
            byte[] bPrikey = null;
            ASN1Sequence specSeq = (ASN1Sequence)ASN1Sequence.fromByteArray(rsaPrikey);
            if(specSeq.size() > 2){
                ASN1OctetString rsa_prikey = (ASN1OctetString)specSeq.getObjectAt(2);
                bPrikey = rsa_prikey.getOctets();

                if(bPrikey != null){
                    ASN1EncodableVector sm2EnvBlob = new ASN1EncodableVector();
                    ASN1EncodableVector sm2EnvBlob_alg = new ASN1EncodableVector();

                    if(algName.toUpperCase().indexOf("DESEDE") >= 0){
                        sm2EnvBlob_alg.add(new ASN1ObjectIdentifier("1.2.840.113549.3.7"));
                    }else{
                        sm2EnvBlob_alg.add(new ASN1ObjectIdentifier("1.2.156.10197.1.104.1"));
                    }

                    if(bIV != null){
                        sm2EnvBlob_alg.add(new DEROctetString(bIV));
                    }else{
                        sm2EnvBlob_alg.add(DERNull.INSTANCE);
                    }
                    sm2EnvBlob.add(new DERSequence(sm2EnvBlob_alg));

                    byte[] bSymkeyCipher = javasafeengine.encryptByPublicKey(javasafeengine.getPublicKeyWithCert(bCert), bRnd);
                    sm2EnvBlob.add(new DERBitString(bSymkeyCipher));

                    sm2EnvBlob.add(ASN1Sequence.fromByteArray(rsaPubkey));

                    byte[] c = doSymmetricAlgoWithAlgName(algName, bIV, true, bRnd, bPrikey);

                    sm2EnvBlob.add(new DERBitString(c));

                    o = new DERSequence(sm2EnvBlob).getEncoded();
                }

            }

        }
        catch (Exception e){
            e.printStackTrace();
        }
        return o;
    }

    public static byte[] rebuildSignerInfoWithKeyPair(KeyPair kr4signer, String srcAlg, String dstAlg, byte[] asn1){
        byte[] o = null;

        try{
            ASN1EncodableVector newP7 = new ASN1EncodableVector();
            ASN1Sequence p7seq = null;

            p7seq = (ASN1Sequence)ASN1Sequence.fromByteArray(asn1);

            newP7.add(p7seq.getObjectAt(0));

            ASN1TaggedObject a1 = (ASN1TaggedObject)p7seq.getObjectAt(1);
            ASN1Sequence p7ctx = (ASN1Sequence)ASN1Sequence.fromByteArray(a1.getObject().getEncoded());

            ASN1EncodableVector newP7ctx = new ASN1EncodableVector();
            for(int i = 0; i < p7ctx.size(); i++){
                if(i == (p7ctx.size() - 1)){
                    ASN1EncodableVector v = new ASN1EncodableVector();
                    ASN1Set oriSet = (ASN1Set)p7ctx.getObjectAt(i);
                    ASN1Sequence lSeq = (ASN1Sequence)(oriSet.getObjectAt(oriSet.size() - 1));

                    ASN1EncodableVector v_seq = new ASN1EncodableVector();
                    v_seq.add(lSeq.getObjectAt(0));
                    v_seq.add(lSeq.getObjectAt(1));
                    v_seq.add(lSeq.getObjectAt(2));

                    DERTaggedObject obj_attr = (DERTaggedObject)lSeq.getObjectAt(3);

                    v_seq.add(lSeq.getObjectAt(4));
                    v_seq.add(lSeq.getObjectAt(5));

                    v.add(new DERSequence(v_seq));

                    newP7ctx.add(new DERSet(v));
                }
                else{
                    newP7ctx.add(p7ctx.getObjectAt(i));
                }
            }

            newP7.add(new DERTaggedObject(true, 0, new DERSequence(newP7ctx)));

            o = new DERSequence(newP7).getEncoded();
        }
        catch(IOException e){
            e.printStackTrace();
        }
        return o;
    }
}
