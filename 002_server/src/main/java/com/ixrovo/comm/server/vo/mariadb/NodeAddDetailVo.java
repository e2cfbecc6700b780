/*
 * Lombok @Data bean; nodeId is a boxed Long, so it may be null.
 */
package com.ixrovo.comm.server.vo.mariadb;

import lombok.Data;

@Data
public class NodeAddDetailVo {

	private Long nodeId;
	private int originDirCode;
	private int addNodeOrder;
	private String addDirCode;

}
