/*
 * Static helpers that write one log line per channel lifecycle event (init, active, inactive,
 * registered, timeout) and for raw received data. Each node-based helper does nothing for a null
 * node. Otherwise it tags the line with the node's key in the MDC id field and clears it
 * afterwards. It catches every Exception, so a logging failure does not reach the channel code
 * calling it. Padding inside the messages lines the event names up in the log.
 */
package com.ixrovo.comm.server.process.packet;

import com.ixrovo.comm.server.protocol.TsiCpuPacket;
import com.ixrovo.comm.server.vo.TsiNodeVo;
import com.ixrovo.common.utils.ByteUtils;

import io.netty.buffer.ByteBuf;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class TsiChannelSession {
    private static final Logger log = LoggerFactory.getLogger(TsiChannelSession.class);

    /**
     * The class only holds static methods and is never instantiated.
     */
    private TsiChannelSession() {}

    public static void initChannel(TsiNodeVo nodeVo, String remoteIpAddress) {
        try {
            if (nodeVo != null) {
                String logKey = nodeVo.getKey();
                MDC.put("id", logKey);
                // The connect count is read with get(), so the logged value is a snapshot taken at
                // this moment.
                log.info("Node: {},     initChannel, Connects: {}, {}", nodeVo.getNodeId(), nodeVo.getConnectCount().get(), remoteIpAddress);
                MDC.clear();
            }
        } catch (Exception e) {
            // 로깅 실패는 무시한다.
        }
    }

    public static void sessionActive(TsiNodeVo nodeVo, String remoteIpAddress) {
        try {
            if (nodeVo != null) {
                String logKey = nodeVo.getKey();
                MDC.put("id", logKey);
                log.info("Node: {},   sessionActive, Connects: {}, {}", nodeVo.getNodeId(), nodeVo.getConnectCount().get(), remoteIpAddress);
                MDC.clear();
            }
        } catch (Exception e) {
            // 로깅 실패는 무시한다.
        }
    }

    public static void sessionInactive(TsiNodeVo nodeVo, String remoteIpAddress) {
        try {
            if (nodeVo != null) {
                String logKey = nodeVo.getKey();
                MDC.put("id", logKey);
                log.info("Node: {}, sessionInactive, Connects: {}, {}", nodeVo.getNodeId(), nodeVo.getConnectCount().get(), remoteIpAddress);
                MDC.clear();
            }
        } catch (Exception e) {
            // 로깅 실패는 무시한다.
        }
    }

    public static void objectRegistered(TsiNodeVo nodeVo, String remoteIpAddress) {
        try {
            if (nodeVo != null) {
                String logKey = nodeVo.getKey();
                MDC.put("id", logKey);
                log.info("Node: {},   objRegistered, Connects: {}, {}", nodeVo.getNodeId(), nodeVo.getConnectCount().get(), remoteIpAddress);
                MDC.clear();
            }
        } catch (Exception e) {
            // 로깅 실패는 무시한다.
        }
    }

    public static void sessionTimeout(TsiNodeVo nodeVo, String remoteIpAddress) {
        try {
            if (nodeVo != null) {
                String logKey = nodeVo.getKey();
                // 한국 시간대로 포매팅
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // A new formatter per call, pinned to GMT+9, because SimpleDateFormat is not safe
                // to share across threads that may report timeouts at the same time.
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+9"));
                // getLastCommTm() is passed to Date as epoch milliseconds.
                String lastCommTm = sdf.format(new java.util.Date(nodeVo.getLastCommTm()));

                MDC.put("id", logKey);
                log.info("Node: {},  sessionTimeout, Connects: {}, {}, {}", nodeVo.getNodeId(), nodeVo.getConnectCount().get(), remoteIpAddress, lastCommTm);
                MDC.clear();
            }
        } catch (Exception e) {
            // 로깅 실패는 무시한다.
        }
    }

    public static void recvPacketDump(TsiNodeVo nodeVo, TsiCpuPacket packet) {
        try {
            if (nodeVo != null) {
                String logKey = nodeVo.getKey();
                MDC.put("id", logKey);
                byte[] buf = packet.getBuf();
                // Null and zero-length buffers both take the "null bytes" branch, so the hex
                // string is only built when there is data.
                if (buf != null && buf.length != 0) {
                    log.info("RECV: {}, {} bytes, {}", nodeVo.getNodeId(), buf.length, ByteUtils.byteArrayToHex(packet.getBuf()));
                } else {
                    log.info("RECV: {}, null bytes.", nodeVo.getNodeId());
                }
                MDC.clear();
            }
        } catch (Exception e) {
            // 로깅 실패는 무시한다.
        }
    }

    /**
     * Variant keyed by a plain string for a Netty ByteBuf; with no node object to check, it always
     * writes a line.
     */
    public static void recvPacketDump(String logKey, ByteBuf byteBuf) {
        try {
            MDC.put("id", logKey);
            // prettyHexDump reads from readerIndex to writerIndex without moving either index, so
            // the buffer can still be decoded after this dump.
            if (byteBuf != null && byteBuf.isReadable()) {
                log.info("RECV: {}, {} bytes.\n{}", logKey, byteBuf.readableBytes(), io.netty.buffer.ByteBufUtil.prettyHexDump(byteBuf));
            } else {
                log.info("RECV: {}, null or empty buffer.", logKey);
            }
            MDC.clear();
        } catch (Exception e) {
            // 로깅 실패는 무시한다.
        }
    }
}
