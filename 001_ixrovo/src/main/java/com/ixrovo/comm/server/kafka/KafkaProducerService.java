/*
 * Publishes raw CVIM, node and test data to Kafka and measures broker round trips with a ping. In
 * multi-connect mode init() gives each enabled stream its own byte-array template on its own
 * servers. Otherwise one template on the bootstrap servers is shared by every enabled stream. The
 * ping template is always built separately. sendPing() writes the current nanoTime to the ping
 * topic and stores it in the KafkaTransVo shared through TsiTpmsManager; on broker acknowledgment
 * it stores the send latency there too. TsiKafkaConsumerWorker later reads the same record back
 * and completes the measurement. Alarms and failure statistics are handed to
 * TsiCvimDbmsProcess.add.
 */
package com.ixrovo.comm.server.kafka;

import com.ixrovo.app.common.kafka.KafkaProducerFactory;
import com.ixrovo.app.common.utils.TimeUtils;
import com.ixrovo.comm.server.config.TsiCvimServerConfig;
import com.ixrovo.comm.server.config.TsiKafkaProducerConfig;
import com.ixrovo.comm.server.mybatis.vo.AbstractDbmsVo;
import com.ixrovo.comm.server.mybatis.vo.AlarmOccrVo;
import com.ixrovo.comm.server.mybatis.vo.KafkaTransVo;
import com.ixrovo.comm.server.process.dbms.TsiCvimDbmsProcess;
import com.ixrovo.comm.server.repository.TsiAlarmManager;
import com.ixrovo.comm.server.repository.TsiTpmsManager;
import com.ixrovo.comm.server.vo.TsiAlarmConfigVo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.serialization.LongSerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.SendResult;
import org.springframework.stereotype.Service;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.ListenableFutureCallback;

@Service
public class KafkaProducerService {
    private static final Logger log = LoggerFactory.getLogger(KafkaProducerService.class);

    private final TsiCvimServerConfig config;
    private final TsiKafkaProducerConfig producerConfig;
    private final TsiCvimDbmsProcess tsiCvimDbmsService;

    /**
     * A data template stays null when its stream is disabled. sendCvim, sendNode and sendTest
     * check for null, so data for a disabled stream is dropped without logging.
     */
    private KafkaTemplate<String, byte[]> cvimProducer;
    private KafkaTemplate<String, byte[]> nodeProducer;
    private KafkaTemplate<String, byte[]> testProducer;

    /**
     * Kept separate with String keys and Long values because the ping payload is a nanoTime, not
     * bytes.
     */
    private KafkaTemplate<String, Long> pingProducer;

    public KafkaProducerService(TsiCvimServerConfig config,
                                TsiKafkaProducerConfig producerConfig,
                                TsiCvimDbmsProcess tsiCvimDbmsService) {
        this.config = config;
        this.producerConfig = producerConfig;
        this.tsiCvimDbmsService = tsiCvimDbmsService;
    }

