/*
 * Implements a two-party SM2 scheme in which a client and a server each hold one random share and
 * neither holds the whole private key. Key generation runs in order: UCM_Client_CreateKeyShare,
 * then UCM_Server_CreateKeyShare, then the client checks the result with
 * UCM_Client_VerifyKeyShares. Decryption passes the ciphertext's C1 point from the client (GetT1)
 * to the server (Server_Decrypt) and back to the client (Client_Decrypt). Signing runs
 * CreateSigShareOnDigest, then Server_CreateSigShare, then AssemblySigEncode. Values move between
 * the parties as JSON objects holding base64 strings, keyed by the K_UCM_KEY_* constants.
 */
package com.alderel.safeengine;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.Memoable;
import org.bouncycastle.util.Pack;
import org.json.JSONObject;

public class UCM 
{
	/**
	 * Static, so every instance shares it, and each constructor call replaces the one in use.
	 */
	private static javasafeengine jse 		= null;
	/**
	 * Static SM2 helper, shared by all instances and replaced by each constructor call; it
	 * supplies subByte, Sm2GetZ and the digest preprocessing.
	 */
	private static SM2 						s_sm2		= null;
	/**
	 * JSON keys under which shares, points and signature parts travel between client and server.
	 */
	public final static String K_UCM_KEY_D1 = "d1";
	public final static String K_UCM_KEY_D1_INV = "d1_inv";
	public final static String K_UCM_KEY_D2 = "d2";
	public final static String K_UCM_KEY_D2_INV = "d2_inv";
	public final static String K_UCM_KEY_P1 = "p1";
	public final static String K_UCM_KEY_K1 = "k1";
	public final static String K_UCM_KEY_K2 = "k2";
	public final static String K_UCM_KEY_K3 = "k3";
	public final static String K_UCM_KEY_Q1 = "q1";
	public final static String K_UCM_KEY_Q2 = "Q2";
	public final static String K_UCM_KEY_PUBKEY = "pubKey";
	public final static String K_UCM_KEY_CREDENTIAL = "credential";
	public final static String K_UCM_KEY_R = "r";
	public final static String K_UCM_KEY_S2 = "s2";
	public final static String K_UCM_KEY_S3 = "s3";
	/**
	 * Uncompressed C1 point size: one 0x04 prefix byte plus two 32-byte coordinates.
	 */
	public final static int K_UCM_KEY_C1_LEN = 65;
	/**
	 * C3 is an SM3 hash, so it is 32 bytes long.
	 */
	public final static int K_UCM_KEY_C3_LEN = 32;
	
	/**
	 * The sm2p256v1 parameters; its order n is the modulus for every scalar operation and its base
	 * point G is used throughout.
	 */
	private X9ECParameters  l_x9ECParameters = GMNamedCurves.getByName("sm2p256v1");
	
	public UCM() {
		jse = javasafeengine.getInstance();
		s_sm2 = new SM2();
	}

	/**
	 * SM2 KDF applied in place: each 32-byte block of encData is XORed with SM3(x || y || ct),
	 * where ct is a big-endian 32-bit counter that starts at 1. For a 70-byte encData, blocks with
	 * ct=1,2,3 XOR 32, 32 and 6 bytes. Both encrypting and decrypting use it, because XOR undoes
	 * itself. The digest ends in a reset state, since doFinal resets it.
	 */
	private void kdf(Digest digest, ECPoint p, byte[] encData) 
    {
        int                digestSize = digest.getDigestSize();
        // The same buffer holds the 4-byte counter first and then the digest output, so it must be
        // at least 4 bytes long.
        byte[]             buf = new byte[Math.max(4, digestSize)];
        int                off = 0;
        Memoable           memo = null;
        Memoable           copy = null;

        // When the digest is Memoable, the x || y prefix is hashed only once and the saved state
        // is restored for each block, so the prefix is not hashed again.
        if (digest instanceof Memoable) {
        	addFieldElement(digest, p.getAffineXCoord());
            addFieldElement(digest, p.getAffineYCoord());
            
            memo = (Memoable)digest;
            copy = memo.copy();
        }

        int ct = 0;

        while (off < encData.length) 
        {
            if (memo != null) {
                memo.reset(copy);
            } else {
            	addFieldElement(digest, p.getAffineXCoord());
                addFieldElement(digest, p.getAffineYCoord());
            }

            ++ct;

            Pack.intToBigEndian(ct, buf, 0);
            digest.update(buf, 0, 4);
            digest.doFinal(buf, 0);

            int xorLen = Math.min(digestSize, encData.length - off);
            xor(encData, buf, off, xorLen);
            off += xorLen;
        }
    }
	
