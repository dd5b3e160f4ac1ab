/*
 * Runs a CRL check whose sources come from subclasses: getCrlUrls says where CRLs are, fetchCrl
 * returns their bytes, and onFetchFailure reports when none could be fetched. checkRevocation
 * tries the URLs in order and stops at the first that returns bytes. It checks that CRL's issuer
 * name, its signature when an issuer certificate is given, and its validity window, then looks the
 * certificate up in it. CRL bytes may be DER or PEM, or Base64 text that the factory cannot read
 * directly. A CRL that passes and does not list the certificate is written to the file cache
 * unless the cache checker itself fetched it.
 */
package com.alderel.safeengine;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

abstract class RevocationChecker {
	private static Logger logger = null;

    public abstract String[] getCrlUrls(X509Certificate cert);
    public abstract byte[] fetchCrl(String url);
    public abstract void onFetchFailure(); 
    
  
    /** issuerCert, when given, is the certificate whose key must have signed the CRL. */
    public final int checkRevocation(X509Certificate cert, X509Certificate issuerCert) {
        // Returns 1 when the certificate is not revoked. It returns -1 when there are no URLs,
        // every entry is null, or entries after a failed fetch are null; otherwise it returns the
        // invalid-CRL or revoked code.
        String[] crlUrls = getCrlUrls(cert);
        if(crlUrls == null)
            return -1;

        for(int i=0;i<crlUrls.length;i++){
            String crlUrl = crlUrls[i];
            if(crlUrl != null ) {
            	byte ret[] = fetchCrl(crlUrl);
        	// An empty fetch moves on to the next URL, and only a failure at the last URL is
        	// reported and returned as an invalid CRL.
        	if(ret == null || ret.length == 0) {
            	    if(i< crlUrls.length -1) continue;
            	    this.onFetchFailure();
            	    return SHCA_ERROR_CODE.K_SHCA_ERROR_INVALID_CRL;
        	}
            // The CRL is parsed twice, once here for issuer, signature and dates and once in
            // parseCrlAndCheck for the serial lookup.
            if(verifyCrl(cert, issuerCert, ret) != 0) {
            	return SHCA_ERROR_CODE.K_SHCA_ERROR_INVALID_CRL;
            }
            if(parseCrlAndCheck(cert, ret)){
            	// Skipped for the cache checker so it does not rewrite the files it just read;
            	// cacheCrl names the file by the hashed URL.
            	if(!this.getClass().equals(CrlFileCacheChecker.class)) {
                	CrlFileCacheChecker.cacheCrl(crlUrl, ret);
                }
            	return 1;
            }else{
                System.out.println("Certificate revoked");
                return SHCA_ERROR_CODE.K_SHCA_ERROR_CRL_REVOKED;
            }
        }
        }
        return -1;
    }
    
    /**
     * Tries the BouncyCastle factory on the raw bytes first and on their Base64 decoding second.
     * The "BC" provider must be registered, or getInstance throws and this returns false. A false
     * result is reported by the caller as revoked.
     */
    private static boolean parseCrlAndCheck(X509Certificate cert,byte[] crldt) {
    	CertificateFactory cf = null;
    	X509CRL crl = null;

        try {
            cf = CertificateFactory.getInstance("X.509","BC");  
	} catch (Exception e0) {
	    	printError("crlIsRevocked factory getInstance error:");
	    	return false;
        } 
	
        ByteArrayInputStream crlIs = null;
        try {
        	crlIs = new ByteArrayInputStream(crldt);
        } catch (Exception e){
           	 printError("crlIsRevocked create ByteArrayInputStream error:");
        	 return false;
       }

       try {
            crl = (X509CRL) cf.generateCRL(crlIs);  
       }catch(Exception e2) {
           try{
	       byte bt[] = Base64.decode(crldt);
	       crlIs = new ByteArrayInputStream(bt);
           }catch(Exception e1){
	       printError("crlIsRevocked create ByteArrayInputStream error:");
	       return false;
           }
           try{
		crl = (X509CRL) cf.generateCRL(crlIs);
           }catch(Exception e3){
	       printError("crlIsRevocked factory generateCRL error:");
	       return false;
	   }
       }
       // check if revoked
       return isCertNotRevoked(cert,crl);
    }
       
