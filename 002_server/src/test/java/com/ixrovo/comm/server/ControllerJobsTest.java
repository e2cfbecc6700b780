/*
 * Drives controller stubs against the running server and checks what comes out in Kafka, the
 * database and the node manager. A consumer created once per class (hence the PER_CLASS lifecycle,
 * which lets @BeforeAll be an instance method) collects every record from all embedded topics into
 * a thread-safe list on a background thread. count and received filter that list by topic, key and
 * a predicate on the value, so they also see records left by earlier tests in this class. Records
 * on cvim-raw carry a 27-byte header with the connect flag at byte 22 and the node id at bytes 23
 * to 26, followed by the frame.
 */
package com.ixrovo.comm.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrovo.comm.server.config.TsiCvimServerConfig;
import com.ixrovo.comm.server.repository.TsiNodeManager;
import com.ixrovo.common.utils.ByteUtils;
import com.ixrovo.stubs.CvimControllerStub;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

/** Jobs 2 to 6: a controller connects, streams frames, disconnects or goes silent. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ControllerJobsTest extends ServerTestBase {

    @Autowired
    EmbeddedKafkaBroker broker;
    @Autowired
    TsiNodeManager nodeManager;
    @Autowired
    TsiCvimServerConfig serverConfig;

    /**
     * Written by the poller thread and read by test threads, hence a copy-on-write list.
     */
    private final List<ConsumerRecord<String, byte[]>> records = new CopyOnWriteArrayList<>();
    /**
     * volatile so the poller thread sees the stop request made by stopCollecting.
     */
    private volatile boolean polling = true;
    private Thread poller;

    @BeforeAll
    void startCollecting() {
        Map<String, Object> props = KafkaTestUtils.consumerProps("controller-jobs-test", "false", broker);
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class);
        Consumer<String, byte[]> consumer = new DefaultKafkaConsumerFactory<String, byte[]>(props).createConsumer();
        // Subscribes on this thread; afterwards only the poller thread uses the consumer, and it
        // closes it when polling ends.
        broker.consumeFromAllEmbeddedTopics(consumer);
        poller = new Thread(() -> {
            while (polling) {
                // Short 200 ms polls bound how long stopCollecting waits for the loop to notice
                // polling is false.
                consumer.poll(Duration.ofMillis(200)).forEach(records::add);
            }
            consumer.close();
        });
        poller.start();
    }

    @AfterAll
    void stopCollecting() throws InterruptedException {
        polling = false;
        // Waits until the consumer is closed before the context goes away.
        poller.join();
    }

    private long count(String topic, String key, Predicate<byte[]> value) {
        // key.equals(r.key()) keeps records with a null key from throwing.
        return records.stream().filter(r -> r.topic().equals(topic) && key.equals(r.key()) && value.test(r.value())).count();
    }

    private boolean received(String topic, String key, Predicate<byte[]> value) throws Exception {
        // Up to 10 s, because records reach the list only through the background poller.
        return waitFor(10_000, () -> count(topic, key, value) > 0);
    }

    private Integer nodeStatus(long nodeId) {
        // queryForObject throws when the node has no status row; waitFor passes that exception on
        // instead of retrying.
        return jdbc.queryForObject("SELECT status FROM tb_tsc_node_status WHERE node_id = ?", Integer.class, nodeId);
    }

    private int alarms(String code, String target) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM tb_tsc_alarm_hs WHERE alarm_code = ? AND alarm_target = ?",
                Integer.class, code, target);
    }

    /**
     * A data record: connect flag 1 and bytes past the 27-byte header; a disconnect record is
     * exactly 27 bytes and never matches.
     */
    private static final Predicate<byte[]> CONNECTED = v -> v.length > 27 && v[22] == 1;

    @Test
    void job2FirstFrameBindsTheChannelToTheNode() throws Exception {
        // registered node: status 1
        try (CvimControllerStub first = new CvimControllerStub("127.0.0.1", TCP_PORT)) {
            first.send(signal(1003));
            // Polled, since the status row is written after the frame has been handled.
            assertTrue(waitFor(5_000, () -> nodeStatus(1003) == 1));
            assertEquals("127.0.0.1", jdbc.queryForObject("SELECT ip_addr FROM tb_tsc_node WHERE node_id = 1003", String.class));

            // a second connection of the node closes the first one
            try (CvimControllerStub second = new CvimControllerStub("127.0.0.1", TCP_PORT)) {
                second.send(signal(1003));
                // The newer connection wins: the first is closed by the server, the second stays
                // open for at least 500 ms.
                assertTrue(first.closedByServer(5_000));
                assertFalse(second.closedByServer(500));
            }
        }

        // unknown node id: COMM_01, kept as unregistered, frames dropped
        try (CvimControllerStub unknown = new CvimControllerStub("127.0.0.1", TCP_PORT)) {
            unknown.send(signal(9999));
            // The 700 ms gap keeps the second frame outside the 600 ms drop window, so both frames
            // are processed yet only one COMM_01 row appears.
            Thread.sleep(700);
            unknown.send(signal(9999));
            assertTrue(waitFor(5_000, () -> alarms("COMM_01", "9999") == 1));
            assertFalse(nodeManager.get(9999).isRegistered());
            Thread.sleep(1_000);
            // Only data records count on cvim-raw, so a bare 27-byte header record for 9999 would
            // not fail this sum.
            assertEquals(0, count("cvim-raw", "9999", CONNECTED) + count("9999", "9999", v -> true));
        }

        // node id 0: the connection is closed
        try (CvimControllerStub zero = new CvimControllerStub("127.0.0.1", TCP_PORT)) {
            zero.send(signal(0));
            // Node id 0 makes the server close the connection.
            assertTrue(zero.closedByServer(5_000));
        }
    }

    @Test
    void job2WithAWhitelistOnlyListedAddressesStayConnected() throws Exception {
        try {
            serverConfig.setWhiteListIps(List.of("10.9.9.9"));
            // The set is rebuilt from the list after each change so the two stay in step.
            serverConfig.setWhiteListIpSet(serverConfig.getWhitelistIpSet());
            try (CvimControllerStub refused = new CvimControllerStub("127.0.0.1", TCP_PORT)) {
                assertTrue(refused.closedByServer(2_000));
            }
            serverConfig.setWhiteListIps(List.of("10.9.9.9", "127.0.0.1"));
            serverConfig.setWhiteListIpSet(serverConfig.getWhitelistIpSet());
            try (CvimControllerStub listed = new CvimControllerStub("127.0.0.1", TCP_PORT)) {
                assertFalse(listed.closedByServer(1_000));
            }
        } finally {
            serverConfig.setWhiteListIps(List.of());
            serverConfig.setWhiteListIpSet(serverConfig.getWhitelistIpSet());
        }
    }

    @Test
    void job3FramesAreForwardedByTheNodeFlags() throws Exception {
        // Kept so the forwarded lengths below can be compared with the frame as sent.
        byte[] frame = signal(1001);
        try (CvimControllerStub all = new CvimControllerStub("127.0.0.1", TCP_PORT);
             CvimControllerStub cvimOnly = new CvimControllerStub("127.0.0.1", TCP_PORT)) {
            all.send(frame);
            cvimOnly.send(signal(1002));

            // cvim-raw: 27-byte header, then the frame as received
            assertTrue(received("cvim-raw", "1001", v -> v.length == 27 + frame.length && v[22] == 1
                    && ByteUtils.getUnsignedInt(v, 23) == 1001 && v[27] == 0x7E));
            // node topic: the frame from the node id on, without the CRC
            assertTrue(received("1001", "1001", v -> v.length == 12 + 5 && ByteUtils.getUnsignedInt(v, 0) == 1001));
            // The ssd test topic gets the whole frame unchanged, but only for 1001.
            assertTrue(received("topic-for-ssd-test", "1001", v -> v.length == frame.length));
            // 1002 reaches cvim-raw, yet the count below shows nothing on its node topic or the
            // ssd topic, so forwarding follows per-node flags.
            assertTrue(received("cvim-raw", "1002", CONNECTED));
            Thread.sleep(1_000);
            assertEquals(0, count("1002", "1002", v -> true) + count("topic-for-ssd-test", "1002", v -> true));

            // a frame with a bad CRC is not forwarded (check-packet on)
            byte[] bad = signal(1001);
            // Flipping the lowest bit of the last byte corrupts the CRC.
            bad[bad.length - 1] ^= 0x01;
            all.send(bad);
            // 1.5 s lets a forwarded record arrive and also lies past the 600 ms drop window, so a
            // rejection here is not a drop.
            Thread.sleep(1_500);
            // Still exactly one data record for 1001 on each topic, so the bad frame was not
            // forwarded.
            assertEquals(1, count("cvim-raw", "1001", CONNECTED));
            assertEquals(1, count("topic-for-ssd-test", "1001", v -> true));
        }
    }

    @Test
    void job3FramesWithin600msOfTheLastAreDropped() throws Exception {
        try (CvimControllerStub controller = new CvimControllerStub("127.0.0.1", TCP_PORT)) {
            controller.send(signal(1002));
            // Frame 2 comes 100 ms after frame 1, inside the 600 ms window, and is dropped; frame
            // 3 comes about 800 ms later and passes.
            Thread.sleep(100);
            controller.send(signal(1002));
            Thread.sleep(800);
            controller.send(signal(1002));
            // The node's dropped-packet counter, not the record count alone, shows the 100 ms
            // frame was discarded.
            assertTrue(waitFor(10_000, () -> nodeManager.get(1002).getDroppedPacketCount() >= 1
                    && count("cvim-raw", "1002", CONNECTED) >= 3));
            // One more second for late records before the upper bound is checked.
            Thread.sleep(1_000);
            // job3FramesAreForwardedByTheNodeFlags may have sent one more
            assertTrue(count("cvim-raw", "1002", CONNECTED) <= 3);
        }
    }

    @Test
    void job4AddOnEntriesGoOutAsTheAddOnNode() throws Exception {
        // the add-on node missing from tb_tsc_node is kept under its own id
        assertEquals(3002, nodeManager.get(3002).getNodeId());
        // One frame from origin 3001 carrying two entries: the first is the add-on's, the second
        // the origin's own.
        try (CvimControllerStub controller = new CvimControllerStub("127.0.0.1", TCP_PORT)) {
            // entry 1: add-on order 1 on direction 10 (tb_tsc_node_add row), entry 2: the origin's own
            controller.send(CvimControllerStub.frame(3001,
                    CvimControllerStub.entry(0x11, 1, 30, 20, 10), CvimControllerStub.entry(0x10, 1, 30, 20, 20)));

            // The add-on entry goes out on topic and key 3002 as a 12-byte node head with id 3002
            // plus one 5-byte entry; byte 12 reads 0x10 where the sent entry began with 0x11, and
            // byte 16 reads 30.
            assertTrue(received("3002", "3002", v -> v.length == 12 + 5
                    && ByteUtils.getUnsignedInt(v, 0) == 3002 && v[12] == 0x10 && v[16] == 30));
            // the rebuilt frame's length field is its length - 2, as in a received frame
            assertTrue(received("cvim-raw", "3002", v -> ByteUtils.getUnsignedInt(v, 23) == 3002 && v[22] == 1
                    && ByteUtils.getUnsignedShort(v, 29) == v.length - 27 - 2));
            // The origin's entry stays on topic 3001; byte 16 reads 20 here against 30 for the
            // add-on, telling the two apart.
            assertTrue(received("3001", "3001", v -> v.length == 12 + 5 && v[16] == 20));
        }
    }

    @Test
    void job5DisconnectSetsStatusZeroAndSendsTheDisconnectRecord() throws Exception {
        try (CvimControllerStub controller = new CvimControllerStub("127.0.0.1", TCP_PORT)) {
            controller.send(signal(1004));
            assertTrue(waitFor(5_000, () -> nodeStatus(1004) == 1));
        }
        // Leaving the try block closed the stub; the server's disconnect handling sets the status
        // back to 0.
        assertTrue(waitFor(5_000, () -> nodeStatus(1004) == 0));
        // The disconnect record is just the 27-byte header, with connect flag 0 and the node id.
        assertTrue(received("cvim-raw", "1004", v -> v.length == 27 && v[22] == 0 && ByteUtils.getUnsignedInt(v, 23) == 1004));
        assertFalse(nodeManager.get(1004).isConnect());
    }

    @Test
    void job6SilentConnectionIsClosedAfterTheReaderIdleTime() throws Exception {
        try (CvimControllerStub controller = new CvimControllerStub("127.0.0.1", TCP_PORT)) {
            controller.send(signal(1005));
            long start = System.currentTimeMillis();
            assertTrue(controller.closedByServer(10_000));
            // reader-idle-time-seconds is 5 in ServerTestBase; at least 4 s leaves 1 s of slack
            // for timing.
            assertTrue(System.currentTimeMillis() - start >= 4_000);
        }
        // An idle close raises exactly one COMM_02 row for the node.
        assertTrue(waitFor(5_000, () -> alarms("COMM_02", "1005") == 1));
    }
}
