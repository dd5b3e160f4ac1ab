/*
 * Computes the 32-byte SM3 hash on top of Bouncy Castle's GeneralDigest, which buffers input bytes
 * and hands each full 4-byte word to processWord. Words collect in messageBlock until 16 fill a
 * 512-bit block, which processBlock expands and compresses into the eight state words. doFinal
 * lets the base class pad the message, which calls processLength to place the bit length, then
 * writes the state out and resets, so one instance can hash message after message.
 */
package com.alderel.safeengine;

import org.bouncycastle.crypto.digests.GeneralDigest;
import org.bouncycastle.crypto.util.Pack;
import org.bouncycastle.util.Memoable;

public class SM3Digest extends GeneralDigest {

    private int stateA, stateB, stateC, stateD, stateE, stateF, stateG, stateH;

    /**
     * Only the first 16 slots hold message words, and padding relies on unwritten slots being
     * zero, which reset and processBlock keep true.
     */
    private int[] messageBlock = new int[64];
    private int blockOffset = 0;

    public SM3Digest() {
        reset();
    }

    public SM3Digest(SM3Digest digest) {
        super(digest);
        stateA = digest.stateA;
        stateB = digest.stateB;
        stateC = digest.stateC;
        stateD = digest.stateD;
        stateE = digest.stateE;
        stateF = digest.stateF;
        stateG = digest.stateG;
        stateH = digest.stateH;
        System.arraycopy(digest.messageBlock, 0, messageBlock, 0,
                digest.messageBlock.length);
        this.blockOffset = digest.blockOffset;
    }

    @Override
    public void reset(Memoable other) {
        // Throws ClassCastException if other is not an SM3Digest; copyIn also copies the base
        // class's byte buffer and count.
        SM3Digest d = (SM3Digest) other;
        super.copyIn(d);
        stateA = d.stateA;
        stateB = d.stateB;
        stateC = d.stateC;
        stateD = d.stateD;
        stateE = d.stateE;
        stateF = d.stateF;
        stateG = d.stateG;
        stateH = d.stateH;
        System.arraycopy(d.messageBlock, 0, messageBlock, 0, d.messageBlock.length);
        blockOffset = d.blockOffset;
    }

    @Override
    public String getAlgorithmName() {
        return "SM3";
    }

    @Override
    public int getDigestSize() {// SM3的摘要长度为256bit
        return 32;
    }

    @Override
    protected void processWord(byte[] in, int offset) {
        // Packs big-endian; the first byte needs no mask because shifting left by 24 drops its
        // sign-extension bits.
        messageBlock[blockOffset] = (((in[offset] << 24)) | ((in[++offset] & 0xff) << 16)
                | ((in[++offset] & 0xff) << 8) | (in[++offset] & 0xff));

        blockOffset++;
        if (blockOffset == 16) {
            processBlock();
        }
    }

    @Override
    protected void processLength(long bitLength) {
        // Words 14 and 15 are reserved for the length, so if 15 words are already filled this
        // block is compressed first and the length goes into a fresh zeroed block.
        if (blockOffset > 14) {
            processBlock();
        }

        messageBlock[14] = (int) (bitLength >>> 32);
        messageBlock[15] = (int) (bitLength);
    }

    @Override
    public int doFinal(byte[] out, int outOff) {
        finish();
        // out needs 32 bytes free from outOff; each state word is written big-endian, A first.
        Pack.intToBigEndian(stateA,out,outOff);
        Pack.intToBigEndian(stateB,out,outOff+4);
        Pack.intToBigEndian(stateC,out,outOff+8);
        Pack.intToBigEndian(stateD,out,outOff+12);
        Pack.intToBigEndian(stateE,out,outOff+16);
        Pack.intToBigEndian(stateF,out,outOff+20);
        Pack.intToBigEndian(stateG,out,outOff+24);
        Pack.intToBigEndian(stateH,out,outOff+28);
        reset();
        return 32;
    }

    // Initialize
    @Override
    public void reset() {
        super.reset();
        // SM3's fixed initial value; super.reset() above clears the base class's byte buffer and
        // byte count.
        stateA = 0x7380166f;
        stateB = 0x4914b2b9;
        stateC = 0x172442d7;
        stateD = 0xda8a0600;
        stateE = 0xa96f30bc;
        stateF = 0x163138aa;
        stateG = 0xe38dee4d;
        stateH = 0xb0fb0e4e;

        blockOffset = 0;
        for (int i = 0; i != messageBlock.length; i++) {
            messageBlock[i] = 0;
        }
    }

    // expanded message words W and W'
    private int[] expandedWords = new int[68];
    private int[] xoredWords = new int[64];

