package com.alderel.safeengine;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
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

public final class alderelUtils {

	public final static int		K_SM2_X_COORD_SIZE	= 32;
	public final static int		K_SM2_Y_COORD_SIZE	= 32;
	public final static int		K_SM2_XY_COORD_SIZE	= (K_SM2_X_COORD_SIZE + K_SM2_Y_COORD_SIZE);	///< SM2X|Y 坐标字节长度

	public final static int		K_SM3_HASH_SIZE		= 32;	///< SM3摘要（杂凑）字节长度
	//
	// Symmetric Cipher Alg ID
	//
	public final static int		K_ALDEREL_SYM_DES			= 0x00000001;		///< DES
	public final static int		K_ALDEREL_SYM_3DES		= 0x00000002;		///< 3DES
	public final static int		K_ALDEREL_SYM_AES			= 0x00000008;		///< AES
	public final static int		K_ALDEREL_SYM_SM1			= 0x00000101;		///< SM1
	public final static int		K_ALDEREL_SYM_SSF33		= 0x00000201;		///< SSF33
	public final static int		K_ALDEREL_SYM_SM4			= 0x00000401;		///< SM4
	public final static int		K_ALDEREL_SYM_SDBI		= 0x00000006;		///< 私钥动态绑定
	public final static int		K_ALDEREL_SYM_SM4_MOD_SIZE= 16;				///< SM4分组字节长度

	public final static String	K_ALDEREL_ASYM_RSA_ENC_OID= "1.2.840.113549.1.1.1";		///< RSA加密证书OID串
	public final static String	K_ALDEREL_ASYM_SM2_3_OID	= "1.2.156.10197.1.301.3";		///< SM2_3加密证书OID串
	public final static String	K_ALDEREL_SYM_SM4_OID		= "1.2.156.10197.1.104";		///< SM4OID串
	//
	// Asymmetric Cipher Alg ID
	//
	public final static int		K_ALDEREL_ASYM_RSA		= 0x00010000;		///< RSA
	public final static int		K_ALDEREL_ASYM_SM2		= 0x00020100;		///< SM2
	public final static int		K_ALDEREL_ASYM_ECC		= 0x00080000;		///< ECC

	//
	// Asymmetric Signature Alg ID
	//
	public final static int		K_SGD_SM3_RSA			= 0x00010001;		///< SM3withRSA       
	public final static int		K_SGD_SHA1_RSA			= 0x00010002;		///< SHA1withRSA
	public final static int		K_SGD_SHA256_RSA		= 0x00010004;		///< SHA256withRSA
	public final static int		K_SGD_SHA384_RSA		= 0x00010005;		///< SHA384withRSA
	public final static int		K_SGD_SHA512_RSA		= 0x00010006;		///< SHA512withRSA
	public final static int		K_SGD_SM3_SM2			= 0x00020201;		///< SM3_2withSM2
	public final static int		K_SGD_SM3_ECDSA			= 0x00080001;		///< SM3withECDSA
	public final static int		K_SGD_SHA224_ECDSA		= 0x00080002;		///< SHA224WITHECDSA
	public final static int		K_SGD_SHA256_ECDSA		= 0x00080004;		///< SHA256WITHECDSA
	public final static int		K_SGD_SHA384_ECDSA		= 0x00080005;		///< SHA384WITHECDSA
	public final static int		K_SGD_SHA512_ECDSA		= 0x00080006;		///< SHA512WITHECDSA

