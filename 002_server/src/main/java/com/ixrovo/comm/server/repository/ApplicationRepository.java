/*
 * Exposes one shared static ProcessStateVo, built with the process-state DBMS identifier,
 * reachable without injection.
 */
package com.ixrovo.comm.server.repository;

import com.ixrovo.comm.server.vo.mariadb.AbstractDbmsVo;
import com.ixrovo.comm.server.vo.mariadb.ProcessStateVo;

public class ApplicationRepository {
    public static final ProcessStateVo processStateVo = new ProcessStateVo(AbstractDbmsVo.DBMS_PROCESS_STATE);
}