	private void xor(byte[] data, byte[] kdfOut,int dOff, int dRemaining)
    {
        for (int i = 0; i != dRemaining; i++)
        {
            data[dOff + i] ^= kdfOut[i];
        }
    }
	
	private void addFieldElement(Digest digest, ECFieldElement v) 
    {
        // Pads each coordinate on the left to the field's byte length, (256+7)/8 = 32 for this
        // curve, so coordinates with leading zero bytes still add exactly 32 bytes to the hash.
        byte[] p = BigIntegers.asUnsignedByteArray((l_x9ECParameters.getCurve().getFieldSize() + 7) / 8, v.toBigInteger());
        digest.update(p, 0, p.length);
    }
	
	//生成范围为[1, limit-1]的随机大整数
	public BigInteger getBigRandom(BigInteger limit)
	{
		// A random number of the same bit length as limit is reduced mod (limit−1), giving
		// 0..limit−2, and then shifted up by one. For limit = n the result is in [1, n−1].
		return new BigInteger(limit.bitLength(), new SecureRandom()).mod(limit.subtract(BigInteger.ONE)).add(BigInteger.ONE);
	}
	
	/**
	 * Builds a point from raw big-endian X and Y bytes, read as unsigned values, on the SM2 curve
	 * from the SM2 class.
	 */
	public ECPoint getPointWithXYBytes(byte[] pkX,byte[] pkY)
	{
		ECPoint oPt = null;
		BigInteger biX= new BigInteger(1,pkX);
		BigInteger biY= new BigInteger(1,pkY);
		ECFieldElement ec_x          = new ECFieldElement.Fp(SM2.ecc_p, biX);
        ECFieldElement ec_y          = new ECFieldElement.Fp(SM2.ecc_p, biY);
        oPt = new ECPoint.Fp(SM2.ecc_curve, ec_x, ec_y, false);
        
        return oPt;
	}
	
	/**
	 * Parses a single encoded buffer, such as the 65-byte 0x04 || X || Y form.
	 */
	public ECPoint getPointWithXYBytes(byte[] pkXY)
	{
		return javasafeengine.genSM2KeyWithBuffer(pkXY);
	}
	
	/**
	 * Builds 0x04 || X || Y, 65 bytes, from the point's X and Y coordinates, each padded on the
	 * left to 32 bytes.
	 */
	public byte[] getBytesWithPoint(ECPoint pt)
	{
		byte[] pkXY = new byte[K_UCM_KEY_C1_LEN];
		byte[] pkX  = BigIntegers.asUnsignedByteArray(32, pt.getXCoord().toBigInteger());
		byte[] pkY  = BigIntegers.asUnsignedByteArray(32, pt.getYCoord().toBigInteger());
		pkXY[0] = 0x04;
		int i = 0;
		int j = 0;
		for(i=0;i<32;i++){
			pkXY[i+1] = pkX[i];
		}
		for(j=0;j<32;j++){
			pkXY[j+1+32] = pkY[j];
		}
		
		return pkXY;
	}
	
	/**
	 * BigInteger.toByteArray adds a leading zero sign byte when a 256-bit value has its top bit
	 * set, which gives 33 bytes. In that case subByte is called with offset 1 and length 32.
	 * Shorter values are returned unpadded, so the result can be under 32 bytes.
	 */
	public byte[] getSM2BytesWithBigInteger(BigInteger bigNum)
	{
		byte[] oRV = null;
		if(bigNum.toByteArray().length > 32){
			oRV = s_sm2.subByte(bigNum.toByteArray(), 1, 32);
		}else{
			oRV = bigNum.toByteArray();
		}
				
		return oRV;
	}
	
