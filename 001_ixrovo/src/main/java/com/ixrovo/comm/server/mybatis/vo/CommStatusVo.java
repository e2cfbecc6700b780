/*
 * DBMS record holding an id, a session count and two long counters; the caller supplies the type
 * code at construction, so this class does not fix it.
 */
package com.ixrovo.comm.server.mybatis.vo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * CIXA SERVER TPS 객체
 *
 */
@Getter
@Setter
@ToString
public class CommStatusVo extends AbstractDbmsVo {
	protected int id;
	protected int sessions;
	protected long trans;
	protected long bytes;
	
	public CommStatusVo(int statType) {
		super(statType);
	}
}
