/*
 * Runs the real server in a child JVM and checks that SIGTERM shuts it down cleanly, with the
 * shutdown recorded in the database. The child is launched from the application's main class with
 * a test database, a free web port, server id 7, a fixed TCP port and the embedded Kafka brokers.
 * The test waits for a 'Running' alarm row, then checks the port and the pid file. A controller
 * client connects, sends one frame and disconnects. After SIGTERM it checks that the log lacks a
 * given text, the port is closed, the node status is 2, exactly one 'Terminated' alarm exists and
 * the process row is stopped.
 */
package com.ixrovo.comm.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrovo.stubs.CvimControllerStub;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Job 13: the server started by its main() in its own JVM (server id 7, TCP port 19092) and
 * stopped with SIGTERM.
 */
class ShutdownTest extends ServerTestBase {

    /**
     * The child is told to bind this port through binding-port, and accepts() probes the same
     * port.
     */
    private static final int PORT = 19092;

    /**
     * Returns true only if a TCP connect succeeds; try-with-resources closes the probe socket at
     * once, and any IOException, such as a refused connection, gives false.
     */
    private boolean accepts() {
        try (Socket ignored = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the status of the node's row for server 7; the server id is fixed in the SQL to match
     * the one passed to the child.
     */
    private Integer status(long nodeId) {
        return jdbc.queryForObject("SELECT status FROM tb_tsc_node_status WHERE node_id = ? AND server_id = 7", Integer.class, nodeId);
    }

    @Test
    void sigtermStopsTheServerAndRecordsTheTermination() throws Exception {
        // The temporary directory is the child's working directory, so the pid file under conf/
        // and the log both land there.
        Path dir = Files.createTempDirectory("tsi-comm-server");
        File log = dir.resolve("server.log").toFile();
        // Uses the test JVM's own java binary and classpath; port 0 lets Spring Boot pick any free
        // web port, and stderr is merged into the log file.
        Process server = new ProcessBuilder(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                TsiCommServerApplication.class.getName(),
                "--spring.datasource.url=jdbc:mariadb://localhost:3306/tsi_comm_test",
                "--server.port=0",
                "--application.cvim-server.server-id=7",
                "--application.cvim-server.binding-port=" + PORT,
                "--application.kafka.producer.bootstrap-servers=" + System.getProperty("spring.embedded.kafka.brokers"))
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log).start();
        // The finally block kills the child even when an assertion fails, so no server is left
        // holding the port.
        try {
            // The 'Running' alarm row serves as the readiness signal, allowing up to 60 s for
            // startup.
            assertTrue(waitFor(60_000, () -> jdbc.queryForObject(
                    "SELECT COUNT(*) FROM tb_tsc_alarm_hs WHERE alarm_target = 'tsi-comm-server-7' AND alarm_value = 'Running'", Integer.class) > 0));
            assertTrue(accepts());
            assertTrue(Files.exists(dir.resolve("conf/tsi-comm-server-7.pid")));

            // Closing the client at the end of this block is the disconnect that turns the status
            // from 1 to 0 at the next check.
            try (CvimControllerStub controller = new CvimControllerStub("127.0.0.1", PORT)) {
                controller.send(signal(1005));
                assertTrue(waitFor(10_000, () -> jdbc.queryForObject(
                        "SELECT COUNT(*) FROM tb_tsc_node_status WHERE node_id = 1005 AND server_id = 7 AND status = 1", Integer.class) == 1));
            }
            assertTrue(waitFor(10_000, () -> status(1005) == 0));

            // waitFor below returns false if the child has not exited within 60 s, which fails the
            // test.
            server.destroy();   // SIGTERM
            assertTrue(server.waitFor(60, TimeUnit.SECONDS));
        } finally {
            server.destroyForcibly();
        }

        // The log is read only after the child has exited, so all of its output is in the file.
        String output = Files.readString(log.toPath());
        assertFalse(output.contains("terminate:cvimServer"), output);
        assertFalse(accepts());
        assertEquals(2, status(1005));
        // terminate() is called by the shutdown hook and on context close, and does its work once
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM tb_tsc_alarm_hs WHERE alarm_code = 'SYS_00' "
                + "AND alarm_target = 'tsi-comm-server-7' AND alarm_value = 'Terminated'", Integer.class));
        Map<String, Object> process = jdbc.queryForMap("SELECT * FROM tb_tsc_process WHERE process_id = 'tsi-comm-server-7'");
        assertEquals(2, ((Number) process.get("process_state")).intValue());
        assertNotNull(process.get("stop_dt"));
        // Repeats the port check, but this time requires the connect to actually throw.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", PORT).close());
    }
}
