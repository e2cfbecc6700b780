package com.ixrovo.common.utils;

import java.util.concurrent.TimeUnit;

/**
 *
 *
 *
 * 경과 시간을 도와주는 기능 제공 Class
 */
public class Elapsed {
	/**
	 * Measures from the last reset using System.nanoTime, which ignores wall-clock changes.
	 * milliSeconds and seconds truncate, so 1.9 s reads as 1.
	 */
	private long sTime = 0L;

	public Elapsed() {
		reset();
	}

	private long getElapsed() {
		return System.nanoTime() - sTime;
	}

	/**
	 * Get Nano Seconds
	 * 
	 * @return long
	 */
	public long nanoSeconds() {
		return getElapsed();
	}

	/**
	 * Get Milli Seconds
	 * 
	 * @return long
	 */
	public long milliSeconds() {
		return TimeUnit.MILLISECONDS.convert(getElapsed(), TimeUnit.NANOSECONDS);
	}

	/**
	 * Get Second
	 * 
	 * @return long
	 */
	public long seconds() {
		return TimeUnit.SECONDS.convert(getElapsed(), TimeUnit.NANOSECONDS);
	}

	/**
	 * Reset
	 */
	public void reset() {
		sTime = System.nanoTime();
	}
}
