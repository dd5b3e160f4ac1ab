/*
 * Encrypts and decrypts byte arrays with a 16-byte key, using an eight-round block cipher on
 * 8-byte blocks. The cipher works on 16-bit words with multiplication mod 65537, addition mod
 * 65536 and XOR, and each block is handled on its own, in ECB fashion. SDBIEncryptData and
 * SDBIDecryptData pass through Crypt_*_Data_S and CSP_SDBI*, which cut data into 4096-byte chunks
 * tagged FIRST, MID, LAST or ONLY. Enc/Dec_Message_SDBI check chunk sizes; enc/dec_message_sdbi
 * add or strip the 0x01-then-zeros padding on the final chunk and call the ECB loops, which expand
 * the key and run cip on each block. The only instance state, outZeroLength, is set while the
 * final chunk is decrypted and is then read and cleared by SDBIDecryptData, so those steps must
 * run in that order on one instance.
 */
package com.alderel.safeengine;

public class Sdbi {
	// 宏
	private final int maxim = 65537; /* Modulus/length of table */ //NOSONAR
	/**
	 * Return codes of the CSP_ layer. The lower layers return their own codes instead: 0 on
	 * success, or 0xc3, 0xc4, 0xc5, 0xc9 or 0xff on failure.
	 */
	private final int    RTN_ERR         = 1; //NOSONAR
	private final int    RTN_OK          = 0; //NOSONAR
	private final int MAX_TEXT_LEN = 2048; //NOSONAR
	
	private final int ENC_MSG_LAST_ECB       = 0x73; //NOSONAR
	private final int E_M_S = 11; //NOSONAR
	private final int Dec_M_S = 7; //NOSONAR
	
	/* SDBI 中限制分组数位4096的结束标志*/
	private final int FIRST = 1; //NOSONAR
	private final int	MID = 2; // NOSONAR
	private final int	LAST = 3; // NOSONAR
	private final int ONLY = 4; //NOSONAR	
	
	/* 对分组加密模式，不超过4096字节，是长密钥算法加密分组限制 */
	private final int MAX_BLOCK_LEN = 4096; //NOSONAR
		
	/**
	 * Padding length (the 0x01 marker plus its zeros) found by the last decryption of a LAST or
	 * ONLY chunk. SDBIDecryptData reads it to cut the result and then resets it to 0.
	 */
	private int outZeroLength = 0;
	
	/*
	* 函数功能：将8bit数据转换为16bit整数
	*/
	void idea_uchar_to_ushort(byte[] inData, int inDataSize, short[] outData)
	{
		// Packs each pair of bytes big-endian into one 16-bit word; an odd trailing byte is
		// dropped. The signed high byte times 256 still leaves the right low 16 bits after the
		// cast: bytes 0x9A,0x0F give -102*256+15 = -26097, which is 0x9A0F as a short.
		int j = inDataSize / 2;
		int k = 0;
		int i;  // NOSONAR


		for(i = 0; i < j; i++)
		{
			outData[i] = (short) (inData[k] * 256 + (inData[k+1] & 0xFF));    // NOSONAR
			k += 2;
		} // for
		return;
	} // idea_uchar_to_ushort(...)

	/*
	* 函数功能：将16bit数据转换为8bit
	*/
	void idea_ushort_to_uchar(short[] inData, int inDataSize, byte[] outData)
	{
		int j = inDataSize;
		int k = 0;
		int i;

		for(i = 0; i < j; i++)
		{
			// Writes each word high byte first, the inverse of idea_uchar_to_ushort, so outData
			// needs 2*inDataSize bytes.
			outData[k++] = (byte) ((inData[i] & 0xFFFF) >>> 8);
			outData[k++] = (byte) (inData[i]);
		} // for

		return;
	} // idea_ushort_to_uchar(...)
    /*
	* 函数功能： 生成加密子密钥
	*参数：inkey    ---输入的密钥数组，共16字节(128bit)
			enkey_array   ---输出的加密子密钥数组，共112字节，56个16bit整数
	*/
	void gen_i_enkey(byte[] inkey , byte[] enkey_array)
	{
		short[] t_inkey = new short[8];                      /* 中间密钥 */  // NOSONAR
		short[] t_enkey_array = new short[56];             /* 7组，每组8个子密钥 */  // NOSONAR
		int j = 0;   // NOSONAR


		// The 16-byte key becomes eight 16-bit words, which also serve as the first eight subkeys.
		idea_uchar_to_ushort(inkey, 16, t_inkey);   // inkey(16 * 8 = 128), t_inkey(8 * 16 = 128)    // NOSONAR

		for(j = 0; j < 8; j++)
		{ //生成第一组8个加密子密钥
			t_enkey_array[j] = t_inkey[j];
		} // for

		short[] p = t_enkey_array;  // NOSONAR
		int point = 0;    // NOSONAR

		// Each pass builds the next eight words by rotating the previous 128-bit group left by 25
		// bits. New word i takes word i+1 shifted left 9 as its top bits and the top 9 bits of
		// word i+2 as its bottom bits, wrapping within the group. Six passes give 56 words; cip
		// uses the first 52.
		for(int i = 0; i < 6; i++)   // NOSONAR
		{ 
			t_enkey_array[j++] = (short)((p[point+1] << 9) | ((p[point+2] & 0xFFFF) >>> 7));
			t_enkey_array[j++] = (short)((p[point+2] << 9) | ((p[point+3] & 0xFFFF) >>> 7));
			t_enkey_array[j++] = (short)((p[point+3] << 9) | ((p[point+4] & 0xFFFF) >>> 7));
			t_enkey_array[j++] = (short)((p[point+4] << 9) | ((p[point+5] & 0xFFFF) >>> 7));
			t_enkey_array[j++] = (short)((p[point+5] << 9) | ((p[point+6] & 0xFFFF) >>> 7));
			t_enkey_array[j++] = (short)((p[point+6] << 9) | ((p[point+7] & 0xFFFF) >>> 7));
			t_enkey_array[j++] = (short)((p[point+7] << 9) | ((p[point] & 0xFFFF) >>> 7));
			t_enkey_array[j++] = (short)((p[point] << 9) | ((p[point+1] & 0xFFFF) >>> 7));
			// point trails one group behind j in the same array: p reads the group just finished
			// while j writes the next one.
			point += 8;
		} // for

		// j is 56 here, so 112 bytes are written; callers pass 128-byte buffers.
		idea_ushort_to_uchar(t_enkey_array, j, enkey_array);
	} // gen_i_enkey(...)

