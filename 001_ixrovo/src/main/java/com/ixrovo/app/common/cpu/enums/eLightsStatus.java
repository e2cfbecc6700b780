/*
 * Maps the seven lamp states, codes 0x00 to 0x06, to constants. A static map is filled from
 * values() when the class loads, and getByValue uses it to turn a received code back into a
 * constant.
 */
package com.ixrovo.app.common.cpu.enums;

import java.util.HashMap;
import java.util.Map;

public enum eLightsStatus {
    LIGHTS_OUT(0x00, "LIGHTS_OUT"),
    RED_SOLID(0x01, "RED_SOLID"),
    YELLOW_SOLID(0x02, "YELLOW_SOLID"),
    GREEN_SOLID(0x03, "GREEN_SOLID"),
    RED_BLINK(0x04, "RED_BLINK"),
    YELLOW_BLINK(0x05, "YELLOW_BLINK"),
    GREEN_BLINK(0x06, "GREEN_BLINK");

    private final int value;
    private final String string;
    private static final Map<Integer, eLightsStatus> map = new HashMap<>();
    static {
        for (eLightsStatus e : values()) {
            map.put(e.value, e);
        }
    }
    public static eLightsStatus getByValue(int value) {
        return map.get(value);
    }
    /**
     * Only the low 4 bits are looked up, so any upper nibble is ignored. For example, 0x23 becomes
     * 3, which is GREEN_SOLID. Codes 7 to 15 have no constant and return null.
     */
    public static eLightsStatus getByValue(byte value) {
        int intValue =value & 0x0f; // 4 Bit 결과 확인용
        return getByValue(intValue);
    }
    private eLightsStatus(int value, String string) {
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
