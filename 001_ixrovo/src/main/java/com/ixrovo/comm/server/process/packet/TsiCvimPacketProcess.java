/*
 * Spring service that, once constructed, builds a fixed pool of packet worker threads and hands
 * each incoming packet to one of them. The init method sizes a bounded queue per worker from the
 * configuration and the current node count, then creates and starts one daemon thread per worker.
 * The add method picks a worker by taking the caller's index modulo the worker count, so the same
 * index always lands on the same worker thread. The report method forwards to every worker in
 * turn.
 */
package com.ixrovo.comm.server.process.packet;

import com.ixrovo.app.common.app.AppUtils;
import com.ixrovo.comm.server.config.TsiCvimServerConfig;
import com.ixrovo.comm.server.kafka.KafkaProducerService;
import com.ixrovo.comm.server.process.AbstractTsiCvimProcess;
import com.ixrovo.comm.server.process.AbstractTsiCvimWorker;
import com.ixrovo.comm.server.protocol.AbstractTsiPacket;
import com.ixrovo.comm.server.repository.TsiNodeManager;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Service;

@Service
public class TsiCvimPacketProcess extends AbstractTsiCvimProcess {
    private static final Logger log = LoggerFactory.getLogger(TsiCvimPacketProcess.class);

    private final KafkaProducerService kafkaProducerService;

    public TsiCvimPacketProcess(final KafkaProducerService kafkaProducerService) {
        this.kafkaProducerService = kafkaProducerService;
    }

    @PostConstruct
    void init() {
        ThreadGroup workerGroup = new ThreadGroup("packetProcess");
        TsiCvimServerConfig tsiCvimServerConfig = AppUtils.getBean(TsiCvimServerConfig.class);

        workers = tsiCvimServerConfig.getPacketWorkers();
        // A zero or negative setting falls back to one worker, which also keeps the later division
        // and modulo from dividing by zero.
        if (workers <= 0) {
            workers = 1;
        }

        int nodes = TsiNodeManager.getInstance().size();
        int qSize = tsiCvimServerConfig.getQueueSize();
        if (nodes > qSize) {
            qSize = nodes;        // Node 가 Queue size 보다 크면...
        }

        // Worked example: queueSize 1000, 300 nodes, 4 workers gives 1000 * 4 / 4 = 1000 slots per
        // worker. With 5000 nodes it gives 5000 * 4 / 4 = 5000. Integer division rounds down, so
        // 10 * 4 / 3 = 13.
        qSize = (qSize * 4);      // Node 가 적으면서 메모리가 원활하게 지원이 가능하면 4배수 저장.
        qSize = (qSize / workers);// Worker Thread 수 로 나눈다.
        for (int ii = 0; ii < workers; ii++) {
            TsiCvimPacketWorker packetWorker = new TsiCvimPacketWorker(ii, qSize, kafkaProducerService);
            workerList.add(packetWorker);

            Thread worker = new Thread(workerGroup, packetWorker);
            // With 4 workers and index 0, the thread name is "pktWorker-04.01".
            worker.setName(String.format("pktWorker-%02d.%02d", workers, (ii + 1)));
            worker.setDaemon(true);

            threadList.add(worker);
        }

        // Threads start only after every worker has been built and registered.
        for (Thread worker : threadList) {
            worker.start();
        }
    }

    @Override
    public boolean add(final Object object, final int idx) {
        boolean offer = false;
        AbstractTsiPacket packet = (AbstractTsiPacket)object;

        try {
            // A negative idx gives a negative index; the list lookup then throws, the error is
            // logged, and the method returns false.
            int ii = (idx % workers);
            offer = workerList.get(ii).add(packet);
        } catch (Exception e) {
            MDC.put("id", Long.toString(packet.getNodeId()));
            log.error("QUEUE_DATA.add: Exception: {}, {}", packet.getNodeId(), e.getMessage());
            MDC.clear();
        }

        return offer;
    }

    @Override
    public void stop() {
    }

    @Override
    public void report() {
        for (AbstractTsiCvimWorker worker : workerList) {
            worker.report();
        }
    }

    public KafkaProducerService getKafkaProducerService() {
        return kafkaProducerService;
    }
}
