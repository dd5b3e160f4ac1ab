/*
 * Holds the parts of a digital envelope as public fields: retCode starts at -1, and the algorithm
 * IDs default to SM4 and SM2.
 */
package com.alderel.safeengine;

/**
 * 数字信封结构类
 */
public class alderelEnvelopeStructure {

	// 返回码
	public int retCode = -1;
	public int symAlgoID = alderelUtils.K_ALDEREL_SYM_SM4;  /**< 数字加密算法标识 */
	public int asymAlgoID = alderelUtils.K_ALDEREL_ASYM_SM2;  /**< 非对称算法标识 */
	public byte[] cert = null; /**< 对称加密密钥所使用的证书对应公钥保护 */
	public byte[] symCipherIV = null;  /**< DES/SM4对称加密IV */
	public byte[] symkeyCipher = null; /**< 对称加密密钥密文 */
    public byte[] cipherText = null;    /**< 对称加密结果 */
}
