package com.ixrovo.app.common.cpu.dto;

import com.ixrovo.app.common.utils.StringUtils;

import lombok.Data;

/**
 * Abnormal status flags of the signal controller.
 */
@Data
public class TsiCvimAbnormal {
    /**
     * Signal conflict abnormal status.
     */
    public boolean inSignalConflict;
    /**
     * Center communication abnormal status.
     */
    public boolean inCenterComm;
    /**
     * SCU communication abnormal status.
     */
    public boolean inScuComm;


    /**
     * Concatenates the flags in a fixed order: signal conflict, center comm, SCU comm. Readers of
     * this string depend on that order.
     */
    public String toDataString() {
        return StringUtils.getString(inSignalConflict) +
                StringUtils.getString(inCenterComm) +
                StringUtils.getString(inScuComm);
    }
}
