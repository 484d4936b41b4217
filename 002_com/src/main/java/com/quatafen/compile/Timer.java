/*
 * Measures elapsed milliseconds: start resets the total and marks the time, and stop adds the time
 * since that mark.
 */
package com.quatafen.compile;

/**
 * 时间检测工具
 * 
 *
 */
public class Timer {
	long t, sum;

	public void start() {
		sum = 0;
		t = System.currentTimeMillis();
	}

	public void stop() {
		long t2 = System.currentTimeMillis();
		sum += (t2 - t);
	}

	public void print() {
		System.out.println(sum + "ms");
	}

	public long getValue() {
		return sum;
	}
}
