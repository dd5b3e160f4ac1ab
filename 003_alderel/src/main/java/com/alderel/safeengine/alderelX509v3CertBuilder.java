package com.alderel.safeengine;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERPrintableString;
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

/*
 * 用于构建证书实例
 */
public class alderelX509v3CertBuilder {

	private static String certConfigJson = "";

	public static final ASN1ObjectIdentifier K_id_RND_inc_province = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.60.2.1.2")
			.intern();
	public static final ASN1ObjectIdentifier K_id_RND_inc_country = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.60.2.1.3")
			.intern();
	public static final ASN1ObjectIdentifier K_id_RND_inc_locality = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.60.2.1.1")
			.intern();

	private static void addKeyUsageExtension(X509v3CertificateBuilder certBuilder) {
		try {
			JSONObject standardObject = getStandardObject();
			if (standardObject.has("keyUsage")) {
				JSONObject keyUsageObject = standardObject.getJSONObject("keyUsage");
				if (keyUsageObject.has("value")) {
					int keyUsageValue = 0;
					JSONArray jsonArray = keyUsageObject.getJSONArray("value");
					for (int i = 0; i < jsonArray.length(); i++) {
						if (jsonArray.getString(i).equalsIgnoreCase("digitalSignature")) {
							keyUsageValue |= 0x80;
						}
						if (jsonArray.getString(i).equalsIgnoreCase("nonRepudiation")) {
							keyUsageValue |= 0x40;
						}
						if (jsonArray.getString(i).equalsIgnoreCase("keyEncipherment")) {
							keyUsageValue |= 0x20;
						}
						if (jsonArray.getString(i).equalsIgnoreCase("dataEncipherment")) {
							keyUsageValue |= 0x10;
						}
						if (jsonArray.getString(i).equalsIgnoreCase("keyAgreement")) {
							keyUsageValue |= 0x08;
						}
						if (jsonArray.getString(i).equalsIgnoreCase("keyCertSign")) {
							keyUsageValue |= 0x04;
						}
						if (jsonArray.getString(i).equalsIgnoreCase("cRLSign")) {
							keyUsageValue |= 0x02;
						}
						if (jsonArray.getString(i).equalsIgnoreCase("encipherOnly")) {
							keyUsageValue |= 0x01;
						}
						if (jsonArray.getString(i).equalsIgnoreCase("decipherOnly")) {
							keyUsageValue |= 0x8000;
						}
					}
					KeyUsage keyUsage = new KeyUsage(keyUsageValue);
					certBuilder.addExtension(Extension.keyUsage, keyUsageObject.getBoolean("isCritical"), keyUsage);
				}
			}
		} catch (CertIOException e) {
			e.printStackTrace();
		}
	}

