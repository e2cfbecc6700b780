package com.ixrovo.comm.server.mybatis.vo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 5G NODE 상태 객체
 *
 */
@Getter
@Setter
@ToString
public class NodeStatusVo extends AbstractDbmsVo {
	/**
	 * Primitive long, unlike NodeVo's Long, so an unset nodeId reads as 0.
	 */
	private long nodeId;     // 5G CIXA NODE ID
	private int status;      // 5G CIXA NODE 상태
	private String ipAddr;   // 5G CIXA NODE IP ADDRESS
	
	public NodeStatusVo(int dbmsType) {
		super(dbmsType);
	}
	
}
