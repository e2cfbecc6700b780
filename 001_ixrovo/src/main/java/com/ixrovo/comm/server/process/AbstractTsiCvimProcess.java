/*
 * Base for services that spread objects over a pool of worker threads. Each worker owns its own
 * queue, and subclasses build the thread and worker lists and supply routing, stopping and
 * reporting.
 */
package com.ixrovo.comm.server.process;

import com.ixrovo.app.common.utils.Counter;

import java.util.ArrayList;
import java.util.List;

abstract public class AbstractTsiCvimProcess {

    protected int workers;
    protected List<Thread> threadList = new ArrayList<>();
    protected List<AbstractTsiCvimWorker> workerList = new ArrayList<>();
    
    protected long startTm;
    protected long endTm;
    protected Counter counter = new Counter();
    
    abstract public boolean add(Object object, int idx);
    abstract public void stop();

    abstract public void report();
}
