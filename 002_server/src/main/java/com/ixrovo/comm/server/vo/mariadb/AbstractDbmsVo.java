/*
 * Base class for records that carry one of the DBMS_ type codes below; its constructor stamps each
 * instance with a time string and a nanoTime value, and subclasses add their own fields on top.
 */
package com.ixrovo.comm.server.vo.mariadb;

import com.ixrovo.common.utils.TimeUtils;

public abstract class AbstractDbmsVo {

	public static final int DBMS_NONE = 0;
	public static final int DBMS_NODE_STATUS = 1;
	public static final int DBMS_TPMS_STAT_1S= 2;
	public static final int DBMS_KAFKA_TRANS_HS = 3;
	public static final int DBMS_ALARM_OCCR_HS = 4;
	public static final int DBMS_PROCESS_STATE = 5;
	public static final int DBMS_NODE_IP_UPDATE = 6;

	protected int dbmsType;
	protected String eventDt;
	protected long createTime;

	public AbstractDbmsVo(int dbmsType) {
		this.dbmsType = dbmsType;
		this.eventDt = TimeUtils.getCurrentTimeString();
		// System.nanoTime has an arbitrary origin, so createTime only means something as a
		// difference from another nanoTime reading taken in the same JVM.
		this.createTime = System.nanoTime();
	}
	
	public int getDbmsType() {
		return this.dbmsType;
	}
	public String getEventDt() {
		return this.eventDt;
	}
	public long getCreateTime() {
		return this.createTime;
	}
	
	public void setDbmsType(int dbmsType) {
		this.dbmsType = dbmsType;
	}
	public void setEventDt(String eventDt) {
		this.eventDt = eventDt;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	
	@Override
	public String toString() {
		return "AbstractDbmsVo(dbmsType=" + this.getDbmsType() + ", eventDt=" 
				+ this.getEventDt() + ", createTime=" + this.getCreateTime() + ")";
	}
}
