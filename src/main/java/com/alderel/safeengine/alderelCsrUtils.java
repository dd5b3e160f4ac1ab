/*
 * Assembles PKCS#10 certificate requests from Bouncy Castle ASN.1 parts. It builds a
 * CertificationRequestInfo from a subject name and a public key, an AlgorithmIdentifier chosen by
 * OID string or by an integer constant, and a DERBitString signature. No method here computes a
 * signature; the signature bytes arrive as input. makeSM2Pkcs10String chains the SM2 helpers and
 * returns the DER request in Base64. The class holds no state, so its methods can be called on any
 * instance in any order.
 */
package com.alderel.safeengine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.util.encoders.Base64;

public class alderelCsrUtils {

	/**
	 * Pairs the three parts without checking that the signature matches the info or the algorithm.
	 */
	public CertificationRequest makeCertReq(CertificationRequestInfo requestInfo, AlgorithmIdentifier algorithm,
			DERBitString signature) {
		CertificationRequest req = new CertificationRequest(requestInfo,algorithm,signature);
		return req;
	}

	/**
	 * Turns an SM2 signature into the bit string of a request. Exactly 64 bytes are read as raw r
	 * and s, and longer input is taken as an already DER-encoded signature. Shorter input, or
	 * input that fails to parse, yields null after the stack trace is printed.
	 */
	public DERBitString makeSM2CertReqSign(byte[] bData) {
		DERBitString sign = null;
		try {
			ASN1Integer param_r = null;
			ASN1Integer param_s = null;
			if (64 == bData.length) {
				// raw r || s, each 32 bytes
				param_r = new ASN1Integer(new BigInteger(1, alderelUtils.subByte(bData, 0, 32)));
				// Signum 1 reads each half as unsigned, so a half starting with byte 0x80 still
				// gives a positive INTEGER. DER then encodes it with a leading zero byte, making
				// 33 content bytes.
				param_s = new ASN1Integer(new BigInteger(1, alderelUtils.subByte(bData, 32, 32)));
				ASN1Encodable[] sm2_sign = new ASN1Encodable[2];
				sm2_sign[0] = param_r;
				sm2_sign[1] = param_s;
				ASN1Sequence sm2SignAsn1 = new DERSequence(sm2_sign);
				// The bit string content is the DER SEQUENCE { r, s }, with zero unused bits.
				sign = new DERBitString(sm2SignAsn1.getEncoded());
			} else if (bData.length > 64) {
				ASN1Primitive sm2SignAsn1 = null;
				try {
					// Longer input must itself be one complete DER object; the bit string then
					// holds that object's encoding.
					sm2SignAsn1 = ASN1Primitive.fromByteArray(bData);
					sign = new DERBitString(sm2SignAsn1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sign;
	}

	/**
	 * Wraps the signature bytes unchanged, for signatures already in their final form.
	 */
	public DERBitString makeCertReqSign(byte[] bData) {
		DERBitString sign = new DERBitString(bData);
		return sign;
	}

	public AlgorithmIdentifier makeSM2CertReqAlgo() {
		// Fixed OID used as the signature algorithm by makeSM2Pkcs10String, built with parameters
		// absent.
		return makeCertReqAlgo("1.2.156.10197.1.501");
	}

	public AlgorithmIdentifier makeCertReqAlgo() {
		// Uses the same OID as the K_SGD_SHA1_RSA case of makeCertReqAlgo(int).
		return makeCertReqAlgo("1.2.840.113549.1.1.5");
	}

	/**
	 * Maps an algorithm constant from alderelUtils to its signature OID. A value matching none of
	 * the eight branches returns null, so callers must check before building a request.
	 */
	public AlgorithmIdentifier makeCertReqAlgo(int algID) {
		AlgorithmIdentifier oRet = null;
		if (algID == alderelUtils.K_SGD_SHA1_RSA) {
			oRet = makeCertReqAlgo("1.2.840.113549.1.1.5"); /* SHA1WITHRSA */
		} else if (algID == alderelUtils.K_SGD_SHA256_RSA) {
			oRet = makeCertReqAlgo("1.2.840.113549.1.1.11"); /* SHA256WITHRSA */
		} else if (algID == alderelUtils.K_SGD_SHA384_RSA) {
			oRet = makeCertReqAlgo("1.2.840.113549.1.1.12"); /* SHA384WITHRSA */
		} else if (algID == alderelUtils.K_SGD_SHA512_RSA) {
			oRet = makeCertReqAlgo("1.2.840.113549.1.1.13"); /* SHA512WITHRSA */
		} else if (algID == alderelUtils.K_SGD_SHA224_ECDSA) {
			oRet = makeCertReqAlgo("1.2.840.10045.4.3.1"); /* SHA224WithECDSA */
		} else if (algID == alderelUtils.K_SGD_SHA256_ECDSA) {
			oRet = makeCertReqAlgo("1.2.840.10045.4.3.2"); /* SHA256WithECDSA */
		} else if (algID == alderelUtils.K_SGD_SHA384_ECDSA) {
			oRet = makeCertReqAlgo("1.2.840.10045.4.3.3"); /* SHA384WithECDSA */
		} else if (algID == alderelUtils.K_SGD_SHA512_ECDSA) {
			oRet = makeCertReqAlgo("1.2.840.10045.4.3.4"); /* SHA512WithECDSA */
		}
		return oRet;
	}

	public AlgorithmIdentifier makeRSACertReqAlgo() {
		// RSA key algorithm with an explicit NULL parameter. It labels raw key bytes in
		// makeCertReqInfo(X509Name, byte[]), not a signature.
		AlgorithmIdentifier algo = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.113549.1.1.1"),
				DERNull.INSTANCE);
		return algo;
	}

	public AlgorithmIdentifier makeCertReqAlgo(String strAlgo) {
		// The identifier has its parameters absent. A malformed dotted string makes the
		// ASN1ObjectIdentifier constructor throw IllegalArgumentException.
		AlgorithmIdentifier algo = new AlgorithmIdentifier(new ASN1ObjectIdentifier(strAlgo));
		return algo;
	}

	private static X509Name convertName(X500Principal name) {
		try {
			// Converts through the DER encoding of the name, so the attribute order and values of
			// the subject carry over. An IOException becomes IllegalArgumentException.
			return new X509Principal(name.getEncoded());
		} catch (IOException e) {
			throw new IllegalArgumentException("can't convert name");
		}
	}

	public CertificationRequestInfo makeSM2CertReqInfo(X500Principal subject, byte[] bkey) {
		return makeSM2CertReqInfo(convertName(subject), bkey);
	}

	public CertificationRequestInfo makeCertReqInfo(X500Principal subject, PublicKey key) {
		return makeCertReqInfo(convertName(subject), key);
	}

	public CertificationRequestInfo makeSM2CertReqInfo(String dn, byte[] bkey) {
		// X500Principal parses the DN string and throws IllegalArgumentException on malformed
		// input before any request data is built.
		X500Principal subjectName = new X500Principal(dn);
		return makeSM2CertReqInfo(subjectName, bkey);
	}

	public CertificationRequestInfo makeCertReqInfo(X500Principal subject, byte[] bkey) {
		return makeCertReqInfo(convertName(subject), bkey);
	}

	/**
	 * Decodes the first ASN.1 object in bData as request info. An IOException returns null, while
	 * a non-SEQUENCE object fails the cast and propagates ClassCastException.
	 */
	public CertificationRequestInfo makeCertReqInfo(byte[] bData) {
		java.io.ByteArrayInputStream inputStream = new java.io.ByteArrayInputStream(bData);
		ASN1InputStream asn1Stream = new ASN1InputStream(inputStream);
		try {
			return makeCertReqInfo((ASN1Sequence) asn1Stream.readObject());
		} catch (IOException e) {
		}
		return null;
	}
	
	public CertificationRequestInfo makeCertReqInfo(ASN1Sequence aSN1SeqData) {
		return new CertificationRequestInfo(aSN1SeqData);
	}

	public CertificationRequestInfo makeCertReqInfo(X509Name subject, byte[] bPubkey) {
		CertificationRequestInfo reqInfo = null;
		try {
			// The raw bPubkey becomes the subjectPublicKey under the RSA identifier, and
			// attributes are passed as null.
			SubjectPublicKeyInfo pubInfo = new SubjectPublicKeyInfo(makeRSACertReqAlgo(), bPubkey);
			reqInfo = new CertificationRequestInfo(subject, pubInfo, null);
		} catch (Exception e) {
			// Every failure, including a bad key encoding, is rethrown as IllegalArgumentException
			// carrying the cause's text.
			throw new IllegalArgumentException(e.toString() + "&can't encode public key");
		}
		return reqInfo;
	}

	public CertificationRequestInfo makeCertReqInfo(X509Name subject, PublicKey pubkey) {
		CertificationRequestInfo reqInfo = null;
		try {
			// getEncoded of a JCA public key is its X.509 SubjectPublicKeyInfo encoding, so it
			// parses back directly here.
			SubjectPublicKeyInfo pubInfo = SubjectPublicKeyInfo.getInstance(pubkey.getEncoded());
			reqInfo = new CertificationRequestInfo(subject, pubInfo, null);
		} catch (Exception e) {
			throw new IllegalArgumentException(e.toString() + "&can't encode public key");
		}
		return reqInfo;
	}

	public CertificationRequestInfo makeSM2CertReqInfo(X509Name subject, byte[] bPubkey) {
		CertificationRequestInfo reqInfo = null;
		try {
			// Unlike the RSA variant, bPubkey must already be a full DER SubjectPublicKeyInfo, and
			// attributes are an empty set rather than null.
			SubjectPublicKeyInfo pubInfo = SubjectPublicKeyInfo.getInstance(bPubkey);
			reqInfo = new CertificationRequestInfo(subject, pubInfo, new DERSet());
		} catch (Exception e) {
			throw new IllegalArgumentException(e.toString() + "&can't encode public key");
		}
		return reqInfo;
	}
	/**
	 * Runs makeSM2CertReqSign, makeSM2CertReqAlgo and makeCertReq on the given info, then
	 * Base64-encodes the DER request with no PEM header lines. signData follows the length rules
	 * of makeSM2CertReqSign.
	 */
	public String makeSM2Pkcs10String(CertificationRequestInfo reqInfo, byte[] signData) throws IOException {
		String strP10 = null;
		DERBitString sign = makeSM2CertReqSign(signData);
		AlgorithmIdentifier algo = makeSM2CertReqAlgo();
		CertificationRequest req = makeCertReq(reqInfo, algo, sign);
		strP10 = new String(org.bouncycastle.util.encoders.Base64.encode(req.getEncoded()));
		return strP10;
	}
}
