/*
 * Checks a base64 certificate against a base64 certificate chain using the request's "chkMode".
 * The engine's result is returned as "code".
 */
package com.alderel.test;

import com.alderel.safeengine.javasafeengine;

import org.json.JSONObject;

final class scsk_j_test_verifyCert implements alderelTestFunc{
	public String getResponse(String in) {
		JSONObject inJSON = new JSONObject(in);
		JSONObject oJSON = new JSONObject();
		oJSON.put(K_RES_KEY_TYPE, inJSON.getInt(K_REQ_KEY_TYPE));
		
		byte[] bCert = javasafeengine.b64tohex(inJSON.getString(K_REQ_KEY_CERT));
		byte[] bCertChain = javasafeengine.b64tohex(inJSON.getString(K_REQ_KEY_CERTCHAIN));
		final int chkMode = inJSON.getInt(K_REQ_KEY_chkMode);
		
		final javasafeengine oSE = javasafeengine.getInstance();
  		final int ret = oSE.verifyCertificateWithCertChain(bCertChain,bCert,chkMode);
		// The engine's return value is passed through unchanged rather than mapped to 0 or -1.
		oJSON.put(K_RES_KEY_CODE, ret);
		return oJSON.toString();
	}
}
