package com.ixrovo.comm.server.mybatis.vo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 알람 정보 객체
 *
 */
@Getter
@Setter
@ToString
public class AlarmOccrVo extends AbstractDbmsVo {
	protected String alarmCode;      // 알람코드
	protected String alarmTarget;    // 5G CIXA NODE ID & CSR TYP
	protected String alarmValue;     // 발생시간
	
	/**
	 * dbmsType is stored as given; nothing checks it against DBMS_ALARM_OCCR_HS.
	 */
	public AlarmOccrVo(int dbmsType) {
		super(dbmsType);
	}
}