	/* 求模 65537 的乘法逆元 */
	short inv(short xin)
	{
		int n1, n2, q1, r, b1, b2, t;// NOSONAR

		// 0 stands for 65536, which is -1 mod 65537 and therefore its own inverse, so 0 maps to 0.
		if(xin == 0)  // NOSONAR
		{
			b2 = 0;
		}
		else
		{
			// Extended Euclid on (65537, x), with b2 tracking the coefficient of x. Example x=2:
			// the first step gives r=1 and q=32768, so b2 becomes -32768; the next step gives r=0,
			// b2 is raised to 32769, and 2*32769 = 65538 ≡ 1.
			n1 = maxim;
			n2 = xin & 0xFFFF;
			b2 = 1;
			b1 = 0;
			do {
				r = n1 % n2;
				q1 = n1 / n2;
				if(r == 0)
				{
					// The final coefficient can be negative; adding the modulus once brings it
					// into the positive range before the cast.
					if(b2 < 0)
					{
						b2 += maxim;
					}
				}
				else
				{
					 n1 = n2;
					 n2 = r;
					t = b2;
					b2 = b1 - q1 * b2;
					b1 = t;
				} // else
			} while(r != 0);
		} // else
		return (short) b2;
	} // inv(...)

	/* 由加密子密钥生成解密子密钥 */
	void gen_i_dekey(byte[] enkey_array, byte[] dekey_array)
	{
		short[] t_enkey_array = new short[64];
		short[] t_dekey_array = new short[64];
		int i, j, local_j;     // NOSONAR
		int point = 0;     // NOSONAR

		// Decryption subkeys are the encryption subkeys taken round by round in reverse.
		// Multiplicative keys become their inverses mod 65537 and additive keys their negatives
		// mod 65536. Each round's two multiply-add keys are reused unchanged from the matching
		// encryption round.
		idea_uchar_to_ushort(enkey_array, 112, t_enkey_array);

		// Encryption words 48..51 form the output transform. Starting at 46 lets this first group
		// read 48..51 as local_j+2..+5 and the last round's multiply-add keys as 46 and 47.
		local_j = 46;  // NOSONAR

		t_dekey_array[0] = inv(t_enkey_array[local_j + 2]);
		t_dekey_array[1] = (short) (-t_enkey_array[local_j + 3]);
		t_dekey_array[2] = (short) (-t_enkey_array[local_j + 4]);
		t_dekey_array[3] = inv(t_enkey_array[local_j + 5]);
		t_dekey_array[4] = t_enkey_array[local_j];
		t_dekey_array[5] = t_enkey_array[local_j + 1];   // NOSONAR

		local_j = local_j - 6; 
		j = 6;

		// The middle groups swap the two additive keys (+4 before +3), matching the x2/x3 swap
		// that cip makes each round.
		for(i = 0; i < 7; i++)
		{
			t_dekey_array[j++] = inv(t_enkey_array[local_j + 2]);
			t_dekey_array[j++] = (short) -t_enkey_array[local_j + 4];
			t_dekey_array[j++] = (short) -t_enkey_array[local_j + 3];
			t_dekey_array[j++] = inv(t_enkey_array[local_j + 5]);
			t_dekey_array[j++] = t_enkey_array[local_j];   // NOSONAR
			t_dekey_array[j++] = t_enkey_array[local_j + 1];

			// local_j runs 40, 34, ..., 4, and the last pass reads words 4..9. The decrement is
			// skipped there because the closing group below takes words 0..3.
			if(i != 6){
				local_j = local_j - 6;
			} // if
		} // for
		// The final group comes from encryption words 0..3 with no swap. j ends at 52, so 104
		// bytes are written, exactly what cip reads.
		t_dekey_array[j++] = inv(t_enkey_array[point]);
		t_dekey_array[j++] = (short) -t_enkey_array[point+1];
		t_dekey_array[j++] = (short) -t_enkey_array[point+2];
		t_dekey_array[j++] = inv(t_enkey_array[point+3]);

		idea_ushort_to_uchar(t_dekey_array, j, dekey_array);
	} // gen_i_dekey(...)

