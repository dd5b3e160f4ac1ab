/*
 * A revocation checker that reads CRLs from a local cache directory instead of the network.
 * cacheCrl stores CRL bytes in a file named by the hex SHA1 of the lowercased URL. getCrlUrls
 * turns a certificate's distribution points into those same file names, so fetchCrl, called with
 * them by checkRevocation, opens exactly the files cacheCrl wrote. The cache lives under the
 * directory in the windir or HOME environment variable.
 */
package com.alderel.safeengine;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

class CrlFileCacheChecker extends RevocationChecker {
	private static Logger logger3 = null;

	/**
	 * Returns null when neither environment variable is set.
	 */
	private static String getCacheDir() {
		String dir = System.getenv("windir");
		if (dir == null)
			dir = System.getenv("HOME");
		
		if (dir != null) {
			File dirHome = new File(dir);
			File dirCrlCache = new File(dirHome, "alderel_crl_cache");
			dir = dirCrlCache.getAbsolutePath();
		}
		return dir;
	}
	
	public static void cacheCrl(String url,byte[] ret) {
		try{
			if(url == null || url.equals("")) return;

			// cache file is named after the SHA1 hash of the URL
			byte[] namehash = javasafeengine.digestMessage(url.toLowerCase().getBytes(),"SHA1");
			String fileName = alderelUtils.hex2ascii(namehash)+".crl";
			if(fileName == null) return;

            String cacheDir = getCacheDir();
            File confdir = new File(cacheDir);
            // mkdirs creates any missing parent directories; if the directory already exists it
            // returns false, and that result is ignored.
            confdir.mkdirs();
            File crlFile = new File(cacheDir, fileName);
            FileOutputStream outStream = new FileOutputStream(crlFile.getAbsolutePath());
            // An existing file of the same name is overwritten, and the finally block closes the
            // stream even when the write fails.
            try {
                outStream.write(ret);
            } finally {
                outStream.close();
            }
			}catch(Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	public void onFetchFailure() {
	}

	@Override
	public byte[] fetchCrl(String url) {
		String local_sPath = null;
		
		// Here url is a cache file name produced by getCrlUrls, not a network address.
		File f = new File(getCacheDir(), url);
		 
		local_sPath = f.getAbsolutePath();
		byte[] retBuf = {};
		alderelUtils.logger_debug(null,"crl_local_sPath:"+local_sPath);
		FileInputStream inStream = null;
		try {
			inStream = new FileInputStream(local_sPath);
            // For a file stream, available() gives the remaining file size, so readFully reads the
            // whole file.
            retBuf = new byte[inStream.available()];
            new DataInputStream(inStream).readFully(retBuf);
		}catch(Exception e) {
			// A missing or unreadable file yields null, which checkRevocation treats as a failed
			// fetch and moves on to the next name.
			return null;
		} finally {
			try {
				if (inStream != null)
					inStream.close();
			} catch (Exception e) {
			}
		}
		return retBuf;
	}

	@Override
	public String[] getCrlUrls(X509Certificate cert) {
		String[] crlUrls = null;
		try{
			// If this returns null, points.length throws and the method returns null. A null entry
			// stops the loop and leaves a partly filled array.
			String[] points = AuthorityInfoAccessEncoder.getCrlDistributionPoints(cert);
			crlUrls = new String[points.length];
			for(int i=0;i<points.length;i++){
				byte[] namehash = javasafeengine.digestMessage(points[i].toLowerCase().getBytes(),"SHA1");
				crlUrls[i] = alderelUtils.hex2ascii(namehash)+".crl";
			} 
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return crlUrls;
	}
}
