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
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.encoders.Base64;

/**
 * @category 常量及工具类
 */ 
public final class alderelUtils {
	//SM2 COORD SIZE
	public  static final int K_SM2_X_COORD_SIZE					= 32;
	public  static final int K_SM2_Y_COORD_SIZE 			    = 32;
	public  static final int K_SM2_XY_COORD_SIZE 				= (K_SM2_X_COORD_SIZE + K_SM2_Y_COORD_SIZE);
	public  static final int K_SM3_HASH_SIZE 					= 32;
	
	//对称密码算法ID
	public  static final int K_ALDEREL_SYM_DES       			= 1;
	public  static final int K_ALDEREL_SYM_3DES             	= 2;
	public  static final int K_ALDEREL_SYM_AES  			 	= 8;
	public  static final int K_ALDEREL_SYM_SM1       			= 0x101;
	public  static final int K_ALDEREL_SYM_SSF33   			= 0x201;
	public  static final int K_ALDEREL_SYM_SM4        		= 0x401;
	public  static final int K_ALDEREL_SYM_SDBI        		= 6;
	public  static final int K_ALDEREL_SYM_SM4_MOD_SIZE 		= 16;

	public  static final String K_ALDEREL_ASYM_RSA_ENC_OID 	= "1.2.840.113549.1.1.1";
	public  static final String K_ALDEREL_ASYM_SM2_3_OID 	    = "1.2.156.10197.1.301.3";
	public  static final String K_ALDEREL_SYM_SM4_OID 	    = "1.2.156.10197.1.104";
	
	//非对称密码算法ID
	public  static final int K_ALDEREL_ASYM_RSA 	  			= 0x10000;
	public  static final int K_ALDEREL_ASYM_SM2 	  			= 0x20100;
	public  static final int K_ALDEREL_ASYM_ECC 	  			= 0x80000;
	
	//密码摘要和签名算法ID
	public  static final int K_SGD_SM3_RSA                 	= 0x10001;
	public  static final int K_SGD_SHA1_RSA                	= 0x10002;
	public  static final int K_SGD_SHA256_RSA              	= 0x10004;
	public  static final int K_SGD_SHA384_RSA              	= 0x10005;
	public  static final int K_SGD_SHA512_RSA              	= 0x10006;
	public  static final int K_SGD_SM3_SM2                 	= 0x20101;
	public  static final int K_SGD_SM3_ECDSA               	= 0x80001;
	public  static final int K_SGD_SHA224_ECDSA            	= 0x80002;
	public  static final int K_SGD_SHA256_ECDSA            	= 0x80004;
	public  static final int K_SGD_SHA384_ECDSA            	= 0x80005;
	public  static final int K_SGD_SHA512_ECDSA            	= 0x80006;
	
	
	//取定长度数组
	public static byte[] subByte(byte[] data,int start,int len)
	{
		byte[] result = new byte[len];
		for(int i=0;i<len;i++)
			result[i] = data[i+start];
		return result;
	}
	
	//SM2公钥公式: 04||X||Y
	public static byte[] toAsn1EncodeWithSM2Pubkey(byte[] pubKey)
	{
		byte[] result = null;
		byte[] asn1 = Base64.decode("MFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgA=");
		int count = 0;
		
		if(pubKey.length != 65 || asn1.length != 26)
		{
			return result;
		}
		result = new byte[91];
		for(int i=0;i<asn1.length;i++)
		{
			result[count] = asn1[i];
			count ++;
		}
		for(int i=0;i<pubKey.length;i++)
		{
			result[count + i] = pubKey[i];
		}
		return result;
	}
	
	
	//ASCII字符串转字节数组
	public static byte[] ascii2hex(String asciiStr)
	{
	    asciiStr = asciiStr.toLowerCase();

	    byte[] hex = new byte[asciiStr.length() / 2];
	    int length = asciiStr.length();
	    byte[] abTemp = asciiStr.getBytes();
	    byte iRight, iLeft;
		byte[] offsetCalc = new byte[1];
		
	    for (int i = 0, j = 0; i < length; i += 2, j++)
	    {
	        offsetCalc[0] = abTemp[i];
	        iRight = offsetCalc[0];
			offsetCalc[0] = abTemp[i + 1];
	        iLeft = offsetCalc[0];
	        if (abTemp[i] >= '0' && abTemp[i] <= '9')
	        {
	            iRight -= 48;
	            iRight <<= 4;
	            iRight &= 0xF0;
	        }

	        if (abTemp[i] >= 'a' && abTemp[i] <= 'f')
	        {
	            iRight = (byte)(iRight - 87);
	            iRight <<= 4;
	            iRight &= 0xF0;
	        }

	        if (abTemp[i + 1] >= '0' && abTemp[i + 1] <= '9')
	        {
	            iLeft -= 48;
	            iLeft &= 0x0F;
	        }

	        if (abTemp[i + 1] >= 'a' && abTemp[i + 1] <= 'f')
	        {
	            iLeft = (byte)(iLeft - 87);
	            iLeft &= 0x0F;
	        }

	        hex[j] = (byte)(iRight | iLeft);
	    }

	    return hex;
	}
	
