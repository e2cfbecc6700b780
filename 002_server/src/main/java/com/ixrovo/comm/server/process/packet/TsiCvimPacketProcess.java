/*
 * Runs the packet workers that process received data per node. start() reads the worker count and
 * sizes each worker's bounded queue from the node count. Each worker is built with the Kafka
 * producer and the logging-thread flag, then submitted to a fixed daemon pool. add() hands a
 * packet to the worker at the caller's index. stop() pushes a shutdown marker into each queue
 * before shutting the pool down with a 3-second, then a 1-second, wait. Nothing here checks a
 * config flag, so start() must run before add() or stop(). A private warm-up routine can push
 * dummy packets through every worker's add().
 */
package com.ixrovo.comm.server.process.packet;

import com.ixrovo.comm.server.config.ApplicationConfig;
import com.ixrovo.comm.server.config.TsiCvimServerConfig;
import com.ixrovo.comm.server.kafka.KafkaProducerService;
import com.ixrovo.comm.server.process.AbstractTsiCvimProcess;
import com.ixrovo.comm.server.process.AbstractTsiCvimWorker;
import com.ixrovo.comm.server.protocol.AbstractTsiPacket;
import com.ixrovo.comm.server.protocol.TsiCpuPacket;
import com.ixrovo.comm.server.repository.TsiNodeManager;
import com.ixrovo.comm.server.vo.TsiNodeVo;
import com.ixrovo.common.spring.SpringUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Service;

/**
 * RECV QUEUE를 개별 노드 데이터에 맞게 처리하는 쓰레드 공장 클래스.
 */
@Service
@RequiredArgsConstructor
public class TsiCvimPacketProcess extends AbstractTsiCvimProcess {
    private static final Logger log = LoggerFactory.getLogger(TsiCvimPacketProcess.class);

    @Getter private final ApplicationConfig config;
    @Getter private final KafkaProducerService kafkaProducerService;
    @Getter private final TsiNodeManager nodeManager;
    /**
     * Created in start(); null before that.
     */
    @Getter private ExecutorService executor = null;
    /**
     * Per-worker queue capacity, max(10, nodes), tripled for a single worker: 4 nodes give 10 (30
     * with one worker), and 200 nodes give 200 (600).
     */
    @Getter private int qSize;

    /**
     * 쓰레드 시작.
     */
    public void start() {
        ThreadGroup workerGroup = new ThreadGroup("packetProcess");
        TsiCvimServerConfig tsiCvimServerConfig = SpringUtils.getBean(TsiCvimServerConfig.class);
        // Same inherited workers count that bounds the index add() accepts.
        workers = tsiCvimServerConfig.getPacketWorkers();

        qSize = Math.max(10, nodeManager.size());
        if (workers == 1) qSize *= 3;

        executor = java.util.concurrent.Executors.newFixedThreadPool(workers, new java.util.concurrent.ThreadFactory() {
            private int count = 0;

            @Override
            public Thread newThread(@NotNull Runnable r) {
                Thread t = new Thread(workerGroup, r);
                // Threads are named packetWorker-<workers>.<nn>, e.g. packetWorker-08.02 for the
                // second of 8.
                t.setName(String.format("packetWorker-%02d.%02d", workers, ++count));
                // Daemon threads will not hold the JVM open on exit; handing each worker its
                // shutdown marker is left to stop().
                t.setDaemon(true);
                return t;
            }
        });

        // 워커 생성
        for (int ii = 0; ii < workers; ii++) {
            // Each worker gets its index, the shared queue capacity, the Kafka producer and
            // whether the logging thread is enabled; index order matches the workerList positions
            // that add() relies on.
            TsiCvimPacketWorker packetWorker = new TsiCvimPacketWorker(ii, qSize, kafkaProducerService, config.isUseLoggingThread());
            workerList.add(packetWorker);
            executor.submit(packetWorker);
        }
    }

