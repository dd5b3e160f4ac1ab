package com.alderel.safeengine;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.spec.ECParameterSpec;

public class shcaSM2PrivateKey implements ECPrivateKey  {

	private byte[] b_d = null;
	
	private byte[] b_pub = null;
	
	private BigInteger l_d = null;

	public shcaSM2PrivateKey(BigInteger d){
		l_d = d;
	}
	
	public shcaSM2PrivateKey(byte[] sw_spec){
		try {
			ASN1Sequence sw_specSeq = (ASN1Sequence)ASN1Sequence.fromByteArray(sw_spec);
			if( sw_specSeq.size()>1 ){
				ASN1Integer sm2_D = (ASN1Integer)sw_specSeq.getObjectAt(1);
				l_d = sm2_D.getPositiveValue();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public shcaSM2PrivateKey(byte[] pri_spec,int flg){
		try {
			ASN1Sequence lc_specSeq = (ASN1Sequence)ASN1Sequence.fromByteArray(pri_spec);
			
			if( lc_specSeq.size()>2 ){
				ASN1OctetString sm2_pri = (ASN1OctetString)lc_specSeq.getObjectAt(2);
				byte[] o_sm2 = sm2_pri.getOctets();
				
				ASN1Sequence seq1 = (ASN1Sequence)ASN1Sequence.fromByteArray(o_sm2);
				
				if( seq1.size()>3 ){
				
					ASN1OctetString sm2_pri_hex = (ASN1OctetString)seq1.getObjectAt(1);
					b_d = sm2_pri_hex.getOctets();
					
					ASN1TaggedObject tag  =  (ASN1TaggedObject)seq1.getObjectAt(3);
					ASN1BitString pubASN1 = (ASN1BitString)tag.getObject();
					b_pub = pubASN1.getBytes();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ECParameterSpec getParameters() {
		X9ECParameters x9ECParameters  = GMNamedCurves.getByName("sm2p256v1");
	    ECParameterSpec ecParameterSpec = new ECParameterSpec(x9ECParameters.getCurve(), x9ECParameters.getG(), x9ECParameters.getN()); 
	    
		return ecParameterSpec;
	}

	@Override
	public String getAlgorithm(){
		return "1.2.156.10197.1.301";
	}

	@Override
	public String getFormat() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}

	@Override
	public BigInteger getD() {
		return l_d;
	}
	
	
	public byte[] getD_Bytes() {
		return b_d;
	}
	
	public byte[] getPublicKeyBytes() {
		return b_pub;
	}
	
}