	/* 模 65537 乘法，0 代表 65536 */
	short mul(short a,short b){
		int lx;
		short u,v,x;    // NOSONAR

		// Operands and result are 16-bit values in which 0 stands for 65536.
		if (a != 0)
		{
			if (b != 0)
			{
				// For nonzero operands, a*b mod 65537 equals the low half minus the high half,
				// plus 1 when that subtraction borrows, since 65536 ≡ -1. Example 0x8000*2: lx =
				// 0x10000, u = 0, v = 1, x = -1, then +1 gives 0, which stands for 65536.
				lx = (a & 0xFFFF) * (b & 0xFFFF);
				u  = (short) lx;
				v  = (short) (lx >>> 16);   // NOSONAR
				x  = (short) (u - (v & 0xFFFF));
				if ((u & 0xFFFF) < (v & 0xFFFF))
				{
					x++;
				}
				return x;	
			}  
			else
			{
				// b stands for 65536 ≡ -1, so the product is 65537-a, which is 1-a in 16 bits. The
				// a==0 branch below is the same case with roles swapped, and 0*0 yields 1,
				// matching 65536*65536 ≡ 1.
				return (short) (1 - (a & 0xFFFF));
			}
		}
		else
		{
			return (short) (1 - (b & 0xFFFF));
		}
	} // mul(...)


	/* 对一个8字节分组做8轮变换 */
	void cip(byte[] indata, byte[] outdata, byte[] key)   // NOSONAR
	{
		short x1, x2, x3, x4, t2, t1;    // NOSONAR
		int   i, point;   // NOSONAR
		int j = 0;    // NOSONAR
		short[] t_indata = new short[4];       /* 8字节-》输入的是X1X2X3X4 */
		short[] t_outdata = new short[4];
		short[] t_key = new short[64];    /* 52 */
		point  = 0;

		idea_uchar_to_ushort(indata, 8, t_indata);
		idea_uchar_to_ushort(outdata, 8, t_outdata);
		// key must hold 104 bytes, i.e. 52 subkeys: six per round for eight rounds, plus four for
		// the output transform.
		idea_uchar_to_ushort(key, 104, t_key);
		x1 =  t_indata[j++];
		x2 =  t_indata[j++];
		x3 =  t_indata[j++];
		x4 =  t_indata[j++];     

		// In each round, four keys multiply x1 and x4 and are added to x2 and x3. Two more keys
		// drive the multiply-add step on x1^x3 and x2^x4. t1 and t2 are then XORed back into all
		// four words, leaving x2 and x3 swapped.
		for (i=0; i< 8 ; i++)
		{
			x1 = mul(x1,t_key[point]);     // NOSONAR
			x2 += t_key[point + 1];
			x3 += t_key[point + 2];
			x4 = mul(x4,t_key[point + 3]);  

			t2 = mul((short) (x1 ^ x3),t_key[point + 4]);
			t1 = mul((short) (t2+ (x2 ^ x4)), t_key[point + 5]);
			t2 = (short) (t1 + t2);
			x1 = (short) (x1 ^ t1);
			x4 = (short) (x4 ^ t2);
			t2 = (short) (t2 ^ x2);
			x2 = (short) (x3 ^ t1);
			x3 = t2;
			point += 6;
		}  

		// point is 48 here. x3 and x2 are read back in swapped order, undoing the last round's
		// swap before the four output-transform keys are applied.
		t_outdata[0]  = mul(x1,t_key[point]);
		t_outdata[1]= (short) (x3 + t_key[point + 1]);
		t_outdata[2] = (short) (x2 + t_key[point + 2]);
		t_outdata[3]= mul(x4,t_key[point + 3]);		   // NOSONAR

		idea_ushort_to_uchar(t_outdata, 4, outdata);
	} // cip(...)

	int ecb_encry_proc(byte[] indata,
	                int    indata_blk,
	                byte[] outdata,
	                byte[] key)
	{
		 byte[] inp = new byte[8];
		 byte[] outp = new byte[8];
		 byte[] g_tempenkey = new byte[128];
		int j = 0;  // NOSONAR

		// The subkeys are rebuilt from the 16-byte key on every call. Block j reads
		// indata[8j..8j+7] and writes outdata at the same offset, so both arrays need indata_blk*8
		// bytes. Always returns 0.
		gen_i_enkey(key, g_tempenkey);     

		for(j = 0; j < indata_blk; j++)
		{
			System.arraycopy(indata,j * 8,inp,0,8);
			System.arraycopy(outdata,j * 8,outp,0,8);
			cip(inp, outp, g_tempenkey);
			System.arraycopy(outp,0,outdata,j * 8,8);
		} // for

		return 0;
	} // ecb_encry_proc(...)

