package com.alderel.safeengine;

import java.security.cert.X509Certificate;

class CertIsRevokeFromUrl extends CertIsRevoke  {
	
	public void SetConnectTimeout(int timeout) {
		FetchCRL.SetConnectTimeout(timeout);
	}
	
	public void SetReadTimeout(int timeout) {
		FetchCRL.SetReadTimeout(timeout);
	}
	
	//根据url提取证书吊销列表 
	@Override
	public byte[] fetchDPN(String sDPN) {
		byte[] bt = FetchCRL.getCRL(sDPN);
		return bt;
	}
	//获取证书的吊销列表url
	@Override
	public String[] getDPNs(X509Certificate oCert) {
		return ParseCertificate.getCRLDPN(oCert);
	}

	//提示吊销列表失败
	@Override
	public void showError() {
		System.err.println("crlIsRevocked getCRL error.");
	}

}
