package com.alderel.safeengine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class UcmTest {

    private static final X9ECParameters SM2P = GMNamedCurves.getByName("sm2p256v1");

    private final UCM ucm = new UCM();
    private final JSONObject client = new JSONObject(ucm.UCM_Client_CreateKeyShare());
    private final JSONObject server = new JSONObject(ucm.UCM_Server_CreateKeyShare(client.getString(UCM.K_UCM_KEY_P1)));

    private static BigInteger num(JSONObject o, String k) {
        return new BigInteger(1, javasafeengine.b64tohex(o.getString(k)));
    }

    private String decrypt(String cipher, String d2Inv) {
        String t1 = ucm.UCM_Client_GetT1(cipher, client.getString(UCM.K_UCM_KEY_D1_INV));
        String t2 = ucm.UCM_Server_Decrypt(t1, d2Inv);
        return ucm.UCM_Client_Decrypt(t2, cipher);
    }

    @Test
    void keyShareGivesJointKeyAndVerifies() {
        String pub = server.getString(UCM.K_UCM_KEY_PUBKEY);
        assertTrue(ucm.UCM_Client_VerifyKeyShares(client.getString(UCM.K_UCM_KEY_D1), pub,
                server.getString(UCM.K_UCM_KEY_CREDENTIAL)));
        String cred = new JSONObject(ucm.UCM_Server_CreateKeyShareCredential(server.getString(UCM.K_UCM_KEY_D2_INV)))
                .getString(UCM.K_UCM_KEY_CREDENTIAL);
        assertEquals(server.getString(UCM.K_UCM_KEY_CREDENTIAL), cred);
        // joint key: (1+d)^-1 = d1*d2 mod n, P = d*G
        BigInteger n = SM2P.getN();
        BigInteger d = num(client, UCM.K_UCM_KEY_D1).multiply(num(server, UCM.K_UCM_KEY_D2)).modInverse(n)
                .subtract(BigInteger.ONE).mod(n);
        assertArrayEquals(SM2P.getG().multiply(d).normalize().getEncoded(false), javasafeengine.b64tohex(pub));
    }

    @Test
    void coSignatureVerifiesWithJointPublicKey() {
        byte[] pub = javasafeengine.b64tohex(server.getString(UCM.K_UCM_KEY_PUBKEY));
        byte[] msg = "message digest".getBytes();
        byte[] dig = ucm.calcPreprocessSm3Digest(javasafeengine.genSM2KeyWithBuffer(pub), msg);
        JSONObject k1q1 = new JSONObject(ucm.UCM_Client_CreateSigShareOnDigest());
        JSONObject rs = new JSONObject(ucm.UCM_Server_CreateSigShare(javasafeengine.hex2b64(dig),
                k1q1.getString(UCM.K_UCM_KEY_Q1), server.getString(UCM.K_UCM_KEY_D2)));
        byte[] sig = ucm.UCM_Client_AssemblySigEncode(client.getString(UCM.K_UCM_KEY_D1),
                k1q1.getString(UCM.K_UCM_KEY_K1), rs.getString(UCM.K_UCM_KEY_R),
                rs.getString(UCM.K_UCM_KEY_S2), rs.getString(UCM.K_UCM_KEY_S3));
        assertEquals(0, javasafeengine.verifySignWithSM2PublicKey(pub, msg, sig));
        // another message, or a share from another client key, does not verify
        assertEquals(-1, javasafeengine.verifySignWithSM2PublicKey(pub, "message digesT".getBytes(), sig));
        String otherD1 = new JSONObject(ucm.UCM_Client_CreateKeyShare()).getString(UCM.K_UCM_KEY_D1);
        byte[] bad = ucm.UCM_Client_AssemblySigEncode(otherD1, k1q1.getString(UCM.K_UCM_KEY_K1),
                rs.getString(UCM.K_UCM_KEY_R), rs.getString(UCM.K_UCM_KEY_S2), rs.getString(UCM.K_UCM_KEY_S3));
        assertEquals(-1, javasafeengine.verifySignWithSM2PublicKey(pub, msg, bad));
    }

    @Test
    void coDecryptionGivesPlaintextBackShortAndLong() {
        String pub = server.getString(UCM.K_UCM_KEY_PUBKEY);
        String d2Inv = server.getString(UCM.K_UCM_KEY_D2_INV);
        for (int len : new int[] {14, 32, 33, 100, 1000}) {
            byte[] raw = new byte[len];
            for (int i = 0; i < len; i++) raw[i] = (byte) (i * 7 + len);
            String cipher = ucm.UCM_Client_Encrypt(raw, pub);
            assertArrayEquals(raw, javasafeengine.b64tohex(decrypt(cipher, d2Inv)), "length " + len);
        }
    }

    @Test
    void coDecryptionRejectsWrongShareOrTamperedCipher() {
        String pub = server.getString(UCM.K_UCM_KEY_PUBKEY);
        String cipher = ucm.UCM_Client_Encrypt(new byte[50], pub);
        String otherD2Inv = new JSONObject(ucm.UCM_Server_CreateKeyShare(client.getString(UCM.K_UCM_KEY_P1)))
                .getString(UCM.K_UCM_KEY_D2_INV);
        assertNull(decrypt(cipher, otherD2Inv));
        byte[] c = javasafeengine.b64tohex(cipher);
        c[c.length - 1] ^= 1;
        assertNull(decrypt(javasafeengine.hex2b64(c), server.getString(UCM.K_UCM_KEY_D2_INV)));
        // a forged credential fails the client's share check
        ECPoint forged = SM2P.getG().multiply(BigInteger.TEN);
        assertFalse(ucm.UCM_Client_VerifyKeyShares(client.getString(UCM.K_UCM_KEY_D1), pub,
                javasafeengine.hex2b64(forged.getEncoded(false))));
    }

    @Test
    void privateSharesAndNoncesAreNotPrinted() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        JSONObject c, s, rs;
        try {
            System.setOut(new PrintStream(printed));
            c = new JSONObject(ucm.UCM_Client_CreateKeyShare());
            s = new JSONObject(ucm.UCM_Server_CreateKeyShare(c.getString(UCM.K_UCM_KEY_P1)));
            JSONObject k1q1 = new JSONObject(ucm.UCM_Client_CreateSigShareOnDigest());
            rs = new JSONObject(ucm.UCM_Server_CreateSigShare(javasafeengine.hex2b64(new byte[32]),
                    k1q1.getString(UCM.K_UCM_KEY_Q1), s.getString(UCM.K_UCM_KEY_D2)));
        } finally {
            System.setOut(out);
        }
        for (String secret : new String[] { c.getString(UCM.K_UCM_KEY_D1), c.getString(UCM.K_UCM_KEY_D1_INV),
                s.getString(UCM.K_UCM_KEY_D2), s.getString(UCM.K_UCM_KEY_D2_INV), rs.getString(UCM.K_UCM_KEY_K2),
                rs.getString(UCM.K_UCM_KEY_K3) })
            assertFalse(printed.toString().contains(secret), secret);
    }
}
