/*
 * Holds three abnormal-state flags for a signal controller and renders them as a compact data
 * string. Lombok generates equals, hashCode and toString over all three fields.
 */
package com.ixrovo.comm.server.dto;

import com.ixrovo.common.utils.StringUtils;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class TsiCvimAbnormal {

	public boolean inSignalConflict;
	
	public boolean inCenterComm;
	
	public boolean inScuComm;

	/**
	 * Joins the three flags in a fixed order, conflict then center comm then SCU comm, with no
	 * separator. Any parser of this string depends on that order.
	 */
	public String toDataString() {
			return StringUtils.getString(inSignalConflict) + 
				   StringUtils.getString(inCenterComm) +
				   StringUtils.getString(inScuComm);   
	}

	public boolean isInSignalConflict() {
		return inSignalConflict;
	}

	public boolean isInCenterComm() {
		return inCenterComm;
	}

	public boolean isInScuComm() {
		return inScuComm;
	}

	public void setInSignalConflict(boolean inSignalConflict) {
		this.inSignalConflict = inSignalConflict;
	}

	public void setInCenterComm(boolean inCenterComm) {
		this.inCenterComm = inCenterComm;
	}

	public void setInScuComm(boolean inScuComm) {
		this.inScuComm = inScuComm;
	} 
	
}
