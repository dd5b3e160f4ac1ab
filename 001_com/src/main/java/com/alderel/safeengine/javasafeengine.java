package com.alderel.safeengine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class javasafeengine {
	private int m_verifyTimeout;
	private String local_url;

	public javasafeengine() {
		m_verifyTimeout = 5000;
	}

	private static final Map jseMap = new Hashtable();

	public static javasafeengine getInstance() {
		if (jseMap.isEmpty()) {
			javasafeengine jse = new javasafeengine();
			jseMap.put("javasafeengine", jse);
			return jse;
		} else {
			javasafeengine jseMap = (javasafeengine) javasafeengine.jseMap
					.get("javasafeengine");
			return jseMap;
		}

	}

	private void printErr(String sInfo, Exception e) {
		String sErr = null;
		if (sInfo != null)
			sErr = sInfo;

		System.err.println(sErr);
		if (e != null)
			e.printStackTrace();
		System.out.println();
	}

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

	public String base64Encode(byte[] in) {
		BASE64Encoder oB64 = new BASE64Encoder();
		String sRet = oB64.encode(in);

		if (sRet == null) {
			printErr("base64Encode error.", null);
		}
		return sRet;
	}

	public byte[] base64Decode(String in) {
		BASE64Decoder oB64 = new BASE64Decoder();
		byte[] bRet = (byte[]) null;

		try {
			bRet = oB64.decodeBuffer(in);
		} catch (Exception e) {
			printErr("base64Decode error:", e);
		}
		return bRet;
	}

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

	public Enumeration getAliasEnum(KeyStore oStore) {
		Enumeration eNum = null;
		try {
			eNum = oStore.aliases();
		} catch (Exception e) {
			printErr("getAliasEnum error:", e);
		}

		return eNum;
	}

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
				try {
					oEntry = (KeyStore.TrustedCertificateEntry) oStore
							.getEntry(sAlias, new KeyStore.PasswordProtection(
									sPin.toCharArray()));
				} catch (Exception e1) {
					printErr("getCertFromStore certificate entry error:", e1);
					return null;
				}
			}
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

	public Key getPublicKeyFromStore(KeyStore oStore, String sAlias) {
		Key oKey = null;
		try {
			oKey = oStore.getCertificate(sAlias).getPublicKey();
		} catch (Exception e) {
			printErr("getPublicKeyFromStore error:", e);
		}
		return oKey;
	}

	public byte[] sign(byte[] bData, PrivateKey oPrivateKey, String sAlg,
			String sProviderName) {
		Signature oSig = null;
		Provider oProvider = null;
		byte[] bSign = (byte[]) null;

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

	
	public byte[] sign(byte[] bData, String keyName ,String sAlg,
			String sProviderName) {
		Signature oSig = null;
		Provider oProvider = null;
		byte[] bSign = (byte[]) null;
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

	private byte[] getExtContent(byte[] bExt) {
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

	private byte[] getAlderelCertInfo(String sOid, X509Certificate oCert) {
		byte[] bDerExt = (byte[]) null;
		byte[] bRetExt = (byte[]) null;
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

	private byte[] getCertExtInfo1(String sOid, X509Certificate oCert) {
		byte[] bRet = (byte[]) null;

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
	
    public String getCertExtInfo(String sOid, X509Certificate oCert){
	  
	    byte[] bRet =(byte[])null;
	    String sInfo = null;
	    
	     if(sOid.startsWith("1.2.156.1.8888")){
	    	 bRet = getAlderelCertInfo(sOid, oCert);
	     }
	     else{
	    	 bRet = getCAGCertInfo(sOid, oCert);
	     }
	     
	     
	     if(bRet == null){
	    	   bRet = getCAGCertInfo("1.2.156.112570.11.206", oCert);
	   	
	    	 if(bRet != null && "1".equals(new String(bRet))){
	    		 		    	
	    		 if("1.2.156.10260.4.1.5".equals(sOid))
				{
					return null;
				}
	    		 
	    		 String cagURL="";
	    		 try {
	 				Properties prop = new Properties();
	 				prop.load(getClass().getClassLoader().getResourceAsStream(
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
	 					bRet = (byte[])null;	    	   
	    		}
	    	  }
	    	 else{
	    		 if("1.2.156.10260.4.1.5".equals(sOid))
	    		 {
	    			 bRet = getAlderelCertInfo("1.2.156.1.8888.148", oCert);
	    		 }
	    		 else{
	    			 bRet = (byte[])null;
	    		 }
	    	}
	     }   
		 if(bRet != null){
			 sInfo = new String(bRet);
		 }
		 else{
			 System.out.println("CertExtInfo not exist!");
		 }

		return sInfo;
	}

	public String getCertExtInfo(String sOid, byte[] bCert) {
		X509Certificate oCert = (X509Certificate) getCertFromBuffer(bCert);
		return getCertExtInfo(sOid, oCert);
	}

	public byte[] digest(byte[] bData, String sAlg, String sProviderName) {
		MessageDigest md = null;
		byte[] bDgt = (byte[]) null;

		try {
			md = MessageDigest.getInstance(sAlg, sProviderName);
		} catch (Exception e) {
			printErr("digest getInstance error:", e);
			return null;
		}

		try {
			bDgt = md.digest(bData);
		} catch (Exception e) {
			printErr("digest error:", e);
			return null;
		}
		return bDgt;
	}

	public byte[] random(int iByteLen, String sAlg, String sProviderName) {
		SecureRandom random = null;
		byte[] seed = (byte[]) null;

		try {
			random = SecureRandom.getInstance(sAlg, sProviderName);
		} catch (Exception e) {
			printErr("randm getInstance error:", e);
			return null;
		}

		try {
			seed = random.generateSeed(iByteLen);
		} catch (Exception e) {
			printErr("random generateSeed error:", e);
		}

		return seed;
	}

	public byte[] encrypt(byte[] bData, byte[] bKey, String sAlg,
			String sProviderName) {
		byte[] bCipher = (byte[]) null;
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
			c1.init(1, oKeySpec);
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

	public byte[] decrypt(byte[] bCipher, byte[] bKey, String sAlg,
			String sProviderName) {
		byte[] bDecipher = (byte[]) null;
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
			c1.init(2, oKeySpec);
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

		if ((verify != -1) && ((iCfg & 0x1) != 0)) {
			System.out.print("\nverify starting...");

			verify = new CertIsRevokeFromLocal()
					.certIsRevoked(subject);

			int cfg = iCfg;
			if (verify != 0) {
				cfg &= 4;
				if (cfg == 4) {
					verify = new CertIsRevokeFromLocalLdap()
							.certIsRevoked(subject);
				}
				if (cfg == 0) {
					verify = new CertIsRevokeFromLocalLdap()
							.certIsRevoked(subject);

					if (verify != 0) {
						verify = new CertIsRevokeFromUrl()
								.certIsRevoked(subject);
					}

				}

			}
		}

		return verify;
	}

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
		byte bCACert[] = (byte[]) null;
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

	public void SetVerifyTimeout(int timeout) {
		this.m_verifyTimeout = timeout;
	}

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

	public int verifyCert(byte[] bCert, byte[] bChain, int iCfg) {
		X509Certificate subject;
		subject=(X509Certificate)getCertFromBuffer(bCert);
		if (subject == null) {
			printErr("verifyCert getCertFromBuffer error:", null);
			return -1;
		}
		return verifyCert(subject, bChain, iCfg);
	}

	public int getValidDays(X509Certificate oCert) {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		String time = sf.format(date);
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
		int ii = (int) (i / 86400000L);
		return ii;
	}

	public int getValidDays(byte[] bCert) {
		X509Certificate oCert = (X509Certificate) getCertFromBuffer(bCert);

		return getValidDays(oCert);
	}

	public byte[] encryptByPublicKey(PublicKey pk, byte[] data, String sAlg,
			String sProvider) {
		Cipher cipher = null;
		byte[] bRet = (byte[]) null;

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
			cipher.init(1, pk);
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

	public byte[] decryptByPrivateKey(PrivateKey pk, byte[] bCipher,
			String sAlg, String sProvider) {
		Cipher cipher = null;
		byte[] bRet = (byte[]) null;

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
			cipher.init(2, pk);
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

	public byte[] envelope(int i, byte[] data, KeyStore oKeyStore,
			String sAlias, String sPin, String sAlg, String sProvider,
			String sAlgProvider) {
		byte[] envelope = (byte[]) null;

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

			byte[] encrypt_data = new byte[data.length - at];

			for (int j = 0; j < at; j++)
				encrpt_key[j] = data[j];
			for (int j = at; j < aCount; j++)
				encrypt_data[j - at] = data[j];
			byte[] bKey = decryptByPrivateKey(
					(PrivateKey) getPrivateKeyFromStore(oKeyStore, sAlias, sPin),
					encrpt_key, sAlg, sAlgProvider);

			Sdbi sdbi = new Sdbi();
			byte[] origin = sdbi.SDBIDecryptData(encrypt_data, bKey);

			return origin;
		}
		return envelope;
	}
	

	
	public byte[] envelope(int i, byte[] out_data,Certificate oCert  , PrivateKey oPrivateKey,String sAlg, String sProviderName, String sAlgProvider) {
		byte[] envelope = (byte[]) null;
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
			byte[] origin =sdbi.SDBIDecryptData(encrypt_data, bKey);
			return origin;
		}
		return envelope;
	}
	
	
	public byte[] envelope(int i, byte[] out_data,Certificate oCert  , PrivateKey oPrivateKey,String sAlg, String sProviderName, String sAlgProvider, String ranAlg, String encAlg) {
		byte[] envelope = (byte[]) null;
		if (i == 1) {
			try {	
				int iByteLen =0;
				if(encAlg.indexOf("DES")==0)
					iByteLen=8;
				else if(encAlg.indexOf("TripleDES")>=0)
					iByteLen=24;
				else
					iByteLen=16;
				byte[] bRan =random(iByteLen, ranAlg, sProviderName);				
				byte[] encrypt_data = (byte[]) null;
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
			byte[] origin =(byte[]) null;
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
	
	private int block = 1024*1024;

	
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
			c1.init(1, oKeySpec);				    
			randomAccessFile = new RandomAccessFile(desPath,"rw");		    
			fileInputStream = new FileInputStream(srcPath);		
            bufferedInputStream = new BufferedInputStream(fileInputStream);
            byte[] buf = new byte[block];
    		byte[] tempByte = (byte[]) null;
            int length = 0;
            while ((length = bufferedInputStream.read(buf)) != -1) {
		    	tempByte = c1.update(buf, 0, length);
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

	public void decrypt(String srcPath, String desPath, byte[] bKey,String sAlg, String sProviderName) throws Exception{	
		Cipher c1 = null;
		SecretKeySpec oKeySpec = null;	    		   
		File file = new File(desPath);
		RandomAccessFile randomAccessFile = null;
		BufferedOutputStream bufferedOutputStream = null;
		byte[] tempByte = (byte[]) null;
		try {  
			if(file.exists()) file.delete();
			file.createNewFile();   
			oKeySpec = new SecretKeySpec(bKey, sAlg);
			c1 = Cipher.getInstance(sAlg, sProviderName);
			c1.init(2, oKeySpec);		
		   
			randomAccessFile = new RandomAccessFile(srcPath, "r");  
			bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(desPath));
            byte[] buf = new byte[block];
            int length = 0;

            while ((length = randomAccessFile.read(buf)) != -1) {
    			tempByte = c1.update(buf, 0, length);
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
	
    private byte[] getCertInfoOnLine(String extOid, X509Certificate oCert,String cagURL){
    	byte[] bRet = (byte[])null;

  	   	
    	String commonOid = "1.2.156.112570.11.205";
    	
		byte[] gextVal = getCAGCertInfo(commonOid, oCert);
				
		if(gextVal == null)
		{
			return null;
		}
		
		
    	HttpClient client =new DefaultHttpClient();
    	HttpPost httpPost = null;
 
    	JSONObject requestMsg = new JSONObject();
    						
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
					    	
			JSONArray resultMsg = JSONArray.fromObject( new String(bRet) ); 
						
			if( resultMsg == null || resultMsg.size() <= 0)
				bRet = (byte[])null;
			else{
				   JSONObject resultJObj = resultMsg.getJSONObject(0);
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
    
	private byte[] getCAGCertInfo(String sOid, X509Certificate oCert){
		byte[] bRet = (byte[])null;
	    
		try{
			bRet = oCert.getExtensionValue(sOid);
			DEROctetString dRet = (DEROctetString)DEROctetString.fromByteArray(bRet);
			
			bRet = dRet.getOctets();
			
			ASN1Object aRet =(ASN1Object) ASN1Object.fromByteArray(bRet);			
		   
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