	//===============client
	public String UCM_Client_CreateKeyShare()
	{
		BigInteger d1	= null; 
		BigInteger d1_inv= null;
		// The inner loop keeps only d1 values of exactly 256 bits. The client keeps d1 and d1_inv
		// secret and sends P1 = d1⁻¹·G to the server.
		do{
			do{
				d1 = getBigRandom(l_x9ECParameters.getN());
			}while (d1.equals(BigInteger.ZERO) || d1.compareTo(l_x9ECParameters.getN()) >= 0 || d1.bitLength() != 256);
			d1_inv = d1.modInverse(l_x9ECParameters.getN());
			ECPoint p1_pt = null;
			p1_pt = l_x9ECParameters.getG().multiply(d1_inv);
			if (p1_pt.getCurve().equals(l_x9ECParameters.getCurve())) {
				
				JSONObject objJSON = new JSONObject();
				objJSON.put(K_UCM_KEY_D1, javasafeengine.hex2b64(getSM2BytesWithBigInteger(d1)));
				objJSON.put(K_UCM_KEY_D1_INV, javasafeengine.hex2b64(getSM2BytesWithBigInteger(d1_inv)));
				objJSON.put(K_UCM_KEY_P1, javasafeengine.hex2b64(p1_pt.getEncoded(false)));
				
				return objJSON.toString();
			} else {
				System.out.println("hhh");
			}
		}while(true);
	}
	
	//===============server
	public String UCM_Server_CreateKeyShare(String p1_str)
	{
		System.out.println("p1:" + p1_str);
		// b64tohex decodes the base64 text into raw bytes, which are then parsed as an encoded
		// point.
		byte[] p1_bytes = javasafeengine.b64tohex(p1_str);
		ECPoint p1 =  javasafeengine.genSM2KeyWithBuffer(p1_bytes);
		return UCM_Server_CreateKeyShare(p1);
	}

	public String UCM_Server_CreateKeyShare(byte[] p1_bytes)
	{
		ECPoint p1 =  javasafeengine.genSM2KeyWithBuffer(p1_bytes);
		return UCM_Server_CreateKeyShare(p1);
	}
	
	/**
	 * Picks d2 and derives the joint public key Pub = d2⁻¹·P1 − G = (d1·d2)⁻¹·G − G. The matching
	 * private key is d = (d1·d2)⁻¹ − 1, and neither party ever computes it. It also returns
	 * credential = d2⁻¹·G, which the client uses to check Pub.
	 */
	public String UCM_Server_CreateKeyShare(ECPoint p1)
	{
		String oJSON = null;
		BigInteger d2	= null; 
		BigInteger d2_inv= null;
   		ECPoint pt_pub = null;
		do{
			do{
				d2 = getBigRandom(l_x9ECParameters.getN());
			}while (d2.equals(BigInteger.ZERO) || d2.compareTo(l_x9ECParameters.getN()) >= 0 || d2.bitLength() != 256);
			d2_inv = d2.modInverse(l_x9ECParameters.getN());
			pt_pub = p1.multiply(d2_inv);
			pt_pub = pt_pub.subtract(l_x9ECParameters.getG());
			if (pt_pub.getCurve().equals(l_x9ECParameters.getCurve())) {
				// Passes Pub through its uncompressed encoding and back, so the returned point is
				// one built by genSM2KeyWithBuffer, like points decoded elsewhere.
				pt_pub = javasafeengine.genSM2KeyWithBuffer(pt_pub.getEncoded(false));
				break;					
			} else {
				System.out.println("zzz");
			}
		}while(true);
		
		ECPoint pt_credential = null;
		pt_credential = l_x9ECParameters.getG().multiply(d2_inv); 
		
		JSONObject objJSON = new JSONObject();
		objJSON.put(K_UCM_KEY_D2, javasafeengine.hex2b64(getSM2BytesWithBigInteger(d2)));
		objJSON.put(K_UCM_KEY_D2_INV, javasafeengine.hex2b64(getSM2BytesWithBigInteger(d2_inv)));
		objJSON.put(K_UCM_KEY_PUBKEY, javasafeengine.hex2b64(pt_pub.getEncoded(false)));
		objJSON.put(K_UCM_KEY_CREDENTIAL, javasafeengine.hex2b64(pt_credential.getEncoded(false)));
		oJSON = objJSON.toString();
		
		return oJSON;
	}
	
	public String UCM_Server_CreateKeyShareCredential(String s_d2_inv)
	{
		BigInteger d2_inv = new BigInteger(1,javasafeengine.b64tohex(s_d2_inv));
		return UCM_Server_CreateKeyShareCredential(d2_inv);
	}

	/**
	 * Gives the same credential, d2⁻¹·G, as UCM_Server_CreateKeyShare, using only the stored
	 * d2_inv.
	 */
	public String UCM_Server_CreateKeyShareCredential(BigInteger d2_inv)
	{
		ECPoint pt_credential = null;
		pt_credential = l_x9ECParameters.getG().multiply(d2_inv); 
		JSONObject obj = new JSONObject();
		obj.put(K_UCM_KEY_CREDENTIAL, javasafeengine.hex2b64(pt_credential.getEncoded(false)));
		return obj.toString();
	}
	
