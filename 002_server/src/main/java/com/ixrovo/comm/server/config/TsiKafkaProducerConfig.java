/*
 * Binds Kafka settings under application.kafka.producer and, after binding, lets each of the three
 * per-channel server strings fall back to the shared bootstrap servers when left blank, then logs
 * the result. It also holds the topic names and builds a consumer property map whose group id is
 * tied to the local host name. The enable flags and per-channel strings are only stored and
 * exposed here.
 */
package com.ixrovo.comm.server.config;

import com.ixrovo.comm.server.xnet.NetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.serialization.LongDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "application.kafka.producer")
public class TsiKafkaProducerConfig {
    private static final Logger log = LoggerFactory.getLogger(TsiKafkaProducerConfig.class);

    @PostConstruct
    private void init() {
        // An empty string means unset, so with bootstrapServers "host1:9092" and no cvimServers,
        // cvimServers becomes "host1:9092". If bootstrapServers was never bound, it is null and
        // the fallbacks become null too.
        if(cvimServers.isEmpty()) cvimServers = bootstrapServers;
        if(nodeServers.isEmpty()) nodeServers = bootstrapServers;
        if(testServers.isEmpty()) testServers = bootstrapServers;

        MDC.put("filename", "config");
        log.info("[TsiKafkaProducerConfig] --------------------");
        log.info("[TsiKafkaProducerConfig]     multiConnect: {}", multiConnect);
        log.info("[TsiKafkaProducerConfig] bootstrapServers: {}", bootstrapServers);
        log.info("[TsiKafkaProducerConfig]            props: {}", props);
        log.info("[TsiKafkaProducerConfig]      cvimServers: {}", cvimServers);
        log.info("[TsiKafkaProducerConfig]      nodeServers: {}", nodeServers);
        log.info("[TsiKafkaProducerConfig]      testServers: {}", testServers);
        log.info("[TsiKafkaProducerConfig]       enableCvim: {}", enableCvim);
        log.info("[TsiKafkaProducerConfig]       enableNode: {}", enableNode);
        log.info("[TsiKafkaProducerConfig]       enableTest: {}", enableTest);
        MDC.clear();
    }

    // kafka topic constants
    public static final String CVIM_RAW_TOPIC = "cvim-raw";
    public static final String TEST_TOPIC = "topic-for-ssd-test";
    public static final String CVIM_PING = "cvim_ping";

    /**
     * Base name only; getGroupId appends the host name before use.
     */
    private String consumerGroupId = "tsi-comm-server";
    private String consumerAckConfig = "1";
    private boolean multiConnect = false;
    private String bootstrapServers;
    /**
     * Bound as a list of string maps; in the code here it is only logged.
     */
    private List<Map<String, String>> props = new ArrayList<>();

    private String cvimServers = "";
    private String nodeServers = "";
    private String testServers = "";

    /**
     * Appending the host name gives each host its own consumer group, for example
     * tsi-comm-server-host1. As a result, every host's consumer receives all records of a
     * subscribed topic instead of sharing partitions with the others.
     */
    public String getGroupId() {
        return consumerGroupId + "-" + NetUtils.getHostName();
    }

    private boolean enableCvim = true;
    private boolean enableNode = true;
    private boolean enableTest = true;

    /**
     * Returns a new map on each call, so callers may change it without affecting later calls. It
     * reads bootstrapServers rather than the per-channel strings. The values mix String, Integer,
     * Boolean and Class types, all of which the Kafka client accepts.
     */
    public Map<String, Object> getConsumerPropertiesMap() {
        Map<String, Object> properties = new HashMap<>();
        properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        properties.put(ConsumerConfig.GROUP_ID_CONFIG, getGroupId());
        // Offsets are committed automatically about every millisecond. After a restart the
        // consumer therefore resumes close to the last record it was handed, whether or not it
        // finished processing that record.
        properties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "true");
        properties.put(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG, 1);
        properties.put(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG, "10000");
        // With no committed offset, such as on the first start of a new host-specific group,
        // reading begins at the end of the log and older records are skipped.
        properties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "latest");
        // With one record per poll, each poll must follow the previous one within 5 minutes (the
        // Kafka default). Otherwise the consumer leaves the group and its partitions are reassigned.
        properties.put(ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG, "300000");
        properties.put(ConsumerConfig.CHECK_CRCS_CONFIG, false);
        properties.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, 1);
        properties.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
        // Keys decode as strings and values as 64-bit longs; a record whose value is not exactly 8
        // bytes fails deserialization.
        properties.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, LongDeserializer.class);
        return properties;
    }

    public String getConsumerGroupId() { return consumerGroupId; }
    public String getConsumerAckConfig() { return consumerAckConfig; }
    public boolean isMultiConnect() { return multiConnect; }
    public String getBootstrapServers() { return bootstrapServers; }
    public List<Map<String, String>> getProps() { return props; }
    public String getCvimServers() { return cvimServers; }
    public String getNodeServers() { return nodeServers; }
    public String getTestServers() { return testServers; }
    public boolean isEnableCvim() { return enableCvim; }
    public boolean isEnableNode() { return enableNode; }
    public boolean isEnableTest() { return enableTest; }

    public void setConsumerGroupId(String consumerGroupId) { this.consumerGroupId = consumerGroupId; }
    public void setConsumerAckConfig(String consumerAckConfig) { this.consumerAckConfig = consumerAckConfig; }
    public void setMultiConnect(boolean multiConnect) { this.multiConnect = multiConnect; }
    public void setBootstrapServers(String bootstrapServers) { this.bootstrapServers = bootstrapServers; }
    public void setProps(List<Map<String, String>> props) { this.props = props; }
    public void setCvimServers(String cvimServers) { this.cvimServers = cvimServers; }
    public void setNodeServers(String nodeServers) { this.nodeServers = nodeServers; }
    public void setTestServers(String testServers) { this.testServers = testServers; }
    public void setEnableCvim(boolean enableCvim) { this.enableCvim = enableCvim; }
    public void setEnableNode(boolean enableNode) { this.enableNode = enableNode; }
    public void setEnableTest(boolean enableTest) { this.enableTest = enableTest; }
}
