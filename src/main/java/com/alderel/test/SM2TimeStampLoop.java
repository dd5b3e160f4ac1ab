/*
 * Repeatedly has the device obtained under the "DatechCrypto" key produce SM2 time-stamp responses
 * over an SM3 digest of a fixed input, printing each with the thread name and pass count. The key
 * pair sits at a sign index that the device computes from 0x7, and it, the certificate made from
 * it and the two text contexts are set up once before the loop.
 */
package com.alderel.test;

import com.alderel.cryptoDevice.alderelCryptoDevice;
import com.alderel.cryptoDevice.alderelCryptoDeviceFactory;
import com.alderel.safeengine.javasafeengine;
import com.alderel.safeengine.alderelTimeStampBuilder;
import com.alderel.safeengine.alderelUtils;

import java.security.KeyPair;
import java.util.Date;

final class SM2TimeStampLoop implements Runnable    
{    
        public final void run() {    
            try{    
                alderelCryptoDevice device = alderelCryptoDeviceFactory.getInstance("DatechCrypto");			
                KeyPair kp = device.genSM2KeyPairFromCryptoDevice(device.calcSM2signIndexFromCryptoDevice(0x7));
                
                byte[] certJsonCtx = alderelUtils.readBufferFromFilePath("safeengine/makeCert.txt");
                String sCertJsonCtx = new String(certJsonCtx);		
                
                byte[] tsJsonCtx = alderelUtils.readBufferFromFilePath("safeengine/makeTimeStamp.txt");
                String sTsJsonCtx = new String(tsJsonCtx);
                
                byte [] userCert = device.generateSM2CertWithDeviceKeyPair(kp, null, sCertJsonCtx);	
                
                // count only labels output; past Integer.MAX_VALUE passes it wraps to a negative
                // number.
                for(int count=0;true;count++)
                {               
                	String inData = "12345678";
                    byte[] outData = javasafeengine.digestMessage(inData.getBytes(), "SM3");
                    byte[] tsreq = alderelTimeStampBuilder.buildAlderelSm2TimeStampRequest(outData, 0x064);
                    byte[] sm2_tsres = device.genrateSM2timeStampResWithDeviceKeyPair(kp, tsreq, userCert, new Date(), sTsJsonCtx);
                     
                    String msg = Thread.currentThread().getName() + "[" + count + "]:";
                    System.out.println(msg + javasafeengine.hex2b64(sm2_tsres));
                    Thread.sleep(300);
                }     
            }catch (Exception ex){
                // Any exception, including InterruptedException from the sleep, ends the loop;
                // when getMessage() is null, toString() is written to report.txt instead.
                alderelUtils.writeBuffer2File("safeengine/report.txt", (ex.getMessage() != null ? ex.getMessage() : ex.toString()).getBytes());
            } 
            
        }        
}
