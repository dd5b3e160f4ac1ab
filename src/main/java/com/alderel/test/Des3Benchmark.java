/*
 * Times 500 DESede CBC calls over one data file's bytes, then prints total milliseconds, run count
 * and mean milliseconds per run.
 */
package com.alderel.test;

import com.alderel.safeengine.javasafeengine;
import com.alderel.safeengine.alderelUtils;

final class Des3Benchmark implements Runnable {
	private long elapsedMillis;
	private int runCount;
	private int remaining;

	Des3Benchmark() {
		this.elapsedMillis = 0;
		this.runCount = 0;
		this.remaining = 500;
	}

	public final void run() {
		try {
			String inputFile = "safeengine/t.dat";
			byte[] dat = alderelUtils.readBufferFromFilePath(inputFile);
			// Post-decrement runs the body exactly 500 times on a fresh instance.
			while (remaining-- > 0) {
				long start = System.currentTimeMillis();
				javasafeengine.doSymmetricAlgoWithAlgName("DESede/CBC/PKCS5Padding", true, "1234567812345678".getBytes(), dat);
				long end = System.currentTimeMillis();
				elapsedMillis += end - start;
				runCount++;
				// The pause falls outside the timed span, so it never adds to the total.
				Thread.sleep(5);
			}

			System.out.println("耗时:" + elapsedMillis);
			System.out.println("次数:" + runCount);
			System.out.println("3DES_TPS:" + elapsedMillis / runCount + "毫秒");
		} catch (Exception e) {
			System.out.println(e);
		}

	}
}
