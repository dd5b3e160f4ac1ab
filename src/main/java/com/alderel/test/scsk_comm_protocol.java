/*
 * Sends a JSON request to a handler class chosen by its "type" number. The hundreds part selects a
 * row of K_Test_ClassName, and the remainder selects a column. That class name is loaded by
 * reflection from this package, created, cast to alderelTestFunc and asked for the response. Any
 * failure along the way gives "{code:-1}".
 */
package com.alderel.test;

import org.json.JSONObject;

public class scsk_comm_protocol {
	/**
	 * Only types 1, 102, 200 and 301 name a class. An empty entry makes Class.forName look up
	 * "com.alderel.test.", which fails and yields the error reply.
	 */
	public final static String[][]	K_Test_ClassName = 
		{
			{
				"",										//0，其他
				"scsk_j_test_makeCertWithCSR",			//1，通过CSR来生成证书
				"", 									//2，
				"", 									//3，
				"", 									//4，
				"" 										//5，
			},
			{
				"", 									//100
				"",										//101
				"scsk_j_test_getVersion", 				//102，获取软件SDK信息
				"", 									//103
				"", 									//104
				"", 									//105
				"" 										//106
			},
			{
				"scsk_j_test_genCMS", 					//200， 生成cms，P7签名
				"",										//201
				"",										//202
				"",										//203
				"", 									//204
				"", 									//205
				"" 										//206
			},
			{
				"",										//300
				"scsk_j_test_verifyCert",				//301，校验证书
				"", 									//302，
				"", 									//303，
				"", 									//304，
				"", 									//305，
				"" 										//306
			}
					
		};

	/**
	 * 函数功能：将json请求，转为json响应返回
	 * @param in 请求数据 
	 * @return 返回响应字符串
	 */
  	public String getResponse(String in) {
  		// This stays the reply unless a handler returns normally.
  		String o_Str = "{code:-1}";
  		try {
  	        JSONObject inJSON = new JSONObject(in);
  	        // type的百位为行号，余数为列号
  	        int row = inJSON.getInt("type") / 100;
  	        int col = inJSON.getInt("type") % 100;
  			// Example: type 301 gives row 3, column 1, so scsk_j_test_verifyCert is loaded. Type
  			// 107 gives column 7, which is beyond row 1's seven entries and throws.
  			Class<?> cls = Class.forName("com.alderel.test."+ K_Test_ClassName[row][col]);
  			// A public or package-visible no-argument constructor is needed. The handlers' default
  			// constructors satisfy this.
  			Object obj = cls.newInstance();
  			alderelTestFunc o = (alderelTestFunc) obj;
  			o_Str = o.getResponse(in);
		} catch (Exception e) {
			// Exceptions thrown inside a handler are caught here too, so callers always get a
			// string.
			e.printStackTrace();
		}
  		return o_Str;
  	}
}
