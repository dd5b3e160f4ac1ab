package com.alderel.test;

import com.alderel.cryptoDevice.alderelCryptoDevice;
import com.alderel.cryptoDevice.alderelCryptoDeviceFactory;
import com.alderel.safeengine.javasafeengine;
import com.alderel.safeengine.alderelTimeStampBuilder;
import com.alderel.safeengine.alderelUtils;

import java.security.KeyPair;
import java.util.Date;

final class RsaTimeStampLoop implements Runnable    
{    
        public final void run() {    
            try{    
                alderelCryptoDevice device = alderelCryptoDeviceFactory.getInstance("DatechCrypto");	
                KeyPair kp = device.genRSAKeyPairFromCryptoDevice(0x0D,2048);
                
                byte[] caName = alderelUtils.readBufferFromFilePath("safeengine/makeCert.txt");
                String sCaName = new String(caName);		
                
                byte[] AaName = alderelUtils.readBufferFromFilePath("safeengine/makeTimeStamp.txt");
                String saAName = new String(AaName);	
                
                byte [] userCert = device.generateRSACertWithDeviceKeyPair(kp, null, 0x10004, sCaName);	
                
                for(int count=0;true;count++)
                {               
                	String inData = "12345678";
                    byte[] outData = javasafeengine.digestMessage(inData.getBytes(), "SHA1");
                    byte[] tsreq = alderelTimeStampBuilder.buildAlderelRsaTimeStampRequest(outData, 0x064);
                    byte[] tsres = device.genrateRSAtimeStampResWithDeviceKeyPair(kp, tsreq, userCert, new Date(), 0x10002, saAName);                     
                    String msg = Thread.currentThread().getName() + "[" + count + "]:";
                    System.out.println(msg + javasafeengine.hex2b64(tsres));
                    Thread.sleep(300);
                }              
            }catch (Exception ex){
                alderelUtils.writeBuffer2File("safeengine/report.txt", (ex.getMessage() != null ? ex.getMessage() : ex.toString()).getBytes());
            }                 
		}        
}
