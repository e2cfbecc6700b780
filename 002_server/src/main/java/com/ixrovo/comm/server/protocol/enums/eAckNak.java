/*
 * Maps the ACK and NAK reply codes to enum constants through a lookup map filled once when the
 * enum class loads; any other code looks up to null.
 */
package com.ixrovo.comm.server.protocol.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Type : ACK / NAK
 */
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
    
    public static eAckNak getByValue(byte value) {
        /** Force to unsigned */
        int i = value & 0xff;
        // Masking stops values above 0x7f from going negative, so (byte)0x86 is looked up as 134,
        // not -122.
        return getByValue(i);
    }
    
    eAckNak(int value, String string) {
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