	//字节数组转ASCII字符串
	public static String hex2ascii(byte[] hexStr)
	{
	    byte[] ascii = new byte[hexStr.length << 1];
	    int length = hexStr.length;
	    byte[] abTemp = hexStr;
	    byte iRight, iLeft;
	    int j = 0, i = 0;
		byte[] calcOffset = new byte[1];
		
	    for (i = 0; i < length; i++)
	    {
			calcOffset[0] = abTemp[i];
			iRight = calcOffset[0];
	        iRight >>>= 4;
	        iRight &= 0x0F;
			calcOffset[0] = abTemp[i];
	        iLeft = calcOffset[0];
	        iLeft &= 0x0F;
	
	
	        if (iRight >= 0 && iRight <= 9)
	        {
	            ascii[j] = (byte)(iRight + 48);
	        }
	        else if(iRight >= 0x0A && iRight <= 0x0F)
	        {
	            ascii[j] = (byte)(iRight + 87);
	        }
	
	        if (iLeft >= 0 && iLeft <= 9)
	        {
	            ascii[j + 1] = (byte)(iLeft + 48);
	        }
	        else if (iLeft >= 0x0A && iLeft <= 0x0F)
	        {
	            ascii[j + 1] = (byte)(iLeft + 87);
	        }
	
	        j = j + 2;
	    }


	    return new String(ascii);
	}
	
	//转整型字节串
	private static byte[] toPositiveIntegerBytes(byte[] source)
	{
		byte []out;
		
		if((source[0] & 0xFF) >= 0x80)
		{
			out = new byte[source.length + 1];
			for(int i=0;i<source.length;i++)
			{
				out[i+1] = source[i];
			}
			
			out[0] = 0x00;
		}
		else
		{
			out = source;
		}
		return out;
	}
	
