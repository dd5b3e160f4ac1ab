/*
 * Sets the contract for request handlers: take a JSON request string and return a JSON response
 * string, using these key names.
 */
package com.alderel.test;

interface alderelTestFunc {
	/**
	 * Interface fields are implicitly public static final. The dispatcher returns the same text as
	 * a literal, not through this constant.
	 */
	public String K_RES_ERR_MSG = "{code:-1}";
	
	public String K_RES_KEY_CODE = "code";
	public String K_RES_KEY_TYPE = "type";
	public String K_RES_KEY_DATA = "data";
	public String K_RES_KEY_CERT = "cert";
    
	public String K_REQ_KEY_TYPE = "type";
    public String K_REQ_KEY_CERT = "cert";
    public String K_REQ_KEY_CERTCHAIN = "certChain";
    public String K_REQ_KEY_RAW = "raw";
    public String K_REQ_KEY_CSR = "csr";
    public String K_REQ_KEY_chkMode = "chkMode";
    public String K_REQ_KEY_Provider = "provider"; 
    public String K_REQ_KEY_Index = "index"; 
    public String K_REQ_KEY_modLen = "modLen"; 

    public String getResponse(String in);
}
