/*
 * Holds five control-mode flags for a signal controller and turns them into a compact data string.
 * Lombok builds equals, hashCode and toString from the fields, so two instances with the same
 * flags compare equal.
 */
package com.ixrovo.comm.server.dto;

import com.ixrovo.common.utils.StringUtils;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class TsiCvimControl {
	
	/**
	 * The fields are public as well as having accessors, so callers can set them directly without
	 * going through the setters.
	 */
	public boolean inManualControl;
	
	public boolean inFlashingControl;
	
	public boolean inLightsOutControl;
	
	public boolean inActuationControl;
	
	public boolean inTransitionControl;

	/**
	 * Joins the five flags with no separator, in the order manual, flashing, lights-out,
	 * actuation, transition. Each flag's position in the result therefore stands for that mode,
	 * and reordering these terms changes the format.
	 */
	public String toDataString() {
		return StringUtils.getString(inManualControl) +
			   StringUtils.getString(inFlashingControl) +
			   StringUtils.getString(inLightsOutControl) +
			   StringUtils.getString(inActuationControl) +
			   StringUtils.getString(inTransitionControl);
	}
	
	public boolean isInManualControl() {
		return inManualControl; 
	}

	public boolean isInFlashingControl() {
		return inFlashingControl;
	}

	public boolean isInLightsOutControl() {
		return inLightsOutControl;
	}

	public boolean isInActuationControl() {
		return inActuationControl;
	}

	public boolean isInTransitionControl() {
		return inTransitionControl;
	}
 
	public void setInManualControl(boolean inManualControl) {
		this.inManualControl = inManualControl;
	}

	public void setInFlashingControl(boolean inFlashingControl) {
		this.inFlashingControl = inFlashingControl;
	}

	public void setInLightsOutControl(boolean inLightsOutControl) {
		this.inLightsOutControl = inLightsOutControl;
	}

	public void setInActuationControl(boolean inActuationControl) {
		this.inActuationControl = inActuationControl;
	}

	public void setInTransitionControl(boolean inTransitionControl) {
		this.inTransitionControl = inTransitionControl;
	} 
}
