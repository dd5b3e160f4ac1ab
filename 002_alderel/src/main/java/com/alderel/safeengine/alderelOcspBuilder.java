package com.alderel.safeengine;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * OCSP回复构造
 *
 */
public class alderelOcspBuilder {
	
	public final static String K_ALDEREL_OCSP_responseStatus = "responseStatus";
	public final static String K_ALDEREL_OCSP_response = "response";
	public final static String K_ALDEREL_OCSP_DATE_FORMAT = "yyyyMMddHHmmss";
	public final static String K_ALDEREL_OCSP_thisUpdate = "thisUpdate";
	public final static String K_ALDEREL_OCSP_nextUpdate = "nextUpdate";
	public final static String K_ALDEREL_OCSP_certs = "certs";

	public static X509CertificateHolder[] 
	genX509CertificateHolderListFromJSON(String jsonData) {
		X509CertificateHolder[] certHolderList = null;
		try {
			JSONObject jsonObj = new JSONObject(
					jsonData
					);
			if (jsonObj.has(K_ALDEREL_OCSP_certs)) {
				JSONArray jsonArray = jsonObj.getJSONArray(K_ALDEREL_OCSP_certs);
				certHolderList = new X509CertificateHolder[jsonArray.length()];
				for(int i=0; i<jsonArray.length();i++) {
					certHolderList[i] =                 /**< OCSP返回响应中的证书 */
							new X509CertificateHolder(
									javasafeengine.b64tohex(
											jsonArray.getString(i)
											)
									);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return certHolderList;
	}


	public static BasicOCSPRespBuilder 
	genBasicOCSPRespBuilder(String jsonData, byte[] issuerCert, byte[] requestData) {
		BasicOCSPRespBuilder builder = null;
		try {
			OCSPReq ocspReq = new OCSPReq(requestData);
			Req[] requestList = ocspReq.getRequestList();
			if (requestList.length <= 0) {
				return builder;
			}
			Certificate caCertHolder =                  /**< 签发者证书，使用BC解析 */
					javasafeengine.
					getX509FromBufferWithBC(issuerCert);
			X509Certificate caCrt =                               /**< 签发者证书，用于生成CertificateID */
					(X509Certificate)
					javasafeengine.getCertificateFromBuffer(issuerCert);
			JcaDigestCalculatorProviderBuilder calculatorProviderBuilder = 
					new JcaDigestCalculatorProviderBuilder();
			DigestCalculatorProvider digCalcProv = calculatorProviderBuilder.build();
			/// CertificateID的摘要算法使用SHA1
			DigestCalculator rspDigCalc = 
					digCalcProv.get(
							CertificateID.HASH_SHA1
							);
			CertificateID certID = new CertificateID(
					rspDigCalc, 
					new JcaX509CertificateHolder(
							caCrt
							),
					requestList[0].getCertID().getSerialNumber()
					);
			X509CertificateHolder[] x509CertHolderList = genX509CertificateHolderListFromJSON(jsonData);
			if((x509CertHolderList == null) || (x509CertHolderList.length <= 0)) {
				builder = new BasicOCSPRespBuilder(                           /**< ocsp响应者的信息 */
						new RespID(                                        /**< ocsp响应者的CERT中的subject */
								caCertHolder.getSubject()
								)
						);
		    } else {
		    	builder = new BasicOCSPRespBuilder(                           /**< ocsp响应者的信息 */
		    			new RespID(                                        /**< ocsp响应者的CERT中的subject */
								x509CertHolderList[0].getSubject()
								)
		    			);
		    }
            JSONObject jsonObj = new JSONObject(jsonData);
			JSONObject responseStatus = jsonObj.getJSONObject(K_ALDEREL_OCSP_response);
			
			Date thisUpdate = alderelUtils.genDateFromStringWithFormat(
					responseStatus.getString(
							K_ALDEREL_OCSP_thisUpdate
							), 
					K_ALDEREL_OCSP_DATE_FORMAT
					);
			Date nextUpdate = alderelUtils.genDateFromStringWithFormat(
					responseStatus.getString(
							K_ALDEREL_OCSP_nextUpdate
						), 
					K_ALDEREL_OCSP_DATE_FORMAT
					);
			JSONObject certStatus = responseStatus.getJSONObject("certStatus");
			int certRevokeStatus = certStatus.getInt("status");
			if (certRevokeStatus == 0) {
				builder.addResponse(certID, CertificateStatus.GOOD, thisUpdate, nextUpdate);		
			}else if(certRevokeStatus == 1){
				JSONObject revokedInfo = certStatus.getJSONObject("revokedInfo");
				Date invalidTime = alderelUtils.genDateFromStringWithFormat(
						revokedInfo.getString("revocationDate"), 
						K_ALDEREL_OCSP_DATE_FORMAT
						);
				builder.addResponse(certID, new RevokedStatus(invalidTime, revokedInfo.getInt("reason")), thisUpdate, nextUpdate);  /**< 证书吊销 */
			} else {
				builder.addResponse(certID, new UnknownStatus(), thisUpdate, nextUpdate);  /**< 证书状态未知 */
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return builder;
	}
	
	
}
