/*
 * Owns the Kafka producers this server sends through: CVIM raw data, per-node data, test data and
 * a timed ping. start must run before the send methods, which drop data without error when their
 * producer was not created. Ping results update the shared KafkaTransVo held by tpmsManager. Slow
 * or failed pings also queue alarm and statistics rows on dbmsProcess. shutdown destroys whichever
 * producers exist.
 */
package com.ixrovo.comm.server.kafka;

import com.ixrovo.comm.server.config.TsiCvimServerConfig;
import com.ixrovo.comm.server.config.TsiKafkaProducerConfig;
import com.ixrovo.comm.server.process.dbms.TsiCvimDbmsProcess;
import com.ixrovo.comm.server.repository.TsiAlarmManager;
import com.ixrovo.comm.server.repository.TsiTpmsManager;
import com.ixrovo.comm.server.vo.TsiAlarmConfigVo;
import com.ixrovo.comm.server.vo.mariadb.AbstractDbmsVo;
import com.ixrovo.comm.server.vo.mariadb.AlarmOccrVo;
import com.ixrovo.comm.server.vo.mariadb.KafkaTransVo;
import com.ixrovo.common.utils.TimeUtils;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.LongSerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.jetbrains.annotations.NotNull;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.SendResult;
import org.springframework.stereotype.Service;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.ListenableFutureCallback;

@Slf4j
@Service
@RequiredArgsConstructor
public class KafkaProducerService
{
    final private TsiCvimServerConfig config;
    final private TsiKafkaProducerConfig producerConfig;
    final private TsiAlarmManager alarmManager;
    final private TsiTpmsManager tpmsManager;
    final private TsiCvimDbmsProcess dbmsProcess;

    /**
     * The three byte[] templates are null when their feature flag is off; in single-connect mode
     * the enabled ones all point to one template.
     */
    private KafkaTemplate<String, byte[]> cvimProducer;
    private KafkaTemplate<String, byte[]> nodeProducer;
    private KafkaTemplate<String, byte[]> testProducer;
    /**
     * Sends Long nanosecond timestamps on the ping topic; createPingProducer builds it whatever
     * the feature flags are.
     */
    private KafkaTemplate<String, Long> pingProducer;

    public void start()
    {
        // Multi-connect gives each enabled stream its own template and bootstrap servers;
        // otherwise one template on the common bootstrap servers is shared.
        if( producerConfig.isMultiConnect()) {
            if( producerConfig.isEnableCvim()) {
                cvimProducer = KafkaProducerFactory.createByteArrayTemplate(
                               producerConfig.getCvimServers(), producerConfig.getProps());
                // sendCvim relies on this default topic only in multi-connect mode.
                cvimProducer.setDefaultTopic(TsiKafkaProducerConfig.CVIM_RAW_TOPIC);
            }
            if( producerConfig.isEnableNode()) {
                nodeProducer = KafkaProducerFactory.createByteArrayTemplate(
                               producerConfig.getNodeServers(), producerConfig.getProps());
            }
            if( producerConfig.isEnableTest()) {
                testProducer = KafkaProducerFactory.createByteArrayTemplate(
                               producerConfig.getTestServers(), producerConfig.getProps());
                testProducer.setDefaultTopic(TsiKafkaProducerConfig.TEST_TOPIC);
            }
        } else {
            // All enabled fields share this one object, so the TEST_TOPIC default set below also
            // becomes the default for cvimProducer and nodeProducer. For that reason sendCvim
            // names its topic explicitly in this mode.
            KafkaTemplate<String, byte[]> producer = KafkaProducerFactory.createByteArrayTemplate(
                                           producerConfig.getBootstrapServers(), producerConfig.getProps());
            if( producerConfig.isEnableCvim()) {
                cvimProducer = producer;
            }
            if( producerConfig.isEnableNode()) {
                nodeProducer = producer;
            }
            if( producerConfig.isEnableTest()) {
                testProducer = producer;
                testProducer.setDefaultTopic(TsiKafkaProducerConfig.TEST_TOPIC);
            }
        }

        createPingProducer();

        log.info("[{}] ------------------", getClass().getSimpleName());
        log.info("[{}]   cvimProducer: {}", getClass().getSimpleName(), cvimProducer);
        log.info("[{}]   nodeProducer: {}", getClass().getSimpleName(), nodeProducer);
        log.info("[{}]   testProducer: {}", getClass().getSimpleName(), testProducer);
        log.info("[{}]   pingProducer: {}", getClass().getSimpleName(), pingProducer);
    }

