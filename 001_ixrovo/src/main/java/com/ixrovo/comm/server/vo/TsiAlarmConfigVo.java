/*
 * Holds one alarm setting, with Lombok @Data supplying accessors, equals and toString, plus string
 * constants that name alarm codes by group: system, communication and Kafka.
 */
package com.ixrovo.comm.server.vo;

import lombok.Data;

@Data
public class TsiAlarmConfigVo {
	/*........................................................................
	 * System Code 관련 
	 *......................................................................*/
	public static String SYS_00		= "SYS_00";
	public static String SYS_01		= "SYS_01";
	public static String SYS_02		= "SYS_02";
	public static String SYS_03		= "SYS_03";

	/*........................................................................
	 * Communication Code 관련 
	 *......................................................................*/
	public static String COMM_01		= "COMM_01";
	/**
	 * The inbound handler raises this code when a channel with no node bound goes read-idle, if
	 * TsiAlarmManager.checkAlarm reports it enabled.
	 */
	public static String COMM_02		= "COMM_02";	// Time Out
	
	/*........................................................................
	 * Kafka Code 관련 
	 *......................................................................*/
	public static String KAFKA_01		= "KAFKA_01";
	public static String KAFKA_02		= "KAFKA_02";
	
	private String alarmCode;
	private String desc;
	private int value;
	private boolean useYn;
}
