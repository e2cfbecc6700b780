/*
 * Detail record for one node added to an origin node.
 */
package com.ixrovo.comm.server.vo;

import lombok.Data;

@Data
public class TsiNodeAddDetailVo {
	private long nodeId;
	private int originDirCode;
	private int addNodeOrder;
	private byte[] addDirCode = new byte[2];
	private TsiNodeVo nodeObj;


	/**
	 * Parses "a,b" into two bytes, so "3,7" gives {3,7}; extra parts are ignored, and on null or
	 * bad input any byte not yet parsed stays 0.
	 */
	public void setAddDirCode(String addDirCode) {
		this.addDirCode[0] = 0;
		this.addDirCode[1] = 0;
		try {
			String[] arrAddDirCode = addDirCode.split(",");
			if (arrAddDirCode.length >= 1) {
				this.addDirCode[0] = (byte)  Integer.parseInt(arrAddDirCode[0]);
			}
			if (arrAddDirCode.length >= 2) {
				this.addDirCode[1] = (byte)  Integer.parseInt(arrAddDirCode[1]);
			}
		} catch (Exception e) {
			// NOP
		}
	}
}
