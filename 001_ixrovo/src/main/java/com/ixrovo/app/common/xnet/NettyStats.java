/*
 * Accumulates traffic and latency counters for a Netty channel; subclasses supply the remote
 * address and feed each exchange through updateStats. Each read or update holds the instance lock,
 * and reset, also run by the constructor, restores the empty state.
 */
package com.ixrovo.app.common.xnet;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public abstract class NettyStats {

    protected Channel channel;


    protected long recordReceived;
    protected long recordSent;
    protected long bytesReceived;
    protected long bytesSent;
    protected long minLatency;
    protected long maxLatency;
    protected long count;
    protected long totalLatency;

    public abstract InetSocketAddress getRemoteSocketAddress();

    public NettyStats() {
        reset();
    }

    public synchronized void setChannel(Channel chn) {
        channel = chn;
    }
    public synchronized Channel getChannel() {
        return channel;
    }

    public synchronized void reset() {
        recordReceived = 0;
        recordSent = 0;
        bytesReceived = 0;
        bytesSent = 0;
        // Long.MAX_VALUE marks "no sample yet", so the first elapsed value always becomes the
        // minimum; getMinLatency reports it as 0.
        minLatency = Long.MAX_VALUE;
        maxLatency = 0;
        count = 0;
        totalLatency = 0;
    }

    /**
     * Each call is one latency sample, but a record is counted only for a positive byte count;
     * e.g. start 100, end 130, received 64, sent 0 adds 30 to totalLatency and one received
     * record.
     */
    protected synchronized void updateStats(long start, long end, long receivedBytes, long sentBytes) {
        long elapsed = (end - start);
        if (elapsed < minLatency) minLatency = elapsed;
        if (elapsed > maxLatency) maxLatency = elapsed;
        if (receivedBytes > 0) {
            ++recordReceived;
            bytesReceived += receivedBytes;
        }
        if (sentBytes > 0) {
            ++recordSent;
            bytesSent += sentBytes;
        }
        count++;
        totalLatency += elapsed;
    }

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
        return minLatency == Long.MAX_VALUE ? 0 : minLatency;
    }
    public synchronized long getMaxLatency() {
        return maxLatency;
    }
    public synchronized long getAvgLatency() {
        // Integer division truncates, so total 10 over count 3 gives 3; with no samples it returns
        // 0 rather than dividing by zero.
        return count == 0 ? 0 : totalLatency / count;
    }
    public synchronized long getTotalLatency() {
        return totalLatency;
    }
    public synchronized long getCount() {
        return count;
    }
}
