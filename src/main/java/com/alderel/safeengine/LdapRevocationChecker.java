package com.alderel.safeengine;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.Vector;

import org.bouncycastle.util.encoders.Base64;

final class LdapRevocationChecker extends RevocationChecker {

	@Override 
	public byte[] fetchCrl(String url) {
		return CrlFetcher.fetch(url);
	}

	@Override
	public void onFetchFailure() {
		System.err.println("crlIsRevocked getCRL error : local ldap server error!");
	}

	@Override
	public String[] getCrlUrls(X509Certificate cert) {
		String[] crlUrls = null;		
		crlUrls = AuthorityInfoAccessEncoder.getCrlDistributionPoints(cert);
		if(crlUrls == null)	// no CRL distribution points
			return null;
		Vector v = new Vector();
		for(int i = 0;i< crlUrls.length;i++){
			// Lowercasing makes the prefix test case-insensitive, and the returned URLs are
			// lowercase too.
			crlUrls[i] = crlUrls[i].toLowerCase();
			if(crlUrls[i].startsWith("ldap://")) {
			   v.add(crlUrls[i]);
			}else{
			  continue;
			}
		}
		String ldapUrl = null;
		InputStream in = null;
		try {
			Properties sprop = new Properties();
			in = this.getClass().getClassLoader().getResourceAsStream("alderel.properties");
			sprop.load(in);
			ldapUrl = sprop.getProperty("URL");
		} catch (Exception e1) {
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e2) {
			}
		}
		// Sized to the number of LDAP points; with none, the result is empty and checkRevocation
		// returns -1.
		String[] m_str = new String[v.size()];
		if(ldapUrl != null){
			for(int i =0;i<v.size();i++){
				String m_str1 = (String) v.get(i);
				if(m_str1.indexOf("/didms/") >= 0) {
						String[] n_str = m_str1.split("/didms/");
						m_str1 = n_str[0]+ "/ou=didms,ou=example crl,o=ca.example??sub?(cn="+n_str[1]+")";
						m_str1 = new String(Base64.encode(m_str1.getBytes()));
						if(m_str1.indexOf("+") >= 0) {
							m_str1 = m_str1.replace("+", "");
						}
						if(m_str1.indexOf("/") >= 0) {
							m_str1 = m_str1.replaceAll("/", "");
						}
						if(m_str1.indexOf("\r") >= 0) {
							m_str1 = m_str1.replaceAll("\r", "");
						}
						if(m_str1.indexOf("/n") >= 0) {
							m_str1 = m_str1.replaceAll("\n", "");
						}
						m_str[i] = ldapUrl + "??SUB?(cn="+m_str1+")";
					}else if(m_str1.indexOf("ldap2.ca.example") >= 0) {
						m_str[i] = m_str1;		
					}else{
						// Any other LDAP URL is Base64-encoded as a whole and used as the cn
						// value.
						m_str1 = new String(Base64.encode(m_str1.getBytes()));
						if(m_str1.indexOf("+") >= 0) {
							m_str1 = m_str1.replace("+", "");
						}
						if(m_str1.indexOf("/") >= 0) {
							m_str1 = m_str1.replaceAll("/", "");
						}
						if(m_str1.indexOf("\r") >= 0) {
							m_str1 = m_str1.replaceAll("\r", "");
						}
						if(m_str1.indexOf("/n") >= 0) {
							m_str1 = m_str1.replaceAll("\n", "");
						}
						m_str[i] = ldapUrl + "??SUB?(cn="+m_str1+")";
					}
				}
		}else {
			for(int i =0;i<v.size();i++){
				String m_str1 = (String) v.get(i);
				m_str[i] = m_str1;
			}
		}
		return m_str;
	}

}
