package com.ixrovo.comm.server.protocol;

import com.ixrovo.app.common.utils.HexString;
import com.ixrovo.app.common.utils.Timespec;

/**
 * The type Abstract tsi packet.
 */
public abstract class AbstractTsiPacket {
    /**
     * The Timespec.
     */
    protected Timespec timespec;

    /**
     * Timing stamps in System.nanoTime() units, set while the packet moves through queue, worker,
     * parse and finish.
     */
    protected long add;  // Add Queue
    protected long pop; // worker
    protected long par; // Parsing
    protected long end; // process End
    /**
     * Set from calcProcessTime(getRcv()) at the end of processing.
     */
    protected long avg; // process total elapsed time

    protected long nodeId;
    protected long remoteIp;
    protected int remotePort;
    /**
     * The worker compares this against a byte-cast enum value, so opcodes must stay within byte
     * range to match.
     */
    protected int opCode;       // enum

    /**
     * 수신된 버퍼 정보.
     */
    protected byte[] buf;

    /**
     * Instantiates a new Abstract tsi packet.
     *
     * @param nodeId       the node id
     * @param sec          the sec
     * @param nsec         the nsec
     * @param remoteIpAddr the remote ip addr
     * @param remotePort   the remote port
     */
    public AbstractTsiPacket(final long nodeId, final long sec, final long nsec, final long remoteIpAddr, final int remotePort) {
        timespec = new Timespec(sec, nsec);
        this.nodeId = nodeId;
        this.remoteIp = remoteIpAddr;
        this.remotePort = remotePort;
    }

    /**
     * Gets packet length.
     *
     * @return the packet length
     */
    public int getPacketLength() {
        // Returns 0 when no buffer is attached.
        return (buf == null) ? 0 : buf.length;
    }

    /**
     * Gets hex string.
     *
     * @return the hex string
     */
    public String getHexString() {
        return HexString.fromBytes(buf);
    }

    /**
     * Gets rcv.
     *
     * @return the rcv
     */
    public long getRcv() {
        // The worker subtracts this from System.nanoTime(), so the timestamp must be on that same
        // nanosecond clock.
        return timespec.timestamp();
    }

    /**
     * Gets cvim data.
     *
     * @return the cvim data
     */
    public abstract byte[] getCvimData();

    /**
     * Gets test data.
     *
     * @return the test data
     */
    public abstract byte[] getTestData();

    /**
     * Gets node data.
     *
     * @return the node data
     */
    public abstract byte[] getNodeData();

    /**
     * Gets timespec.
     *
     * @return the timespec
     */
    public Timespec getTimespec() {
        return timespec;
    }

    /**
     * Gets add.
     *
     * @return the add
     */
    public long getAdd() {
        return add;
    }

    /**
     * Gets pop.
     *
     * @return the pop
     */
    public long getPop() {
        return pop;
    }

    /**
     * Gets par.
     *
     * @return the par
     */
    public long getPar() {
        return par;
    }

    /**
     * Gets end.
     *
     * @return the end
     */
    public long getEnd() {
        return end;
    }

    /**
     * Gets avg.
     *
     * @return the avg
     */
    public long getAvg() {
        return avg;
    }

    /**
     * Gets node id.
     *
     * @return the node id
     */
    public long getNodeId() {
        return nodeId;
    }

    /**
     * Gets remote ip.
     *
     * @return the remote ip
     */
    public long getRemoteIp() {
        return remoteIp;
    }

    /**
     * Gets remote port.
     *
     * @return the remote port
     */
    public int getRemotePort() {
        return remotePort;
    }

    /**
     * Gets op code.
     *
     * @return the op code
     */
    public int getOpCode() {
        return opCode;
    }

    /**
     * Get buf byte [ ].
     *
     * @return the byte [ ]
     */
    public byte[] getBuf() {
        return buf;
    }


    /**
     * Sets timespec.
     *
     * @param timespec the timespec
     */
    public void setTimespec(final Timespec timespec) {
        // Replacing the timespec changes what getRcv returns.
        this.timespec = timespec;
    }

    /**
     * Sets add.
     *
     * @param add the add
     */
    public void setAdd(final long add) {
        this.add = add;
    }

    /**
     * Sets pop.
     *
     * @param pop the pop
     */
    public void setPop(final long pop) {
        this.pop = pop;
    }

    /**
     * Sets par.
     *
     * @param par the par
     */
    public void setPar(final long par) {
        this.par = par;
    }

    /**
     * Sets end.
     *
     * @param end the end
     */
    public void setEnd(final long end) {
        this.end = end;
    }

    /**
     * Sets avg.
     *
     * @param avg the avg
     */
    public void setAvg(final long avg) {
        this.avg = avg;
    }

    /**
     * Sets node id.
     *
     * @param nodeId the node id
     */
    public void setNodeId(final long nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * Sets remote ip.
     *
     * @param remoteIp the remote ip
     */
    public void setRemoteIp(final long remoteIp) {
        this.remoteIp = remoteIp;
    }

    /**
     * Sets remote port.
     *
     * @param remotePort the remote port
     */
    public void setRemotePort(final int remotePort) {
        this.remotePort = remotePort;
    }

    /**
     * Sets op code.
     *
     * @param opCode the op code
     */
    public void setOpCode(final int opCode) {
        this.opCode = opCode;
    }

    public void setBuf(final byte[] buf) {
        this.buf = buf;
    }
}
