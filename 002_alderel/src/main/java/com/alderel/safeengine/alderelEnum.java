package com.alderel.safeengine;

public interface alderelEnum {
	/**
	 *  关于证书中的相关定义
	 */
	public final static String K_SHCA_CERT_VERSION = "version";
	public final static String K_SHCA_CERT_SN = "SN";
	public final static String K_SHCA_CERT_SIGNALGO = "signAlg";
	public final static String K_SHCA_CERT_SUBJECT = "subject";
	public final static String K_SHCA_CERT_ISSUER = "issuer";
	public final static String K_SHCA_CERT_DATE_START = "startDate";
	public final static String K_SHCA_CERT_DATE_END = "endDate";
	public final static String K_SHCA_CERT_DN_CN = "CN";           /**< 用户姓名 */
	public final static String K_SHCA_CERT_DN_C = "C";             /**< 国家/地区 */
	public final static String K_SHCA_CERT_DN_O = "O";             /**< 单位字段 */
	public final static String K_SHCA_CERT_DN_OU = "OU";           /**< 部门字段 */
	public final static String K_SHCA_CERT_DN_ST = "ST";           /**< 省份 */
	public final static String K_SHCA_CERT_DN_L = "L";             /**< 地区 */
	public final static String K_SHCA_CERT_DN_E = "E";             /**< E-mail字段 */
	public final static String K_ALDEREL_CERT_DATE_FORMAT = "yyyyMMddHHmmss";    /**< 证书，CRL中时间使用的格式 */
	/**
	 * 关于JSON数据中KEY的定义
	 */
	public final static String K_JSON_KEY_BASIC = "basic";
	public final static String K_JSON_KEY_STANDARD = "standard";
	public final static String K_JSON_KEY_SERIALNUMBER = "serialnumber";
	public final static String K_JSON_KEY_NOTAFTER = "notafter";
	public final static String K_JSON_KEY_NOTBEFORE = "notbefore";
	public final static String K_JSON_KEY_ISSUER = "issuerDN";
	public final static String K_JSON_KEY_SUBJECT = "subjectDN";
	public final static String K_JSON_KEY_VALUE = "value";
	public final static String K_JSON_KEY_VAL = "val";
	public final static String K_JSON_KEY_STANDARD_SAN_otherName = "otherName";
	public final static String K_JSON_KEY_STANDARD_SAN_dnsName = "dnsName";
	public final static String K_JSON_KEY_STANDARD_SAN_ipAddress = "ipAddress";
	public final static String K_JSON_KEY_STANDARD_SAN_email = "email";
	public final static String K_JSON_KEY_OID = "oid";

	//以下是证书扩展字段的定义，JSON的KEY
	public final static String K_JSON_KEY_STANDARD_CRL = "crlDistributionPoints";
	public final static String K_JSON_KEY_STANDARD_OCSP = "authorityInfoAccess";
	public final static String K_JSON_KEY_STANDARD_subjectAlternativeName = "subjectAlternativeName";

	//证书策略
	public final static String K_JSON_KEY_STANDARD_CERTPOLICIES = "certPolicies";
	public final static String K_JSON_KEY_STANDARD_CERTPOLICIES_Identifier = "policyIdentifier";
	public final static String K_JSON_KEY_STANDARD_CERTPOLICIES_policyQualifiers = "policyQualifiers";
	public final static String K_JSON_KEY_STANDARD_CERTPOLICIES_policyQualifiers_CPSuri = "CPSuri";

	//证书，用途
	public final static String K_JSON_KEY_STANDARD_extKeyUsage = "extKeyUsage";


	public final static int K_VERIFY_CERTIFICATE_MODE_CRL = 0x0001;
	public final static int K_VERIFY_CERTIFICATE_MODE_OCSP = 0x0008;
	public final static int K_VERIFY_CERTIFICATE_MODE_NORMAL = 0x0000;
	// 数据加密使用的对称算法
	public final static String K_ALDEREL_ALG_NAME_SM4 = "SM4";
	public final static String K_ALDEREL_ALG_NAME_AES = "AES";
	public final static String K_ALDEREL_ALG_NAME_MD5 = "MD5";
	public final static String K_ALDEREL_ALG_NAME_SHA1 = "SHA1";
	public final static String K_ALDEREL_ALG_NAME_SHA256 = "SHA256";
	public final static String K_ALDEREL_ALG_NAME_SM3 = "SM3";

	// 对称加密内部长度定义
	public final static int K_ALDEREL_128BIT_SYMKEY_LEN = 16;
	// SM3withSM2签名算法
	public final static String K_ALDEREL_SM3WITHSM2 = "SM3withSM2";
	// 分组加密块大小：１M
	public final static int K_ALDEREL_BLOCK_SIZE = 0x00100000;
	// PADDING
	public final static int K_ALDEREL_PADDING_AT_HEAD = 0x00000001;
	public final static int K_ALDEREL_PADDING_AT_TAIL = 0x00000000;

	// PKCS7中使用
	public final static String K_PKCS7_signCert = "signCert";
	public final static String K_PKCS7_signAlgo = "signAlgo";
	public final static String K_PKCS7_signData = "signData";
	public final static String K_PKCS7_rawData = "rawData";

}
