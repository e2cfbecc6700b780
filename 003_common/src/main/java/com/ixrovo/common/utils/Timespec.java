/*
 * Holds a seconds and nanoseconds pair and converts it to and from 16-byte buffers. The
 * no-argument constructor and init take seconds from the wall clock and nanoseconds from the raw
 * System.nanoTime counter, not from the fraction of the current second.
 */
package com.ixrovo.common.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

public class Timespec {

	protected long tv_sec;	// seconds since epoch
	protected long tv_nsec;	// nanoseconds

	public Timespec(ByteBuffer buff) {
		// Sets the caller's buffer to native order and moves its position forward 16 bytes.
		buff.order(ByteOrder.nativeOrder());
		tv_sec  = buff.getLong();
		tv_nsec = buff.getLong();
	}

	public Timespec(long sec, long nsec) {
		tv_sec  = sec;
		tv_nsec = nsec;
	}

	public Timespec() {
		init();
	}

	public void init() {
		tv_sec = TimeUnit.SECONDS.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
		tv_nsec = System.nanoTime();
	}

	public void tv_nsec(long nsec) {
		tv_nsec = nsec;
	}

	public void tv_sec(long sec) {
		tv_sec = sec;
	}

	public void set(long nsec, long sec) {
		tv_nsec = nsec;
		tv_sec  = sec;
	}

	public byte[] tv_sec() {
		ByteBuffer buff = ByteBuffer.allocate(8);
		buff.putLong(tv_sec);
		return buff.array();
	}

	public byte[] tv_nsec() {
		ByteBuffer buff = ByteBuffer.allocate(8);
		buff.putLong(tv_nsec);
		return buff.array();
	}

	/**
	 * Uses little-endian order, unlike tv_sec() and tv_nsec(), which keep ByteBuffer's default
	 * big-endian order.
	 */
	public byte[] bytes() {
		ByteBuffer buff = ByteBuffer.allocate(16);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.putLong(tv_sec);
		buff.putLong(tv_nsec);
		return buff.array();
	}

	public long timestamp() {
		return  tv_nsec;
	}

	public long times() {
		return  tv_sec;
	}
}
