package com.alderel.safeengine;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

class CertIsRevokeFromLocalLdap extends CertIsRevoke{	
	static Logger logger4this = null;
	public byte[] fetchDPN(String sDPN){
		return FetchCRL.getCRL(sDPN);  

	}

	public void showError(){
		System.err.println("crlIsRevocked getCRL error : local ldap server error!");
	}

	public String[] getDPNs(X509Certificate oCert){

		String[] dpns = ParseCertificate.getCRLDPN(oCert);
		if (dpns == null)
			return null;	/* 无CRL分发点 */
		Vector result = new Vector();
        for(int i = 0;i<dpns.length;i++)
        {
          String tmp = dpns[i].toLowerCase();
          //只取ldap类型
          if( tmp.startsWith("ldap://") ) result.add(tmp);
        }
        //读取配置的本地ldap地址
        String strBase = null;
        // The server base comes from the URL key of alderel.properties on the class path. A
        // missing file or a missing key leaves strBase null, and the addresses are then returned
        // unchanged.
        try (InputStream is = this.getClass().getClassLoader().getResourceAsStream("alderel.properties")) {
          Properties prop = new Properties();
          prop.load(is);
          strBase = prop.getProperty("URL");
        } catch(Exception ex){
      	  strBase = null;
        }
        
        String[] arrRtn = new String[result.size()];
        if(strBase != null){
        	for(int i = 0;i<result.size();i++)
        	{
        	  String strCN = (String)result.get(i);
        	  if(strCN.indexOf("/didms/")>-1){
        		  
        	    String[] tmpstr = strCN.split("/didms/");
        	    strCN = tmpstr[0] + "/ou=didms,ou=alderel crl,o=alderel.com??sub?(cn=" + tmpstr[1] + ")";
        	    strCN = new String(Base64.encode(strCN.getBytes()));
              // Plus signs, slashes and carriage returns are removed from the encoded text before
              // it is placed in the filter.
              if(strCN.indexOf("+")>-1) strCN = strCN.replace("+","");
              if(strCN.indexOf("/")>-1) strCN = strCN.replaceAll("/","");
              if(strCN.indexOf("\r")>-1) strCN = strCN.replaceAll("\r","");
              if(strCN.indexOf("/n")>-1) strCN = strCN.replaceAll("\n","");
              arrRtn[i] = strBase + "??SUB?(cn=" + strCN + ")";   
        	  } else if(strCN.indexOf("ldap2.alderel.com")>-1){
        		arrRtn[i] = strCN;
        	  } else {
        	    strCN = new String(Base64.encode(strCN.getBytes()));
              if(strCN.indexOf("+")>-1) strCN = strCN.replace("+","");
              if(strCN.indexOf("/")>-1) strCN = strCN.replaceAll("/","");
              if(strCN.indexOf("\r")>-1) strCN = strCN.replaceAll("\r","");
              if(strCN.indexOf("/n")>-1) strCN = strCN.replaceAll("\n","");
              arrRtn[i] = strBase + "??SUB?(cn=" + strCN + ")";        		       		  
        	  }
        	}
        } else {
        	for(int i = 0;i<result.size();i++)
        	{
        	  String strCN = (String)result.get(i);
        	  arrRtn[i] = strCN;
        	}
        }        
		return arrRtn;
	}	

}
