package com.ixrovo.app.common.cpu.dto;

import com.ixrovo.app.common.cpu.enums.eLightsStatus;
import com.ixrovo.app.common.cpu.enums.eLightsType;
import com.ixrovo.app.common.cpu.enums.eTimeReliability;
import com.ixrovo.app.common.utils.StringUtils;

import lombok.Data;

/**
 * Status of a single traffic signal.
 */
@Data
public class TsiCvimStatus {

    /**
     * The type of traffic signal.
     */
    protected eLightsType     lightsType;

    /**
     * Reliability of the time values.
     */
    protected eTimeReliability  timeReliability;

    /**
     * Pedestrian ready signal.
     */
    protected boolean         readyPedestrianSignal;

    /**
     * Unprotected signal.
     */
    protected boolean         unProtectedSignal;

    /**
     * The status of the traffic signal lights.
     */
    protected eLightsStatus   lightsStatus;

    /**
     * Duration of the signal status [s].
     */
    protected int             totalSeconds;

    /**
     * Remaining time of the signal status [s].
     */
    protected int             remainingSeconds;

    /**
     * Direction code.
     */
    protected int             directionCode;


    /**
     * Copies this status into the argument, overwriting all eight of its fields. A null argument
     * throws NullPointerException.
     */
    public void copy(TsiCvimStatus statusTmp) {
        statusTmp.lightsType          = this.lightsType;
        statusTmp.timeReliability     = this.timeReliability;
        statusTmp.readyPedestrianSignal      = this.readyPedestrianSignal;
        statusTmp.unProtectedSignal          = this.unProtectedSignal;
        statusTmp.lightsStatus        = this.lightsStatus;
        statusTmp.totalSeconds        = this.totalSeconds;
        statusTmp.remainingSeconds    = this.remainingSeconds;
        statusTmp.directionCode       = this.directionCode;
    }

    /**
     * Throws NullPointerException if lightsType, timeReliability or lightsStatus is null. The
     * first five values are joined without separators, and the three numbers follow after commas.
     * For example, 30 s total, 12 s remaining and direction 4 end the string with ",30,12,4".
     */
    public String toDataString() {
        return String.valueOf(this.lightsType.getValue()) +
                this.timeReliability.getValue() +
                StringUtils.getString(this.readyPedestrianSignal) +
                StringUtils.getString(this.unProtectedSignal) +
                this.lightsStatus.getValue() + "," +
                this.totalSeconds + "," +
                this.remainingSeconds + "," +
                this.directionCode;
    }
}
