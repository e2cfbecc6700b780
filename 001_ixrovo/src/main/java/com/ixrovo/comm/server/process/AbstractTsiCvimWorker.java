/*
 * Per-worker state shared by the queue workers, plus a running average of job time.
 */
package com.ixrovo.comm.server.process;

abstract public class AbstractTsiCvimWorker {

    protected int idx;
    protected int qSize;
    protected long avgTime = 0;

    abstract public boolean add(Object object);
    
    abstract public void process(Object object);
    
    abstract public void report();

    /**
     * Each new sample moves the average halfway toward it: from 0, a 10 ms job sets 10 ms, then a
     * 20 ms job gives 15 ms. Zero means no sample yet.
     */
    protected long calcProcessTime(long recvTime) {
        final long jobTime = (System.nanoTime() - recvTime);
        if (avgTime == 0) {
            avgTime = jobTime;
        } else {
            avgTime = (avgTime + jobTime) / 2;
        }
        return avgTime;
    }
}
