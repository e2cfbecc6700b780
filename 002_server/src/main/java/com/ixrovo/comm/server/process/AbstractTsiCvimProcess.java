/*
 * Base for a processing stage that spreads objects over a set of worker objects by index.
 * Subclasses fill workers and workerList and implement add, stop and report, while the getters
 * expose this shared state for monitoring and reporting.
 */
package com.ixrovo.comm.server.process;

import com.ixrovo.common.utils.Counter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTsiCvimProcess {
	protected int workers;
	protected List<Thread> threadList = new ArrayList<Thread>();
	protected List<AbstractTsiCvimWorker> workerList = new ArrayList<AbstractTsiCvimWorker>();
	protected long startTm;
	protected long endTm;
	protected Counter counter = new Counter();

	public abstract boolean add(Object object, int idx);

    public abstract void stop();

    public abstract void report();

	public int getWorkers() {
		return workers;
	}

	public List<Thread> getThreadList() {
		return threadList;
	}

	public List<AbstractTsiCvimWorker> getWorkerList() {
		return workerList;
	}

	public long getStartTm() {
		return startTm;
	}

	public long getEndTm() {
		return endTm;
	}

	public Counter getCounter() {
		return counter;
	}

}
