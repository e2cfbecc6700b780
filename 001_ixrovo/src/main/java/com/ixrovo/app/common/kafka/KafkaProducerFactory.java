/*
 * Builds Kafka producers for String keys and byte-array values, using send-and-forget defaults
 * that caller overrides are merged over. createByteArrayTemplate wraps the merged settings in a
 * Spring KafkaTemplate, and getProperties returns the same settings as Properties.
 * createProducerTemplate wraps a ready map with no defaults at all.
 */
package com.ixrovo.app.common.kafka;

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
	public static <K, V> KafkaTemplate<K, V> createByteArrayTemplate(String bootstrapServers, List<Map<String, String>> props) {
		Map<String, Object> configs = new HashMap<>();
		configs.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
		// With acks set to 0 and no retries, send does not wait for any broker reply, and lost
		// records are not resent. Idempotence must stay off, because Kafka rejects it unless acks
		// is all.
		configs.put(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG, false);
		configs.put(ProducerConfig.ACKS_CONFIG, "0");
		configs.put(ProducerConfig.RETRIES_CONFIG, 0);
		configs.put(ProducerConfig.LINGER_MS_CONFIG, 1);
		configs.put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG, 3000);
		// The delivery timeout must be at least linger plus request timeout, here 1 + 3000 = 3001
		// ms. Otherwise the producer refuses to start.
		configs.put(ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG, 4000);
		configs.put(ProducerConfig.TRANSACTION_TIMEOUT_CONFIG, 5000);

		configs.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
		configs.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class);

		// Caller maps are applied in list order after the defaults, so a later key replaces an
		// earlier one; for example, acks all replaces 0. The strings true and false become
		// Boolean, other values stay strings, and null values are skipped.
		for(Map<String, String> prop : props){
			for(Map.Entry<String, String> elem : prop.entrySet()){
				String key = elem.getKey();
				String  val= elem.getValue();

				if(val == null) continue;

				if(val.equals("true") || val.equals("false")){
					configs.put(key, val.equals("true"));
				} else {
					configs.put(key, val);
				}
			}
		}

		DefaultKafkaProducerFactory<K, V> defaultKafkaProducerFactory = new DefaultKafkaProducerFactory<>(configs);
		return new KafkaTemplate<>(defaultKafkaProducerFactory);
	}

	/**
	 * None of the defaults above apply here, so servers and serializers come only from props.
	 */
	public static <K, V> KafkaTemplate<K, V> createProducerTemplate(Map<String, Object> props) {
		DefaultKafkaProducerFactory<K, V> defaultKafkaProducerFactory = new DefaultKafkaProducerFactory<>(props);
		return new KafkaTemplate<>(defaultKafkaProducerFactory);
	}

	/**
	 * This method repeats createByteArrayTemplate's defaults and merge logic, so the two stay
	 * alike only if a change is made to both.
	 */
	public static Properties getProperties(String bootstrapServers, List<Map<String, String>> props) {
		Properties properties = new Properties();
		properties.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
		properties.put(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG, false);
		properties.put(ProducerConfig.ACKS_CONFIG, "0");
		properties.put(ProducerConfig.RETRIES_CONFIG, 0);
		properties.put(ProducerConfig.LINGER_MS_CONFIG, 1);
		properties.put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG, 3000);
		properties.put(ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG, 4000);
		properties.put(ProducerConfig.TRANSACTION_TIMEOUT_CONFIG, 5000);

		properties.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
		properties.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class);

		for(Map<String, String> prop : props){
			for(Map.Entry<String, String> elem : prop.entrySet()){
				String key = elem.getKey();
				String  val= elem.getValue();

				if(val == null) continue;

				if(val.equals("true") || val.equals("false")){
					properties.put(key, val.equals("true"));
				} else {
					properties.put(key, val);
				}
			}
		}

		return properties;
	}
}
