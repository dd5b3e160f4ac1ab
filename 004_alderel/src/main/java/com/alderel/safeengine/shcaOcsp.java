package com.alderel.safeengine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.SingleResponse;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.json.JSONArray;
import org.json.JSONObject;

public final class shcaOcsp {
	
	static Logger logger4this = null;
	
	private static final int CONNECT_TIMEOUT = 6000;

	public static final String K_ALDEREL_OCSP_RES_KEY_resCode		= "resCode";
	
	public static final String K_ALDEREL_OCSP_RES_KEY_certCode		= "certCode";
	
	public static final String K_ALDEREL_OCSP_RES_KEY_thisUpdate	= "thisUpdate";

	public static final String K_ALDEREL_CertID_HashAlgo				= "hashAlgo";
	public static final String K_ALDEREL_CertID_SerialNumber			= "SN";
	public static final String K_ALDEREL_CertID_SHA1_ISSUER_DN		= "DN_HASH";
	public static final String K_ALDEREL_CertID_SHA1_ISSUER_PK		= "PK_HASH";
	
    private shcaOcsp() {
    	if( logger4this==null )
		{
    		try{
    			Class.forName("org.apache.log4j.Logger");
    			logger4this = Logger.getLogger(shcaOcsp.class);
    			
    		}catch( ClassNotFoundException e ){
    			logger4this = null;
    			e.printStackTrace();
    		}
		}
    }
    
    private static byte[] SHCA_OCSP_GetCertDetail( X509Certificate  tCert , int itemNo ){
	    byte[] bRet = null;
    	try {
	    	
	    	if( itemNo==4 ){
	    		bRet =	tCert.getIssuerX500Principal().getEncoded();
    	    	
    	    }else if( itemNo==20 ){
		    	 
   		    	 ByteArrayInputStream bIn = new ByteArrayInputStream(tCert.getEncoded());
   	             ASN1InputStream dIn = new ASN1InputStream(bIn);
   	             ASN1Sequence seq = (ASN1Sequence)dIn.readObject();
   	             X509CertificateStructure cert = new X509CertificateStructure(seq);
   	             SubjectPublicKeyInfo  pukinfo = cert.getSubjectPublicKeyInfo();
   	             bRet = pukinfo.getPublicKeyData().getBytes();
   	             
	    	}
    		
	    } catch (Exception e) {
	    	System.out.println("SHCA_OCSP_GetCertDetail error:" + e.toString());
	    }
	    return bRet;
    }
    
    private static byte[] genOcspRequest( X509Certificate sub , X509Certificate  issuer ) throws Exception {
    	byte[] bOcspReq = null;
    	
    	byte[] bIssuerSubject = SHCA_OCSP_GetCertDetail(sub, 4);
    	byte[] bIssuerSubjectSHA1 = null; 
    	bIssuerSubjectSHA1 = javasafeengine.digestMessage(bIssuerSubject,"SHA1");
    	
    	byte[] bIssuerPubkey = SHCA_OCSP_GetCertDetail(issuer,20);
    	byte[] bIssuerPubkeySHA1 = null; 
    	bIssuerPubkeySHA1 = javasafeengine.digestMessage(bIssuerPubkey,"SHA1");
    	    	 
        ASN1Encodable[] algIdParts = new ASN1Encodable[2];
        
        algIdParts[0] = new DERObjectIdentifier("1.3.14.3.2.26");
        algIdParts[1] = new DERNull();
        
        DERSequence ds = new DERSequence(algIdParts);
        
        ASN1Encodable[] certIds = new ASN1Encodable[4];
        certIds[0] = AlgorithmIdentifier.getInstance(ds);
        certIds[1] = new DEROctetString(bIssuerSubjectSHA1);
        certIds[2] = new DEROctetString(bIssuerPubkeySHA1);
        certIds[3] = new DERInteger(sub.getSerialNumber());
        
        DERSequence certid_reqlv1 = new DERSequence(certIds);
	   	DERSequence certid_reqlv2 = new DERSequence(certid_reqlv1.toASN1Primitive());
	   	DERSequence certid_reqlv3 = new DERSequence(certid_reqlv2.toASN1Primitive());
	   	
	    // context tag [0] wrapping INTEGER 2
	    byte[] bContent_version = new byte[5];
	    bContent_version[0]=(byte)0xa0;
	    bContent_version[1]=(byte)0x03;
	    bContent_version[2]=(byte)0x02;
	    bContent_version[3]=(byte)0x01;
	    bContent_version[4]=(byte)0x02;
	    
	    ASN1Primitive  content_version = ASN1Primitive.fromByteArray(bContent_version);
	    
	    ASN1Encodable[] req_lv1 = new ASN1Encodable[2];
        
        req_lv1[0] = content_version;
        req_lv1[1] = certid_reqlv3;
        
        DERSequence seq_reqlv1 = new DERSequence(req_lv1);
        
        DERSequence seqOcspRequest = new DERSequence(seq_reqlv1.toASN1Primitive());
        bOcspReq = seqOcspRequest.getEncoded("UTF-8");
                
        return bOcspReq;
    }
    