    /**
     * Returns 0 when the CRL passes and -1 when it cannot be parsed. It returns the invalid-CRL
     * code on an issuer mismatch, a failed signature check or a date outside the validity window.
     */
    private static int verifyCrl(X509Certificate cert,X509Certificate issuerCert,byte[] crldt) {
	    CertificateFactory cf = null;
	    X509CRL crl = null;

        try {
            cf = CertificateFactory.getInstance("X.509","BC");  
		} catch (Exception e0) {
		    printError("crlIsRevocked factory getInstance error:");
		    return -1;
		} 
		
        ByteArrayInputStream crlIs = null;
        try {
        	crlIs = new ByteArrayInputStream(crldt);
		} catch (Exception e){
               	 printError("crlIsRevocked create ByteArrayInputStream error:");
            	 return -1;
           }

        try {
            crl = (X509CRL) cf.generateCRL(crlIs);  
		}catch(Exception e2) {
               try{
		   byte bt[] = Base64.decode(crldt);
		   crlIs = new ByteArrayInputStream(bt);
               }catch(Exception e1){
		   printError("crlIsRevocked create ByteArrayInputStream error:");
		   return -1;
               }
               try{
		   crl = (X509CRL) cf.generateCRL(crlIs);
               }catch(Exception e3){
		   printError("crlIsRevocked factory generateCRL error:");
		   return -1;
	       }
        }

        // the CRL must be the certificate issuer's, signed with the issuer certificate's key when that is at hand
        if(!crl.getIssuerX500Principal().equals(cert.getIssuerX500Principal()))
            return SHCA_ERROR_CODE.K_SHCA_ERROR_INVALID_CRL;
        try {
            if(issuerCert != null)
                crl.verify(issuerCert.getPublicKey(), "BC");
        } catch (Exception e) {
            printError("crlVerify signature error:");
            return SHCA_ERROR_CODE.K_SHCA_ERROR_INVALID_CRL;
        }
	return checkCrlValidity(crl);
    }

    /**
     * Returns 0 only when now lies strictly between thisUpdate and nextUpdate. For example,
     * thisUpdate yesterday and nextUpdate tomorrow gives 0, while a nextUpdate already past gives
     * the invalid-CRL code. A CRL without nextUpdate makes getNextUpdate return null, and the
     * resulting exception also yields the invalid-CRL code.
     */
    private static int checkCrlValidity(X509CRL crldt) {
		int ret = SHCA_ERROR_CODE.K_SHCA_ERROR_INVALID_CRL;
        // check nextupdate and lastupdate
        try {
                Date nowDate = new Date();
                alderelUtils.logger_debug(null, "Now:"+nowDate.toString());
                alderelUtils.logger_debug(null, "next:"+crldt.getNextUpdate().toString());
                alderelUtils.logger_debug(null, "this:"+crldt.getThisUpdate().toString());
                if(crldt.getNextUpdate().after(nowDate)&&crldt.getThisUpdate().before(nowDate)){
					ret = 0;  
                } 
        } catch (Exception e) {
        	printError("crlVerify isRevoked error:");
       }
       return ret;
    }

    /**
     * If isRevoked throws, the flag stays false and the certificate counts as not revoked.
     */
    private static boolean isCertNotRevoked(X509Certificate cert,X509CRL crldt) {
        boolean isRevoked = false;
        // check if revoked
        try {
                isRevoked = crldt.isRevoked(cert);
        } catch (Exception e) {
        	printError("crlVerify isRevoked error:");
       }
		if(!isRevoked)
			return true;
		return false;
    }

    /**
     * Prints only the message to standard error, with no exception detail, then a blank line to
     * standard output.
     */
    private static void printError(String msg) {
		System.err.println(msg);
		
		System.out.println();
    }
    
}