	int ecb_decry_proc(byte[] indata,
	                int    indata_blk,
					byte[] outdata,
	                byte[] key)
	{
		 byte[] inp = new byte[8];
		 byte[] outp = new byte[8];
		 byte[] g_tempenkey = new byte[128];
		 byte[] g_tempdekey = new byte[128];
		int j = 0;   // NOSONAR

		// The encryption subkeys are expanded first, because the decryption subkeys are derived
		// from them.
		gen_i_enkey(key, g_tempenkey);     
		gen_i_dekey(g_tempenkey, g_tempdekey);

		for(j = 0; j < indata_blk; j++) {
			System.arraycopy(indata,j * 8,inp,0,8);
			System.arraycopy(outdata,j * 8,outp,0,8);
			cip(inp, outp, g_tempdekey);
			System.arraycopy(outp,0,outdata,j * 8,8);
		} // for

		return 0;
	} // ecb_decry_proc(...)

	/*
	enc_message_sdbi 说明：
	按分组状态加密：FIRST/MID 的数据必须为4096字节；LAST/ONLY 的数据不超过4096字节，
	末尾补 0x01 和若干 0x00 至8字节整数倍后加密
	*/
	int enc_message_sdbi(int     c_status,
	                byte[]  plain_text,
	                int   plain_size,
	                byte[]  cipher_text,
	                int[]   cipher_size,
	                byte[]  save_buf)
	{
		short cfb_block = 8;
		byte[]  last8bytes  = new byte[10]; 
		byte[]  kd_buf   = new byte[64];
		byte[]  inbuf;
		
		// inbuf is as long as cipher_text, which must have room for the padded length in the LAST
		// and ONLY cases.
		inbuf = new byte[cipher_text.length];     // NOSONAR
		// Only the first 16 bytes of save_buf are used as the key, so save_buf needs at least 16
		// bytes.
		System.arraycopy(save_buf,0,kd_buf,0,16);

		switch (c_status)
		{
			/* 分组-第一组加密 */
			case FIRST:
				// FIRST and MID chunks must be exactly 4096 bytes, i.e. 512 whole blocks, so they
				// need no padding; any other size gives 0xc3.
				if (plain_size != MAX_BLOCK_LEN )
				{
					inbuf = null;
					/* 数据长度不等于4096 */
					return 0xc3;  // plain_data_blk_err;
				}
				ecb_encry_proc(plain_text,(plain_size/cfb_block),cipher_text,kd_buf); // cfb_block 为分组字节数
				cipher_size[0] = MAX_BLOCK_LEN;  // NOSONAR
				break;

				/* 分组-中间组加密 */
			case MID:
				if ( plain_size != MAX_BLOCK_LEN )
				{
					inbuf = null;
					/* 数据长度不等于4096 */
					return 0xc3;  //plain_data_blk_err;
				}
				ecb_encry_proc(plain_text,(plain_size/cfb_block),cipher_text,kd_buf);
				cipher_size[0] = MAX_BLOCK_LEN;  // NOSONAR
				break;

				/* 分组-结束加密 */
			case LAST:
				if( plain_size > MAX_BLOCK_LEN ) 
				{
					inbuf = null;
					/* 数据长度太长 */
					return 0xc4;  // plain_data_zone_err;
				}
				/* 补位 */
				cfb_block = 8;
				int k;  // NOSONAR

				int pad_zero_no;  // NOSONAR	
				// Padding is 1 to 8 bytes: 0x01 followed by zeros. Example plain_size 13: 13%8 =
				// 5, so pad_bytes is 3 and the result is 13 bytes, 0x01 and two zeros, 16 in all.
				// A size that is a multiple of 8, including 0, gets a whole extra block of 8.
				int pad_bytes	  = cfb_block - (plain_size % cfb_block) ;
				pad_zero_no = pad_bytes -1;
				for (k = 0; k < plain_size; k++)
				{
					inbuf[k] = plain_text[k];
				}
				inbuf[plain_size] = 0x01;
				for (k = 0; k < pad_zero_no; k++)
				{
					inbuf[k + plain_size + 1] = 0x00;
				}
				ecb_encry_proc(inbuf,((pad_bytes + plain_size)/8),cipher_text,kd_buf);
				// At most 4104, so the short cast keeps the value.
				cipher_size[0] = (short) (pad_bytes + plain_size);// NOSONAR
				break;

				/* 不分组-一次加密 */
			case ONLY:
				if(plain_size > MAX_BLOCK_LEN ) 
				{
					inbuf = null;
					/* 数据长度太长 */
					return 0xc4;  // plain_data_zone_err;
				}
				/* 补位 */
				cfb_block = 8;
	
				int k1 = 0;    // NOSONAR

				int pad_zero_no1;   // NOSONAR
				// Same padding as LAST. ONLY is the single-chunk case, used for whole inputs of at
				// most 4096 bytes.
				int pad_bytes1	  = cfb_block - (plain_size % cfb_block) ;
				pad_zero_no1 = pad_bytes1 -1;
				for (k1 = 0; k1 < plain_size; k1++)
				{
					inbuf[k1] = plain_text[k1];
				}
				inbuf[plain_size] = 0x01;
				for (k1 = 0; k1 < pad_zero_no1; k1++)
				{
					inbuf[k1 + plain_size + 1] = 0x00;
				}
				ecb_encry_proc(inbuf,((pad_bytes1 + plain_size)/8),cipher_text,kd_buf);
				cipher_size[0] = pad_bytes1 + plain_size;  // NOSONAR
				break;

			// Any other status returns 0xff without writing cipher_text.
			default:
				inbuf = null;
				return 0xff;  // indata_serial_err;
		}
		inbuf = null;
		return 0;
	} // enc_message_sdbi(...)
	