	//===============client
	public boolean UCM_Client_VerifyKeyShares(String s_d1,
							 String s_pt_pubkey,
							 String s_pt_credential)
	{
		BigInteger d1   = new BigInteger(1,javasafeengine.b64tohex(s_d1));
		ECPoint pt_pubkey = javasafeengine.genSM2KeyWithBuffer(javasafeengine.b64tohex(s_pt_pubkey));
		ECPoint pt_credential = javasafeengine.genSM2KeyWithBuffer(javasafeengine.b64tohex(s_pt_credential));
        return UCM_Client_VerifyKeyShares(d1,pt_pubkey,pt_credential);
	}
	
	public boolean UCM_Client_VerifyKeyShares(BigInteger d1,
											 ECPoint pt_pubkey,
											 ECPoint pt_credential)
	{
        // (Pub + G)·d1 = (d1·d2)⁻¹·G·d1 = d2⁻¹·G, so this matches the credential only when Pub was
        // built from this client's P1.
        return (pt_pubkey.add(l_x9ECParameters.getG()).multiply(d1)).equals(pt_credential); 		
	}
	
	/**
	 * Ordinary SM2 encryption under the joint public key. The result is refused (null) when its
	 * leading C1 point decodes to infinity; otherwise the whole ciphertext is returned as base64.
	 */
	public String UCM_Client_Encrypt(byte[] raw, String pubKey)
	{
		ECPoint p_c1 = null;
		byte[] c1 = new byte[K_UCM_KEY_C1_LEN];
    	BCECPublicKey pub = javasafeengine.genSM2PublicKeyWithGM(javasafeengine.b64tohex(pubKey));
    	byte[] encryptedData = javasafeengine.sm2Encrypt(raw, pub);
    	// Takes the first 65 bytes of the sm2Encrypt output as the uncompressed C1 point.
    	System.arraycopy(encryptedData, 0, c1, 0, K_UCM_KEY_C1_LEN);
    	p_c1 = getPointWithXYBytes(c1);
    	if(p_c1.isInfinity()){
    		return null;
    	}else{
    		return javasafeengine.hex2b64(encryptedData);
    	}
	}
	
	/**
	 * First half of two-party decryption: T1 = d1⁻¹·C1. Only C1 is read from the ciphertext, so
	 * the server is sent only this point.
	 */
	public String UCM_Client_GetT1(
			    String cipherText,
			    String s_d1_inv)
	{
		ECPoint p_c1 = null;
		ECPoint p_t1 = null;
		byte[] b_cipherText = javasafeengine.b64tohex(cipherText);
		byte[] c1 = new byte[K_UCM_KEY_C1_LEN];
		System.arraycopy(b_cipherText, 0, c1, 0, K_UCM_KEY_C1_LEN);
    	p_c1 = getPointWithXYBytes(c1); 
    	BigInteger d1_inv = new BigInteger(1,javasafeengine.b64tohex(s_d1_inv));
    	
		p_t1 = p_c1.multiply(d1_inv); 
		
		return javasafeengine.hex2b64(p_t1.getEncoded(false));
    }

