/*
 * Stand-in shared by the three HSM JCE provider stand-ins (SwxaJCE, DatechCrypto, FishermanJCE):
 * a device keeps one key pair per key index for the life of the process, decrypts SM2 ciphertexts
 * in the GM/T 0009 ASN.1 form, and hands every algorithm to BouncyCastle's classes.
 */
package com.hsmstub;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;

/**
 * Each subclass constructor registers services through add and the add helpers, naming
 * BouncyCastle SPI classes as strings that the JCA loads only when the service is first requested.
 * The key pair generators share the static KEYS map, keyed by generator class name plus selector,
 * so every generateKeyPair call for the same index returns the same pair, even from another
 * generator instance or provider. Sm2Decrypt buffers all input until doFinal, rebuilds C1‖C2‖C3
 * from the ASN.1 fields, decrypts with BouncyCastle's SM2Engine, and clears the buffer even when
 * decryption fails.
 */
public abstract class DeviceProvider extends Provider {
	static final String BC = "org.bouncycastle.jcajce.provider.";
	static final String RANDOM = BC + "drbg.DRBG$Default";
	/** SM1 and SSF33 are secret algorithms held only by the devices: SM4 (ECB, PKCS#5 padding) takes their place. */
	static final String SM4_ECB = BC + "symmetric.SM4$ECB";

	protected DeviceProvider(String name, String info) {
		super(name, "1.0", info);
	}

	void add(String type, String alg, String className, String... aliases) {
		putService(new Service(this, type, alg, className, aliases.length == 0 ? null : Arrays.asList(aliases), null));
	}

	void addDigests() {
		add("MessageDigest", "SHA-1", BC + "digest.SHA1$Digest", "SHA1", "1.3.14.3.2.26");
		add("MessageDigest", "SHA-224", BC + "digest.SHA224$Digest", "SHA224", "2.16.840.1.101.3.4.2.4");
		add("MessageDigest", "SHA-256", BC + "digest.SHA256$Digest", "SHA256", "2.16.840.1.101.3.4.2.1");
		add("MessageDigest", "SHA-384", BC + "digest.SHA384$Digest", "SHA384", "2.16.840.1.101.3.4.2.2");
		add("MessageDigest", "SHA-512", BC + "digest.SHA512$Digest", "SHA512", "2.16.840.1.101.3.4.2.3");
		add("MessageDigest", "SM3", BC + "digest.SM3$Digest", "1.2.156.10197.1.401");
	}

	/** SHA1/256/384/512 with RSA by name and OID; vendor names (DatechCrypto) are further aliases, in that order. */
	void addRsaSignatures(String... vendorNames) {
		String s = BC + "asymmetric.rsa.DigestSignatureSpi$";
		String[] names = { "SHA1", "SHA256", "SHA384", "SHA512" };
		String[] oids = { "1.2.840.113549.1.1.5", "1.2.840.113549.1.1.11", "1.2.840.113549.1.1.12", "1.2.840.113549.1.1.13" };
		for (int i = 0; i < 4; i++) {
			if (vendorNames.length == 0) {
				add("Signature", names[i] + "WithRSA", s + names[i], oids[i]);
			} else {
				add("Signature", names[i] + "WithRSA", s + names[i], oids[i], vendorNames[i]);
			}
		}
	}

	/** SM3 with SM2 under its name, its OID (which the BC content signer builders ask for) and any vendor name. */
	void addSm2Signature(String... vendorNames) {
		String[] aliases = Arrays.copyOf(new String[] { "1.2.156.10197.1.501" }, 1 + vendorNames.length);
		System.arraycopy(vendorNames, 0, aliases, 1, vendorNames.length);
		add("Signature", "SM3withSM2", BC + "asymmetric.ec.GMSignatureSpi$sm3WithSM2", aliases);
	}

	void addEcdsaSignatures() {
		String s = BC + "asymmetric.ec.SignatureSpi$";
		add("Signature", "SHA224WITHECDSA", s + "ecDSA224", "1.2.840.10045.4.3.1");
		add("Signature", "SHA256WITHECDSA", s + "ecDSA256", "1.2.840.10045.4.3.2");
		add("Signature", "SHA384WITHECDSA", s + "ecDSA384", "1.2.840.10045.4.3.3");
		add("Signature", "SHA512WITHECDSA", s + "ecDSA512", "1.2.840.10045.4.3.4");
	}

	/** One key pair per (generator, key selector) for the life of the process, as a device holds it. */
	static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<String, KeyPair>();

