package com.ixrovo.comm.server.vo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;

/**
 * 단방향 노드(DEV노드)와 연결된 양방향을 담기 위한 TsiNodeVo 의 보조 클래스<br>
 * TsiNodeVo.TsiNodeAddVo 에서 관리됨<br>
 */
@Data
public class TsiNodeAddVo {
	/** 단방향 장치(DEV 노드)의 nodeId */
	private long originNodeId;
	/** nodeId 단위 해당하는 DEV 장치에 연결된 addNode 처리부 */
	Map<Integer, TsiNodeAddDetailVo> addNodeMap;
	
	public TsiNodeAddVo() {
		// A concurrent map, so entries can be added and read from different threads without extra
		// locking.
		this.addNodeMap = new ConcurrentHashMap<>();
	}
}