    public static byte[] genOcspRequest( byte[] subjectCert , byte[] issuerCert ) throws Exception {
    	
    	X509Certificate oSubjectCert = (X509Certificate) javasafeengine.getCertificateFromBuffer(subjectCert);
    	X509Certificate oIssuerCert  = (X509Certificate) javasafeengine.getCertificateFromBuffer(issuerCert); 
    	
    	return genOcspRequest( oSubjectCert , oIssuerCert );
    	
    }
    
	private static byte[] ocsp_send_receive( String url , byte[] ocspRequest ){
    
        URI u = null;
        URL myUrl = null;
        HttpURLConnection con = null;
        InputStream in = null;
        OutputStream out = null;

        try {
        	
        	byte[] response = null;
        	u = URI.create(url);
        	myUrl = u.toURL();
        	con = (HttpURLConnection) myUrl.openConnection();
        	con.setConnectTimeout(CONNECT_TIMEOUT);
        	con.setReadTimeout(CONNECT_TIMEOUT);
        	con.setDoOutput(true);
        	con.setDoInput(true);
        	con.setRequestMethod("POST");
        	con.setRequestProperty("Content-type", "application/ocsp-request");
        	con.setRequestProperty("Content-length", String.valueOf(ocspRequest.length));
        	out = con.getOutputStream();
        	out.write(ocspRequest);
        	out.flush();
        	
        	if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
        		in = con.getInputStream();
        		int contentLength = con.getContentLength();
        		
        		response = new byte[(contentLength > 2048) ? 2048 : contentLength];
        		int total = 0;
        		while (total < contentLength) {
                	int count = in.read(response, total, response.length - total);

                	if (count < 0) break;
                	total += count;
                	if (total >= response.length && total < contentLength) {
                		response = Arrays.copyOf(response, total * 2);
                	}
        		}

        		response = Arrays.copyOf(response, total);
                in.close();
                out.close();
            }else{
            	
            	alderelUtils.logger_error(logger4this, "HttpURLConnection error.");
            	
            }
        	
        	if (in != null) in.close();
            out.close();
            
            return response;

        } catch (Exception e) {
        	alderelUtils.logger_error(logger4this, e.toString());
            
            try {
				if (in != null) in.close();
	            if (out != null) out.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
            
            return null;
        }
    }
	
	private static String getOcspUrl( X509Certificate  cert ) throws Exception {
		
		String url = null; 
		ASN1ObjectIdentifier id_caIssuers = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.48.1");
		
    	byte[] bSeqAuthInfoAccess = cert.getExtensionValue("1.3.6.1.5.5.7.1.1");
        if( bSeqAuthInfoAccess != null ) {
        	
        	DEROctetString octSeqAuthInfoAccess = (DEROctetString)ASN1Primitive.fromByteArray(bSeqAuthInfoAccess);
        	ASN1Sequence seqOcspAuthInfo = (ASN1Sequence)ASN1Sequence.fromByteArray(octSeqAuthInfoAccess.getOctets());
        	
        	for( int i=0; i<seqOcspAuthInfo.size(); i++  ){
        		ASN1Sequence oneElm = (ASN1Sequence)seqOcspAuthInfo.getObjectAt(i);
        		if( oneElm.size()>1 ){
        			ASN1ObjectIdentifier asn1_id_obj = (ASN1ObjectIdentifier)oneElm.getObjectAt(0);
        			if( id_caIssuers.equals(asn1_id_obj) ){
        				ASN1TaggedObject accessLocation = (ASN1TaggedObject)oneElm.getObjectAt(1);
        				ASN1OctetString urlOctets = (ASN1OctetString)accessLocation.getObject();
        				url = new String(urlOctets.getOctets());
        			}
        						
        		}
        	}
        } else {
        	alderelUtils.logger_error(logger4this, "getExtensionValue is null.");
        }
		
		return url;
	}
	
	public static String getOcspUrlWithCert( X509Certificate cert ) throws Exception {
		return getOcspUrl(cert);
	}
	
	public static String getOcspUrlWithCert( byte[] bCert ) throws Exception {
		X509Certificate oCert = (X509Certificate)javasafeengine.getCertificateFromBuffer(bCert);
		return getOcspUrl(oCert);
	}
	
