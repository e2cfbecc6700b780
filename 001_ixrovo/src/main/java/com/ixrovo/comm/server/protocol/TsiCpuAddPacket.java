package com.ixrovo.comm.server.protocol;

import com.ixrovo.app.common.cpu.enums.eOpCode;
import com.ixrovo.app.common.utils.Timespec;

/**
 * The type Tsi cpu add packet.
 */
public class TsiCpuAddPacket extends TsiCpuPacket {
    /**
     * Instantiates a new Tsi cpu add packet.
     *
     * @param nodeId       the node id
     * @param timespec     the timespec
     * @param remoteIpAddr the remote ip addr
     * @param remotePort   the remote port
     */
    public TsiCpuAddPacket(final long nodeId, final Timespec timespec, final long remoteIpAddr, final int remotePort) {
        super(nodeId, timespec.times(), timespec.timestamp(), remoteIpAddr, remotePort);

        // Fixes the opcode to TSI_CPU_SIGNAL_ADD, so the worker does not take the disconnect path
        // for these packets.
        setOpCode(eOpCode.TSI_CPU_SIGNAL_ADD.getValue());
    }
}
