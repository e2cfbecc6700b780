/*
 * Holds a host name, a status and three time-like long values on top of the inherited type code
 * and timestamps.
 */
package com.ixrovo.comm.server.vo.mariadb;

import lombok.ToString;

@ToString
public class KafkaTransVo extends AbstractDbmsVo {

	/**
	 * Stays 0 until set; the constructor fills only the inherited createTime, never this field.
	 */
	protected long sendNanoTime;
	protected String hostName;
	protected long status;
	protected long sendTm;
	protected long recvTm;

	/**
	 * The type code is whatever the caller passes; it is not checked here.
	 */
	public KafkaTransVo(int statType) {
		super(statType);
	}
	
	public long getSendNanoTime() 	{ return this.sendNanoTime; }
	public String getHostName() 	{ return this.hostName; }
	public long getStatus() 		{ return this.status; }
	public long getSendTm() 		{ return this.sendTm; }
	public long getRecvTm() 		{ return this.recvTm; }
	
	public void setSendNanoTime(long sendNanoTime)	{ this.sendNanoTime = sendNanoTime; }
	public void setHostName(String hostName)		{ this.hostName = hostName; }
	public void setStatus(long status)				{ this.status = status; }
	public void setSendTm(long sendTm)				{ this.sendTm = sendTm; }
	public void setRecvTm(long recvTm)				{ this.recvTm = recvTm; }
}
