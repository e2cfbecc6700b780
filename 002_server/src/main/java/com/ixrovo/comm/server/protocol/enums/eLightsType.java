package com.ixrovo.comm.server.protocol.enums;

import java.util.HashMap;
import java.util.Map;

public enum eLightsType {
	UNSPECIFIED(0x00, "UNSPECIFIED"), // Unknown (Default)
	STRAIGHT(0x01, "STRAIGHT"),       // Straight signal light (녹색 직진 신호)
	LEFT_TURN(0x02, "LEFT_TURN"),     // Left turn signal light (녹색 좌회전 신호)
	PEDESTRIAN(0x03, "PEDESTRIAN"),   // Pedestrian signal light (녹색 보행 신호)
	BICYCLE(0x04, "BICYCLE"),       // 녹색 자전거 신호
	RIGHT_TURN(0x05, "RIGHT_TURN"),   // 녹색 우회전 신호
	BUS(0x06, "BUS"),             // 녹색 버스 신호
	U_TURN(0x07, "U_TURN");          // 녹색 유턴 신호

	private final int value;
	private final String string;
	private static final Map<Integer, eLightsType> map = new HashMap<>();
	
	static {
		for (eLightsType e : values()) {
			map.put(e.value, e);
		}
	}
	
	/**
	 * Returns null for unmapped values.
	 */
	public static eLightsType getByValue(int value) {
		return map.get(value);
	}
	
	/**
	 * Only the low nibble is read, so 0x25 gives 5 (RIGHT_TURN). Low nibbles 8 to 15 give null,
	 * and upper bits never affect the result.
	 */
	public static eLightsType getByValue(byte value) {
		/** Lower 4 bits only */
		int i = value & 0x0f;
		return getByValue(i);
	}
	
	eLightsType(int value, String string) {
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
