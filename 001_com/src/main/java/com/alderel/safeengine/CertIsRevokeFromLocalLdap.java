package com.alderel.safeengine;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.Vector;

import org.bouncycastle.util.encoders.Base64;

class CertIsRevokeFromLocalLdap extends CertIsRevoke  {
	
	//根据url获取证书吊销列表
	@Override
	public byte[] fetchDPN(String sDPN) {				
		return FetchCRL.getCRL(sDPN);
	}

	//显示错误信息
	@Override
	public void showError() {
		System.err.println("crlIsRevocked getCRL error : local ldap server error!");
	}

	//根据sheca.properties中的URL生成本地ldap服务器上的CRL查询地址
	@Override
	public String[] getDPNs(X509Certificate oCert) {
		String[] dpns = ParseCertificate.getCRLDPN(oCert);
		Vector result = new Vector();
		for(int i=0; i<dpns.length; i++) {
			String tmp = dpns[i].toLowerCase();

				int ibeg = tmp.indexOf('?');
				if( tmp.startsWith("ldap://") ) {
					result.add(tmp);
				}
				
		}
		
		
		String strBase = null;
		try {
			Properties prop = new Properties();
			InputStream is = this.getClass().getClassLoader().getResourceAsStream("alderel.properties");
			
			prop.load(is);
			strBase = prop.getProperty("URL");
		}catch(Exception ex) {
			System.err.println("crlIsRevocked getCRL error : local ldap server is not exist;!");
			return null;
		}
		
		String[] arrRtn = new String[result.size()];
		for(int i=0; i<result.size(); i++) {			
			String strCN = (String)result.get(i);

			if(strCN.indexOf("/didms/") > -1) {
				String[] tmpstr = strCN.split("/didms/");
				strCN = tmpstr[0] + "/ou=didms,ou=ca crl,o=ca-service.example??sub?(cn="+tmpstr[1]+")";
				
				byte[] temp = Base64.encode(strCN.getBytes());
				strCN = new String(temp);

				if(strCN.indexOf("+") > -1) {
					strCN = strCN.replace("+", "");
				}
				if(strCN.indexOf("/") > -1) {
					strCN = strCN.replaceAll("/", "");
				}
				if(strCN.indexOf("\r") > -1) {
					strCN = strCN.replaceAll("\r", "");
				}
				if(strCN.indexOf("/n") > -1) {
					strCN = strCN.replaceAll("\n", "");
				}
				arrRtn[i] = strBase + "??SUB?(cn=" + strCN +")";
			}
			else if(strCN.indexOf("ldap2.ca-service.example") > -1) {
				arrRtn[i] = strCN;
			}
			else {
				
				byte[] temp = Base64.encode(strCN.getBytes());
				strCN = new String(temp);

				if(strCN.indexOf("+") > -1) {
					strCN = strCN.replace("+", "");
				}
				if(strCN.indexOf("/") > -1) {
					strCN = strCN.replaceAll("/", "");
				}
				if(strCN.indexOf("\r") > -1) {
					strCN = strCN.replaceAll("\r", "");
				}
				if(strCN.indexOf("/n") > -1) {
					strCN = strCN.replaceAll("\n", "");
				}
				arrRtn[i] = strBase + "??SUB?(cn=" + strCN +")";
			}
		}
		 
		
		return arrRtn;
		
	}
	
}