	/**
	 * Key pair generator of a device: the key index comes either as initialize(index << 16) (SwxaJCE)
	 * or in the name of the SecureRandom passed to initialize(bits, random), "RsaKey"+index / "EccKey"+index (DatechCrypto).
	 */
	public abstract static class IndexedKeyPairGenerator extends java.security.KeyPairGeneratorSpi {
		private String selector = "index0";
		private int bits = 2048;

		abstract KeyPairGenerator create(int bits) throws Exception;

		public void initialize(int keysize, SecureRandom random) {
			String name = random == null ? "" : random.getAlgorithm();
			if (name.matches("(RsaKey|EccKey)\\d+")) {
				selector = name;
				bits = keysize;
			} else {
				selector = "index" + (keysize >>> 16);
			}
		}

		public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			throw new InvalidAlgorithmParameterException("device keys are selected by index");
		}

		public KeyPair generateKeyPair() {
			return KEYS.computeIfAbsent(getClass().getName() + "/" + selector, k -> {
				try {
					return create(bits).generateKeyPair();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
		}
	}

	public static class RsaKeys extends IndexedKeyPairGenerator {
		KeyPairGenerator create(int bits) {
			KeyPairGenerator g = new org.bouncycastle.jcajce.provider.asymmetric.rsa.KeyPairGeneratorSpi();
			g.initialize(bits);
			return g;
		}
	}

	public static class Sm2Keys extends IndexedKeyPairGenerator {
		KeyPairGenerator create(int bits) throws Exception {
			KeyPairGenerator g = new org.bouncycastle.jcajce.provider.asymmetric.ec.KeyPairGeneratorSpi.EC();
			g.initialize(new ECGenParameterSpec("sm2p256v1"));
			return g;
		}
	}

	public static class EcdsaKeys extends IndexedKeyPairGenerator {
		KeyPairGenerator create(int bits) throws Exception {
			KeyPairGenerator g = new org.bouncycastle.jcajce.provider.asymmetric.ec.KeyPairGeneratorSpi.ECDSA();
			g.initialize(new ECGenParameterSpec("prime256v1"));
			return g;
		}
	}

	/** SM2 decryption with the device key; the ciphertext is SEQUENCE { x, y, hash, cipher } (GM/T 0009). */
	public static class Sm2Decrypt extends CipherSpi {
		private ECPrivateKeyParameters key;
		private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

		protected void engineSetMode(String mode) {
		}

		protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		}

		protected int engineGetBlockSize() {
			return 0;
		}

		protected int engineGetOutputSize(int inputLen) {
			return buf.size() + inputLen;
		}

		protected byte[] engineGetIV() {
			return null;
		}

		protected AlgorithmParameters engineGetParameters() {
			return null;
		}

		protected void engineInit(int opmode, Key k, SecureRandom random) throws InvalidKeyException {
			if (opmode != javax.crypto.Cipher.DECRYPT_MODE || !(k instanceof PrivateKey)) {
				throw new InvalidKeyException("the device decrypts with its SM2 private key only");
			}
			key = (ECPrivateKeyParameters) ECUtil.generatePrivateKeyParameter((PrivateKey) k);
			buf.reset();
		}

		protected void engineInit(int opmode, Key k, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
			engineInit(opmode, k, random);
		}

		protected void engineInit(int opmode, Key k, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
			engineInit(opmode, k, random);
		}

		protected byte[] engineUpdate(byte[] in, int off, int len) {
			buf.write(in, off, len);
			return new byte[0];
		}

		protected int engineUpdate(byte[] in, int off, int len, byte[] out, int outOff) {
			buf.write(in, off, len);
			return 0;
		}

		protected byte[] engineDoFinal(byte[] in, int off, int len) throws BadPaddingException {
			if (in != null) {
				buf.write(in, off, len);
			}
			try {
				ASN1Sequence seq = ASN1Sequence.getInstance(buf.toByteArray());
				BigInteger x = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
				BigInteger y = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
				byte[] hash = ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets();
				byte[] c = ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets();
				byte[] c1 = key.getParameters().getCurve().createPoint(x, y).getEncoded(false);
				byte[] c1c2c3 = org.bouncycastle.util.Arrays.concatenate(c1, c, hash);
				SM2Engine engine = new SM2Engine();
				engine.init(false, key);
				return engine.processBlock(c1c2c3, 0, c1c2c3.length);
			} catch (Exception e) {
				throw new BadPaddingException(e.toString());
			} finally {
				buf.reset();
			}
		}

		protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int outOff) throws BadPaddingException {
			byte[] r = engineDoFinal(in, off, len);
			System.arraycopy(r, 0, out, outOff, r.length);
			return r.length;
		}
	}
}
