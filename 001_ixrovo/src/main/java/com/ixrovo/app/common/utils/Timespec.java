package com.ixrovo.app.common.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

/**
 * 소켓용 타임 스펙 클래스 
 * 
 * */
public class Timespec {
	protected long tv_sec; // 초
	protected long tv_nsec; // 나노 시간
	
	/**
	 * Reads seconds then nanoseconds in the host's native byte order. It changes the caller's
	 * buffer order and advances its position by 16 bytes.
	 */
	public Timespec(ByteBuffer buffer) {
		buffer.order(ByteOrder.nativeOrder());
		tv_sec = buffer.getLong();  //0	
		tv_nsec = buffer.getLong(); //1
	}
	public Timespec(long sec, long nsec) {
		this.tv_sec = sec;
		this.tv_nsec = nsec;
	}
	public Timespec() {
		init();
	}
	
	/**
	 * tv_nsec holds the raw System.nanoTime() count, not the sub-second part of tv_sec.
	 */
	public void init(){
	    tv_sec = TimeUnit.SECONDS.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS); 
	    tv_nsec = System.nanoTime();		
	}
	
	public void tv_nsec(long nsec) {
		this.tv_nsec = nsec;
	}
	
	public void tv_sec(long sec) {
		this.tv_sec = sec; 
	}

	/**
	 * The nanoseconds come first in the argument order.
	 */
	public void set(long nsec , long sec) {
		this.tv_nsec = nsec;
		this.tv_sec = sec; 
	}
	
	//-------------------------------------------------------------------------	
	
	/**
	 * 타임스펙기반 버퍼정보 반환 
	 * 
	 * @return : 버퍼 데이터 
	 */
	public byte[] tv_sec() {
		// This uses ByteBuffer's default big-endian order, unlike bytes().
		ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
		buffer.putLong(tv_sec);
		return buffer.array();
	}	
	/**
	 * 타임스펙기반 버퍼정보 반환 
	 * 
	 * @return : 버퍼 데이터
	 */
	public byte[] tv_nsec() {
		ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
		buffer.putLong(tv_nsec);
		return buffer.array();
	}
	
	/**
	 * 타임스펙기반 sec, nsec로 만들어진 버퍼정보 반환 
	 * 
	 * @return : 버퍼 데이터 array
	 */
	public byte[] bytes() {
		// The layout is 16 bytes, little-endian: tv_sec followed by tv_nsec.
		ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES * 2);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(tv_sec);  //0	
        buffer.putLong(tv_nsec); //1
		return buffer.array();
	}	
	/**
	 * 나노시간 반환 
	 * 
	 * @return : 나노시간 
	 */	
	public long timestamp() {
		return tv_nsec;
	}
	
	/**
	 * 초시간 반환 
	 * 
	 * @return : 초 시간 
	 */		
	public long times() {
		return tv_sec;
	}
}
