/*
 * Keeps alarm settings by code and writes one-time log entries for unknown nodes, unknown IP
 * addresses, duplicate connections, CRC errors and packet errors. Each logging method first adds a
 * key to its own concurrent set and returns at once if the key was already there, so only the
 * first occurrence per key is logged. Nothing in this class empties the sets, so a key stays
 * suppressed until other code clears it through the getters. Every log write sets the MDC key
 * filename just before and clears the MDC after.
 */
package com.ixrovo.comm.server.repository;

import com.ixrovo.comm.server.vo.TsiAlarmConfigVo;
import com.ixrovo.comm.server.xnet.NettyUtils;
import com.ixrovo.common.utils.ByteUtils;

import io.netty.buffer.ByteBufUtil;
import io.netty.channel.Channel;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class TsiAlarmManager {
    @Getter
    private final ConcurrentHashMap<String, TsiAlarmConfigVo> tsiAlarmConfigMap = new ConcurrentHashMap<>();

    @Getter
    private final Set<String> UNKNOWN_NODE_SET = ConcurrentHashMap.newKeySet();
    @Getter
    private final Set<String> UNKNOWN_NODE_BUF_SET = ConcurrentHashMap.newKeySet();
    @Getter
    private final Set<String> UNKNOWN_IPADDR_SET = ConcurrentHashMap.newKeySet();
    @Getter
    private final Set<String> DUP_CONNECT_INFO_SET = ConcurrentHashMap.newKeySet();
    @Getter
    private final Set<String> CRC_ERROR_INFO_SET = ConcurrentHashMap.newKeySet();
    @Getter
    private final Set<String> PACKET_ERROR_INFO_SET = ConcurrentHashMap.newKeySet();

    public TsiAlarmConfigVo get(String code) {
        return this.tsiAlarmConfigMap.get(code);
    }

    public void put(String code, TsiAlarmConfigVo vo) {
        this.tsiAlarmConfigMap.put(code, vo);
    }

    public int size() {
        return this.tsiAlarmConfigMap.size();
    }

    public boolean checkAlarm(String code) {
        TsiAlarmConfigVo vo = get(code);
        // False both when no setting exists for the code and when it exists but is switched off.
        return (vo != null && vo.isUseYn());
    }

    public int getUnknownNodeCount() {
        return this.UNKNOWN_NODE_SET.size();
    }

    public int getUnknownNodeBufCount() {
        return this.UNKNOWN_NODE_BUF_SET.size();
    }

    public int getUnknownIpAddrCount() {
        return this.UNKNOWN_IPADDR_SET.size();
    }

    public int getDupConnectCount() {
        return this.DUP_CONNECT_INFO_SET.size();
    }

    public void loggingUnknownNode(long nodeId, Channel channel) {
        String remoteIpAddress = NettyUtils.getRemoteIpAddress(channel);
        // Keyed by remote address only, so a second node id arriving from the same address is not
        // logged.
        if (!UNKNOWN_NODE_SET.add(remoteIpAddress)) {
            return;
        }

        MDC.put("filename", "unknown_node");
        // Positive ids get the extra unknown-id text; zero or negative ids are logged with just id
        // and address.
        if (nodeId > 0) {
            log.info("Node: {}, {}, unknown node id registered.", nodeId, remoteIpAddress);
        } else {
            log.info("Node: {}, {}", nodeId, remoteIpAddress);
        }
        // MDC.clear removes every MDC entry on this thread, not just filename, so any context the
        // caller had set is lost too.
        MDC.clear();
    }

    public void loggingUnknownNodePacket(long nodeId, Channel channel, byte[] buf) {
        String remoteIpAddress = NettyUtils.getRemoteIpAddress(channel);
        if (!UNKNOWN_NODE_BUF_SET.add(remoteIpAddress)) {
            return;
        }

        MDC.put("filename", "unknown_node_packet");
        log.info("Node: {}, {}, [{}]", nodeId, remoteIpAddress, ByteUtils.byteArrayToHex(buf));
        MDC.clear();
    }

    public void reportUnknownIp(String ipAddr) {
        if (!UNKNOWN_IPADDR_SET.add(ipAddr)) {
            return;
        }

        MDC.put("filename", "unknown_ip");
        log.info("Unknown IP Address: {}", ipAddr);
        MDC.clear();
    }

    public void alarmDupConnect(
        Long nodeId,
        String ipAddr,
        String remoteIpAddress
    ) {
        // Node id, configured address and remote address joined with colons, so 101, A and B give
        // "101:A:B"; a null node id becomes the text null.
        String dupConnectInfo = nodeId + ":" + ipAddr + ":" + remoteIpAddress;
        if (!DUP_CONNECT_INFO_SET.add(dupConnectInfo)) {
            return;
        }

        MDC.put("filename", "dup_connect");
        log.info("Duplication Connect: {}", dupConnectInfo);
        MDC.clear();
    }

    public void reportCrcError(Long nodeId, byte[] buf, int crc_recv, int crc_calc) {
        if (buf == null) return;

        // Keyed by node id alone, so after the first CRC error for a node, later ones with other
        // checksums are not logged.
        String errorInfo = nodeId + "";

        if (!CRC_ERROR_INFO_SET.add(errorInfo)) {
            return;
        }

        MDC.put("filename", "crc_error");
        // Exceptions from either log call are ignored so that MDC.clear below still runs.
        try {
            log.info("CRC Error: NodeId: {}, {} Bytes, crc(recv/calc): {}/{}", nodeId, buf.length, crc_recv, crc_calc);
            log.error("{}", ByteBufUtil.hexDump(buf));
        } catch(Exception ignored) {}
        MDC.clear();
    }

    public void reportPacketError(Long nodeId, byte[] buf, String errType, int value1, int value2) {
        if (buf == null) return;

        // Node id and error type together, so one node can log each distinct errType once.
        String errorInfo = nodeId + ":" + errType;

        if (!PACKET_ERROR_INFO_SET.add(errorInfo)) {
            return;
        }

        MDC.put("filename", "crc_error");
        try {
            log.info("Packet Error: NodeId: {}, {} Bytes, {}: {}/{}", nodeId, buf.length, errType, value1, value2);
            log.error("{}", ByteBufUtil.hexDump(buf));
        } catch(Exception ignored) {
        }
        MDC.clear();
    }
}
