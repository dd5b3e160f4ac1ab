/*
 * Runs an endless loop that asks the device obtained under the "LocalCrypto" key for SM2
 * time-stamp responses, printing each request and response. A key pair, a certificate made from it
 * and the makeCert.txt text, and the makeTimeStamp.txt text are set up once and reused on every
 * pass. Any exception ends the loop and is printed to standard output.
 */
package com.alderel.test;

import com.alderel.cryptoDevice.alderelCryptoDevice;
import com.alderel.cryptoDevice.alderelCryptoDeviceFactory;
import com.alderel.safeengine.javasafeengine;
import com.alderel.safeengine.alderelTimeStampBuilder;
import com.alderel.safeengine.alderelUtils;

import java.security.KeyPair;
import java.util.Date;

final class LocalSm2TimeStampLoop implements Runnable
{    
        public final void run()
        {    
            try{
                alderelCryptoDevice device = alderelCryptoDeviceFactory.getInstance("LocalCrypto");				
                KeyPair kp =  device.genSM2KeyPairFromCryptoDevice(0);

				byte[] certJsonCtx = alderelUtils.readBufferFromFilePath("safeengine/makeCert.txt");
                String sCertJsonCtx = new String(certJsonCtx);			

                byte[] tsJsonCtx = alderelUtils.readBufferFromFilePath("safeengine/makeTimeStamp.txt");
                String sTsJsonCtx = new String(tsJsonCtx);
				// The certificate is built from the key pair above, so key generation must come
				// first.
				byte [] userCert = device.generateSM2CertWithDeviceKeyPair(kp, null, sCertJsonCtx);
			
                for(;;)
                {                
                    System.out.println(Thread.currentThread().getName() + "is Running...");                  
                    String inData = "12345678";
                    byte[] outData = javasafeengine.digestMessage(inData.getBytes(), "SM3");
                    // Every pass digests the same fixed input, so each request carries the same
                    // digest; the response gets a fresh Date each pass.
                    byte[] tsreq = alderelTimeStampBuilder.buildAlderelSm2TimeStampRequest(outData, 0x064);
					System.out.println("TSreq:" + javasafeengine.hex2b64(tsreq));

                    byte[] TSres = device.genrateSM2timeStampResWithDeviceKeyPair(kp, tsreq, userCert, new Date(), sTsJsonCtx);
					System.out.println("SM2_TSres:" + javasafeengine.hex2b64(TSres));
                    // An interrupt during this sleep throws InterruptedException, which the catch
                    // below prints, ending the thread.
                    Thread.sleep(300);
                }               
            }catch (Exception ex){
                System.out.println(ex);
            }           
        }        
}
