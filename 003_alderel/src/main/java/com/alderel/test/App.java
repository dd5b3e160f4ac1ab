package com.alderel.test;

import com.alderel.cryptoDevice.alderelCryptoDevice;
import com.alderel.cryptoDevice.alderelCryptoDeviceFactory;
import com.alderel.cryptoDevice.alderelLocalStd;
import com.alderel.safeengine.javasafeengine;
import com.alderel.safeengine.shcaOcsp;
import com.alderel.safeengine.alderelTimeStampBuilder;
import com.alderel.safeengine.alderelUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.util.Date;

import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.json.JSONObject;

public class App 
{
	private static alderelCryptoDevice datechDevice = alderelCryptoDeviceFactory.getInstance("DatechCrypto");
	private static alderelCryptoDevice swxaDevice = alderelCryptoDeviceFactory.getInstance("SwxaJCE");
	private static alderelCryptoDevice localDevice = alderelCryptoDeviceFactory.getInstance("LocalCrypto");
	private static String gbCertData = "";
	private static String timeStampData = "";
	private static String crlData = "";
	private static alderelCryptoDevice currentDevice = null;

	private static String readLine2() throws IOException
	{
		InputStreamReader ir = new InputStreamReader(System.in);				
		BufferedReader br = new BufferedReader(ir);
		String s = br.readLine();
		System.out.println();
		
		return s;
	}

