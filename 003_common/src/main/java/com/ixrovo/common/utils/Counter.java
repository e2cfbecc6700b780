package com.ixrovo.common.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 
 * 
 * 속도측정, 시간측정을 위한  Class
 * 
 * 
 */
public class Counter {
	/**
	 * Every operation is a single atomic step on AtomicLong, so concurrent callers never lose an
	 * update. toString formats the count as a byte size.
	 */
	private AtomicLong counter;

	public Counter() {
		counter = new AtomicLong(0L);
	}

	/**
	 * reset counter
	 * 
	 * return previous recorded value
	 * 
	 * @return long
	 */
	public long reset() {
		// Returns the count from before zeroing, so a periodic reader gets per-interval totals
		// without losing counts between read and reset.
		return counter.getAndSet(0L);
	}

	/**
	 * set counter
	 * 
	 * return previous recorded value
	 * 
	 * @return long
	 */
	public long reset(long value) {
		return counter.getAndSet(value);
	}

	/**
	 * 증감
	 * 
	 * 
	 * @return long
	 */
	public long increment() {
		return counter.incrementAndGet();
	}

	/**
	 * 값 추가
	 * 
	 * @return long
	 */
	public long add(long value) {
		return counter.addAndGet(value);	
	}

	/**
	 * 감소
	 * 
	 * 
	 * @return long
	 */
	public long decrement() {
		return counter.decrementAndGet();
	}

	/**
	 * 가져오기
	 * 
	 * 
	 * @return long
	 */
	public long get() {
		return counter.get();
	}

	/**
	 * int -> size conversion
	 */
	@Override
	public String toString() {
		return Converter.getSize(counter.doubleValue());
	}
}
