package com.alderel.safeengine;

import java.security.cert.X509Certificate;

class CertIsRevokeFromUrl extends CertIsRevoke{
   
	/**
	 * 设置http连接超时
	 * @param timeout
	 */
	public void SetConnectTimeout(int timeout)
	{
		FetchCRL.SetConnectTimeout(timeout);
	}
	
	/**
	 * 设置http读取超时
	 * @param timeout
	 */
	public void SetReadTimeout(int timeout)
	{
		FetchCRL.SetReadTimeout(timeout);
	}
	
	public byte[] fetchDPN(String sDPN){
		return FetchCRL.getCRL(sDPN);

	}

	public String[] getDPNs(X509Certificate oCert){
		// The array always has exactly one slot. The slot stays null when every entry is an LDAP
		// address, and the method returns null when the certificate has no distribution points.
		String[] myCRLs = new String[1];
        String[] oCRLs = ParseCertificate.getCRLDPN(oCert);
        if (oCRLs == null)
        	return null;	/* 无CRL分发点 */
        for (int i = 0; i < oCRLs.length; i++) {
                if(!oCRLs[i].startsWith("ldap://")){
                        myCRLs[0] = oCRLs[i];
                        break;
                }
        }
		return myCRLs;
	}

	public void showError(){
		System.err.println("crlIsRevocked getCRL error.");
	}	

}
