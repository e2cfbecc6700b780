/*
 * Base for DBMS record objects; each subclass constructor passes an int type code, which is kept
 * with a time string taken at construction.
 */
package com.ixrovo.comm.server.mybatis.vo;

import com.ixrovo.app.common.utils.TimeUtils;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * DBMS 등록 Entity의 Base클래스
 *
 */
@Getter
@Setter
@ToString
public abstract class AbstractDbmsVo {
	public static final int DBMS_NODE_STATUS = 1;
	public static final int DBMS_TPMS_STAT_1S = 2;
	public static final int DBMS_KAFKA_TRANS_HS = 3;
	public static final int DBMS_ALARM_OCCR_HS = 4;
	public static final int DBMS_PROCESS_STATE = 5;
	protected int dbmsType;          // DBMS 등록 Entity Type
	protected String eventDt;        // DBMS 등록 일자
	
	public AbstractDbmsVo(int dbmsType) {
		this.dbmsType = dbmsType;
		// Set once here, so it marks when the object was created, not when it was stored.
		this.eventDt = TimeUtils.getCurrentTimeString();
	}
}
