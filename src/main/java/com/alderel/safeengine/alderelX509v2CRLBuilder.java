/*
 * Builds X.509 v2 CRL builders from a JSON description and the issuer's certificate, and
 * reassembles signed CRLs. genX509v2CRLBuilder sets the issuer, update dates, CRL number,
 * authority key identifier and any listed revocations. The ByFullSizeCrl and ByCrlList methods
 * start from that builder and copy in entries from CRL files. getX509CRLFromBuffer parses an
 * encoded CRL, and rebuildX509CRLWithSignData keeps its signed body and algorithm but puts in a
 * new signature value. Failures are printed and reported as null.
 */
package com.alderel.safeengine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.json.JSONArray;
import org.json.JSONObject;

public class alderelX509v2CRLBuilder {

	/**
	 * Pattern for every date string in the JSON: year down to seconds as 14 digits with no
	 * separators.
	 */
	public static final String K_ALDEREL_CRL_DATE_FORMAT = "yyyyMMddHHmmss";
	
	/**
	 * thisUpdateDate, nextUpdateDate and cRLNumber are required. CRLlist is an optional array
	 * whose entries each need certSN, revocationDate and reason.
	 */
	public static final String K_JSON_KEY_thisUpdateDate = "thisUpdateDate";
	public static final String K_JSON_KEY_nextUpdateDate = "nextUpdateDate";
	public static final String K_JSON_KEY_serialnumber = "cRLNumber";
	public static final String K_JSON_KEY_CRLlist = "CRLlist";
	public static final String K_JSON_KEY_certSN = "certSN";
	public static final String K_JSON_KEY_revocationDate = "revocationDate";
	public static final String K_JSON_KEY_reason = "reason";
	
	public static final int K_ALDEREL_THREAD_MAX = 100;
	
	/**
	 * Parses the issuer certificate with javasafeengine and delegates; the cast assumes an X.509
	 * certificate.
	 */
	public static X509v2CRLBuilder genX509v2CRLBuilder(byte[] bIssuerCert, String jsonInfo) {
		X509Certificate caIssuer = (X509Certificate)javasafeengine.getCertificateFromBuffer(bIssuerCert);
		return genX509v2CRLBuilder(caIssuer, jsonInfo);
	}
	
	/**
	 * Any missing key, unparsable date or bad serial string aborts the whole builder and returns
	 * null rather than a partial CRL.
	 */
	public static X509v2CRLBuilder genX509v2CRLBuilder(X509Certificate ca, String jsonInfo) {
		X509v2CRLBuilder v2CrlGen = null;
		try {
			JSONObject inJSON = new JSONObject(jsonInfo);
			Date date4thisUpdate = alderelUtils.genDateFromStringWithFormat(inJSON.getString(K_JSON_KEY_thisUpdateDate), K_ALDEREL_CRL_DATE_FORMAT);
			v2CrlGen = new X509v2CRLBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()), date4thisUpdate);
			// add serial number extension
			ASN1ObjectIdentifier oid_CRLNumber = new ASN1ObjectIdentifier("2.5.29.20"); //CRLNumber
            byte[] bCRLNumber = alderelUtils.ascii2hex(inJSON.getString(K_JSON_KEY_serialnumber));
            // The signum argument 1 keeps the CRL number non-negative: bytes {0x80} from ascii2hex
            // give 128, not -128.
            ASN1Integer val = new ASN1Integer(new BigInteger(1, bCRLNumber));
            v2CrlGen.addExtension(oid_CRLNumber, false, val);
            // add authority key identifier extension
			v2CrlGen.addExtension(
			        Extension.authorityKeyIdentifier,
			        false,
			        new AuthorityKeyIdentifierStructure(ca.getPublicKey()));
			// set next update date
			Date date4nextUpdate = alderelUtils.genDateFromStringWithFormat(inJSON.getString(K_JSON_KEY_nextUpdateDate), K_ALDEREL_CRL_DATE_FORMAT);
			v2CrlGen.setNextUpdate(date4nextUpdate);
			// add revoked certificate item(s)
			if(inJSON.has(K_JSON_KEY_CRLlist)) {
				JSONArray crlLists = inJSON.getJSONArray(K_JSON_KEY_CRLlist);
				for(int i=0; i < crlLists.length(); i++) {
					JSONObject oneElm = crlLists.getJSONObject(i);
					String sRevokeDate = oneElm.getString(K_JSON_KEY_revocationDate);
					byte[] bCertSN = alderelUtils.ascii2hex(oneElm.getString(K_JSON_KEY_certSN));
					// Certificate serials are read unsigned for the same reason. The reason is a
					// numeric reason code, and Bouncy Castle adds no reason extension when it is
					// 0.
					BigInteger bnCertSN = new BigInteger(1, bCertSN);
					v2CrlGen.addCRLEntry(
							bnCertSN, 
							alderelUtils.genDateFromStringWithFormat(sRevokeDate, K_ALDEREL_CRL_DATE_FORMAT), 
							oneElm.getInt(K_JSON_KEY_reason)
							); 
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
			v2CrlGen = null;
		}
		
		return v2CrlGen;
	}
	
	
	/**
	 * Copies every revoked entry of the CRL file at fullSizeCrlPath into the JSON-based builder.
	 * If that builder is null, addCRL throws and the catch also returns null.
	 */
	public static X509v2CRLBuilder genX509v2CRLBuilderByFullSizeCrl(String fullSizeCrlPath, X509Certificate ca, String jsonInfo) {
		X509v2CRLBuilder v2CrlGen = null;
		try {
			v2CrlGen = genX509v2CRLBuilder(ca, jsonInfo);
			try (FileInputStream inCrlSteam = new FileInputStream (fullSizeCrlPath)) {
				X509CRLHolder crlHolder= new X509CRLHolder (inCrlSteam);
				v2CrlGen.addCRL(crlHolder);
			}
		}catch (Exception e) {
			e.printStackTrace();
			v2CrlGen = null;
		}
		return v2CrlGen;
	}
	
