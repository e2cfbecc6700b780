/*
 * Maps the timing reliability code, fixed or variable, to an enum constant through a lookup map
 * filled on class load; codes with no constant return null.
 */
package com.ixrovo.comm.server.protocol.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Time reliability
 */
public enum eTimeReliability {
    FIXED_TIMING(0x00, "FIXED_TIMING"),       //Fixed signal timing
    VARIABLE_TIMING(0x01, "VARIABLE_TIMING"); //Variable signal timing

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
    
    public static eTimeReliability getByValue(byte value) {
        /** Lower 4 bits only */
        int i = value & 0x0f;
        // Only the low four bits are kept, so the byte 0x11 resolves to VARIABLE_TIMING here while
        // the int overload given 0x11 returns null.
        return getByValue(i);
    }
    
    eTimeReliability(int value, String string) {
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