	/*************************************************
	函数功能：sdbi_enc算法分组 解密消息
	参数说明：status--- 判断第几次分组进行解密
			//---FIRST   第一组解密
			//---MID	   中间组解密
			//---LAST    最后一组解密
			//---ONLY    仅一次解密
			plain_text--- 用于存放原始数据
			plain_size--- 用于存放源数据的字节大小
			cipher_text--- 待解密数据
			cipher_size--- 待解密数据的字节大小
			save_buf--- 用于存放解密密钥
	*************************************************/
	int dec_message_sdbi(int      c_status,
	                byte[]  plain_text,
	                int   []plain_size,
	                byte[]  cipher_text,
	                int 	cipher_size,
	                byte[]  save_buf)
	{
		byte[]  kd_buf   =  new byte[64];
		byte[]  static_inbuf ;
		byte[]  inbuf;
		static_inbuf = new byte[cipher_text.length];     // NOSONAR
		inbuf = static_inbuf;

		// The key comes from the first 16 bytes of save_buf, as in enc_message_sdbi.
		System.arraycopy(save_buf,0,kd_buf,0,16);


		switch (c_status)
		{
			/* 分组-第一组解密 */
			case FIRST:
				if (cipher_size != MAX_BLOCK_LEN ) 
				{
					static_inbuf = null;
					inbuf = null;
					/* 数据长度不等于4096 */
					return 0xc3;  // cipher_data_blk_err;
				}
				// Unpadded chunks decrypt straight into plain_text.
				ecb_decry_proc(cipher_text,(cipher_size/8),plain_text, kd_buf);
				plain_size[0] = MAX_BLOCK_LEN;  // NOSONAR
				break;

			/* 分组-中间组解密 */
			case MID:
				if (cipher_size != MAX_BLOCK_LEN ) {
					static_inbuf = null;
					inbuf = null;
					/* 数据长度不等于4096 */
					return 0xc3;  //cipher_data_blk_err;
				}
				ecb_decry_proc(cipher_text,(cipher_size/8),plain_text, kd_buf);
				plain_size[0] = MAX_BLOCK_LEN;  // NOSONAR
				break;

			/* 分组-最后解密 */
			case LAST:
				if (cipher_size > MAX_BLOCK_LEN ) {
					static_inbuf = null;
					inbuf = null;
					/* 数据长度太大 */
					return 0xc4;  //cipher_data_zone_err;
				}
				// LAST decrypts into inbuf first, so the padding can be located before anything is
				// copied to plain_text.
				ecb_decry_proc(cipher_text,(cipher_size/8),inbuf, kd_buf);
				int j;  // NOSONAR

				j=0;
				int posit;  // NOSONAR

				// Scans back from the last byte for the 0x01 marker, with j counting the bytes
				// passed. Only the last 8 bytes are searched: after 8 misses j is 8 and the chunk
				// fails with 0xc5.
				posit = cipher_size -1;
				while(inbuf[posit] != 0x01 )
				{
					posit--;
					j++;
					if(j >= 8 )
					{
						 static_inbuf = null;
						 inbuf = null;
						 break;
					}
				}
				/*最后解密，出错条件*/
				if (j == 8)
				{
					return 0xc5;  // cipher_data_err;
				}
                /* 密文 去掉 0x01 和  00 的真实数据 */
				outZeroLength = j+1; // 填充字节数（0x01 和 00）
				plain_size[0] = posit;
				System.arraycopy(inbuf,0,plain_text,0,plain_size[0]);
				break;

				/* 不分组-仅一次解密 */
			case ONLY :
				if (cipher_size > MAX_BLOCK_LEN ) {
					static_inbuf = null;
					inbuf = null;
					/* 数据长度太大 */
					return 0xc4;  //#define cipher_data_zone_err      0xc4
				}
				// Same marker search as LAST, except the eighth miss returns 0xc5 at once.
				ecb_decry_proc(cipher_text,(cipher_size/8),inbuf, kd_buf);

				int j_1=0;  // NOSONAR

				int posit_1 = cipher_size -1;  // NOSONAR

				while(inbuf[posit_1] != 0x01 )
				{
					posit_1--;
					j_1++;
					if(j_1 >= 8 )
					{
						 static_inbuf = null;
						 inbuf = null;
						return 0xc5; /* 密文数据错误 */
					}
				}

                /* 密文 去掉 0x01 和  00 的真实数据 */
				outZeroLength = j_1+1; // 填充字节数（0x01 和 00）
				// posit_1 is the marker's index, which equals the number of real bytes before it.
				plain_size[0] = posit_1;
				System.arraycopy(inbuf,0,plain_text,0,plain_size[0]);
				break;

			default:
				static_inbuf = null;
				inbuf = null;
				return 0xff;  //#define indata_serial_err         0xff
		} // switch

		inbuf = null;
		static_inbuf = null;
		return 0;
	} // dec_message_sdbi(...)

