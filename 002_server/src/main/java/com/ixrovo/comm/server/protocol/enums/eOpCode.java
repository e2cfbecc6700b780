/*
 * Names the opcodes carried in the frame's opcode byte plus two internal-only codes, and resolves
 * a raw code to its constant through a map built when the enum class loads; unknown codes give
 * null.
 */
package com.ixrovo.comm.server.protocol.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * OpCode
 */
public enum eOpCode {
    TSI_CPU_SIGNAL_NOTIFY(0x13, "TSI_CPU_SIGNAL_NOTIFY"),
    TSI_CPU_PVD_NOTIFY(0x14, "TSI_CPU_PVD_NOTIFY"),
    TSI_CPU_PVD_ASN_NOTIFY(0x15, "TSI_CPU_PVD_ASN_NOTIFY"),

    // Internal Type
    TSI_CPU_SIGNAL_ADD(0xfe, "TSI_CPU_SIGNAL_ADD"),
    TSI_CPU_DISCONNECTED(0xff, "TSI_CPU_DISCONNECTED");

    private final int value;
    private final String string;
    private static final Map<Integer, eOpCode> map = new HashMap<>();
    
    static {
        for (eOpCode e : values()) {
            map.put(e.value, e);
        }
    }
    
    public static eOpCode getByValue(int value) {
        return map.get(value);
    }
    
    public static eOpCode getByValue(byte value) {
        /** Force to unsigned */
        int i = value & 0xff;
        // The byte overload masks to 0..255 first, so the signed byte -2 (0xfe) finds
        // TSI_CPU_SIGNAL_ADD instead of missing the map.
        return getByValue(i);
    }
    
    eOpCode(int value, String string) {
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
