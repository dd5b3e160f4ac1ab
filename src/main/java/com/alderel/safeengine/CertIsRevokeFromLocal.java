/*
 * Keeps downloaded CRLs as files in a per-user cache directory and reads them back. Each cache
 * file name is alderelUtils.hex2ascii applied to the SHA1 digest of a lowercased distribution
 * point address, plus ".crl". Because saveCrl and getDPNs build the name the same way, fetchDPN
 * can open a file that saveCrl wrote. The saveCrl methods store CRL bytes that were fetched
 * elsewhere; getDPNs followed by fetchDPN is the lookup side.
 */
package com.alderel.safeengine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

class CertIsRevokeFromLocal extends CertIsRevoke {
	
	static Logger logger4this = null;
	
	/**
	 * 获取本地临时存放目录
	 * @return
	 */
	public static String getLocalPath()
	{
		//獲取當前存儲目錄
		String sPath = null;
		
		//獲取應用程序目錄
		sPath = System.getenv("windir");
		// windir is checked first and HOME only when windir is unset; when neither is set the
		// method returns null.
		if(sPath == null)
			sPath = System.getenv("HOME");
		if(sPath != null)
		{
			File oFile = new File(sPath);
			// Example: with HOME=/home/u and no windir, the result is /home/u/alderel_crl_cache.
			File oFileParent = new File(oFile,"alderel_crl_cache");		
			sPath = oFileParent.getAbsolutePath();
		}
		return sPath;
	}
	/**
	 * 按地址保存CRL
	 * @param sLdapUrl
	 * @param bCRL
	 */
	public static void saveCrl(String sLdapUrl,byte[] bCRL)
	{
		String strCRL = null;
		try{
	
			if(sLdapUrl != null && !sLdapUrl.equals(""))
			{
			 // Lowercasing before hashing makes every spelling of one address that differs only in
			 // case map to the same file.
			 byte[] o_hash = javasafeengine.digestMessage(sLdapUrl.toLowerCase().getBytes(),"SHA1");
			 strCRL = alderelUtils.hex2ascii(o_hash)+".crl";
			 if(strCRL != null)
			 {
				 //写入本地
				 String sLocalPath = getLocalPath();
				 File file = new File(sLocalPath);
				 // Creates the cache directory when it is missing and leaves an existing one as it
				 // is.
				 file.mkdirs();
				 
			    File   cache_file=new File(sLocalPath, strCRL);
			    FileOutputStream fos=new FileOutputStream(cache_file.getAbsolutePath());
			    fos.write(bCRL);
			    fos.close();
			 }
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	
	
	/**
	 * 按证书的CRL分发点保存CRL
	 * @param oCert
	 * @param bCRL
	 */
	public static void saveCrl(X509Certificate oCert,byte[] bCRL)
	{
		
	   String[] dpns;
	   String strCRL=null;
	try {
		dpns = ParseCertificate.getCRLDPN(oCert);
		String tmp="";
		for(int i = 0;i<dpns.length;i++)
    	{
    	  tmp = dpns[i].toLowerCase();
    	  if( tmp.startsWith("ldap://") ) break;
    	}
		if(tmp != null && !tmp.equals(""))
		{
		 byte[] o_hash = javasafeengine.digestMessage(tmp.getBytes(),"SHA1");
		 strCRL = alderelUtils.hex2ascii(o_hash)+".crl";
		}
	}catch(Exception ex)
	{
		ex.printStackTrace();
	}
	// Any failure above, including a certificate without readable distribution points, leaves
	// strCRL null, so nothing is written.
	if(strCRL == null) return;
		
    	//写入本地
      try{
        File file = new File(CertIsRevokeFromLocal.getLocalPath());
		 file.mkdirs();
      } catch(Exception ex){
      }
	
      String sPath = new File(CertIsRevokeFromLocal.getLocalPath(), strCRL).getAbsolutePath();
      alderelUtils.logger_debug(logger4this,"save CRL on local:" + sPath);
      try{
    	  FileOutputStream fos = new FileOutputStream(sPath);
          fos.write(bCRL);
          fos.close();
      } catch(Exception ex )
      {
    	  ex.printStackTrace();
      }
	}
	
	
	public void showError(){
		
	}
	
	/**
	 * sDPN is a cache file name as built by getDPNs, not an address. A missing or unreadable file
	 * gives null after showError, which does nothing in this class.
	 */
	public byte[] fetchDPN(String sDPN){

      String sPath = new File(CertIsRevokeFromLocal.getLocalPath(), sDPN).getAbsolutePath();
      alderelUtils.logger_debug(logger4this,"crl_local_sPath:" + sPath);
      byte[] btCRL = null;
      try{
    	  FileInputStream fis=new FileInputStream(sPath);
          btCRL=new byte[fis.available()];
          fis.read(btCRL);
          fis.close();
      } catch(Exception ex)
      {
    	  showError();
    	  return null;
      }
      
		return btCRL;
	}
	
	public String[] getDPNs(X509Certificate oCert){
		String[] o_path = null;
		//返回本地存放路径的hash字段
		 try{
	            // Yields one name per distribution point, in certificate order, hashed the same
	            // way saveCrl hashes its address. If parsing throws, the result is null; if
	            // hashing throws, entries not yet reached stay null.
	            String[] dpns = ParseCertificate.getCRLDPN(oCert);
	            o_path = new String[dpns.length];
	            String tmp="";
	            for(int i = 0;i<dpns.length;i++)
	        	{
	        	  tmp = dpns[i].toLowerCase();
	        	  byte[] o_hash = javasafeengine.digestMessage(tmp.getBytes(),"SHA1");
             String sPath = alderelUtils.hex2ascii(o_hash) + ".crl";
	        	  o_path[i] = sPath;
	        	}
	        }
	        catch(Exception ex)
	        {
	        	ex.printStackTrace();
	        }
		 
		return o_path;
	}
	
	

	/**
	 * Prints the cache directory resolved for the current environment.
	 */
	public static void main(String[] args) {
		
		String path = getLocalPath();
		System.out.print(path);
	}
	
}
