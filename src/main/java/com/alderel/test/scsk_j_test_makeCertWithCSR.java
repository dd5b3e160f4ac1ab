/*
 * Issues an SM2 certificate for the public key inside a base64 CSR. The template is read from
 * safeengine/makeCert.txt on each call. A key pair is generated on the "LocalCrypto" device at
 * index 0, and the CSR is parsed to JSON. Its PUBKEY is decoded and certified with the device key
 * pair and the template. The base64 certificate is returned under "cert" with code 0.
 */
package com.alderel.test;

import com.alderel.cryptoDevice.alderelCryptoDevice;
import com.alderel.cryptoDevice.alderelCryptoDeviceFactory;
import com.alderel.safeengine.javasafeengine;
import com.alderel.safeengine.alderelUtils;

import java.security.KeyPair;

import org.json.JSONObject;

final class scsk_j_test_makeCertWithCSR implements alderelTestFunc{
  	public String getResponse(String in) {
  		// The file is reread per request and decoded with the platform default charset.
  		final String mysJsonCtx4genCert = new String(alderelUtils.readBufferFromFilePath("safeengine/makeCert.txt")); 

  		alderelCryptoDevice lcDevice = alderelCryptoDeviceFactory.getInstance("LocalCrypto");
  		JSONObject inJSON = new JSONObject(in);
   	    JSONObject oJSON = new JSONObject();
   	    oJSON.put(K_RES_KEY_TYPE, inJSON.getInt(K_REQ_KEY_TYPE));
   		
   		final byte[] bCSR = javasafeengine.b64tohex(inJSON.getString(K_REQ_KEY_CSR));
   		byte[] bCert = null;
   		
   		KeyPair kr = lcDevice.genSM2KeyPairFromCryptoDevice( 0 );// 在索引0生成一对sm2密钥
		String sJsonCsr = javasafeengine.getJSONStringOfP10FromCSR(bCSR);
		JSONObject jsonCsr = new JSONObject(sJsonCsr);
		// The subject key comes from the CSR's parsed JSON, not from the generated pair. The
		// generated pair only signs.
		final byte[] bSubjectPublickey = javasafeengine.b64tohex(jsonCsr.getString("PUBKEY"));
		bCert = lcDevice.generateSM2CertWithDeviceKeyPair(kr,bSubjectPublickey,mysJsonCtx4genCert);
		oJSON.put(K_RES_KEY_CERT, javasafeengine.hex2b64(bCert));
		oJSON.put(K_RES_KEY_CODE, 0);
		return oJSON.toString();
  	}
}
