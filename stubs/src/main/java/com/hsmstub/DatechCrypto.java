/*
 * Stand-in for the Datech HSM JCE provider "DatechCrypto". It offers only the services the code asks
 * of it (vendor names such as "SHA1/RSA", "SM3/ECC", "ECC/ECB/PKCS1Padding" and the standard names the
 * BouncyCastle builders ask for) and hands the cryptography to BouncyCastle's classes.
 * A device key is selected by the SecureRandom "RsaKey"+index / "EccKey"+index passed to
 * KeyPairGenerator.initialize(bits or 7, random); one key pair per index lives as long as the process.
 * SM1 and SSF33 are secret algorithms only the device holds: SM4 takes their place here.
 */
package com.hsmstub;

public final class DatechCrypto extends DeviceProvider {
	public DatechCrypto() {
		super("DatechCrypto", "Stand-in for the Datech HSM JCE provider (BouncyCastle inside; SM4 in place of SM1/SSF33)");
		add("SecureRandom", "DevRandom", RANDOM);
		add("Cipher", "SM1/ECB/PKCS5Padding", SM4_ECB);
		add("Cipher", "SSF33/ECB/PKCS5Padding", SM4_ECB);
		add("Cipher", "RSA/ECB/PKCS1Padding", BC + "asymmetric.rsa.CipherSpi$PKCS1v1_5Padding");
		add("Cipher", "ECC/ECB/PKCS1Padding", DeviceProvider.Sm2Decrypt.class.getName());
		add("KeyPairGenerator", "RSA", DeviceProvider.RsaKeys.class.getName());
		add("KeyPairGenerator", "Ecc", DeviceProvider.Sm2Keys.class.getName());
		addRsaSignatures("SHA1/RSA", "SHA-256/RSA/PKCS#1", "SHA-384/RSA/PKCS#1", "SHA-512/RSA/PKCS#1");
		addEcdsaSignatures();
		addSm2Signature("SM3/ECC");
		addDigests();
	}

	/** The key selectors "RsaKey"+index and "EccKey"+index, registered when first asked for. */
	@Override
	public synchronized Service getService(String type, String algorithm) {
		Service s = super.getService(type, algorithm);
		if (s == null && "SecureRandom".equals(type) && algorithm.matches("(RsaKey|EccKey)\\d+")) {
			add(type, algorithm, RANDOM);
			s = super.getService(type, algorithm);
		}
		return s;
	}
}
