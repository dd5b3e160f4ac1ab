/*
 * Answers a version request: it echoes "type", sets code 0 and puts the engine's version string
 * under "data".
 */
package com.alderel.test;

import com.alderel.safeengine.javasafeengine;

import org.json.JSONObject;

final class scsk_j_test_getVersion implements alderelTestFunc{
  	public String getResponse(String in) {
        JSONObject inJSON = new JSONObject(in);
        
		JSONObject oJSON = new JSONObject();
		oJSON.put(K_RES_KEY_TYPE, inJSON.getInt(K_REQ_KEY_TYPE));
		oJSON.put(K_RES_KEY_CODE, 0);
		oJSON.put(K_RES_KEY_DATA,javasafeengine.getVersion());
		return oJSON.toString();
  	}
}
