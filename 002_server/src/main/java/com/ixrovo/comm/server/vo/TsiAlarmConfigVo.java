package com.ixrovo.comm.server.vo;

import lombok.Data;

/**
 * Alarm 정책 설정Vo (ALARM_CONFIG)
 */
@Data
public class TsiAlarmConfigVo {

    /** TSI SW 종료			  : exit() */
    public static String SYS_00 = "SYS_00";
    /** TSI SW 비정상 종료의심  : segmentation fault(signal(11), gdb backtrace, core dump) */
    public static String SYS_01 = "SYS_01";
    /** TSI 타 SW 종료		  : 정상종료 소켓을 종료 요청 */
    public static String SYS_02 = "SYS_02";
    /** TSI TCP 전송 Process  seg fault */
    public static String SYS_03 = "SYS_03";

    /** On Unit Count 불일치*/
    public static String COMM_01 = "COMM_01";
    /** Off Unit Count 불일치*/
    public static String COMM_02 = "COMM_02";

    /** TSI -> KAFKA 전송 Queue Full */
    public static String KAFKA_01 = "KAFKA_01";
    /** KAFKA -> TSI 수신 Queue Full */
    public static String KAFKA_02 = "KAFKA_02";

    private String alarmCode;
    private String desc;
    private int value;
    private boolean useYn;
}
