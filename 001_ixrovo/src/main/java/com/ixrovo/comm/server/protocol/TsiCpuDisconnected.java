package com.ixrovo.comm.server.protocol;

import com.ixrovo.app.common.cpu.enums.eOpCode;
import com.ixrovo.app.common.utils.ByteUtils;
import com.ixrovo.app.common.utils.TimeUtils;
import com.ixrovo.app.common.xnet.NettyUtils;
import com.ixrovo.comm.server.repository.TsiNodeAddManager;
import com.ixrovo.comm.server.vo.TsiNodeAddDetailVo;
import com.ixrovo.comm.server.vo.TsiNodeAddVo;
import com.ixrovo.comm.server.vo.TsiNodeVo;

import io.netty.channel.Channel;

/**
 * The type Tsi cpu disconnected.
 */
public class TsiCpuDisconnected extends TsiCpuPacket {
    /**
     * Instantiates a new Tsi cpu disconnected.
     *
     * @param nodeId  the node id
     * @param channel the channel
     */
    public TsiCpuDisconnected(final long nodeId, final Channel channel) {
        // The receive time is taken when the object is created, not when the channel closed.
        this(nodeId, TimeUtils.currentTimeSeconds(), System.nanoTime(), channel);
    }

    /**
     * Instantiates a new Tsi cpu disconnected.
     *
     * @param nodeId  the node id
     * @param msec    the msec
     * @param nsec    the nsec
     * @param channel the channel
     */
    public TsiCpuDisconnected(final long nodeId, final long msec, final long nsec, final Channel channel) {
        super(nodeId, msec, nsec, NettyUtils.getRemoteIpAddressToLong(channel), NettyUtils.getRemotePort(channel));
        setOpCode(eOpCode.TSI_CPU_DISCONNECTED.getValue());
    }


    /**
     * Make add node cvim packet.
     *
     * @param cpuPacket the cpu packet
     */
    protected void makeAddNodeCvimPacket(TsiCpuPacket cpuPacket) {
        // A 27-byte layout: 16 bytes of timespec, a 4-byte remote IP at 16, a 2-byte port at 20,
        // one zero byte at 22 and a 4-byte node id at 23. timespec.bytes() must have at least 16
        // bytes.
        int headSize = 27;
        cpuPacket.cvimData = new byte[headSize];
        System.arraycopy(timespec.bytes(), 0, cpuPacket.cvimData, 0, 16);
        ByteUtils.setUnsignedInt(cpuPacket.cvimData, 16, getRemoteIp());
        ByteUtils.setUnsignedShort(cpuPacket.cvimData, 20, getRemotePort());
        cpuPacket.cvimData[22] = 0;
        ByteUtils.setUnsignedInt(cpuPacket.cvimData, 23, cpuPacket.nodeId);
    }


    @Override
    public boolean parsing(final TsiNodeVo obj) {
        TsiNodeAddVo tsiNodeAddVo = TsiNodeAddManager.getInstance().get(nodeId);
        // A node with no add entry gets only its own CVIM data. Otherwise only the add-node
        // packets get CVIM data.
        if (tsiNodeAddVo == null) {
            makeCvimPacket();
        } else {
            for (Integer key : tsiNodeAddVo.getAddNodeMap().keySet()) {
                TsiNodeAddDetailVo detailVo = tsiNodeAddVo.getAddNodeMap().get(key);

                TsiCpuAddPacket addPacket = new TsiCpuAddPacket(detailVo.getNodeId(), timespec, remoteIp, remotePort);
                this.makeAddNodeCvimPacket(addPacket);

                // Each call appends, so calling parsing twice duplicates add-node packets.
                addNodes.add(addPacket);
            }
        }

        // Always true; the worker's failure branch never runs for disconnects.
        return true;
    }
}
