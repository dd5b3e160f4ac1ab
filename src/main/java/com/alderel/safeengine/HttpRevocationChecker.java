/*
 * A revocation checker that fetches CRLs over the network through CrlFetcher.fetch. It keeps a
 * single distribution point, the first that is not an LDAP URL.
 */
package com.alderel.safeengine;

import java.security.cert.X509Certificate;

final class HttpRevocationChecker extends RevocationChecker {

	@Override 
	public byte[] fetchCrl(String url) {
		return CrlFetcher.fetch(url);
	}

	@Override
	public String[] getCrlUrls(X509Certificate cert) {
		String[] crls = new String[1];
		String[] crlUrls = AuthorityInfoAccessEncoder.getCrlDistributionPoints(cert);
		if(crlUrls == null)	// no CRL distribution points
			return null;
		for(int i=0;i<crlUrls.length;i++){
			if(!crlUrls[i].startsWith("ldap://")){
				crls[0]=crlUrls[i];
				break;
			} 
		}	
		return crls;
	}

	@Override
	public void onFetchFailure() {
		System.err.println("crlIsRevocked getCRL error.");
	}
}
