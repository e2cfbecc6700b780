/*
 * Checks the state right after startup: nodes, an add-on node and the alarm configuration loaded
 * from test data, the TCP port accepting connections, one SYS_00 Running alarm row, and a process
 * row with state 0 and a start time. A second test builds a NettyTcpServer outside Spring with an
 * invalid thread count to check that run() wraps the failure in IllegalStateException and keeps
 * the cause.
 */
package com.ixrovo.comm.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrovo.comm.server.config.TsiCvimServerConfig;
import com.ixrovo.comm.server.repository.TsiAlarmManager;
import com.ixrovo.comm.server.repository.TsiNodeAddManager;
import com.ixrovo.comm.server.repository.TsiNodeManager;
import com.ixrovo.comm.server.xnet.NettyTcpServer;

import java.net.Socket;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Job 1: start. */
class ServerStartTest extends ServerTestBase {

    @Autowired
    TsiNodeManager nodeManager;
    @Autowired
    TsiNodeAddManager nodeAddManager;
    @Autowired
    TsiAlarmManager alarmManager;

    @Test
    void startLoadsTheDatabaseBindsThePortAndRecordsRunning() throws Exception {
        assertTrue(nodeManager.get(1001).isRegistered());
        assertTrue(nodeManager.get(3001).isAddNodeEnabled());
        assertNotNull(nodeAddManager.get(3001));
        // COMM_01 is enabled, which ControllerJobsTest expects when an unknown node connects.
        assertTrue(alarmManager.checkAlarm("COMM_01"));

        try (Socket socket = new Socket("127.0.0.1", TCP_PORT)) {
            // A plain socket is enough to show the port is bound.
            assertTrue(socket.isConnected());
        }

        assertEquals(1, jdbc.queryForObject(
                "SELECT COUNT(*) FROM tb_tsc_alarm_hs WHERE alarm_code = 'SYS_00' AND alarm_target = 'tsi-comm-server-0' AND alarm_value = 'Running'",
                Integer.class));
        Map<String, Object> process = jdbc.queryForMap("SELECT * FROM tb_tsc_process WHERE process_id = 'tsi-comm-server-0'");
        assertEquals(0, ((Number) process.get("process_state")).intValue());
        assertNotNull(process.get("start_dt"));
        // every node has a status row from the start
        assertEquals(jdbc.queryForObject("SELECT COUNT(*) FROM tb_tsc_node", Integer.class),
                jdbc.queryForObject("SELECT COUNT(*) FROM tb_tsc_node_status", Integer.class));
    }

    @Test
    void aBootstrapThatCannotBeBuiltFailsTheRunWithItsCause() {
        TsiCvimServerConfig config = new TsiCvimServerConfig();
        // -1 accept threads makes building the bootstrap fail with IllegalArgumentException, as
        // the cause assertion below requires.
        config.setAcceptThreads(-1);
        NettyTcpServer server = new NettyTcpServer(config) {};
        // run() throws instead of returning, carrying the original exception as its cause.
        IllegalStateException e = assertThrows(IllegalStateException.class, server::run);
        assertTrue(e.getCause() instanceof IllegalArgumentException, e.getCause().toString());
    }
}
