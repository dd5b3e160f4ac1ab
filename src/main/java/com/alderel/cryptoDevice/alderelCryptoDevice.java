/*
 * Declares what every crypto device back end must offer. It maps a caller key index to device key
 * indexes, generates RSA, ECC and SM2 key pairs and random bytes, and does symmetric and
 * asymmetric encryption. It also handles PKCS#7 envelopes and signatures and issues certificate
 * requests, certificates, CRLs, OCSP responses and time-stamp responses. The generators return a
 * KeyPair, and every signing, decrypting and issuing method takes a KeyPair, so a caller first
 * obtains a pair and then passes it in. alderelCryptoDeviceFactory returns one of three
 * implementations, chosen by provider name.
 */
package com.alderel.cryptoDevice;

import java.io.InputStream;
import java.security.KeyPair;
import java.util.Date;

/**
 * No method declares a checked exception, so an implementation can only report failure through its
 * returned value or an unchecked exception.
 */
public interface alderelCryptoDevice {
	/* 设备产生随机数的最大长度 */
	public static final int K_CRYPTO_DEVICE_RND_MAX_SIZE = 1024;
	/* 根据密钥索引计算设备中签名密钥和加密密钥的索引 */
	public int calcECCencryptIndexFromCryptoDevice(int keyIndex);
	/**
	 * With its neighbours this gives two index mappings per algorithm, one for signing and one for
	 * encryption, and all of them take the same caller keyIndex.
	 */
	public int calcECCsignIndexFromCryptoDevice(int keyIndex);
	public int calcRSAencryptIndexFromCryptoDevice(int keyIndex);
	public int calcRSAsignIndexFromCryptoDevice(int keyIndex);
	public int calcSM2encryptIndexFromCryptoDevice(int keyIndex);
	public int calcSM2signIndexFromCryptoDevice(int keyIndex);
	/* 由国密SM2索引计算设备中的签名密钥索引 */
	public int calcDeviceSM2signIndexFromGmSM2Index(int keyIndex);
	/* 由国密SM2索引计算设备中的加密密钥索引 */
	public int calcDeviceSM2encryptIndexFromGmSM2Index(int keyIndex);
	/* 由设备产生密钥对 */
	public KeyPair genECCKeyPairFromCryptoDevice(int keyIndex, int keyLen);
	public KeyPair genRSAKeyPairFromCryptoDevice(int keyIndex, int keyLen);
	/**
	 * Unlike the RSA and ECC generators this takes no keyLen, because SM2 defines a single 256-bit
	 * curve.
	 */
	public KeyPair genSM2KeyPairFromCryptoDevice(int keyIndex);
	/* 产生随机数据 */
	public byte[] genRandomBytesByDevice(int keyIndex, int len);
	/* 对称算法加解密 */
	public byte[] doSymEncryptByDevice(byte[] inData, int symAlgID, byte[] sKey);
	/**
	 * Decryption takes the same symAlgID and raw key bytes as encryption, so the key comes from
	 * the caller and not from a device index.
	 */
	public byte[] doSymDecryptByDevice(byte[] inData, int symAlgID, byte[] sKey);
	/* 非对称算法解密 */
	public byte[] doRSADecryptWithDeviceKeyPair(KeyPair keyPair, byte[] data);
	public byte[] doSM2DecryptWithDeviceKeyPair(KeyPair keyPair, byte[] data);
	/* PKCS7数字信封加解密 */
	public byte[] encodePKCS7EnveloperByDevice(byte[] certDER, byte[] data, int symAlgID);
	/**
	 * Encoding needs only the recipient's DER certificate, while decoding needs the key pair whose
	 * private half opens the envelope.
	 */
	public byte[] decodePKCS7EnveloperWithDeviceKeyPair(KeyPair keyPair, byte[] data);
	/* 非对称算法(RSA, SM2, ECC)签名 */
	public byte[] doRSASignWithDeviceKeyPair(KeyPair keyPair, byte[] data, int algID);
	/**
	 * SM2 signing has no algID, whereas the RSA and ECC forms take one to choose the signature
	 * algorithm.
	 */
	public byte[] doSM2SignWithDeviceKeyPair(KeyPair keyPair, byte[] data);
	public byte[] doECCSignWithDeviceKeyPair(KeyPair keyPair, byte[] data, int algID);
	/* P7签名 */
	public byte[] doRSAPKCS7signWithDeviceKeyPair(KeyPair keyPair, byte[] certDER, byte[] data, int algID, boolean attached);
	/**
	 * attached chooses whether the signed content is embedded in the PKCS#7 structure or left
	 * detached.
	 */
	public byte[] doSM2PKCS7signWithDeviceKeyPair(KeyPair keyPair, byte[] certDER, byte[] data, boolean attached);
	public byte[] doECCPKCS7signWithDeviceKeyPair(KeyPair keyPair, byte[] certDER, byte[] data, int algID, boolean attached);
	/* 对输入流签名 */
	public byte[] doRSASignWithDeviceKeyPairByStream(KeyPair keyPair, InputStream in, int algID);
	public byte[] doSM2SignWithDeviceKeyPairByStream(KeyPair keyPair, InputStream in);
	/* 按SHECA标准解密RSA数字信封 */
	public byte[] decodeRSAEnveloperByALDERELStandard(KeyPair keyPair, byte[] data, int symAlgID);
	/* 产生RSA，SM2或ECC证书请求 */
	public byte[] generateRSACsrWithDeviceKeyPair(KeyPair keyPair, int algID, String subject);
	public byte[] generateSM2CsrWithDeviceKeyPair(KeyPair keyPair, String subject);
	public byte[] generateECCCsrWithDeviceKeyPair(KeyPair keyPair, int algID, String subject);
	/* 利用RSA，SM2或ECC设备密钥签发证书 */
	public byte[] generateRSACertWithDeviceKeyPair(KeyPair keyPair, byte[] subjectPublicKey, int algID, String jsonCtx);
	public byte[] generateSM2CertWithDeviceKeyPair(KeyPair keyPair, byte[] subjectPublicKey, String jsonCtx);
	public byte[] generateECCCertWithDeviceKeyPair(KeyPair keyPair, byte[] subjectPublicKey, int algID, String jsonCtx);
	/**
	 * Overloads with issueCert also receive the issuer's certificate bytes, while the shorter
	 * overloads take only the key pair, the subject public key and jsonCtx.
	 */
	public byte[] generateRSACertWithDeviceKeyPair(KeyPair keyPair, byte[] subjectPublicKey, byte[] issueCert, int algID, String jsonCtx);
	public byte[] generateSM2CertWithDeviceKeyPair(KeyPair keyPair, byte[] subjectPublicKey, byte[] issueCert, String jsonCtx);
	public byte[] generateECCCertWithDeviceKeyPair(KeyPair keyPair, byte[] subjectPublicKey, byte[] issueCert, int algID, String jsonCtx);
	/* 利用RSA，SM2或ECC设备密钥签发CRL，可基于已有CRL文件或历史CRL目录 */
	public byte[] generateRSACrlWithDeviceKeyPair(KeyPair keyPair, byte[] prikeyCert, int algID, String CrlValue);
	public byte[] generateRSACrlWithDeviceKeyPairByPreviousCrlPath(KeyPair keyPair, byte[] prikeyCert, int algID, String CrlValue, String previousCrlPath);
	/**
	 * RSA and SM2 CRLs can be built from CrlValue alone, from CrlValue plus a previous CRL path,
	 * or from CrlValue plus a folder of historical CRLs; ECC offers only the first form.
	 */
	public byte[] generateRSACrlWithDeviceKeyPairByHistoryCrlFolder(KeyPair keyPair, byte[] prikeyCert, int algID, String CrlValue, String historyCrlFolder);
	public byte[] generateSM2CrlWithDeviceKeyPair(KeyPair keyPair, byte[] prikeyCert, String CrlValue);
	public byte[] generateSM2CrlWithDeviceKeyPairByPreviousCrlPath(KeyPair keyPair, byte[] prikeyCert, String CrlValue, String previousCrlPath);
	public byte[] generateSM2CrlWithDeviceKeyPairByHistoryCrlFolder(KeyPair keyPair, byte[] prikeyCert, String CrlValue, String historyCrlFolder);
	public byte[] generateECCCrlWithDeviceKeyPair(KeyPair keyPair, byte[] prikeyCert, int algID, String CrlValue);
	/* 利用RSA，SM2或ECC设备密钥对OCSP响应签名 */
	public byte[] generateRSAocspWithDeviceKeyPair(KeyPair keyPair, byte[] issueCert, byte[] request, int algID, String jsonCtx);
	/**
	 * OCSP signing takes the issuer certificate and the raw request bytes, with a jsonCtx string
	 * as in certificate issuance.
	 */
	public byte[] generateSM2ocspWithDeviceKeyPair(KeyPair keyPair, byte[] issueCert, byte[] request, String jsonCtx);
	public byte[] generateECCocspWithDeviceKeyPair(KeyPair keyPair, byte[] issueCert, byte[] request, int algID, String jsonCtx);
	/* 利用RSA，SM2或ECC设备密钥对时间戳响应签名 */
	public byte[] genrateRSAtimeStampResWithDeviceKeyPair(KeyPair keyPair, byte[] request, byte[] issuer, Date tTime, int algID, String jsonCtx);
	/**
	 * The caller passes the time to stamp as tTime, together with the request and issuer bytes.
	 */
	public byte[] genrateSM2timeStampResWithDeviceKeyPair(KeyPair keyPair, byte[] request, byte[] issuer, Date tTime, String jsonCtx);
	public byte[] genrateECCtimeStampResWithDeviceKeyPair(KeyPair keyPair, byte[] request, byte[] issuer, Date tTime, int algID, String jsonCtx);
}
