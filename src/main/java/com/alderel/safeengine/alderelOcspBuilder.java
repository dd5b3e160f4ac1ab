/*
 * Prepares an unsigned Bouncy Castle OCSP basic response from a JSON description of the answer,
 * the issuer certificate bytes and a DER OCSP request. genBasicOCSPRespBuilder takes the serial
 * number of the first request entry and builds a SHA-1 CertificateID against the issuer. It names
 * the responder from the first certificate in the JSON certs array, or else from the issuer
 * subject. It then adds one GOOD, revoked or unknown answer, with dates read from the JSON
 * response object. The caller still has to sign the returned builder to obtain a response.
 */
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

public class alderelOcspBuilder {
	public static final String K_ALDEREL_OCSP_responseStatus = "responseStatus";
	public static final String K_ALDEREL_OCSP_response = "response";
	/**
	 * Dates in the JSON use fourteen digits from year to second and are parsed by
	 * alderelUtils.genDateFromStringWithFormat.
	 */
	public static final String K_ALDEREL_OCSP_DATE_FORMAT = "yyyyMMddHHmmss";

	private static final String K_ALDEREL_OCSP_certStatus = "certStatus";
	private static final String K_ALDEREL_OCSP_status = "status";
	private static final String K_ALDEREL_OCSP_revokedInfo = "revokedInfo";
	private static final String K_ALDEREL_OCSP_revocationDate = "revocationDate";
	private static final String K_ALDEREL_OCSP_reason = "reason";
	public static final String K_ALDEREL_OCSP_thisUpdate = "thisUpdate";
	public static final String K_ALDEREL_OCSP_nextUpdate = "nextUpdate";
	/**
	 * The expected JSON has a top-level certs array of Base64 certificates and a response object
	 * with thisUpdate, nextUpdate and certStatus. certStatus holds status and, for revoked,
	 * revokedInfo with revocationDate and reason.
	 */
	public static final String K_ALDEREL_OCSP_certs = "certs";
	
