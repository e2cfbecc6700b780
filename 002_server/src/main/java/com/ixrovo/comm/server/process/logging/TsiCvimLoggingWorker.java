/*
 * Consumes packets for one logging worker. Producer threads fill a bounded LinkedBlockingQueue
 * through add(), and run() drains it on the worker's own pool thread, writing one timing line per
 * packet. add() never blocks, so a full queue drops the packet with an error log. run() blocks in
 * take() until data, the shutdown marker or an interrupt arrives. The shared SHUTDOWN_PACKET is
 * recognised by identity and ends the loop, while other exceptions from process() are logged and
 * the loop keeps going.
 */
package com.ixrovo.comm.server.process.logging;

import com.ixrovo.comm.server.process.AbstractTsiCvimWorker;
import com.ixrovo.comm.server.protocol.AbstractTsiPacket;
import com.ixrovo.comm.server.protocol.TsiCpuPacket;
import com.ixrovo.common.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.Getter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * 개별 로깅 작업을 처리하는 워커 클래스입니다.
 * 각 워커는 전용 큐를 가지며, 큐에 쌓인 패킷에 대한 로깅 작업을 수행합니다.
 */
public class TsiCvimLoggingWorker extends AbstractTsiCvimWorker implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(TsiCvimLoggingWorker.class);

    // 스레드 종료를 위한 종료 신호 패킷 (poison pill), nodeId=-1 사용
    public static final AbstractTsiPacket SHUTDOWN_PACKET = new TsiCpuPacket(-1L, 0L, 0L, 0L, 0);

    /**
     * Bounded to qSize; the process's stop() puts the shutdown marker into this queue directly.
     */
    @Getter private final LinkedBlockingQueue<AbstractTsiPacket> DATA_QUEUE;
    /**
     * Each worker has its own formatter because SimpleDateFormat is not safe to share between
     * threads; process() is its only user here.
     */
    @Getter private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public TsiCvimLoggingWorker(int idx, int qSize) {
        this.idx = idx;
        this.qSize = qSize;
        this.DATA_QUEUE = new LinkedBlockingQueue<>(qSize);
        // Collect times print in the fixed GMT+9 offset, independent of the host's default zone.
        this.sdf.setTimeZone(TimeZone.getTimeZone("GMT+9"));
    }

    @Override
    public void run() {
        log.info("LoggingWorker({}): {} Start. QSIZE: {}", idx, Thread.currentThread().getName(), qSize);
        try {
            // Loop exits on the shutdown marker, on an interrupt, or when the flag is already set
            // at the top of an iteration.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // 큐에서 패킷을 가져올 때까지 대기
                    AbstractTsiPacket packet = DATA_QUEUE.take();

                    // 종료 신호 패킷인지 확인
                    if (packet == SHUTDOWN_PACKET) {
                        log.info("LoggingWorker({}): Shutdown signal received. Exiting...", idx);
                        break;
                    }

                    // 로깅 작업 수행
                    process(packet);

                } catch (InterruptedException ie) {
                    log.warn("LoggingWorker({}): {} Interrupted. Exiting...", idx, Thread.currentThread().getName());
                    // take() clears the interrupt status when it throws, so it is restored here
                    // before leaving the loop.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // Any other failure from process() costs only that packet; the worker keeps
                    // consuming.
                    log.error("LoggingWorker({}): {} Exception: {}", idx, Thread.currentThread().getName(), e.getMessage());
                }
            }
        } finally {
            log.info("LoggingWorker({}): {} Stopped.", idx, Thread.currentThread().getName());
        }
    }

    @Override
    public boolean add(Object object) {
        boolean offer = false;
        AbstractTsiPacket packet = (AbstractTsiPacket) object;
        try {
            // offer() returns false at once when the queue is full instead of waiting. The log
            // then shows size/capacity/remaining and how long ago the packet was received.
            offer = DATA_QUEUE.offer(packet);
            if (!offer) {
                MDC.put("id", Long.toString(packet.getNodeId()));
                log.error("LoggingWorker({}): Queue.offer(Full): {}, {}/{}/{}, {}, {}",
                        idx, packet.getNodeId(), DATA_QUEUE.size(), qSize, DATA_QUEUE.remainingCapacity(),
                        TimeUtils.elapsedTime(packet.getRcv()), Thread.currentThread().getName());
                MDC.clear();
            }
        } catch (Exception e) {
            MDC.put("id", Long.toString(packet.getNodeId()));
            log.error("LoggingWorker({}): Queue.offer: Exception: {}, {}, {}",
                    idx, packet.getNodeId(), Thread.currentThread().getName(), e.getMessage());
            MDC.clear();
        }
        return offer;
    }

    /**
     * 패킷 하나에 대해 세부 로깅 작업을 수행합니다.
     */
    @Override
    public void process(Object object) {
        AbstractTsiPacket packet = (AbstractTsiPacket) object;

        // Handling time is end minus receive, both read from the packet: rcv 1000 and end 1250
        // give a job of 250 in the packet's time unit.
        long job = packet.getEnd() - packet.getRcv();
        // times() is treated as seconds and scaled to the milliseconds Date expects.
        Date date = new Date(packet.getTimespec().times() * 1000L);
        String collectTime = sdf.format(date);

        // Tags the line with the node id and clears it right after, because this thread serves
        // packets from many nodes.
        MDC.put("id", Long.toString(packet.getNodeId()));
        log.info("{} Node: {},        Job: {} {}, {} bytes, Average {}",
                collectTime, packet.getNodeId(), TimeUtils.elapsedTimeStr(job),
                Thread.currentThread().getName(), packet.getPacketLength(),
                TimeUtils.elapsedTimeStr(packet.getAvg()));
        MDC.clear();

        // The receive timestamp goes to the inherited calcProcessTime; report() prints the
        // inherited avgTime.
        calcProcessTime(packet.getRcv());
    }

    @Override
    public void report() {
        // Queue Total/Size/Remain은 큐의 총량(qSize), current size(크기), free space(남은 공간)
        log.info("LoggingWorker({}), Queue Total/Size/Remain: {}/{}/{}, Average: {}, {}",
                idx, qSize, DATA_QUEUE.size(), DATA_QUEUE.remainingCapacity(),
                TimeUtils.elapsedTimeStr(avgTime), Thread.currentThread().getName());
    }
}
