/*
 * Worker that owns one bounded packet queue: producer threads enqueue packets without blocking,
 * and the run loop takes them one at a time on the worker's own thread. For each packet it drops
 * anything received more than 3 seconds earlier and parses it against its node object. It then
 * publishes the node, test and cvim payloads to Kafka according to the node's flags and passes the
 * packet to the logging process. Along the way it stamps the packet's pop, par, end and avg timing
 * fields.
 */
package com.ixrovo.comm.server.process.packet;

import com.ixrovo.app.common.app.AppUtils;
import com.ixrovo.app.common.cpu.enums.eOpCode;
import com.ixrovo.app.common.utils.TimeUtils;
import com.ixrovo.comm.server.kafka.KafkaProducerService;
import com.ixrovo.comm.server.mongo.repository.TsiNodeStatusRepository;
import com.ixrovo.comm.server.process.AbstractTsiCvimWorker;
import com.ixrovo.comm.server.process.logging.TsiCvimLoggingProcess;
import com.ixrovo.comm.server.protocol.AbstractTsiPacket;
import com.ixrovo.comm.server.protocol.TsiCpuAddPacket;
import com.ixrovo.comm.server.protocol.TsiCpuDisconnected;
import com.ixrovo.comm.server.protocol.TsiCpuPacket;
import com.ixrovo.comm.server.vo.TsiNodeVo;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class TsiCvimPacketWorker extends AbstractTsiCvimWorker implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(TsiCvimPacketWorker.class);

    private final LinkedBlockingQueue<AbstractTsiPacket> DATA_QUEUE;
    private final KafkaProducerService kafkaProducer;
    private final TsiCvimLoggingProcess loggingService;
    private TsiNodeStatusRepository tsiNodeStatusRepository;

    /**
     * qSize is the queue's capacity; LinkedBlockingQueue rejects a capacity below 1 with
     * IllegalArgumentException, so that failure surfaces here.
     */
    public TsiCvimPacketWorker(final int idx, final int qSize, final KafkaProducerService kafkaProducer) {
        this.idx = idx;
        this.qSize = qSize;
        this.kafkaProducer = kafkaProducer;
        this.loggingService = AppUtils.getBean(TsiCvimLoggingProcess.class);

        this.DATA_QUEUE = new LinkedBlockingQueue<>(qSize);

        // A failed lookup is logged and leaves the repository null, so the worker is still
        // created.
        try {
            tsiNodeStatusRepository = AppUtils.getBean(TsiNodeStatusRepository.class);
        } catch (Exception e) {
            tsiNodeStatusRepository = null;
            log.error("MongoDB: {}", e.getMessage());
        }
    }

    /**
     * take blocks until a packet is queued, so packets are processed one at a time in arrival
     * order.
     */
    public void run() {
        log.info("{} Start. QSIZE: {}", Thread.currentThread().getName(), qSize);

        // Any exception thrown while waiting or processing is logged and the loop continues. An
        // interrupt restores the thread's flag and ends the loop.
        while (true) {
            try {
                Object packet = DATA_QUEUE.take();   // Block Queue...
                if (packet != null) {
                    process(packet);
                } else {
                    Thread.yield();
                }
            } catch (InterruptedException e) {
                log.error("Interrupted: {}", e.getMessage());
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                log.error("Exception: {}", e.getMessage());
            }
        }
    }

    @Override
    public boolean add(final Object object) {
        boolean offer = false;

        AbstractTsiPacket packet = (AbstractTsiPacket)object;

        try {
            // offer does not block: when the queue is full it returns false at once, the packet is
            // dropped, and the caller receives false.
            offer = DATA_QUEUE.offer(packet);
            if (!offer) {
                MDC.put("id", Long.toString(packet.getNodeId()));
                log.error("Packet Queue.offer: {}/{}, Queue Full: {} EA, {}, {}", packet.getNodeId(), DATA_QUEUE.size(), qSize, TimeUtils.elapsedTime(packet.getRcv()), Thread.currentThread().getName());
                MDC.clear();
            }
        } catch (Exception e) {
            MDC.put("id", Long.toString(packet.getNodeId()));
            log.error("Packet Queue.offer: Exception: {}, {}, {}", packet.getNodeId(), Thread.currentThread().getName(), e.getMessage());
            MDC.clear();
        }

        return offer;
    }

    @Override
    public void process(final Object object) {
        AbstractTsiPacket packet = (AbstractTsiPacket)object;
        TsiCpuPacket cpuPacket = (TsiCpuPacket)packet;
        TsiNodeVo nodeVo = (TsiNodeVo)cpuPacket.getObj();
        // The age check subtracts the packet's receipt time from this nanosecond reading and
        // converts the difference to milliseconds. At 3001 ms, for example, the packet is logged
        // and dropped before parsing, publishing or logging.
        long currTime = System.nanoTime();

        // 3초 이상 지난 패킷은 처리하지 않는다..
        if (TimeUnit.MILLISECONDS.convert((currTime - packet.getRcv()), TimeUnit.NANOSECONDS) > 3000) {
            log.error("Packet skip::: {}, {} ms.", packet.getNodeId(), TimeUnit.MILLISECONDS.convert((currTime - packet.getRcv()), TimeUnit.NANOSECONDS));
            return;
        }

        // Only packets that pass the age check get a pop stamp.
        packet.setPop(currTime);

        // 정상/비정상 여부를 판별하여 Alarm 메시지를 생성한다.
        if (packet.getOpCode() == (byte)eOpCode.TSI_CPU_DISCONNECTED.getValue()) {
            TsiCpuDisconnected disconnected = (TsiCpuDisconnected)packet;

            // Parsing runs even when nodeVo is null, because this subclass ignores its argument.
            // It looks up added nodes by its own nodeId and either builds its own cvim payload or
            // one add-packet per added node.
            disconnected.parsing(nodeVo);

            if (nodeVo != null) {
                if (nodeVo.isSendCvim() && disconnected.getCvimData() != null) {
                    kafkaProducer.sendCvim(disconnected.getNodeId(), disconnected.getCvimData());
                }

                if (nodeVo.isSendCvim() && disconnected.getAddNodes() != null) {
                    for (int ii = 0; ii < disconnected.getAddNodes().size(); ii++) {
                        kafkaProducer.sendCvim(((TsiCpuAddPacket)disconnected.getAddNodes().get(ii)).getNodeId(), ((TsiCpuAddPacket)disconnected.getAddNodes().get(ii)).getCvimData());
                    }
                }

                // Only the disconnect packet itself is logged, and only when its node object is
                // known; its add-packets are sent but not logged.
                loggingService.add(packet, idx);
            }

            return;
        }

        // A parse failure is only logged, and processing continues with whatever payloads the
        // packet holds.
        if (!cpuPacket.parsing(nodeVo)) {
            // The node key is used when the node object is known, otherwise the numeric id.
            MDC.put("id", (nodeVo != null) ? nodeVo.getKey() : Long.toString(packet.getNodeId()));
            log.error("Packet parsing failed: {}", packet.getNodeId());
            MDC.clear();
        }

        packet.setPar(System.nanoTime());

        if (nodeVo != null) {
            if (nodeVo.isSendNode()) {
                if (packet.getNodeData() != null) {
                    kafkaProducer.sendNode(Long.toString(packet.getNodeId()), packet.getNodeData());
                }
            }

            // Unlike the node and cvim payloads, the test payload is sent without a null check
            // whenever the flag is set.
            if (nodeVo.isSendTest()) {
                kafkaProducer.sendTest(packet.getNodeId(), packet.getTestData());
            }

            if (nodeVo.isSendCvim()) {
                if (packet.getCvimData() != null) {
                    kafkaProducer.sendCvim(packet.getNodeId(), packet.getCvimData());
                }
            }

            // Added nodes are published under their own node ids but follow the parent node's send
            // flags.
            if (cpuPacket.getAddNodes() != null) {
                for (int ii = 0; ii < cpuPacket.getAddNodes().size(); ii++) {
                    if (nodeVo.isSendNode()) {
                        kafkaProducer.sendNode(Long.toString(cpuPacket.getAddNodes().get(ii).getNodeId()), cpuPacket.getAddNodes().get(ii).getNodeData());
                    }

                    if (nodeVo.isSendCvim()) {
                        kafkaProducer.sendCvim(cpuPacket.getAddNodes().get(ii).getNodeId(), cpuPacket.getAddNodes().get(ii).getCvimData());
                    }
                }
            }

        } else {
            MDC.put("id", Long.toString(packet.getNodeId()));
            log.warn("Not found node object: {}", packet.getNodeId());
            MDC.clear();

            // Node 담고 있지 않는 패킷 정보는 직접 테스트 결과에만 넣는다...
            kafkaProducer.sendTest(packet.getNodeId(), packet.getTestData());
        }

        packet.setEnd(System.nanoTime());

        // calcProcessTime derives the elapsed time from the receipt time, and the result is stored
        // as avg.
        long avgTime = calcProcessTime(packet.getRcv());

        packet.setAvg(avgTime);

        loggingService.add(packet, idx);

        // Each added node copies the parent's timing stamps and is logged after the parent, so all
        // their log entries share the same stage times.
        if (cpuPacket.getAddNodes() != null) {
            for (int ii = 0; ii < cpuPacket.getAddNodes().size(); ii++) {
                cpuPacket.getAddNodes().get(ii).setAdd(packet.getAdd());
                cpuPacket.getAddNodes().get(ii).setPop(packet.getPop());
                cpuPacket.getAddNodes().get(ii).setPar(packet.getPar());
                cpuPacket.getAddNodes().get(ii).setEnd(packet.getEnd());
                cpuPacket.getAddNodes().get(ii).setAvg(packet.getAvg());

                loggingService.add(cpuPacket.getAddNodes().get(ii), idx);
            }
        }
    }

    @Override
    public void report() {
        long avgTime = 0;
        log.info("Packet: Remain Q: {}, Average: {}, {}", DATA_QUEUE.size(), TimeUtils.elapsedTimeStr(avgTime), Thread.currentThread().getName());
    }

}
