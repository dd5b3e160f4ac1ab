package com.alderel.safeengine;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;

abstract class CertIsRevoke {

	/* 获取相关证书的声明点,每个子类必须实现 */
	public abstract String[] getDPNs(X509Certificate oCert);

	/* 从某个声明点获取CRL,每个子类必须实现 */
	public abstract byte[] fetchDPN(String sDPN);

	/* 当获取crl失败的时候,每个子类必须实现 */
	public abstract void showError();
	
	// 返回1表示未吊销(并缓存CRL), 0表示已吊销, -1表示无法获取CRL
	public int certIsRevoked(X509Certificate oCert) {
		String[] arrDPNs = getDPNs(oCert);
		for(int iNum = 0; iNum < arrDPNs.length; ++iNum) {
			byte[] bCRL = fetchDPN(arrDPNs[iNum]);
			if(bCRL != null && bCRL.length != 0) {
				boolean bret = crlVerify(oCert, bCRL);
				if( bret ) {
					CertIsRevokeFromLocal.saveCrl(oCert,bCRL);
					return 1;
				}
				System.out.println("Certificate revoked");
				return 0;
			} else {
				if(iNum < arrDPNs.length - 1) {
					continue;
				}
				
				showError();
				return -1;
			}
		}

		return -1;
	}

	
	// 解析CRL(支持DER及Base64编码),证书未被吊销时返回true
	protected boolean  crlVerify(X509Certificate oCert, byte[] bCrl) {
		X509CRL oCRL = null;
		CertificateFactory cf = null;
		ByteArrayInputStream bIn = null;

		try {
			cf = CertificateFactory.getInstance("X.509");
		}
		catch(Exception e) {
			printErr("crlIsRevocked factory getInstance error:", e);
			return false;
		}
		
		
		try {
			bIn = new ByteArrayInputStream(bCrl);
		}
		catch(Exception e) {
			printErr("crlIsRevocked create ByteArrayInputStream error:", e);
			return false;
		}
	
		
		try {
			oCRL = (X509CRL)cf.generateCRL(bIn);
		}
		catch(Exception e) {
			
			try {
			
				bCrl = Base64.decode(bCrl);
				bIn = new ByteArrayInputStream(bCrl);
			}
			catch(Exception ex) {
				printErr("crlIsRevocked create ByteArrayInputStream error:", ex);
				return false;
			}
			
			try {
				oCRL = (X509CRL) cf.generateCRL(bIn);
			}
			catch(Exception ex) {
				printErr("crlIsRevocked factory generateCRL error:", ex);
				return false;
			}
		}
		
		return crlVerify(oCert, oCRL);
	}

	private static boolean crlVerify(X509Certificate oCert, X509CRL oCrl) {

		boolean ret = false;
		try {
			ret = oCrl.isRevoked(oCert);
		}
		catch(Exception e) {
			printErr("crlVerify isRevoked error:", e);
		}
		
		return !ret;
	}
	
	private static void printErr(String sInfo, Exception e) {
		String sErr = null;
		if(sInfo != null) {
			sErr = sInfo;
		}
		
		System.err.println(sErr);
		
		System.out.println();
	}
	
}
