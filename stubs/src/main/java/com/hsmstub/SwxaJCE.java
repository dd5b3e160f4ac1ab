/*
 * Stand-in for the Swxa (Sansec) HSM JCE provider "SwxaJCE". It offers only the services the code asks
 * of it and hands the cryptography to BouncyCastle's classes. Key pairs are selected by initialize(index << 16)
 * and kept one per index for the life of the process, as the device holds them.
 * SM1 and SSF33 are secret algorithms only the device holds: SM4 takes their place here.
 */
package com.hsmstub;

public final class SwxaJCE extends DeviceProvider {
	public SwxaJCE() {
		super("SwxaJCE", "Stand-in for the Swxa HSM JCE provider (BouncyCastle inside; SM4 in place of SM1/SSF33)");
		add("SecureRandom", "RND", RANDOM);
		// Both names map to the same SM4 cipher, so unlike the device they give identical
		// ciphertext.
		add("Cipher", "SM1/ECB/PKCS5Padding", SM4_ECB);
		add("Cipher", "SSF33/ECB/PKCS5Padding", SM4_ECB);
		add("Cipher", "RSA/ECB/PKCS1Padding", BC + "asymmetric.rsa.CipherSpi$PKCS1v1_5Padding");
		add("Cipher", "SM2", DeviceProvider.Sm2Decrypt.class.getName());
		add("KeyPairGenerator", "RSA", DeviceProvider.RsaKeys.class.getName());
		add("KeyPairGenerator", "SM2", DeviceProvider.Sm2Keys.class.getName());
		add("KeyPairGenerator", "ECDSA", DeviceProvider.EcdsaKeys.class.getName());
		addRsaSignatures();
		addEcdsaSignatures();
		addSm2Signature();
		addDigests();
		// content ciphers of the CMS envelopes (AES128-CBC written, DES/3DES/AES-CBC read)
		add("KeyGenerator", "AES", BC + "symmetric.AES$KeyGen", "2.16.840.1.101.3.4.1.2");
		add("Cipher", "AES/CBC/PKCS5Padding", BC + "symmetric.AES$CBC");
		add("Cipher", "DES/CBC/PKCS5Padding", BC + "symmetric.DES$CBC");
		add("Cipher", "DESEDE/CBC/PKCS5Padding", BC + "symmetric.DESede$CBC");
	}
}
