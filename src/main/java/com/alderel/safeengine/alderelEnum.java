/*
 * Shares string keys and numeric settings across the package as constants of an interface. They
 * cover certificate field and DN attribute names, JSON keys for certificate details and
 * extensions, and verification modes. They also cover algorithm names, a symmetric key length, a
 * block size, padding positions and PKCS7 map keys. Nothing here has behaviour; classes use these
 * names so that producers and readers of the same maps and JSON objects agree on spelling.
 */
package com.alderel.safeengine;

public interface alderelEnum {
	public static final String K_SHCA_CERT_VERSION = "version";
	public static final String K_SHCA_CERT_SN = "SN";
	public static final String K_SHCA_CERT_SIGNALGO = "signAlg";
	public static final String K_SHCA_CERT_SUBJECT = "subject";
	public static final String K_SHCA_CERT_ISSUER = "issuer";
	public static final String K_SHCA_CERT_DATE_START = "startDate";
	public static final String K_SHCA_CERT_DATE_END = "endDate";
	public static final String K_SHCA_CERT_DN_CN = "CN";
	public static final String K_SHCA_CERT_DN_C = "C";
	public static final String K_SHCA_CERT_DN_O = "O";
	public static final String K_SHCA_CERT_DN_OU = "OU";
	public static final String K_SHCA_CERT_DN_ST = "ST";
	public static final String K_SHCA_CERT_DN_L = "L";
	public static final String K_SHCA_CERT_DN_E = "E";

	/**
	 * The pattern gives 14 digits from year to second with no separators. HH is the 24-hour clock,
	 * so an afternoon hour reads as 13 to 23.
	 */
	public static final String K_ALDEREL_CERT_DATE_FORMAT = "yyyyMMddHHmmss";

	public static final String K_JSON_KEY_BASIC = "basic";
	public static final String K_JSON_KEY_STANDARD = "standard";

	public static final String K_JSON_KEY_SERIALNUMBER = "serialnumber";
	public static final String K_JSON_KEY_NOTAFTER = "notafter";
	public static final String K_JSON_KEY_NOTBEFORE = "notbefore";
	public static final String K_JSON_KEY_ISSUER = "issuerDN";
	public static final String K_JSON_KEY_SUBJECT = "subjectDN";

	public static final String K_JSON_KEY_VALUE = "value";
	/**
	 * Two separate keys, value and val, are kept; they are not interchangeable when reading JSON.
	 */
	public static final String K_JSON_KEY_VAL = "val";

	public static final String K_JSON_KEY_STANDARD_SAN_otherName = "otherName";
	public static final String K_JSON_KEY_STANDARD_SAN_dnsName = "dnsName";
	public static final String K_JSON_KEY_STANDARD_SAN_ipAddress = "ipAddress";
	public static final String K_JSON_KEY_STANDARD_SAN_email = "email";
	public static final String K_JSON_KEY_STANDARD_SAN_type = "type";
	public static final String K_JSON_KEY_OID = "oid";
	public static final String K_JSON_KEY_STANDARD_CRL = "crlDistributionPoints";
	public static final String K_JSON_KEY_STANDARD_OCSP = "authorityInfoAccess";
	public static final String K_JSON_KEY_STANDARD_subjectAlternativeName = "subjectAlternativeName";
	public static final String K_JSON_KEY_STANDARD_CERTPOLICIES = "certPolicies";
	public static final String K_JSON_KEY_STANDARD_CERTPOLICIES_Identifier = "policyIdentifier";
	public static final String K_JSON_KEY_STANDARD_CERTPOLICIES_policyQualifiers = "policyQualifiers";
	public static final String K_JSON_KEY_STANDARD_CERTPOLICIES_policyQualifiers_CPSuri = "CPSuri";
	public static final String K_JSON_KEY_STANDARD_extKeyUsage = "extKeyUsage";

	/**
	 * Mode values are 0, 1 and 8; code that compares them must use these exact numbers.
	 */
	public static final int K_VERIFY_CERTIFICATE_MODE_CRL = 1;
	public static final int K_VERIFY_CERTIFICATE_MODE_OCSP = 8;
	public static final int K_VERIFY_CERTIFICATE_MODE_NORMAL = 0;

	public static final String K_ALDEREL_ALG_NAME_SM4 = "SM4";
	public static final String K_ALDEREL_ALG_NAME_AES = "AES";
	public static final String K_ALDEREL_ALG_NAME_MD5 = "MD5";
	public static final String K_ALDEREL_ALG_NAME_SHA1 = "SHA1";
	public static final String K_ALDEREL_ALG_NAME_SHA256 = "SHA256";
	public static final String K_ALDEREL_ALG_NAME_SM3 = "SM3";

	/**
	 * 16 bytes equals 128 bits divided by 8.
	 */
	public static final int K_ALDEREL_128BIT_SYMKEY_LEN = 16;
	public static final String K_ALDEREL_SM3WITHSM2 = "SM3withSM2";

	/**
	 * 1 * 1024 * 1024 gives 1,048,576 bytes.
	 */
	public static final int K_ALDEREL_BLOCK_SIZE = 1 * 1024 * 1024;

	/**
	 * Head is 1 and tail is 0, so a zero value selects tail padding.
	 */
	public static final int K_ALDEREL_PADDING_AT_HEAD = 1;
	public static final int K_ALDEREL_PADDING_AT_TAIL = 0;

	/**
	 * Keys for the parts of a PKCS7 signing map: signer certificate, algorithm, signature and
	 * original data.
	 */
	public static final String K_PKCS7_signCert = "signCert";
	public static final String K_PKCS7_signAlgo = "signAlgo";
	public static final String K_PKCS7_signData = "signData";
	public static final String K_PKCS7_rawData = "rawData";
}
