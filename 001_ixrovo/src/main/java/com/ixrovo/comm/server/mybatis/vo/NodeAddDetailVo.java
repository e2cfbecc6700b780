/*
 * Mutable holder for one added-node entry tied to a node id; Lombok equals and hashCode compare
 * all four fields.
 */
package com.ixrovo.comm.server.mybatis.vo;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class NodeAddDetailVo {
	private Long nodeId;
	private int originDirCode;
	private int addNodeOrder;
	private String addDirCode;
}
