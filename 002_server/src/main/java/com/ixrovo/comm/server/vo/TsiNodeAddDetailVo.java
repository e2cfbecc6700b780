package com.ixrovo.comm.server.vo;

import lombok.Data;

/**
 * 단방향 노드(DEV노드)와 연결된 양방향을 담기 위한 TsiNodeVo 의 보조 객체<br>
 * TsiNodeVo.TsiNodeAddVo.addNodeMap 에서 관리됨<br>
 * NOTI(04)패킷 분석 시 생성되며, ALC(06)패킷에서 수정됨<br>
 */
@Data
public class TsiNodeAddDetailVo {
	/** 1개 단방향 장치 노드에 연결된 최대 양방향 노드수 */
	public static int MAX_NODE_ADD = 0x0A;
	
	/** 단방향 장치(DEV 노드)의 노드 ID */
	private long nodeId;
	/** NOTI(04) 패킷에서의 nodeId에 대한 최초 dirCode */
	private int originDirCode;
	/** NOTI(04) 패킷에서의 해당 addDirCode 배열에서의 index */
	private int addNodeOrder;
	/** NOTI(04) 패킷의 DEV 장치 노드 dirCode에 대한 addNode들의 dirCode 리스트(addDirCode 배열로 구성됨) */
	private byte[] addDirCode;
	/** 단방향 장치(DEV 노드) TsiNodeVo 객체 */
	private TsiNodeVo nodeObj;
	
	/** NOTI(04) 패킷에서 유입된 형태의 addDirCode 설정 함수(','로 구분된 문자열 -> 배열 형태) */
	public void setAddDirCode(String addDirCode) {
		// A null input, an empty string or any item that is not an integer leaves addDirCode null
		// instead of partly filled.
		try {
			String[] arrAddDirCode = addDirCode.split(",");
			int ii, addDirCount = arrAddDirCode.length;
			if(addDirCount > 0) {
				this.addDirCode = new byte[addDirCount];
				for(ii = 0; ii < arrAddDirCode.length; ii++) {
					// The cast keeps only the low 8 bits, so 300 is stored as 44.
					this.addDirCode[ii] = (byte)Integer.parseInt(arrAddDirCode[ii].trim());
				}
			} else {
				// Reached only when the string holds nothing but commas, since split then returns
				// no items.
				this.addDirCode = null;
			}
		} catch (Exception e) {
			this.addDirCode = null;
		}
	}
}