    /**
     * JIT 컴파일러의 C2 컴파일을 유도하기 위한 워밍업을 병렬로 실행하고 즉시 반환합니다.
     */
    private void warmUpWorkers() {
        // Each worker receives 10000 dummy packets through its normal add() path.
        int warmUpRounds = 10000;
        log.info("Starting JIT compiler warm-up for {} packet workers with {} rounds each...", workers, warmUpRounds);

        // 더미 TsiNodeVo 생성
        TsiNodeVo dummyNodeVo = new TsiNodeVo(1L, "127.0.0.1", false, false, false);
        long warmUpStart = System.currentTimeMillis();

        for (int i = 0; i < workers; i++) {
            final int workerIndex = i;
            // One plain (non-daemon) thread per worker feeds the packets; the method returns
            // without joining them, so warm-up runs alongside the rest of startup.
            new Thread(() -> {
                for (int j = 0; j < warmUpRounds; j++) {
                    TsiCpuPacket warmUpPacket = createWarmUpPacket(dummyNodeVo);
                    workerList.get(workerIndex).add(warmUpPacket);
                }
            }).start();
        }

        log.info("Warm-up tasks submitted. Main process continues...");
    }

    /**
     * Builds a 100-byte zero-filled packet for the dummy node, stamped with the current
     * millisecond and nanosecond clocks, with the node object attached via setObj.
     */
    private TsiCpuPacket createWarmUpPacket(TsiNodeVo dummyNodeVo) {
        long nodeId = dummyNodeVo.getNodeId();
        long msec = System.currentTimeMillis();
        long nsec = System.nanoTime();
        int packetSize = 100;
        byte[] dummyBytes = new byte[packetSize];
        TsiCpuPacket packet = new TsiCpuPacket(nodeId, msec, nsec, 0L, 0);
        packet.setBuf(dummyBytes);
        packet.setObj(dummyNodeVo);
        return packet;
    }

    @Override
    public boolean add(Object object, int idx) {
        boolean offer = false;
        // The cast sits outside the try, so a non-packet object throws ClassCastException to the
        // caller.
        AbstractTsiPacket packet = (AbstractTsiPacket) object;
        try {
            // Indexes outside 0..workers-1 are logged and return false; the result is true only
            // when the chosen worker accepted the packet.
            if (idx >= 0 && idx < workers) {
                // 직접 워커 리스트에서 요청된 index의 워커를 가져옵니다.
                offer = workerList.get(idx).add(packet);
            } else {
                log.error("PacketProcess: Invalid packet queue index: {}", idx);
            }
        } catch (Exception e) {
            MDC.put("id", Long.toString(packet.getNodeId()));
            log.error("PacketProcess: QUEUE_DATA.add: Exception: {}, {}", packet.getNodeId(), e.getMessage());
            MDC.clear();
        }

        return offer;
    }

    /**
     * 쓰레드 종료.
     *
     */
    @Override
    public void stop() {
        log.info("PacketProcess Stopping...");

        // 1. 각 워커에게 종료 신호 전송 (poison pill)
        for (AbstractTsiCvimWorker worker : workerList) {
            // put() can block while a worker's queue is full, so stop() may wait until that worker
            // frees a slot before sending the next marker.
            try {
                ((TsiCvimPacketWorker) worker).getDATA_QUEUE().put(TsiCvimPacketWorker.SHUTDOWN_PACKET);
            } catch (InterruptedException e) {
                log.warn("PacketProcess: Interrupted while sending shutdown signal to worker {}.", worker.getIdx());
                Thread.currentThread().interrupt();
            }
        }

        // 2. ExecutorService 종료
        executor.shutdown();
        // After shutdown(), workers exit by reading their marker. If any remain after 3 seconds,
        // shutdownNow() interrupts them and the leftover queue total is logged, with one last
        // 1-second wait.
        try {
            // 3. 모든 태스크가 종료될 때까지 대기 (최대 3초)
            if (!executor.awaitTermination(3, TimeUnit.SECONDS)) {
                // 시간 초과 시 강제 종료
                executor.shutdownNow();

                // 큐에 남아있는 데이터 확인
                int remainingTasks = 0;
                for (AbstractTsiCvimWorker worker : workerList) {
                    remainingTasks += ((TsiCvimPacketWorker) worker).getDATA_QUEUE().size();
                }
                if (remainingTasks > 0) {
                    log.warn("PacketProcess: queue remain {}, forced shutdown.", remainingTasks);
                }

                // 강제 종료 후에도 1초 더 대기
                if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                    log.error("PacketProcess: Executor did not terminate even after forced shutdown.");
                }
            }
        } catch (InterruptedException e) {
            // Interrupted while waiting: force the shutdown immediately and keep the interrupt
            // flag set for the caller.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }

        log.info("PacketProcess Stopped...");
    }

    @Override
    public void report() {
        // Delegates to each worker's report() in index order.
        for (AbstractTsiCvimWorker worker : workerList) {
            worker.report();
        }
    }

}
