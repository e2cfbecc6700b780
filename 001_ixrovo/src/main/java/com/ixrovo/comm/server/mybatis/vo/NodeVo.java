package com.ixrovo.comm.server.mybatis.vo;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

// 5G CIXA NODE 정보 객체 관련 클래스
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class NodeVo {
	/**
	 * Equality covers all six fields; nodeId is a boxed Long and may be null.
	 */
	private Long nodeId;   // 5G CIXA PI SERV ID 
	private String ipAddr; // 5G CIXA PI SERV IP 
	/**
	 * Yn flags are plain strings; no allowed value is enforced here.
	 */
	private String useYn;  // 5G CIXA PI SERV 사용여부
	private String cvimYn; // 5G CIXA PI CVIM 모드 1.0/2.0
	private String nodeYn; // 5G CIXA PI SERV 구성 NODE 모드 1.0/2.0
	private String testYn; // 5G CIXA PI SERV 테스트 여부
}