	/* OCSP响应数据中用于签名服务器证书 */
	public static X509CertificateHolder[] genX509CertificateHolderListFromJSON(String jsonInfo) {
		// Returns null when certs is absent or the JSON is bad, and an empty array gives a
		// zero-length array. The array is assigned before the loop, so a certificate failing
		// mid-loop leaves that slot and all later slots null.
		X509CertificateHolder[] obj = null;
		try {
			JSONObject inJSON = new JSONObject(jsonInfo);
			if (inJSON.has(alderelOcspBuilder.K_ALDEREL_OCSP_certs)) {
				JSONArray arr = inJSON.getJSONArray(alderelOcspBuilder.K_ALDEREL_OCSP_certs);
				obj = new X509CertificateHolder[arr.length()];
				for (int i = 0; i < arr.length(); i++) {
					// Each entry is converted by javasafeengine.b64tohex, and the result is used
					// as the DER encoding for the holder.
					X509CertificateHolder oneElm = new X509CertificateHolder(
							javasafeengine.b64tohex(arr.getString(i)));
					obj[i] = oneElm;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	public static BasicOCSPRespBuilder genBasicOCSPRespBuilder(String jsonInfo, byte[] bIssuerCert, byte[] bOCSPreq) {
		BasicOCSPRespBuilder alderelOcspGen = null;
		try {
			OCSPReq oReq = new OCSPReq(bOCSPreq);
			Req[] reqList = oReq.getRequestList();
			// A request with no entries returns null without reading the JSON. Only reqList[0] is
			// answered; any further entries are ignored.
			if (reqList.length > 0) {
				Certificate oX509IssuerCert = javasafeengine.getX509FromBufferWithBC(bIssuerCert);
				// The issuer is parsed twice: the BC structure gives the subject for the fallback
				// responder ID, and the JCA certificate feeds the CertificateID.
				X509Certificate oIssuerCert = (X509Certificate) javasafeengine.getCertificateFromBuffer(bIssuerCert);
				JcaDigestCalculatorProviderBuilder digestCalculatorProviderBuilder = new JcaDigestCalculatorProviderBuilder();
				DigestCalculatorProvider digestCalculatorProvider = digestCalculatorProviderBuilder.build();
				// SHA-1 is used regardless of the hash in the request's own CertID, so only the
				// serial number is carried over.
				DigestCalculator digestCalculator = digestCalculatorProvider.get(CertificateID.HASH_SHA1);
				CertificateID cert_id = new CertificateID(digestCalculator, new JcaX509CertificateHolder(oIssuerCert),
						reqList[0].getCertID().getSerialNumber());
				/* 下面用于签名server证书 */
				X509CertificateHolder[] arr = alderelOcspBuilder.genX509CertificateHolderListFromJSON(jsonInfo);
				// The first certificate from certs names the responder; with none, the issuer
				// itself is named.
				if ((arr != null) && (arr.length > 0)) {
					alderelOcspGen = new BasicOCSPRespBuilder(new RespID(arr[0].getSubject()));
				} else {
					alderelOcspGen = new BasicOCSPRespBuilder(new RespID(oX509IssuerCert.getSubject()));
				}
				/* JSON具体信息 */
				JSONObject inJSON = new JSONObject(jsonInfo);
				JSONObject jsonRes = inJSON.getJSONObject(alderelOcspBuilder.K_ALDEREL_OCSP_response);
				Date date4thisUpdate = alderelUtils.genDateFromStringWithFormat(
						jsonRes.getString(alderelOcspBuilder.K_ALDEREL_OCSP_thisUpdate),
						alderelOcspBuilder.K_ALDEREL_OCSP_DATE_FORMAT);
				Date date4nextUpdate = alderelUtils.genDateFromStringWithFormat(
						jsonRes.getString(alderelOcspBuilder.K_ALDEREL_OCSP_nextUpdate),
						alderelOcspBuilder.K_ALDEREL_OCSP_DATE_FORMAT);
				JSONObject jsonCertStatus = jsonRes.getJSONObject(alderelOcspBuilder.K_ALDEREL_OCSP_certStatus);
				// Status 0 gives GOOD and 1 gives revoked. Any other number, for example 2, gives
				// unknown.
				int dCertStatus = jsonCertStatus.getInt(alderelOcspBuilder.K_ALDEREL_OCSP_status);
				if (0 == dCertStatus) {
					alderelOcspGen.addResponse(cert_id, CertificateStatus.GOOD, date4thisUpdate, date4nextUpdate);
				} else if (1 == dCertStatus) {
					JSONObject jsonRevokeInfo = jsonCertStatus.getJSONObject(alderelOcspBuilder.K_ALDEREL_OCSP_revokedInfo);
					Date date4RevocationDate = alderelUtils.genDateFromStringWithFormat(
							jsonRevokeInfo.getString(alderelOcspBuilder.K_ALDEREL_OCSP_revocationDate),
							alderelOcspBuilder.K_ALDEREL_OCSP_DATE_FORMAT);
					// The integer reason from the JSON is passed straight to RevokedStatus as the
					// revocation reason code.
					RevokedStatus r = new RevokedStatus(date4RevocationDate,
							jsonRevokeInfo.getInt(alderelOcspBuilder.K_ALDEREL_OCSP_reason));
					alderelOcspGen.addResponse(cert_id, r, date4thisUpdate, date4nextUpdate);
				} else {
					alderelOcspGen.addResponse(cert_id, new UnknownStatus(), date4thisUpdate, date4nextUpdate);
				}
			}
		} catch (Exception e) {
			// Any missing key, bad date or parse failure ends here, and the method returns null,
			// so a partly filled builder is never returned.
			e.printStackTrace();
			alderelOcspGen = null;
		}
		return alderelOcspGen;
	}
}