	/**
	 * Last step of decryption. T2 is d2⁻¹·d1⁻¹·C1, so T2 − C1 = ((d1·d2)⁻¹ − 1)·C1 = d·C1, which
	 * is the same point (x2, y2) the encrypter derived. Returns the base64 plaintext, or null when
	 * C3 does not match.
	 */
	public String UCM_Client_Decrypt(
						    String s_t2,
						    String cipherText)
	{
		ECPoint p_c1 = null;
		ECPoint p_t2 = null;
		ECPoint p_t  = null;
		
		SM3Digest sm3 = new SM3Digest();
		
		byte[] b_cipherText = javasafeengine.b64tohex(cipherText);
		byte[] c1 = new byte[K_UCM_KEY_C1_LEN];
		System.arraycopy(b_cipherText, 0, c1, 0, K_UCM_KEY_C1_LEN);
		// Ciphertext layout is C1 || C3 || C2, so C2 starts at byte 97 and takes up the rest. For
		// example, a 113-byte ciphertext gives a 16-byte C2.
		byte[] c2 = new byte[b_cipherText.length - K_UCM_KEY_C1_LEN - K_UCM_KEY_C3_LEN];
		System.arraycopy(b_cipherText, K_UCM_KEY_C1_LEN + K_UCM_KEY_C3_LEN, c2, 0,  c2.length);
		byte[] c3 = new byte[K_UCM_KEY_C3_LEN];
		System.arraycopy(b_cipherText, K_UCM_KEY_C1_LEN, c3, 0,  K_UCM_KEY_C3_LEN);
		
    	p_c1 = getPointWithXYBytes(c1); 
    	p_t2 = getPointWithXYBytes(javasafeengine.b64tohex(s_t2));
    	
		// Normalized so that the affine coordinates read by the KDF and by the C3 check are well
		// defined.
		p_t = p_t2.subtract(p_c1).normalize();
		// Decrypts c2 in place; after this, c2 holds the plaintext.
		kdf(sm3,p_t,c2);
		
		byte[] c3_check = new byte[sm3.getDigestSize()];
		// The C3 check hashes x2 || plaintext || y2. sm3 can be reused here because kdf's final
		// doFinal reset it.
		sm3.update(p_t.getAffineXCoord().getEncoded(), 0, p_t.getAffineXCoord().getEncoded().length); 
		sm3.update(c2, 0, c2.length); 
		sm3.update(p_t.getAffineYCoord().getEncoded(), 0, p_t.getAffineYCoord().getEncoded().length);
		sm3.doFinal(c3_check, 0);
		if(!Arrays.areEqual(c3_check,c3)) 	return null;
		return javasafeengine.hex2b64(c2);
    }

	/**
	 * Second half of decryption: T2 = d2⁻¹·T1. The server never sees C2 or C3.
	 */
	public String UCM_Server_Decrypt(String s_t1, String s_d2_inv)
	{
		ECPoint p_t1 = null;
		ECPoint p_t2 = null;
		
		BigInteger d2_inv = new BigInteger(1,javasafeengine.b64tohex(s_d2_inv));
		
		p_t1 = getPointWithXYBytes(javasafeengine.b64tohex(s_t1));
		p_t2 = p_t1.multiply(d2_inv);
		
		return javasafeengine.hex2b64(p_t2.getEncoded(false));
    }
	

	/**
	 * Client signing nonce share k1, sent as Q1 = k1·G. k1 stays with the client for assembling
	 * the signature.
	 */
	public String UCM_Client_CreateSigShareOnDigest() 
	{
		BigInteger k1   = getBigRandom(l_x9ECParameters.getN());  
		ECPoint Q1 = null;
		Q1 = l_x9ECParameters.getG().multiply(k1); 
		System.out.println("[[Q1]]:" + alderelUtils.hex2ascii(Q1.getEncoded(false)));
		JSONObject obj = new JSONObject();
		obj.put(K_UCM_KEY_K1, 	javasafeengine.hex2b64(getSM2BytesWithBigInteger(k1)));
		obj.put(K_UCM_KEY_Q1, 	javasafeengine.hex2b64(Q1.getEncoded(false)));
		return obj.toString();
	}
	
	public String UCM_Server_CreateSigShare(String dig_str,
											String pt_Q1_str,
										    String d2_str)
	{		
		System.out.println("dig_str:" + dig_str);
		System.out.println("pt_Q1_str:" + pt_Q1_str);
		byte[] dig = javasafeengine.b64tohex(dig_str);
		ECPoint pt_Q1 = javasafeengine.genSM2KeyWithBuffer(javasafeengine.b64tohex(pt_Q1_str));
		BigInteger d2 = new BigInteger(1,javasafeengine.b64tohex(d2_str));
		
		return UCM_Server_CreateSigShare(dig,pt_Q1,d2);
	}
	
