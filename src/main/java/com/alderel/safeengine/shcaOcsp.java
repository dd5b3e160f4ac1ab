/*
 * Builds, sends and reads OCSP requests and responses for X.509 certificates with Bouncy Castle's
 * ASN.1 and OCSP classes. check is the main path. It takes the responder URL from a certificate
 * extension, assembles a DER request from the issuer name hash, issuer key hash and serial number,
 * POSTs it, and checks that the answer matches those certificates, is fresh and is signed. It then
 * maps the first single response's status to 0 or an SHCA_ERROR_CODE value. The other public
 * methods expose pieces of this: URL lookup, request building from encoded certificates, JSON
 * views of requests and responses under the K_ALDEREL keys, name and key hashes, and status-only
 * responses.
 */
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
import java.util.Date;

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
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public final class shcaOcsp {
	private static Logger logger = null;

	/**
	 * Keys of the JSON object written by getJSONofOCSPresponse.
	 */
	public static final String K_ALDEREL_OCSP_RES_KEY_resCode = "resCode";
	public static final String K_ALDEREL_OCSP_RES_KEY_thisUpdate = "thisUpdate";
	public static final String K_ALDEREL_OCSP_RES_KEY_certCode = "certCode";
	/**
	 * Keys of the per-request JSON objects written by getJSONStringFromOCSPrequest and
	 * parseWtihOCSPrequest; hash values go through javasafeengine.hex2b64.
	 */
	public static final String K_ALDEREL_CertID_SHA1_ISSUER_DN = "DN_HASH";
	public static final String K_ALDEREL_CertID_SHA1_ISSUER_PK = "PK_HASH";
	public static final String K_ALDEREL_CertID_SerialNumber = "SN";
	public static final String K_ALDEREL_CertID_HashAlgo = "hashAlgo";

	/**
	 * Sets the shared logger at most once, and only when the log4j Logger class can be loaded;
	 * otherwise the logger stays null.
	 */
	private shcaOcsp() {
		if (logger == null) {
			try {
				Class.forName("org.apache.log4j.Logger");
				logger = Logger.getLogger(shcaOcsp.class);
			} catch (ClassNotFoundException e) {
				logger = null;
				e.printStackTrace();
			}
		}
	}

	/**
	 * Tag 4 returns the DER encoding of the certificate's issuer name. Tag 20 re-parses the
	 * certificate and returns the subject public key bit-string contents, without the algorithm
	 * identifier. Any other tag or a parse error gives null.
	 */
	private static byte[] getCertField(X509Certificate x509cert, int tag) { 

		byte[] bret = null;
		try {
			if (tag == 4)
				bret = x509cert.getIssuerX500Principal().getEncoded();
			else if (tag == 20) {
				ByteArrayInputStream inStream = new ByteArrayInputStream(x509cert.getEncoded());
				ASN1InputStream derin = new ASN1InputStream(inStream);
				ASN1Sequence seq = (ASN1Sequence) derin.readObject();
				X509CertificateStructure cert = new X509CertificateStructure(seq);

				SubjectPublicKeyInfo info = cert.getSubjectPublicKeyInfo();
				bret = info.getPublicKeyData().getBytes();
			}
		} catch (Exception e) {
			System.out.println("SHCA_OCSP_GetCertDetail error:" + e.toString());
		}
		return bret;
	}

	/**
	 * The name hash comes from the user certificate's issuer field and the key hash from the
	 * issuer certificate's own key; both are digested with SHA1. The nesting is OCSPRequest {
	 * TBSRequest { [0], requestList { Request { CertID } } } }, with no signature.
	 */
	private static byte[] buildOcspRequest(X509Certificate userCert, X509Certificate fx509cert) {

		byte[] issuerName = getCertField(userCert, 4);
		byte[] issuerNameHash = javasafeengine.digestMessage(issuerName, "SHA1");
		byte[] issuerKey = getCertField(fx509cert, 20);
		byte[] issuerKeyHash = javasafeengine.digestMessage(issuerKey, "SHA1");
		// Algorithm identifier of the CertID: an object identifier followed by an explicit NULL
		// parameter.
		ASN1Encodable[] algIdParams = new ASN1Encodable[2];
		algIdParams[0] = new DERObjectIdentifier("1.3.14.3.2.26");
		algIdParams[1] = new DERNull();
		ASN1Sequence algId = new DERSequence(algIdParams);

		// The CertID fields must stay in this order (algorithm, name hash, key hash, serial),
		// because responders read the sequence by position.
		ASN1Encodable[] ids = new ASN1Encodable[4];
		ids[0] = AlgorithmIdentifier.getInstance(algId);
		ids[1] = new DEROctetString(issuerNameHash);
		ids[2] = new DEROctetString(issuerKeyHash);
		ids[3] = new DERInteger(userCert.getSerialNumber());
		ASN1Sequence certid = new DERSequence(ids);

		// single request wrapping the CertID
		ASN1Sequence request = new DERSequence(certid.toASN1Primitive());
		// request list holding the single request
		ASN1Sequence reqlist = new DERSequence(request.toASN1Primitive());

		// context tag [0] wrapping INTEGER 2
		byte[] VSequence = new byte[] { (byte) 160, 3, 2, 1, 2 };

		try {
			ASN1Primitive v = ASN1Primitive.fromByteArray(VSequence);

			ASN1Encodable[] tbsreq = new ASN1Encodable[2];

			tbsreq[0] = v;
			tbsreq[1] = reqlist;
			ASN1Sequence tbs = new DERSequence(tbsreq);
			ASN1Sequence ocspreq = new DERSequence(tbs.toASN1Primitive());
			return ocspreq.getEncoded("UTF-8");

		} catch (IOException e) {
			// IOException from parsing the fixed bytes or encoding is turned into an unchecked
			// exception rather than a null result.
			throw new IllegalStateException(e);
		}

	}

	/**
	 * Both buffers are parsed by javasafeengine.getCertificateFromBuffer and must yield
	 * X509Certificate instances for the casts to succeed.
	 */
	public static byte[] genOcspRequest(byte[] userCert, byte[] issuerCert) {
		X509Certificate userX509Cert = (X509Certificate) javasafeengine.getCertificateFromBuffer(userCert);
		X509Certificate issuerX509Cert = (X509Certificate) javasafeengine.getCertificateFromBuffer(issuerCert);
		return buildOcspRequest(userX509Cert, issuerX509Cert);
	}

	/**
	 * POSTs the DER request with 6-second connect and read timeouts. It returns the body only on
	 * HTTP 200; any other status or a caught exception is logged and gives null.
	 */
	private static byte[] postOcspRequest(String ocspUrl, byte[] ocspReq) {
		URL url = null;
		HttpURLConnection conn = null;
		OutputStream out = null;
		InputStream in = null;
		byte[] resp = null;
		try {
			url = URI.create(ocspUrl).toURL();

			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(6000);
			conn.setReadTimeout(6000);
			conn.setDoOutput(true);
			conn.setDoInput(true);

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-type", "application/ocsp-request");
			conn.setRequestProperty("Content-length", String.valueOf(ocspReq.length));

			out = conn.getOutputStream();
			out.write(ocspReq);
			out.flush();
			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				// The read buffer starts at the smaller of Content-Length and 2048 bytes and
				// doubles whenever it fills before the expected length. With no header, 5000 bytes
				// grow it 2048→4096→8192, and read returning -1 ends the loop. With Content-Length
				// 1500 it stays at 1500 and the loop ends after 1500 bytes.
				int limit = 1024 * 2;
				in = conn.getInputStream();
				int contentLength = conn.getContentLength();
				if (contentLength < 0) // no Content-Length: read to the end of the answer
					contentLength = Integer.MAX_VALUE;

				byte[] arrayOfByte = new byte[contentLength > limit ? limit : contentLength];
				int nextFree = 0;

				while (nextFree < contentLength) {
					int bytesRead = in.read(arrayOfByte, nextFree, arrayOfByte.length - nextFree);
					if (bytesRead < 0)
						break;
					nextFree += bytesRead;

					// Keeps the buffer when room is left or every expected byte has arrived; only
					// a full buffer with more data expected is doubled.
					if ((nextFree < arrayOfByte.length) || (nextFree >= contentLength))
						continue;
					int newLength = nextFree << 1;
					arrayOfByte = Arrays.copyOf(arrayOfByte, newLength);
				}
				// Trims the buffer to the bytes actually read.
				arrayOfByte = Arrays.copyOf(arrayOfByte, nextFree);
				resp = arrayOfByte;
				in.close();
				out.close();
			} else {
				alderelUtils.logger_error(logger, "HttpURLConnection error.");
			}
		} catch (Exception e) {
			alderelUtils.logger_error(logger, e.toString());
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return resp;
	}

	/**
	 * The extension value comes from getExtensionValue still wrapped in its OCTET STRING, hence
	 * the two-stage parse. Each entry is a [method identifier, tagged location] sequence, and
	 * entries whose identifier differs from responders are skipped. Since the loop never breaks,
	 * the last matching entry wins. With no extension the result is null; an IOException becomes
	 * IllegalArgumentException.
	 */
	private static String getOcspUrl(X509Certificate cert) {

		String ocspUrl = null;
		ASN1ObjectIdentifier responders = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.48.1");
		byte[] v = cert.getExtensionValue("1.3.6.1.5.5.7.1.1");

		if (v != null) {
			try {
				DEROctetString str = (DEROctetString) ASN1Primitive.fromByteArray(v);
				ASN1Sequence asn1Seq = (ASN1Sequence) ASN1Sequence.fromByteArray(str.getOctets());
				for (int i = 0; i < asn1Seq.size(); ++i) {
					ASN1Sequence seq = (ASN1Sequence) asn1Seq.getObjectAt(i);
					if ((seq.size() <= 1) || (!(responders.equals((ASN1ObjectIdentifier) seq.getObjectAt(0))))) {
						continue;
					}

					ASN1TaggedObject url = (ASN1TaggedObject) seq.getObjectAt(1);
					ASN1OctetString responder = (ASN1OctetString) url.getObject();
					// The location bytes are decoded with the platform default charset.
					ocspUrl = new String(responder.getOctets());
				}
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		} else {
			alderelUtils.logger_error(logger, "getExtensionValue is null.");
		}
		return ocspUrl;
	}

	/**
	 * Same lookup for a certificate already parsed by the caller.
	 */
	public static String getOcspUrlWithCert(X509Certificate cert) {

		return getOcspUrl(cert);
	}

	/**
	 * The buffer is parsed by javasafeengine.getCertificateFromBuffer before the lookup.
	 */
	public static String getOcspUrlWithCert(byte[] cert) {
		X509Certificate x509cert = (X509Certificate) javasafeengine.getCertificateFromBuffer(cert);
		return getOcspUrl(x509cert);
	}

	/**
	 * Same walk as getOcspUrl, matching the caIssuers identifier instead; the last matching entry
	 * again wins, and a missing extension gives null.
	 */
	private static String getIssuerCertUrl(X509Certificate cert) {

		String issuerCertUrl = null;
		ASN1ObjectIdentifier caIssuers = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.48.2");
		byte[] v = cert.getExtensionValue("1.3.6.1.5.5.7.1.1");

		if (v != null) {
			try {
				DEROctetString str = (DEROctetString) ASN1Primitive.fromByteArray(v);
				ASN1Sequence asn1Seq = (ASN1Sequence) ASN1Sequence.fromByteArray(str.getOctets());
				for (int i = 0; i < asn1Seq.size(); ++i) {
					ASN1Sequence seq = (ASN1Sequence) asn1Seq.getObjectAt(i);
					if ((seq.size() <= 1) || (!(caIssuers.equals((ASN1ObjectIdentifier) seq.getObjectAt(0))))) {
						continue;
					}

					ASN1TaggedObject url = (ASN1TaggedObject) seq.getObjectAt(1);
					ASN1OctetString responder = (ASN1OctetString) url.getObject();
					issuerCertUrl = new String(responder.getOctets());
				}
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		} else {
			alderelUtils.logger_error(logger, "getExtensionValue is null.");
		}
		return issuerCertUrl;
	}

	public static String getIssuerCertUrlWithCert(X509Certificate cert) {

		return getIssuerCertUrl(cert);
	}

	/**
	 * The buffer is parsed by javasafeengine.getCertificateFromBuffer before the lookup.
	 */
	public static String getIssuerCertUrlWithCert(byte[] cert) {
		X509Certificate x509cert = (X509Certificate) javasafeengine.getCertificateFromBuffer(cert);
		return getIssuerCertUrl(x509cert);
	}

	/**
	 * Describes only the first request in the list; an empty list or a parse failure gives null.
	 * The serial goes through BigInteger.toByteArray, which is two's complement, so serial 128
	 * becomes the two bytes 00 80 before hex2ascii.
	 */
	public static String getJSONStringFromOCSPrequest(byte[] ocspReq) {
		String ret = null;
		try {
			OCSPReq req = new OCSPReq(ocspReq);
			Req[] requestArry = req.getRequestList();
			if (requestArry.length > 0) {
				JSONObject obj = new JSONObject();
				obj.put(K_ALDEREL_CertID_HashAlgo, requestArry[0].getCertID().getHashAlgOID().getId());
				obj.put(K_ALDEREL_CertID_SerialNumber,
						alderelUtils.hex2ascii(requestArry[0].getCertID().getSerialNumber().toByteArray()));
				obj.put(K_ALDEREL_CertID_SHA1_ISSUER_DN, javasafeengine
						.hex2b64(requestArry[0].getCertID().getIssuerNameHash()));
				obj.put(K_ALDEREL_CertID_SHA1_ISSUER_PK,
						javasafeengine.hex2b64(requestArry[0].getCertID().getIssuerKeyHash()));
				ret = obj.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * One JSON object per request, in list order: an empty list gives "[]", and a parse failure
	 * gives null.
	 */
	public static String parseWtihOCSPrequest(byte[] ocspReq) {
		String json = null;
		try {
			OCSPReq req = new OCSPReq(ocspReq);
			Req[] requestArry = req.getRequestList();

			JSONArray arr = new JSONArray();

			for (int i = 0; i < requestArry.length; i++) {

				JSONObject obj = new JSONObject();
				obj.put(K_ALDEREL_CertID_HashAlgo, requestArry[i].getCertID().getHashAlgOID().getId());
				obj.put(K_ALDEREL_CertID_SerialNumber,
						alderelUtils.hex2ascii(requestArry[i].getCertID().getSerialNumber().toByteArray()));
				obj.put(K_ALDEREL_CertID_SHA1_ISSUER_DN, javasafeengine
						.hex2b64(requestArry[i].getCertID().getIssuerNameHash()));
				obj.put(K_ALDEREL_CertID_SHA1_ISSUER_PK,
						javasafeengine.hex2b64(requestArry[i].getCertID().getIssuerKeyHash()));

				arr.put(obj);

			}
			json = arr.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * SHA1 of the DER subject name, rendered with hex2b64; null when the certificate cannot be
	 * parsed.
	 */
	public static String getSubjectDNsha1FromCert(byte[] userCert){
		String value = null;
		try {
			Certificate x509 = javasafeengine.getX509FromBufferWithBC(userCert);
			if (x509 != null) {

				byte[] subject_encode = x509.getSubject().getEncoded();

				byte[] subjectNameHash = javasafeengine.digestMessage(subject_encode, "SHA1");
				
				value = javasafeengine.hex2b64(subjectNameHash);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Same as getSubjectDNsha1FromCert but over the issuer name, the field whose hash
	 * buildOcspRequest places in the CertID.
	 */
	public static String getIssuerDNsha1FromCert(byte[] userCert) {

		String value = null;
		try {
			Certificate x509 = javasafeengine.getX509FromBufferWithBC(userCert);
			if (x509 != null) {

				byte[] issure_encode = x509.getIssuer().getEncoded();

				byte[] issuerNameHash = javasafeengine.digestMessage(issure_encode, "SHA1");
				
				value = javasafeengine.hex2b64(issuerNameHash);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Takes a DER SubjectPublicKeyInfo and hashes only its key bit-string contents, the same bytes
	 * getCertField returns for tag 20. Invalid input throws, since nothing is caught here.
	 */
	public static String getPubkeySHA1FromBuffer(byte[] publicKeyInfo) {
		SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(publicKeyInfo);

		byte[] infobyte = info.getPublicKeyData().getOctets();

		byte[] issuerKeyHash = javasafeengine.digestMessage(infobyte, "SHA1");

		return javasafeengine.hex2b64(issuerKeyHash);

	}

	/**
	 * Status 0 returns null. Any other status gives an encoded response carrying only that status
	 * and no response bytes.
	 */
	public static byte[] generateExceptionsOCSPresponse(int status) {
		byte[] bret = null;
		try {
			if (status != 0) {
				OCSPRespBuilder builder = new OCSPRespBuilder();
				OCSPResp null_resp = builder.build(status, null);
				bret = null_resp.getEncoded();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bret;
	}

	/**
	 * Reads the first single response without checking any signature. A successful answer
	 * reporting good gives {"resCode":0,"thisUpdate":...,"certCode":0}, while a response status of
	 * 3 gives just {"resCode":3}.
	 */
	public static String getJSONofOCSPresponse(byte[] ocspresponse) {

		JSONObject obj = new JSONObject();
		OCSPResponse resp = OCSPResponse.getInstance(ocspresponse);
		if (resp.getResponseStatus().getValue().longValue() == 0L) {

			obj.put(K_ALDEREL_OCSP_RES_KEY_resCode, 0);

			// The response bytes' octet string is parsed as a BasicOCSPResponse; the response type
			// field is not consulted.
			BasicOCSPResponse basic = BasicOCSPResponse.getInstance(resp.getResponseBytes().getResponse().getOctets());
			if (basic.getTbsResponseData().getResponses().size() > 0) {
				SingleResponse aSingleResp;
				try {
					aSingleResp = SingleResponse.getInstance(basic.getTbsResponseData().getResponses().getObjectAt(0).toASN1Primitive().getEncoded());
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}

				obj.put(K_ALDEREL_OCSP_RES_KEY_thisUpdate, aSingleResp.getThisUpdate().getTimeString());
				
				// CertStatus is a tagged choice: tag 0 is good, tag 1 revoked, and anything else
				// is reported as unknown.
				if (aSingleResp.getCertStatus().getTagNo() == 0) {
					
					obj.put(K_ALDEREL_OCSP_RES_KEY_certCode, 0);
				} else if (aSingleResp.getCertStatus().getTagNo() == 1) {
					// revoked
					obj.put(K_ALDEREL_OCSP_RES_KEY_certCode, SHCA_ERROR_CODE.K_SHCA_ERROR_CERT_STATUS_REVOKED);
				} else {
					// unknown status
					obj.put(K_ALDEREL_OCSP_RES_KEY_certCode, SHCA_ERROR_CODE.K_SHCA_ERROR_CERT_STATUS_UNKNOWN);
				}
			} else {
				obj.put(K_ALDEREL_OCSP_RES_KEY_certCode, SHCA_ERROR_CODE.K_SHCA_ERROR_CERT_STATUS_UNKNOWN);
			}
		}	else {
			obj.put(K_ALDEREL_OCSP_RES_KEY_resCode, resp.getResponseStatus().getValue().longValue());
		}
		return obj.toString();
	}

	/**
	 * Returns true only when every step passes in this order: a basic response exists, its first
	 * CertID matches hashes and serial recomputed from the two certificates, the times are fresh,
	 * and the issuer or a delegated responder signed it. Any caught exception gives false.
	 */
	private static boolean isResponseAuthentic(byte[] ocspRes, X509Certificate userCert, X509Certificate issuerCert) {
		try {
			BasicOCSPResp basicResp = (BasicOCSPResp) new OCSPResp(ocspRes).getResponseObject();
			if (basicResp == null)
				return false;
			SingleResp[] responses = basicResp.getResponses();
			if (responses == null || responses.length == 0)
				return false;
			CertificateID certId = responses[0].getCertID();
			// Recomputed exactly as in buildOcspRequest, so an answer for another certificate or
			// issuer is rejected.
			byte[] nameHash = javasafeengine.digestMessage(getCertField(userCert, 4), "SHA1");
			byte[] keyHash = javasafeengine.digestMessage(getCertField(issuerCert, 20), "SHA1");
			if (!Arrays.equals(nameHash, certId.getIssuerNameHash())
					|| !Arrays.equals(keyHash, certId.getIssuerKeyHash())
					|| !userCert.getSerialNumber().equals(certId.getSerialNumber()))
				return false;
			// freshness as the JDK's OCSP check, with its 15 minutes of clock skew: thisUpdate not in the
			// future, nextUpdate (thisUpdate when absent) not in the past
			Date now = new Date();
			Date lastValid = responses[0].getNextUpdate() != null ? responses[0].getNextUpdate() : responses[0].getThisUpdate();
			// 900000 ms is the 15-minute allowance. A thisUpdate 10 minutes ahead passes and one
			// 20 minutes ahead fails. With no nextUpdate, a thisUpdate 20 minutes old fails.
			if (responses[0].getThisUpdate().getTime() > now.getTime() + 900000L || lastValid.getTime() < now.getTime() - 900000L)
				return false;

			JcaContentVerifierProviderBuilder verifierBuilder = new JcaContentVerifierProviderBuilder();
			ContentVerifierProvider issuerVerifier = verifierBuilder.build(issuerCert.getPublicKey());
			try {
				// The issuer's own key is tried first; a failure there is only logged at debug
				// level, and the delegated responders are tried next.
				if (basicResp.isSignatureValid(issuerVerifier))
					return true;
			} catch (Exception e) {
				alderelUtils.logger_debug(logger, e.toString());
			}

			X509CertificateHolder issuerHolder = new JcaX509CertificateHolder(issuerCert);
			// A delegated responder counts only if its issuer name equals the issuer's subject, it
			// is valid now, the issuer key signed it, it carries the OCSP-signing extended key
			// usage, and it signed the response. The first one that passes returns true.
			for (X509CertificateHolder responder : basicResp.getCerts()) {
				try {
					if (!responder.getIssuer().equals(issuerHolder.getSubject()) || !responder.isValidOn(now)
							|| !responder.isSignatureValid(issuerVerifier))
						continue;
					ExtendedKeyUsage eku = ExtendedKeyUsage.fromExtensions(responder.getExtensions());
					if (eku == null || !eku.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning))
						continue;
					if (basicResp.isSignatureValid(verifierBuilder.build(responder)))
						return true;
				} catch (Exception e) {
					alderelUtils.logger_debug(logger, e.toString());
				}
			}
		} catch (Exception e) {
			alderelUtils.logger_error(logger, e.toString());
		}
		return false;
	}

	/**
	 * Returns 0 for good and REVOKED for revoked. UNKNOWN covers an unverified or unsuccessful
	 * answer, an unknown status, or no single responses. OCSP_RES means no answer was fetched, and
	 * INVALID_CERT means the certificate has no responder URL. A malformed extension throws from
	 * getOcspUrl.
	 */
	public static int check(X509Certificate userCert, X509Certificate fatherCert) {
		String url = getOcspUrl(userCert);
		if (url != null) {
			byte[] ocspreqByte = buildOcspRequest(userCert, fatherCert);
			if (ocspreqByte != null) {
				alderelUtils.logger_info(logger, "OCSP_REQ:" + javasafeengine.hex2b64(ocspreqByte));
				byte[] ocspresByte = postOcspRequest(url, ocspreqByte);
				if (ocspresByte != null) {
					alderelUtils.logger_info(logger, "OCSP_RES:" + javasafeengine.hex2b64(ocspresByte));
					OCSPResponse resp = OCSPResponse.getInstance(ocspresByte);
					// The response status is checked before authenticity, so unsuccessful answers
					// are never verified and simply map to UNKNOWN.
					if (resp.getResponseStatus().getValue().longValue() == 0L) {

						if (!isResponseAuthentic(ocspresByte, userCert, fatherCert)) {
							alderelUtils.logger_error(logger, "OCSP response verification failed.");
							return SHCA_ERROR_CODE.K_SHCA_ERROR_CERT_STATUS_UNKNOWN;
						}

						int certStatus = 0;

						// Reads index 0, the same single response whose CertID isResponseAuthentic
						// just matched, so the reported status belongs to the certificate that was
						// asked about.
						BasicOCSPResponse basic = BasicOCSPResponse.getInstance(resp.getResponseBytes().getResponse().getOctets());
						if (basic.getTbsResponseData().getResponses().size() > 0) {
							SingleResponse aSingleResp;
							try {
								aSingleResp = SingleResponse.getInstance(basic.getTbsResponseData().getResponses().getObjectAt(0).toASN1Primitive().getEncoded());
							} catch (IOException e) {
								throw new IllegalStateException(e);
							}
							if (aSingleResp.getCertStatus().getTagNo() == 0) {
								certStatus = 0;
							} else if (aSingleResp.getCertStatus().getTagNo() == 1) {
								// revoked
								certStatus = SHCA_ERROR_CODE.K_SHCA_ERROR_CERT_STATUS_REVOKED;
							} else {
								// unknown status
								certStatus = SHCA_ERROR_CODE.K_SHCA_ERROR_CERT_STATUS_UNKNOWN;
							}
						} else {
							certStatus = SHCA_ERROR_CODE.K_SHCA_ERROR_CERT_STATUS_UNKNOWN;
						}
						return certStatus;
					} else {
						return SHCA_ERROR_CODE.K_SHCA_ERROR_CERT_STATUS_UNKNOWN;
					}
				} else {
					// no response fetched
					return SHCA_ERROR_CODE.K_SHCA_ERROR_OCSP_RES;
				}
			} else {
				// request could not be built
				return -2113667045;
			}
		} else {
			// certificate carries no OCSP URL
			return SHCA_ERROR_CODE.K_SHCA_ERROR_INVALID_CERT;
		}
	}
}
