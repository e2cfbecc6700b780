/*
 * Starts a pool of daemon threads that log per-packet timing and store node status, and routes
 * each received packet to one of them by index. init runs once after construction: it sizes every
 * queue from configuration and the node count, builds all workers and threads, and only then
 * starts them. add, report and getWorkerList all work on the same typed worker list.
 */
package com.ixrovo.comm.server.process.logging;

import com.ixrovo.app.common.app.AppUtils;
import com.ixrovo.comm.server.config.TsiCvimServerConfig;
import com.ixrovo.comm.server.process.AbstractTsiCvimProcess;
import com.ixrovo.comm.server.process.AbstractTsiCvimWorker;
import com.ixrovo.comm.server.protocol.AbstractTsiPacket;
import com.ixrovo.comm.server.repository.TsiNodeManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Service;

@Service
public class TsiCvimLoggingProcess extends AbstractTsiCvimProcess {

    private static final Logger log = LoggerFactory.getLogger(TsiCvimLoggingProcess.class);
    /**
     * This list hides the inherited workerList, which stays empty here; every method in this class
     * uses this typed one.
     */
    private List<TsiCvimLoggingWorker> workerList = new ArrayList<>();

    @PostConstruct
    void init() {

        final ThreadGroup workerGroup = new ThreadGroup("loggingProcess");
        final TsiCvimServerConfig tsiCvimServerConfig = (TsiCvimServerConfig) AppUtils.getBean(TsiCvimServerConfig.class);
        
        this.workers = tsiCvimServerConfig.getLoggingWorkers();
        if (this.workers <= 0) {
            this.workers = 1;
        }
        int nodes = TsiNodeManager.getInstance().size();
        int qSize = tsiCvimServerConfig.getQueueSize();
        if (nodes > qSize) {
            qSize = nodes;
        }
        // Capacity is at least one slot per node, times 6, split over the workers: 40 nodes, queue
        // size 100 and 4 workers give 600 / 4 = 150 each.
        qSize *= 6;     // fixed at 6 times.
        qSize = qSize / this.workers;
        
        for (int ii = 0; ii < workers; ii++) {
            final TsiCvimLoggingWorker loggingWorker = new TsiCvimLoggingWorker(ii, qSize);
            this.workerList.add(loggingWorker);
            final Thread worker = new Thread(workerGroup, loggingWorker);
            worker.setName(String.format("logWorker-%02d.%02d", this.workers, ii+1));
            worker.setDaemon(true);
            this.threadList.add(worker);
        }
        
        for (Thread worker : threadList) {
            worker.start();
        }
    }
    
    @Override
    public boolean add(Object object, int idx) {
        boolean offer = false;
        // The cast sits outside the try, so an object that is not an AbstractTsiPacket throws to
        // the caller instead of returning false.
        final AbstractTsiPacket packet = (AbstractTsiPacket)object;
        try {
            idx = idx % workers;
            offer = this.workerList.get(idx).add(packet);
        } catch (Exception e) {
            // Tags the error line with the node id through MDC and clears it afterwards, so later
            // lines on this thread carry no tag.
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

    public List<TsiCvimLoggingWorker> getWorkerList() {
        return workerList;
    }

}
