package com.alderel.cryptoDevice;

import java.io.InputStream;
import java.security.KeyPair;
import java.util.Date;

public interface alderelCryptoDevice {
  int  K_CRYPTO_DEVICE_RND_MAX_SIZE = 1024; //产生随机数最大的 Byte的数量

  int  calcRSAsignIndexFromCryptoDevice(int keyIndex); //计算RSA签名证书的索引
  int  calcRSAencryptIndexFromCryptoDevice(int keyIndex); //计算RSA加密证书的索引
  int  calcECCsignIndexFromCryptoDevice(int keyIndex); //计算椭圆曲线签名证书的索引
  int  calcECCencryptIndexFromCryptoDevice(int keyIndex); //计算椭圆曲线加密证书的索引

  int  calcSM2signIndexFromCryptoDevice(int keyIndex); //计算SM2签名证书的索引
  int  calcSM2encryptIndexFromCryptoDevice(int keyIndex); //计算SM2加密证书的索引
  int  calcDeviceSM2signIndexFromGmSM2Index(int keyIndex);
  int  calcDeviceSM2encryptIndexFromGmSM2Index(int keyIndex);

  KeyPair  genRSAKeyPairFromCryptoDevice(int iKeyAlgType, int keyLen); //0 签名，1 加密
  KeyPair  genSM2KeyPairFromCryptoDevice(int iKeyAlgType);
  KeyPair  genECCKeyPairFromCryptoDevice(int iKeyAlgType, int keyLen); //0 签名，1 加密

  //获取设备内产生的随机数
  byte[]   genRandomBytesByDevice(int keyAlg, int numBytes);

  //在密码设备中直接完成对称加密
  byte[]   doSymEncryptByDevice(byte[] data, int keyAlg, byte[] param);
  byte[]   doSymDecryptByDevice(byte[] data, int keyAlg, byte[] param);

  byte[]   doRSADecryptWithDeviceKeyPair(KeyPair keyPair, byte[] enc);
  byte[]   doSM2DecryptWithDeviceKeyPair(KeyPair keyPair, byte[] enc);

  byte[]   encodePKCS7EnveloperByDevice(byte[] content, byte[] encryptCert, int algId);

  byte[]   decodePKCS7EnveloperWithDeviceKeyPair(KeyPair keyPair, byte[] samContent);

  byte[]   doRSASignWithDeviceKeyPair(KeyPair keyPair, byte[] hash, int alg);
  byte[]   doSM2SignWithDeviceKeyPairByStream(KeyPair keyPair, InputStream ios);
  byte[]   doRSASignWithDeviceKeyPairByStream(KeyPair keyPair, InputStream ios, int algType);
  byte[]   doSM2SignWithDeviceKeyPair(KeyPair keyPair, byte[] hash);
  byte[]   doECCSignWithDeviceKeyPair(KeyPair keyPair, byte[] hash, int alg);

  byte[] doRSAPKCS7signWithDeviceKeyPair(KeyPair keyPair, byte[] content, byte[] signCert, int hashAlg, boolean detached);
  byte[] doSM2PKCS7signWithDeviceKeyPair(KeyPair keyPair, byte[] content, byte[] signCert, boolean detached);
  byte[] doECCPKCS7signWithDeviceKeyPair(KeyPair keyPair, byte[] content, byte[] signCert, int hashAlg, boolean detached);

  byte[] generateRSACsrWithDeviceKeyPair(KeyPair keyPair, int hashAlg, String subject);
  byte[] generateSM2CsrWithDeviceKeyPair(KeyPair keyPair, String subject);
  byte[] generateECCCsrWithDeviceKeyPair(KeyPair keyPair, int hashAlg, String subject);

  byte[] generateRSACertWithDeviceKeyPair(KeyPair keyPair, byte[] csr2pemBytes, int hashAlg, String validityDate);
  byte[] generateSM2CertWithDeviceKeyPair(KeyPair keyPair, byte[] csr2pemBytes, String validityDate);
  byte[] generateECCCertWithDeviceKeyPair(KeyPair keyPair, byte[] csr2pemBytes, int hashAlg, String validityDate);

  byte[] generateRSACrlWithDeviceKeyPair(KeyPair keyPair, byte[] crlEntryList, int hashAlg, String validityDate);
  byte[] generateRSACrlWithDeviceKeyPairByPreviousCrlPath(KeyPair keyPair, byte[] crlEntryList, int hashAlg, String validityDate,String previousCrlPath);
  byte[] generateRSACrlWithDeviceKeyPairByHistoryCrlFolder(KeyPair keyPair,byte[] crlEntryList,int hashAlg,String validityDate,String historyCrlFolder);

  byte[] generateSM2CrlWithDeviceKeyPair(KeyPair keyPair, byte[] crlEntryList, String validityDate);
  byte[] generateSM2CrlWithDeviceKeyPairByPreviousCrlPath(KeyPair keyPair,byte[] crlEntryList,String validityDate,String previousCrlPath);
  byte[] generateSM2CrlWithDeviceKeyPairByHistoryCrlFolder(KeyPair keyPair,byte[] crlEntryList,String validityDate,String historyCrlFolder);

  byte[] generateECCCrlWithDeviceKeyPair(KeyPair keyPair, byte[] crlEntryList, int hashAlg, String validityDate);

  byte[] generateRSAocspWithDeviceKeyPair(KeyPair keyPair, byte[] certs, byte[] certIds, int hashAlg, String validityDate);
  byte[] generateSM2ocspWithDeviceKeyPair(KeyPair keyPair, byte[] certs, byte[] certIds, String validityDate);
  byte[] generateECCocspWithDeviceKeyPair(KeyPair keyPair, byte[] certs, byte[] certIds, int hashAlg, String validityDate);

  byte[] genrateRSAtimeStampResWithDeviceKeyPair(KeyPair keyPair, byte[] request, byte[] timeStamptCert, Date curentTimestamp, int hashAlg, String policyOID);
  byte[] genrateSM2timeStampResWithDeviceKeyPair(KeyPair keyPair, byte[] request, byte[] timeStamptCert, Date curentTimeStamp, String policyOID);
  byte[] genrateECCtimeStampResWithDeviceKeyPair(KeyPair keyPair, byte[] request, byte[] timeStamptCert, Date curentTimestamp, int hashAlg, String policyOID);


  public byte[]  decodeRSAEnveloperByALDERELStandard(KeyPair keyPair, byte[] content, int keyIndex);
}
