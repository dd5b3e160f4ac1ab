/*
 * Builds a signed seal stamp. sealsign reads a seal file holding two Base64 parts separated by a
 * marker line, signs the caller's bytes with a key and certificate taken from a KeyStore, and
 * passes the results to sealdata. sealdata packs them with the current local time and the position
 * into one little-endian byte array, which is returned as Base64. The signature algorithm and
 * provider come from the instance getters, and sealdata also overwrites the static position fields
 * shared by every instance.
 */
package com.alderel.seal;

import com.alderel.safeengine.javasafeengine;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.bouncycastle.util.encoders.Base64;

public class SealStamp
{

	public static int DWORD=4;
	public static int WORD=2;
	public static int SHA1withRSA=3;
	/**
	 * Number of bytes copied from the decoded seal data into offsets 284 to 1251; the seal part
	 * must decode to at least this many bytes or the copy throws.
	 */
	public static int STAMPDATA=968;
	/**
	 * Size of the fixed part before the picture: offset 3316 follows the picture-length DWORD at
	 * 3312, so a 1000-byte picture gives a 4316-byte stamp.
	 */
	public static int BASIC_LENGTH=3316;
	
	public static int SEAL_POSITION_X=3014656;
	public static int SEAL_POSITION_Y=4032392;
	
	 private   String signAlgorithm="SHA1withRSA"; 
	 private   String algProvider="FishermanJCE"; 
	  public   String getAlgProvider(){
	    	return this.algProvider;
	   }
	   public   void setAlgProvider(String algProvider){
		    this.algProvider=algProvider;
	  }
	
