/*
 * Runs a single-threaded Kafka listener on the topic named by CVIM_PING plus this server's id,
 * which is the same topic KafkaProducerService's ping template writes to. Each record goes to a
 * TsiKafkaConsumerWorker. init() calls start() once after construction, and start() may be called
 * again later. It builds the container only on the first call; after that it only restarts a
 * container that has stopped. The error handler stops the container, so consumption resumes only
 * when start() is called again.
 */
package com.ixrovo.comm.server.kafka;

import com.ixrovo.comm.server.config.TsiCvimServerConfig;
import com.ixrovo.comm.server.config.TsiKafkaProducerConfig;

import java.util.Collection;

import javax.annotation.PostConstruct;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.ConsumerAwareRebalanceListener;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.stereotype.Service;

@Service
public class KafkaConsumerService {
    private static final Logger log = LoggerFactory.getLogger(KafkaConsumerService.class);

    private final TsiCvimServerConfig config;
    private final TsiKafkaProducerConfig producerConfig;
    /**
     * Null until the first start(); after that it is never rebuilt, only stopped and restarted.
     */
    private ConcurrentMessageListenerContainer<String, Long> kafkaListenerContainer;

    @PostConstruct
    void init() {
        log.info("[{}] ------------------", this.getClass().getSimpleName());
        this.start();
    }

    @SuppressWarnings("unchecked")
    public void start() {
        if (this.kafkaListenerContainer != null) {
            if (!this.kafkaListenerContainer.isRunning()) {
                log.warn("kafkaListenerContainer restart");
                this.kafkaListenerContainer.start();
            }
            return;
        }
        ContainerProperties containerProperties = new ContainerProperties(TsiKafkaProducerConfig.CVIM_PING + this.config.getServerId());
        containerProperties.setGroupId(this.producerConfig.getGroupId());
        // Each poll waits up to 5000 ms for records before returning empty.
        containerProperties.setPollTimeout(5000);

        // A single worker instance handles every record this container delivers.
        containerProperties.setMessageListener(new TsiKafkaConsumerWorker());

        containerProperties.setConsumerRebalanceListener(new ConsumerAwareRebalanceListener() {
            @Override
            public void onPartitionsRevokedBeforeCommit(Consumer<?, ?> consumer, Collection<TopicPartition> partitions) {
                // NOP
            }

            @Override
            public void onPartitionsRevokedAfterCommit(Consumer<?, ?> consumer, Collection<TopicPartition> partitions) {
                // NOP
            }

            @Override
            public void onPartitionsAssigned(Consumer<?, ?> consumer, Collection<TopicPartition> partitions) {
                // Seeking to the end on every assignment skips records already in the topic. A
                // restart or rebalance therefore does not replay stale pings whose nanoTime values
                // were taken earlier.
                consumer.seekToEnd(partitions);
            }

        });

        DefaultKafkaConsumerFactory<String, Long> consumerFactory = (DefaultKafkaConsumerFactory<String, Long>)new DefaultKafkaConsumerFactory<String, Long>(
                producerConfig.getConsumerPropertiesMap());
        this.kafkaListenerContainer = (ConcurrentMessageListenerContainer<String, Long>)new ConcurrentMessageListenerContainer<String, Long>(
                (ConsumerFactory<? super String, ? super Long>)consumerFactory, containerProperties);
        this.kafkaListenerContainer.setBeanName("consumer");
        // One consumer thread, so records reach the worker one at a time.
        this.kafkaListenerContainer.setConcurrency(1);
        // A listener error is logged and the container is stopped rather than retried. It stays
        // stopped until start() is called again.
        this.kafkaListenerContainer.setErrorHandler((thrownException, data) -> {
            log.error("kafkaListenerContainer error: {}", thrownException.getMessage());
            kafkaListenerContainer.stop();
        });
        this.kafkaListenerContainer.start();
    }

    public void shutdown() {
        try {
            if (this.kafkaListenerContainer != null) {
                // Any exception from stopping is swallowed, so shutdown never propagates a
                // failure.
                this.kafkaListenerContainer.stop();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * @param config         TsiCvimServerConfig
     * @param producerConfig TsiKafkaProducerConfig
     */
    public KafkaConsumerService(final TsiCvimServerConfig config,
                                final TsiKafkaProducerConfig producerConfig) {
        this.config = config;
        this.producerConfig = producerConfig;
    }

}
