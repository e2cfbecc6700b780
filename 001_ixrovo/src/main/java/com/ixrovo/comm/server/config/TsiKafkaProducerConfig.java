/*
 * Holds Kafka settings bound from application.kafka.producer. These are broker lists for the cvim,
 * node and test areas, a flag to enable each area, a list of extra property maps, and a consumer
 * group name. init fills each empty area list from bootstrapServers and logs every setting.
 * getConsumerPropertiesMap builds a consumer property map whose group id joins consumerGroupId
 * with the local host name. Topic names are kept as public constants.
 */
package com.ixrovo.comm.server.config;

import com.ixrovo.app.common.xnet.NetUtils;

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
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "application.kafka.producer")
public class TsiKafkaProducerConfig {
    private static final Logger log = LoggerFactory.getLogger(TsiKafkaProducerConfig.class);

    /**
     * These names are compile-time constants rather than bound properties, so changing a topic
     * means rebuilding.
     */
    public static final String CVIM_RAW_TOPIC = "cvim-raw";
    public static final String TEST_TOPIC = "topic-for-ssd-test";
    public static final String CVIM_PING = "cvim_ping";

    /**
     * This is the base group name; getGroupId adds a dash and the host name after it.
     */
    private String consumerGroupId = "tsi-comm-server";
    private String consumerAckConfig = "1";

    private boolean multiConnect = false;
    /**
     * There is no default, so if the property is absent this stays null, and so does every area
     * list that init fills from it.
     */
    private String bootstrapServers;
    /**
     * Each entry is a map from string keys to string values. In this class the list is only
     * stored, logged, compared, hashed and printed.
     */
    public List<Map<String, String>> props = new ArrayList<>();

    /**
     * An empty string means "use bootstrapServers", and init replaces it; any other bound value is
     * kept.
     */
    private String cvimServers = "";
    private String nodeServers = "";
    private String testServers = "";

    /**
     * All three areas stay enabled unless a property turns them off.
     */
    private boolean enableCvim = true;
    private boolean enableNode = true;
    private boolean enableTest = true;


    @PostConstruct
    private void init() {
        // equals is called on the field itself, so the field must not be null here; its default is
        // the empty string.
        if(cvimServers.equals("")) {
            cvimServers = bootstrapServers;
        }
        if(nodeServers.equals("")) {
            nodeServers = bootstrapServers;
        }
        if(testServers.equals("")) {
            testServers = bootstrapServers;
        }

        log.info("[{}] --------------------", this.getClass().getSimpleName());
        log.info("[{}]     multiConnect: {}", this.getClass().getSimpleName(), multiConnect);
        log.info("[{}] bootstrapServers: {}", this.getClass().getSimpleName(), bootstrapServers);
        log.info("[{}]            props: {}", this.getClass().getSimpleName(), props.toArray());
        log.info("[{}]      cvimServers: {}", this.getClass().getSimpleName(), cvimServers);
        log.info("[{}]      nodeServers: {}", this.getClass().getSimpleName(), nodeServers);
        log.info("[{}]      testServers: {}", this.getClass().getSimpleName(), testServers);
        log.info("[{}]       enableCvim: {}", this.getClass().getSimpleName(), enableCvim);
        log.info("[{}]       enableNode: {}", this.getClass().getSimpleName(), enableNode);
        log.info("[{}]       enableTest: {}", this.getClass().getSimpleName(), enableTest);
    }

    /**
     * Adding the host name gives each host its own consumer group; for example, host "node1" gives
     * "tsi-comm-server-node1". In Kafka, separate groups each receive every record instead of
     * sharing the partitions.
     */
    public String getGroupId() {
        return consumerGroupId +"-"+ NetUtils.getHostName();
    }

    /**
     * A new map is built on each call, so a caller may change it without affecting others. The
     * brokers come from bootstrapServers itself, not from the area lists that init filled. Values
     * mix strings and numbers, and Kafka's config parsing accepts either for these keys.
     */
    public Map<String, Object> getConsumerPropertiesMap() {
        Map<String, Object> properties = new HashMap<>();
        properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, this.bootstrapServers);
        properties.put(ConsumerConfig.GROUP_ID_CONFIG,          this.getGroupId());

