package com.ixrovo.comm.server.protocol.enums;

import java.util.HashMap;
import java.util.Map;

public enum eLightsStatus {
	LIGHTS_OUT(0, "LIGHTS_OUT"),	// 신호기 꺼짐
	RED_SOLID(1, "RED_SOLID"),		// RED 계속 켜짐
	YELLOW_SOLID(2, "YELLOW_SOLID"),// YELLOW 계속 켜짐
	GREEN_SOLID(3, "GREEN_SOLID"),	// GREEN 계속 켜짐
	RED_BLINK(4, "RED_BLINK"),		// RED 점멸 표시
	YELLOW_BLINK(5, "YELLOW_BLINK"),// YELLOW 점멸 표시
	GREEN_BLINK(6, "GREEN_BLINK");	// GREEN 점멸 표시

	private final int value;
	private final String string;
	private static final Map<Integer, eLightsStatus> map = new HashMap<>();
	
	static {
		for (eLightsStatus e : values()) {
			map.put(e.value, e);
		}
	}
	
	/**
	 * Returns null for unmapped values.
	 */
	public static eLightsStatus getByValue(int value) {
		return map.get(value);
	}
	
	/**
	 * Upper bits are ignored, so 0x34 gives 4 (RED_BLINK). Low nibbles 7 to 15 give null.
	 */
	public static eLightsStatus getByValue(byte value) {
		/** Lower 4 bits only */
		int i = value & 0x0f;
		return getByValue(i);
	}
	
	eLightsStatus(int value, String string) {
		this.value = value;
		this.string = string;
	}

	@Override
	public String toString() {
		return this.string;
	}

	public int getValue() {
		return value;
	}
}
