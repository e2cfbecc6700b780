/*
 * Accumulates per-connection traffic and latency totals, together with the Netty channel they
 * belong to. Subclasses feed each exchange through updateStats and supply the remote address.
 * Every read, update and reset locks the instance, so a getter never sees a half-applied update,
 * though separate getter calls can interleave with updates. The constructor calls reset() so that
 * minLatency starts at its sentinel.
 */
package com.ixrovo.comm.server.xnet;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public abstract class NettyStats {

    ////////////////////////////////////////////////////////////////////////////
    //
    // Variables
    //
    ////////////////////////////////////////////////////////////////////////////

    protected Channel channel;

    /**
     * The record counters count only calls whose byte count was positive, while count counts every
     * call.
     */
    protected long recordReceived;
    protected long recordSent;
    protected long bytesReceived;
    protected long bytesSent;

    /**
     * Latency values are end minus start in whatever unit the caller's timestamps use.
     */
    protected long minLatency;
    protected long maxLatency;
    protected long count;
    protected long totalLatency;

    ////////////////////////////////////////////////////////////////////////////
    //
    // Methods
    //
    ////////////////////////////////////////////////////////////////////////////

    public abstract InetSocketAddress getRemoteSocketAddress();

    //==========================================================================
    // Constructor.
    //
    public NettyStats() {
        reset();
    }

    /**
     * The setter and getter share the instance lock, so a channel set on one thread is visible to
     * getChannel on another.
     */
    public synchronized void setChannel(Channel chn) {
        channel = chn;
    }

    public synchronized Channel getChannel() {
        return channel;
    }

     //==========================================================================
    // Reset statistics
    //
    public synchronized void reset() {
        recordReceived = 0;
        recordSent = 0;
        bytesReceived = 0;
        bytesSent = 0;
        // Long.MAX_VALUE acts as a sentinel so the first sample always replaces it.
        minLatency = Long.MAX_VALUE;
        maxLatency = 0;
        count = 0;
        totalLatency = 0;
    }

    //==========================================================================
    // Update statistics
    //--------------------------------------------------------------------------
    protected synchronized void updateStats(
            // Start and end time
            long start, long end,
            // I/O volume
            long receivedBytes, long sentBytes) {

        //===========================================
        // Get elapsed time
        //-------------------------------------------
        long elapsed = end - start;

        //===========================================
        // Set minLatency if necessary
        //-------------------------------------------
        if (elapsed < minLatency) {
            // A single sample of 40 sets both minLatency and maxLatency to 40.
            minLatency = elapsed;
        }

        //===========================================
        // Set max if necessary
        //-------------------------------------------
        if (elapsed > maxLatency) {
            maxLatency = elapsed;
        }

        //===========================================
        // Set summaries
        //-------------------------------------------
        if (receivedBytes > 0) {
            // A call with zero or negative receivedBytes still updates latency but leaves this
            // counter and bytesReceived unchanged.
            ++recordReceived;
            bytesReceived += receivedBytes;
        }
        if (sentBytes > 0) {
            ++recordSent;
            bytesSent += sentBytes;
        }

        //-------------------------------------------
        ++count;
        // Every call adds to count and totalLatency even when no bytes moved, so the average
        // includes empty exchanges.
        totalLatency += elapsed;
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Getters
    //
    ////////////////////////////////////////////////////////////////////////////
    public synchronized long getRecordReceived() {
        return recordReceived;
    }
    public synchronized long getRecordSent() {
        return recordSent;
    }
    public synchronized long getBytesReceived() {
        return bytesReceived;
    }
    public synchronized long getBytesSent() {
        return bytesSent;
    }
    public synchronized long getMinLatency() {
        // Reports 0 instead of the sentinel until the first updateStats call.
        return minLatency == Long.MAX_VALUE ? 0 : minLatency;
    }
    public synchronized long getMaxLatency() {
        return maxLatency;
    }
    public synchronized long getAvgLatency() {
        // The average uses integer division, so a total of 10 over 3 calls gives 3; with no
        // samples it returns 0 instead of dividing by zero.
        return (count == 0 ? 0 : totalLatency / count);
    }
    public synchronized long getTotalLatency() {
        return totalLatency;
    }
    public synchronized long getCount() {
        return count;
    }
}