    //work with one message block at a time, 512bit
    protected void processBlock() {
    	int A,B,C,D,E,F,G,H;
        /*
         * Message Expansion
         */
        // 1. words 0-15
        for (int t = 0; t < 16; t++){
            expandedWords[t] = messageBlock[t];
        }

        // 2. words 16 - 67
        for (int t = 16; t <= 67; t++) {
            // Each new word mixes five earlier ones, so W needs 68 entries to feed xoredWords
            // below.
            expandedWords[t] = P1( expandedWords[t - 16] ^ expandedWords[t - 9] ^ rotateLeft(expandedWords[t - 3],15) )
                    ^ rotateLeft(expandedWords[t - 13],7)
                    ^ expandedWords[t - 6];
        }



        // 3. words 0 - 63
        for (int t = 0; t <= 63; t++) {
            // t + 4 reaches 67 at t = 63, the last entry of expandedWords.
            xoredWords[t] = expandedWords[t] ^ expandedWords[t + 4];
        }

        /*
         * Message Compression
         */
         A = stateA;
         B = stateB;
         C = stateC;
         D = stateD;
         E = stateE;
         F = stateF;
         G = stateG;
         H = stateH;
        int ss1,ss2,tt1,tt2,k;
        k=0x79cc4519;
        for (int j = 0; j < 64; j++) {
            // SS1 ← ((A ↪12) + E + (T (j) ↪j )) ↪ 7
            // SS2 ← SS1 ⊕ (A ↪12)
            // TT1 ← FF(A,B,C) + D + SS2 + W'(j)
            // TT2 ← GG(E,F,G) + H + SS1 + W(j)
            // D ← C
            // C ← B ↪ 9
            // B ← A
            // A ← TT1
            // H ← G
            // G ← F ↪ 19
            // F ← E
            // E ← P0 (TT2)
            if (j >= 16){
                // The round constant switches once at round 16; k is set back to its first value
                // each time processBlock runs.
                k = 0x7a879d8a;
            }
            // Rotating by j up to 63 works because Java uses only the low five bits of a shift
            // count: rotateLeft(k, 40) rotates by 8, and rotateLeft(k, 0) returns k unchanged.
            ss1 = rotateLeft(  rotateLeft(A , 12) + E + rotateLeft(k , j) , 7 );
            ss2 = ss1 ^ rotateLeft(A , 12);
            tt1 = FF(A,B,C,j) + D + ss2 + this.xoredWords[j];
            tt2 = GG(E,F,G,j) + H + ss1 + this.expandedWords[j];
            D = C;
            C = rotateLeft( B , 9);
            B = A;
            A = tt1;
            H = G;
            G = rotateLeft( F , 19);
            F = E;
            E = P0(tt2);
        }

        // The new chaining value is the XOR of the old one with the compressed words, not their
        // sum.
        stateA ^= A;
        stateB ^= B;
        stateC ^= C;
        stateD ^= D;
        stateE ^= E;
        stateF ^= F;
        stateG ^= G;
        stateH ^= H;

        // reset the offset and clean out the message block array
        blockOffset = 0;
        // Clearing is required so that zero padding in the final block comes from these slots
        // rather than from words left over from the previous block.
        for (int i = 0; i < 16; i++) {
            messageBlock[i] = 0;
        }
    }

    // f(j,X,Y,Z)
    private int FF(int X, int Y, int Z, int j) {
        // Rounds 0-15 use plain XOR; later rounds take the majority of the three bits.
        if (j <= 15) {
            // f = X ⊕ Y ⊕ Z
            return X ^ Y ^ Z;
        } else {
            // (X ∧ Y) ∨ (X ∧ Z) ∨ (Y ∧ Z)
            return (X & Y) | (X & Z) | (Y & Z);
        }
    }

    // g(j,X,Y,Z)
    private int GG(int X, int Y, int Z, int j) {
        // Later rounds pick Y's bit where X is 1 and Z's bit where X is 0.
        if (j <= 15) {
            return X ^ Y ^ Z;
        } else {
            // (X ∧ Y) ∨ (¬X ∧ Z)
            return (X & Y) | (~X & Z);
        }
    }

    private int P0(int X) {
        // X ⊕ (X <<< 9) ⊕ (X <<< 17)
        return X ^ rotateLeft(X, 9) ^ rotateLeft(X, 17);
    }

    private int P1(int X) {
        // X ⊕ (X <<< 15) ⊕ (X <<< 23)
        return X ^ rotateLeft(X, 15) ^ rotateLeft(X, 23);
    }


    private static int rotateLeft(int x, int n) {
        return (x << n) | (x >>> (32 - n));
    }


    @Override
    public Memoable copy() {
        return new SM3Digest(this);
    }


    public static void main(String[] args) {
        // Hashes "abcd" repeated 16 times; after the one full block, finish adds a block with
        // 0x80000000 in word 0 and 512 in word 15, and the result prints as hex in two rows of 16.
        int length = 64;
        byte[] data = new byte[length];
        for(int i=0; i<length;i++)
            data[i] = (byte) ('a' + i%4);
        SM3Digest digest = new SM3Digest();
        digest.update(data,0,length);
        data = new byte[32];
        digest.doFinal(data,0);
        for(int i=0;i<32;i++) {
            System.out.printf("%02X ",data[i]);
            if (i == 15) {
                System.out.println();
            }
        }
    }
}
