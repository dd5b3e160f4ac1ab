package com.alderel.safeengine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;

class CertIsRevokeFromLocal extends CertIsRevoke  {

	//获取本地证书吊销列表缓存目录的路径
	public static String getLocalPath() {
		String sPath = System.getenv("windir");
		if(sPath == null) {
			sPath = System.getenv("HOME");
		}
		
		if(sPath == null || sPath.equals("")) {
			sPath = "/";
		}
		
		int cEnd = sPath.charAt(sPath.length() - 1);
		if(cEnd == '\\' || cEnd == '/') {
			sPath += "alderel_crl_cache/";
		}
		else {
			sPath += "/alderel_crl_cache/";
		}
		
		
		if(sPath.indexOf( "/alderel_crl_cache/" ) > -1 && !sPath.equals("") && sPath != null){
	    } else {
	    	sPath += "/alderel_crl_cache/";
	    }
		
		return sPath;
	}
	
	//将证书吊销列表保存到本地缓存
	public static void saveCrl(X509Certificate oCert,byte[] bCRL)  {
		String strCRL = null;
		try {
			String[] dpns = ParseCertificate.getCRLDPN(oCert);
			String tmp = "";
			for(int i=0; i<dpns.length; i++) {
				tmp = dpns[i].toLowerCase();
				if( tmp.startsWith("ldap://") ) {
					break;
				}
				
			}
			if( tmp != null && !tmp.equals("")) {
				byte[] temp = Base64.encode(tmp.getBytes());
				tmp = new String(temp);
				
				tmp = tmp.replace("+", "");
				tmp = tmp.replaceAll("/", "");
				tmp = tmp.replaceAll("\r", "");
				tmp = tmp.replaceAll("\n", "");
				
				strCRL = tmp;
			}
		
		}catch(Exception ex) {
		}

		try {
			File file = new File(getLocalPath());
			file.mkdirs();
		}catch(Exception e) {
		}
		
		
		String sPath = getLocalPath() + (strCRL);
		
		try {
			FileOutputStream fos = new FileOutputStream(sPath);
			fos.write(bCRL);
			fos.close();
		}catch(Exception ex) {
			return;
		}
	}
		
	//如果不存在本地证书列表就不需要提示了
	@Override
	public void showError() {
		return ;
	}

	//从本地缓存读取证书吊销列表
	@Override
	public byte[] fetchDPN(String sDPN) {
		String sPath = getLocalPath();
		sPath += sDPN;
		
		byte[] btCRL = (byte[])null;
		try {
			FileInputStream fis = new FileInputStream(sPath);
			
			btCRL = new byte[fis.available()];
			fis.read(btCRL);
			
			fis.close();

			return btCRL;
		}
		catch(Exception ex) {
			showError();
			return null;
		}
	}

	//获取证书CRL分发点对应的本地缓存文件名
	@Override
	public String[] getDPNs(X509Certificate oCert) {
			String strCRL = null;
			try {
				String[] dpns = ParseCertificate.getCRLDPN(oCert);
				String tmp = "";
				for(int i=0; i<dpns.length; i++) {
					tmp = dpns[i].toLowerCase();
					if( tmp.startsWith("ldap://") ) {
						break;
					}
					
				}
				if( tmp != null && !tmp.equals("")) {
					byte[] temp = Base64.encode(tmp.getBytes());
					tmp = new String(temp);
					
					tmp = tmp.replace("+", "");
					tmp = tmp.replaceAll("/", "");
					tmp = tmp.replaceAll("\r", "");
					tmp = tmp.replaceAll("\n", "");
					
					strCRL = tmp;
				}
			
			}catch(Exception ex) {
			
			}
			
			return new String[]{ strCRL };
		
	}
	
	public static void main(String[] args) {
		
		String path = getLocalPath();
		System.out.print(path);
	}
	
	
}