    @PostConstruct
    void init() {
        if (this.producerConfig.isMultiConnect()) {
            if (this.producerConfig.isEnableCvim()) {
                this.cvimProducer = KafkaProducerFactory.createByteArrayTemplate(this.producerConfig.getCvimServers(),
                        this.producerConfig.props);
                // This default topic is what sendCvim's sendDefault call uses in multi-connect
                // mode.
                this.cvimProducer.setDefaultTopic(TsiKafkaProducerConfig.CVIM_RAW_TOPIC);
            }
            if (this.producerConfig.isEnableNode()) {
                this.nodeProducer = KafkaProducerFactory.createByteArrayTemplate(this.producerConfig.getNodeServers(),
                        this.producerConfig.props);
            }
            if (this.producerConfig.isEnableTest()) {
                this.testProducer = KafkaProducerFactory.createByteArrayTemplate(this.producerConfig.getTestServers(),
                        this.producerConfig.props);
                this.testProducer.setDefaultTopic(TsiKafkaProducerConfig.TEST_TOPIC);
            }
        } else {
            // In this mode the cvim, node and test fields can all refer to this one template, so a
            // default topic set on it applies to every stream using it.
            KafkaTemplate<String, byte[]> producer = KafkaProducerFactory.createByteArrayTemplate(
                    this.producerConfig.getBootstrapServers(),
                    this.producerConfig.props);
            if (this.producerConfig.isEnableCvim()) {
                this.cvimProducer = producer;
            }
            if (this.producerConfig.isEnableNode()) {
                this.nodeProducer = producer;
            }
            if (this.producerConfig.isEnableTest()) {
                this.testProducer = producer;
                // Because this makes TEST_TOPIC the shared template's default, sendCvim names
                // CVIM_RAW_TOPIC explicitly when not in multi-connect mode.
                this.testProducer.setDefaultTopic(TsiKafkaProducerConfig.TEST_TOPIC);
            }
        }
        // Built in both modes, always against the bootstrap servers.
        this.createPingProducer();

        // @formatter:off
        log.info("[{}] ------------------", this.getClass().getSimpleName());
        log.info("[{}]   cvimProducer: {}", this.getClass().getSimpleName(), this.cvimProducer);
        log.info("[{}]   nodeProducer: {}", this.getClass().getSimpleName(), this.nodeProducer);
        log.info("[{}]   testProducer: {}", this.getClass().getSimpleName(), this.testProducer);
        log.info("[{}]   pingProducer: {}", this.getClass().getSimpleName(), this.pingProducer);
        // @formatter:on
    }

