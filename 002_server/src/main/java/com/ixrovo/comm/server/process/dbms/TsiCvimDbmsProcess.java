/*
 * Runs the database-writing stage, in which each worker owns a bounded queue and runs on its own
 * daemon thread. start reads the worker count from config, creates that many TsiCvimDbmsWorker
 * queues and submits each to a fixed pool. add routes an object to the queue picked by the
 * caller's index. stop must follow start because it uses the executor that start creates; it posts
 * a shutdown marker to every queue and then waits for the threads to finish.
 */
package com.ixrovo.comm.server.process.dbms;

import com.ixrovo.comm.server.config.TsiCvimServerConfig;
import com.ixrovo.comm.server.process.AbstractTsiCvimProcess;
import com.ixrovo.comm.server.process.AbstractTsiCvimWorker;
import com.ixrovo.comm.server.repository.TsiNodeManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TsiCvimDbmsProcess extends AbstractTsiCvimProcess {
	private static final Logger log = LoggerFactory.getLogger(TsiCvimDbmsProcess.class);

	private final TsiCvimServerConfig config;
	private final TsiNodeManager nodeManager;

	private ExecutorService executor = null;
	private int qSize;

	public void start() {
        ThreadGroup workerGroup = new ThreadGroup("dbmsProcess");
        this.workers = config.getDbmsWorkers();
        // Each queue holds at least 10 entries, or one per node if there are more nodes; with a
        // single worker the size is tripled. So 4 nodes and 1 worker give 30, while 50 nodes and 2
        // workers give 50 per queue.
        qSize = Math.max(10, nodeManager.size());
        if( workers == 1 )
        	qSize *= 3;
        executor = Executors.newFixedThreadPool(workers, new ThreadFactory() {
            private int count = 0;

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(workerGroup, r);
                // Names show the worker count and then a per-pool sequence, for example
                // dbmsWorker-02.01 and dbmsWorker-02.02; daemon threads do not keep the JVM alive.
                t.setName(String.format( "dbmsWorker-%02d.%02d", workers, ++count ));
                t.setDaemon(true);
                return t;
            }
        });
		// Each worker is added to workerList in creation order, so its list position equals the
		// idx it was built with, which is the index callers pass to add.
		for( int ii=0 ; ii < workers ; ii++ ) {
			TsiCvimDbmsWorker dbmsWorker = new TsiCvimDbmsWorker(ii, qSize);
			workerList.add(dbmsWorker);
			executor.submit(dbmsWorker);
		}
	}

	/**
	 * Returns false, without queuing the object, for an index outside 0..workers-1, for a full
	 * queue or when an exception occurs. Before start, workers is still 0, so every index is
	 * rejected.
	 */
	public boolean add(Object object, int idx) {
    	boolean offer = false;
    	try {
    		if( idx >= 0 && idx < workers )
    			offer = workerList.get(idx).add(object);
    		else
    			log.error("DbmsProcess: Invalid packet queue index: {}", idx);
    	}
    	catch(Exception e) {
 	        log.error("DbmsProcess: QUEUE_DATA.add: Exception: {}, {}", object.toString(), e.getMessage() );
    	}
    	return offer;
    }

    public void stop() {
        log.info("DbmsProcess Stopping...");

        for( AbstractTsiCvimWorker worker : workerList )
        {
            try {
            	((TsiCvimDbmsWorker)worker).getDATA_QUEUE().put(TsiCvimDbmsWorker.SHUTDOWN_PACKET);
            }
            catch (InterruptedException e) {
                log.warn("DbmsProcess: Interrupted while sending shutdown signal to worker {}.", worker.getIdx());
                Thread.currentThread().interrupt();
            }
        }

        executor.shutdown();
        try {
            // Allows 3 seconds for the workers to drain and exit. After that it interrupts them,
            // logs how many queued items were never processed and waits one more second.
            if (!executor.awaitTermination(3, TimeUnit.SECONDS)) {
                executor.shutdownNow();
                int remainingTasks = 0;
                for( AbstractTsiCvimWorker worker : workerList ) {
                	remainingTasks += ((TsiCvimDbmsWorker)worker).getDATA_QUEUE().size();
                }
                if( remainingTasks > 0 ) {
                    log.warn("DbmsProcess: queue remain {}, forced shutdown.", remainingTasks);
                }
                if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                    log.error("DbmsProcess: Executor did not terminate even after forced shutdown.");
                }
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }

        log.info("DbmsProcess Stopped...");
    }

    public void report() {
        for( AbstractTsiCvimWorker worker : workerList )
        {
            worker.report();
        }
    }

	public TsiCvimServerConfig getConfig() {
		return config;
	}

	public TsiNodeManager getNodeManager() {
		return nodeManager;
	}

	public ExecutorService getExecutor() {
		return executor;
	}

	public int getQSize() {
		return qSize;
	}

	public TsiCvimDbmsProcess(TsiCvimServerConfig config, TsiNodeManager nodeManager) {
		this.config = config;
		this.nodeManager = nodeManager;
	}

}
