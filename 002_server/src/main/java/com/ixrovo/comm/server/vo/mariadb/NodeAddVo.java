/*
 * Groups detail entries under one origin node; the list is stored by reference.
 */
package com.ixrovo.comm.server.vo.mariadb;

import lombok.Data;

import java.util.List;

@Data
public class NodeAddVo {

	private Long originNodeId;
	private List<NodeAddDetailVo> addDetailList;
}
