/*
 * Downloads CRL bytes from a distribution point address, either over HTTP(S) through URLConnection
 * or from an LDAP directory through JNDI. getCRL chooses the path from the form of the address.
 * Both paths log failures through printErr and return null instead of throwing. Connection and
 * read timeouts are static and shared by all callers, so they are set through the two setters
 * before fetching.
 */
package com.alderel.safeengine;

import com.sun.jndi.ldap.LdapURL;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;

/**
 * 负责从Url或者Ldap获取CRL
 * 方法：
 * getCRL(String sDPN) 获取sDPN对应的CRL列表，URL或者Ldap地址
 * */

class FetchCRL{
	/**
	 * Values are milliseconds for URLConnection; left at zero they mean no timeout.
	 */
	static int m_connectTimeout;
	static int m_readTimeout;
	static Logger logger4this = null;
    
	public static void SetConnectTimeout(int timeout)
	{
		m_connectTimeout = timeout;
	}
	
	public static void SetReadTimeout(int timeout)
	{
		m_readTimeout = timeout;
	}
	
	/**
	 * 获取sDPN对应的CRL列表，URL或者Ldap地址
	 * @param sDPN
	 * @return
	 */
	public static byte[] getCRL(String sDPN) {

		byte[] rtnCRL = null;
		
		String str = sDPN.toLowerCase();
		if(str.startsWith("ldap://") && str.indexOf('?') > 0)
		{
			rtnCRL = getCRLFromLdap(sDPN);
		}
		else  rtnCRL = getCRLFromHttp(sDPN);

		return rtnCRL;
	}
	
	/**
	 * 从http地址获取CRL列表
	 * @param sDPN
	 * @return
	 */
	private static byte[] getCRLFromHttp(String sDPN) {
		byte[] btCrl=null;
		alderelUtils.logger_debug(logger4this,"getCRLFromHttp begin.with " + sDPN);
		try {
	         URL url = new URL(sDPN);
	         String sProtocol = url.getProtocol();
	         // Any scheme other than http or https is refused with null.
	         if(!"http".equalsIgnoreCase(sProtocol) && !"https".equalsIgnoreCase(sProtocol))
	         {
	        	 printErr("getCRLFromHttp unsupported protocol:" + sProtocol,null);
	        	 return null;
	         }

	         //open the url connection.
	         URLConnection conn = url.openConnection();
	         conn.setConnectTimeout(m_connectTimeout);  //设置连接超时间
	         conn.setReadTimeout(m_readTimeout);  //设置读取超时时间
	         try (InputStream is=conn.getInputStream()) {
	         BufferedInputStream bis = new BufferedInputStream(is);

	         int current;
	         ByteArrayOutputStream baos=new ByteArrayOutputStream();
	         // Reads to the end of the stream one buffered byte at a time, so the result is the
	         // complete response body.
	         while ((current = bis.read()) != -1) {
	        	 baos.write(current);
	         }
	         btCrl=baos.toByteArray();
	         }
		}
		catch (Exception ex) {
			printErr("getCRLFromHttp error:",ex);
	    }
		
		return btCrl;
	}
	