        //== production 설정
        properties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG,    "true");
        // With a 1 ms interval, an automatic offset commit is due at nearly every poll.
        properties.put(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG, 1);

        //== Heartbeat 관련 설정
        properties.put(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG,        "10000"); // 10초
        // When the host's group has no committed offset, reading starts at the newest records, so
        // records sent before the group's first start are not read.
        properties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG,         "latest"); // 최신 offset부터 읽기
        // If the next poll comes later than 5 minutes (the Kafka default), the consumer is removed
        // from its group and a rebalance follows.
        properties.put(ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG,      "300000"); // polling할 수 있는 시간
        // Skips the CRC32 check that the consumer would otherwise run on fetched records.
        properties.put(ConsumerConfig.CHECK_CRCS_CONFIG,                false);
        // With only one record per poll, the poll interval limit above bounds the handling time of
        // each single record.
        properties.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG,          1); // 한번에 가져갈 데이터 수

        properties.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
        // Keys are read as strings and values as 64-bit longs. A value that is not exactly 8 bytes
        // fails deserialization, and a null value stays null.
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

    public void setConsumerGroupId(final String consumerGroupId) { this.consumerGroupId = consumerGroupId; }
    public void setConsumerAckConfig(final String consumerAckConfig) { this.consumerAckConfig = consumerAckConfig; }
    public void setMultiConnect(final boolean multiConnect) { this.multiConnect = multiConnect; }
    public void setBootstrapServers(final String bootstrapServers) { this.bootstrapServers = bootstrapServers; }
    public void setProps(final List<Map<String, String>> props) { this.props = props; }
    public void setCvimServers(final String cvimServers) { this.cvimServers = cvimServers; }
    public void setNodeServers(final String nodeServers) { this.nodeServers = nodeServers; }
    public void setTestServers(final String testServers) { this.testServers = testServers; }
    public void setEnableCvim(final boolean enableCvim) { this.enableCvim = enableCvim; }
    public void setEnableNode(final boolean enableNode) { this.enableNode = enableNode; }
    public void setEnableTest(final boolean enableTest) { this.enableTest = enableTest; }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof TsiKafkaProducerConfig)) return false;
        final TsiKafkaProducerConfig other = (TsiKafkaProducerConfig) o;
        // Asking the other object's canEqual keeps equality symmetric when a subclass narrows
        // canEqual.
        if (!other.canEqual(this)) return false;
        // Booleans are compared first and then each object field; two object values match when
        // both are null or equals holds. props is compared as a list of maps, entry by entry.
        if (this.isMultiConnect() != other.isMultiConnect()) return false;
        if (this.isEnableCvim() != other.isEnableCvim()) return false;
        if (this.isEnableNode() != other.isEnableNode()) return false;
        if (this.isEnableTest() != other.isEnableTest()) return false;
        final Object this$consumerGroupId = this.getConsumerGroupId();
        final Object other$consumerGroupId = other.getConsumerGroupId();
        if (this$consumerGroupId == null ? other$consumerGroupId != null : !this$consumerGroupId.equals(other$consumerGroupId))
            return false;
        final Object this$consumerAckConfig = this.getConsumerAckConfig();
        final Object other$consumerAckConfig = other.getConsumerAckConfig();
        if (this$consumerAckConfig == null ? other$consumerAckConfig != null : !this$consumerAckConfig.equals(other$consumerAckConfig))
            return false;
        final Object this$bootstrapServers = this.getBootstrapServers();
        final Object other$bootstrapServers = other.getBootstrapServers();
        if (this$bootstrapServers == null ? other$bootstrapServers != null : !this$bootstrapServers.equals(other$bootstrapServers))
            return false;
        final Object this$props = this.getProps();
        final Object other$props = other.getProps();
        if (this$props == null ? other$props != null : !this$props.equals(other$props)) return false;
        final Object this$cvimServers = this.getCvimServers();
        final Object other$cvimServers = other.getCvimServers();
        if (this$cvimServers == null ? other$cvimServers != null : !this$cvimServers.equals(other$cvimServers))
            return false;
        final Object this$nodeServers = this.getNodeServers();
        final Object other$nodeServers = other.getNodeServers();
        if (this$nodeServers == null ? other$nodeServers != null : !this$nodeServers.equals(other$nodeServers))
            return false;
        final Object this$testServers = this.getTestServers();
        final Object other$testServers = other.getTestServers();
        if (this$testServers == null ? other$testServers != null : !this$testServers.equals(other$testServers))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) { return other instanceof TsiKafkaProducerConfig; }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // A true flag adds 79 and a false one 97, and a null object field adds 43. The fields are
        // the same as in equals, so equal objects hash alike.
        result = result * PRIME + (this.isMultiConnect() ? 79 : 97);
        result = result * PRIME + (this.isEnableCvim() ? 79 : 97);
        result = result * PRIME + (this.isEnableNode() ? 79 : 97);
        result = result * PRIME + (this.isEnableTest() ? 79 : 97);
        final Object $consumerGroupId = this.getConsumerGroupId();
        result = result * PRIME + ($consumerGroupId == null ? 43 : $consumerGroupId.hashCode());
        final Object $consumerAckConfig = this.getConsumerAckConfig();
        result = result * PRIME + ($consumerAckConfig == null ? 43 : $consumerAckConfig.hashCode());
        final Object $bootstrapServers = this.getBootstrapServers();
        result = result * PRIME + ($bootstrapServers == null ? 43 : $bootstrapServers.hashCode());
        final Object $props = this.getProps();
        result = result * PRIME + ($props == null ? 43 : $props.hashCode());
        final Object $cvimServers = this.getCvimServers();
        result = result * PRIME + ($cvimServers == null ? 43 : $cvimServers.hashCode());
        final Object $nodeServers = this.getNodeServers();
        result = result * PRIME + ($nodeServers == null ? 43 : $nodeServers.hashCode());
        final Object $testServers = this.getTestServers();
        result = result * PRIME + ($testServers == null ? 43 : $testServers.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Lists every field, with props printed in its list form. Broker lists appear here in
        // full.
        return "TsiKafkaProducerConfig(consumerGroupId=" + this.getConsumerGroupId() +
                ", consumerAckConfig=" + this.getConsumerAckConfig() +
                ", multiConnect=" + this.isMultiConnect() +
                ", bootstrapServers=" + this.getBootstrapServers() +
                ", props=" + this.getProps() +
                ", cvimServers=" + this.getCvimServers() +
                ", nodeServers=" + this.getNodeServers() +
                ", testServers=" + this.getTestServers() +
                ", enableCvim=" + this.isEnableCvim() +
                ", enableNode=" + this.isEnableNode() +
                ", enableTest=" + this.isEnableTest() +
                ")";
    }
}
