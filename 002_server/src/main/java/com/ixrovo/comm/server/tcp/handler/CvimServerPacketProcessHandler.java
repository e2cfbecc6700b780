/*
 * Turns decoded TsiCpuPacket objects into queued work. On the first packet of a channel, it binds
 * the channel to a TsiNodeVo, creating an unregistered node for unknown positive ids. It then
 * registers the channel with the session manager, loads queue indexes and stores the node and
 * indexes as channel attributes. It also queues DBMS updates for a changed IP and, for registered
 * nodes, an online status. Later packets on that channel find the node attribute and skip this
 * setup. Each packet that passes the 600 ms duplicate check is tagged with its node, queued for
 * packet processing and passed to the TPMS manager.
 */
package com.ixrovo.comm.server.tcp.handler;

import com.ixrovo.comm.server.config.TsiCvimServerConfig;
import com.ixrovo.comm.server.process.dbms.TsiCvimDbmsProcess;
import com.ixrovo.comm.server.process.packet.TsiChannelSession;
import com.ixrovo.comm.server.process.packet.TsiCvimPacketProcess;
import com.ixrovo.comm.server.protocol.TsiCpuPacket;
import com.ixrovo.comm.server.repository.TsiAlarmManager;
import com.ixrovo.comm.server.repository.TsiNodeManager;
import com.ixrovo.comm.server.repository.TsiSessionManager;
import com.ixrovo.comm.server.repository.TsiTpmsManager;
import com.ixrovo.comm.server.service.TsiQueueDistributorService;
import com.ixrovo.comm.server.vo.TsiAlarmConfigVo;
import com.ixrovo.comm.server.vo.TsiNodeVo;
import com.ixrovo.comm.server.vo.mariadb.AbstractDbmsVo;
import com.ixrovo.comm.server.vo.mariadb.AlarmOccrVo;
import com.ixrovo.comm.server.vo.mariadb.NodeIpAddrVo;
import com.ixrovo.comm.server.vo.mariadb.NodeStatusVo;
import com.ixrovo.comm.server.xnet.NettyUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.CorruptedFrameException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Netty 채널 이벤트 처리 핸들러
 */
@Component
@ChannelHandler.Sharable
public class CvimServerPacketProcessHandler extends SimpleChannelInboundHandler<TsiCpuPacket> {
    private static final Logger log = LoggerFactory.getLogger(CvimServerPacketProcessHandler.class);
    /**
     * The handler is sharable, so these collaborators are shared by every channel. All per-channel
     * data lives in channel attributes, not in fields.
     */
    private final TsiCvimServerConfig            config;
    private final TsiNodeManager                 nodeManager;
    private final TsiAlarmManager                alarmManager;
    private final TsiTpmsManager                 tpmsManager;
    private final TsiSessionManager              sessionManager;
    private final TsiCvimPacketProcess           packetProcess;
    private final TsiCvimDbmsProcess             dbmsProcess;
    private final TsiQueueDistributorService     queueDistributorService;