    public void createPingProducer() {
        Map<String, Object> props = new HashMap<>();
        // The ping uses its own settings, tuned to fail fast, instead of the shared props.
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, this.producerConfig.getBootstrapServers());
        props.put(ProducerConfig.ACKS_CONFIG, this.producerConfig.getConsumerAckConfig());
        // With no retries, a single failed attempt goes straight to onFailure and raises KAFKA_01.
        props.put(ProducerConfig.RETRIES_CONFIG, 0);
        props.put(ProducerConfig.LINGER_MS_CONFIG, 1);
        props.put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG, 3000);
        // Kafka requires delivery.timeout.ms to be at least linger.ms plus request.timeout.ms.
        // Here 4000 ≥ 1 + 3000, so the config is accepted, and this value bounds how long a ping
        // can wait before being reported as failed.
        props.put(ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG, 4000);
        props.put(ProducerConfig.TRANSACTION_TIMEOUT_CONFIG, 3000);
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, LongSerializer.class);
        this.pingProducer = KafkaProducerFactory.createProducerTemplate(props);
        // KafkaConsumerService subscribes to this same topic name, so pings come back to this
        // server.
        this.pingProducer.setDefaultTopic(TsiKafkaProducerConfig.CVIM_PING + this.config.getServerId());
    }

    public void shutdown() {
        // Any exception is swallowed, but it also skips the destroy calls after it. In
        // single-connection mode several fields can hold the same template, which is then
        // destroyed more than once.
        try {
            if (this.cvimProducer != null) {
                this.cvimProducer.destroy();
            }
            if (this.nodeProducer != null) {
                this.nodeProducer.destroy();
            }
            if (this.testProducer != null) {
                this.testProducer.destroy();
            }
            if (this.pingProducer != null) {
                this.pingProducer.destroy();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true only when each present template fetched its partition metadata; if both are
     * null it returns true. The test topic is checked first, and a failure there returns false
     * without checking CVIM_RAW_TOPIC.
     */
    public boolean initPartitions() {
        try {
            if (this.testProducer != null) {
                // partitionsFor asks the cluster for metadata, so it works as a connectivity
                // check. It can block until that fetch completes or times out.
                List<PartitionInfo> partitionInfos = this.testProducer.partitionsFor(TsiKafkaProducerConfig.TEST_TOPIC);
                log.info("{} partitions: {}", TsiKafkaProducerConfig.TEST_TOPIC, partitionInfos);
            }
        } catch (Exception e) {
            log.error("Request partitionFor {}: {}", TsiKafkaProducerConfig.TEST_TOPIC, e.toString());
            return false;
        }
        try {
            if (this.cvimProducer != null) {
                List<PartitionInfo> partitionInfos = this.cvimProducer.partitionsFor(TsiKafkaProducerConfig.CVIM_RAW_TOPIC);
                log.info("{} partitions: {}", TsiKafkaProducerConfig.CVIM_RAW_TOPIC, partitionInfos);
            }
            return true;
        } catch (Exception e) {
            log.error("Request partitionFor {}: {}", TsiKafkaProducerConfig.CVIM_RAW_TOPIC, e.toString());
        }
        return false;
    }

    public void sendPing() {
        if (this.pingProducer == null) {
            log.info("sendPing: pingProducer == null");
            return;
        }
        // The same value is stored in KafkaTransVo and sent as the record value. The consumer
        // compares the two to tell whether a returned ping is the latest one.
        long sendNanoTime = System.nanoTime();
        TsiTpmsManager.getInstance().getKafkaTransVo().setSendNanoTime(sendNanoTime);
        // Zeroing sendTm and recvTm marks the new ping as not yet measured.
        TsiTpmsManager.getInstance().getKafkaTransVo().setSendTm(0);
        TsiTpmsManager.getInstance().getKafkaTransVo().setRecvTm(0);
        ListenableFuture<SendResult<String, Long>> future = this.pingProducer.sendDefault("key", sendNanoTime);
        future.addCallback(new ListenableFutureCallback<SendResult<String, Long>>() {
            @Override
            public void onSuccess(SendResult<String, Long> result) {
                long recvNanoTime = System.nanoTime();
                // The latency is in microseconds. For example, sent at 1,000,000,000 ns and
                // acknowledged at 1,002,500,000 ns gives 2,500,000 ns, which is 2,500 µs.
                long sendTime = TimeUnit.MICROSECONDS.convert(Math.abs(recvNanoTime - sendNanoTime),
                        TimeUnit.NANOSECONDS);
                TsiTpmsManager.getInstance().getKafkaTransVo().setSendTm(sendTime);

                log.info("send ping success: {}, {}", sendNanoTime, TimeUtils.elapsedTimeStr(recvNanoTime - sendNanoTime));
                // Send -> KAFKA_02
                if (TsiAlarmManager.getInstance().checkAlarm(TsiAlarmConfigVo.KAFKA_02)) {
                    TsiAlarmConfigVo alarmConfig = TsiAlarmManager.getInstance().get(TsiAlarmConfigVo.KAFKA_02);
                    if (alarmConfig != null) {
                        // KAFKA_02 is raised only when the alarm is enabled, its config exists and
                        // the latency in µs exceeds the configured value. For example, a value of
                        // 2000 with the 2,500 µs above raises it, targeted at the bootstrap
                        // servers.
                        if (sendTime > alarmConfig.getValue()) {
                            AlarmOccrVo alarm = new AlarmOccrVo(AbstractDbmsVo.DBMS_ALARM_OCCR_HS);
                            alarm.setAlarmCode(TsiAlarmConfigVo.KAFKA_02);
                            alarm.setAlarmTarget(KafkaProducerService.this.producerConfig.getBootstrapServers());
                            alarm.setAlarmValue(Long.toString(sendTime));
                            KafkaProducerService.this.tsiCvimDbmsService.add(alarm,
                                    (int) Thread.currentThread().getId());
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable ex) {
                long recvNanoTime = System.nanoTime();
                // With sendNanoTime cleared, a copy of this ping that still arrives will not match
                // in the consumer and is treated as a mismatch there.
                TsiTpmsManager.getInstance().getKafkaTransVo().setSendNanoTime(0);

                // A status-0 row records the failed attempt; the consumer writes status 1 for
                // completed round trips.
                KafkaTransVo stat = new KafkaTransVo(AbstractDbmsVo.DBMS_KAFKA_TRANS_HS);
                stat.setHostName(TsiTpmsManager.getInstance().getKafkaTransVo().getHostName());
                stat.setStatus(0);
                stat.setSendTm(TimeUnit.MICROSECONDS.convert(Math.abs(recvNanoTime - sendNanoTime),
                        TimeUnit.NANOSECONDS));
                stat.setRecvTm(0);
                KafkaProducerService.this.tsiCvimDbmsService.add(stat, (int) Thread.currentThread().getId());

                log.error("send ping failed: {}, {}, {}", sendNanoTime,
                        TimeUtils.elapsedTimeStr(recvNanoTime - sendNanoTime), ex.getMessage());
                // Send Failed -> KAFKA_01
                String value = "Send Failed";
                // If ex has no message, the alarm value stays "Send Failed". Longer messages are
                // cut to their first 99 characters, so a 150-character message keeps 99.
                if (ex != null && ex.getMessage() != null) {
                    String message = ex.getMessage();
                    value = message.length() > 99 ? message.substring(0, 99) : message;
                }
                AlarmOccrVo alarm = new AlarmOccrVo(AbstractDbmsVo.DBMS_ALARM_OCCR_HS);
                alarm.setAlarmCode(TsiAlarmConfigVo.KAFKA_01);
                alarm.setAlarmTarget(KafkaProducerService.this.producerConfig.getBootstrapServers());
                alarm.setAlarmValue(value);
                KafkaProducerService.this.tsiCvimDbmsService.add(alarm, (int) Thread.currentThread().getId());
            }
        });
    }

    public void sendCvim(long key, byte[] data) {
        if (cvimProducer != null) {
            // Only exceptions thrown while handing the record to the template are caught. The
            // returned future is not inspected, so asynchronous delivery results are not reported
            // here.
            try {
                // The key is the decimal string of key, for example 42 becomes "42". Multi-connect
                // mode relies on the CVIM_RAW_TOPIC default set in init, while the shared template
                // needs the topic named explicitly.
                if (this.producerConfig.isMultiConnect()) {
                    cvimProducer.sendDefault(Long.toString(key), data);
                } else {
                    cvimProducer.send(TsiKafkaProducerConfig.CVIM_RAW_TOPIC, Long.toString(key), data);
                }
            } catch (Exception e) {
                log.error("sendCvim: {}, {}: {}", TsiKafkaProducerConfig.CVIM_RAW_TOPIC, key, e.toString());
            }
        }
    }

    /**
     * The topic name is also used as the record key.
     */
    public void sendNode(String topic, byte[] data) {
        if (nodeProducer != null) {
            try {
                // The node template has no default topic, so the caller's topic is always passed.
                nodeProducer.send(topic, topic, data);
            } catch (Exception e) {
                log.error("sendNode: {}, {}: {}", topic, topic, e.toString());
            }
        }
    }

    public void sendTest(long key, byte[] data) {
        if (this.testProducer != null) {
            try {
                // Relies on the TEST_TOPIC default that init sets on whichever template
                // testProducer refers to, in either mode.
                testProducer.sendDefault(Long.toString(key), data);
            } catch (Exception e) {
                log.error("sendTest: {}, {}: {}", TsiKafkaProducerConfig.TEST_TOPIC, key, e.toString());
            }
        }
    }

    /**
     * Unlike the stream methods, this does not check kafka for null; a null template ends in the
     * catch and is logged.
     */
    protected void send(KafkaTemplate<String, byte[]> kafka, String topic, String key, byte[] data) {
        try {
            kafka.send(topic, key, data);

        } catch (Exception e) {
            log.error("kafka.send: {}, Exception: {}", topic, e.getMessage());
        }
    }

    /**
     * Failures are logged through the class logger; successes are printed to standard output with
     * topic, partition and offset.
     */
    private static class ProducerResultCallback implements Callback {

        @Override
        public void onCompletion(RecordMetadata recordMetadata, Exception e) {
            if (e != null) {
                log.error("Error while producing message to topic: {}, {}", recordMetadata, e.toString());

            } else {
                String message = String.format("sent message to topic:%s partition:%s  offset:%s",
                        recordMetadata.topic(), recordMetadata.partition(), recordMetadata.offset());
                System.out.println(message);
            }
        }
    }

}
