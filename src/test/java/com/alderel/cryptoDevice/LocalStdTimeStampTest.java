/*
 * Checks the time-stamp responses the local device builds from a request, a TSA certificate, a
 * generation time and a JSON context. The RSA and ECC responses are parsed and validated against
 * their requests with Bouncy Castle. The SM2 response is first checked at the ASN.1 level for its
 * GM content type. assertToken ties each token's serial, policy, time, imprint and TSA name back
 * to TS_CTX, GEN, the hashed DATA and the certificate subject. Further tests cover rejection of an
 * unaccepted digest algorithm or an incomplete context, and alderelUtils.writeBuffer2File writing
 * into a directory that does not exist.
 */
package com.alderel.cryptoDevice;

import static com.alderel.cryptoDevice.LocalStdCertTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alderel.safeengine.alderelTimeStampBuilder;
import com.alderel.safeengine.alderelUtils;
import com.alderel.safeengine.javasafeengine;

/** Time-stamp responses from a time-stamp context. */
public class LocalStdTimeStampTest {

	/**
	 * The context gives the policy OID, the isTSA flag and the serial number in hex; assertToken
	 * expects both the policy and hex "1f2e" back.
	 */
	static final String TS_CTX = "{\"policyAlgName\":\"1.2.156.112570.1.1\",\"isTSA\":1,\"serialNumber\":\"1f2e\"}";
	static final byte[] DATA = "time-stamped content".getBytes();
	/**
	 * GEN ends in 000 milliseconds, so a generation time encoded in whole seconds still decodes to
	 * a Date equal to GEN under the exact equality check.
	 */
	static final Date GEN = new Date(1717171717000L);

	static void assertToken(TimeStampToken tok, byte[] cert, byte[] hash) throws Exception {
		// Bouncy Castle's validate checks the signature with the certificate's key and also
		// rejects a certificate without a critical time-stamping extended key usage, which is why
		// certificates here are made with TSA_STD.
		tok.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(new X509CertificateHolder(cert)));
		assertEquals(new BigInteger("1f2e", 16), tok.getTimeStampInfo().getSerialNumber());
		assertEquals("1.2.156.112570.1.1", tok.getTimeStampInfo().getPolicy().getId());
		assertEquals(GEN, tok.getTimeStampInfo().getGenTime());
		assertArrayEquals(hash, tok.getTimeStampInfo().getMessageImprintDigest());
		// The TSA field is a GeneralName; its name, read as an X500Name, must equal the
		// certificate subject.
		assertEquals(new X509CertificateHolder(cert).getSubject(), org.bouncycastle.asn1.x500.X500Name.getInstance(tok.getTimeStampInfo().getTsa().getName()));
	}

	@Test
	void rsaAndEccResponsesValidateAgainstTheirRequest() throws Exception {
		// SHA-1 gives a 20-byte imprint, the one later checked by assertToken.
		byte[] hash = javasafeengine.digestMessage(DATA, "SHA1");
		for (String alg : new String[] { "RSA", "ECC" }) {
			KeyPair kp = keyPair(alg);
			byte[] cert = selfCert(alg, kp, TSA_STD);
			// The RSA request builder is used for the ECC responder as well, with nonce 42.
			byte[] req = alderelTimeStampBuilder.buildAlderelRsaTimeStampRequest(hash, 42);
			byte[] res = alg.equals("RSA") ? dev().genrateRSAtimeStampResWithDeviceKeyPair(kp, req, cert, GEN, SHA256_RSA, TS_CTX)
					: dev().genrateECCtimeStampResWithDeviceKeyPair(kp, req, cert, GEN, SHA256_ECDSA, TS_CTX);
			TimeStampResponse r = new TimeStampResponse(res);
			// TimeStampResponse.validate throws TSPValidationException if the response does not
			// match the request's imprint, nonce or certificate request.
			r.validate(new TimeStampRequest(req));
			assertEquals(PKIStatus.GRANTED, r.getStatus(), alg);
			assertEquals(BigInteger.valueOf(42), r.getTimeStampToken().getTimeStampInfo().getNonce());
			assertToken(r.getTimeStampToken(), cert, hash);
		}
	}

	@Test
	void sm2ResponseCarriesGmContentType() throws Exception {
		KeyPair kp = keyPair("SM2");
		byte[] cert = selfCert("SM2", kp, TSA_STD);
		byte[] hash = javasafeengine.digestMessage(DATA, "SM3");
		byte[] req = alderelTimeStampBuilder.buildAlderelSm2TimeStampRequest(hash, 7);
		byte[] res = dev().genrateSM2timeStampResWithDeviceKeyPair(kp, req, cert, GEN, TS_CTX);
		// A response is a SEQUENCE of status and token; element 1 is the token ContentInfo, whose
		// first element is its content type.
		ASN1Sequence token = (ASN1Sequence) ((ASN1Sequence) ASN1Sequence.fromByteArray(res)).getObjectAt(1);
		assertEquals(new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2"), token.getObjectAt(0));
		TimeStampResponse r = new TimeStampResponse(res);
		assertEquals(PKIStatus.GRANTED, r.getStatus());
		assertToken(r.getTimeStampToken(), cert, hash);
	}

	@Test
	void unsupportedDigestOrBrokenContextIsARejection() throws Exception {
		KeyPair kp = keyPair("RSA");
		byte[] cert = selfCert("RSA", kp, TSA_STD);
		// This request names a digest OID the responder does not accept, with 32 zero bytes as the
		// imprint.
		byte[] sha3Req = new TimeStampRequestGenerator().generate(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.8"), new byte[32]).getEncoded();
		TimeStampResponse r = new TimeStampResponse(dev().genrateRSAtimeStampResWithDeviceKeyPair(kp, sha3Req, cert, GEN, SHA256_RSA, TS_CTX));
		assertEquals(PKIStatus.REJECTION, r.getStatus());
		// The rejection must give the badAlg failure reason and carry no token.
		assertEquals(PKIFailureInfo.badAlg, r.getFailInfo().intValue());
		assertNull(r.getTimeStampToken());

		// Twenty zero bytes match the SHA-1 length, so only the context, which lacks policy and
		// serial number, can cause this rejection.
		byte[] req = alderelTimeStampBuilder.buildAlderelRsaTimeStampRequest(new byte[20], 1);
		r = new TimeStampResponse(dev().genrateRSAtimeStampResWithDeviceKeyPair(kp, req, cert, GEN, SHA256_RSA, "{\"isTSA\":1}"));
		assertEquals(PKIStatus.REJECTION, r.getStatus());
	}

	@Test
	void loopReportIntoMissingFolderDoesNotThrow(@TempDir Path tmp) {
		// The "missing" directory is never created, so the write has no parent folder.
		Path report = tmp.resolve("missing").resolve("report.txt");
		assertDoesNotThrow(() -> alderelUtils.writeBuffer2File(report.toString(), "time-stamp failed".getBytes()));
		// The failure is absorbed inside writeBuffer2File: no exception reaches the caller and no
		// file appears.
		assertFalse(Files.exists(report));
	}
}