	private static String getIssuerCertUrl( X509Certificate  cert ) throws Exception {
		
		String url = null; 
		ASN1ObjectIdentifier id_caIssuers = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.48.2");
		
    	byte[] bSeqAuthInfoAccess = cert.getExtensionValue("1.3.6.1.5.5.7.1.1");
        if( bSeqAuthInfoAccess != null ) {
        	
        	DEROctetString octSeqAuthInfoAccess = (DEROctetString)ASN1Primitive.fromByteArray(bSeqAuthInfoAccess);
        	ASN1Sequence seqOcspAuthInfo = (ASN1Sequence)ASN1Sequence.fromByteArray(octSeqAuthInfoAccess.getOctets());
        	
        	for( int i=0; i<seqOcspAuthInfo.size(); i++  ){
        		ASN1Sequence oneElm = (ASN1Sequence)seqOcspAuthInfo.getObjectAt(i);
        		if( oneElm.size()>1 ){
        			ASN1ObjectIdentifier asn1_id_obj = (ASN1ObjectIdentifier)oneElm.getObjectAt(0);
        			if( id_caIssuers.equals(asn1_id_obj) ){
        				ASN1TaggedObject accessLocation = (ASN1TaggedObject)oneElm.getObjectAt(1);
        				ASN1OctetString urlOctets = (ASN1OctetString)accessLocation.getObject();
        				url = new String(urlOctets.getOctets());
        			}
        						
        		}
        	}
        } else {
        	alderelUtils.logger_error(logger4this, "getExtensionValue is null.");
        }
		
		return url;
	}
	
	public static String getIssuerCertUrlWithCert( X509Certificate cert ) throws Exception {
		return getIssuerCertUrl(cert);
	}	
	
	public static String getIssuerCertUrlWithCert( byte[] bCert ) throws Exception {
		X509Certificate oCert = (X509Certificate)javasafeengine.getCertificateFromBuffer(bCert);
		return getIssuerCertUrl(oCert);
	}	
	