	// Builds the little-endian seal stamp structure: header, signature, timestamp, seal data, position, certificate and picture.
	private byte[] sealdata(byte[]  bpic,byte[] bseal,byte[] sign,byte[] cert,int x,int y)
	{
		int PHOTO_LENGHT=bpic.length;
		SEAL_POSITION_X = x;
		SEAL_POSITION_Y = y;
		
		// The fixed layout gives the signature room from offset 12 to 267, the eight timestamp
		// words 268 to 283, and the certificate room from 1264 to 3311.
		byte[] stamp = new byte[BASIC_LENGTH+PHOTO_LENGHT];
		
		System.arraycopy(toLH(1), 0, stamp, 0, DWORD);//这个版本信息
		
		System.arraycopy(toLH(BASIC_LENGTH+PHOTO_LENGHT), 0, stamp, 4, DWORD);//数据大小
		
		System.arraycopy(toLH((short)SHA1withRSA), 0, stamp, 8, WORD);//标志
			
		System.arraycopy(toLH((short)sign.length), 0, stamp, 10, WORD);//长度
		System.arraycopy(sign, 0, stamp, 12, sign.length);//签名数据
		
		// The timestamp uses the default time zone; Calendar MONTH is zero-based, hence the plus
		// one below.
		Date aDate=new Date(System.currentTimeMillis());
		Calendar calendar=GregorianCalendar.getInstance();
		calendar.setTime(aDate);
		System.arraycopy(toLH((short)calendar.get(Calendar.YEAR)), 0, stamp,268,WORD);//YEAR
		System.arraycopy(toLH((short)(calendar.get(Calendar.MONTH)+1)), 0, stamp,270,WORD);//MONTH
		System.arraycopy(toLH((short)calendar.get(Calendar.WEEK_OF_YEAR)), 0, stamp,272,WORD);//WEEK_OF_YEAR
		System.arraycopy(toLH((short)calendar.get(Calendar.DAY_OF_MONTH)), 0, stamp,274,WORD);//DAY_OF_MONTH
		System.arraycopy(toLH((short)calendar.get(Calendar.HOUR_OF_DAY)), 0, stamp,276,WORD);//HOUR_OF_DAY
		System.arraycopy(toLH((short)calendar.get(Calendar.MINUTE)), 0, stamp,278,WORD);//MINUTE
		System.arraycopy(toLH((short)calendar.get(Calendar.SECOND)), 0, stamp,280,WORD);//SECOND
		System.arraycopy(toLH((short)calendar.get(Calendar.MILLISECOND)), 0, stamp,282,WORD);//MILLISECOND
		
		System.arraycopy(bseal, 0, stamp, 284, STAMPDATA);//复制印章特征数据	
		System.arraycopy(toLH(x), 0, stamp, 1252, DWORD);//X
		System.arraycopy(toLH(y), 0, stamp, 1256, DWORD);//Y
		System.arraycopy(toLH(cert.length), 0, stamp, 1260, DWORD);
		System.arraycopy(cert, 0, stamp, 1264, cert.length);
		
		System.arraycopy(toLH(bpic.length), 0, stamp, 3312, DWORD);
		System.arraycopy(bpic, 0, stamp, BASIC_LENGTH, bpic.length);
		return stamp;
	}
	public  String   getSignAlgorithm(){
		 return this.signAlgorithm;
	 }
	 public  void  setSignAlgorithm(String signAlgorithm){
		 this.signAlgorithm=signAlgorithm;
	 }
	// Reads the whole file and splits it into the seal data and picture parts; read errors leave the result null.
	private String[] parseFile(String file)throws IOException
	{
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		String[] arr = null;
		try {
			fis = new FileInputStream(file);
			isr = new InputStreamReader(fis);
			br = new BufferedReader(isr);
			String data = null;
			String reqall = "";
			// readLine drops line breaks, so Base64 wrapped over several lines is joined into one
			// string before the split.
			while( (data=br.readLine())!=null ){
				reqall += data;
			}
			System.out.println(reqall);
			String split = "-----------------------------------SPLIT LINE-----------------------------------";
			// sealsign decodes part 0 as the seal data and part 1 as the picture; a file without
			// the marker yields a single part.
			arr = reqall.split(split);
		} catch (IOException e) {
			// The readers are closed here if they were opened, and arr is returned, which is still
			// null when reading failed.
			return closeAndReturn(br, isr, fis, arr);
		} finally {
			// This only closes the streams when the split produced an array; the exception path
			// leaves closing to closeAndReturn.
			if (arr != null) {
				br.close();
				isr.close();
				fis.close();
			}
		}
		return arr;
	}
	private static String[] closeAndReturn(BufferedReader br, InputStreamReader isr, FileInputStream fis, String[] arr) throws IOException
	{
		if (br == null) return arr;
		br.close();
		isr.close();
		fis.close();
		return arr;
	}
	public String  sealsign(String  sealFilePath,KeyStore keystore,String sAlias,String sKeyPin,byte[] tobesign,int sealPositionX,int sealPositionY )
	{	
		javasafeengine jse=new javasafeengine();
		String[] arr_seal = null;
		try {
			arr_seal = parseFile(sealFilePath);
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		Certificate oCert=jse.getCertFromStore(keystore, sAlias, sKeyPin);
		byte[] bcert=null;
		PrivateKey prtkey = (PrivateKey)jse.getPrivateKeyFromStore(keystore, sAlias, sKeyPin);

		byte[] sign=jse.sign(tobesign, prtkey, getSignAlgorithm(), getAlgProvider());
		// A failed signature gives a null result rather than an exception.
		if (sign == null) return null;
		byte[] bseal = null;
		byte[] bpic = null;
		try {
			bcert=oCert.getEncoded();
			// Any failure here, including a file with fewer than two parts, makes sealsign return
			// null.
			bseal = Base64.decode(arr_seal[0]);
			bpic = Base64.decode(arr_seal[1]);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		byte[] sealstamp=sealdata(bpic,bseal,sign,bcert,sealPositionX,sealPositionY);
		return new String(Base64.encode(sealstamp));
	}
	
	
	private static byte[] toLH(int n) {
		byte[] b = new byte[4];
		// The least significant byte comes first, so 0x01020304 becomes 04 03 02 01.
		b[0] = (byte) (n & 0xff);
		b[1] = (byte) (n >> 8 & 0xff);
		b[2] = (byte) (n >> 16 & 0xff);
		b[3] = (byte) (n >> 24 & 0xff);
		return b;
	}
	public static byte[] toLH(short n) {
		byte[] b = new byte[2];
		// For example, the flag 3 becomes 03 00.
		b[0] = (byte) (n & 0xff);
		b[1] = (byte) (n >> 8 & 0xff);
		return b;
	}

}
