/*
 * Starts a pool of daemon threads that write database records, each thread draining its own
 * bounded queue, and hands each incoming object to one of them by index. Spring runs init once
 * after construction; it sizes the queues from configuration and the node count, creates every
 * worker and thread, and then starts them. Callers use add to queue work, and report asks each
 * worker to log its backlog.
 */
package com.ixrovo.comm.server.process.dbms;

import com.ixrovo.app.common.app.AppUtils;
import com.ixrovo.comm.server.config.TsiCvimServerConfig;
import com.ixrovo.comm.server.process.AbstractTsiCvimProcess;
import com.ixrovo.comm.server.process.AbstractTsiCvimWorker;
import com.ixrovo.comm.server.repository.TsiNodeManager;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TsiCvimDbmsProcess extends AbstractTsiCvimProcess {

    private static final Logger log = LoggerFactory.getLogger(TsiCvimDbmsProcess.class);

    @PostConstruct
    void init() {

        final ThreadGroup workerGroup = new ThreadGroup("dbmsProcess");
        final TsiCvimServerConfig tsiCvimServerConfig = (TsiCvimServerConfig) AppUtils.getBean(TsiCvimServerConfig.class);
        
        // Zero or negative config still gives one worker, which keeps the modulo in add and the
        // division below from failing.
        this.workers = tsiCvimServerConfig.getDbmsWorkers();
        if (this.workers <= 0) {
            this.workers = 1;
        }
        int nodes = TsiNodeManager.getInstance().size();
        int qSize = tsiCvimServerConfig.getQueueSize();
        // Capacity covers at least one slot per node, is scaled by 4 and is then split evenly: 100
        // nodes, queue size 50 and 3 workers give 400 / 3 = 133 per worker, with the remainder
        // dropped.
        if (nodes > qSize) {
            qSize = nodes;
        }
        qSize *= 4;     // fixed at 4 times.
        qSize = qSize / this.workers;
        
        for (int ii = 0; ii < workers; ii++) {
            final TsiCvimDbmsWorker dbmsWorker = new TsiCvimDbmsWorker(ii, qSize);
            this.workerList.add(dbmsWorker);
            final Thread worker = new Thread(workerGroup, dbmsWorker);
            worker.setName(String.format("dbsWorker-%02d.%02d", this.workers, ii+1));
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
        try {
            // The same idx always reaches the same worker, so items for one key are handled in
            // order. A negative idx leaves a negative remainder, get throws, and false is
            // returned.
            idx = idx % workers;
            offer = this.workerList.get(idx).add(object);
        } catch (Exception e) {
            log.error("QUEUE_DATA.add: Exception: {}, {}", object.toString(), e.getMessage());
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
}
