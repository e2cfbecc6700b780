/*
 * Describes one signal's state: light type, time reliability, pedestrian and unprotected flags,
 * light status, and its total and remaining seconds plus a direction code. copy pushes all fields
 * into another instance, and toDataString flattens them into one line. Lombok builds equals and
 * hashCode over all eight fields.
 */
package com.ixrovo.comm.server.dto;

import com.ixrovo.comm.server.protocol.enums.eLightsStatus;
import com.ixrovo.comm.server.protocol.enums.eLightsType;
import com.ixrovo.comm.server.protocol.enums.eTimeReliability;
import com.ixrovo.common.utils.StringUtils;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class TsiCvimStatus {
	
	protected eLightsType lightsType;
	
	protected eTimeReliability timeReliability;
	
	protected boolean readyPedestrianSignal;
	
	protected boolean unProtectedSignal;
	
	protected eLightsStatus lightsStatus;
	
	protected int totalSeconds;
	
	protected int remainingSeconds;
	
	protected int directionCode;
	
	/**
	 * Copies from this object into the argument, not the other way round; the argument is
	 * overwritten and must not be null. The enum fields are shared by reference.
	 */
	public void copy(TsiCvimStatus statusTmp) {
		
		statusTmp.lightsType = lightsType;
		statusTmp.timeReliability = timeReliability;
		statusTmp.readyPedestrianSignal = readyPedestrianSignal;
		statusTmp.unProtectedSignal = unProtectedSignal;
		statusTmp.lightsStatus = lightsStatus;
		statusTmp.totalSeconds = totalSeconds;
		statusTmp.remainingSeconds = remainingSeconds;
		statusTmp.directionCode = directionCode;
		
	}
	
	/**
	 * The first five parts are joined with no separator and the last three are joined with commas.
	 * For example, totalSeconds 30, remainingSeconds 12 and directionCode 5 end the string with
	 * ",30,12,5". A null lightsType, timeReliability or lightsStatus throws NullPointerException
	 * here. If getValue returns a number, the String.valueOf wrapper is what makes the first two
	 * values join as text instead of being added together.
	 */
	public String toDataString() {
		return  String.valueOf(lightsType.getValue()) +
				timeReliability.getValue() +
				StringUtils.getString(readyPedestrianSignal) +
				StringUtils.getString(unProtectedSignal) +
				lightsStatus.getValue() + "," +
				totalSeconds + "," +
				remainingSeconds + "," +
				directionCode;
	}

	public eLightsType getLightsType() {
		return lightsType;
	}

	public eTimeReliability getTimeReliability() {
		return timeReliability;
	}

	public boolean isReadyPedestrianSignal() {
		return readyPedestrianSignal;
	}

	public boolean isUnProtectedSignal() {
		return unProtectedSignal;
	}

	public eLightsStatus getLightsStatus() {
		return lightsStatus;
	}

	public int getTotalSeconds() {
		return totalSeconds;
	}

	public int getRemainingSeconds() {
		return remainingSeconds;
	}

	public int getDirectionCode() {
		return directionCode;
	}

	public void setLightsType(eLightsType lightsType) {
		this.lightsType = lightsType;
	}

	public void setTimeReliability(eTimeReliability timeReliability) {
		this.timeReliability = timeReliability;
	}

	public void setReadyPedestrianSignal(boolean readyPedestrianSignal) {
		this.readyPedestrianSignal = readyPedestrianSignal;
	}

	public void setUnProtectedSignal(boolean unProtectedSignal) {
		this.unProtectedSignal = unProtectedSignal;
	}

	public void setLightsStatus(eLightsStatus lightsStatus) {
		this.lightsStatus = lightsStatus;
	}

	public void setTotalSeconds(int totalSeconds) {
		this.totalSeconds = totalSeconds;
	}

	public void setRemainingSeconds(int remainingSeconds) {
		this.remainingSeconds = remainingSeconds;
	}

	public void setDirectionCode(int directionCode) {
		this.directionCode = directionCode;
	}

}
