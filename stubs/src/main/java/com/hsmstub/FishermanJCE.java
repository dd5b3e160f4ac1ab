/*
 * Stand-in for the Fisherman HSM JCE provider "FishermanJCE" (SealStamp's default provider). It offers only
 * the services the code asks of it and hands the cryptography to BouncyCastle's classes.
 */
package com.hsmstub;

public final class FishermanJCE extends DeviceProvider {
	public FishermanJCE() {
		super("FishermanJCE", "Stand-in for the Fisherman HSM JCE provider (BouncyCastle inside)");
		add("Signature", "SHA1withRSA", BC + "asymmetric.rsa.DigestSignatureSpi$SHA1");
		add("Cipher", "RSA/1/PKCS1PADDING", BC + "asymmetric.rsa.CipherSpi$PKCS1v1_5Padding");
		add("Cipher", "RSA/2/PKCS1PADDING", BC + "asymmetric.rsa.CipherSpi$PKCS1v1_5Padding");
		add("SecureRandom", "TrueRandom", RANDOM);
	}
}