	/**
	 * Combined nonce point R = k3·Q1 + k2·G = (k1·k3 + k2)·G, so the effective nonce is k = k1·k3
	 * + k2, and r = (e + x1) mod n as in SM2. The client gets partial values s2 = k3·d2 and s3 =
	 * (r + k2)·d2.
	 */
	public String UCM_Server_CreateSigShare(byte[] dig,
											ECPoint pt_Q1,
										    BigInteger d2)
	{		
		BigInteger k2   = getBigRandom(l_x9ECParameters.getN());  
		BigInteger k3   = getBigRandom(l_x9ECParameters.getN());  
		BigInteger r  = null;
		BigInteger s2 = null;
		BigInteger s3 = null;
		
		// The digest bytes are read as an unsigned integer e. It is expected to be the SM2
		// preprocessed digest (Z then message), as calcPreprocessSm3Digest produces.
		BigInteger e = new BigInteger(1,dig);
		ECPoint Q2 = null;
		Q2 = l_x9ECParameters.getG().multiply(k2);  
		System.out.println("[[Q2]]:" + alderelUtils.hex2ascii(Q2.getEncoded(false)));
		ECPoint pt_o = null;
		pt_o = pt_Q1.multiply(k3); 
		pt_o = pt_o.add(Q2);
		System.out.println("[[pt_o]]:" + alderelUtils.hex2ascii(pt_o.getEncoded(false)));
		// Passes R through its encoding and back, so getXCoord reads an affine x coordinate.
		pt_o = javasafeengine.genSM2KeyWithBuffer(pt_o.getEncoded(false));
		BigInteger x1 = pt_o.getXCoord().toBigInteger();
		r = e.add(x1);
		r = r.mod(l_x9ECParameters.getN());  
		s2 = k3.multiply(d2).mod(l_x9ECParameters.getN());
		s3 = r.add(k2).mod(l_x9ECParameters.getN());
		s3 = s3.multiply(d2).mod(l_x9ECParameters.getN());
		s3 = s3.mod(l_x9ECParameters.getN());

		JSONObject objJSON = new JSONObject();
		objJSON.put(K_UCM_KEY_R, javasafeengine.hex2b64(getSM2BytesWithBigInteger(r)));
		objJSON.put(K_UCM_KEY_S2, javasafeengine.hex2b64(getSM2BytesWithBigInteger(s2)));
		objJSON.put(K_UCM_KEY_S3, javasafeengine.hex2b64(getSM2BytesWithBigInteger(s3)));
		objJSON.put(K_UCM_KEY_K2, javasafeengine.hex2b64(getSM2BytesWithBigInteger(k2)));		
		objJSON.put(K_UCM_KEY_K3, javasafeengine.hex2b64(getSM2BytesWithBigInteger(k3)));
		objJSON.put(K_UCM_KEY_D2, javasafeengine.hex2b64(getSM2BytesWithBigInteger(d2)));
		objJSON.put(K_UCM_KEY_Q2, javasafeengine.hex2b64(Q2.getEncoded(false)));		
		return objJSON.toString();
	}
	
	public byte[] UCM_Client_AssemblySigEncode(String s_d1, 
											   String s_k1, 
											   String s_r, 
											   String s_s2, 
											   String s_s3)
	{
		BigInteger d1 = new BigInteger(1,javasafeengine.b64tohex(s_d1));
		BigInteger k1 = new BigInteger(1,javasafeengine.b64tohex(s_k1));
		BigInteger r  = new BigInteger(1,javasafeengine.b64tohex(s_r));
		BigInteger s2 = new BigInteger(1,javasafeengine.b64tohex(s_s2));
		BigInteger s3 = new BigInteger(1,javasafeengine.b64tohex(s_s3));

		return UCM_Client_AssemblySigEncode(d1,k1,r,s2,s3);
	}
	
