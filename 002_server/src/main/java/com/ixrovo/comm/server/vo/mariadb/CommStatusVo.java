/*
 * Per-host counter snapshot with a session count as int and transaction and byte totals as long,
 * plus the inherited type code and timestamps.
 */
package com.ixrovo.comm.server.vo.mariadb;

import lombok.ToString;

@ToString
public class CommStatusVo extends AbstractDbmsVo {

	protected String hostName;
	protected int id;
	protected int sessions;
	protected long trans;
	protected long bytes;

	/**
	 * The argument is stored as dbmsType; the constructor does not check it against the
	 * AbstractDbmsVo constants.
	 */
	public CommStatusVo(int statType) {
		super(statType);
	}
	
	public String getHostName()		{ return this.hostName; }
	public int getId()				{ return this.id; }
	public int getSessions()		{ return this.sessions; }
	public long getTrans()			{ return this.trans; }
	public long getBytes()			{ return this.bytes; }

	public void setHostName(String hostName)	{ this.hostName = hostName; }
	public void setId(int id)					{ this.id = id; }
	public void setSessions(int sessions)		{ this.sessions = sessions; }
	public void setTrans(long trans)			{ this.trans = trans; }
	public void setBytes(long bytes)			{ this.bytes = bytes; }
}
