/*
 * Repeatedly has the device obtained under the "SwxaJCE" key produce RSA time-stamp responses for
 * a SHA-1 digest of a fixed input, printing each with the thread name and pass count. Setup runs
 * once in a fixed order: the device computes a sign index from 0x1, a 2048-bit RSA key pair is
 * generated at that index, and a certificate is made from that key pair under the SHA256-RSA
 * constant.
 */
package com.alderel.test;

import com.alderel.cryptoDevice.alderelCryptoDevice;
import com.alderel.cryptoDevice.alderelCryptoDeviceFactory;
import com.alderel.safeengine.javasafeengine;
import com.alderel.safeengine.alderelTimeStampBuilder;
import com.alderel.safeengine.alderelUtils;

import java.security.KeyPair;
import java.util.Date;

final class SwxaRsaTimeStampLoop implements Runnable    
{    
        public final void run()
        {    
            try{
				alderelCryptoDevice device = alderelCryptoDeviceFactory.getInstance("SwxaJCE");
				int signIndex = device.calcRSAsignIndexFromCryptoDevice(0x1);
				KeyPair kp = device.genRSAKeyPairFromCryptoDevice(signIndex, 2048);

				byte[] certJsonCtx = alderelUtils.readBufferFromFilePath("safeengine/makeCert.txt");
                String sCertJsonCtx = new String(certJsonCtx);		
                
                byte[] tsJsonCtx = alderelUtils.readBufferFromFilePath("safeengine/makeTimeStamp.txt");
                String sTsJsonCtx = new String(tsJsonCtx);	
                
                byte [] userCert = device.generateRSACertWithDeviceKeyPair(kp, null, alderelUtils.K_SGD_SHA256_RSA, sCertJsonCtx);	

                
                for(int count=0;true;count++)
                {               
                	String inData = "12345678";
                    byte[] outData = javasafeengine.digestMessage(inData.getBytes(), "SHA1");
                    byte[] tsreq = alderelTimeStampBuilder.buildAlderelRsaTimeStampRequest(outData, 0x064);
                    // The same key pair and certificate sign every response; only the Date
                    // argument is built anew per pass.
                    byte[] TSres = device.genrateRSAtimeStampResWithDeviceKeyPair(kp, tsreq, userCert, new Date(), alderelUtils.K_SGD_SHA1_RSA, sTsJsonCtx);                     
                    String msg = Thread.currentThread().getName() + "[" + count + "]:";
                    System.out.println(msg + javasafeengine.hex2b64(TSres));
                    Thread.sleep(300);
                }    
            }catch (Exception ex){
                // A null message falls back to toString(), so the report always gets some text.
                alderelUtils.writeBuffer2File("safeengine/report.txt", (ex.getMessage() != null ? ex.getMessage() : ex.toString()).getBytes());
            }                 
		}        
}