	/**
	 * s = d1·k1·s2 + d1·s3 − r = d1·d2·(k + r) − r mod n. Since 1 + d = (d1·d2)⁻¹, this equals the
	 * SM2 formula (1 + d)⁻¹·(k − r·d).
	 */
	public byte[] UCM_Client_AssemblySigEncode(BigInteger d1, 
											   BigInteger k1, 
											   BigInteger r, 
											   BigInteger s2, 
											   BigInteger s3)
	{
		byte[] o_sign = null;   
		BigInteger s_1 = null;
		BigInteger s_2 = null;
		BigInteger s = null;
		s_1 = d1.multiply(k1).mod(l_x9ECParameters.getN());
		s_1 = s_1.multiply(s2).mod(l_x9ECParameters.getN());
		s_2 = d1.multiply(s3).mod(l_x9ECParameters.getN());
		s = s_1.add(s_2).mod(l_x9ECParameters.getN());
		s = s.subtract(r).mod(l_x9ECParameters.getN());
		// A zero s is not a valid SM2 signature, so it yields null, as does a DER encoding
		// failure.
		if(!s.equals(BigInteger.ZERO))
		{
			ASN1Encodable[] sm2_sign = new ASN1Encodable[2];
			System.out.println("[[r]]:" + alderelUtils.hex2ascii(r.toByteArray()));
			System.out.println("[[s]]:" + alderelUtils.hex2ascii(s.toByteArray()));
			sm2_sign[0] = new ASN1Integer(r);
			sm2_sign[1] = new ASN1Integer(s);
			try {
				// DER SEQUENCE { INTEGER r, INTEGER s }, the encoding that
				// verifySignWithSM2PublicKey accepts in test().
				o_sign = new DERSequence(sm2_sign).getEncoded();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return o_sign;
	}
	
	/**
	 * Builds the SM2 Z value from a fixed ID byte string and the public key, then digests Z
	 * followed by msg. The result is the e input for signing.
	 */
	public byte[] calcPreprocessSm3Digest(ECPoint pk,byte[] msg)
	{
		byte[] z = s_sm2.Sm2GetZ("1234567812345678".getBytes(),pk);
		return s_sm2.calcPreprocessSm3Digest(z, msg);
	}

	/**
	 * Runs kdf over fixed coordinates and fixed data. The output stays in a local array and is
	 * discarded.
	 */
	public void temp()
	{
		SM3Digest sm3 = new SM3Digest();

		String xy = "6D503D22AEB44149F8A6BF40C13114BC0158FAD506E4B7ECBEDC1A57B7E421D1C4A998B4B1933295892408D97890B5F5F101F2E1AF294CE63C1EA149961517A4";
		String msgHex = "48656c6c6f20576f726c6421";
		kdf(sm3,getPointWithXYBytes(alderelUtils.ascii2hex(xy)),alderelUtils.ascii2hex(msgHex));
	}
	/**
	 * Full flow: joint key generation and verification, then two-party signing of a message digest
	 * and a check of that signature with ordinary SM2 verification against the joint public key.
	 * Prints whether each step succeeds.
	 */
	public void test()
    {
		String s_pub = null;
		String s_msg = "message digest";
    	String s_jsonWithD1P1 = UCM_Client_CreateKeyShare();
        String s_jsonWithD2PUB = UCM_Server_CreateKeyShare(new JSONObject(s_jsonWithD1P1).getString(K_UCM_KEY_P1));
        String s_jsonWithcredential = UCM_Server_CreateKeyShareCredential(new JSONObject(s_jsonWithD2PUB).getString(K_UCM_KEY_D2_INV));
        boolean isOK = UCM_Client_VerifyKeyShares(new JSONObject(s_jsonWithD1P1).getString(K_UCM_KEY_D1),
        										  new JSONObject(s_jsonWithD2PUB).getString(K_UCM_KEY_PUBKEY),
        										  new JSONObject(s_jsonWithcredential).getString(K_UCM_KEY_CREDENTIAL));
        System.out.println("result:" + isOK);
        s_pub = new JSONObject(s_jsonWithD2PUB).getString(K_UCM_KEY_PUBKEY);
        
        {//签名
        	//sm2 摘要
			ECPoint pt_pub = javasafeengine.genSM2KeyWithBuffer(javasafeengine.b64tohex(s_pub));
			// The digest must use the joint public key, because that is the key the final
			// signature is verified against.
			byte[] dig_bytes = calcPreprocessSm3Digest(pt_pub, s_msg.getBytes());
			System.out.println("dig:" + alderelUtils.hex2ascii(dig_bytes));
	        //计算Q1
	        String s_jsonWithk1Q1 = UCM_Client_CreateSigShareOnDigest();
	        //计算了r,s2,s3
	        String s_jsonWithrs2s3 = UCM_Server_CreateSigShare(javasafeengine.hex2b64(dig_bytes),
	        												   new JSONObject(s_jsonWithk1Q1).getString(K_UCM_KEY_Q1),
	        												   new JSONObject(s_jsonWithD2PUB).getString(K_UCM_KEY_D2));
	        
	        //组装签名数据
	        byte[] bSign = UCM_Client_AssemblySigEncode(new JSONObject(s_jsonWithD1P1).getString(K_UCM_KEY_D1),
	        											new JSONObject(s_jsonWithk1Q1).getString(K_UCM_KEY_K1),
	        											new JSONObject(s_jsonWithrs2s3).getString(K_UCM_KEY_R),
	        											new JSONObject(s_jsonWithrs2s3).getString(K_UCM_KEY_S2),
	        											new JSONObject(s_jsonWithrs2s3).getString(K_UCM_KEY_S3));
	        
	        
	        System.out.println("sm2_sign:" + javasafeengine.hex2b64(bSign));
	        
	        // The printed rv is whatever the engine's SM2 verification returns for the assembled
	        // signature.
	        int rv = javasafeengine.verifySignWithSM2PublicKey(javasafeengine.genSM2PublicKey(javasafeengine.b64tohex(s_pub)), s_msg.getBytes(), bSign);
	        System.out.println("rv1:" + rv);
        }
        
    }
	
	/**
	 * Replays decryption with fixed hex values. The GetT1 and Server_Decrypt results are
	 * discarded; only the fixed T2 feeds the final decryption.
	 */
	public void test_with_data()
    {
		String s_c1 = "040d687d5648b5141aa4f9b096f4da808fa9ea75b19802b388fb4e9bbe2b878980e711590180d76cbe58731b8bf877b81d3dc081e786852eba4cd4419baa6d495c";
		String s_c2 = "cbfe6c48ee41c6b46d7e87d1b9ae5a71";
		String s_c3 = "caacedd442eab9fa32150c30a719d6f04eecc9d16d4ae798e48097d13df2a492";
		String s_t2 = "04b3722a367377ba943f05eff87c0f2da857f831c16fb0c1cdbed588399fcb6e702c7a40f1c5b327872053e3da8ee8552be77e42107785bfd5bf088222db11cab2";
		byte[] b_t2      = alderelUtils.ascii2hex(s_t2);
		
		byte[] c1 = alderelUtils.ascii2hex(s_c1);
		byte[] c2 = alderelUtils.ascii2hex(s_c2);
		byte[] c3 = alderelUtils.ascii2hex(s_c3);
		// Builds the buffer in C1 || C3 || C2 order, the layout UCM_Client_Decrypt slices.
		byte[] cipherData = new byte[c1.length+c2.length+c3.length];
		System.arraycopy(c1, 0, cipherData, 0, c1.length);
    	System.arraycopy(c3, 0, cipherData, c1.length, c3.length);
    	System.arraycopy(c2, 0, cipherData, c1.length+c3.length, c2.length);
		
		String s_d1_inv = "17518a499cc85c1bbf4d9dd76eaac2929893e97e7a98bc8819f1caacf7e722b0";
		byte[] b_d1_inv = alderelUtils.ascii2hex(s_d1_inv);
		
		alderelUtils.ascii2hex(s_c1);
		
		UCM_Client_GetT1(javasafeengine.hex2b64(cipherData), javasafeengine.hex2b64(b_d1_inv));
		 	
		String d2inv = "6b4f52398b381b6279a9f38840ee41d8e1b04275df435c2d26a997e28bf144da";
		byte[] b_d2_inv = alderelUtils.ascii2hex(d2inv);
		
		String t1_ascii = "04de795a3a24069bd5ad0b0ad55c763cec44c57d6523109fc46983f6a50bf49b021f3ba58c5232bdb678936d4d81da841ea16adfc9e0b433ca7bfda4ed7bb368c0";
		byte[] b_t1      = alderelUtils.ascii2hex(t1_ascii);
		UCM_Server_Decrypt(javasafeengine.hex2b64(b_t1),javasafeengine.hex2b64(b_d2_inv));
		
		
		String raw_decrypt = UCM_Client_Decrypt(javasafeengine.hex2b64(b_t2),javasafeengine.hex2b64(cipherData));
		if(null!=raw_decrypt)
		{
			System.out.println(new String(javasafeengine.b64tohex(raw_decrypt)));
		}

    }
	
	
	/**
	 * Round trip through the whole flow: joint key generation, ordinary encryption under the joint
	 * key, then the three decryption steps. Prints the recovered text when the C3 check passes.
	 */
	public void test_pyw()
    {
		String raw = "digest message";
    	String s_jsonWithD1P1 = UCM_Client_CreateKeyShare();
		String s_jsonWithD2PUB = UCM_Server_CreateKeyShare(new JSONObject(s_jsonWithD1P1).getString(K_UCM_KEY_P1));
        String encrypted_Data = UCM_Client_Encrypt(raw.getBytes(), new JSONObject(s_jsonWithD2PUB).getString(K_UCM_KEY_PUBKEY));
        String t1 = UCM_Client_GetT1(encrypted_Data, new JSONObject(s_jsonWithD1P1).getString(K_UCM_KEY_D1_INV));
    	String t2 = UCM_Server_Decrypt(t1,new JSONObject(s_jsonWithD2PUB).getString(K_UCM_KEY_D2_INV));
    	String raw_decrypt = UCM_Client_Decrypt(t2,encrypted_Data);
    	if(null!=raw_decrypt){
    		System.out.println(new String(javasafeengine.b64tohex(raw_decrypt)));
    	}
    }
}
