/*
 * Plain mutable holder for one alarm setting; Lombok generates accessors, toString, and equals and
 * hashCode over all its fields.
 */
package com.ixrovo.comm.server.mybatis.vo;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class AlarmConfigVo {
	private String alarmCode;
	private String desc;
	private int value;
	private String useYn;
}
