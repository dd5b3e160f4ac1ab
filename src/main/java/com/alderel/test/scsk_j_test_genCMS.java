/*
 * Builds a PKCS#7 signature for a request. The "raw" and "cert" fields are base64-decoded. A
 * crypto device is picked by the "provider" name, and a new RSA key pair is generated there at
 * "index" with "modLen". The raw data is then signed with SHA1-RSA together with the certificate.
 * The base64 signature goes under "data" with code 0. Missing fields or device errors throw to the
 * dispatcher.
 */
package com.alderel.test;

import com.alderel.cryptoDevice.alderelCryptoDevice;
import com.alderel.cryptoDevice.alderelCryptoDeviceFactory;
import com.alderel.safeengine.alderelUtils;
import com.alderel.safeengine.javasafeengine;

import java.security.KeyPair;

import org.json.JSONObject;

final class scsk_j_test_genCMS implements alderelTestFunc{
  	public String getResponse(String in) {
        JSONObject inJSON = new JSONObject(in);
        
        byte[] 	bRaw = javasafeengine.b64tohex(inJSON.getString(K_REQ_KEY_RAW));
        byte[] 	bCert = javasafeengine.b64tohex(inJSON.getString(K_REQ_KEY_CERT));
      	final String sProviderName = inJSON.getString(K_REQ_KEY_Provider); 
      	final int 	 dIdx = inJSON.getInt(K_REQ_KEY_Index); 
      	final int 	 dModLen = inJSON.getInt(K_REQ_KEY_modLen);
      	
      	alderelCryptoDevice myCryptoDevice = alderelCryptoDeviceFactory.getInstance(sProviderName); 
	    // The key pair is generated on every request, not loaded.
	    KeyPair myKR = myCryptoDevice.genRSAKeyPairFromCryptoDevice(dIdx,dModLen);//生成RSA密钥对
	    final byte[] bP7sign = myCryptoDevice.doRSAPKCS7signWithDeviceKeyPair(myKR, bCert, bRaw, alderelUtils.K_SGD_SHA1_RSA,false);//生成RSA-PKCS7 签名
	    
		JSONObject oJSON = new JSONObject();
		// The response echoes the request type so the client can match replies.
		oJSON.put(K_RES_KEY_TYPE, inJSON.getInt(K_REQ_KEY_TYPE));
		oJSON.put(K_RES_KEY_DATA, javasafeengine.hex2b64(bP7sign));
		oJSON.put(K_RES_KEY_CODE, 0);
		return oJSON.toString();
  	}
}
