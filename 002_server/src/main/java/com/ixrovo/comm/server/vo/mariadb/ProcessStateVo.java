/*
 * DBMS value object of the given type holding one process id, set after construction; Lombok's
 * @ToString prints it.
 */
package com.ixrovo.comm.server.vo.mariadb;

import lombok.ToString;

@ToString
public class ProcessStateVo extends AbstractDbmsVo {

	private String processId;

	public ProcessStateVo(int dbmsType) {
		super(dbmsType);
	}

	public String getProcessId() {
		return this.processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}
}
