package com.ixrovo.app.common.cpu.dto;

import com.ixrovo.app.common.utils.StringUtils;

import lombok.Data;

/**
 * Control status flags of the signal controller.
 */
@Data
public class TsiCvimControl {
    /**
     * Manual control status.
     */
    public boolean inManualControl;
    /**
     * Flashing control status.
     */
    public boolean inFlashingControl;
    /**
     * Lights out control status.
     */
    public boolean inLightsOutControl;
    /**
     * Actuation control status.
     */
    public boolean inActuationControl;
    /**
     * Transition control status.
     */
    public boolean inTransitionControl;

    /**
     * Concatenates the five flags in a fixed order: manual, flashing, lights out, actuation,
     * transition. Any reordering changes the string that readers parse.
     */
    public String toDataString() {
        return StringUtils.getString(inManualControl) +
                StringUtils.getString(inFlashingControl) +
                StringUtils.getString(inLightsOutControl) +
                StringUtils.getString(inActuationControl) +
                StringUtils.getString(inTransitionControl);
    }
}