    /**
     * 생성자
     */
    public CvimServerPacketProcessHandler(
            TsiCvimServerConfig             config,
            TsiNodeManager                  nodeManager,
            TsiAlarmManager                 alarmManager,
            TsiTpmsManager                  tpmsManager,
            TsiSessionManager               sessionManager,
            TsiCvimPacketProcess            packetProcess,
            TsiCvimDbmsProcess              dbmsProcess,
            TsiQueueDistributorService      queueDistributorService
    ) {
        this.config = config;
        this.nodeManager = nodeManager;
        this.alarmManager = alarmManager;
        this.tpmsManager = tpmsManager;
        this.sessionManager = sessionManager;
        this.packetProcess = packetProcess;
        this.dbmsProcess = dbmsProcess;
        this.queueDistributorService = queueDistributorService;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, TsiCpuPacket packet) throws Exception {
        TsiNodeVo nodeVo = null;
        // The peer IP string is used for node creation, the IP-change check and the address map.
        String remoteIpAddress = NettyUtils.getRemoteIpAddress(ctx.channel());
        long nodeId = packet.getNodeId();
        // A null attribute means this is the first packet on the channel, because the attribute is
        // set only further down this block.
        nodeVo = ctx.channel().attr(TsiSessionManager.TSI_NODE_ATTRIBUTE_KEY).get();

        /**
         * 채널 최초 수신 처리
         */
        if ( nodeVo == null ) {
            // The lambda in attachNodeVo yields null for ids of zero or less. A null result closes
            // the channel without queuing the packet.
            nodeVo = this.attachNodeVo(nodeId, remoteIpAddress, ctx.channel());
            if ( nodeVo == null ) {
                // 미아 이기종 노드 처리.
                if ( nodeId <= 0 ) {
                    // Only non-positive ids are logged together with the raw payload. Other null
                    // results just close the connection.
                    alarmManager.loggingUnknownNodePacket(nodeId, ctx.channel(), packet.getBuf());
                }
                ctx.close();
                return;
            }

            // 1. 새로운 채널을 TsiNodeVo에 연결
            nodeVo.connectChannel(ctx.channel(), alarmManager, remoteIpAddress);

            // 2. 채널을 세션 매니저에 추가
            sessionManager.addChannel(ctx.channel(), nodeVo);

            TsiChannelSession.objectRegistered(nodeVo, remoteIpAddress);

            // 3. 큐 인덱스와 현재 채널의 VO 레퍼런스를 AttributeKey에 저장함.
            queueDistributorService.setLoadedQueue(nodeVo);

            // Caching the indexes on the channel lets other code find this connection's queues
            // through its attributes.
            ctx.channel().attr(TsiSessionManager.PKT_Q_IDX_KEY).set( nodeVo.getPktQIdx() );
            ctx.channel().attr(TsiSessionManager.DBMS_Q_IDX_KEY).set( nodeVo.getDbmsQIdx() );
            ctx.channel().attr(TsiSessionManager.LOG_Q_IDX_KEY).set( nodeVo.getLogQIdx() );

            // Setting the node attribute marks the channel as bound, so later packets bypass this
            // whole block.
            ctx.channel().attr(TsiSessionManager.TSI_NODE_ATTRIBUTE_KEY).set(nodeVo);
            // A peer IP that differs from the stored one updates the node and the IP map, and
            // queues a DBMS IP update on the node's own DBMS queue.
            if ( !remoteIpAddress.equals( nodeVo.getIpAddr() ) ) {
                String oldIpAddr = nodeVo.getIpAddr();
                log.warn("Node IpAddr Changed: {} -> {}", oldIpAddr, remoteIpAddress);
                {
                    nodeVo.setIpAddr(remoteIpAddress);
                    NodeIpAddrVo nodeIpAddrVo = new NodeIpAddrVo( AbstractDbmsVo.DBMS_NODE_IP_UPDATE );
                    {
                        nodeIpAddrVo.setNodeId( nodeVo.getNodeId() );
                        nodeIpAddrVo.setIpAddr( remoteIpAddress );
                    }
                    nodeManager.putIpAddr( remoteIpAddress, nodeVo );
                    dbmsProcess.add( nodeIpAddrVo, nodeVo.getDbmsQIdx() );
                }
            }

            // Nodes created by attachNodeVo are marked unregistered, so only known nodes get a
            // status row with value 1.
            if ( nodeVo.isRegistered() )
            {
                NodeStatusVo status = new NodeStatusVo( AbstractDbmsVo.DBMS_NODE_STATUS );
                status.setServerId( config.getServerId() );
                status.setNodeId( nodeId );
                status.setStatus(1);
                status.setIpAddr( NettyUtils.getRemoteIpAddress(ctx.channel()) );
                dbmsProcess.add( status, nodeVo.getDbmsQIdx() );
            }
        }

        // When isProcessable returns false, the packet is dropped silently and the channel stays
        // open.
        final long DUPLICATE_PACKET_INTERVAL_MS = 600L;
        if ( !nodeVo.isProcessable(DUPLICATE_PACKET_INTERVAL_MS) ) {
            // 짧은 시간 내에 중복된 패킷이 들어오면 패킷을 버리고 처리하지 않음.
            return;
        }

        nodeVo.packetProcessingStarted();

        // This fills the object field that the decoder left null, so the queue consumer receives
        // the node with the packet.
        packet.setObj(nodeVo);

        // The last communication time is stored as wall-clock milliseconds.
        nodeVo.setLastCommTm( System.currentTimeMillis() );

        // 패킷 처리 큐에 패킷 저장.
        packet.setAdd( System.nanoTime() );
        packetProcess.add( packet, nodeVo.getPktQIdx() );

        tpmsManager.readPacket(packet);

        // A receive dump is written only for nodes that have dump enabled.
        if ( nodeVo.isDump() ) {
            TsiChannelSession.recvPacketDump( nodeVo, packet );
        }
    }

