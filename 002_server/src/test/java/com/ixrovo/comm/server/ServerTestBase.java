/*
 * One Spring Boot context shared by every subclass: a random HTTP port, a fixed TCP port, a 5 s
 * reader idle time, schema and test data loaded into the database at start, and the Kafka producer
 * pointed at the in-process broker whose topics are declared here. The static block writes the
 * trace file before any context starts, so the server reads DUMP=1001,1003 at start; tests that
 * rewrite the file restore TRACE_AT_START afterwards. signal builds a standard one-entry frame and
 * waitFor polls a condition.
 */
package com.ixrovo.comm.server;

import com.ixrovo.stubs.CvimControllerStub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.test.context.EmbeddedKafka;

/**
 * The whole application on the test database (tsi_comm_test) with an in-process Kafka broker.
 * Every subclass shares this one context, so the TCP port is bound once.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:mariadb://localhost:3306/tsi_comm_test",
        "spring.sql.init.mode=always",
        "spring.sql.init.encoding=UTF-8",
        "spring.sql.init.schema-locations=classpath:schema.sql",
        "spring.sql.init.data-locations=classpath:test-data.sql",
        "application.cvim-server.binding-port=" + ServerTestBase.TCP_PORT,
        "application.cvim-server.reader-idle-time-seconds=5",
        "application.kafka.producer.bootstrap-servers=${spring.embedded.kafka.brokers}",
        "logging.level.org.apache.kafka=WARN", "logging.level.kafka=WARN", "logging.level.org.apache.zookeeper=WARN"})
@EmbeddedKafka(partitions = 1, topics = {"cvim-raw", "topic-for-ssd-test", "1001", "1002", "1003", "1004", "1005", "3001", "3002", "9999"})
public abstract class ServerTestBase {

    // Fixed, not random, because it feeds the binding-port property and the stubs connect to it
    // directly.
    public static final int TCP_PORT = 19091;

    /** conf/tsi-comm-server-trace.cfg as the server finds it at start. */
    public static final String TRACE_AT_START = "DUMP=1001,1003\n";

    static {
        writeTraceFile(TRACE_AT_START);
    }

    protected static void writeTraceFile(String content) {
        try {
            // Resolved against the working directory, so tests must run from the directory the
            // server reads conf from.
            Path file = Paths.get(System.getProperty("user.dir"), "conf", "tsi-comm-server-trace.cfg");
            Files.createDirectories(file.getParent());
            // Files.write truncates, so the file holds only the new content.
            Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Autowired
    protected JdbcTemplate jdbc;

    /** A valid signal frame with one entry. */
    protected static byte[] signal(long nodeId) {
        // Same entry for every node, so frames differ only in node id.
        return CvimControllerStub.frame(nodeId, CvimControllerStub.entry(0x10, 1, 30, 20, 10));
    }

    /** Polls until the condition holds, up to timeoutMs. */
    protected static boolean waitFor(long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.call())) return true;
            Thread.sleep(100);
        }
        // One last check after the deadline, so a condition that turns true during the final sleep
        // still counts; a null result counts as false.
        return Boolean.TRUE.equals(condition.call());
    }
}
