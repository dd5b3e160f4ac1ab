/*
 * Converts SM2 keys, SM2 ciphertexts and PKCS#7 signed data between flat byte layouts and
 * ASN.1/DER structures, and adds hex, charset, file, date and logging helpers. The SM2 ciphertext
 * methods slice a flat buffer with subByte and pass each coordinate through hex2bnBuffer so it
 * encodes as a positive INTEGER. They then pack the four parts into a DERSequence.
 * toAsn1DecodeWithSM2Cipher goes the other way, using bnBuffer2Hex to pad or trim each coordinate
 * back to 32 bytes. The PKCS#7 methods parse the outer sequence, reopen the explicit [0] content,
 * rebuild only the element they change and re-encode the rest as found. Several conversion methods
 * catch exceptions, print a stack trace and return null, so callers must check for null.
 */
package com.alderel.safeengine;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.util.encoders.Base64;

/**
 * Holds only static methods and constants, so calls share no state and need no setup or order.
 */
public final class alderelUtils {

    public static final int K_SM2_X_COORD_SIZE = 32;
    public static final int K_SM2_Y_COORD_SIZE = 32;
    /**
     * 64 bytes: X and Y side by side, as in the 65-byte uncompressed point once its leading 0x04
     * byte is dropped.
     */
    public static final int K_SM2_XY_COORD_SIZE = (K_SM2_X_COORD_SIZE + K_SM2_Y_COORD_SIZE);
    public static final int K_SM3_HASH_SIZE = 32;
    public static final int K_ALDEREL_SYM_DES = 0X00000001; ///< DES
    public static final int K_ALDEREL_SYM_3DES = 0X00000002; ///< 3DES
    public static final int K_ALDEREL_SYM_AES = 0X00000008; ///< AES
    public static final int K_ALDEREL_SYM_SM1 = 0X00000101; ///< SM1
    public static final int K_ALDEREL_SYM_SSF33 = 0X00000201; ///< SSF33
    public static final int K_ALDEREL_SYM_SM4 = 0X00000401; ///< SM4
    public static final int K_ALDEREL_SYM_SDBI = 0X00000006; ///< SDBI
    public static final int K_ALDEREL_SYM_SM4_MOD_SIZE = 16;
    public static final String K_ALDEREL_ASYM_RSA_ENC_OID = "1.2.840.113549.1.1.1"; ///< RSA加密
    public static final String K_ALDEREL_ASYM_SM2_3_OID = "1.2.156.10197.1.301.3";
    public static final String K_ALDEREL_SYM_SM4_OID = "1.2.156.10197.1.104";

    public static final int K_ALDEREL_ASYM_RSA = 0x10000; ///< RSA
    public static final int K_ALDEREL_ASYM_SM2 = 0x20100; ///< SM2算法，非对称密码算法类型的概念体现到ECC中
    public static final int K_ALDEREL_ASYM_ECC = 0x80000; ///< ECC算法

    public static final int K_SGD_SM3_RSA = 0x00010001; ///< 基于SM3的RSA算法
    public static final int K_SGD_SHA1_RSA = 0x00010002; ///< 基于SHA1的RSA算法
    public static final int K_SGD_SHA256_RSA = 0x00010004; ///< 基于SHA256的RSA算法
    public static final int K_SGD_SHA384_RSA = 0x00010005; ///< 基于SHA384的RSA算法
    public static final int K_SGD_SHA512_RSA = 0x00010006; ///< 基于SHA512的RSA算法

    public static final int K_SGD_SM3_SM2 = 0X00020201;
    
    public static final int K_SGD_SM3_ECDSA = 0x00080001; ///< 基于SM3的ECDSA算法
    public static final int K_SGD_SHA224_ECDSA = 0x00080002; ///< 基于SHA224的ECDSA算法
    public static final int K_SGD_SHA256_ECDSA = 0x00080004; ///< 基于SHA256的ECDSA算法
    public static final int K_SGD_SHA384_ECDSA = 0x00080005; ///< 基于SHA384的ECDSA算法
    public static final int K_SGD_SHA512_ECDSA = 0x00080006; ///< 基于SHA512的ECDSA算法
    

    /**
     * Copies length bytes starting at startIndex into a new array; e.g. subByte(b, 1, 32) returns
     * b[1..32]. There is no bounds check, so a range past the end throws
     * ArrayIndexOutOfBoundsException and a negative length throws NegativeArraySizeException.
     */
    public static byte[] subByte (byte[] input, int startIndex, int length){                  
        byte[] bt = new byte[length];                      
        for (int i = 0; i < length; i++ )          
            bt[i] = input[ i + startIndex ];                      
          return bt;      
    }          
    /**
     * Prefixes a 65-byte public key point with the fixed header, giving a 91-byte result. Any
     * other key length yields null, and a null key throws NullPointerException.
     */
    public static byte[] toAsn1EncodeWithSM2Pubkey(byte[] bPubkey) {
  		
  		// DER header of an SM2 SubjectPublicKeyInfo
  		byte[] bData1 = Base64.decode("MFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgA=");
  		
  		byte[] o=null;
  		int i;
  		if ((bPubkey.length==65)&&(bData1.length==26)){
  			o= new byte[bPubkey.length+bData1.length];
  					
  			for (i=0;i<bData1.length;i++)
  				o[i]=bData1[i];
  			
  			for (i=0;i<bPubkey.length;i++)
  				o[bData1.length+i]=bPubkey[i];
  		}
  		return o;
      }
    
