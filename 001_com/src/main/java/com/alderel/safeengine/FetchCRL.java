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

class FetchCRL {
	
	static int m_connectTimeout;
	static int m_readTimeout;
	
	public static void SetConnectTimeout(int timeout) {
		m_connectTimeout = timeout;
	}
	
	public static void SetReadTimeout(int timeout) {
		m_readTimeout = timeout;
	}
	
	
	//根据url获取吊销列表
	public static byte[] getCRL(String sDPN) {
		byte[] rtnCRL = (byte[])null;
	
		String str = sDPN.toLowerCase();
		if(str.startsWith("ldap://") && str.indexOf('?') > 0){
			rtnCRL = getCRLFromLdap(sDPN);
		} else {
			rtnCRL = getCRLFromHttp(sDPN);
		}
		
		return rtnCRL;
	}

	
	//http方式获取吊销列表
	private static byte[] getCRLFromHttp(String sDPN) {
	    byte[] btCrl = (byte[])null;
	    
		try {

            URL url = new URL(sDPN);
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(m_connectTimeout);
            conn.setReadTimeout(m_readTimeout);
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int current = 0;
            while ((current = bis.read()) != (int)-1) {
                baos.write(current);
            }
            btCrl = baos.toByteArray();
            return btCrl;
        } catch (Exception ex) {
        	printErr("getCRLFromHttp error:", ex);
			return null;
		}
	}
	
	//Ldap方式下载吊销列表
	private static byte[] getCRLFromLdap(String sDPN) {
System.out.print("\nldap starting ...");
		LdapURL oLURL = null;
		byte[] bRet = (byte[])null;
			Hashtable env = new Hashtable();
			LdapContext ctx = null;
			NamingEnumeration en = null;
			NamingEnumeration ae = null;
			Attribute attr = null;
			Enumeration vals = null;
			
			
			env.put(Context.INITIAL_CONTEXT_FACTORY,
	                "com.sun.jndi.ldap.LdapCtxFactory");
			
			try {
				oLURL = new LdapURL(sDPN);
			}
			catch(Exception e) {
				printErr("getCRLFromLdap create LdapURL error:", e);
				return null;
			}
	
			sDPN = "ldap://" + oLURL.getHost() + ":" + oLURL.getPort();
			if(sDPN == null) {
				printErr("getCRLFromLdap wrong Ldap url error.", null);
				return null;
			}
			
			env.put(Context.PROVIDER_URL, sDPN);
			try {
				ctx = new InitialLdapContext(env, null);
			}
			catch(Exception e) {
				printErr("getCRLFromLdap create InitialLdapContext error:", e);
				return null;
			}
			
			SearchControls constraints = new SearchControls();
			int iScope =  SearchControls.SUBTREE_SCOPE;
			String sScope = oLURL.getScope();
			if ("sub".equalsIgnoreCase(sScope)) {
				iScope = SearchControls.SUBTREE_SCOPE;
			} else if ("one".equalsIgnoreCase(sScope)) {
				iScope = SearchControls.ONELEVEL_SCOPE;
			} else if ("base".equalsIgnoreCase(sScope)) {
				iScope = SearchControls.OBJECT_SCOPE;
			}
			constraints.setSearchScope(iScope);
			String[] returnedAtts = {"certificateRevocationList"};
			// set it to the constraints object
			constraints.setReturningAttributes(returnedAtts);  
			
			sDPN = oLURL.getFilter();
			if(sDPN == null) {
				printErr("getCRLFromLdap getFilter error.", null);
				return null;
			}
			
			if(sDPN.endsWith(")")) {
				sDPN = sDPN.substring(1, sDPN.length()-1);
			}
			
			
			boolean bFound = false;
			try {
				en = ctx.search(oLURL.getDN(), sDPN, constraints);
			}
			catch(Exception e) {
				e.printStackTrace();
				printErr("getCRLFromLdap ldapcontext search error:", e);
				return null;
			}
			while((en != null) && en.hasMoreElements()) {
				Object obj = en.nextElement();
				if(obj instanceof javax.naming.directory.SearchResult) {
					SearchResult si = (SearchResult)obj;
					sDPN = si.getName();
					Attributes attrs = si.getAttributes();

					if(attrs != null) {
					    
						try {
							ae = attrs.getAll();
						}
						catch(Exception e) {
							e.printStackTrace();
							printErr("getCRLFromLdap attributes getAll error:", e);
							continue;
						}
						
					    while ( ae.hasMoreElements()) {
					    	
					    	try {
					    		attr = (Attribute) ae.next();
					    	}
					    	catch(Exception e) {
					    		e.printStackTrace();
								printErr("getCRLFromLdap attribute next error:", e);
								continue;
					    	}
					    	
					    	try {
					    		vals = attr.getAll();
					    	}
					    	catch(Exception e) {
					    		e.printStackTrace();
					    		printErr("getCRLFromLdap attribute getAll error:", e);
								return null;
					    	}
					    	
					    	
					    	while(vals.hasMoreElements()) {
					    		Object value = vals.nextElement();
					    		if(value instanceof byte[]) {
					    			bRet = (byte[])value;
					    			bFound = true;
					    			break;
					    		}
					    		System.out.println(value);
					    	}
					    	if(bFound) break;
					    	
					    }
					}
					else {
						System.out.println("No attributes found.");
					}
				}
				else {
					System.out.println(obj);
				}
				if(bFound) break;
			}
			
			
			if (ctx != null) {
				try {
					ctx.close();
				}
				catch(Exception e) {
					printErr("getCRLFromLdap ldapcontext close error:", e);
				}
			}
  
System.out.print("\nldap ending ...");
		return bRet;		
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
