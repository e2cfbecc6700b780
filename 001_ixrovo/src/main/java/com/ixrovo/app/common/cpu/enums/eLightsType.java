/*
 * Maps the eight signal-head kinds, codes 0x00 to 0x07, to constants. A static map is filled from
 * values() when the class loads, and getByValue uses it to turn a received code back into a
 * constant.
 */
package com.ixrovo.app.common.cpu.enums;

import java.util.HashMap;
import java.util.Map;

public enum eLightsType {
    UNSPECIFIED(0x00, "UNSPECIFIED"),
    STRAIGHT(0x01, "STRAIGHT"),
    LEFT_TURN(0x02, "LEFT_TURN"),
    PEDESTRIAN(0x03, "PEDESTRIAN"),
    BICYCLE(0x04, "BICYCLE"),
    RIGHT_TURN(0x05, "RIGHT_TURN"),
    BUS(0x06, "BUS"),
    U_TURN(0x07, "U_TURN");

    private final int value;
    private final String string;
    private static final Map<Integer, eLightsType> map = new HashMap<>();
    static {
        for (eLightsType e : values()) {
            map.put(e.value, e);
        }
    }
    public static eLightsType getByValue(int value) {
        return map.get(value);
    }
    /**
     * Only the low 4 bits are looked up, so 0x45 becomes 5, which is RIGHT_TURN. Codes 8 to 15
     * have no constant and return null.
     */
    public static eLightsType getByValue(byte value) {
        int intValue =value & 0x0f; // 4 Bit 결과 확인용
        return getByValue(intValue);
    }
    private eLightsType(int value, String string) {
        this.value = value;
        this.string = string;
    }
    public int getValue() {
        return value;
    }
    @Override
    public String toString() {
        return string;
    }
}