	public static byte[] subByte(byte[] b,int off,int length){
		byte[] b1 = new byte[length];
		for(int i=0;i<length;i++){
			b1[i] = b[i+off];
		}
		return b1;
	}
	public static byte[] toAsn1EncodeWithSM2Pubkey(byte[] pubKey){
		 String s = "MFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgA=";
         byte[] b = Base64.decode(s);
         
         byte[] pubkeyInfo = null;
         if(pubKey.length == 65 && b.length == 19+7){
             pubkeyInfo = new byte[91];
             int count = 0;
             for(int i=0;i<b.length;i++){
                 pubkeyInfo[count++] = b[i];
             }
             for(int i=0;i<pubKey.length;i++){
            	 pubkeyInfo[count+i] = pubKey[i];
             }
         }
         return pubkeyInfo;
	}
	public static byte[] ascii2hex(String in) {
		String buf = in.toLowerCase();

		byte[] inbuf = new byte[buf.length()/2];
		int[] length = new int[1];
		byte[] c = new byte[1];
		byte[] c1 = new byte[1];

		  length[0] = buf.length();
		  byte[] buff = buf.getBytes();

		    int in_offset=0,inbuf_offset=0;
		    while(in_offset < length[0]) {
		  c[0] = buff[in_offset];
		  c1[0] = buff[in_offset+1];

		  if((c[0] >= 0x30)&&(c[0] <= 0x39)) {
		   c[0] = (byte) (c[0] - 0x30);
		   c[0] = (byte) ((c[0] << 4)&0xf0);
		  } else
		  if((c[0] >= 0x61)&&(c[0] <= 0x66)) {
		   c[0] = (byte) (c[0] - 0x57);
		   c[0] = (byte) ((c[0] << 4)&0xf0);
		  }

		  if((c1[0] >= 0x30)&&(c1[0] <= 0x39)) {
		   c1[0] = (byte) (c1[0] - 0x30);
		   c1[0] = (byte) (c1[0]&0x0f);
		  } else
		  if((c1[0] >= 0x61)&&(c1[0] <= 0x66)) {
		   c1[0] = (byte) (c1[0] - 0x57);
		   c1[0] = (byte) (c1[0]&0x0f);
		  }
		  c[0] = (byte) (c[0]|c1[0]);

		  inbuf[inbuf_offset] = c[0];
		  inbuf_offset++;
		  in_offset = in_offset + 2;
		    }
		    return inbuf;
		}
	public static String hex2ascii(byte[] data){
		        byte[] outData = new byte[data.length << 1]; 
		        byte[] n = new byte[1];
		        byte[] ch = new byte[1];
		        for(int k=0,j=0;j<data.length;j++){
		        	ch[0] = data[j];
		            ch[0] >>>= 4;  
		            ch[0] &= 0x0f;   
		            
		            n[0] = data[j];
		            n[0] &= 0x0f; 
		            if(ch[0] >= 0 && ch[0] <= 9){  
		                outData[k] = (byte)(ch[0] + 0x30);  
		            }else if(ch[0] >= 10 && ch[0] <= 15){  
		                outData[k] = (byte) (ch[0] + 0x57);  
		            }  
		              
		            if(n[0] >= 0 && n[0] <= 9){  
		            	outData[k + 1] = (byte)(n[0] + 0x30);  
		            }else if(n[0] >= 10 && n[0] <= 15){  
		            	outData[k + 1] = (byte) (n[0] + 0x57);  
		            }  
		              
		            k += 2;
		        }  
		        String str = new String(outData);
		        return str;
		    }  
	private static byte[] padLeadingZeroIfHighBit(byte[] bytes) {
		        if ((bytes[0] & 0xFF) >= 0x80) {
		            byte[] resBytes = new byte[bytes.length + 1];
		            for (int i = 0; i < bytes.length; i++) {
		                resBytes[i+1] = bytes[i];
		            }
		            resBytes[0] = 0x00;
		            return resBytes;
		        } else {
		            return bytes;
		        }
		    }
	private static byte[] fixLengthTo32(byte[] src, int size) {
		      byte[] b;
		      if (src.length > 32) {//java默认数据长度的规则 33
		        b = new byte[32];
		        for (int i = 0; i < 32; i++) {
		          b[i] = src[i+1];
		        }
		        return b;
		      }
		      if (src.length < 32) {
		        b = new byte[32];
		        // 右对齐，高位补零
		        for (int i = 0; i < src.length; i++) {
		          b[32 - src.length + i] = src[i];
		        }
		        b[0] = 0x00;
		        return b;
		      }
		      return src;
		    }
	public static byte[] toAsn1WithSM2Cipher(byte[] c1c3c2){  
        byte[] resultBytes = null;  
        try {  
            ASN1Integer x = new ASN1Integer(padLeadingZeroIfHighBit(subByte(c1c3c2, 32, 32)));  
            ASN1Integer y = new ASN1Integer(padLeadingZeroIfHighBit(subByte(c1c3c2, 96, 32)));  
            DEROctetString derDig=new DEROctetString(subByte(c1c3c2, 128, 32));  
            DEROctetString derEnc=new DEROctetString(subByte(c1c3c2, 164, (c1c3c2.length-164)));  
            ASN1Encodable[] arrayOfASN1Encodable={x,y,derDig,derEnc};  
            DERSequence seq=new DERSequence(arrayOfASN1Encodable);  
            resultBytes = seq.getEncoded();  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        return resultBytes;  
    }  
	public static byte[] toAns1EncodeWithSM2Cipher(byte[] c1c3c2){
        byte[] resultBytes = null;  
        try {  
        	 ASN1Integer x = new ASN1Integer(padLeadingZeroIfHighBit(subByte(c1c3c2, 1, 32)));  
             ASN1Integer y = new ASN1Integer(padLeadingZeroIfHighBit(subByte(c1c3c2, 33, 32)));
             /**SM3杂凑值 32字节**/
             DEROctetString derDig=new DEROctetString(subByte(c1c3c2, 65, 32));  
             /**密文**/
             DEROctetString derEnc=new DEROctetString(subByte(c1c3c2, 97, (c1c3c2.length-97)));  
             ASN1Encodable[] arrayOfASN1Encodable={x,y,derDig,derEnc};  
             /**构造密文数据结构**/
             DERSequence seq=new DERSequence(arrayOfASN1Encodable);  
             resultBytes = seq.getEncoded();  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        return resultBytes;  
	}
	public static DERSequence toAns1WithSM2Cipher(byte[] c1c3c2){  
        DERSequence seq = null;
        try {  
           ASN1Integer x = new ASN1Integer(padLeadingZeroIfHighBit(subByte(c1c3c2, 1, 32)));  
           ASN1Integer y = new ASN1Integer(padLeadingZeroIfHighBit(subByte(c1c3c2, 33, 32)));
           /**SM3杂凑值 32字节**/
           DEROctetString derDig= new DEROctetString(subByte(c1c3c2, 65, 32));  
           /**密文**/
           DEROctetString derEnc=new DEROctetString(subByte(c1c3c2, 97, (c1c3c2.length-97)));  
           ASN1Encodable[] arrayOfASN1Encodable={x,y,derDig,derEnc};  
           /**构造密文数据结构**/
           seq=new DERSequence(arrayOfASN1Encodable);  
        } catch (Exception e) {  
           e.printStackTrace();  
        }  
        return seq;
	}
	public static byte[] toAsn1DecodeWithSM2Cipher(byte[] buffer) {
		ASN1Sequence seq = ASN1Sequence.getInstance(buffer);  
	    ASN1Integer x = (ASN1Integer)seq.getObjectAt(0);  
	    ASN1Integer y = (ASN1Integer)seq.getObjectAt(1);  
	    ASN1OctetString derDig = (ASN1OctetString)seq.getObjectAt(2);  
	    ASN1OctetString derEnc = (ASN1OctetString)seq.getObjectAt(3);  
	      
	    byte[] bx = x.getValue().toByteArray();  
	    byte[] by = y.getValue().toByteArray();  
	    byte[] bdg = derDig.getOctets();  
	    byte[] bec = derEnc.getOctets();  
	      
	    bx = fixLengthTo32(bx, 32);
	    by = fixLengthTo32(by, 32);
	      
	    int sizeOfArray = (1+bx.length+by.length+bdg.length+bec.length);  
	    byte flag = 0x04;  
	    byte[] array;  
	      
	    array = new byte[sizeOfArray];  
	      
	    array[0] = flag;  
	      
	    for(int i=0; i<bx.length; i++)  
	        array[i+1] = bx[i];  
	    int pos = 1+bx.length;  
	    for(int i=0; i<by.length; i++)  
	        array[pos+i] = by[i];  
	    pos += by.length;  
	      
	    for(int i=0; i<bdg.length; i++)  
	        array[pos+i] = bdg[i];  
	    pos += bdg.length;  
	      
	    for(int i=0; i<bec.length; i++)  
	        array[pos+i] = bec[i];  
	      
	    return array;
	 }
	public static void logger_info(Logger log,String strLog){
		if(log == null){
			System.out.println(strLog);
		}else{
			log.info(strLog);
		}
	}
	public static void logger_debug(Logger log,String strLog){
		if(log == null){
			System.out.println(strLog);
		}else{
			log.debug(strLog);
		}
	}
	public static void logger_error(Logger log,String strLog){
		if(log == null){
			System.err.println(strLog);
		}else{
			log.error(strLog);
		}
	}
	
	public static Date genDateFromStringWithFormat(String String_date,String format){

		Date date = null;
		SimpleDateFormat sdf = null;
		try {
			sdf = new SimpleDateFormat(format);
			date = sdf.parse(String_date);
			
		} catch (Exception e) {
			System.out.println(String_date+";;;"+format);
			e.printStackTrace();
		}
		return date;
	}
	public static byte[] readBufferFromFilePath(String filepath){
		byte[] b = null;
		try {
			FileInputStream fis = new FileInputStream(filepath);
			b = new byte[fis.available()];
			fis.read(b);
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}
	public static void writeBuffer2File(String filepath,byte[] b){
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filepath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		try {
			fos.write(b);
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
	 * 拼接两个字节数组
	 * @param one
	 * @param two
	 * @return
	 */
	public static byte[] mergeBytes(byte[] one,byte[] two){
		int oneLength = one.length;
		int twoLength = two.length;
		byte[] result = new byte[oneLength+twoLength];
		for(int i = 0;i < oneLength;i++){
			result[i] = one[i];
		}
		for(int j = 0;j < twoLength;j++){
			result[oneLength+j] = two[j];
		}
		return result;
	}
	/**
	 * GBK 转 UTF-8
	 * @param msgBytes
	 * @return
	 */
	public static byte[] getUTF8BytesFromGBKString(byte[] msgBytes) {  
	    int nLength = msgBytes.length;  
	    byte[] nRetBytes = new byte[nLength*3];  
	    int nIndexUtf8 = 0;
	    for(int i=0;i<nLength;i++){
	    	int nChar = msgBytes[i];  
            if (nChar < 0x80 && nChar >= 0) {  
                nRetBytes[nIndexUtf8++] = (byte)nChar;  
            }else {  
                nRetBytes[nIndexUtf8++] = (byte)(0xe0 | ((nChar >> 12)));  
                nRetBytes[nIndexUtf8++] = (byte)(0x80 | ((nChar >> 6) & 0x3f));  
                nRetBytes[nIndexUtf8++] = (byte)(0x80 | (nChar & 0x3f));    
            }   
	    }
	    if (nIndexUtf8 < nRetBytes.length) { 
            byte[] tmp = new byte[nIndexUtf8];  
            System.arraycopy(nRetBytes, 0, tmp, 0, nIndexUtf8);  
            return tmp;  
        }  
        else {  
            return nRetBytes;  
        }
	   
	}  
	
	public static byte[] getUTF8BytesFromGBKString(String strMsg) {  
        int nLength = strMsg.length();  
        byte[] nRetBytes = new byte[nLength*3];  
        int nIndexUtf8 = 0;
        for (int i = 0; i < nLength; i++) {  
            int nChar = strMsg.charAt(i);  
            if (nChar < 0x80 && nChar >= 0) {  
                nRetBytes[nIndexUtf8++] = (byte)nChar;//写入低字节  
            }  
            else {  
                nRetBytes[nIndexUtf8++] = (byte)(0xe0 | ((nChar >> 12)));  
                nRetBytes[nIndexUtf8++] = (byte)(0x80 | ((nChar >> 6) & 0x3f));  
                nRetBytes[nIndexUtf8++] = (byte)(0x80 | (nChar & 0x3f));  
            }  
        }  
          
        if (nIndexUtf8 < nRetBytes.length) {  
            byte[] tmp = new byte[nIndexUtf8];  
            System.arraycopy(nRetBytes, 0, tmp, 0, nIndexUtf8);  
            return tmp;  
        }  
        else {  
            return nRetBytes;  
        }  
    }  
	
	public static byte[] convertCertFormat(byte[] cert){
		byte[] certBuffer = null;
		
		if(cert.length > 0)
		{
			//判断是否为二进制证书
			if( cert[0] ==  0x30 )
			{
				//返回二进制
				certBuffer = cert;
				System.out.println("convertCertFormat From Hex.");
			}
			else
			{
				//判断是否为PEM 或者Base64 格式
				String strCertBase64 = new String(cert);
				if( strCertBase64.toUpperCase().indexOf("-----BEGIN ") >= 0 )
				{
					//去掉多余字符
					Pattern   p   =   Pattern.compile  
				  ("\r|\n| |-----BEGIN CERTIFICATE-----|-----END CERTIFICATE-----");  
					Matcher   m   =   p.matcher(strCertBase64);  
					String   str   =   m.replaceAll("");
					certBuffer = Base64.decode(str);	
				}
				else{
					certBuffer = Base64.decode(new String(cert));
				}
				System.out.println("convertCertFormat From PEM or Base64.");
			}
		}
		else
		{
			System.out.println("convertCertFormat input is error.");
		}
		return certBuffer;
	}
	
	/**
	 * 导出SM2加密私钥缓冲区
	 * 从加密私钥导出加密私钥缓冲区
	 * @param sm2EncWrapPrivateKey
	 * @return SM2私钥缓冲区
	 */
	public static byte[] convertSM2PrivateKeyBuffer(byte[] sm2EncWrapPrivateKey){
		byte[] privateSM2KeyBuffer = new byte[32];
		//跳过前36字节，随后的32字节为原始私钥
		System.arraycopy(sm2EncWrapPrivateKey, 32+4, privateSM2KeyBuffer, 0, 32);
		return privateSM2KeyBuffer;
	}

	/**
	 * 导出SM2公钥缓冲区
	 * 从加密公钥导出加密公钥缓冲区
	 * @param sm2PublicCertPubkeyBuffer
	 * @return SM2公钥缓冲区
	 */
	public static byte[] convertSM2PublicKeyBuffer(byte[] sm2PublicCertPubkeyBuffer){
		byte[] publicSM2KeyBuffer = new byte[65];
		publicSM2KeyBuffer[0] = 0x04;
		//X 取自偏移36处的32字节，Y 取自偏移100处的32字节
		System.arraycopy(sm2PublicCertPubkeyBuffer, 32+4, publicSM2KeyBuffer, 1, 32);
		System.arraycopy(sm2PublicCertPubkeyBuffer, 64+32+4, publicSM2KeyBuffer, 32+1, 32);
		return publicSM2KeyBuffer;
	}
	
	private static byte[] replaceOidsInPkcs7(String fromOuterOid,String fromInnerOid,byte[] sourcePkcs7){
        //Create Asn1EncodableVector with ASN1Objects
        ASN1EncodableVector finalvec = new ASN1EncodableVector();
        byte[] newSignedData = null;
        try {
                ASN1Sequence asn1Sequence = (ASN1Sequence)ASN1Sequence.fromByteArray(sourcePkcs7);
                ASN1TaggedObject asn1TaggedObject = (ASN1TaggedObject)asn1Sequence.getObjectAt(1);
                finalvec.add(new ASN1ObjectIdentifier(fromOuterOid));
                ASN1Sequence asn1Sequence2 = (ASN1Sequence)ASN1Sequence.fromByteArray(asn1TaggedObject.getObject().getEncoded());
                ASN1EncodableVector vec = new ASN1EncodableVector();
                for (int i = 0;i < asn1Sequence2.size();i++){
                        if (i == 2){
                                ASN1Sequence contentInfo = (ASN1Sequence)asn1Sequence2.getObjectAt(i);
                                ASN1EncodableVector sourceVec = new ASN1EncodableVector();
                                 sourceVec.add(new ASN1ObjectIdentifier(fromInnerOid));
                        
                                 for(int j=1;j<contentInfo.size();j++){
                                         sourceVec.add(contentInfo.getObjectAt(j));
                                         
                                 }
                                 vec.add(new DERSequence(sourceVec));
                        }else{
                                         vec.add(asn1Sequence2.getObjectAt(i));
                                 }
                }
                finalvec.add(new DERTaggedObject(true, 0, new DERSequence(vec)));
                DERSequence derSequence = new DERSequence(finalvec);
                newSignedData = derSequence.getEncoded();
            } catch (IOException e) {
                e.printStackTrace();
            }
        return newSignedData;
	}
	/**
	 * 替换pkcs7数据中原始数据的Id为SM2格式
	 * @param pkcs7SignedData
	 * @return
	 */
	public static byte[] convertIdFromPKCS7toSM2(byte[] pkcs7SignedData) {
        String fromOuterOid = "1.2.156.10197.6.1.4.2.2";
        String fromInnerOid = "1.2.156.10197.6.1.4.2.1";
        return replaceOidsInPkcs7(fromOuterOid, fromInnerOid, pkcs7SignedData);
    }
	/**
	 * 替换pkcs7数据中原始数据的Id为PKCS7格式
	 * @param sm2SignedData
	 * @return
	 */
	public static byte[] convertIdFromSM2toPKCS7(byte[] sm2SignedData){
		String fromOuterOid = "1.2.840.113549.1.7.2";
        String fromInnerOid = "1.2.840.113549.1.7.1";
        return replaceOidsInPkcs7(fromOuterOid, fromInnerOid, sm2SignedData);
	}
	
	/**
	 * 改变PKCS7签名值中的摘要签名算法标识
	 * @param fromOuterOid  未使用
	 * @param fromInnerOid  新的签名算法OID
	 * @param sourcePkcs7
	 * @return
	 */
	public static byte[] changeSignerInfoEncryptDigestAlgID(String fromOuterOid,String fromInnerOid,byte[] sourcePkcs7){
		byte[] newSignedData = null;
		try {
			ASN1EncodableVector vec1 = new ASN1EncodableVector();
			ASN1Encodable type = ASN1Sequence.fromByteArray(sourcePkcs7);
			vec1.add(((ASN1Sequence)type).getObjectAt(0));
			ASN1TaggedObject asn1Sequence = (ASN1TaggedObject)((ASN1Sequence)type).getObjectAt(1);
			ASN1Sequence asn1Sequence2 = (ASN1Sequence)ASN1Sequence.fromByteArray(asn1Sequence.getObject().getEncoded());
			ASN1EncodableVector vec = new ASN1EncodableVector();
			for (int i = 0;i < asn1Sequence2.size();i++){
				if(i == asn1Sequence2.size()-1){
					ASN1EncodableVector vec3 = new ASN1EncodableVector();
					ASN1Set signerInfos = (ASN1Set)asn1Sequence2.getObjectAt(i);
					ASN1Sequence asn1temp = (ASN1Sequence)signerInfos.getObjectAt(signerInfos.size()-1);
					ASN1EncodableVector vec2 = new ASN1EncodableVector();
					for(int j=0;j<asn1temp.size();j++){
						if(j == asn1temp.size()-2){
							ASN1EncodableVector vecTemp = new ASN1EncodableVector();
							vecTemp.add(new ASN1ObjectIdentifier(fromInnerOid));
							vecTemp.add(DERNull.INSTANCE);
							DERSequence derSequence = new DERSequence(vecTemp);
							vec2.add(derSequence);
						}else{
							vec2.add(asn1temp.getObjectAt(j));
						}
					}
					DERSequence derSequence2 = new DERSequence(vec2);
					vec3.add(derSequence2);
					DERSet derSequence3 = new DERSet(vec3);
					vec.add(derSequence3);
				}else{
					vec.add(asn1Sequence2.getObjectAt(i));
				}
			}
			DERSequence derSequence2 = new DERSequence(vec);
			vec1.add(new DERTaggedObject(true, 0, derSequence2));
			DERSequence derSequence =new DERSequence(vec1);
			newSignedData = derSequence.getEncoded();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return newSignedData;
	}
	/**
	 * 在PKCS7格式的签名结果中，签名命令后增加带时间戳信息
	 * @param pkcs7Signdata
	 * @param timeStamp
	 * @return
	 */
	public static byte[] attechTimeStampWithPKCS7(byte[] pkcs7Signdata,byte[] timeStamp){
		byte[] newSignedData = null;
		try {
			ASN1EncodableVector vec1 = new ASN1EncodableVector();
			ASN1Encodable type = ASN1Sequence.fromByteArray(pkcs7Signdata);
			vec1.add(((ASN1Sequence)type).getObjectAt(0));
			ASN1TaggedObject asn1Sequence = (ASN1TaggedObject)((ASN1Sequence)type).getObjectAt(1);
			ASN1Sequence asn1Sequence2 = (ASN1Sequence)ASN1Sequence.fromByteArray(asn1Sequence.getObject().getEncoded());
			ASN1EncodableVector vec = new ASN1EncodableVector();
			for (int i = 0;i < asn1Sequence2.size();i++){
				if(i == asn1Sequence2.size()-1){
					ASN1EncodableVector vec3 = new ASN1EncodableVector();
					ASN1Set signerInfos = (ASN1Set)asn1Sequence2.getObjectAt(i);
					ASN1Sequence asn1temp = (ASN1Sequence)signerInfos.getObjectAt(signerInfos.size()-1);
					ASN1EncodableVector vec2 = new ASN1EncodableVector();
					for(int j=0;j<asn1temp.size();j++){
						vec2.add(asn1temp.getObjectAt(j));
					}
					
					ASN1EncodableVector vecTemp = new ASN1EncodableVector();
					vecTemp.add(new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.14"));
					ASN1Sequence type2 = (ASN1Sequence)ASN1Sequence.fromByteArray(timeStamp); 
					DERSet derSet = new DERSet(type2);
					vecTemp.add(derSet);
					DERSequence derSequence2 = new DERSequence(vecTemp);
					vec2.add(new DERTaggedObject(true,1,derSequence2));
					
					DERSequence derSequence3 = new DERSequence(vec2);
					vec3.add(derSequence3);
					DERSet derSet2 = new DERSet(vec3);
					vec.add(derSet2);
				}else{
					vec.add(asn1Sequence2.getObjectAt(i));
				}
			}
			DERSequence dSequence2 = new DERSequence(vec);
			vec1.add(new DERTaggedObject(true, 0, dSequence2));
			DERSequence derSequence =new DERSequence(vec1);
			newSignedData = derSequence.getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newSignedData;
	}
	public static byte[] convertToSKFwithEncEnvelopedKeyBlob(byte[] bkey){
		byte[] bkeyResult = null;
		try {
			ASN1Sequence seq = (ASN1Sequence)ASN1Sequence.fromByteArray(bkey);
			int ssize = seq.size();
			if(ssize == 4){
				if(seq.getObjectAt(1) instanceof org.bouncycastle.asn1.DERBitString){
					DERBitString keytagbuff = (org.bouncycastle.asn1.DERBitString)seq.getObjectAt(1);
					byte[] dyavalueBuff = keytagbuff.getBytes();
					keytagbuff = (org.bouncycastle.asn1.DERBitString)seq.getObjectAt(3);
					byte[] dywtrapbuff = keytagbuff.getBytes();
					int blen1 = dyavalueBuff.length;
					int blen2 = dywtrapbuff.length;
					bkeyResult =new byte[blen1+blen2]; 
					System.arraycopy(dyavalueBuff, 0, bkeyResult, 0, blen1);
					System.arraycopy(dywtrapbuff, 0, bkeyResult, blen1, blen2);
					
				}
				else{
					DERBitString keytagbuff = (org.bouncycastle.asn1.DERBitString)seq.getObjectAt(3);
					byte[] dyavalueBuffASCII = keytagbuff.getBytes();
					keytagbuff = (org.bouncycastle.asn1.DERBitString)seq.getObjectAt(2);
					byte[] dywtrapbuff = keytagbuff.getBytes();
					String strDYBlob = "";
					strDYBlob = strDYBlob + "01000000";
					strDYBlob = strDYBlob+ "01040000";
					strDYBlob = strDYBlob+ "00010000";//bits
					strDYBlob = strDYBlob + "0000000000000000000000000000000000000000000000000000000000000000";//保留部分
					strDYBlob = strDYBlob + alderelUtils.hex2ascii(dyavalueBuffASCII);
					
					strDYBlob = strDYBlob + "00010000";//bits
					strDYBlob = strDYBlob + "0000000000000000000000000000000000000000000000000000000000000000";//保留部分
					strDYBlob = strDYBlob + alderelUtils.hex2ascii(subByte(dywtrapbuff, 1, 32));
					strDYBlob = strDYBlob + "0000000000000000000000000000000000000000000000000000000000000000";//保留部分
					strDYBlob = strDYBlob + alderelUtils.hex2ascii(subByte(dywtrapbuff, 33, 32));
					seq = (ASN1Sequence)seq.getObjectAt(1);
					ASN1Integer x = (ASN1Integer)seq.getObjectAt(0);  
			        ASN1Integer y = (ASN1Integer)seq.getObjectAt(1);  
			        ASN1OctetString derDig = (ASN1OctetString)seq.getObjectAt(2);  
			        ASN1OctetString derEnc = (ASN1OctetString)seq.getObjectAt(3);  
			        byte[] bx,by,btdig,hmac;
			        if(x.getValue().toByteArray().length > 32){
			        	bx = subByte(x.getValue().toByteArray(),1,32) ;
			        }else{
			        	bx = x.getValue().toByteArray();
			        }
			        if(y.getValue().toByteArray().length > 32){
			        	by = subByte(y.getValue().toByteArray(),1,32);
			        }else{
			        	by =  y.getValue().toByteArray();
			        }
			        btdig = derDig.getOctets();
			        hmac = derEnc.getOctets();
			        
			        strDYBlob = strDYBlob + "0000000000000000000000000000000000000000000000000000000000000000";//保留部分
					strDYBlob = strDYBlob + alderelUtils.hex2ascii(bx);
			        
			        strDYBlob = strDYBlob + "0000000000000000000000000000000000000000000000000000000000000000";//保留部分
					strDYBlob = strDYBlob + alderelUtils.hex2ascii(by);
					
					strDYBlob = strDYBlob + alderelUtils.hex2ascii(btdig);
					
					strDYBlob = strDYBlob + "10000000";//固定值
					strDYBlob = strDYBlob + alderelUtils.hex2ascii(hmac);
					bkeyResult = alderelUtils.ascii2hex(strDYBlob);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bkeyResult;
	}
	

}