    /**
     * Writes each input byte as two lowercase hex characters into data_out, which must hold at
     * least 2 * len bytes; e.g. 0xA7 becomes 'a' (0x61) then '7' (0x37).
     */
    private static void hex2ascii(int len, byte[] data_in, byte[] data_out)
    {
        int i, j;
        byte temp1[] = new byte[1], temp2[] = new byte[1];

        for (i = 0, j = 0; i < len; i++) {
            temp1[0] = data_in[i];
            // The byte is widened to a sign-extended int before shifting, so for 0xA7 the shift
            // leaves 0xFA once cast back to a byte. The mask on the next line is what reduces it
            // to the nibble 0xA.
            temp1[0] >>>= 4;
            temp1[0] &= 0xf;
            temp2[0] = data_in[i];
            temp2[0] &= 0xf;
            if (temp1[0] >= 0 && temp1[0] <= 9)
                data_out[j] = (byte) (temp1[0] + 0x30);
            else if (temp1[0] >= 0xa && temp1[0] <= 0xf)
                data_out[j] = (byte) (temp1[0] + 0x57);
            if (temp2[0] >= 0 && temp2[0] <= 9)
                data_out[j + 1] = (byte) (temp2[0] + 0x30);
            else if (temp2[0] >= 0xa && temp2[0] <= 0xf)
                data_out[j + 1] = (byte) (temp2[0] + 0x57);

              j += 2;
        }
    }
    /**
     * Packs pairs of lowercase hex characters into bytes. len is the character count and data_out
     * needs len / 2 bytes. Example: '3' and 'f' give 0x30 | 0x0F = 0x3F.
     */
    private static void ascii2hex(int len, byte[] data_in, byte[] data_out)
    {
        int i, j;
        byte temp1[] = new byte[1], temp2[] = new byte[1];

        for (i = 0, j = 0; i < len; i += 2, j++)
        {
            temp1[0] = data_in[i];
            temp2[0] = data_in[i + 1];
            if (temp1[0] >= 0x30 && temp1[0] <= 0x39)
            {
                temp1[0] -= 0x30;
                temp1[0] <<= 4;
                temp1[0] &= 0xf0;
            }
            else if (temp1[0] >= 0x61 && temp1[0] <= 0x66)
            {
                temp1[0] -= 0x57;
                temp1[0] <<= 4;
                temp1[0] &= 0xf0;
            }
            if (temp2[0] >= 0x30 && temp2[0] <= 0x39)
            {
                temp2[0] -= 0x30;
                temp2[0] &= 0x0f;
            }
            else if (temp2[0] >= 0x61 && temp2[0] <= 0x66)
            {
                temp2[0] -= 0x57;
                temp2[0] &= 0x0f;
            }
            data_out[j] = (byte) (temp1[0] | temp2[0]);
        }
    }
    
    /**
     * Lowercases first so that 'A' to 'F' are accepted too, then decodes two characters per byte;
     * "0A1b" gives {0x0A, 0x1B}. An odd-length string reads one past its last character and throws
     * ArrayIndexOutOfBoundsException, and an empty string gives an empty array.
     */
    public static byte[] ascii2hex(String asciiStr)
	{
		byte[] o = null;
		String newAsciiStr = asciiStr.toLowerCase();
		o = new byte[newAsciiStr.length() / 2];
		ascii2hex(newAsciiStr.length(), newAsciiStr.getBytes(), o);
		return o;
	}

    /**
     * Returns the lowercase hex text of inHex, two characters per byte. It is the inverse of
     * ascii2hex(String), and an empty array gives an empty string.
     */
    public static String hex2ascii(byte[] inHex)
	{
		String oRet = null;
		byte[] bOut = new byte[inHex.length * 2];
		hex2ascii(inHex.length, inHex, bOut);
		oRet = new String(bOut);
		return oRet;
	}

	/**
	 * Turns a big-endian coordinate into the content bytes of a positive DER INTEGER. BigInteger
	 * with signum 1 reads the input as unsigned, and toByteArray gives its shortest
	 * two's-complement form. So 00 00 12 .. loses its leading zeros, while a value starting 0x9C
	 * comes back 33 bytes long with a 0x00 sign byte in front.
	 */
	private static byte[] hex2bnBuffer(byte[] bHex)
	{
    	byte[] o=null;
    	int i, oLen = 0;
    	bHex = new java.math.BigInteger(1, bHex).toByteArray(); // minimal DER integer: BC refuses leading zero bytes
    	if ((((int) bHex[0]&0xFF)) >= 0x80){
    		oLen = bHex.length + 1;
    		o = new byte[oLen];
    		for (i = 0; i < bHex.length; i++)
    			o[i+1] = bHex[i];
    		o[0]=0;
    	}
    	else{
    		o=bHex;
    	}
    	
    	return o;
	}
    
