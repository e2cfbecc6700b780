/*
 * Groups a list of detail entries under one origin node id; Lombok equals compares that list
 * element by element, in order.
 */
package com.ixrovo.comm.server.mybatis.vo;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class NodeAddVo {
	private Long originNodeId;
	private List<NodeAddDetailVo> addDetailList;
}
