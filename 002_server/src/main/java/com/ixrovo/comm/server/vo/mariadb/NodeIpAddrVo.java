/*
 * Pairs a node id with an IP address string on top of the inherited type code and timestamps.
 */
package com.ixrovo.comm.server.vo.mariadb;

import lombok.ToString;

@ToString
public class NodeIpAddrVo extends AbstractDbmsVo {

	/**
	 * Primitive, so it reads 0 until set.
	 */
	private long nodeId;
	private String ipAddr;

	public NodeIpAddrVo(int dbmsType) {
		super(dbmsType);
	}

	public long getNodeId() {
		return this.nodeId;
	}

	public String getIpAddr() {
		return this.ipAddr;
	}

	public void setNodeId(long nodeId) {
		this.nodeId = nodeId;
	}

	public void setIpAddr(String ipAddr) {
		this.ipAddr = ipAddr;
	}
}