	/*************************************************
	函数功能： SDBI 加密
	说明：sdbi限制加密的大小在4096字节范围内
	*************************************************/     
	int Enc_Message_SDBI(int status,   // NOSONAR
			         byte[]  plain_text,
			         int    plain_size,
			         byte[]  cipher_text,
			         int[]   cipher_size,
			         byte[]  key)
	{
		short  func_serial = E_M_S;
		int cipher_len=0;  //密文长度
		int kdormk = 1; // 会话密钥加密=1,为其它时会忽略
		// check status
		if(status ==MID || status == FIRST)
		{
			// FIRST and MID must be 4096 bytes and LAST and ONLY at most 4096. The codes 0xc3 and
			// 0xc4 match those enc_message_sdbi returns, since it repeats these checks.
			if(plain_size != MAX_BLOCK_LEN ) {
				return 0xc3;  //plain_data_blk_err;
			}
		}

		// check consistency
		if(status ==LAST || status == ONLY)
		{
			if(plain_size > MAX_BLOCK_LEN ) {
				return 0xc4;  //plain_data_zone_err;
			}
		}

		int ret_val;  // NOSONAR

		// The code is passed through unchanged; on success cipher_size[0] holds the number of
		// bytes written.
		ret_val = enc_message_sdbi(status, plain_text, plain_size,cipher_text,cipher_size,key);
	    
		if(ret_val!=0) return ret_val; 
		return 0;
	} // Enc_Message_SDBI(...)

	int Dec_Message_SDBI(int status,
	                byte[]  plain_text,
	                int[]    plain_size,
	                byte[]  cipher_text,
	                int    cipher_size,
	                byte[]  key)
	{
		int plain_len = 0;
		short  func_serial = Dec_M_S;
		
		{
			// Ciphertext must be a nonzero multiple of 8, or 0xc9 results. A FIRST or MID size
			// other than 4096 also gets 0xc9 here, before dec_message_sdbi could return 0xc3.
			if( (cipher_size%8) !=0 || cipher_size == 0) {
				return 0xc9; // indata_blk_err; 
			}
		}

		if(status ==MID || status == FIRST)
		{
			if(cipher_size != MAX_BLOCK_LEN ) {
				return 0xc9;  //cipher_data_blk_err;
			}
		}

		// check consistency
		if(status ==LAST || status == ONLY)
		{
			if(cipher_size > MAX_BLOCK_LEN ) {
				return 0xc4;  //cipher_data_zone_err;
			}
		}

		int ret_val;  // NOSONAR

		ret_val = dec_message_sdbi(status, plain_text, plain_size, cipher_text, cipher_size,key);
		if(ret_val!=0) return ret_val; 
		return 0;
	} // Dec_Message_SDBI(...)