    /**
     * 미등록 노드 관련 처리 함수.
     */
    private TsiNodeVo attachNodeVo( long nodeId, String remoteIpAddress, Channel channel ) {
        // The lambda logs the id as an unknown node and returns null for ids of zero or less.
        // Otherwise it builds an unregistered TsiNodeVo, maps the peer IP to it and, if COMM_01 is
        // enabled, queues an alarm row.
        return nodeManager.getOrCompute(
            nodeId, key -> {
                // 미아 이기종 노드 처리
                alarmManager.loggingUnknownNode(key, channel);

                // For ids of zero or less, no node is built and the caller closes the channel.
                if ( key <= 0 ) {
                    return null;
                }

                // 새로운 노드vo 생성
                log.info("Creating new TsiNodeVo for unregistered node ID: {}", key);
                // setRegistered(false) below is what keeps channelRead0 from writing a status row
                // for this node.
                TsiNodeVo newNodeVo = new TsiNodeVo(key, remoteIpAddress, false, true, true);
                {
                    newNodeVo.setCheckInstalled(true);
                    newNodeVo.setRegistered(false);
                    // 주소록(ip- 주소) 갱신.
                    nodeManager.putIpAddr(remoteIpAddress, newNodeVo);
                }

                // 등록된 알람인 경우만 ALARM 로깅함.
                if ( alarmManager.checkAlarm(TsiAlarmConfigVo.COMM_01) ) {
                    AlarmOccrVo alarm = new AlarmOccrVo( AbstractDbmsVo.DBMS_ALARM_OCCR_HS );
                    {
                        alarm.setAlarmCode(TsiAlarmConfigVo.COMM_01);
                        alarm.setAlarmTarget( Long.toString(key) );
                        alarm.setAlarmValue(remoteIpAddress);
                        dbmsProcess.add( alarm, 0 );
                    }
                }
                return newNodeVo;
            }
        );
    }

    /**
     * 예외 처리
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // A CorruptedFrameException is logged as a warning with the peer address only. Other
        // causes are logged as errors with the stack trace, by node id if the channel is bound and
        // by address otherwise. Every case closes the channel, and the exception is not passed
        // further down the pipeline.
        TsiNodeVo nodeVo = ctx.channel().attr(TsiSessionManager.TSI_NODE_ATTRIBUTE_KEY).get();
        if ( cause instanceof CorruptedFrameException ) {
            log.warn("Exception CorruptedFrameException {}: {}", NettyUtils.getAddress(ctx.channel()), cause.getMessage());

        } else
        if ( nodeVo != null ) {
            log.error("Exception processing packet, Node ID {}:", nodeVo.getNodeId(), cause);
        }
        else {
            log.error("Exception in pipeline for channel {}:", NettyUtils.getAddress(ctx.channel()), cause);
        }
        ctx.close(); // 예외 발생 시 연결 종료
    }
}
