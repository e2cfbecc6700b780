/*
 * Links an origin node id to its add-node details, held in a Hashtable keyed by Integer.
 */
package com.ixrovo.comm.server.vo;

import java.util.Hashtable;
import java.util.Map;

import lombok.Data;

@Data
public class TsiNodeAddVo {
	private long originNodeId;
	Map<Integer, TsiNodeAddDetailVo> addNodeMap = new Hashtable<Integer, TsiNodeAddDetailVo>();
}
