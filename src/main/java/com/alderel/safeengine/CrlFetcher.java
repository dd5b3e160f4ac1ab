/*
 * Downloads the raw bytes of a certificate revocation list from a URL, through either an LDAP
 * directory search or a plain URLConnection read. fetch picks the route. The LDAP path builds a
 * JNDI context from the URL's host and port, searches with the URL's base DN, scope and filter,
 * asks only for certificateRevocationList, and returns the first byte-array value it meets. The
 * other path reads the whole response body. Caught failures are logged and give a null result, and
 * no state is kept between calls.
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

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;

final class CrlFetcher {
	private static Logger logger = null;

	public static byte[] fetch(String url) {
		String lowercaseURL = url.toLowerCase();
		if (lowercaseURL.startsWith("ldap://") && lowercaseURL.indexOf(63) > 0)
			return fetchFromLdap(url);

		return fetchFromHttp(url);
	}

	private static byte[] fetchFromLdap(String url) {
		alderelUtils.logger_debug(logger, "getCRLFromLdap begin.with " + url);
		byte[] crlByte = null;
		Hashtable env = new Hashtable();

		env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
		// 5 seconds, javasafeengine's default verify timeout, so a silent server cannot block the check
		env.put("com.sun.jndi.ldap.connect.timeout", "5000");
		env.put("com.sun.jndi.ldap.read.timeout", "5000");
		LdapURL ldapurl = null;
		try {
			ldapurl = new LdapURL(url);
		} catch (Exception e) {
			logError("getCRLFromLdap create LdapURL error:", e);
			return null;
		}

		// The provider URL keeps only host and port; the DN, scope and filter are applied later in
		// the search call.
		String providerUrl = "ldap://" + ldapurl.getHost() + ":" + ldapurl.getPort();
		if (providerUrl == null) {
			logError("getCRLFromLdap wrong Ldap url error.", null);
			return null;
		}

		env.put("java.naming.provider.url", providerUrl);

		LdapContext ldapcontext = null;
		try {
			ldapcontext = new InitialLdapContext(env, null);
		} catch (Exception e) {
			logError("getCRLFromLdap create InitialLdapContext error:", e);
			return null;
		}

		SearchControls sc = new SearchControls();

		String scope = ldapurl.getScope();
		// Subtree scope is the default when the URL gives no scope or an unrecognised one.
		int s = SearchControls.SUBTREE_SCOPE;
		if ("sub".equalsIgnoreCase(scope))
			s = SearchControls.SUBTREE_SCOPE;
		else if ("one".equalsIgnoreCase(scope))
			s = SearchControls.ONELEVEL_SCOPE;
		else if ("base".equalsIgnoreCase(scope)) {
			s = SearchControls.OBJECT_SCOPE;
		}

		sc.setSearchScope(s);
		String[] atts = { "certificateRevocationList" };

		sc.setReturningAttributes(atts);
		NamingEnumeration ne = null;
		String filter = ldapurl.getFilter();
		if (filter == null) {
			logError("getCRLFromLdap getFilter error.", null);
			try { ldapcontext.close(); } catch (Exception e) { }
			return null;
		}
		// Drops the first and last characters whenever the filter ends with ")", so
		// "(objectClass=*)" becomes "objectClass=*".
		if (filter.endsWith(")")) {
			filter = filter.substring(1, filter.length() - 1);
		}
		try {
			ne = ldapcontext.search(ldapurl.getDN(), filter, sc);
		} catch (Exception e) {
			e.printStackTrace();
			logError("getCRLFromLdap ldapcontext search error:", e);
			try { ldapcontext.close(); } catch (Exception e1) { }
			return null;
		}

		// Carries "found" out of three nested loops; the first byte[] value wins and later values
		// or entries are never read.
		boolean breakOut = false;
		while ((ne != null) && (ne.hasMoreElements())) {
			Object o = ne.nextElement();
			if ((o instanceof SearchResult)) {
				SearchResult sr = (SearchResult) o;

				Attributes sas = sr.getAttributes();
				Attribute attr;
				if (sas != null) {
					NamingEnumeration ane = null;
					try {
						ane = sas.getAll();
					} catch (Exception e) {
						e.printStackTrace();
						logError("getCRLFromLdap attributes getAll error:", e);
						// Skips only this search result; the outer loop moves on to the next one.
						continue;
					}

					while (ane.hasMoreElements()) {
						try {
							attr = (Attribute) ane.next();
						} catch (Exception e) {
							e.printStackTrace();
							logError("getCRLFromLdap attribute next error:", e);
							// Goes back to hasMoreElements on the same attribute enumeration.
							continue;
						}

						Enumeration values = null;
						try {
							values = attr.getAll();
						} catch (Exception e) {
							e.printStackTrace();
							logError("getCRLFromLdap attribute getAll error:", e);
							try { ldapcontext.close(); } catch (Exception e1) { }
							// Unlike the errors above, this one ends the whole fetch, so the
							// context is closed before returning.
							return null;
						}

						while (values.hasMoreElements()) {
							o = values.nextElement();
							if ((o instanceof byte[])) {
								crlByte = (byte[]) o;
								breakOut = true;
								break;
							}
							System.out.println(o);
						}

						if (breakOut) {
							break;
						}

					}

				} else {
					System.out.println("No attributes found.");
				}
			} else {
				System.out.println(o);
			}
			if (breakOut) {
				break;
			}
		}
		// Normal exit: the context is closed whether or not a value was found, and crlByte stays
		// null when nothing matched.
		try {
			ldapcontext.close();
		} catch (Exception e) {
			logError("getCRLFromLdap ldapcontext close error:", e);
		}
		return crlByte;
	}

	/**
	 * Copies the body into memory one byte at a time through a buffer. A bad URL, a timeout or an
	 * HTTP error status raised by getInputStream lands in the catch and yields null.
	 */
	private static byte[] fetchFromHttp(String url) {
		alderelUtils.logger_debug(logger, "getCRLFromHttp begin.with " + url); //$NON-NLS-1$
		byte[] responseByte = null;

		InputStream inputStream = null;
		try {
			URL httpurl = new URL(url);

			URLConnection connection = httpurl.openConnection();

			// 5 seconds, javasafeengine's default verify timeout (0 waited for ever)
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			inputStream = connection.getInputStream();
			BufferedInputStream bi = new BufferedInputStream(inputStream);
			ByteArrayOutputStream boUT = new ByteArrayOutputStream();
			for (int b; (b = bi.read()) != -1;) {
				boUT.write(b);
			}
			responseByte = boUT.toByteArray();
		} catch (Exception e) {
			logError("getCRLFromHttp error:", e); //$NON-NLS-1$
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (Exception e) {
			}
		}
		return responseByte;
	}

	/**
	 * Adds the exception text as a second log line only when an exception is given; callers pass
	 * null for errors that have none.
	 */
	private static void logError(String msg, Exception e) {
		alderelUtils.logger_error(logger, msg);
		if (e != null) {
			alderelUtils.logger_error(logger, e.toString());
		}
	}
}