	private static JSONObject getBasicObject() {
		try {
			JSONObject basicObject = new JSONObject(certConfigJson);
			if (basicObject.has("basic")) {
				return basicObject.getJSONObject("basic");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static JSONObject getSubjectDNObject() {
		try {
			JSONObject basicObject = getBasicObject();
			if (basicObject == null)
				return null;
			if (basicObject.has("subjectDN")) {
				return basicObject.getJSONObject("subjectDN");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static JSONObject getIssuerDNObject() {
		try {
			JSONObject basicObject = getBasicObject();
			if (basicObject == null)
				return null;
			if (basicObject.has("issuerDN")) {
				return basicObject.getJSONObject("issuerDN");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static JSONObject getStandardObject() {
		try {
			JSONObject basicObject = new JSONObject(certConfigJson);
			if (basicObject.has("standard")) {
				return basicObject.getJSONObject("standard");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static void addPrintableRdn(JSONObject subjectDNObject, X500NameBuilder x500NameBuilder,
			ASN1ObjectIdentifier asn1ObjectIdentifier, String key) {
		if (subjectDNObject.has(key)) {
			if (subjectDNObject.optJSONArray(key) != null) {
				JSONArray Cs = subjectDNObject.getJSONArray(key);
				for (int i = 0; i < Cs.length(); i++) {
					x500NameBuilder.addRDN(asn1ObjectIdentifier, new DERPrintableString(Cs.getString(i)));
				}
			} else {
				x500NameBuilder.addRDN(asn1ObjectIdentifier, new DERPrintableString(subjectDNObject.getString(key)));
			}
		}
	}

	private static void addStringRdn(JSONObject subjectDNObject, X500NameBuilder x500NameBuilder,
			ASN1ObjectIdentifier asn1ObjectIdentifier, String key) {
		if (subjectDNObject.has(key)) {
			if (subjectDNObject.optJSONArray(key) != null) {
				JSONArray Cs = subjectDNObject.getJSONArray(key);
				for (int i = 0; i < Cs.length(); i++) {
					x500NameBuilder.addRDN(asn1ObjectIdentifier, Cs.getString(i));
				}
			} else {
				x500NameBuilder.addRDN(asn1ObjectIdentifier, subjectDNObject.getString(key));
			}
		}
	}

	private static X500Name buildX500Name(JSONObject subjectDNObject) {
		X500NameBuilder x500NameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
		addStringRdn(subjectDNObject, x500NameBuilder, BCStyle.C, "C");
		addStringRdn(subjectDNObject, x500NameBuilder, BCStyle.O, "O");
		addStringRdn(subjectDNObject, x500NameBuilder, BCStyle.E, "E");

		addStringRdn(subjectDNObject, x500NameBuilder, BCStyle.ST, "ST");
		addStringRdn(subjectDNObject, x500NameBuilder, BCStyle.OU, "OU");

		addStringRdn(subjectDNObject, x500NameBuilder, BCStyle.L, "L");
		addStringRdn(subjectDNObject, x500NameBuilder, BCStyle.STREET, "STREET");
		addStringRdn(subjectDNObject, x500NameBuilder, BCStyle.SERIALNUMBER, "SN");

		addStringRdn(subjectDNObject, x500NameBuilder, BCStyle.BUSINESS_CATEGORY, "BUSINESS_CATEGORY");
		addStringRdn(subjectDNObject, x500NameBuilder, BCStyle.POSTAL_CODE, "POSTAL_CODE");
		addStringRdn(subjectDNObject, x500NameBuilder, BCStyle.POSTAL_ADDRESS, "POSTAL_ADDRESS");

		addPrintableRdn(subjectDNObject, x500NameBuilder, K_id_RND_inc_country, "inc_country");
		addStringRdn(subjectDNObject, x500NameBuilder, K_id_RND_inc_province, "inc_province");
		addStringRdn(subjectDNObject, x500NameBuilder, K_id_RND_inc_locality, "inc_locality");

		addStringRdn(subjectDNObject, x500NameBuilder, BCStyle.CN, "CN");
		return x500NameBuilder.build();
	}

	/*
	 * 生成证书信息
	 */
	public static X509v3CertificateBuilder genX509v3CertificateBuilder(String certConfigJson, PublicKey issuerPublicKey,
			PublicKey subPublicKey, byte[] certBytes) {

		X509v3CertificateBuilder certBuilder = null;
		alderelX509v3CertBuilder.certConfigJson = certConfigJson;
		try {
			JSONObject basicObject = getBasicObject();
			JSONObject issuerDNObject = getIssuerDNObject();
			JSONObject subjectDNObject = getSubjectDNObject();

			if (issuerDNObject == null)
				return null;
			if (subjectDNObject == null)
				return null;
			if (basicObject == null)
				return null;
			X500Name subjectDN = buildX500Name(subjectDNObject);

			X500Name issuerDN;
			if (certBytes == null) {
				issuerDN = buildX500Name(issuerDNObject);
			} else {
				issuerDN = javasafeengine.getX509FromBufferWithBC(certBytes).getSubject();
			}

			String serialNumberStr = basicObject.getString("serialnumber");
			byte[] serialNumberBytes = alderelUtils.ascii2hex(serialNumberStr);
			BigInteger serialNumber = new BigInteger(serialNumberBytes);
			String notBeforeStr = basicObject.getString("notbefore");
			Date notBefore = alderelUtils.genDateFromStringWithFormat(notBeforeStr, "yyyyMMddHHmmss");
			String notAfterStr = basicObject.getString("notafter");
			Date notAfter = alderelUtils.genDateFromStringWithFormat(notAfterStr, "yyyyMMddHHmmss");
			certBuilder = new JcaX509v3CertificateBuilder(issuerDN, serialNumber, notBefore, notAfter, subjectDN,subPublicKey);
			try {
				JSONObject standardJsonObject = getStandardObject();
				if (standardJsonObject.has("basicConstraints")) {
					JSONObject basicObject1 = standardJsonObject.getJSONObject("basicConstraints");
					if (basicObject1.has("value")) {
						JSONObject valueObject = basicObject1.getJSONObject("value");
						if (valueObject.has("pathLenConstraint")) {
							int value = basicObject1.getJSONObject("value").getInt("pathLenConstraint");
							certBuilder.addExtension(Extension.basicConstraints, basicObject1.getBoolean("isCritical"),
									new BasicConstraints(value));
						} else {
							boolean isCA = basicObject1.getJSONObject("value").getBoolean("isCA");
							certBuilder.addExtension(Extension.basicConstraints, basicObject1.getBoolean("isCritical"),
									new BasicConstraints(isCA));
						}
					}
				}
			} catch (CertIOException e1) {
				e1.printStackTrace();
			}
			//keyUsage
			addKeyUsageExtension(certBuilder);
			//extendedKeyUsage
			try {
				JSONObject standardJsonObject = getStandardObject();
				if (standardJsonObject.has("extKeyUsage")) {
					JSONObject extKeyUsageObject = standardJsonObject.getJSONObject("extKeyUsage");
					certBuilder.addExtension(Extension.extendedKeyUsage,
							extKeyUsageObject.getBoolean("isCritical"), new ExtKeyUsageBuilder(extKeyUsageObject).build());
				}
			} catch (Exception e4) {
				e4.printStackTrace();
			}
			//cRLDistributionPoints
			try {
				JSONObject standardJsonObject = getStandardObject();
				if (standardJsonObject.has("crlDistributionPoints")) {
					JSONObject crlDistributionPointsObject = standardJsonObject.getJSONObject("crlDistributionPoints");
					if (crlDistributionPointsObject.has("value")) {
						certBuilder.addExtension(Extension.cRLDistributionPoints,
								crlDistributionPointsObject.getBoolean("isCritical"),
								new CrlDistPointsBuilder(crlDistributionPointsObject).build());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			//ocspNoCheck
			try {
				JSONObject standardJsonObject = getStandardObject();
				if (standardJsonObject.has("ocspNoCheck")) {
					ASN1ObjectIdentifier oCSPNoCheckOid = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.48.1.5");

					byte[] p_Buffer = new byte[2];
					p_Buffer[0] = 0x05;
					p_Buffer[1] = 0x00;
					certBuilder.addExtension(oCSPNoCheckOid, false, p_Buffer);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			//authorityInfoAccess
			try {
				JSONObject standardJsonObject = getStandardObject();
				if (standardJsonObject.has("authorityInfoAccess")) {
					JSONObject authorityInfoAccessObject = standardJsonObject.getJSONObject("authorityInfoAccess");
					if (authorityInfoAccessObject.has("value")) {
						certBuilder.addExtension(Extension.authorityInfoAccess,
								authorityInfoAccessObject.getBoolean("isCritical"),
								new AuthInfoAccessBuilder(authorityInfoAccessObject).build());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			//authorityKeyIdentifier
			if (issuerPublicKey != null) {
				try {
					JcaX509ExtensionUtils x509ExtensionUtils = new JcaX509ExtensionUtils();
					certBuilder.addExtension(Extension.authorityKeyIdentifier, false, x509ExtensionUtils
							.createAuthorityKeyIdentifier(SubjectPublicKeyInfo.getInstance(issuerPublicKey.getEncoded())));
				} catch (Exception e4) {
					e4.printStackTrace();
				}
			}
			//subjectKeyIdentifier
			try {
				JcaX509ExtensionUtils x509ExtensionUtils = new JcaX509ExtensionUtils();
				certBuilder.addExtension(Extension.subjectKeyIdentifier, false, x509ExtensionUtils
						.createSubjectKeyIdentifier(SubjectPublicKeyInfo.getInstance(subPublicKey.getEncoded())));
			} catch (Exception e4) {
				e4.printStackTrace();
			}
			//certificatePolicies
			try {
				JSONObject standardJsonObject = getStandardObject();
				if (standardJsonObject.has("certPolicies")) {
					JSONObject certPoliciesObject = standardJsonObject.getJSONObject("certPolicies");
					if (certPoliciesObject.has("value")) {
						JSONArray certPoliciesArray = certPoliciesObject.getJSONArray("value");
						certBuilder.addExtension(Extension.certificatePolicies,
								certPoliciesObject.getBoolean("isCritical"), new CertPoliciesBuilder(certPoliciesArray).build());
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			//subjectAltName
			try {
				JSONObject standardJsonObject = getStandardObject();
				if (standardJsonObject.has("subjectAlternativeName")) {
					JSONObject SANObject = standardJsonObject.getJSONObject("subjectAlternativeName");
					if (SANObject.has("value")) {
						certBuilder.addExtension(Extension.subjectAlternativeName, SANObject.getBoolean("isCritical"),
								new SubjectAltNameBuilder(SANObject).build());
					}
				}
			} catch (CertIOException e2) {
				e2.printStackTrace();
			}
			//poisonMark
			try {
				JSONObject standardJsonObject = getStandardObject();
				if (standardJsonObject.has("poisonMark")) {
					JSONObject poisonMarkObject = standardJsonObject.getJSONObject("poisonMark");
					if (poisonMarkObject.has("oid") && poisonMarkObject.has("isCritical")) {
						String oidString = poisonMarkObject.getString("oid");
						ASN1ObjectIdentifier precertPoisonOid = new ASN1ObjectIdentifier(oidString);
						try {
							certBuilder.addExtension(precertPoisonOid, poisonMarkObject.getBoolean("isCritical"),
									DERNull.INSTANCE);
						} catch (CertIOException exc) {
							exc.printStackTrace();
						}
					}
				}
			} catch (Exception e3) {
				e3.printStackTrace();
			}
			//SCT
			try {
				JSONObject standardJsonObject = getStandardObject();
				if (standardJsonObject.has("SCTs")) {
					JSONObject SCTsObject = standardJsonObject.getJSONObject("SCTs");
					if (SCTsObject.has("value")) {
						String hexString = SCTsObject.getString("value");
						byte[] bytes = javasafeengine.b64tohex(hexString);
						ASN1ObjectIdentifier SCTsOid = new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.4.2");
						ASN1OctetString octetString = ASN1OctetString.getInstance(bytes);
						try {
							certBuilder.addExtension(SCTsOid, false, octetString);
						} catch (CertIOException excep) {
							excep.printStackTrace();
						}
					}
				}
			} catch (Exception e3) {
				e3.printStackTrace();
			}
			//other-custom-extension
			JcaX509v3CertificateBuilder jcaCertBuilder = (JcaX509v3CertificateBuilder) certBuilder;
			try {
				JSONObject json = new JSONObject(certConfigJson);
				if (json.has("custom")) {
					Class<?> oidClass = Class.forName("com.alderel.customOID.oid4sheca");
					alderelCustomOID customOID = (alderelCustomOID) oidClass.newInstance();
					customOID.addExtensionOfCustomOID(jcaCertBuilder, alderelX509v3CertBuilder.certConfigJson);
				}
			} catch (Exception exception5) {
				exception5.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return certBuilder;
	}
}
