package com.alderel.safeengine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.json.JSONArray;
import org.json.JSONObject;

public class alderelX509v2CRLBuilder {
	public static final String K_ALDEREL_CRL_DATE_FORMAT = "yyyyMMddHHmmss";
	public static final String K_JSON_KEY_thisUpdateDate = "thisUpdateDate";
	public static final String K_JSON_KEY_nextUpdateDate = "nextUpdateDate";
	public static final String K_JSON_KEY_serialnumber = "cRLNumber";
	
	public static final String K_JSON_KEY_CRLlist = "CRLlist";
	public static final String K_JSON_KEY_certSN = "certSN";
	public static final String K_JSON_KEY_revocationDate = "revocationDate";
	public static final String K_JSON_KEY_reason = "reason";
	
	public static final int K_ALDEREL_THREAD_MAX = 100;
	
	public static org.bouncycastle.cert.X509v2CRLBuilder genX509v2CRLBuilder(byte[] caCertBuff, String crlInfoJson) {
		X509Certificate caCert = (X509Certificate) javasafeengine.getCertificateFromBuffer(caCertBuff);
		return genX509v2CRLBuilder(caCert, crlInfoJson);
	}
	public static org.bouncycastle.cert.X509v2CRLBuilder genX509v2CRLBuilder(X509Certificate caCert, String crlInfoJson) {
		org.bouncycastle.cert.X509v2CRLBuilder loBuilder = null;
		try
		{
			JSONObject  loJObject = new JSONObject(crlInfoJson);
			Date thisUpdate = alderelUtils.genDateFromStringWithFormat(loJObject.getString(K_JSON_KEY_thisUpdateDate), K_ALDEREL_CRL_DATE_FORMAT);
			loBuilder = new org.bouncycastle.cert.X509v2CRLBuilder(new X500Name(caCert.getSubjectDN().getName()), thisUpdate);
			//crlNumber
			ASN1ObjectIdentifier crlNumberExt = new ASN1ObjectIdentifier("2.5.29.20");
			byte[] baSN = alderelUtils.ascii2hex(loJObject.getString(K_JSON_KEY_serialnumber));
			loBuilder.addExtension(crlNumberExt, false,new ASN1Integer(baSN));
			//authorityKeyIdentifier
			loBuilder.addExtension(Extension.authorityKeyIdentifier, false,new AuthorityKeyIdentifierStructure(caCert.getPublicKey()));
			//nextUpdate
			Date nextUpdate = alderelUtils.genDateFromStringWithFormat(loJObject.getString(K_JSON_KEY_nextUpdateDate), K_ALDEREL_CRL_DATE_FORMAT);
			loBuilder.setNextUpdate(nextUpdate);
			if(loJObject.has(K_JSON_KEY_CRLlist)) {
				JSONArray jarrCrlList = loJObject.getJSONArray(K_JSON_KEY_CRLlist);
				for (int i = 0; i < jarrCrlList.length(); i++)
				{
					JSONObject  jCrl = jarrCrlList.getJSONObject(i);
					String sDate = jCrl.getString(K_JSON_KEY_revocationDate);
					baSN = alderelUtils.ascii2hex(jCrl.getString(K_JSON_KEY_certSN));
					Date lcDate = alderelUtils.genDateFromStringWithFormat(sDate, K_ALDEREL_CRL_DATE_FORMAT);
					
					loBuilder.addCRLEntry(new BigInteger(baSN),lcDate,jCrl.getInt(K_JSON_KEY_reason));
				}
			}
		}
		catch(Exception  loException)
		{
			loException.printStackTrace();
		}
		return loBuilder;
	}
	
	public static org.bouncycastle.cert.X509v2CRLBuilder genX509v2CRLBuilderByFullSizeCrl(String fullFilePath, X509Certificate caCert, String crlInfoJson) {
		org.bouncycastle.cert.X509v2CRLBuilder loBuilder = null;
		try {
			loBuilder = genX509v2CRLBuilder(caCert, crlInfoJson);
			FileInputStream inStream = new FileInputStream(fullFilePath);
			loBuilder.addCRL(new X509CRLHolder(inStream));
			inStream.close();
		} catch(Exception  loException) {
			loException.printStackTrace();
		}
		return loBuilder;
	}
	
	public org.bouncycastle.cert.X509v2CRLBuilder genX509v2CRLBuilderByCrlList(String crlDirectory, X509Certificate caCert, String crlInfoJson) {
		org.bouncycastle.cert.X509v2CRLBuilder loBuilder = null;
		try {
			loBuilder = genX509v2CRLBuilder(caCert, crlInfoJson);
			
			File crlDir=new File(crlDirectory);
			if(crlDir.exists()){
			    File[] crlArray = crlDir.listFiles();
			    for(File crl_file : crlArray){
			        if(crl_file.isFile()){
						 FileInputStream inStream = new FileInputStream(crl_file.getAbsolutePath());
						 loBuilder.addCRL(new X509CRLHolder(inStream));
						 inStream.close();
			        }
			    }
			}
		} catch(Exception  loException) {
			loException.printStackTrace();
		}
		return loBuilder;
	}
	
	public static X509CRL getX509CRLFromBuffer(byte[] crlInfoBuff) {
		X509CRL loCrl = null;
		try
		{
			CertificateFactory loCF = CertificateFactory.getInstance("X.509",BouncyCastleProvider.PROVIDER_NAME);
			loCrl = (X509CRL) loCF.generateCRL(new ByteArrayInputStream(crlInfoBuff));
		}
		catch(Exception  loException)
		{
			loException.printStackTrace();
		}
		return loCrl;		
	}
	
	public static byte[] rebuildX509CRLWithSignData(byte[] signdata, X509CRL coCRL) {
		byte[] result = null;
		try {
			ASN1EncodableVector crlv = new ASN1EncodableVector();
			crlv.add(ASN1Primitive.fromByteArray(coCRL.getTBSCertList()));
			
			ASN1EncodableVector sigalgv = new ASN1EncodableVector();
			sigalgv.add(new ASN1ObjectIdentifier(coCRL.getSigAlgOID()));
			if (coCRL.getSigAlgParams() != null) {
				sigalgv.add(new DEROctetString(coCRL.getSigAlgParams()));
			} else {
				sigalgv.add(DERNull.INSTANCE);
			}
			DERSequence certalg = new DERSequence(sigalgv);
			crlv.add(certalg);
			
			DERBitString certbility = new DERBitString(signdata);
			crlv.add(certbility);
			
			DERSequence crl = new DERSequence(crlv);
			result = crl.getEncoded();
		} catch(Exception  loException) {
			loException.printStackTrace();
		}
		
		return result;
	}
}
