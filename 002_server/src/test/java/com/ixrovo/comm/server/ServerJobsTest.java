/*
 * Exercises the HTTP report endpoints, the scheduler's jobs called directly rather than on their
 * timers, and the trace file that switches dumps and reports on and off. Most tests change state
 * of the single shared context (the trace file, an alarm threshold, node fields, table rows) and
 * put it back in finally, since the other test classes run against the same server.
 * OutputCaptureExtension captures console output so report and dump lines can be matched.
 */
package com.ixrovo.comm.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrovo.comm.server.config.TraceConfig;
import com.ixrovo.comm.server.repository.TsiAlarmManager;
import com.ixrovo.comm.server.repository.TsiNodeManager;
import com.ixrovo.comm.server.scheduler.ApplicationScheduler;
import com.ixrovo.comm.server.vo.TsiAlarmConfigVo;
import com.ixrovo.comm.server.vo.TsiNodeVo;
import com.ixrovo.stubs.CvimControllerStub;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;

/** Jobs 7 to 12: HTTP reports, the scheduled jobs and the trace file. */
@ExtendWith(OutputCaptureExtension.class)
class ServerJobsTest extends ServerTestBase {

    @Autowired
    TestRestTemplate http;
    @Autowired
    ApplicationScheduler scheduler;
    @Autowired
    TraceConfig traceConfig;
    @Autowired
    TsiNodeManager nodeManager;
    @Autowired
    TsiAlarmManager alarmManager;

    /**
     * Single-integer query; args bind to the ? placeholders in order.
     */
    private int rows(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }

    @Test
    void job7HttpReports() throws Exception {
        try (CvimControllerStub controller = new CvimControllerStub("127.0.0.1", TCP_PORT)) {
            controller.send(signal(1002));
            // Waits for the connection so the session line for 1002 shows it connected.
            assertTrue(waitFor(5_000, () -> nodeManager.get(1002).isConnect()));

            String info = http.getForObject("/info", String.class);
            assertTrue(info.contains("Report Node Sessions: " + nodeManager.size() + " Nodes."));
            // (?s) lets .* span lines; the pattern requires a session line with an index, node
            // 1002, the flag string N-YNNY and then Y.
            assertTrue(info.matches("(?s).*\\n\\s+\\d+\\s+1002 N-YNNY\\s+Y .*"), info);
            assertTrue(info.contains(" TRACE DUMP: "));

            String page = http.getForObject("/info-page?page=1&size=2", String.class);
            // Two nodes per page, rounded up: 9 nodes give (9 + 1) / 2 = 5 pages.
            int pages = (nodeManager.size() + 1) / 2;
            // page=1 is reported as Page 2, so the query parameter counts from 0.
            assertTrue(page.contains("(Page 2 / " + pages + ")"), page);
            // Exactly two node lines on the page; the pattern allows an optional *** after the
            // index.
            assertEquals(2, page.lines().filter(l -> l.matches("\\s+\\d+(\\*\\*\\*)?\\s+\\d+ [YN]-.*")).count());

            assertTrue(http.getForObject("/info/packet", String.class).contains("Packet Worker: 4 EA"));
            assertTrue(http.getForObject("/info/logging", String.class).contains("Logging Worker is disabled"));
            assertTrue(http.getForObject("/info/dbms", String.class).contains("Dbms Worker: 2 EA"));
            assertTrue(http.getForObject("/info/alarm", String.class).contains("***Un Registered Node Information."));
        }
    }

    @Test
    void job8TrafficStatisticsRow() throws Exception {
        int before = rows("SELECT COUNT(*) FROM tb_tsc_comm_tps_hs");
        // Called directly instead of waiting for its schedule; the row may land after the call
        // returns, hence the poll.
        scheduler.staticsForPacketSecond();
        assertTrue(waitFor(5_000, () -> rows("SELECT COUNT(*) FROM tb_tsc_comm_tps_hs") > before));
        assertTrue(rows("SELECT COUNT(*) FROM tb_tsc_comm_tps_hs WHERE id = 0 AND host_name IS NOT NULL") > 0);
    }

    @Test
    void job9KafkaPingComesBackAndSlowPingsRaiseKafka02() throws Exception {
        int before = rows("SELECT COUNT(*) FROM tb_tsc_kafka_trans_hs WHERE status = 1");
        // Each outer round calls the check again and waits 2 s for a new status-1 row, for up to
        // 20 s overall, so one slow ping does not fail the test.
        assertTrue(waitFor(20_000, () -> {
            scheduler.checkKafkaServerAlive();
            return waitFor(2_000, () -> rows("SELECT COUNT(*) FROM tb_tsc_kafka_trans_hs WHERE status = 1") > before);
        }));

        // any round trip is slower than 0 us
        TsiAlarmConfigVo kafka02 = alarmManager.get(TsiAlarmConfigVo.KAFKA_02);
        int threshold = kafka02.getValue();
        // The alarm config object is shared, so the saved threshold is restored in finally.
        kafka02.setValue(0);
        try {
            scheduler.checkKafkaServerAlive();
            assertTrue(waitFor(10_000, () -> rows("SELECT COUNT(*) FROM tb_tsc_alarm_hs WHERE alarm_code = 'KAFKA_02'") > 0));
        } finally {
            kafka02.setValue(threshold);
        }
    }

