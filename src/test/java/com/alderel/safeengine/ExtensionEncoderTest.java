/*
 * Checks that each certificate-extension encoder, built once from JSON input, gives byte-identical
 * DER on two successive toASN1Primitive calls, so repeated encoding of the same encoder never
 * drifts.
 */
package com.alderel.safeengine;

import static org.junit.jupiter.api.Assertions.*;

import org.bouncycastle.asn1.ASN1Encodable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The certificate extension encoders (used by the certificate builders). */
class ExtensionEncoderTest {

	@Test
	void encodingTwiceGivesTheSameExtension() throws Exception {
		JSONObject aia = new JSONObject("{\"value\":[{\"oid\":\"1.3.6.1.5.5.7.48.1\",\"val\":\"http://127.0.0.1/ocsp\"}]}");
		JSONArray policies = new JSONArray("[{\"policyIdentifier\":\"2.5.29.32.0\",\"policyQualifiers\":[{\"CPSuri\":\"http://127.0.0.1/cps\"}]}]");
		JSONObject eku = new JSONObject("{\"value\":[\"ServerAuth\"]}");
		JSONObject san = new JSONObject("{\"value\":[{\"type\":\"dnsName\",\"value\":\"a.example\"}]}");
		// The policy array and the access-info object each feed two different encoders, so both
		// encoder families are checked on identical input.
		ASN1Encodable[] encoders = { new PolicyInformationEncoder(policies), new AuthorityInfoAccessEncoder(aia),
				new ASN1Encodable4AuthorityInfoAccess(aia), new ASN1Encodable4CertificatePolicies(policies),
				new ASN1Encodable4ExtendedKeyUsage(eku), new ASN1Encodable4SubjectAlternativeName(san) };
		for (ASN1Encodable e : encoders) {
			byte[] first = e.toASN1Primitive().getEncoded();
			// The simple class name is the failure message, so a mismatch names the encoder whose
			// second encoding differed.
			assertArrayEquals(first, e.toASN1Primitive().getEncoded(), e.getClass().getSimpleName());
		}
	}
}
