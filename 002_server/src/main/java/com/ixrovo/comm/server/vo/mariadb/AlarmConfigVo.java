/*
 * Mutable holder for one alarm setting, outside the AbstractDbmsVo hierarchy, so it has no type
 * code or timestamps.
 */
package com.ixrovo.comm.server.vo.mariadb;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Equality and hash cover all four fields, so changing one after using the object as a hash key
 * loses it.
 */
@EqualsAndHashCode
@ToString
public class AlarmConfigVo {

	private String alarmCode;
	private String desc;
	private int value;
	private String useYn;

	public String getAlarmCode() {
		return alarmCode;
	}

	public String getDesc() {
		return desc;
	}

	public int getValue() {
		return value;
	}

	public String getUseYn() {
		return useYn;
	}

	public void setAlarmCode(String alarmCode) {
		this.alarmCode = alarmCode;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void setUseYn(String useYn) {
		this.useYn = useYn;
	}
}
