/*
 * Builds Kafka producer settings and Spring KafkaTemplate instances. createByteArrayTemplate and
 * getProperties apply the same fire-and-forget defaults: no acknowledgements, no retries, no
 * linger delay and no compression. They then layer the caller's override maps on top.
 * createProducerTemplate takes a complete map as it is.
 */
package com.ixrovo.comm.server.kafka;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;

public class KafkaProducerFactory {
    /**
     * Key and value serializers are fixed to String and byte[] whatever K and V the caller picks,
     * unless an override map replaces them.
     */
    public static <K, V> KafkaTemplate<K, V> createByteArrayTemplate(
                 String bootstrapServers, List<Map<String, String>> props) {
        Map<String, Object> configs = new HashMap<>();

        configs.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        configs.put(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG, false);
        // With acks 0 the producer waits for no broker reply, so a record counts as sent once it
        // is handed to the network layer.
        configs.put(ProducerConfig.ACKS_CONFIG, "0");
        configs.put(ProducerConfig.RETRIES_CONFIG, 0);
        configs.put(ProducerConfig.LINGER_MS_CONFIG, 0);
        configs.put(ProducerConfig.COMPRESSION_TYPE_CONFIG, "none");
        configs.put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG, 3000);
        // The Kafka client requires delivery timeout to be at least request timeout plus linger;
        // here 4000 >= 3000 + 0.
        configs.put(ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG, 4000);
        configs.put(ProducerConfig.TRANSACTION_TIMEOUT_CONFIG, 5000);
        configs.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
        configs.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class);

        // Maps are applied in list order, so a key in a later map overrides both the defaults and
        // earlier maps. A null value is skipped and leaves the previous setting in place.
        for( Map<String, String> prop : props) {
            for (Map.Entry<String, String> elem : prop.entrySet()) {
                String key = elem.getKey();
                String val = elem.getValue();
                if (val != null) {
                    // Only exact lowercase "true" or "false" become Boolean; any other text,
                    // numbers included, is stored as a String for the Kafka client to parse.
                    if (val.equals("true") || val.equals("false")) {
                        configs.put(key, val.equals("true"));
                    } else {
                        configs.put(key, val);
                    }
                }
            }
        }

        DefaultKafkaProducerFactory<K, V> defaultKafkaProducerFactory =
                new DefaultKafkaProducerFactory<>(configs);
        return new KafkaTemplate<>(defaultKafkaProducerFactory);
    }

    /**
     * Uses the given map unchanged, so it must carry bootstrap servers and serializers itself.
     */
    public static <K, V> KafkaTemplate<K, V> createProducerTemplate(Map<String, Object> props) {
        DefaultKafkaProducerFactory<K, V> defaultKafkaProducerFactory = new DefaultKafkaProducerFactory<>(props);
        return new KafkaTemplate<>(defaultKafkaProducerFactory);
    }

    /**
     * Same defaults and override rules as createByteArrayTemplate, returned as Properties instead
     * of a template.
     */
    public static Properties getProperties(
           String bootstrapServers, List<Map<String, String>> props) {
        Properties properties = new Properties();

        properties.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        properties.put(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG, false);
        properties.put(ProducerConfig.ACKS_CONFIG, "0");
        properties.put(ProducerConfig.RETRIES_CONFIG, 0);
        properties.put(ProducerConfig.LINGER_MS_CONFIG, 0);
        properties.put(ProducerConfig.COMPRESSION_TYPE_CONFIG, "none");
        properties.put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG, 3000);
        properties.put(ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG, 4000);
        properties.put(ProducerConfig.TRANSACTION_TIMEOUT_CONFIG, 5000);
        properties.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
        properties.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class);

        for( Map<String, String> prop : props) {
            for (Map.Entry<String, String> elem : prop.entrySet()) {
                String key = elem.getKey();
                String val = elem.getValue();
                if (val != null) {
                    if (val.equals("true") || val.equals("false")) {
                        properties.put(key, val.equals("true"));
                    } else {
                        properties.put(key, val);
                    }
                }
            }
        }

        return properties;
    }
}
