package com.ixrovo.comm.server.vo.mariadb;

/**
 * DBMS 워커 종료 신호.
 */
public class ProcessExitVo extends AbstractDbmsVo {

	public ProcessExitVo(int dbmsType) {
		super(dbmsType);
	}
}
