/*
 * Maps the two acknowledgement byte codes, 0x06 and 0x15, to constants. A static map is filled
 * once at class load so that wire values can be looked up in reverse.
 */
package com.ixrovo.app.common.cpu.enums;

import java.util.HashMap;
import java.util.Map;

public enum eAckNak {
    TSI_CPU_ACK(0x06, "TSI_CPU_ACK"),
    TSI_CPU_NAK(0x15, "TSI_CPU_NAK");

    private final int value;
    private final String string;
    private static final Map<Integer, eAckNak> map = new HashMap<>();
    static {
        for (eAckNak e : values()) {
            map.put(e.value, e);
        }
    }
    public static eAckNak getByValue(int value) {
        return map.get(value);
    }
    /**
     * The byte is widened to 0..255 first, so (byte)0x86 looks up 134 rather than -122. A value
     * with no constant returns null.
     */
    public static eAckNak getByValue(byte value) {
        int intValue =value & 0xff; // unsigned 변환
        return getByValue(intValue);
    }
    private eAckNak(int value, String string) {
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