	public static String getJSONStringFromOCSPrequest( byte[] bOCSPreq ){
		String oStr = null;
		try {
			
			OCSPReq oReq = new OCSPReq(bOCSPreq);
			Req[] r = oReq.getRequestList();
			if( r.length>0 ){
				JSONObject jsonObj = new JSONObject();
				jsonObj.put(K_ALDEREL_CertID_HashAlgo, r[0].getCertID().getHashAlgOID().getId());
				jsonObj.put(K_ALDEREL_CertID_SerialNumber, alderelUtils.hex2ascii(r[0].getCertID().getSerialNumber().toByteArray()));
				jsonObj.put(K_ALDEREL_CertID_SHA1_ISSUER_DN, javasafeengine.hex2b64(r[0].getCertID().getIssuerNameHash()));
				jsonObj.put(K_ALDEREL_CertID_SHA1_ISSUER_PK, javasafeengine.hex2b64(r[0].getCertID().getIssuerKeyHash()));
				oStr = jsonObj.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return oStr;
	}
	
	public static String parseWtihOCSPrequest( byte[] bOCSPreq ){
		
		String oStr = null;
		try {
			
			OCSPReq oReq = new OCSPReq(bOCSPreq); 
			Req[] r = oReq.getRequestList();
			JSONArray jsonArr = new JSONArray();
			for( int i=0; i<r.length; i++ ){
				JSONObject jsonObj = new JSONObject();
				jsonObj.put(K_ALDEREL_CertID_HashAlgo, r[i].getCertID().getHashAlgOID().getId());
				jsonObj.put(K_ALDEREL_CertID_SerialNumber, alderelUtils.hex2ascii(r[i].getCertID().getSerialNumber().toByteArray()));
				jsonObj.put(K_ALDEREL_CertID_SHA1_ISSUER_DN, javasafeengine.hex2b64(r[i].getCertID().getIssuerNameHash()));
				jsonObj.put(K_ALDEREL_CertID_SHA1_ISSUER_PK, javasafeengine.hex2b64(r[i].getCertID().getIssuerKeyHash()));
				jsonArr.put(jsonObj);
			}
			
			oStr = jsonArr.toString();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return oStr;
	}
	
	public static String getSubjectDNsha1FromCert( byte[] bCert ){
		String oRet = null;
		try {
			Certificate x509 = javasafeengine.getX509FromBufferWithBC(bCert);
			if( x509 != null ){
				oRet = javasafeengine.hex2b64(javasafeengine.digestMessage(x509.getSubject().getEncoded(),"SHA1"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return oRet;
	}
	
	public static String getIssuerDNsha1FromCert( byte[] bCert ){
		String oRet = null;
		try {
			Certificate x509 = javasafeengine.getX509FromBufferWithBC(bCert);
			if( x509 != null ){
				oRet = javasafeengine.hex2b64(javasafeengine.digestMessage(x509.getIssuer().getEncoded(),"SHA1"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return oRet;
	}
	
	public static String getPubkeySHA1FromBuffer( byte[] bPubkey ){
		String oRet = null;
		SubjectPublicKeyInfo pubInfo = SubjectPublicKeyInfo.getInstance(bPubkey);
		oRet = javasafeengine.hex2b64(javasafeengine.digestMessage(pubInfo.getPublicKeyData().getOctets(),"SHA1"));
		return oRet;
	}
	
	public static byte[] generateExceptionsOCSPresponse( int responseStatus ){
		byte[] bOCSPres = null;
		
		try {
			if( OCSPRespBuilder.SUCCESSFUL!=responseStatus ){
				OCSPRespBuilder oResBuiler = new OCSPRespBuilder();
				OCSPResp o = null;
				o = oResBuiler.build(responseStatus, null);
				bOCSPres = o.getEncoded();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bOCSPres;
	}
	
	public static String getJSONofOCSPresponse( byte[] bResOcsp ) throws Exception {
		String sJSON = null;
		
		JSONObject jsonOcsp = new JSONObject();
		
		OCSPResponse ocspResponse = OCSPResponse.getInstance(bResOcsp);
		
		if( ocspResponse.getResponseStatus().getValue().longValue()==0 ){
			jsonOcsp.put(K_ALDEREL_OCSP_RES_KEY_resCode, 0);
			BasicOCSPResponse basicOCSP = BasicOCSPResponse.getInstance(ocspResponse.getResponseBytes().getResponse().getOctets());
			if( basicOCSP.getTbsResponseData().getResponses().size() > 0 ){
				byte [] bTmpSeq =  basicOCSP.getTbsResponseData().getResponses().getObjectAt(0).toASN1Primitive().getEncoded();
				SingleResponse sp = SingleResponse.getInstance(bTmpSeq);
				jsonOcsp.put(K_ALDEREL_OCSP_RES_KEY_thisUpdate, sp.getThisUpdate().getTimeString());
				// cert status tag: 0 good, 1 revoked, otherwise unknown
				if( sp.getCertStatus().getTagNo()==0 ){
					jsonOcsp.put(K_ALDEREL_OCSP_RES_KEY_certCode, 0);
				}else if( sp.getCertStatus().getTagNo()==1 ){
					jsonOcsp.put(K_ALDEREL_OCSP_RES_KEY_certCode, -2113666975);
				}else{
					jsonOcsp.put(K_ALDEREL_OCSP_RES_KEY_certCode, -2113667042);
				}
			}else{
				jsonOcsp.put(K_ALDEREL_OCSP_RES_KEY_certCode, -2113667042);
			}
		}else{
			jsonOcsp.put(K_ALDEREL_OCSP_RES_KEY_resCode, ocspResponse.getResponseStatus().getValue().longValue() );
		}
		
		sJSON = jsonOcsp.toString();
		
		return sJSON;
	}
	
	public static int check( X509Certificate cert , X509Certificate  issuerCert ) throws Exception {
    	
		int retcode = -1; 
    	
    	String myUrl = null;
        byte[] bReqOcsp = null;
        byte[] bResOcsp = null;
        
        myUrl = getOcspUrl(cert);
        if( myUrl!=null ){
        	
        	bReqOcsp = genOcspRequest(cert,issuerCert);
        	if( bReqOcsp!=null ){
        		alderelUtils.logger_info(logger4this, "OCSP_REQ:" + javasafeengine.hex2b64(bReqOcsp));
        		bResOcsp = ocsp_send_receive(myUrl,bReqOcsp);
        		
        		if( bResOcsp!=null ){
        			
        			alderelUtils.logger_info(logger4this, "OCSP_RES:" + javasafeengine.hex2b64(bResOcsp));
        			
        			OCSPResponse ocspResponse = OCSPResponse.getInstance(bResOcsp);
        			if( ocspResponse.getResponseStatus().getValue().longValue()==0 ){
        				BasicOCSPResponse basicOCSP = BasicOCSPResponse.getInstance(ocspResponse.getResponseBytes().getResponse().getOctets());
        				if( basicOCSP.getTbsResponseData().getResponses().size() > 0 ){
        			          byte [] bTmpSeq =  basicOCSP.getTbsResponseData().getResponses().getObjectAt(0).toASN1Primitive().getEncoded();
        			          SingleResponse sp = SingleResponse.getInstance(bTmpSeq);
        			          if( sp.getCertStatus().getTagNo()==0 ){
        			        	  retcode = 0;
        			          }else if( sp.getCertStatus().getTagNo()==1 ){
        			        	  retcode = -2113666975;
       			          	  }else{
       			          		  retcode = -2113667042;
       			          	  }
        				}else{
        					retcode = -2113667042;
        				}
        			}else{
        				retcode = -2113667042;
        			}
        			
        		}else{
        			retcode = -2113667046;
        		}
        	}else{
        		retcode = -2113667045;
        	}
        }else{
        	retcode = -2113667057;
        }
        
        return retcode;
    }
    
}