	private static void runMenu() throws IOException
	{
		int i = 0;
		for(;;) 
		{
			System.out.print("==============================================================================\n");
			System.out.print("=                                                                            =\n");
			System.out.print("=                      UniTrust JAVA SafeEngine Tools Program                =\n");
			System.out.print("=                   Copyright 1999-2020 ACME. All rights reserved.           =\n");
			System.out.print("=                                                                            =\n");
			System.out.print("==============================================================================\n");
			System.out.print("\n");
			System.out.print("Please choose functions.\n");
			System.out.print("01. Generate Time Stamp.\t\t");
			System.out.print("02. Sign and VerifySign.\n");
			System.out.print("03. Generate Certificate.\t\t");
			System.out.print("04. Generate CRL.\n");
			System.out.print("05. Generate PrivateKey.\t\t");
			System.out.print("06. Test OCSP.\n");
			System.out.print("97. Thread Test for 3DES.\t\t");
			System.out.print("98. Thread Test for SM4.\n");
			System.out.print("0. Exit.\n");
			System.out.print("\n");
					
			System.out.print("Please enter your choice:");
			i = Integer.valueOf(App.readLine2()).intValue();
			//得到对应的command号
			if (i == 0)
				break;

			if(i==1) 
			{
				int j=0;
				do 
				{
					System.out.print("\n");
					System.out.print("-------------------------------------------------------------\n");
					System.out.print("->1.Sign and VerifySign\n");
					System.out.print("-------------------------------------------------------------\n");
					System.out.print("1|Local Crypto Device.\n");
					System.out.print("2|Swxa Crypto Device.\n");
					System.out.print("3|Datech Crypto Device.\n");
					System.out.print("\n");

					System.out.print("Please enter the number[Return(0)]:");
					j = Integer.valueOf(App.readLine2()).intValue();

					if(j==1) 
					{
						KeyPair signKeyPair = null;
						//签名引擎
						App.currentDevice = App.localDevice;
						signKeyPair = App.currentDevice.genSM2KeyPairFromCryptoDevice(0);
						byte[] signCertBlob = App.currentDevice.generateSM2CertWithDeviceKeyPair(signKeyPair,null,App.gbCertData);
						String signData ="HelloWorld";
						byte[] sm2CreateTSRequest = alderelTimeStampBuilder.buildAlderelSm2TimeStampRequest(javasafeengine.digestMessage(signData.getBytes(),"SM3"), 100);
						byte[] rsaCreateTSRequest = alderelTimeStampBuilder.buildAlderelRsaTimeStampRequest(javasafeengine.digestMessage(signData.getBytes(),"SHA1"), 100);
						byte[] sm2CreateTSResponse =  App.currentDevice.genrateSM2timeStampResWithDeviceKeyPair(signKeyPair, rsaCreateTSRequest, signCertBlob, new Date(), App.timeStampData);
						 try 
	                     { 
	                    	// deliberately corrupt the response before validating it
	                    	sm2CreateTSResponse[sm2CreateTSResponse.length - 2] = 10;
							TimeStampResponse timeStampResponse = new TimeStampResponse(sm2CreateTSResponse);
							TimeStampRequest timeStampRequest = new TimeStampRequest(sm2CreateTSRequest);
							timeStampResponse.validate(timeStampRequest);
	                     } catch (TSPException e) 
	                     { 
								e.printStackTrace(); 
								
	                     }
	                     catch (IOException e) 
	                     { 
								e.printStackTrace(); 
	                    }
						System.out.println("[OK]SM2_TS:"+javasafeengine.hex2b64(sm2CreateTSResponse));
						KeyPair rsaSignKeyPair = App.currentDevice.genRSAKeyPairFromCryptoDevice(0, 2048);
						byte[] rsaSignCertBlob = App.currentDevice.generateRSACertWithDeviceKeyPair(rsaSignKeyPair, null, 65538, App.gbCertData);
						byte[] rsaCreateTSResponse = App.currentDevice.genrateRSAtimeStampResWithDeviceKeyPair(rsaSignKeyPair, sm2CreateTSRequest, rsaSignCertBlob, new Date(), 65538, App.timeStampData);
						System.out.println("RSA_TS:"+javasafeengine.hex2b64(rsaCreateTSResponse));
					}
					else if(j==2) 
					{
						KeyPair signKeyPair = null;
						App.currentDevice = App.swxaDevice;
						signKeyPair = App.currentDevice.genSM2KeyPairFromCryptoDevice(1);
						
						//签名证书,可以本地生成(见上例并保存)，测试时也可以直接从文件中读出来进行测试
						byte[] signCertBlob = App.currentDevice.generateSM2CertWithDeviceKeyPair(signKeyPair,null,App.gbCertData);
						
						//原数据
						String signData ="HelloWorld";
						byte[] sm2CreateTSRequest = alderelTimeStampBuilder.buildAlderelSm2TimeStampRequest(javasafeengine.digestMessage(signData.getBytes(),"SM3"), 100);
						byte[] sm2CreateTSResponse =  App.currentDevice.genrateSM2timeStampResWithDeviceKeyPair(signKeyPair, sm2CreateTSRequest, signCertBlob, new Date(), App.timeStampData);

						System.out.println("TS:"+javasafeengine.hex2b64(sm2CreateTSResponse));
						byte[]  envBlob = App.currentDevice.encodePKCS7EnveloperByDevice(signCertBlob, "ACME".getBytes(), 1025);
						byte[] msg = App.currentDevice.decodePKCS7EnveloperWithDeviceKeyPair(signKeyPair, envBlob);
						System.out.println("MSG:"+new String(msg));
						String content = "MIIBLQYKKoEcz1UGAQQCA6CCAR0wggEZAgEAMYHmMIHjAgEBMFQwQDELMAkGA1UEBhMCQ04xDTALBgNVBAoMBFRlc3QxDTALBgNVBAsMBFRlc3QxEzARBgNVBAMMClRlc3RVc2VyMDECEGZJgd3YijNGxBdfIt7zwyMwCwYJKoEcz1UBgi0DBHsweQIgZxOgDAHMdNl7XgwGmVijXGcK+GvhCJad+/oDIZeAft0CIQD14y+kJEUsmD6g+rWgCqWTecGoe1h+NrOsvhlqX8qdmgQgCgAmBdjMDU1Zw71FslUqb1aF1DAROPcu3xF27FgDlL0EEDPyaSAq7aAnqAv7jE3vslwwKwYKKoEcz1UGAQQCATALBgcqgRzPVQFoBQCAEKj0zxEG1pc8n8Pp0TcTQGk=";
						App.currentDevice.decodePKCS7EnveloperWithDeviceKeyPair(signKeyPair, javasafeengine.b64tohex(content));
					}
					else if(j==3) 
					{
						KeyPair signKeyPair = null;
						KeyPair rsaSignKeyPair = null;

						App.currentDevice = App.datechDevice;
						signKeyPair = App.currentDevice.genSM2KeyPairFromCryptoDevice(3);
						byte[] signCertBlob = App.currentDevice.generateSM2CertWithDeviceKeyPair(signKeyPair,null,App.gbCertData);
						String signData ="HelloWorld";
						byte[] sm2CreateTSRequest = alderelTimeStampBuilder.buildAlderelSm2TimeStampRequest(javasafeengine.digestMessage(signData.getBytes(),"SM3"), 100);
						byte[] sm2CreateTSResponse =  App.currentDevice.genrateSM2timeStampResWithDeviceKeyPair(signKeyPair, sm2CreateTSRequest, signCertBlob, new Date(), App.timeStampData);

						System.out.println("TS:" + javasafeengine.hex2b64(sm2CreateTSResponse));
						rsaSignKeyPair = App.currentDevice.genRSAKeyPairFromCryptoDevice(101, 4096);
						byte[] rsaSignCertBlob = App.currentDevice.generateRSACertWithDeviceKeyPair(rsaSignKeyPair, null, 65538, App.gbCertData);
						byte[] rsaCreateTSResponse = App.currentDevice.genrateRSAtimeStampResWithDeviceKeyPair(rsaSignKeyPair, sm2CreateTSRequest, rsaSignCertBlob, new Date(), 65538, App.timeStampData);
						System.out.println("TS_4096:" + javasafeengine.hex2b64(rsaCreateTSResponse));

						
					}
					else if(j==0) 
					{
						break;
					}
					else 
					{
						System.out.print("Wrong Choice.\n");
					}	
				} while(true);
					
				continue;
			}
			if(i==2) 
			{

				KeyPair signKeyPair = null;
				App.currentDevice = App.localDevice;
				signKeyPair = App.currentDevice.genSM2KeyPairFromCryptoDevice(0);
				byte[] signCertBlob = App.currentDevice.generateSM2CertWithDeviceKeyPair(signKeyPair,null,App.gbCertData);
				String signData ="HelloWorld";
				byte[] p7 = App.currentDevice.doSM2PKCS7signWithDeviceKeyPair(signKeyPair, signCertBlob, signData.getBytes(), false);
				System.out.println("P7:" + javasafeengine.hex2b64(p7));
				continue;

			}
			if(i==3) 
			{
				App.currentDevice = App.datechDevice;
				KeyPair signKeyPair = null;
				String csrb64="MIIBPzCB4wIBADCBgDELMAkGA1UEBgwCQ04xETAPBgNVBAMMCHZlbml3YW5nMQ4wDAYDVQQKDAVzaGVjYTEjMCEGCgmSJomT8ixkAQMME3dhbmd5dWxpbkBzaGVjYS5jb20xFjAUBgNVBAsMDVJBIFNIRUNBLixDT00xETAPBgNVBAcMCHNoYW5naGFpMFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAE+BEHtzQcAvz/FDuQ8sYgoaKtv1UycQtbzdkeh9CyAeAEa9eqtbHxX8dIP/UFggS2RJeF5E2qOs2cZghwII6IF6AAMAwGCCqBHM9VAYN1BQADSQAwRgIhAPTSG6wgXQE3F+O9Mx5HVD/2ankA3vl+L0WWuMgvnTHWAiEA2uDMiUqDNhAamLvIgbHoCXiSc7AS749Eddna6cAHnMs=";
				signKeyPair = App.currentDevice.genSM2KeyPairFromCryptoDevice(App.currentDevice.calcSM2signIndexFromCryptoDevice(1));
				String sm2b64File = new String(alderelUtils.readBufferFromFilePath("/Users/developer/Documents/acme_project/project_pre/safeengine/makeCert4TimeStamp.txt"));
				String p10json = javasafeengine.getJSONStringOfP10FromCSR(javasafeengine.b64tohex(csrb64));
				String pubkey = ( new JSONObject(p10json) ).getString("PUBKEY");
				System.out.println("PUBKEY:"+pubkey);
				byte[] sm2Cert = App.currentDevice.generateSM2CertWithDeviceKeyPair(signKeyPair,javasafeengine.b64tohex(pubkey),sm2b64File);
				System.out.println("sm2Cert:" + javasafeengine.hex2b64(sm2Cert));
				continue;
			}
			if(i==4) 
			{
				App.currentDevice = App.swxaDevice;
				int signIndex = App.currentDevice.calcECCsignIndexFromCryptoDevice(36);
				KeyPair signKeyPair = null;
				signKeyPair = App.currentDevice.genECCKeyPairFromCryptoDevice(signIndex,384);
				//签名证书,可以本地生成(见上例并保存)，测试时也可以直接从文件中读出来进行测试
				byte[] signCertBlob = App.currentDevice.generateECCCertWithDeviceKeyPair(signKeyPair,null,0x80004,App.gbCertData);
				byte[] crl = App.currentDevice.generateECCCrlWithDeviceKeyPair(signKeyPair, signCertBlob, 0x80004, App.crlData);
				System.out.println("CRL:" + javasafeengine.hex2b64(crl));
				continue;
			}
			if(i==5) 
			{
				KeyPair signKeyPair = null;
				App.currentDevice = App.localDevice;
				signKeyPair = App.currentDevice.genSM2KeyPairFromCryptoDevice(0);
				
				String caB64 = "MIICFjCCAbugAwIBAgIILMMAVgAAANUwDAYIKoEcz1UBg3UFADAjMQswCQYDVQQGEwJDTjEUMBIGA1UEAwwLU0hFQ0FFQ0NTVUIwHhcNMTIwNDIxMTYwMDAwWhcNMTMwNDIxMTYwMDAwWjBpMQswCQYDVQQGEwJDTjESMBAGA1UECAwJ5LiK5rW35biCMQ4wDAYDVQQKDAVzaGVjYTEcMBoGCSqGSIb3DQEJARYNc2hlY2FAMTIzLmNvbTEYMBYGA1UEAwwP5aSW572R5a6h5qC45ZGYMFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAENAMhIf/M/aX/mO8CMv7aPFD1T+blbcnnZmYnJ4JUGo4F1bIMAK9ROZZgVSAjF8qBlITKz4uIE7jQU3xc9nKly6OBkDCBjTAMBgNVHRMEBTADAQEAMB0GA1UdJQQWMBQGCCsGAQUFBwMCBggrBgEFBQcDBDALBgNVHQ8EBAMCAMAwEQYJYIZIAYb4QgEBBAQDAgCAMB8GA1UdIwQYMBaAFDVmb0Y6BtdpXC3o68BOtQdiO8s4MB0GA1UdDgQWBBQ7KEkCUYKU9cXxU2hw72YWRaUmyzAMBggqgRzPVQGDdQUAA0cAMEQCIG1JMYo89a+EPeGSk1qAhhF+Ho9nR+mw8NOFvjX7iF2AAiCqIEAo+VdMN3cILU2grFi9LQ+UbGMAxP9BMO/hDqqwDQ==";
				
				byte[] destCert = javasafeengine.b64tohex(caB64);
				
				byte[] sm2EncCertB64 = ((alderelLocalStd)App.currentDevice).genSM2EncEnvelopedKeyBlobWithCert(destCert, signKeyPair.getPrivate().getEncoded());
				System.out.println("SM2:" + javasafeengine.hex2b64(sm2EncCertB64));
				System.out.println("SM2_SKF:" + javasafeengine.hex2b64(alderelUtils.convertToSKFwithEncEnvelopedKeyBlob(sm2EncCertB64)));
				
				KeyPair rsaSignKeyPair = App.currentDevice.genRSAKeyPairFromCryptoDevice(0, 2048);
				String rsaB64 = "MIIFajCCA1KgAwIBAgIQRV8Fqa8SQ4GZMlfCVSGxcDANBgkqhkiG9w0BAQwFADBPMQswCQYDVQQGEwJDTjERMA8GA1UECgwIVW5pVHJ1c3QxLTArBgNVBAMMJFVuaVRydXN0IEdsb2JhbCBSb290IENBIFIxIC0gU3RhZ2luZzAeFw0yMDA5MjQxNjAwMDBaFw00NTA5MjQxNTU5NTlaME8xCzAJBgNVBAYTAkNOMREwDwYDVQQKDAhVbmlUcnVzdDEtMCsGA1UEAwwkVW5pVHJ1c3QgR2xvYmFsIFJvb3QgQ0EgUjEgLSBTdGFnaW5nMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEArh/kc8ThPRPYI8UXyNog/EkLjGK+/avXkEC5EQ1z2eLyyfMCC9IF5CLb8UIHaR30R6A7jkJ3Pz78OXU20GWJR0zq3GmTWCCPSxOble75XzMxj0I/mi9oZhKi5D/no9wm8zxEspixzIFAnewl+/zj1i8RleRFELX5Sw5NKPHQhsIZ6gfnNpJrJIDwJt55/dS8AIyyAgSlrjspCrjTlJfHphNnRhLk4kkbWu0U1uF6AUo0zMvcT8D8UkZ00FR0tKRIYCvPo8q27/jwb7IVEoh6kad9YNnZp5uIrh0fKoqH6t42BTHZFKoSiLf+9r9GqdOEIKWQuvY/Q9B+FeUf/TBbMEOKMe7UX2mKVwQ3ZZtG4KUKS5P/Ae6K4DgM1GrdqRRUqqmfSW2uks344QvSSd3eLRjkjlNIx6Pp6Zbb9Z7roT3EkMjQ6oMZFiNy/Ll/ZkW/yKx6mAGjK+1WlsN/IPomDEokrV7wwLBPPk4HThggAlB38b1CeqP1zFl3v639LYWRov2YwshliijaiHBkbTfgLRJ7Tuh+51FwiqDEY2zpQNkMrXCdblLwZE7Sm8TBQQ+wyInz94thDKej2pYn6k/jvqcbZG4b3ZPbsXUl4vhSNm7hS2SOWqWhmAVynOFS5D6w7mJ6N/r654iS0bHelGf7UKc50ow9tyNmUF9GtvTxzVUCAwEAAaNCMEAwDwYDVR0TAQH/BAUwAwEB/zAOBgNVHQ8BAf8EBAMCAYYwHQYDVR0OBBYEFCTkunuHv7GInsC3+z6L+ldLwaiWMA0GCSqGSIb3DQEBDAUAA4ICAQAZ3ZCoUZ3cOv4Pu28USZgi+av0OYNBZkuoA+OQ9Z36sTXjZXapRYPyNiBNz2PzMfDH3iu4FKXO0m+Za/s7NydBQipGbHfohPP2qB75O/GXf1/TXKsHw1R+DmceHR+m49I05iPVkBOIh5CHF8fEK3aMGuGTzBtj3T6zy1SEUdZ2M0PaiX2co9WXFZ8WHR6NTLVds5/vayDMfssrA6iUMG6BNRXmv2yrZzM1ogrf2k4qpkedfDmxFRtr1ZARH2TvfiMbk6MAkI7vToIFh5ZmmTSYRWg+mU1IWa9Toev8qs62XM/8nojD5lSiRwzcEvcCc18DWlTBY/NWCdN12vTpHQQgojGZWDXDFTNqrNMHTCCjeAxbNIaL4ggtnnZsTSBsyObUrHG/MCwM3T98+824+4pFaqPb+mVVm6qsJrp/CyBsGzYSt6SVbBz5sc5C7cu1WCsq/umDW4yzJnlEAL7j5bQa9I5teZSkfq5wcWHVpgdt/J9Ir5tIwyyJdd+Ufp+x/mQlSm/LgHVoWxR1MB33ouGD5fkkOLx4LYaX1dh1yR3az1MLzq+FqEtVKMOzKNCdqqEVHjykLW0VUziICVFtnb1sZJJGO2x2wu948jMwXAYDtavhJELRI1/RlLgnees/gtSpSeeJnlinqRnIe/tO0N714txcdjtFUBxeblAmIO046Q==";
				
				byte[] rsaDestCert = javasafeengine.b64tohex(rsaB64);
				
				byte[] rsaEncCertBlob = ((alderelLocalStd)App.currentDevice).genRSAEncEnvelopedKeyBlobWithCert(rsaDestCert,"SM4", rsaSignKeyPair.getPrivate().getEncoded(), rsaSignKeyPair.getPublic().getEncoded());
				System.out.println("RSA:" + javasafeengine.hex2b64(rsaEncCertBlob));
				System.out.println("RSA_SKF:" + javasafeengine.hex2b64(alderelUtils.convertToSKFwithEncEnvelopedKeyBlob(rsaEncCertBlob)));

				continue;
			}
			if(i==6) 
			{
				String certRCB64 = "MIIDODCCAiCgAwIBAgIQRFKgsukFOUZ6U7BPI2qjwzANBgkqhkiG9w0BAQsFADA2MQswCQYDVQQGEwJDTjERMA8GA1UECgwIVW5pVHJ1c3QxFDASBgNVBAMMC1VDQSBSb290IEcyMB4XDTE2MDkwMTAwMDAwMFoXDTM2MTIzMTAwMDAwMFowNjELMAkGA1UEBhMCQ04xETAPBgNVBAoMCFVuaVRydXN0MRQwEgYDVQQDDAtVQ0EgUm9vdCBHMjCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBANswIkZMROhLDsyUvUr0skfmjf1ekvEYYhuru2jVJ29fHSjoXqgYw4/h5LwAd051a+cLSjekY30nsWOLBsfIPPkrlV4DfJ9hXHkfzpf7haUFKSWxpMtvALLLUJynkXwZ8w7BXw9QSRkFyB9U5sKb9+UJ7w5fYl7D8LTDelqXPsQNtmVWdPrXxuPoMjm2QWEduUsF6brmLbBgDxor8RWAHXwAjqJXwsOdjd1L+R1HwGTKMpbf6Zx9oJ6Fg8zb0oXG1evzowq0NMuULrczHvb1zsNbXb2glfy0mUclu40/lZfEOsXGM08Uu4i70B+CQ4r6h1D5xSmKHgzdJHD3J+O1ABUCAwEAAaNCMEAwDgYDVR0PAQH/BAQDAgEGMA8GA1UdEwEB/wQFMAMBAf8wHQYDVR0OBBYEFOS7LJ+ytRyIMa9/y9z0BSvghfcBMA0GCSqGSIb3DQEBCwUAA4IBAQDMEeGod//fwhQcGmlqb03c/LO8a61Gv3Rf1GPtt4xDhO6oveBEVH5sPPcJSFB+nEiGHhntFADVnNY6tK9zde5M0CQpZlBu5/wG7JICDNa6tVvDffxkX5/ftwiEmdHVDuqhl1PguMVh3CJO9P22Pm8zVWXEPTdEHY7qqRnwocy5nFFtNoahO498z0CBX/rzlLayUrxFoNS0fgeR2n8IazplHov9QHIk7EHLIseTfltcnLhKz5CLkeYyBSGXUFZrKLYclpabl/udN22nAr9zsRjJz8SzeyZIrGlYmhXNKghNS0M2llu951BFkqsI+65Ws05La3PA9+adN0KrYCaezh00";
				String certY1B64 = "MIIEUzCCAzugAwIBAgIQTw61Q+oLwCB+3I5tigGMmjANBgkqhkiG9w0BAQsFADA2MQswCQYDVQQGEwJDTjERMA8GA1UECgwIVW5pVHJ1c3QxFDASBgNVBAMMC1VDQSBSb290IEcyMB4XDTE2MDkwNzAwMDAwMFoXDTI5MTIzMTAwMDAwMFowMzELMAkGA1UEBhMCQ04xETAPBgNVBAoMCFVuaVRydXN0MREwDwYDVQQDDAhTSEVDQSBHMjCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAN6IIHj7qZIYrz466zxTGCPURSI6GZqbFCTtxBrPnTE5SKtCIyqRNwj/+3A9f/cCyWYHptLeGeY80WORDGuZBBHiVTEsIHSnXZvfqCnQf9KmAisVOOTIGCPWJvCRnfMWLdAcENNaZDIxpkc31ZejALBNPHJDDhxmt6PqyvdX5/cF6gkXO2OOzCa/EF5+x9LwWUKAGR/b+x5j5vt637AQjNmt5Xym63sQdwEaAHqTuPCbcwl+Y1eKXmWuFUXcMk+JdbOhXmjqbOIhup5yrx+hyXc+dtRBJzuSEpvC7WkXLJInR2dqb+Bc2ReJd6zM1deM1MPRmqdJQKEDyT7lEXST53UCAwEAAaOCAV4wggFaMD0GA1UdIAQ2MDQwMgYEVR0gADAqMCgGCCsGAQUFBwIBFhxodHRwOi8vd3d3LnNoZWNhLmNvbS9wb2xpY3kvMH0GCCsGAQUFBwEBBHEwbzA2BggrBgEFBQcwAYYqaHR0cDovL29jc3AzLnNoZWNhLmNvbS9vY3NwL3Jvb3Qvcm9vdC5vY3NwMDUGCCsGAQUFBzAChilodHRwOi8vbGRhcDIuc2hlY2EuY29tL3Jvb3QvdWNhZzJyb290LmRlcjAdBgNVHQ4EFgQUVoje4xhDgrdypCbrRKli0IfErCYwHwYDVR0jBBgwFoAU5Lssn7K1HIgxr3/L3PQFK+CF9wEwNgYDVR0fBC8wLTAroCmgJ4YlaHR0cDovL2xkYXAyLnNoZWNhLmNvbS9yb290L3VjYWcyLmNybDAOBgNVHQ8BAf8EBAMCAYYwEgYDVR0TAQH/BAgwBgEB/wIBADANBgkqhkiG9w0BAQsFAAOCAQEAhaqUxheQ0mh+vzyBR/mw4V1v7R3O58GEe+7LN2798JAcFmUVGa0WgO67ISerXbdQWRMOvnNf0A62WlWU0nXy01xxflZWFtoCgD8wV5CaTzMH6gYeqWb6Fy4D/6w3Jw14fWw0bPClocMYkBkmWbWCXG0bollekBcZYoTpWwxOKCzVzgBd4evSRQkNDhbT6EIDenOPZKLuuFEZkeqe5jFJDbdkWbpfkkA2ypr46sL2eW7mobNmrIp10O9esDZWSB7A0kAHjH2/W8Lz9b/NcT72f9fAYDGiq2OQ+F3LlGJK8aDrNAGRvXMbIJeZrIB8I/V8rZrQc5sqZf2rfj9VnECIsA==";
				String certY2B64 = "MIIF4TCCBMmgAwIBAgIQZjRA1g+N3Hz+bilR1Vc2+zANBgkqhkiG9w0BAQsFADAzMQswCQYDVQQGEwJDTjERMA8GA1UECgwIVW5pVHJ1c3QxETAPBgNVBAMMCFNIRUNBIEcyMB4XDTIwMTAyMzA0MzQ0MloXDTIwMTEyMzE1NTk1OVoweDELMAkGA1UEBhMCQ04xDzANBgNVBAgeBk4KbXdeAjErMCkGA1UECh4ibUuL1U4KbXdeAmVwW1eLwU5mi6SLwU4tX8NnCZZQUWxT+DErMCkGA1UEAx4ibUuL1U4KbXdeAmVwW1eLwU5mi6SLwU4tX8NnCZZQUWxT+DCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKcAuVwByWmL9dil8MJk0QSaUlflJPkvMLMA+Xt83itl5fH8IAQ4wy3Z+XfxT+YVc+CXfzyWTk7YQKx6VFB/6flqBr0iRnI/UHZusbjve1yZKmEHVs8GduhZZ3uzfNcwnz6f400626ryC7JR78Xd8Wp3An/9Wk2PPROV0kb9J7ZpGI2uq0kpXBHM+YyBQoLQcupNh1MFh7wDA10VBxGm5b3T76U5Oz0YEcn367f9SAIZxOccxU87eJOJoCMs3qiqQEQsgtHwXhZuXp/OUOYQKBSen4HlsGBJ8uRHBaj2eWDfP6Xl38rxjG/UK8o3eVQfEsEF37JLL8uTVf51Gd7MQGECAwEAAaOCAqowggKmMCIGA1UdIwEB/wQYMBaAFFaI3uMYQ4K3cqQm60SpYtCHxKwmMCAGA1UdDgEB/wQWBBTtRy8Dysxeci08U5W1Jd6GkirmtTAOBgNVHQ8BAf8EBAMCBsAwEwYDVR0lBAwwCgYIKwYBBQUHAwIwQgYDVR0gBDswOTA3BgkqgRwBhu86gRUwKjAoBggrBgEFBQcCARYcaHR0cDovL3d3dy5zaGVjYS5jb20vcG9saWN5LzAJBgNVHRMEAjAAMH0GCCsGAQUFBwEBBHEwbzA4BggrBgEFBQcwAYYsaHR0cDovL29jc3AzLnNoZWNhLmNvbS9vY3NwL3NoZWNhL3NoZWNhLm9jc3AwMwYIKwYBBQUHMAKGJ2h0dHA6Ly9sZGFwMi5zaGVjYS5jb20vcm9vdC9zaGVjYWcyLmRlcjAgBggqgRzQFAQBAwQUExIwMDEyMDA2MTYwMDU3NTgxMjMwJwYJKoEchu86C4FNBBoTGDIwM0BYWTAwMTIwMDYxNjAwNTc1ODEyMzAQBgkqgRyG7zoLgU4EAxMBMTAhBgkqgRyG7zoLgVIEFBMSMDAxMjAwNjE2MDA1NzU4MTIzMIHqBgNVHR8EgeIwgd8wgZ6ggZuggZiGgZVsZGFwOi8vbGRhcDIuc2hlY2EuY29tOjM4OS9jbj1DUkw2NDM5My5jcmwsb3U9UkExMjA1MDEwMCxvdT1DQTIwMDExLG91PWNybCxvPVVuaVRydXN0P2NlcnRpZmljYXRlUmV2b2NhdGlvbkxpc3Q/YmFzZT9vYmplY3RDbGFzcz1jUkxEaXN0cmlidXRpb25Qb2ludDA8oDqgOIY2aHR0cDovL2xkYXAyLnNoZWNhLmNvbS9DQTIwMDExL1JBMTIwNTAxMDAvQ1JMNjQzOTMuY3JsMA0GCSqGSIb3DQEBCwUAA4IBAQCTJ/VAgmzvMQ1IitCQkLi93ZyNlN47H0bN8uvgIVEpMRHk4K4WXDa2a8Cie9AX7cwQEkplwS3cIyZE+rFrfcr0SP3jd9TjqcfeVcbMZsXxv9RFoLWXoMzMtNXBQr4GQPgCybOC99l+ty4rq4myyO7mhjYzH8InCjmz1wKoeR+dHehgzDGWExwITo17i4Cbk2huke6cuU62WXGun8XEPL8q6RoznbZ5XqKanx3GHxSTAeVrmy7K+IqIdmPnWI3JFl1PXSwHq6g0f45mrB/heYFj1O15JWw/M1+oAZm3Kvaq3ZCiNlHz9RfsvVv9oY9Vo7kG35XRSV89xBx8uYbAAKIW";
			
				Exception ex;
				try 
				{
					shcaOcsp.check(certY2B64,certY1B64);
					shcaOcsp.check(certY1B64,certRCB64);
				}
				catch(Exception e2) 
				{
					ex = e2;
					ex.printStackTrace();
				}
				
				continue;
			}
				
			if(i==97) 
			{
				for (int k = 0; k < 20; k++)
				{
		            Des3Benchmark des3Benchmark = new Des3Benchmark();
		            des3Benchmark.run();
		        }
				continue;
			}
			if(i==98) 
			{
				for (int k = 0; k < 20; k++)
				{
			        Sm4Benchmark sm4Benchmark = new Sm4Benchmark();
			        sm4Benchmark.run();
			    }
			}
		}
				
		return;
	}	
	public static void main( String[] args )
    {
	    try 
	    {
	    	App.gbCertData = new String(alderelUtils.readBufferFromFilePath("/Users/developer/Documents/acme_project/project_pre/safeengine/makeCert4GB.txt"));
	    	App.timeStampData = new String(alderelUtils.readBufferFromFilePath("/Users/developer/Documents/acme_project/project_pre/safeengine/makeTimeStamp.txt"));
	    	App.crlData = new String(alderelUtils.readBufferFromFilePath("/Users/developer/Documents/acme_project/project_pre/safeengine/makeCrl.txt"));
	    	App.runMenu();
	    } 
	    catch (IOException e) 
	    {
			e.printStackTrace();
		    return;
		}	
				
	}
}