	/**
	 * 函数功能：SDBI加密接口
	 * 参数说明：output--- 加密保存处申请的空间
	 *           input--- 原文
	 *           inputLen--- 原文的字节长度
	 *           SDBIKey--- 加密密钥
	 * 按4096字节分段调用SDBI加密算法
	 */
	int CSP_SDBIEncrypt(byte[] output, byte[] input, int inputLen, byte[] SDBIKey, int SDBIKeyLen )   // NOSONAR
	{
		int[] outputLen_ = new int[1];  //加密后的字节长度
		int    retWord;        //返回码
		int    inputLen_;      //原文长度
		byte[]  outputTmp;      //缓存
		byte[]  inputTmp;      //缓存
		int    bytesLeft;		//还剩下的字节数
		int    bytesOver;		//已完成的字节数

		// Only the declared length is checked, not the array; Crypt_Enc_Data_S always passes 16.
		if (   SDBIKeyLen != 16 )
		{
			return RTN_ERR;
		}

		// Inputs of up to 4096 bytes, including empty ones, go as a single ONLY chunk.
		if ( inputLen <= MAX_BLOCK_LEN )
		{
			inputLen_ = inputLen;
			//input---原文，output---密文，inputLen_---原文长度，outputLen_---密文长度
			retWord = Enc_Message_SDBI(ONLY,input , inputLen_, output, outputLen_, SDBIKey);
			if( retWord != 0 )
			{
				return RTN_ERR;
			} // if
		}
		else //原文大于4096个字节
		{
			// Longer input is sent as a FIRST chunk of 4096, MID chunks while more than 4096
			// remain, then a padded LAST chunk of 1..4096 bytes. Example 10000 bytes: FIRST covers
			// 0..4095, and 5904 are left, so MID covers 4096..8191. The LAST 1808 bytes are padded
			// to 1816 at output offset 8192, for 10008 in total.
			bytesLeft = inputLen;
			bytesOver = 0;

			// The lower layers index from 0, so each chunk works on copies of the input and output
			// tails starting at bytesOver. Both copies are written back after the call.
			inputTmp = new byte[input.length-bytesOver];     // NOSONAR
			outputTmp = new byte[output.length-bytesOver];
			System.arraycopy(input,bytesOver,inputTmp,0,inputTmp.length);
			System.arraycopy(output,bytesOver,outputTmp,0,outputTmp.length);
			retWord=Enc_Message_SDBI(FIRST,inputTmp,MAX_BLOCK_LEN,outputTmp,outputLen_, SDBIKey);
			System.arraycopy(outputTmp, 0, output, bytesOver, outputTmp.length);
			System.arraycopy(inputTmp, 0, input, bytesOver, inputTmp.length);
			if( retWord != 0 ) {
				return RTN_ERR;
			}
			bytesLeft = bytesLeft - MAX_BLOCK_LEN;
			bytesOver = bytesOver + MAX_BLOCK_LEN;
			// Input and output offsets stay equal across FIRST and MID chunks, since 4096 is a
			// multiple of 8 and those chunks are not padded.
			while ( bytesLeft > MAX_BLOCK_LEN )
			{
				inputTmp = new byte[input.length - bytesOver];
				outputTmp = new byte[output.length - bytesOver];
				System.arraycopy(input, bytesOver, inputTmp, 0, inputTmp.length);
				System.arraycopy(output, bytesOver, outputTmp, 0, outputTmp.length);
				retWord = Enc_Message_SDBI(MID, inputTmp, MAX_BLOCK_LEN, outputTmp,
				               outputLen_,SDBIKey);
				System.arraycopy(outputTmp, 0, output, bytesOver, outputTmp.length);
				System.arraycopy(inputTmp, 0, input, bytesOver, inputTmp.length);
				if( retWord != 0 )
				{
					return RTN_ERR;
				}
				bytesLeft = bytesLeft - MAX_BLOCK_LEN;
				bytesOver = bytesOver + MAX_BLOCK_LEN;
			} // while
			inputTmp = new byte[input.length - bytesOver];
			outputTmp = new byte[output.length - bytesOver];
			System.arraycopy(input, bytesOver, inputTmp, 0, inputTmp.length);
			System.arraycopy(output, bytesOver, outputTmp, 0, outputTmp.length);
			retWord = Enc_Message_SDBI(LAST, inputTmp, bytesLeft, outputTmp, outputLen_, SDBIKey);
			System.arraycopy(outputTmp, 0, output, bytesOver, outputTmp.length);
			System.arraycopy(inputTmp, 0, input, bytesOver, inputTmp.length);
			if( retWord != 0 )
			{
				return RTN_ERR;
			} // if
			bytesLeft = bytesLeft - MAX_BLOCK_LEN;
			bytesOver = bytesOver + outputLen_[0];
		}

		return RTN_OK;
	} // CSP_SDBIEncrypt(...)
	
	
	int CSP_SDBIDecrypt(byte[] output, byte[] input, int inputLen, byte[] SDBIKey, int SDBIKeyLen)// NOSONAR
	{
		int[] outputLen_ = new int[1];      //解密完保存明文的字节长度
		int  retWord;       //返回码
		int  inputLen_;     //解密前申请保存空间的字节长度
		int bytesLeft;		//还剩下的字节数
		int bytesOver;		//已完成的字节数
		byte[] outputTmp;
		byte[] inputTmp;


		if ( SDBIKeyLen != 16 )
		{
			return RTN_ERR;
		}
		
		// Ciphertext is chunked the same way. Example: 4104 bytes, the encryption of a 4096-byte
		// input, become FIRST 4096 then LAST 8, which holds only padding. This yields 4096
		// plaintext bytes, as a single ONLY pass would, because blocks are independent.
		if ( inputLen <= MAX_BLOCK_LEN )
		{
			inputLen_ = inputLen;
			retWord = Dec_Message_SDBI(ONLY, output, outputLen_, input, inputLen_, SDBIKey);
			if( retWord != 0 ) {
				return RTN_ERR;
			}
		}
		else
		{
			bytesLeft = inputLen;
			bytesOver = 0;

			inputTmp = new byte[input.length - bytesOver];
			outputTmp = new byte[output.length - bytesOver];
			System.arraycopy(input, bytesOver, inputTmp, 0, inputTmp.length);
			System.arraycopy(output, bytesOver, outputTmp, 0, outputTmp.length);
			retWord = Dec_Message_SDBI(FIRST, outputTmp, outputLen_, inputTmp, MAX_BLOCK_LEN, SDBIKey);
			System.arraycopy(outputTmp, 0, output, bytesOver, outputTmp.length);
			System.arraycopy(inputTmp, 0, input, bytesOver, inputTmp.length);
			if( retWord != 0 )
			{
				return RTN_ERR;
			}
			bytesLeft = bytesLeft - MAX_BLOCK_LEN;
			bytesOver = bytesOver + MAX_BLOCK_LEN;

			while ( bytesLeft > MAX_BLOCK_LEN )
			{
				inputTmp = new byte[input.length - bytesOver];
				outputTmp = new byte[output.length - bytesOver];
				System.arraycopy(input, bytesOver, inputTmp, 0, inputTmp.length);
				System.arraycopy(output, bytesOver, outputTmp, 0, outputTmp.length);
				retWord = Dec_Message_SDBI(MID, outputTmp, outputLen_, inputTmp, MAX_BLOCK_LEN, SDBIKey);
				System.arraycopy(outputTmp, 0, output, bytesOver, outputTmp.length);
				System.arraycopy(inputTmp, 0, input, bytesOver, inputTmp.length);
				if( retWord != 0 )
				{
					return RTN_ERR;
				}
				bytesLeft = bytesLeft - MAX_BLOCK_LEN;
				bytesOver = bytesOver + MAX_BLOCK_LEN;
			}
			inputTmp = new byte[input.length - bytesOver];
			outputTmp = new byte[output.length - bytesOver];
			System.arraycopy(input, bytesOver, inputTmp, 0, inputTmp.length);
			System.arraycopy(output, bytesOver, outputTmp, 0, outputTmp.length);
			// Only this LAST call strips padding and sets outZeroLength.
			retWord = Dec_Message_SDBI(LAST, outputTmp, outputLen_, inputTmp, bytesLeft, SDBIKey);
			System.arraycopy(outputTmp, 0, output, bytesOver, outputTmp.length);
			System.arraycopy(inputTmp, 0, input, bytesOver, inputTmp.length);
			if( retWord != 0 )
			{
				return RTN_ERR;
			}

			bytesLeft = bytesLeft - MAX_BLOCK_LEN;
			bytesOver = bytesOver + outputLen_[0];
		} // else
		return RTN_OK;
	} // CSP_SDBIDecrypt(...)