    /**
     * Brings an INTEGER's two's-complement bytes back to exactly exceptLen bytes. A longer buffer
     * is taken as sign byte plus value and keeps bytes 1 to exceptLen, so 33 bytes 00 9C .. become
     * 32 bytes 9C ... A shorter one is right-aligned behind zero bytes, so 31 bytes get one 0x00
     * in front. An equal length returns the same array, not a copy.
     */
    private static byte[] bnBuffer2Hex(byte[] buf,int exceptLen) {
    	
    	byte[] o=null;
    	int i;
    	if (buf.length>exceptLen){
    		o= new byte[exceptLen];
    		for (i=0;i<exceptLen;i++)
    			o[i]=buf[i+1];
    	}
    	else if (buf.length<exceptLen){
    		o= new byte[exceptLen];
    		for (i=0;i<buf.length;i++)
    			o[exceptLen-buf.length+i]=buf[i];
    		o[0]=0;
    	}
    	else{
    		o=buf;
    	}
        
        return o;
    }
    
    /**
     * Reads a flat SM2 ciphertext at fixed offsets and DER-encodes it as SEQUENCE {INTEGER x,
     * INTEGER y, OCTET STRING hash, OCTET STRING c}. Tracing idx: X is bytes 32..63, then idx
     * moves by 64 to 96 for Y (96..127), by 32 to 128 for the 32-byte hash, and by 36 to 164,
     * where c runs to the end. Input shorter than 164 bytes fails, printing a stack trace and
     * returning null.
     */
    public static byte[] toAsn1WithSM2Cipher( byte[] sm2Cipher) {

        int idx=32;
        byte[] ret = null;
        ASN1Integer param_x = null;
        ASN1Integer param_y = null;
        DEROctetString hash = null;
        DEROctetString c = null;
        byte[] byte_x = null;
        byte[] byte_y = null;

        try {
            byte_x=hex2bnBuffer(subByte(sm2Cipher,idx,32));
            param_x = new ASN1Integer(byte_x);
            idx+=K_SM2_XY_COORD_SIZE;
            byte_y=hex2bnBuffer(subByte(sm2Cipher,idx,32));
            param_y = new ASN1Integer(byte_y);
            idx+=K_SM2_Y_COORD_SIZE;
            hash = new DEROctetString(subByte(sm2Cipher,idx,32));
            idx+=36;
            c = new DEROctetString(subByte(sm2Cipher,idx,sm2Cipher.length-idx));

            ASN1Encodable sm2_cipher[] = new ASN1Encodable[4];
            sm2_cipher[0] = param_x;
            sm2_cipher[1] = param_y;
            sm2_cipher[2] = hash;
            sm2_cipher[3] = c;
            DERSequence sm2CipherAsn1 = new DERSequence(sm2_cipher);
            ret = sm2CipherAsn1.getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }
    
    /**
     * Parses the layout that toAsn1DecodeWithSM2Cipher produces: byte 0 is skipped, X is bytes
     * 1..32, Y is 33..64, the hash is 65..96 and c is everything from 97 on. Returns the DER bytes
     * of the four-element sequence. Input under 97 bytes prints a stack trace and returns null.
     */
    public static byte[] toAns1EncodeWithSM2Cipher(byte[] sm2Cipher) {
        
         int idx=1;
         byte[] ret = null;
         ASN1Integer param_x = null;
         ASN1Integer param_y = null;
         DEROctetString hash = null;
         DEROctetString c = null;
         byte[] byte_x = null;
         byte[] byte_y = null;

         try {
             byte_x=hex2bnBuffer(subByte(sm2Cipher,idx,32));
             param_x = new ASN1Integer(byte_x);
             // Half of the 64-byte XY size, i.e. 32, so this advance matches the 32 bytes just
             // read.
             idx+=K_SM2_XY_COORD_SIZE/2;
             byte_y=hex2bnBuffer(subByte(sm2Cipher,idx,32));
             param_y = new ASN1Integer(byte_y);
             idx+=K_SM2_Y_COORD_SIZE;
             hash = new DEROctetString(subByte(sm2Cipher,idx,32));
             idx+=K_SM2_Y_COORD_SIZE;
             c = new DEROctetString(subByte(sm2Cipher,idx,sm2Cipher.length-idx));

             ASN1Encodable sm2_cipher[] = new ASN1Encodable[4];
             sm2_cipher[0] = param_x;
             sm2_cipher[1] = param_y;
             sm2_cipher[2] = hash;
             sm2_cipher[3] = c;
             DERSequence sm2CipherAsn1 = new DERSequence(sm2_cipher);
             ret = sm2CipherAsn1.getEncoded();
         } catch (Exception e) {
             e.printStackTrace();
         }

         return ret;
     }
    
    /**
     * Same offsets and coordinate handling as toAns1EncodeWithSM2Cipher, but it returns the
     * unencoded DERSequence; the result is null on failure.
     */
    public static DERSequence toAns1WithSM2Cipher(byte[] sm2Cipher) {
        
         int idx=1;
         DERSequence ret = null;
         ASN1Integer param_x = null;
         ASN1Integer param_y = null;
         DEROctetString hash = null;
         DEROctetString c = null;
         byte[] byte_x = null;
         byte[] byte_y = null;

         try {
             byte_x=hex2bnBuffer(subByte(sm2Cipher,idx,32));
             param_x = new ASN1Integer(byte_x);
             idx+=K_SM2_XY_COORD_SIZE/2;
             byte_y=hex2bnBuffer(subByte(sm2Cipher,idx,32));
             param_y = new ASN1Integer(byte_y);
             idx+=K_SM2_Y_COORD_SIZE;
             hash = new DEROctetString(subByte(sm2Cipher,idx,32));
             idx+=K_SM2_Y_COORD_SIZE;
             c = new DEROctetString(subByte(sm2Cipher,idx,sm2Cipher.length-idx));

             ASN1Encodable sm2_cipher[] = new ASN1Encodable[4];
             sm2_cipher[0] = param_x;
             sm2_cipher[1] = param_y;
             sm2_cipher[2] = hash;
             sm2_cipher[3] = c;
             ret = new DERSequence(sm2_cipher);
         } catch (Exception e) {
             e.printStackTrace();
         }

         return ret;
     }

    /**
     * Inverse of toAns1EncodeWithSM2Cipher: reads the four-element SEQUENCE and writes 0x04 || X
     * || Y || hash || c. bnBuffer2Hex forces X and Y to 32 bytes, while hash and c keep their own
     * lengths, so a 32-byte hash and a 100-byte c give 1 + 32 + 32 + 32 + 100 = 197 bytes.
     * Exceptions, including a ClassCastException when an element has the wrong type, are not
     * caught here.
     */
    public static byte[] toAsn1DecodeWithSM2Cipher(byte[] asn1Sm2Cipher) {
        byte[] ret=null;
        
        ASN1Integer param_x = null;
        ASN1Integer param_y = null;
        ASN1OctetString param_hash = null;
        ASN1OctetString param_c = null;

        ASN1Sequence sm2CipherAsn1 = ASN1Sequence.getInstance(asn1Sm2Cipher);
        param_x = (ASN1Integer) sm2CipherAsn1.getObjectAt(0);
        param_y = (ASN1Integer) sm2CipherAsn1.getObjectAt(1);
        param_hash = (ASN1OctetString) sm2CipherAsn1.getObjectAt(2);
        param_c = (ASN1OctetString) sm2CipherAsn1.getObjectAt(3);

        byte[] bX = param_x.getValue().toByteArray();
        byte[] bY = param_y.getValue().toByteArray();
        byte[] bHash = param_hash.getOctets();
        byte[] bC = param_c.getOctets();
        byte[] byte_x=bnBuffer2Hex(bX,K_SM2_X_COORD_SIZE);
        byte[] byte_y=bnBuffer2Hex(bY,K_SM2_X_COORD_SIZE);
        // The leading 1 reserves byte 0 for the 0x04 marker written below.
        int sum = 1+byte_x.length+byte_y.length+bHash.length+bC.length;
        ret = new byte[sum];
        int i;
                
        ret[0]=0x04;
        int idx=1;
        for (i=0;i<byte_x.length;i++)
        	ret[idx+i]=byte_x[i];
        idx+=byte_x.length;
        
        for (i=0;i<byte_y.length;i++)
        	ret[idx+i]=byte_y[i];
        idx+=byte_y.length;
        
        for (i=0;i<bHash.length;i++)
        	ret[idx+i]=bHash[i];
        idx+=bHash.length;
        
        for (i=0;i<bC.length;i++)
        	ret[idx+i]=bC[i];

        return ret;
    }
    
    /**
     * Writes to standard output when no logger is given, otherwise logs at info level.
     */
    public static void logger_info(Logger logger, String msg)
	{
	    if(logger==null)
	        System.out.println(msg);
	    else
	        logger.info(msg);
	}

	/**
	 * Same null fallback as logger_info but at debug level. With no logger, the message is always
	 * printed, because no level filter applies.
	 */
	public static void logger_debug(Logger logger, String msg)
	{
	    if(logger==null)
	        System.out.println(msg);
	    else
	        logger.debug(msg);
	}

	/**
	 * Falls back to standard error rather than standard output when logger is null.
	 */
	public static void logger_error(Logger logger, String msg)
	{
	    if(logger==null)
	        System.err.println(msg);
	    else
	        logger.error(msg);
	}

    /**
     * Parses sDate with a SimpleDateFormat built on each call, so no instance is shared between
     * threads. An invalid pattern or unparsable text prints both inputs and a stack trace, then
     * returns null. Parsing is lenient by default, and text after the parsed prefix is ignored.
     */
    public static Date genDateFromStringWithFormat(String sDate, String sFormat)
	{
		Date oDate = null;
		
		try {
			SimpleDateFormat sd = new SimpleDateFormat(sFormat);
			oDate = sd.parse(sDate);
		} 
		catch (Exception e) {
			System.out.println(sDate + ";;;" + sFormat);
			e.printStackTrace();
		}

		return oDate;
	}

    /**
     * Reads the file into a buffer sized from available() with a single read call. Returns null
     * when the file cannot be opened.
     */
    public static byte[] readBufferFromFilePath(String fn)
	{
		FileInputStream oFile = null;
		byte[] bBuf = null;
		int iFile = 0;

		try {
			oFile = new FileInputStream(fn);

			iFile = oFile.available();
			bBuf = new byte[iFile];
			oFile.read(bBuf);
			oFile.close();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return bBuf;
	}

    /**
     * Creates or truncates fn and writes the whole buffer. If opening fails, nothing is written
     * and the method returns early; a failed write still reaches the close below. I/O errors are
     * only printed and never reported to the caller.
     */
    public static void writeBuffer2File(String fn, byte[] w_buffer)
	{
		FileOutputStream fos = null;
		
		try {
		    fos = new FileOutputStream(fn);
		} catch (FileNotFoundException e) {
		    e.printStackTrace();
		    return;
		}
		try {
		    fos.write(w_buffer);
		} catch (IOException e) {
		
		    e.printStackTrace();
		}
		try {
		    fos.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
	}

    /**
     * Returns a new array holding pByteA followed by pByteB; e.g. arrays of 3 and 5 bytes give 8.
     * A null input throws NullPointerException.
     */
    public static byte[] mergeBytes(byte[] pByteA, byte[] pByteB)
    {
        int aCount = pByteA.length; 
        int bCount = pByteB.length; 
        byte[] b = new byte[aCount+bCount]; 
        for (int i=0;i<aCount;i++) 
            b[i] = pByteA[i]; 
        for (int i=0;i<bCount;i++) 
            b[aCount+i] = pByteB[i]; 
        return b; 
    }
    
	/**
	 * Decodes gbkBytes as GBK, then UTF-8-encodes each char by hand into a buffer of 3 bytes per
	 * char, the most one char takes here. Chars below 0x80 take one byte and chars below 0x800
	 * take two, so U+00E9 gives C3 A9. The rest take three, so U+4E2D gives E4 B8 AD.
	 */
	public static byte[] getUTF8BytesFromGBKString(byte[] gbkBytes) {
		String gbkStr = new String(gbkBytes, Charset.forName("GBK"));
		int n = gbkStr.length();
		byte[] utfBytes = new byte[3 * n];
		int k = 0;
		for (int i = 0; i < n; i++) {
			int m = gbkStr.charAt(i);
			if (m < 128 && m >= 0) {
				utfBytes[k++] = (byte) m;
				continue;
			}
			if (m < 0x800) {
				utfBytes[k++] = (byte) (0xc0 | (m >> 6));
				utfBytes[k++] = (byte) (0x80 | (m & 0x3f));
				continue;
			}
			utfBytes[k++] = (byte) (0xe0 | (m >> 12));
			utfBytes[k++] = (byte) (0x80 | ((m >> 6) & 0x3f));
			utfBytes[k++] = (byte) (0x80 | (m & 0x3f));
		}
		// Trims the buffer to the k bytes written. Only text made wholly of three-byte chars fills
		// it exactly and skips the copy, and empty input returns the empty buffer.
		if (k < utfBytes.length) {
			byte[] tmp = new byte[k];
			System.arraycopy(utfBytes, 0, tmp, 0, k);
			return tmp;
		}
		return utfBytes;
	}

	/**
	 * Same hand encoding as the byte[] overload, but it takes an already decoded string, so no GBK
	 * step happens here; "Aé" gives 41 C3 A9.
	 */
	public static byte[] getUTF8BytesFromGBKString(String gbkStr) {
		int n = gbkStr.length();
		byte[] utfBytes = new byte[3 * n];
		int k = 0;
		for (int i = 0; i < n; i++) {
			int m = gbkStr.charAt(i);
			if (m < 128 && m >= 0) {
				utfBytes[k++] = (byte) m;
				continue;
			}
			if (m < 0x800) {
				utfBytes[k++] = (byte) (0xc0 | (m >> 6));
				utfBytes[k++] = (byte) (0x80 | (m & 0x3f));
				continue;
			}
			utfBytes[k++] = (byte) (0xe0 | (m >> 12));
			utfBytes[k++] = (byte) (0x80 | ((m >> 6) & 0x3f));
			utfBytes[k++] = (byte) (0x80 | (m & 0x3f));
		}
		if (k < utfBytes.length) {
			byte[] tmp = new byte[k];
			System.arraycopy(utfBytes, 0, tmp, 0, k);
			return tmp;
		}
		return utfBytes;
	}

	/**
	 * Normalises a certificate given as DER, PEM or bare Base64 into DER bytes. A first byte of
	 * 0x30, the DER SEQUENCE tag, means the input is returned as is, as the same array. Empty
	 * input prints a message and returns null.
	 */
	public static byte[] convertCertFormat(byte[] arbCertBytes)
	{
		byte[] o = null;
		
		if (arbCertBytes.length > 0) {
			// 1. Hex
			if (arbCertBytes[0] == 0x30) {
				System.out.println("convertCertFormat From Hex.");
				o  = arbCertBytes ;
			}
			// 2. PEM or Base64
			else {
				String chkMsg = new String(arbCertBytes);
				// PEM is detected case-insensitively by its BEGIN marker. Line breaks, spaces and
				// the CERTIFICATE BEGIN and END lines are stripped before Base64 decoding.
				if(chkMsg != null && chkMsg.toUpperCase().indexOf("-----BEGIN ") >= 0){
					Pattern p = Pattern.compile( "\r|\n| |-----BEGIN CERTIFICATE-----|-----END CERTIFICATE-----" ); 
					Matcher m = p.matcher( chkMsg ); 
			    	String n = m.replaceAll( "" ); 
			    	o =  Base64.decode(n) ;
				}
				else o = Base64.decode( new String(arbCertBytes) );
				System.out.println("convertCertFormat From PEM or Base64.");
			}
		}
		else System.out.println("convertCertFormat input is error.");

		return o;
	}
	
	/**
	 * Returns the 32 bytes at offset 36 of a fixed-layout private key structure. The input must be
	 * at least 68 bytes, or arraycopy throws IndexOutOfBoundsException.
	 */
	public static byte[] convertSM2PrivateKeyBuffer(byte[] bPrikeyGM)
	{
		byte[] oPrikey = null;
		
		oPrikey = new byte[32];
		System.arraycopy(bPrikeyGM, 36, oPrikey, 0, 32);
		return oPrikey;
	}
	
	/**
	 * Builds a 65-byte point 0x04 || X || Y, taking X from offset 36 and Y from offset 100, so the
	 * input needs at least 132 bytes. These offsets match the public key block that
	 * convertToSKFwithEncEnvelopedKeyBlob writes: a 4-byte field, 32 zero bytes and X, then 32
	 * zero bytes and Y.
	 */
	public static byte[] convertSM2PublicKeyBuffer(byte[] bPubkeyGM)
	{
		byte[] oPubkey = null;
		
		oPubkey = new byte[65];
		oPubkey[0] = 0x04;
		System.arraycopy(bPubkeyGM, 36, oPubkey, 1, 32);
		System.arraycopy(bPubkeyGM, 100, oPubkey, 33, 32);
		return oPubkey;
	}
	
	/**
	 * Rewrites the identifiers of a DER SEQUENCE {OID, [0] EXPLICIT SEQUENCE}. The outer OID
	 * becomes typeId, and inside the inner sequence the first element of the item at index 2
	 * becomes dataId. Every other inner item is copied unchanged; in a PKCS#7 SignedData, that
	 * index-2 item is the content info. The result has exactly two outer elements. Only
	 * IOException is caught and returns null, so a ClassCastException from an unexpected structure
	 * reaches the caller.
	 */
	private static byte[] convertWithTypeIdAndDataId(String typeId, String dataId, byte[] asn1) 
	{
		
		byte[] o = null;

		try {
			
			ASN1Sequence p7seq = null;
			p7seq = (ASN1Sequence) ASN1Sequence.fromByteArray(asn1);
			ASN1TaggedObject p7content = (ASN1TaggedObject) p7seq.getObjectAt(1);
			ASN1EncodableVector newSM2seq = new ASN1EncodableVector();

			newSM2seq.add(new ASN1ObjectIdentifier(typeId));
			// The tagged content is re-encoded and parsed again so that it can be read as an
			// ASN1Sequence.
			ASN1Sequence p7ctx = (ASN1Sequence)ASN1Sequence.fromByteArray(p7content.getObject().getEncoded());
			ASN1EncodableVector newSM2ctx = new ASN1EncodableVector();

			for (int i = 0; i < p7ctx.size(); i++) {
				if (i == 2) {
					ASN1Sequence p7data = (ASN1Sequence) p7ctx.getObjectAt(i);
					ASN1EncodableVector newSM2data = new ASN1EncodableVector();
					newSM2data.add(new ASN1ObjectIdentifier(dataId));
					for (int j = 1; j < p7data.size(); j++) {
						newSM2data.add(p7data.getObjectAt(j));
					}
					newSM2ctx.add(new DERSequence(newSM2data));
				} else {
					newSM2ctx.add(p7ctx.getObjectAt(i));
				}
			}

			// Re-wraps the rebuilt inner sequence as explicit [0], matching how it was read.
			newSM2seq.add(new DERTaggedObject(true, 0, new DERSequence(newSM2ctx)));
			o = new DERSequence(newSM2seq).getEncoded();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return o;
	}

	/**
	 * 修改PKCS7的签名头为SM2 签名头
	 * @param p7sign PKCS7签名密文
	 * @return SM2签名头签名密文
	 */
	public static byte[] convertIdFromPKCS7toSM2(byte[] p7sign)
	{
		return convertWithTypeIdAndDataId("1.2.156.10197.6.1.4.2.2","1.2.156.10197.6.1.4.2.1",p7sign);
	}

	/**
	 * 修改SM2的签名头为PKCS7签名头
	 * @param sm2sign SM2签名密文
	 * @return PKCS7 签名头密文
	 */
	public static byte[] convertIdFromSM2toPKCS7(byte[] sm2sign)
	{
		// Reverse of convertIdFromPKCS7toSM2: the same two positions receive the PKCS#7
		// identifiers instead.
		return convertWithTypeIdAndDataId("1.2.840.113549.1.7.2","1.2.840.113549.1.7.1",sm2sign);
	}

	/**
	 * 更换SM2 SignerInfo的签名算法和摘要算法
	 * @param  srcAlg 原签名算法
	 * @param  dstAlg 目标签名算法
	 * @param asn1 SM2带Signerinfo签名密文
	 */
	public static byte[] changeSignerInfoEncryptDigestAlgID(String srcAlg, String dstAlg, byte[] asn1)
	{
		// Keeps outer element 0, reopens the explicit [0] sequence and takes its last item as the
		// SignerInfo SET. Only the last SignerInfo in that set is rebuilt; earlier SignerInfos and
		// all other items are copied unchanged. Returns null after printing a stack trace on
		// IOException.
		byte[] o = null;
		ASN1Sequence p7seq = null;
		
		try {
			ASN1EncodableVector newP7 = new ASN1EncodableVector() ;
			
			p7seq = (ASN1Sequence) ASN1Sequence.fromByteArray(asn1);
			newP7.add(p7seq.getObjectAt(0));
			
			ASN1TaggedObject p7content = (ASN1TaggedObject) p7seq.getObjectAt(1);
			ASN1Sequence p7ctx = (ASN1Sequence)ASN1Sequence.fromByteArray(p7content.getObject().getEncoded());
			ASN1EncodableVector newP7ctx = new ASN1EncodableVector();
			
			int i, j;
			
			for (i = 0; i < p7ctx.size(); i++) {
				if (i == p7ctx.size() - 1) 
				{
					ASN1EncodableVector v=new ASN1EncodableVector();
					ASN1Set oriSet = (ASN1Set) p7ctx.getObjectAt(i);
					ASN1Sequence lSeq=(ASN1Sequence)oriSet.getObjectAt(oriSet.size() - 1);
					for (j = 0; j < oriSet.size() - 1; j++)
						v.add(oriSet.getObjectAt(j));
					ASN1EncodableVector v_seq=new ASN1EncodableVector();
					
					for (j=0; j < lSeq.size(); j++) 
					{
						// The element second from the end becomes AlgorithmIdentifier {dstAlg,
						// NULL}. For a 6-element SignerInfo ending in algorithm then signature
						// value, index 4 is replaced and the signature bytes stay as they were.
						if(j== lSeq.size() - 2)
						{
							ASN1EncodableVector v_seq_alg = new ASN1EncodableVector();
							v_seq_alg.add(new ASN1ObjectIdentifier(dstAlg));
							v_seq_alg.add(DERNull.INSTANCE);
							v_seq.add(new DERSequence(v_seq_alg));
						}
						else
						{
							v_seq.add(lSeq.getObjectAt(j));
						}
					}
					
					v.add(new DERSequence(v_seq));
					newP7ctx.add(new DERSet(v));
				} 
				else 
				{
					newP7ctx.add(p7ctx.getObjectAt(i));
				}
			}
			
			newP7.add(new DERTaggedObject(true, 0, new DERSequence(newP7ctx)) );
			o = new DERSequence(newP7) .getEncoded();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		
		return o;
	}
	
	/**
	 * Appends a time-stamp attribute to the last SignerInfo, navigating the same way as
	 * changeSignerInfoEncryptDigestAlgID. All existing SignerInfo elements are kept, and an
	 * explicit [1] SEQUENCE {OID, SET {token}} is added after them. Any exception, including a
	 * cast failure on malformed input, prints a stack trace and returns null.
	 */
	public static byte[] attechTimeStampWithPKCS7(byte[] p7, byte[] bTs)
	{
		byte[] o = null;
		ASN1Sequence p7seq = null;
		
		try {
			ASN1EncodableVector 	newP7=new ASN1EncodableVector() ;
			
			p7seq = (ASN1Sequence) ASN1Sequence.fromByteArray(p7);
			newP7.add(p7seq.getObjectAt(0));
			
			ASN1TaggedObject p7content = (ASN1TaggedObject) p7seq.getObjectAt(1);
			ASN1Sequence p7ctx = (ASN1Sequence)ASN1Sequence.fromByteArray(p7content.getObject().getEncoded());
			ASN1EncodableVector newP7ctx = new ASN1EncodableVector();
			
			//新建时间戳
			int i, j;
			
			for (i = 0; i < p7ctx.size(); i++) {
				// Only the last inner item, taken as the SignerInfo SET, is rebuilt, and its
				// earlier SignerInfos are copied into it first.
				if (i == p7ctx.size() - 1) {
					ASN1EncodableVector v=new ASN1EncodableVector();
					ASN1Set oriSet = (ASN1Set) p7ctx.getObjectAt(i);
					ASN1Sequence lSeq=(ASN1Sequence)oriSet.getObjectAt(oriSet.size() - 1);
					for (j = 0; j < oriSet.size() - 1; j++)
						v.add(oriSet.getObjectAt(j));
			
					ASN1EncodableVector v_seq=new ASN1EncodableVector();
					
					for (j=0; j < lSeq.size(); j++) {
						v_seq.add(lSeq.getObjectAt(j));
					}
					
					ASN1EncodableVector obj_ts = new ASN1EncodableVector();
					obj_ts.add(new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.14"));
			
					// Parsing happens here, so a token that is not a DER SEQUENCE fails at this
					// point and the whole call returns null.
					ASN1Sequence ts_seq=(ASN1Sequence)ASN1Sequence.fromByteArray(bTs);
					
					DERSet obj_set_tsres=new DERSet(ts_seq);
			
					obj_ts.add(obj_set_tsres);
					
					v_seq.add(new DERTaggedObject(true, 1, new DERSequence(obj_ts)) );
					v.add(new DERSequence(v_seq));
					newP7ctx.add(new DERSet(v));
				} 
				else {
					newP7ctx.add(p7ctx.getObjectAt(i));
				}
			}
			
			newP7.add(new DERTaggedObject(true, 0, new DERSequence(newP7ctx)));
					
			o = new DERSequence(newP7) .getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return o;
	}

	/**
	 * brief 将EnvelopedKeyBlob 转换为 SKF EnvelopedKeyBlob 格式
	 * @param  blob CSP生成的 EnvelopedKeyBlob 数据
	 */
	public static byte[] convertToSKFwithEncEnvelopedKeyBlob(byte[] blob) {
		// Handles only a four-element blob and returns null for any other size. When element 1 is
		// a BIT STRING, the result is just its bytes followed by those of element 3. Otherwise
		// element 1 must be an SM2 ciphertext SEQUENCE, element 2 a 65-byte public key point and
		// element 3 the encrypted private key. In that case the result is built as hex text and
		// converted to bytes once at the end.
		byte[] o = null;
		try {
			ASN1Sequence asn1_blob = null;
			asn1_blob = (ASN1Sequence) ASN1Sequence.fromByteArray(blob);
			if (asn1_blob.size() == 4) {
				if (asn1_blob.getObjectAt(1) instanceof DERBitString) {// SM2加密
					DERBitString asn1_symkeyCipher = (DERBitString) asn1_blob.getObjectAt(1);
					byte[] symkeyCipher = asn1_symkeyCipher.getBytes();
					DERBitString asn1_prikeyCipher = (DERBitString) asn1_blob.getObjectAt(3);
					byte[] priCipher = asn1_prikeyCipher.getBytes();
					o =  mergeBytes(symkeyCipher, priCipher);
				}
				else
				{
					DERBitString asn1_prikeyCipher = (DERBitString) asn1_blob.getObjectAt(3);//SM2密钥
					byte[] priCipher = asn1_prikeyCipher.getBytes();
					DERBitString asn1_pubkey = (DERBitString) asn1_blob.getObjectAt(2);
					byte[] pubkey = asn1_pubkey.getBytes();
					// little-endian header fields, zero-padded encrypted private key, then public key X and Y
					String oHex ="";
					oHex+="01000000";
					oHex+="01040000";
					oHex+="00010000";
					oHex+="0000000000000000000000000000000000000000000000000000000000000000";
					// priCipher is written at its own length, so every offset after it shifts with
					// that length.
					oHex+=hex2ascii(priCipher);
					oHex+="00010000";
					oHex+="0000000000000000000000000000000000000000000000000000000000000000";
					// Each subByte on pubkey skips byte 0, then takes X from bytes 1..32 and Y
					// from bytes 33..64.
					oHex+=hex2ascii(subByte(pubkey, 1, 32));
					oHex+="0000000000000000000000000000000000000000000000000000000000000000";
					oHex+=hex2ascii(subByte(pubkey, 33, 32));
					
					ASN1Sequence sm2CipherAsn1 = (ASN1Sequence) asn1_blob.getObjectAt(1);
			        ASN1Integer param_x = (ASN1Integer) sm2CipherAsn1.getObjectAt(0);
			        ASN1Integer param_y = (ASN1Integer) sm2CipherAsn1.getObjectAt(1);
			        ASN1OctetString param_hash = (ASN1OctetString) sm2CipherAsn1.getObjectAt(2);
			        ASN1OctetString param_c = (ASN1OctetString) sm2CipherAsn1.getObjectAt(3);
			        byte[] bX = null;
			        byte[] bY = null;
			        
			        // A coordinate whose top bit is set comes back from toByteArray as 33 bytes
			        // with a sign byte, which is dropped here. Shorter values are left-padded to
			        // 32 bytes by bnBuffer2Hex.
			        if (param_x.getValue().toByteArray().length > 32)
			        	bX = subByte(param_x.getValue().toByteArray(), 1, 32);
			        else
			        	bX = bnBuffer2Hex(param_x.getValue().toByteArray(), K_SM2_X_COORD_SIZE);
			        	
			        if (param_y.getValue().toByteArray().length > 32)
			        	bY = subByte(param_y.getValue().toByteArray(), 1, 32);
			        else
			        	bY = bnBuffer2Hex(param_y.getValue().toByteArray(), K_SM2_Y_COORD_SIZE);
			        byte[] bHash = param_hash.getOctets();
			        byte[] bC = param_c.getOctets();
			        
			        oHex+="0000000000000000000000000000000000000000000000000000000000000000";//ECCCIPHERBLOB
			        oHex+=hex2ascii(bX);
		        	oHex+="0000000000000000000000000000000000000000000000000000000000000000";
		        	oHex+=hex2ascii(bY);
		        	// bHash and bC are copied at whatever length the SEQUENCE holds.
		        	oHex+=hex2ascii(bHash);
		        	oHex+="10000000";
		        	oHex+=hex2ascii(bC);
		        	
		        	// hex2ascii output is lowercase and every constant part has an even length. So
		        	// the text is even-length and ascii2hex decodes every pair.
		        	o = ascii2hex(oHex);
	        	}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return o;
	}
}