	/**
	 * Like genX509v2CRLBuilderByFullSizeCrl but an instance method, reading every regular file
	 * directly inside crlFolderPath. Subfolders are skipped, and a missing folder leaves the
	 * JSON-only builder. One file that is not a readable CRL makes the whole result null.
	 */
	public X509v2CRLBuilder genX509v2CRLBuilderByCrlList(String crlFolderPath, X509Certificate ca, String jsonInfo) {
		X509v2CRLBuilder v2CrlGen = null;
		try {
			v2CrlGen = genX509v2CRLBuilder(ca, jsonInfo);
			File myCrlFolder = new File(crlFolderPath);
			if (myCrlFolder.exists()) {
				File[] files = myCrlFolder.listFiles();
				FileInputStream inCrlSteam = null;
				for (File file2 : files) {
					if (file2.isFile()) {
						inCrlSteam = new FileInputStream (file2.getAbsolutePath());
						try {
							X509CRLHolder crlHolder = new X509CRLHolder(inCrlSteam);
							v2CrlGen.addCRL(crlHolder);
						} finally {
							inCrlSteam.close();
						}
						inCrlSteam = null;
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
			v2CrlGen = null;
		}
		return v2CrlGen;
	}
	
	public static X509CRL getX509CRLFromBuffer (byte[] bCRL) {
		X509CRL oCRL = null;
		try {
			CertificateFactory cf = null;
			ByteArrayInputStream bIn = null;
			
			// Needs the Bouncy Castle provider registered under "BC"; otherwise, as with any parse
			// error, the result is null.
			cf = CertificateFactory.getInstance("X.509", "BC");
			bIn = new ByteArrayInputStream(bCRL);
			oCRL = (X509CRL) cf.generateCRL(bIn);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return oCRL;
	}
	
	/**
	 * Assembles CertificateList {tbsCertList, signatureAlgorithm, signatureValue} from oCRL's
	 * body, its algorithm and the given signature bytes. The signature is not checked against the
	 * body. Returns null on failure.
	 */
	public static byte[] rebuildX509CRLWithSignData(byte[] signData, X509CRL oCRL) {
		byte[] bCRL = null;
		try {
			ASN1Encodable[] asn1CRL = new ASN1Encodable[3];
			ASN1Primitive seq_tbs = ASN1Primitive.fromByteArray(oCRL.getTBSCertList());
			// The AlgorithmIdentifier gets a parameters element only when the CRL has one, so an
			// algorithm without parameters gives a one-element sequence.
			ASN1Encodable[] AlgorithmIdentifier4crl = new ASN1Encodable[oCRL.getSigAlgParams() != null ? 2 : 1];
			AlgorithmIdentifier4crl[0] = new ASN1ObjectIdentifier(oCRL.getSigAlgOID());
			if(oCRL.getSigAlgParams() != null) {
				AlgorithmIdentifier4crl[1] = ASN1Primitive.fromByteArray(oCRL.getSigAlgParams());
			}
			DERSequence seq_alg = new DERSequence(AlgorithmIdentifier4crl);
			// The signature bytes are stored with zero unused bits.
			DERBitString bitString_signdata = new DERBitString(signData);
			asn1CRL[0] = seq_tbs;
			asn1CRL[1] = seq_alg;
			asn1CRL[2] = bitString_signdata;
			bCRL = new DERSequence(asn1CRL).getEncoded();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return bCRL;
	}
}
