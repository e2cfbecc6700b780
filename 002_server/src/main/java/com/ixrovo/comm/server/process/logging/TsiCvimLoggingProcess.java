/*
 * Runs an optional pool of packet-logging workers when the logging thread is enabled in
 * ApplicationConfig. start() reads the worker count and sizes one bounded queue per worker from
 * the node count. It then submits each worker to a fixed daemon thread pool, and add() routes a
 * packet to the worker at the caller's index without blocking. stop() pushes a shutdown marker
 * into every queue before shutting the pool down, and report() asks each worker to print its queue
 * state. start, add, stop and report each check the enabled flag first, so a disabled process
 * creates no threads and accepts nothing.
 */
package com.ixrovo.comm.server.process.logging;

import com.ixrovo.comm.server.config.ApplicationConfig;
import com.ixrovo.comm.server.config.TsiCvimServerConfig;
import com.ixrovo.comm.server.process.AbstractTsiCvimProcess;
import com.ixrovo.comm.server.process.AbstractTsiCvimWorker;
import com.ixrovo.comm.server.protocol.AbstractTsiPacket;
import com.ixrovo.comm.server.repository.TsiNodeManager;
import com.ixrovo.common.spring.SpringUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Service;

/**
 * 프로세스 안에 각 Node별 작업을 workers 개수 만큼 쪼개서, task를 수행하는 클래스
 *
 */
@Service
@RequiredArgsConstructor
public class TsiCvimLoggingProcess extends AbstractTsiCvimProcess {
    private static final Logger log = LoggerFactory.getLogger(TsiCvimLoggingProcess.class);

    @Getter private final ApplicationConfig config;
    @Getter private final TsiNodeManager nodeManager;
    /**
     * Stays null until start() runs with logging enabled; stop() returns early under the same flag
     * before using it.
     */
    @Getter
    private ExecutorService executor = null;
    /**
     * Capacity of each worker's queue, set once in start().
     */
    private int qSize;

    public boolean isEnabled() {
        return config.isUseLoggingThread();
    }

    // === 공개 getter들 (사용 전 enabled 체크) ===
    public @Override List<AbstractTsiCvimWorker> getWorkerList() {
        // When logging is off, callers get an empty list instead of whatever the base class holds,
        // so reports and monitors see no workers.
        if (!isEnabled()) {
            return Collections.emptyList();
        }
        return super.getWorkerList();
    }

    public int getQSize() {
        // Reports zero for a disabled process, since qSize is never computed when start() returns
        // early.
        if (!isEnabled()) {
            return 0;
        }
        return qSize;
    }


    /**
     * logging worker 생성
     */
    public void start() {
        if (!config.isUseLoggingThread()) {
            return;
        }

        ThreadGroup workerGroup = new ThreadGroup("loggingProcess");
        TsiCvimServerConfig tsiCvimServerConfig = SpringUtils.getBean(TsiCvimServerConfig.class);
        // workers is the inherited count that add() later uses as the upper bound for queue
        // indexes.
        workers = tsiCvimServerConfig.getLoggingWorkers();

        // One slot per known node with a floor of 10: 4 nodes give 10 and 500 nodes give 500. A
        // single worker doubles that to 20 or 1000, since every valid index then points at that
        // one worker.
        qSize = Math.max(10, nodeManager.size());
        // workers 개수가 1 일 경우에는 2배로 설정한다.
        if (workers == 1) qSize *= 2;

        executor = java.util.concurrent.Executors.newFixedThreadPool(workers, new java.util.concurrent.ThreadFactory() {
            // Counter local to this factory, so thread names are numbered from 01 in creation
            // order.
            private int count = 0;

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(workerGroup, r);
                // With 4 workers the third thread created is named loggingWorker-04.03.
                t.setName(String.format("loggingWorker-%02d.%02d", workers, ++count));
                t.setDaemon(true); // 데몬 스레드로 설정
                return t;
            }
        });

        // 워커 생성
        for (int ii = 0; ii < workers; ii++) {
            // Worker index ii matches its position in workerList, which is what lets add() look a
            // worker up by idx.
            TsiCvimLoggingWorker loggingWorker = new TsiCvimLoggingWorker(ii, qSize);
            workerList.add(loggingWorker);
            executor.submit(loggingWorker);
        }
    }

    @Override
    public boolean add(Object object, int idx) {
        if (!config.isUseLoggingThread()) {
            return false;
        }

        boolean offer = false;
        // The cast sits outside the try, so an object that is not an AbstractTsiPacket throws
        // ClassCastException to the caller.
        AbstractTsiPacket packet = (AbstractTsiPacket) object;
        try {
            // Callers pick the index; anything outside 0..workers-1 is logged and the packet is
            // dropped with a false result. A full queue also yields false because the worker
            // offers without waiting.
            if (idx >= 0 && idx < workers) {
                // 워커 리스트에서 요청된 index의 워커를 직접 가져옵니다.
                offer = workerList.get(idx).add(packet);
            } else {
                log.error("LoggingProcess: Invalid logging queue index: {}", idx);
            }
        } catch (Exception e) {
            MDC.put("id", Long.toString(packet.getNodeId()));
            log.error("LoggingProcess: QUEUE_DATA.add: Exception: {}, {}", packet.getNodeId(), e.getMessage());
            MDC.clear();
        }

        return offer;
    }

    @Override
    public void stop() {
        log.info("LoggingProcess Stopping...");
        if (!config.isUseLoggingThread()) {
            return;
        }

        // 1. 각 워커에게 종료 신호 전송 (poison pill)
        for (AbstractTsiCvimWorker worker : workerList) {
            // put() blocks while a queue is full, so this loop can wait until that worker frees a
            // slot; on interrupt the flag is restored, and later put calls in this loop then throw
            // at once as well.
            try {
                ((TsiCvimLoggingWorker) worker).getDATA_QUEUE().put(TsiCvimLoggingWorker.SHUTDOWN_PACKET);
            } catch (InterruptedException e) {
                log.warn("LoggingProcess: Interrupted while sending shutdown signal to worker {}.", worker.getIdx());
                Thread.currentThread().interrupt();
            }
        }

        // 2. ExecutorService 종료
        executor.shutdown();
        // The markers let each run() loop exit by itself within the 3-second wait; shutdownNow()
        // then interrupts any worker still blocked or busy.
        try {
            // 3. 모든 태스크가 종료될 때까지 대기 (최대 3초)
            if (!executor.awaitTermination(3, TimeUnit.SECONDS)) {
                // 시간 초과 시 강제 종료
                executor.shutdownNow();

                // 큐에 남아있는 데이터 확인
                int remainingTasks = 0;
                // Counts packets left in the queues after the forced shutdown; these were never
                // written to the log.
                for (AbstractTsiCvimWorker worker : workerList) {
                    remainingTasks += ((TsiCvimLoggingWorker) worker).getDATA_QUEUE().size();
                }
                if (remainingTasks > 0) {
                    log.warn("LoggingProcess: queue remain {}, forced shutdown.", remainingTasks);
                }

                // 강제 종료 후에도 1초 더 대기
                if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                    log.error("LoggingProcess: Executor did not terminate even after forced shutdown.");
                }
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting forces the shutdown at once and sets the flag again for
            // the caller.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }

        log.info("LoggingProcess Stopped...");
    }

    @Override
    public void report() {
        if (!config.isUseLoggingThread()) {
            return;
        }

        // Delegates to each worker in index order; the flag check above keeps a disabled process
        // silent.
        for (AbstractTsiCvimWorker worker : workerList) {
            worker.report();
        }
    }

}