    @Test
    void job10ReportsFollowTheTraceFile(CapturedOutput output) {
        // Adds both report switches to the start contents; loadTraceInfo reads them and
        // reportSystem then logs the session and queue reports.
        writeTraceFile(TRACE_AT_START + "session-report=true\nqueue-report=true\n");
        try {
            scheduler.loadTraceInfo();
            scheduler.reportSystem();
            assertTrue(output.getOut().contains("Report Node Sessions: " + nodeManager.size() + " Nodes."), output.getOut());
            assertTrue(output.getOut().contains("Worker Queue Information."));
        } finally {
            writeTraceFile(TRACE_AT_START);
            scheduler.loadTraceInfo();
        }
        // Once the start file is reloaded, session-report is off again.
        assertFalse(traceConfig.isSessionReport());
    }

    @Test
    void job11DumpAtStartAndOnChange(CapturedOutput output) throws Exception {
        // applied at start, once the nodes were loaded
        assertTrue(nodeManager.get(1001).isDump());
        // Both come from DUMP=1001,1003, written by ServerTestBase before the context started.
        assertTrue(nodeManager.get(1003).isDump());
        assertEquals(Set.of(1001L, 1003L), traceConfig.getCurrentDumpNodeIds());

        // the stored address differs from 127.0.0.1, so the first frame files 1004 under it
        nodeManager.get(1004).setIpAddr("10.0.0.5");
        try (CvimControllerStub controller = new CvimControllerStub("127.0.0.1", TCP_PORT)) {
            controller.send(signal(1004));
            // the address is filed after the node is marked connected
            assertTrue(waitFor(5_000, () -> nodeManager.get(1004).isConnect()
                    && nodeManager.getIpAddr("127.0.0.1") == nodeManager.get(1004)));
            // Kept to check its tcp-dump flag and channel pipeline after each reload.
            TsiNodeVo tcpDumped = nodeManager.getIpAddr("127.0.0.1");

            // disable 1001, keep 1003, enable 1004; wire dump for 127.0.0.1
            writeTraceFile("DUMP=1003, 1004\nTCP-DUMP=127.0.0.1\n");
            scheduler.loadTraceInfo();
            assertFalse(nodeManager.get(1001).isDump());
            assertTrue(nodeManager.get(1003).isDump());
            assertTrue(nodeManager.get(1004).isDump());
            assertTrue(tcpDumped.isTcpDump());
            // The dumpLogger handler appears in the pipeline some time after the reload, so it is
            // polled.
            assertTrue(waitFor(2_000, () -> tcpDumped.getChannel().pipeline().get("dumpLogger") != null));

            // Waits past the 600 ms drop window so the next frame is not discarded.
            Thread.sleep(700);
            controller.send(CvimControllerStub.frame(1004, CvimControllerStub.entry(0x10, 1, 30, 19, 10)));
            // 25 bytes = 10 head + 8 status header + 5 entry + 2 checksum; the per-node dump logs
            // RECV and the wire dump logs READ for the same frame.
            assertTrue(waitFor(5_000, () -> output.getOut().contains("RECV: 1004, 25 bytes, 7E7E")));
            assertTrue(output.getOut().contains("READ: 25B"));

            writeTraceFile(TRACE_AT_START);
            scheduler.loadTraceInfo();
            assertFalse(tcpDumped.isTcpDump());
            // Reloading the start file removes the handler again.
            assertTrue(waitFor(2_000, () -> tcpDumped.getChannel().pipeline().get("dumpLogger") == null));
        } finally {
            writeTraceFile(TRACE_AT_START);
            scheduler.loadTraceInfo();
        }
        assertTrue(nodeManager.get(1001).isDump());
        // The start file marks 1001 for dump again and leaves 1004 out.
        assertFalse(nodeManager.get(1004).isDump());
    }

    @Test
    void job11AMalformedTraceFileLeavesNoFileOpen() {
        // Malformed content for the loader to fail on.
        writeTraceFile("DUMP=\\u00zz\n");
        try {
            // Counts open descriptors under /proc/self/fd, so this check needs Linux.
            int before = new File("/proc/self/fd").list().length;
            for (int ii = 0; ii < 50; ii++) {
                scheduler.loadTraceInfo();
            }
            // Fewer than 25 new descriptors after 50 failed loads, so a failed load does not keep
            // its file open.
            assertTrue(new File("/proc/self/fd").list().length - before < 25);
        } finally {
            writeTraceFile(TRACE_AT_START);
            scheduler.loadTraceInfo();
        }
    }

    @Test
    void job12ReloadPicksUpNewNodesAndWritesTheRunState() {
        // Inserted straight into the table, so the manager knows nothing of 1006 until
        // loadBaseDatabase runs.
        jdbc.update("INSERT INTO tb_tsc_node (node_id, ip_addr, use_yn, cvim_yn, node_yn, test_yn) VALUES (1006, '10.0.0.7', 'Y', 'Y', 'N', 'N')");
        try {
            assertEquals(null, nodeManager.get(1006));
            scheduler.loadBaseDatabase();
            assertTrue(nodeManager.get(1006).isRegistered());
            // node_yn 'N' shows up as isSendNode false.
            assertFalse(nodeManager.get(1006).isSendNode());
            Map<String, Object> process = jdbc.queryForMap("SELECT * FROM tb_tsc_process WHERE process_id = 'tsi-comm-server-0'");
            // State 1 after a reload, where ServerStartTest expects 0 right after start.
            assertEquals(1, ((Number) process.get("process_state")).intValue());
            assertNotNull(process.get("run_dt"));
        } finally {
            // Removes the row so later tests see only the start data set.
            jdbc.update("DELETE FROM tb_tsc_node WHERE node_id = 1006");
        }
    }
}