	//左补零或去掉符号字节，规整为32字节
	private static byte[] normalizeTo32Bytes(byte[] source, int derOffset)
	{
		byte[] out;
		
		if(source.length > 32)
		{
			out = new byte[32];
			for(int i=0;i<32;i++)	
			{
				out[i] = source[i + 1];
			}				
		}
		else
		{
			if(source.length < 32)
			{
				out = new byte[32];
				for(int i=0;i<source.length;i++)	
				{
					out[i + 32 - source.length] = source[i];
				}	
				out[0] = 0;
			}
			else
			{
				out = source;
			}			
		}
		return out;
	}
	
	
	//SM2密文转ASN1编码
	public static byte[] toAns1EncodeWithSM2Cipher(byte[] src) {
		byte[] result = null;
		
		try {
			byte[] xBuffer = toPositiveIntegerBytes(subByte(src, 1, 32));
			ASN1Integer x = new ASN1Integer(xBuffer);
			
			byte[] yBuffer = toPositiveIntegerBytes(subByte(src, 33, 32));
			ASN1Integer y = new ASN1Integer(yBuffer);
			
			DEROctetString c3 = new DEROctetString(subByte(src, 65, 32));
			
			DEROctetString c2 = new DEROctetString(subByte(src, 97, src.length - 97));
			
			ASN1Encodable[] encodables = new ASN1Encodable[] { x, y, c3, c2 };
			DERSequence derSequence = new DERSequence(encodables);
			result = derSequence.getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	public static DERSequence toAns1WithSM2Cipher(byte[] src)
	{
		DERSequence derSequence = null;
		
		try {
			byte[] xBuffer = toPositiveIntegerBytes(subByte(src, 1, 32));
			ASN1Integer x = new ASN1Integer(xBuffer);
			
			byte[] yBuffer = toPositiveIntegerBytes(subByte(src, 33, 32));
			ASN1Integer y = new ASN1Integer(yBuffer);
			
			DEROctetString c3 = new DEROctetString(subByte(src, 65, 32));
			
			DEROctetString c2 = new DEROctetString(subByte(src, 97, src.length - 97));
			
			ASN1Encodable[] encodables = new ASN1Encodable[] { x, y, c3, c2 };
			derSequence = new DERSequence(encodables);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return derSequence;
	}
	
	public static byte[] toAsn1DecodeWithSM2Cipher(byte[] src)
	{
		byte[] result = null;
		   
	    ASN1Sequence as = ASN1Sequence.getInstance(src);
	    ASN1Integer x= (ASN1Integer) as.getObjectAt(0);
	    ASN1Integer y= (ASN1Integer) as.getObjectAt(1);
	    ASN1OctetString c3= (ASN1OctetString) as.getObjectAt(2);
	    ASN1OctetString c2= (ASN1OctetString) as.getObjectAt(3);
	    
		byte[] xTemp = x.getValue().toByteArray();
		byte[] yTemp = y.getValue().toByteArray();
		byte[] c3Temp = c3.getOctets();
		byte[] c2Temp = c2.getOctets();
		
		xTemp = normalizeTo32Bytes( xTemp, 32);
		yTemp = normalizeTo32Bytes( yTemp, 32);
		
		int offset = 0;
		result = new byte[1 + xTemp.length + yTemp.length + c3Temp.length + c2Temp.length];
		result[0] = 0x04;
		offset ++;
		
		for(int i=0;i<xTemp.length;i++)
			result[offset + i] = xTemp[i];
		offset += xTemp.length;
		
		for(int i=0;i<yTemp.length;i++)
			result[offset + i] = yTemp[i];
		offset += yTemp.length;
		
		for(int i=0;i<c3Temp.length;i++)
			result[offset + i] = c3Temp[i];
		offset += c3Temp.length;
		
		for(int i=0;i<c2Temp.length;i++)
			result[offset + i] = c2Temp[i];
		
		return result;
	}
	
	//输出日志
	public static void logger_info(Logger log, String info) {
		if(log == null)
		{
			System.out.println(info);
		}
		else
		{
			log.info(info);
		}
	}

	public static void logger_debug(Logger log, String info) {
		
		if(log == null)
		{
			System.out.println(info);
		}
		else
		{
			log.debug(info);
		}
	}

	public static void logger_error(Logger log, String info) {
		
		if(log == null)
		{
			System.err.println(info);
		}
		else
		{
			log.error(info);
		}
	}
	
	//时间转换操作
	public static Date genDateFromStringWithFormat(String str, String format) {
		
		Date date = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			date = sdf.parse(str);
		} catch (Exception e) {
			System.out.println(str + ";;;" + format);
			e.printStackTrace();
		}
		return date;
	}
	
	//读取文件二进制串(输入参数传文件名)
	public static byte[] readBufferFromFilePath(String filePath)
	{
		FileInputStream inputStr = null;
		byte certRaw[] = null;
		
		try {
			inputStr = new FileInputStream(filePath);
			certRaw = new byte[inputStr.available()];
			inputStr.read(certRaw); 
			inputStr.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return certRaw;
	}
	
	//写文件二进制串(输入参数传文件路径)
	public static void writeBuffer2File(String filePath, byte[] buffer)
	{
		FileOutputStream outStr = null;
		
		try {
			outStr = new FileOutputStream(filePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		try {
			outStr.write(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			outStr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// 合并二进制组
	public static byte[] mergeBytes(byte[] bytes1, byte[] bytes2)
	{
		int len1 = bytes1.length;
		int len2 = bytes2.length;
		int totleLen = len1 + len2;
		byte[] merge = new byte[totleLen];
		
		for(int i=0;i<len1;i++)
			merge[i] = bytes1[i];
		for(int i=0;i<len2;i++)
			merge[i + len1] = bytes2[i];
		
		return merge;
	}
	
	//将GBK编码的字节数组转换成UTF8编码的字节数组
	public static byte[] getUTF8BytesFromGBKString(byte[] gbkStr)
    {
        int n = gbkStr.length;
        byte[] utfBytes = new byte[3 * n];
        int k = 0;
        for (int i = 0; i < n; i++)
        {
            int m = gbkStr[i];
            if (m < 128 && m >= 0)
            {
            	utfBytes[k++] = (byte)m;
                continue;
            }
            utfBytes[k++] = (byte)(0xe0 | (m >> 12));
            utfBytes[k++] = (byte)(0x80 | ((m >> 6) & 0x3f));
            utfBytes[k++] = (byte)(0x80 | (m & 0x3f));
        }
        if (k < utfBytes.length)
        {
        	byte[] tmp = new byte[k];
            System.arraycopy(utfBytes, 0, tmp, 0, k);
            return tmp;
        }
        return utfBytes;
    }

	//将GBK编码的字符串转换成UTF8编码的字节数组
    public static byte[] getUTF8BytesFromGBKString(String gbkStr)
    {
        int n = gbkStr.length();
        byte[] utfBytes = new byte[3 * n];
        int k = 0;
        for (int i = 0; i < n; i++)
        {
            int m = gbkStr.charAt(i);
            if (m < 128 && m >= 0)
            {
            	utfBytes[k++] = (byte)m;
                continue;
            }
            utfBytes[k++] = (byte)(0xe0 | (m >> 12));
            utfBytes[k++] = (byte)(0x80 | ((m >> 6) & 0x3f));
            utfBytes[k++] = (byte)(0x80 | (m & 0x3f));
        }
        if (k < utfBytes.length)
        {
        	byte[] tmp = new byte[k];
            System.arraycopy(utfBytes, 0, tmp, 0, k);
            return tmp;
        }
        return utfBytes;
    }

    //证书格式转换
    public static byte[] convertCertFormat(byte[] src)
    {
    	byte[] dst = null;
    	
    	if(src.length <= 0)
    	{
    		System.out.println("convertCertFormat input is error.");
    		return dst;
    	}
    	
    	if(src[0] == 0x30)
    	{
    		dst = src;
    		System.out.println("convertCertFormat From Hex.");
    	}
    	else
    	{
	    	String temCertStr = new String(src);
	    	String upperCaseStr = temCertStr.toUpperCase();
			int i = upperCaseStr.indexOf("-----BEGIN ");
			
			
			if(i >= 0)
			{
				Pattern p = Pattern.compile("\r|\n| |-----BEGIN CERTIFICATE-----|-----END CERTIFICATE-----");
	        	Matcher m = p.matcher(temCertStr);
	        	
	        	temCertStr = m.replaceAll("");
				dst = Base64.decode(temCertStr);
			}
			else
			{
				dst = Base64.decode(new String(src));
			}
			System.out.println("convertCertFormat From PEM or Base64.");
    	}
    	
    	return dst;
    }
    
    public static byte[] convertSM2PrivateKeyBuffer(byte[] src)
    {
    	//36
    	byte[] pri = new byte[32];
    	
    	System.arraycopy(src, 36, pri, 0, 32);
    	
    	return pri;
    }
    
    public static byte[] convertSM2PublicKeyBuffer(byte[] src)
    {
    	//100 + 32
    	byte[] pub = new byte[65];
    	
    	pub[0] = 0x04;
    	System.arraycopy(src, 36, pub, 1, 32);
    	System.arraycopy(src, 100, pub, 33, 32);
    	
    	return pub;
    }
}