    public void createPingProducer() {
        Map<String, Object> props = new HashMap<>();
        // Always uses the common bootstrap servers, even in multi-connect mode. Its acks come from
        // the consumer ack setting rather than the fixed 0 of the data producers.
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, producerConfig.getBootstrapServers());
        props.put(ProducerConfig.ACKS_CONFIG, producerConfig.getConsumerAckConfig());
        props.put(ProducerConfig.RETRIES_CONFIG, 0);
        props.put(ProducerConfig.LINGER_MS_CONFIG, 1);
        props.put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG, 3000);
        props.put(ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG, 4000);
        props.put(ProducerConfig.TRANSACTION_TIMEOUT_CONFIG, 3000);

        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, LongSerializer.class);

        pingProducer = KafkaProducerFactory.createProducerTemplate(props);
        // Matches the topic KafkaConsumerService subscribes to, so each server's pings reach its
        // own consumer.
        pingProducer.setDefaultTopic(TsiKafkaProducerConfig.CVIM_PING + config.getServerId());
    }

    public void shutdown() {
        try {
            // Exceptions from any destroy are swallowed; one thrown here skips the destroys after
            // it in this block.
            if( cvimProducer != null) cvimProducer.destroy();
            if( nodeProducer != null) nodeProducer.destroy();
            if( testProducer != null) testProducer.destroy();
            if( pingProducer != null) pingProducer.destroy();
        } catch( Exception e) {
            // OK
        }
    }

    public void sendPing()
    {
        if( pingProducer == null) {
            log.info("sendPing: pingProducer == null");
            return;
        }
        // The same nanoTime goes into KafkaTransVo and into the record value. sendTm and recvTm
        // are zeroed first so figures from the previous ping do not remain until a callback
        // updates them.
        final long sendNanoTime = System.nanoTime();
        tpmsManager.getKafkaTransVo().setSendNanoTime(sendNanoTime);
        tpmsManager.getKafkaTransVo().setSendTm(0);
        tpmsManager.getKafkaTransVo().setRecvTm(0);

        final ListenableFuture<SendResult<String, Long>> future = pingProducer.sendDefault("key", sendNanoTime);
        // The callbacks run when the send completes, after sendPing has already returned.
        future.addCallback(new ListenableFutureCallback<SendResult<String, Long>>() {
            @Override
            public void onSuccess(SendResult<String, Long> result) {
                final long recvNanoTime = System.nanoTime();
                // Example: 2,500,000 ns between send and completion gives 2500 µs; abs keeps the
                // figure non-negative.
                final long sendTime = TimeUnit.MICROSECONDS.convert( Math.abs(recvNanoTime - sendNanoTime), TimeUnit.NANOSECONDS);
                tpmsManager.getKafkaTransVo().setSendTm(sendTime);
                log.info("send ping success: {}, {}", sendNanoTime, TimeUtils.elapsedTimeStr(recvNanoTime - sendNanoTime));
                // The slow-send alarm needs KAFKA_02 checking to be on, its config to exist, and
                // the microsecond time to strictly exceed the configured value. For example, a
                // value of 2000 triggers at 2500.
                if( alarmManager.checkAlarm(TsiAlarmConfigVo.KAFKA_02)) {
                    final TsiAlarmConfigVo alarmConfig = alarmManager.get(TsiAlarmConfigVo.KAFKA_02);
                    if( alarmConfig != null) {
                        if (sendTime > alarmConfig.getValue()) {
                            final AlarmOccrVo alarm = new AlarmOccrVo(AbstractDbmsVo.DBMS_ALARM_OCCR_HS);
                            alarm.setAlarmCode(TsiAlarmConfigVo.KAFKA_02);
                            alarm.setAlarmTarget(producerConfig.getBootstrapServers());
                            alarm.setAlarmValue(Long.toString(sendTime));
                            dbmsProcess.add(alarm, 0);
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NotNull Throwable ex) {
                final long recvNanoTime = System.nanoTime();
                // sendNanoTime is reset to 0, and a KafkaTransVo row with status 0 and recvTm 0
                // records the time taken until failure.
                tpmsManager.getKafkaTransVo().setSendNanoTime(0);

                KafkaTransVo stat = new KafkaTransVo(AbstractDbmsVo.DBMS_KAFKA_TRANS_HS);
                stat.setHostName(tpmsManager.getKafkaTransVo().getHostName());
                stat.setStatus(0);

                stat.setSendTm(TimeUnit.MICROSECONDS.convert( Math.abs(recvNanoTime - sendNanoTime), TimeUnit.NANOSECONDS));
                stat.setRecvTm(0);
                dbmsProcess.add(stat, 0);

                log.error("send ping failed: {}, {}, {}", sendNanoTime, TimeUtils.elapsedTimeStr(recvNanoTime - sendNanoTime), ex.getMessage());

                // alarm value is limited to the first 99 characters of the message
                String message = ex.getMessage();
                // A null message stays null; a 150-character message is cut to its first 99
                // characters.
                String value = (message != null && message.length() > 99) ? message.substring(0, 99) : message;
                AlarmOccrVo alarm = new AlarmOccrVo(AbstractDbmsVo.DBMS_ALARM_OCCR_HS);
                alarm.setAlarmCode(TsiAlarmConfigVo.KAFKA_01);
                alarm.setAlarmTarget(producerConfig.getBootstrapServers());
                alarm.setAlarmValue(value);
                dbmsProcess.add(alarm, 0);

            }
        });
    }

    /**
     * Keys are the decimal text of the long key. Only exceptions thrown by the send call itself
     * are logged; the returned future is not inspected.
     */
    public void sendCvim(long key, byte[] data)
    {
        if( cvimProducer != null) {
            try {
                if( producerConfig.isMultiConnect()) {
                    cvimProducer.sendDefault(Long.toString(key), data);
                } else {
                    cvimProducer.send(TsiKafkaProducerConfig.CVIM_RAW_TOPIC, Long.toString(key), data);
                }
            } catch( Exception e) {
                log.error("sendCvim: {}, {}: {}", TsiKafkaProducerConfig.CVIM_RAW_TOPIC, key, e.getMessage());
            }
        }
    }

    public void sendNode(String key, byte[] data)
    {
        if( nodeProducer != null) {
            try {
                // The key serves as both the topic name and the record key, since nodeProducer has
                // no default topic.
                nodeProducer.send(key, key, data);
            } catch( Exception e) {
                log.error("sendNode: {}, {}: {}", key, key, e.getMessage());
            }
        }
    }

    public void sendTest(long key, byte[] data)
    {
        if( testProducer != null) {
            try {
                // testProducer carries TEST_TOPIC as its default topic from either branch of
                // start.
                testProducer.sendDefault(Long.toString(key), data);
            } catch( Exception e) {
                log.error("sendTest: {}, {}: {}", TsiKafkaProducerConfig.TEST_TOPIC, key, e.getMessage());
            }
        }
    }
}
