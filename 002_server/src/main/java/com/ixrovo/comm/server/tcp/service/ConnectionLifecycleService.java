/*
 * Handles Netty connection lifecycle events on behalf of the channel handlers: activation,
 * deactivation, idle timeouts and exceptions. Activation increments the session count and then
 * either reports an unknown source IP or marks the node's session active. Deactivation undoes
 * per-channel state. It releases the three queue indexes kept as channel attributes and, for a
 * known node, queues a DBMS status row and a TsiCpuDisconnected packet. It then detaches the node
 * from the session manager, the channel attribute and the node itself. A reader timeout may queue
 * a COMM_02 alarm, depending on the alarm manager, and always closes the channel.
 */
package com.ixrovo.comm.server.tcp.service;

import com.ixrovo.comm.server.config.TsiCvimServerConfig;
import com.ixrovo.comm.server.process.dbms.TsiCvimDbmsProcess;
import com.ixrovo.comm.server.process.packet.TsiChannelSession;
import com.ixrovo.comm.server.process.packet.TsiCvimPacketProcess;
import com.ixrovo.comm.server.protocol.TsiCpuDisconnected;
import com.ixrovo.comm.server.repository.TsiAlarmManager;
import com.ixrovo.comm.server.repository.TsiNodeManager;
import com.ixrovo.comm.server.repository.TsiSessionManager;
import com.ixrovo.comm.server.service.TsiQueueDistributorService;
import com.ixrovo.comm.server.vo.TsiAlarmConfigVo;
import com.ixrovo.comm.server.vo.TsiNodeVo;
import com.ixrovo.comm.server.vo.mariadb.AbstractDbmsVo;
import com.ixrovo.comm.server.vo.mariadb.AlarmOccrVo;
import com.ixrovo.comm.server.vo.mariadb.NodeStatusVo;
import com.ixrovo.comm.server.xnet.NettyUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class ConnectionLifecycleService
{
    TsiCvimServerConfig config;
    TsiNodeManager nodeManager;
    TsiSessionManager sessionManager;
    TsiAlarmManager alarmManager;
    TsiCvimPacketProcess packetProcess;
    TsiCvimDbmsProcess dbmsProcess;
    TsiQueueDistributorService queueDistributorService;

    /**
     * An unknown address is only reported; this method does not close the connection.
     */
    public void handleChannelActive(ChannelHandlerContext ctx)
    {
        int sessions = sessionManager.add();
        String remoteIpAddr = NettyUtils.getRemoteIpAddress(ctx.channel());

        log.info("--channelActive: {}, {} Sessions.", remoteIpAddr, sessions);

        TsiNodeVo ipNodeVo = this.nodeManager.getIpAddr(remoteIpAddr);
        if (ipNodeVo == null)
        {
            alarmManager.reportUnknownIp(remoteIpAddr);
        }
        else
        {
            TsiChannelSession.sessionActive(ipNodeVo, remoteIpAddr);
        }
    }

    public void handleChannelInactive(ChannelHandlerContext ctx)
    {
        String remoteIpAddr = NettyUtils.getRemoteIpAddress(ctx.channel());
        // The count is decremented first, and the node is looked up by channel before
        // removeChannel runs further down, so the lookup still finds the mapping set for this
        // channel.
        int sessions = sessionManager.remove();
        TsiNodeVo nodeVo = sessionManager.getNodeVo(ctx.channel());

        // The queue indexes are released only when all three attributes are set; if any is
        // missing, none of them is released here.
        Integer pktQIdx = ctx.channel().attr(TsiSessionManager.PKT_Q_IDX_KEY).get();
        Integer dbmsQIdx = ctx.channel().attr(TsiSessionManager.DBMS_Q_IDX_KEY).get();
        Integer logQIdx = ctx.channel().attr(TsiSessionManager.LOG_Q_IDX_KEY).get();

        if ((pktQIdx != null) && (dbmsQIdx != null) && (logQIdx != null))
        {
            queueDistributorService.releaseQueue(pktQIdx, dbmsQIdx, logQIdx);
        }

        if (nodeVo != null)
        {
            // DBMS STATUS PROCESS
            if (nodeVo.isRegistered())
            {
                // Status 0 is recorded only for registered nodes and goes to the node's own DBMS
                // queue index.
                NodeStatusVo status = new NodeStatusVo(AbstractDbmsVo.DBMS_NODE_STATUS);
                status.setServerId(config.getServerId());
                status.setNodeId(nodeVo.getNodeId());
                status.setStatus(0);
                status.setIpAddr(remoteIpAddr);

                dbmsProcess.add(status, nodeVo.getDbmsQIdx());
            }

            // PACKET PROCESS (CpuDisconnected)
            long remoteIpAddress = NettyUtils.getRemoteIpAddressToLong(ctx.channel());
            int remotePort = NettyUtils.getRemotePort(ctx.channel());

            TsiCpuDisconnected packet = new TsiCpuDisconnected(nodeVo.getNodeId(), remoteIpAddress, remotePort);
            // The disconnect packet carries no raw buffer; the node object rides in its obj field
            // instead.
            packet.setBuf(null);
            packet.setObj(nodeVo);

            // Prefers the packet queue index stored on the channel and falls back to the node's
            // own index when that attribute was never set.
            if (pktQIdx != null)
            {
                packetProcess.add(packet, pktQIdx);
            }
            else
            {
                packetProcess.add(packet, nodeVo.getPktQIdx());
            }

            TsiChannelSession.sessionInactive(nodeVo, remoteIpAddr);
            sessionManager.removeChannel(ctx.channel());

            // Clearing the attribute after removeChannel leaves no path from this channel back to
            // the node.
            ctx.channel().attr(TsiSessionManager.TSI_NODE_ATTRIBUTE_KEY).set(null);

            // When disconnectChannel returns false, the event is logged as a warning marked
            // Duplicate Connected instead of a normal disconnect.
            if (nodeVo.disconnectChannel(ctx.channel()))
            {
                log.info("channelInactive: {}, {}, sessions: {}", nodeVo.getNodeId(), remoteIpAddr, sessions);
            }
            else
            {
                log.warn("channelInactive: {}, {}, sessions: {}, Duplicate Connected.", nodeVo.getNodeId(), remoteIpAddr, sessions);
            }
        }
        else
        { // unknown
            log.info("channelInactive: {}, sessions: {}, Unknown node.", remoteIpAddr, sessions);
        }
    }

    public void handleIdleStateEvent(ChannelHandlerContext ctx, IdleStateEvent evt)
    {
        // Only READER_IDLE leads to action; with the initializer's writer and all-idle times at 0,
        // the other two branches below only log if such events arrive from elsewhere.
        if (evt.state() == IdleState.READER_IDLE)
        {
            //read timeout: remove session
            TsiNodeVo nodeVo = sessionManager.getNodeVo(ctx.channel());

            String remoteIpAddr = NettyUtils.getRemoteIpAddress(ctx.channel());
            if (nodeVo == null)
            {
                log.warn("userEventTriggered: READER_IDLE: {}", remoteIpAddr);

                // An unknown node has no queue index of its own, so the alarm targets the IP
                // address and is sent to DBMS queue 0.
                if (alarmManager.checkAlarm(TsiAlarmConfigVo.COMM_02))
                {
                    AlarmOccrVo alarm = new AlarmOccrVo(AbstractDbmsVo.DBMS_ALARM_OCCR_HS);
                    alarm.setAlarmCode(TsiAlarmConfigVo.COMM_02);
                    alarm.setAlarmTarget(remoteIpAddr);
                    alarm.setAlarmValue(remoteIpAddr);

                    dbmsProcess.add(alarm, 0);
                }
            }
            else
            {
                log.warn("userEventTriggered: READER_IDLE: {}, {}", remoteIpAddr, nodeVo.getNodeId());

                // For a known node, the alarm target is the node key and the node's DBMS queue
                // index is used.
                if (alarmManager.checkAlarm(TsiAlarmConfigVo.COMM_02))
                {
                    AlarmOccrVo alarm = new AlarmOccrVo(AbstractDbmsVo.DBMS_ALARM_OCCR_HS);
                    alarm.setAlarmCode(TsiAlarmConfigVo.COMM_02);
                    alarm.setAlarmTarget(nodeVo.getKey());
                    alarm.setAlarmValue(remoteIpAddr);

                    dbmsProcess.add(alarm, nodeVo.getDbmsQIdx());
                }

                TsiChannelSession.sessionTimeout(nodeVo, remoteIpAddr);
            }

            // The channel is closed in both cases, after the alarm and the session timeout have
            // been recorded.
            ctx.channel().close();
        }
        else if (evt.state() == IdleState.WRITER_IDLE)
        {
            //write timeout
            log.error("userEventTriggered: WRITER_IDLE: {}", NettyUtils.getAddress(ctx.channel()));
        }
        else if (evt.state() == IdleState.ALL_IDLE)
        {
            //read, write timeout
            log.error("userEventTriggered: ALL_IDLE: {}", NettyUtils.getAddress(ctx.channel()));
        }
    }

    /**
     * Logs the node id when a node is bound to the channel, then always logs the address; this
     * method leaves the channel open.
     */
    public void handleExceptionCaught(ChannelHandlerContext ctx, Throwable cause)
    {
        TsiNodeVo nodeVo = sessionManager.getNodeVo(ctx.channel());
        if (nodeVo != null)
        {
            log.error("exceptionCaught: {}, {}", nodeVo.getNodeId(), ctx.channel());
        }

        log.error("exceptionCaught: {}", NettyUtils.getAddress(ctx.channel()));
    }
}
