package com.alderel.safeengine;

import java.io.ByteArrayInputStream;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;

class ParseCertificate {

	private static void printErr(String sInfo, Exception e) {
		String sErr = null;
		if(sInfo != null) {
			sErr = sInfo;
		}
		
		System.err.println(sErr);
		if(e != null) {
			e.printStackTrace();
		}
		
		System.out.println();
	}
	
	// 跳过DER的标签和长度字段,返回内容部分
	private static byte[] getExtContent(byte[] bExt) {
	
		int tag = bExt[1] & 0xFF;
		int len = 0;
		int outLen = 0;
	
		if( tag >= 0x80) {
			len = tag - 0x80;
			for(int i = 0; i < len; ++i) {
				outLen = outLen << 8;
				outLen += (bExt[i+2] & 0xFF);
			}
		}
		else {
			outLen = tag;
		}
		len += 2;
		
		byte[] bRet = new byte[outLen];
		for(int i = 0; i < outLen; ++i) {
			bRet[i] = bExt[len + i];
		}
		return bRet;
	}

	//解析证书的CRL分发点名称
    public static String[] getCRLDPN(X509Certificate oCert) {
    	ByteArrayInputStream bIn = null;
    	DistributionPoint[] oDP = (DistributionPoint[])null;
    	ASN1InputStream aIn = null;
    	ASN1Sequence seq = null;
    	String[] sDPN = (String[])null;
    	CRLDistPoint oCDP = null;
    	byte[] bPath = (byte[])null;
    	
    	try {
    		bPath = oCert.getExtensionValue("2.5.29.31");
    	}
    	catch(Exception e) {
    		printErr("getCRLDPN getExtensionValue error:", e);
    		return null;
    	}
    	
    	try {
    		bPath = getExtContent(bPath);    		  
    		bIn = new ByteArrayInputStream(bPath);
    	}
    	catch(Exception e) {
    		printErr("getCRLDPN create ByteArrayInputStream error:", e);
    		return null;
    	}

    	try {
    		aIn = new ASN1InputStream(bIn);
    		seq = (ASN1Sequence) aIn.readObject();
    	}
    	catch(Exception e) {
    		printErr("getCRLDPN create ASN1InputStream error:", e);
    		return null;
    	}
        
    	try {
    		oCDP = new CRLDistPoint(seq);	
    	}
    	catch(Exception e) {
    		printErr("getCRLDPN create CRLDistPoint error:", e);
    		return null;
    	}
    	oDP = oCDP.getDistributionPoints();
    	sDPN = new String[oDP.length];
    	
    	for(int iNum = 0; iNum < oDP.length; ++iNum) {
    		try {
    			byte[] bName = oDP[iNum].getDistributionPoint().getName().getDEREncoded();   			
    			bName = getExtContent(bName); 
    			bName = getExtContent(bName);
    			
    			char[] cName = new char[bName.length];
    			for(int i = 0; i < bName.length; ++i) {
    				cName[i] = (char)bName[i];  			
    			}
    			sDPN[iNum] = new String(cName);
    		}
    		catch(Exception e) {
    			printErr("getCRLDPN getDistribuitonPoint error:", e);
    			return sDPN; 
    		}
    	}

		return sDPN;
    }

}
