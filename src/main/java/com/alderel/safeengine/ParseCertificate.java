/*
 * Reads the CRL distribution point names out of an X.509 certificate. getCRLDPN takes the raw
 * extension value, strips DER headers by hand with getExtContent, and parses the rest with Bouncy
 * Castle as a CRLDistPoint. Each point's name bytes are then turned into a string. Errors are
 * printed to standard error and produce either null or a shortened array.
 */
package com.alderel.safeengine;

import java.io.ByteArrayInputStream;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.Extension;

/**
 * 解析证书内容
 * 方法：
 * getCRLDPN(X509Certificate oCert)返回证书CDP URL或者Ldap地址
 */

class ParseCertificate{
	
	/**
	 * 屏幕打印错误信息
	 * @param sInfo
	 * @param e
	 */
	private static void printErr(String sInfo,Exception e)
	{
		String sErr = null;
		if(sInfo != null) sErr = sInfo;
		
		System.err.println(sErr);
		if(e!=null) e.printStackTrace();
		System.out.println();
	}
	
	/**
	 * 获取扩展内容
	 * @param bExt
	 * @return
	 */
	private static byte[] getExtContent(byte[] bExt)
	{
      // Reads one DER tag-length header at the start of bExt and returns the content bytes after
      // it; the tag byte itself is not checked. Short form: 04 1E gives 30 bytes starting at index
      // 2. Long form: 04 81 A0 gives 160 bytes starting at index 3.
      int iBL=0;
      int tag=bExt[1]&0xff;
      int len=0;
      int outLen=0;
      if (tag<128)    
      {
       outLen=tag;
      }
      else
      {
       len=tag-128;
       outLen=0;
       for(int i=0;i<len;i++)
       { 
         outLen<<=8; 
         outLen+=(bExt[i+2]&0xff);
       }
      }
     iBL+=len;

     len=2+iBL;
     byte[] bRet=new byte[outLen];
     for(int i=0;i<outLen;i++)
     	bRet[i] = bExt[len+i];

     return bRet;
	}
	

	/**
	 * 获取证书扩展项CRLDP值
	 * @param oCert
	 * @return
	 */
	public static String[] getCRLDPN(X509Certificate oCert)
	{
		byte[] bPath = null;
		byte[] bName = null;
		ByteArrayInputStream bIn = null;
		DistributionPoint[] oDP = null;
		ASN1InputStream aIn=null;
		ASN1Sequence seq=null;
		String[] sDPN = null;
		CRLDistPoint oCDP = null;
		
		try{
	    // getExtensionValue returns the value wrapped in an OCTET STRING, which getExtContent
	    // removes next. When the extension is absent, the null value makes getExtContent throw,
	    // and the method returns null.
	    bPath = oCert.getExtensionValue(Extension.cRLDistributionPoints.getId());
		}catch(Exception e)
		{
			printErr("getCRLDPN getExtensionValue error:",e);
			return null;
		}
	    try{
		    bPath = getExtContent(bPath);
		    bIn = new ByteArrayInputStream(bPath);

	    }catch(Exception e)
	    {
	        printErr("getCRLDPN create ByteArrayInputStream error:",e);
			return null;
	    }
	    try
	    {
		    aIn=new ASN1InputStream(bIn); 
			seq=(ASN1Sequence) aIn.readObject();
	    }catch(Exception e)
	    {
	        printErr("getCRLDPN create ASN1InputStream error:",e);
			return null;
	    }
		  
		 
	    try{
          oCDP = CRLDistPoint.getInstance(seq);

	    }catch(Exception e)
	    {
	        printErr("getCRLDPN create CRLDistPoint error:",e);
			return null;
	    }
	    
	    oDP = oCDP.getDistributionPoints();
	    sDPN = new String[oDP.length];
	    char[] cName = null;
	    for(int iNum=0;iNum < oDP.length;iNum++)
	    {
	    	try{
			    // The two strips drop the header of the name wrapper and then the header of its
			    // first general name, leaving that name's raw bytes, so each point yields one
			    // string.
			    bName = oDP[iNum].getDistributionPoint().getName().toASN1Primitive().getEncoded();
			    bName = getExtContent(bName);
			    bName = getExtContent(bName);
		    
			    cName = new char[bName.length];
			    // Each byte becomes one char directly, without charset decoding.
			    for(int i =0 ; i<bName.length;i++)
			    	cName[i] = (char)bName[i];
			    sDPN[iNum] = new String(cName);
	    	}catch(Exception e)
		    {
		        printErr("getCRLDPN getDistribuitonPoint error:",e);
		        // A failing point ends the loop and returns only the names read before it; a
		        // failure on the first point gives an empty array.
		        return Arrays.copyOf(sDPN, iNum);
		    }
	    }
	    
		return sDPN;
	}

}
