/*
 * Carries a server id, node id, integer status and IP address string, plus the inherited type code
 * and timestamps.
 */
package com.ixrovo.comm.server.vo.mariadb;

import lombok.ToString;

@ToString
public class NodeStatusVo extends AbstractDbmsVo {

	private int serverId;
	/**
	 * A primitive long, unlike the boxed Long nodeId in NodeVo, so it can never be null and
	 * defaults to 0.
	 */
	private long nodeId;
	private int status;
	private String ipAddr;

	public NodeStatusVo(int dbmsType) {
		super(dbmsType);
	}

	public int getServerId() {
		return this.serverId;
	}

	public long getNodeId() {
		return this.nodeId;
	}

	public int getStatus() {
		return this.status;
	}

	public String getIpAddr() {
		return this.ipAddr;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public void setNodeId(long nodeId) {
		this.nodeId = nodeId;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setIpAddr(String ipAddr) {
		this.ipAddr = ipAddr;
	}
}
