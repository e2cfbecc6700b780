/*
 * Base for a queue-fed worker that keeps a running processing-time figure and a processed count,
 * both updated through calcProcessTime after each job.
 */
package com.ixrovo.comm.server.process;

public abstract class AbstractTsiCvimWorker {

	protected long avgTime = 0;
	protected int idx;
	protected int qSize;
	protected long processedCount = 0;
	protected int jobs;

    public abstract boolean add(Object object);
    public abstract void process(Object object);
    public abstract void report();

	/**
	 * recvTime must be a System.nanoTime reading; the average moves halfway toward each new
	 * sample, so samples of 100 then 300 give 100 then 200.
	 */
	protected long calcProcessTime(long recvTime) {
		long jobTime = System.nanoTime() - recvTime;
		if( avgTime == 0 )
			avgTime = jobTime;
		else
		avgTime = (avgTime+jobTime)/2;
		processedCount += 1;
		return avgTime;
	}

	public long getAvgTime() {
		return avgTime;
	}

	public int getIdx() {
		return idx;
	}

	public int getQSize() {
		return qSize;
	}

	public long getProcessedCount() {
		return processedCount;
	}

	public int getJobs() {
		return jobs;
	}

	public void setJobs(int jobs) {
		this.jobs = jobs;
	}

}
