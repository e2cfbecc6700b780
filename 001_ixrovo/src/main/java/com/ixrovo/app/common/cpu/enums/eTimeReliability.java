/*
 * Maps the two timing-reliability codes to constants. A static map is filled at class load so that
 * getByValue can turn a received code back into a constant.
 */
package com.ixrovo.app.common.cpu.enums;

import java.util.HashMap;
import java.util.Map;

public enum eTimeReliability {
    FIXED_TIMING(0x00, "FIXED_TIMING"),
    VARIABLE_TIMING(0x01, "VARIABLE_TIMING");

    private final int value;
    private final String string;
    private static final Map<Integer, eTimeReliability> map = new HashMap<>();
    static {
        for (eTimeReliability e : values()) {
            map.put(e.value, e);
        }
    }
    public static eTimeReliability getByValue(int value) {
        return map.get(value);
    }
    /**
     * Only the low 4 bits are looked up, so 0x11 becomes 1, which is VARIABLE_TIMING. Codes 2 to
     * 15 return null.
     */
    public static eTimeReliability getByValue(byte value) {
        int intValue =value & 0x0f; // 4 Bit 결과 확인용
        return getByValue(intValue);
    }
    private eTimeReliability(int value, String string) {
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