	int Crypt_Enc_Data_S(byte[]  indata,   // NOSONAR
		              int    indataSize,
		              byte[]  outdata,
		              byte[]  sdbiKey)
	{
		int rtn_code;    // NOSONAR
		// Any failure is mapped to 1. The key length is passed as a fixed 16 without looking at
		// sdbiKey.
		rtn_code = CSP_SDBIEncrypt(outdata, indata, indataSize,sdbiKey, 16); 
		if( rtn_code != 0 ) {
			return 1;
		}
		return 0;
	}

	int Crypt_Dec_Data_S(byte[]  indata,    // NOSONAR
		              int     indataSize,
		              byte[]  outdata,
		              byte[]  sdbiKey)
	{
		int rtn_code;   // NOSONAR
		rtn_code = CSP_SDBIDecrypt(outdata, indata, indataSize,sdbiKey, 16); 
		if( rtn_code != 0 ) {
			return 1;
		}
		return 0;
	}
	
	public byte[] SDBIEncryptData(byte[]  byteInData, byte[]  byteKey)
	{
		byte[]  outdata = null;
		// Output is sized to the padded length, the input rounded down to a multiple of 8 plus one
		// full block: 13 gives 16, 16 gives 24, 0 gives 8.
		int len = (byteInData.length / 8) * 8 + 8;     // NOSONAR
		
		outdata = new byte[len];

		
		Crypt_Enc_Data_S(byteInData,byteInData.length, outdata, byteKey);
		
		return outdata;
	} // SDBIEncryptData(...)
	
	public byte[]  SDBIDecryptData(byte[]  byteInData, byte[]  byteKey)
	{
		int len = 0;     // NOSONAR
		byte[]  outdataTmp = null;
		byte[]  outdata = null;

		// Plaintext is never longer than the ciphertext, so a buffer of the input's length is
		// enough before the padding is cut.
		outdataTmp = new byte[byteInData.length];
		
		// null is returned on any failure, such as a bad size or no 0x01 marker in the last 8
		// bytes.
		if (Crypt_Dec_Data_S(byteInData,byteInData.length,outdataTmp,byteKey) != 0) {
			return null;
		}
		// outZeroLength was set by the LAST or ONLY decryption just run. It is cleared afterwards
		// so it does not carry into the next call.
		len = byteInData.length - outZeroLength;
		outdata = new byte[len];
		System.arraycopy(outdataTmp, 0, outdata, 0, len);
		outZeroLength = 0;
		
		return outdata;
	} // SDBIDecryptData(...)
}
