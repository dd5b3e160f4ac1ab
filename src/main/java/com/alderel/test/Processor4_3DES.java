/*
 * Times 500 Triple-DES CBC encryptions of the bytes in safeengine/t.dat with a fixed key, then
 * prints the total milliseconds, the call count and the average milliseconds per call.
 */
package com.alderel.test;

import com.alderel.safeengine.javasafeengine;
import com.alderel.safeengine.alderelUtils;

class Processor4_3DES implements Runnable {
	private long 	l_tc = 0;
	private int 	i_cnt = 0;
	private final static String K_SYMKEY_BYTES = "1234567812345678";
	private int		test_cnt = 500;

	public void run() {
		try {
			String sFn = "safeengine/t.dat";
			byte[] bRaw = alderelUtils.readBufferFromFilePath(sFn);
			
			// Post-decrement runs the body exactly 500 times and leaves test_cnt at -1, so a
			// second run() on this instance adds no calls.
			while(test_cnt -- >0) {
				final long s = System.currentTimeMillis();
				javasafeengine.doSymmetricAlgoWithAlgName("DESede/CBC/PKCS5Padding", true, K_SYMKEY_BYTES.getBytes(), bRaw);
				final long e = System.currentTimeMillis();
				l_tc += (e - s);
				i_cnt++;	
				// The pause falls outside the s..e span, so it is not counted in l_tc.
				Thread.sleep(5);
			}
			System.out.println("耗时:"+l_tc);
			System.out.println("次数:"+i_cnt);
			// Integer division truncates, e.g. 1234 ms over 500 calls prints 2.
			System.out.println("3DES_TPS:"+ l_tc/i_cnt +"毫秒");
		} catch (Exception e){
			System.out.println(e);
		}
	}
}
