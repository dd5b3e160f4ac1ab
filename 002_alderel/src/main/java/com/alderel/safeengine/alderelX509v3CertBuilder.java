package com.alderel.safeengine;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class alderelX509v3CertBuilder {
	private static String certProfileJson="";

	public static final ASN1ObjectIdentifier K_id_RND_inc_country = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.60.2.1.3").intern();
	public static final ASN1ObjectIdentifier K_id_RND_inc_province = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.60.2.1.2").intern();
	public static final ASN1ObjectIdentifier K_id_RND_inc_locality = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.60.2.1.1").intern();
	

	private static void addKeyUsageExtension(X509v3CertificateBuilder loBuilder) {
		try {
			JSONObject jstandard = getStandardSection();
			boolean isCritical = true;
			if (jstandard.has("keyUsage")) {
				JSONObject jextension = jstandard.getJSONObject("keyUsage");
				if (jextension.has("value")) {
					JSONArray usage = jextension.getJSONArray("value");
					int value = 0;
					for (int i=0; i<usage.length(); i++) {
						if (usage.getString(i).equalsIgnoreCase("digitalSignature")) {
							value |= KeyUsage.digitalSignature;
						}
						if (usage.getString(i).equalsIgnoreCase("nonRepudiation")) {
							value |= KeyUsage.nonRepudiation;
						}
						if (usage.getString(i).equalsIgnoreCase("keyEncipherment")) {
							value |= KeyUsage.keyEncipherment;
						}
						if (usage.getString(i).equalsIgnoreCase("dataEncipherment")) {
							value |= KeyUsage.dataEncipherment;
						}
						if (usage.getString(i).equalsIgnoreCase("keyAgreement")) {
							value |= KeyUsage.keyAgreement;
						}
						if (usage.getString(i).equalsIgnoreCase("keyCertSign")) {
							value |= KeyUsage.keyCertSign;
						}
						if (usage.getString(i).equalsIgnoreCase("cRLSign")) {
							value |= KeyUsage.cRLSign;
						}
						if (usage.getString(i).equalsIgnoreCase("encipherOnly")) {
							value |= KeyUsage.encipherOnly;
						}
						if (usage.getString(i).equalsIgnoreCase("decipherOnly")) {
							value |= KeyUsage.decipherOnly;
						}
					}
					isCritical = jextension.getBoolean("isCritical");
					
					KeyUsage key = new KeyUsage(value);
					loBuilder.addExtension(Extension.keyUsage, isCritical, key);
				}
			}
		} catch (CertIOException e) {
			e.printStackTrace();
		}
	}
	
	private static JSONObject getBasicSection() {
		JSONObject loOut = null;
		try
		{
			JSONObject jprofile = new JSONObject(certProfileJson);
			if (jprofile.has("basic")) {
				loOut = jprofile.getJSONObject("basic");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return loOut;
	}
	
	private static JSONObject getSubjectDNSection() {
		JSONObject loOut = null;
		try
		{
			JSONObject basic = getBasicSection();
			if (basic !=null) {
				if (basic.has("subjectDN")) {
					loOut = basic.getJSONObject("subjectDN");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return loOut;
	}

	private static JSONObject getIssuerDNSection() {
		JSONObject loOut = null;
		try
		{
			JSONObject basic = getBasicSection();
			if (basic !=null) {
				if (basic.has("issuerDN")) {
					loOut = basic.getJSONObject("issuerDN");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return loOut;
	}
	
	private static JSONObject getStandardSection() {
		JSONObject loOut = null;
		try
		{
			JSONObject jprofile = new JSONObject(certProfileJson);
			if (jprofile.has("standard")) {
				loOut = jprofile.getJSONObject("standard");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return loOut;
	}
	
	private static void addNameAttribute(JSONObject jAttribute, X500NameBuilder builder, ASN1ObjectIdentifier oid, final String key) {
		if (jAttribute.has(key)) {
			JSONArray jvalues = jAttribute.optJSONArray(key);
			if (jvalues != null) {
				jvalues = jAttribute.getJSONArray(key);
				for(int i=0; i<jvalues.length(); i++) {
					builder.addRDN(oid, jvalues.getString(i));
				}
			}else {
				builder.addRDN(oid, jAttribute.getString(key));
			}
		}
	}
	
	private static X500Name buildX500Name(JSONObject jattributes) {
		X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
        addNameAttribute(jattributes,builder, BCStyle.C ,"C");
        addNameAttribute(jattributes,builder, BCStyle.O ,"O");
        addNameAttribute(jattributes,builder, BCStyle.E ,"E");
        addNameAttribute(jattributes,builder, BCStyle.ST ,"ST");
        addNameAttribute(jattributes,builder, BCStyle.OU ,"OU");
        addNameAttribute(jattributes,builder, BCStyle.L ,"L");
        addNameAttribute(jattributes,builder, BCStyle.STREET ,"STREET");
        addNameAttribute(jattributes,builder, BCStyle.SERIALNUMBER ,"SN");
        addNameAttribute(jattributes,builder, BCStyle.BUSINESS_CATEGORY ,"BUSINESS_CATEGORY");
        addNameAttribute(jattributes,builder, BCStyle.POSTAL_ADDRESS ,"POSTAL_ADDRESS");
        addNameAttribute(jattributes,builder, K_id_RND_inc_country ,"inc_country");
        addNameAttribute(jattributes,builder, K_id_RND_inc_province ,"inc_province");
        addNameAttribute(jattributes,builder, K_id_RND_inc_locality ,"inc_locality");
        addNameAttribute(jattributes,builder, BCStyle.CN ,"CN");
        
        return builder.build();
	}
	
	public static X509v3CertificateBuilder genX509v3CertificateBuilder(String jsonProfile, PublicKey issuerPubKey, PublicKey subjectPubKey) {
		certProfileJson = jsonProfile;
		X509v3CertificateBuilder loCertBuilder = null;
		try {
			JSONObject jbasic = getBasicSection();
			JSONObject jissuer = getIssuerDNSection();
			JSONObject jsubject = getSubjectDNSection();
			
			if (jissuer == null) {
				return null;
			}
			if (jsubject == null) {
				return null;
			}
			if (jbasic == null) {
				return null;
			}
			
			X500Name subject = buildX500Name(jsubject);
			X500Name issuer = buildX500Name(jissuer);
			
			String sn = jbasic.getString("serialnumber");
			BigInteger serialNumber = new BigInteger(alderelUtils.ascii2hex(sn));
			
			String sFomat = "yyyyMMddHHmmss";
			Date notbefore = alderelUtils.genDateFromStringWithFormat(jbasic.getString("notbefore"), sFomat);
			Date notafter = alderelUtils.genDateFromStringWithFormat(jbasic.getString("notafter"), sFomat);
			
	        loCertBuilder = new JcaX509v3CertificateBuilder(issuer,serialNumber,notbefore,notafter,subject,subjectPubKey);
	        
	        try {
				JSONObject jstandard = getStandardSection();
				if (jstandard.has("basicConstraints")) {
					JSONObject jextension = jstandard.getJSONObject("basicConstraints");
					if (jextension.has("value")) {
						JSONObject jvalue = jextension.getJSONObject("value");
						if (jvalue.has("pathLenConstraint")) {
							int pathLen = jvalue.getInt("pathLenConstraint");
							loCertBuilder.addExtension(Extension.basicConstraints, jextension.getBoolean("isCritical"), new BasicConstraints(pathLen));
						}else {
							boolean isCA = jextension.getJSONObject("value").getBoolean("isCA");
							loCertBuilder.addExtension(Extension.basicConstraints, jextension.getBoolean("isCritical"), new BasicConstraints(isCA));
						}
					}
				}
			} catch (CertIOException e) {
				e.printStackTrace();
			}
	        
	        addKeyUsageExtension(loCertBuilder);
	        
			try {
				JSONObject jstandard = getStandardSection();
				if (jstandard.has("extKeyUsage")) {
					JSONObject jExtKeyUsage = jstandard.getJSONObject("extKeyUsage");
					ExtendedKeyUsageEncoder encoder = new ExtendedKeyUsageEncoder(jExtKeyUsage);
					loCertBuilder.addExtension(Extension.extendedKeyUsage, jExtKeyUsage.getBoolean("isCritical"), encoder.buildKeyPurposes());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				JSONObject jstandard = getStandardSection();
				if (jstandard.has("crlDistributionPoints")) {
					JSONObject jcrlDP = jstandard.getJSONObject("crlDistributionPoints");
					if (jcrlDP.has("value")) {
						loCertBuilder.addExtension(Extension.cRLDistributionPoints, jcrlDP.getBoolean("isCritical"), new CrlDistPointEncoder(jcrlDP).buildCrlDistPoints());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	        
			try {
				JSONObject jstandard = getStandardSection();
				if (jstandard.has("ocspNoCheck")) {
					ASN1ObjectIdentifier ocspNoCheck = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.48.1.5");
					byte[] nocheck = new byte[2];
					nocheck[0] = 5;
					nocheck[1] = 0;
					loCertBuilder.addExtension(ocspNoCheck, false, nocheck);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	        
			try {
				JSONObject jstandard = getStandardSection();
				if (jstandard.has("authorityInfoAccess")) {
					JSONObject jAuthorityInfoAccess = jstandard.getJSONObject("authorityInfoAccess");
					if (jAuthorityInfoAccess.has("value")) {
						loCertBuilder.addExtension(Extension.authorityInfoAccess, jAuthorityInfoAccess.getBoolean("isCritical"), new AuthorityInfoAccessEncoder(jAuthorityInfoAccess).buildAccessDescriptions());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	        
			if (issuerPubKey != null) {
				try {
					JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
					loCertBuilder.addExtension(Extension.authorityKeyIdentifier, false, extUtils.createAuthorityKeyIdentifier(SubjectPublicKeyInfo.getInstance(issuerPubKey.getEncoded())));
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			try
			{
				JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
				loCertBuilder.addExtension(Extension.subjectKeyIdentifier, false, extUtils.createSubjectKeyIdentifier(SubjectPublicKeyInfo.getInstance(subjectPubKey.getEncoded())));
			}catch (Exception e) {
				e.printStackTrace();
			}

			try
			{
				JSONObject jstandard = getStandardSection();
				if (jstandard.has("certPolicies")) {
					JSONObject jcertPolicies = jstandard.getJSONObject("certPolicies");
					if (jcertPolicies.has("value")) {
						JSONArray jvalues = jcertPolicies.getJSONArray("value");
						PolicyInformationEncoder encoder = new PolicyInformationEncoder(jvalues);
						loCertBuilder.addExtension(Extension.certificatePolicies, jcertPolicies.getBoolean("isCritical"), encoder.buildPolicies());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				JSONObject jstandard = getStandardSection();
				if (jstandard.has("subjectAlternativeName")) {
					JSONObject jsubjectAlternativeName = jstandard.getJSONObject("subjectAlternativeName");
					if (jsubjectAlternativeName.has("value")) {
						GeneralNamesEncoder gne = new GeneralNamesEncoder(jsubjectAlternativeName);
						loCertBuilder.addExtension(Extension.subjectAlternativeName, jsubjectAlternativeName.getBoolean("isCritical"), gne.buildGeneralNames());
					}
				}
			} catch (CertIOException e) {
				e.printStackTrace();
			}
			
			try
			{
				JSONObject jstandard = getStandardSection();
				if (jstandard.has("poisonMark")) {
					JSONObject jpoisonMark = jstandard.getJSONObject("poisonMark");
					if (jpoisonMark.has("oid") && jpoisonMark.has("isCritical")) {
						 ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(jpoisonMark.getString("oid"));
						 boolean isCritical = jpoisonMark.getBoolean("isCritical");
						 try
						 {
							 loCertBuilder.addExtension(oid, isCritical,DERNull.INSTANCE);
						 }catch (CertIOException e) {
							 e.printStackTrace();
						 }
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			try
			{
				JSONObject jstandard = getStandardSection();
				if (jstandard.has("SCTs")) {
					JSONObject jSCTs = jstandard.getJSONObject("SCTs");
					if (jSCTs.has("value")) {
						byte[] hexSCTs = javasafeengine.b64tohex(jSCTs.getString("value"));
						ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.4.2");
						ASN1OctetString sctsoctet = ASN1OctetString.getInstance(hexSCTs);
						try {
							loCertBuilder.addExtension(oid,false,sctsoctet);
						} catch (CertIOException e) {
							e.printStackTrace();
						}
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			try
			{
				JSONObject jCustom = new JSONObject(certProfileJson);
				if (jCustom.has("custom")) {
					String packname = "com.alderel.customOID";
					Class<?> cAction = Class.forName(packname+".oid4sheca");
					alderelCustomOID oidObj = (alderelCustomOID) cAction.newInstance();
					oidObj.addExtensionOfCustomOID((JcaX509v3CertificateBuilder) loCertBuilder, certProfileJson);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		return loCertBuilder;
	}
}
