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
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.util.encoders.Base64;

/**
 * 
 * PKCS10请求及签名算法标识生成
 */
@SuppressWarnings("deprecation")
public class alderelCsrUtils {
	
	public CertificationRequest 
	makeCertReq(CertificationRequestInfo info,
			    AlgorithmIdentifier sigAlgId,
			    DERBitString sigBits
			    ) {
		CertificationRequest req = new CertificationRequest(info,
				sigAlgId,
				sigBits);
		return req;
	}
	
	/**
		PKCS10请求签名，SM2用
	 */
	public DERBitString 
	makeSM2CertReqSign(byte[] src) {
		DERBitString bs = null;
		try {
			// 有可能返回的签名 R,S：只有64字节，需要转为 DER 编码
			if (src.length == 64) {
				ASN1Integer r = new ASN1Integer(new BigInteger(1, alderelUtils.subByte(src, 0, 32)));
				ASN1Integer s = new ASN1Integer(new BigInteger(1, alderelUtils.subByte(src, 32, 32)));
				ASN1Encodable v[] = new ASN1Encodable[2];
				v[0] = r;
				v[1] = s;
				ASN1Sequence seq = new DERSequence(v);
				bs = new DERBitString(seq.getEncoded());
			} else if (src.length > 64) {
				try {
					ASN1Primitive as1p = ASN1Primitive.fromByteArray(src);
					bs = new DERBitString(as1p);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bs;
	}

	/**
	 PKCS10请求签名，非SM2算法用
	 */
	public DERBitString
	makeCertReqSign(byte[] src){
		DERBitString bs = new DERBitString(src);
		return bs;
	}

	/**
	 *  生成SM2算法标识符
	 */
	public AlgorithmIdentifier makeSM2CertReqAlgo(){
		//1.2.156.10197.1.501
		//SM3withSM2 sigAlg(OID)
		AlgorithmIdentifier algid = makeCertReqAlgo("1.2.156.10197.1.501");
		return algid;
	}

	/**
		RSA算法标识符
	 */
	public AlgorithmIdentifier makeCertReqAlgo(){
		//1.2.840.113549.1.1.5
		//alg(OID) = SHA1withRSAEncryption
		AlgorithmIdentifier algid = makeCertReqAlgo("1.2.840.113549.1.1.5");
		return algid;
	}

	/**
	生成算法标识符
	 */
	public AlgorithmIdentifier makeCertReqAlgo(int alg){
		AlgorithmIdentifier algid = null;
		// 1.2.840.113549.1.1.5
		// RSAWithSHA1签名
		if(0x00010002 == alg){
			algid = makeCertReqAlgo("1.2.840.113549.1.1.5");
		}
		// 1.2.840.113549.1.1.11
		// RSAWithSHA256签名
		else if(0x00010004 == alg){
			algid = makeCertReqAlgo("1.2.840.113549.1.1.11");
		}
		// 1.2.840.113549.1.1.12
		// RSAWithSHA384签名
		else if(0x00010005 == alg){
			algid = makeCertReqAlgo("1.2.840.113549.1.1.12");
		}
		// 1.2.840.113549.1.1.13
		// RSAWithSHA512签名
		else if(0x00010006 == alg){
			algid = makeCertReqAlgo("1.2.840.113549.1.1.13");
		}
		// 1.2.840.10045.4.3.1
		// ECCAWithSHA1签名
		else if(0x00080002 == alg){
			algid = makeCertReqAlgo("1.2.840.10045.4.3.1");
		}
		// 1.2.840.10045.4.3.2
		// ECCAWithSHA256签名
		else if(0x00080004 == alg){
			algid = makeCertReqAlgo("1.2.840.10045.4.3.2");
		}
		// 1.2.840.10045.4.3.3
		// ECCAWithSHA384签名
		else if(0x00080005 == alg){
			algid = makeCertReqAlgo("1.2.840.10045.4.3.3");
		}
		// 1.2.840.10045.4.3.4
		// ECCAWithSHA512签名
		else if(0x00080006 == alg){
			algid = makeCertReqAlgo("1.2.840.10045.4.3.4");
		}
		return algid;
	}

	/**
		RSA本身算法标识符OID
	 */
	public AlgorithmIdentifier makeRSACertReqAlgo(){
		AlgorithmIdentifier algid = new AlgorithmIdentifier(
				new ASN1ObjectIdentifier("1.2.840.113549.1.1.1"), DERNull.INSTANCE);
		return algid;
	}

	public AlgorithmIdentifier makeCertReqAlgo(String oid){
		AlgorithmIdentifier algid = new AlgorithmIdentifier(
				new ASN1ObjectIdentifier(oid));
		return algid;
	}

	private static X509Name _toX509Name(X500Principal p)
	{
		try
		{
			return new X509Principal(p.getEncoded());
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("can't convert name");
		}
	}

	public CertificationRequestInfo
	makeSM2CertReqInfo(X500Principal subject, byte[]pubkey){
		return makeSM2CertReqInfo(_toX509Name(subject), pubkey);
	}

	public CertificationRequestInfo
	makeCertReqInfo(X500Principal subject, PublicKey pubkey){
		return makeCertReqInfo(_toX509Name(subject), pubkey);
	}

	public CertificationRequestInfo
	makeSM2CertReqInfo(String subject, byte[]pubkey){
		X500Principal X500_subj = new X500Principal(subject);
		return makeSM2CertReqInfo(X500_subj, pubkey);
	}


	public CertificationRequestInfo 
	makeCertReqInfo(X500Principal subject, byte[]pubkey){
		return makeCertReqInfo(_toX509Name(subject), pubkey);
	}

	public CertificationRequestInfo 
	makeCertReqInfo (byte[] reqInfo){
		ByteArrayInputStream bIn = new ByteArrayInputStream(reqInfo);
		ASN1InputStream aIn = new ASN1InputStream(bIn);
		CertificationRequestInfo ret = null;
		try{
			ASN1Sequence sequence = (ASN1Sequence)aIn.readObject();
			ret = this.makeCertReqInfo(sequence);
		}catch(IOException e) {
			
		}
		return ret;
	}

	public CertificationRequestInfo
	makeCertReqInfo (ASN1Sequence sequence){
		return new CertificationRequestInfo(sequence);
	}

	public CertificationRequestInfo 
	makeCertReqInfo(X509Name subject, byte[]pubkey) {
		CertificationRequestInfo certReqInfo = null;
		try {
			SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(
					makeRSACertReqAlgo(),
					pubkey
					);

			certReqInfo = new CertificationRequestInfo(
					subject, 
					info,
					null
					);
		} catch (Exception e) {
			throw new IllegalArgumentException(e.toString() + "&can't encode public key");
		}
		return certReqInfo;
	}

	public CertificationRequestInfo
	makeCertReqInfo(X509Name subject, PublicKey pubKey){
		SubjectPublicKeyInfo info = null;
		CertificationRequestInfo certReqInfo = null;
		try{
			info = SubjectPublicKeyInfo.getInstance(pubKey.getEncoded());

			certReqInfo = new CertificationRequestInfo(
					subject,
					info,
					null
					);
		}catch (Exception e) {
			throw new IllegalArgumentException(e.toString() + "&can't encode public key");
		}
		return certReqInfo;
	}

	public CertificationRequestInfo 
	makeSM2CertReqInfo(X509Name subject, byte[]pubkey) {
		SubjectPublicKeyInfo info = null;
		CertificationRequestInfo certReqInfo = null;
		try {
			info = SubjectPublicKeyInfo.getInstance(pubkey);
			certReqInfo = new CertificationRequestInfo(
					subject, 
					info,
					null
					);
		} catch (Exception e) {
			throw new IllegalArgumentException(e.toString() + "&can't encode public key");
		}
		return certReqInfo;
	}


	public String
	makeSM2Pkcs10String(CertificationRequestInfo reqInfo,
			            byte[]signBuf){
		DERBitString sigRet = makeSM2CertReqSign(signBuf);
		AlgorithmIdentifier algID = makeSM2CertReqAlgo();
		CertificationRequest cr = makeCertReq(reqInfo,algID,sigRet);
		String csrString = new String(Base64.encode(cr.getEncoded()));
		return csrString;
	}
}