	/**
	 * 从ldap地址获取CRL列表
	 * @param sDPN
	 * @return
	 */
	private static byte[] getCRLFromLdap(String sDPN) {
		alderelUtils.logger_debug(logger4this,"getCRLFromLdap begin.with " + sDPN);
		LdapURL oLURL = null;
		byte[] bRet = null;
		Hashtable env = new Hashtable();
		LdapContext ctx = null;
		NamingEnumeration en = null;
		NamingEnumeration ae = null;
		Attribute attr = null;
		Object o = null;
	    Enumeration vals = null;
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		
		//headle url as string
		try{

	         // LdapURL splits the address into host, port, DN, scope and filter, which are used
	         // below.
	         oLURL = new LdapURL(sDPN);
		}catch(Exception e)
		{
			printErr("getCRLFromLdap create LdapURL error:",e);
			return null;
		}
	    String sHost = oLURL.getHost();
	    int iPort = oLURL.getPort();
	    // The provider URL keeps only host and port; the DN, scope and filter are applied in the
	    // search itself.
	    sDPN = "ldap://"+ sHost+":"+iPort;
	    if(sDPN == null)
	    {
	    	printErr("getCRLFromLdap wrong Ldap url error.",null);
	    	return null;
	    }
	    env.put(Context.PROVIDER_URL, sDPN);
	    
		//重置环境参数
	    try {
	      ctx = new InitialLdapContext(env, null);
	    }
		catch (Exception e) {
			printErr("getCRLFromLdap create InitialLdapContext error:",e);
	        return null;
	    }

	  try {
		SearchControls constraints = new SearchControls(); 
		int iScope = SearchControls.SUBTREE_SCOPE;
	    // The scope words sub, one and base are matched ignoring case; any other or absent scope
	    // keeps the subtree default.
	    String sScope = oLURL.getScope();
	  if("sub".equalsIgnoreCase(sScope)) iScope = SearchControls.SUBTREE_SCOPE; 
	  else if("one".equalsIgnoreCase(sScope)) iScope = SearchControls.ONELEVEL_SCOPE;
	  else if("base".equalsIgnoreCase(sScope)) iScope = SearchControls.OBJECT_SCOPE;
	  constraints.setSearchScope(iScope);
	  // Only the certificateRevocationList attribute is requested, so no other attributes of an
	  // entry are returned.
	  String[] returnedAtts ={"certificateRevocationList"}; 
	  constraints.setReturningAttributes(returnedAtts);
	  
	  sDPN = oLURL.getFilter();
	  if(sDPN==null)
	  {
	  	printErr("getCRLFromLdap getFilter error.",null);
	  	return null;
	  }
	  // When the filter ends with ')', the first and last characters are dropped, so "(cn=abc)"
	  // becomes "cn=abc".
	  if(sDPN.endsWith(")")) sDPN = sDPN.substring(1,sDPN.length()-1);
	  int iFound = 0;
	  	try{  
	  		en = ctx.search(oLURL.getDN(), sDPN, constraints);

	  	}
	  	catch (Exception e) {
	  		e.printStackTrace();
	  		printErr("getCRLFromLdap ldapcontext search error:",e);

	        return null;
	    }
		// Walks the results in order and stops at the first byte[] attribute value; other values
		// are printed to standard output. A result whose attribute listing fails is skipped, while
		// a failure reading an attribute's values ends the method with null.
		while(en != null && en.hasMoreElements())
		{
			o= en.nextElement();
			if (o instanceof  SearchResult) {
			      SearchResult si = (SearchResult)o;
			      sDPN = si.getName();
			      Attributes attrs = si.getAttributes();
			      if (attrs == null) {
			        System.out.println("No attributes found.");
			      }
			      else {
						try{
				        	ae = attrs.getAll();
			        	}catch(Exception e)
			        	{
			        		e.printStackTrace();
			        		printErr("getCRLFromLdap attributes getAll error:",e);
			        		continue;
			        	}
			        while (ae.hasMoreElements()) {
			        	try{
				        	attr= (Attribute)ae.next();
			        	}catch(Exception e)
			        	{
			        		e.printStackTrace();
			        		printErr("getCRLFromLdap attribute next error:",e);
			        		continue;
			        	}
			          attr.getID();
						try{
				        	vals = attr.getAll();
			        	}catch(Exception e)
			        	{
			        		e.printStackTrace();
			        		printErr("getCRLFromLdap attribute getAll error:",e);
			        		return null;
			        	}
			          while (vals.hasMoreElements()) {
			            Object o2 = vals.nextElement(); 
			            if(o2 instanceof byte[])
			          {
			            bRet = (byte[]) o2;
			            // iFound carries the match out through both enclosing loops, each of which
			            // checks it and breaks.
			            iFound = 1;
			            break;
			          }
			          else System.out.println(o2);
			          }
			          if(iFound==1 ) break;
			        }
			      }
				}
				else {
			      System.out.println(o);
				}
			    if(iFound==1) break;
		}
	  } finally {
		// Runs on every exit from the search block, including its early returns, so the
		// enumeration and the context are closed each time.
		if(en != null)
			try{ en.close(); }catch(Exception e){}
		if(ctx != null)
		{
			try{
				 ctx.close();
			}catch(Exception e)
			{
				printErr("getCRLFromLdap ldapcontext close error:",e);	        		
			}
		}
	  }
				
		// Null when no byte value was found.
		return bRet;
	}
	
	
	/**
	 * Logs the message at error level and, when an exception is given, its toString; no stack
	 * trace is written.
	 */
	private static void printErr(String sInfo,Exception e)
	{
		String sErr = null;
		if(sInfo != null) sErr = sInfo;
		
		alderelUtils.logger_error(logger4this,sErr);
		if(e != null) alderelUtils.logger_error(logger4this,e.toString());
	}

}
