package com.alderel.safeengine;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECPoint;

public class shcaSM2PublicKey implements ECPublicKey  {

	private byte[] sm2Asn1Pubkey = null;
	
	public shcaSM2PublicKey(byte[] bSM2Asn1Pubkey){
		sm2Asn1Pubkey = bSM2Asn1Pubkey;
	}
	
	public shcaSM2PublicKey(byte[] bSM2Asn1Pubkey,int stdID){
		try {
			ASN1Sequence sw_specSeq = (ASN1Sequence)ASN1Sequence.fromByteArray(bSM2Asn1Pubkey);
			if( sw_specSeq.size()>1 ){
				ASN1BitString sm2_Q = (ASN1BitString)sw_specSeq.getObjectAt(1);
				byte[] l_pubkey = sm2_Q.getBytes();
				sm2Asn1Pubkey = alderelUtils.toAsn1EncodeWithSM2Pubkey(l_pubkey);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ECParameterSpec getParameters() {
		return null;
	}

	@Override
	public String getAlgorithm() {
		return null;
	}

	@Override
	public String getFormat() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return sm2Asn1Pubkey;
	}

	@Override
	public ECPoint getQ() {
		return null;
	}

	public PublicKey getSM2PublicKey(){
		KeyFactory kf = null;
		PublicKey pubKey = null;
		try {
			kf = KeyFactory.getInstance("EC","BC");
			pubKey = kf.generatePublic(new X509EncodedKeySpec( sm2Asn1Pubkey ));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pubKey;
	}
	
}
