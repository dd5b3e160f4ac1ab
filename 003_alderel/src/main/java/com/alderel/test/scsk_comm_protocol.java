package com.alderel.test;

import org.json.JSONObject;

public class scsk_comm_protocol {
	public String getResponse(String retXmlStr)
	{
		String strRet = "{code:-1}";
		try {
			JSONObject head = new JSONObject(retXmlStr);
			
			// "type" encodes the table row in its hundreds and the column in the remainder
			int type = head.getInt("type") / 100;
			int subtype = head.getInt("type") % 100;
			
			Class c = Class.forName("com.alderel.test." + K_Test_ClassName[type][subtype]);
			ResponseHandler instance;
			instance = (ResponseHandler)c.newInstance();
			strRet = instance.execute();
		}
		catch (Exception e) {e.printStackTrace();}
		
		return strRet;
	};
	
	public static final String[][] K_Test_ClassName = 
	{
			{"", "scsk_j_test_makeCertWithCSR", "", "", "", ""},
			{"", "", "scsk_j_test_getVersion", "", "", "", ""},
			{"scsk_j_test_genCMS", "", "", "", "", "", ""},
			{"", "scsk_j_test_verifyCert", "", "", "", "", ""}
	};
}
