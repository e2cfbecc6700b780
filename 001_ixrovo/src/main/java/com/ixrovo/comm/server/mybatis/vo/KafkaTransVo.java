/*
 * DBMS record with a host name, a status and three long time fields; the caller supplies the type
 * code at construction.
 */
package com.ixrovo.comm.server.mybatis.vo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class KafkaTransVo extends AbstractDbmsVo {
	protected long sendNanoTime;
	protected String hostName;
	protected long status;
	protected long sendTm;
	protected long recvTm;

	public KafkaTransVo(int statType) {
		super(statType);
	}
}
