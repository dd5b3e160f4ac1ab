/*
 * Binds two native routines that map data and key bytes to encrypted or decrypted bytes; if the
 * library fails to load, the error is only printed.
 */
package dortalor;

public class AlderelEncrypt {

	static{
	    try{
        		System.loadLibrary("AlderelEncrypt");
        	}
        	catch (Exception | UnsatisfiedLinkError e){
        		System.out.println("Load shecaencrypt dll error");
        	}
	}

	public native static byte[] SDBIEncryptData(byte[] sDataIn, byte[] sDataKey);
	public native static byte[] SDBIDecryptData(byte[] sDataIn, byte[] sDataKey);

}
