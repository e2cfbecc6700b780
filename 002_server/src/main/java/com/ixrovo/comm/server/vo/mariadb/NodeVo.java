/*
 * Lombok @Data node row; the four Yn flags are Strings, not booleans.
 */
package com.ixrovo.comm.server.vo.mariadb;

import lombok.Data;

@Data
public class NodeVo {

    private Long nodeId;
    private String ipAddr;
    private String useYn;
    private String cvimYn;
    private String nodeYn;
    private String testYn;
}
