/*
 * Record of one alarm occurrence whose code, target and value are all held as strings, on top of
 * the inherited type code and timestamps.
 */
package com.ixrovo.comm.server.vo.mariadb;

import lombok.ToString;

/**
 * Lombok's default toString leaves out superclass fields, so dbmsType, eventDt and createTime do
 * not appear in it.
 */
@ToString
public class AlarmOccrVo extends AbstractDbmsVo {

	protected String alarmCode;
	protected String alarmTarget;
	protected String alarmValue;

	public AlarmOccrVo(int dbmsType) {
		super(dbmsType);
	}

	public String getAlarmCode() {
		return alarmCode;
	}

	public String getAlarmTarget() {
		return alarmTarget;
	}

	public String getAlarmValue() {
		return alarmValue;
	}

	public void setAlarmCode(String alarmCode) {
		this.alarmCode = alarmCode;
	}

	public void setAlarmTarget(String alarmTarget) {
		this.alarmTarget = alarmTarget;
	}

	public void setAlarmValue(String alarmValue) {
		this.alarmValue = alarmValue;
	}
}
