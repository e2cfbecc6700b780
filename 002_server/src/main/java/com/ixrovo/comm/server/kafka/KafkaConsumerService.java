/*
 * Runs a single-threaded Kafka listener on this server's ping topic and hands each record to a
 * TsiKafkaConsumerWorker. This is the same topic that KafkaProducerService.createPingProducer sets
 * as its default. The first start call builds the container, and later calls only restart it if it
 * has stopped. The error handler stops the container, so a following start call brings it back.
 * shutdown stops it but keeps the instance for such a restart.
 */
package com.ixrovo.comm.server.kafka;

import com.ixrovo.comm.server.config.TsiCvimServerConfig;
import com.ixrovo.comm.server.config.TsiKafkaProducerConfig;
import com.ixrovo.comm.server.process.dbms.TsiCvimDbmsProcess;
import com.ixrovo.comm.server.repository.TsiTpmsManager;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import java.util.Collection;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.common.TopicPartition;
import org.jetbrains.annotations.NotNull;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.ConsumerAwareRebalanceListener;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class KafkaConsumerService {
    final private TsiCvimServerConfig config;
    final private TsiKafkaProducerConfig producerConfig;
    final private TsiTpmsManager tpmsManager;
    final private TsiCvimDbmsProcess dbmsProcess;
    /**
     * Created by the first start call and reused afterwards; null means start has never run.
     */
    private ConcurrentMessageListenerContainer<String, Long> kafkaListenerContainer = null;

    public void start( ) {
        // A second start never rebuilds the container, so configuration read during the first call
        // stays in effect.
        if( kafkaListenerContainer != null) {
            if( ! kafkaListenerContainer.isRunning()) {
                log.warn("kafkaListenerContainer restart");
                kafkaListenerContainer.start();
            }
            return;
        }
        ContainerProperties containerProperties = new ContainerProperties(TsiKafkaProducerConfig.CVIM_PING + config.getServerId());
        containerProperties.setGroupId(producerConfig.getGroupId());
        // Each poll waits up to 5000 ms for records before returning empty.
        containerProperties.setPollTimeout(5000);
        containerProperties.setMessageListener(new TsiKafkaConsumerWorker(tpmsManager, dbmsProcess));

        containerProperties.setConsumerRebalanceListener(new ConsumerAwareRebalanceListener() {
            @Override
            public void onPartitionsRevokedBeforeCommit(@NotNull Consumer<?, ?> consumer, @NotNull Collection<TopicPartition> collection) {
                // do nothing
            }

            @Override
            public void onPartitionsRevokedAfterCommit(@NotNull Consumer<?, ?> consumer, @NotNull Collection<TopicPartition> collection) {
                // do nothing
            }

            @Override
            public void onPartitionsAssigned(@NotNull Consumer<?, ?> consumer, @NotNull Collection<TopicPartition> collection) {
                // only messages produced after assignment are consumed
                consumer.seekToEnd(collection);
            }
        });

        ConsumerFactory<String, Long> consumerFactory = new DefaultKafkaConsumerFactory<>(producerConfig.getConsumerPropertiesMap());
        kafkaListenerContainer = new ConcurrentMessageListenerContainer<>(consumerFactory, containerProperties);
        kafkaListenerContainer.setBeanName("consumer");
        // One consumer thread, so all assigned partitions are handled on a single thread by the
        // one worker instance.
        kafkaListenerContainer.setConcurrency(1);
        // Any listener error is logged with its message only and stops the whole container; it
        // stays stopped until start is called again.
        kafkaListenerContainer.setErrorHandler((thrownException, data) -> {
            log.error( "kafkaListenerContainer error: {}", thrownException.getMessage());
            kafkaListenerContainer.stop();
        });
        kafkaListenerContainer.start();
    }

    public void shutdown() {
        // Exceptions from stop are swallowed so shutdown never throws.
        try {
            if( kafkaListenerContainer != null) kafkaListenerContainer.stop();
        } catch( Exception e) {
            // OK
        };
    }
}
