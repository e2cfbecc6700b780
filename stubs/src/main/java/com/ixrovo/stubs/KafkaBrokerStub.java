package com.ixrovo.stubs;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import org.slf4j.LoggerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * Stand-in for the Kafka cluster (not project code): one embedded broker from spring-kafka-test
 * on localhost:9092 (or the port given as the first argument), topics auto-created. Runs until
 * killed.
 */
public class KafkaBrokerStub {

    public static void main(String[] args) throws Exception {
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 9092;
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, false, 1)
                .kafkaPorts(port)
                .brokerProperty("auto.create.topics.enable", "true")
                .zkSessionTimeout(30_000);
        broker.afterPropertiesSet();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        System.out.println("Kafka broker stand-in: " + broker.getBrokersAsString());
        Thread.currentThread().join();
    }
}
