/*
 * Maps message operation codes to constants, and a static map filled at class load serves reverse
 * lookup from the wire byte. Codes 0xFE and 0xFF are above the signed byte range, so byte lookups
 * depend on the unsigned widening.
 */
package com.ixrovo.app.common.cpu.enums;

import java.util.HashMap;
import java.util.Map;

public enum eOpCode {
    TSI_CPU_SIGNAL_NOTIFY(0x13, "TSI_CPU_SIGNAL_NOTIFY"),
    TSI_CPU_PVD_NOTIFY(0x14, "TSI_CPU_PVD_NOTIFY"),
    TSI_CPU_PVD_ASN_NOTIFY(0x15, "TSI_CPU_PVD_ASN_NOTIFY"),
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
    /**
     * Without the 0xff mask, (byte)0xFE would look up -2 and miss. With it, the lookup uses 254
     * and finds TSI_CPU_SIGNAL_ADD. Unknown codes return null.
     */
    public static eOpCode getByValue(byte value) {
        int intValue =value & 0xff; // unsigned 변환
        return getByValue(intValue);
    }
    private eOpCode(int value, String string) {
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
