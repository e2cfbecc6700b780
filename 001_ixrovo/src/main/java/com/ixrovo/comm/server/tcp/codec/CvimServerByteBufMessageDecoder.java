/*
 * Turns each framed inbound ByteBuf from a node connection into a TsiCpuPacket and queues it to
 * the packet process rather than passing it down the pipeline. The first packet on a channel binds
 * it to a TsiNodeVo found or created by attachNodeVo, stores that as a channel attribute and
 * queues a node-status record to the DBMS process; later packets reuse the attribute. Every
 * accepted packet refreshes the node's last-communication time and is counted by TsiTpmsManager.
 */
package com.ixrovo.comm.server.tcp.codec;

import com.ixrovo.app.common.app.AppUtils;
import com.ixrovo.app.common.utils.TimeUtils;
import com.ixrovo.app.common.xnet.NettyUtils;
import com.ixrovo.comm.server.mybatis.vo.AbstractDbmsVo;
import com.ixrovo.comm.server.mybatis.vo.AlarmOccrVo;
import com.ixrovo.comm.server.mybatis.vo.NodeStatusVo;
import com.ixrovo.comm.server.process.dbms.TsiCvimDbmsProcess;
import com.ixrovo.comm.server.process.packet.TsiCvimPacketProcess;
import com.ixrovo.comm.server.protocol.TsiCpuPacket;
import com.ixrovo.comm.server.repository.TsiAlarmManager;
import com.ixrovo.comm.server.repository.TsiNodeManager;
import com.ixrovo.comm.server.repository.TsiSessionManager;
import com.ixrovo.comm.server.repository.TsiTpmsManager;
import com.ixrovo.comm.server.vo.TsiAlarmConfigVo;
import com.ixrovo.comm.server.vo.TsiNodeVo;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Sharable so one Spring bean serves every channel; per-connection state is kept in the channel
 * attribute, never in fields.
 */
@Component
@ChannelHandler.Sharable
public class CvimServerByteBufMessageDecoder extends MessageToMessageDecoder<ByteBuf> {
	private static final Logger log = LoggerFactory.getLogger(CvimServerByteBufMessageDecoder.class);

	private final TsiCvimPacketProcess tsiCvimPacketService;
	private final TsiCvimDbmsProcess tsiCvimDbmsService;

	public CvimServerByteBufMessageDecoder( TsiCvimDbmsProcess tsiCvimDbmsService ) {
		this.tsiCvimDbmsService = tsiCvimDbmsService;
		tsiCvimPacketService = AppUtils.getBean( TsiCvimPacketProcess.class );
	}

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf byteBuf, List<Object> list) throws Exception {

		try {
			// Both receive timestamps are taken before any checks so they reflect arrival, then
			// stored in the packet.
			long msec = TimeUtils.currentTimeSeconds();
			long nsec = System.nanoTime();

			if ( byteBuf == null ) {
				// Packet frame packet error. length field data error
				log.error( "Receive: Packet frame packet error. length field data error" );

				ctx.close();
				return ;
			}

			int readableBytes = byteBuf.readableBytes();
			// minimum packet size: 10 bytes
			if ( readableBytes < 10 ) {
				// Packet readableBytes Error.
				log.error( "Receive: Packet readableBytes too small: {}, required min size: {}" , readableBytes, 10 );

				ctx.close();
				return ;
			}

			// node id: unsigned 4 bytes at offset 6
			long nodeId = byteBuf.getUnsignedInt( 6 );

			TsiNodeVo nodeVo = ctx.channel().attr( TsiSessionManager.TSI_NODE_ATTRIBUTE_KEY ).get();
			if ( nodeVo == null ) {
				nodeVo = attachNodeVo( nodeId , ctx.channel() );
				ctx.channel().attr( TsiSessionManager.TSI_NODE_ATTRIBUTE_KEY ).set( nodeVo );

				NodeStatusVo status = new NodeStatusVo( AbstractDbmsVo.DBMS_NODE_STATUS );
				status.setNodeId( nodeId );
				status.setStatus( 1 );
				status.setIpAddr( NettyUtils.getRemoteIpAddress( ctx.channel() ) );

				// Status 1 with the peer IP is queued only while the session manager reports the
				// server running; otherwise the login is just logged.
				if ( TsiSessionManager.getInstance().isServerRun() ) {
					tsiCvimDbmsService.add( status , (int) Thread.currentThread().getId() );

				} else {
					log.error( "Node Login but server not running: {}", status.toString() );
				}
			}

			nodeVo.setLastCommTm( System.currentTimeMillis() );

			TsiCpuPacket packet = new TsiCpuPacket( nodeId, msec,  nsec, ctx.channel() );

			// The bytes are copied out because MessageToMessageDecoder releases the incoming
			// buffer after decode returns. Nothing is added to list, so later pipeline handlers
			// receive no message.
			packet.setBuf( new byte[ readableBytes ] );
			byteBuf.readBytes( packet.getBuf() );

			packet.setObj( nodeVo );

			tsiCvimPacketService.add( packet , (int) Thread.currentThread().getId()  );

			// Stamped after queueing, so it marks when the packet was handed to the packet
			// process.
			packet.setAdd( System.nanoTime() );

			TsiTpmsManager.getInstance().readPacket( packet );

		} catch ( Exception ex ) {

			// Failures are only logged by message; unlike the size checks, the channel stays open.
			log.error( "decode Exception: {}" , ex.getMessage() );
		}

	}


	/**
	 * Runs once per channel, on its first packet. An unknown node id still gets a TsiNodeVo,
	 * stored in the node manager so later lookups find it, plus a COMM_01 alarm with node id and
	 * peer IP when that alarm is enabled. Either way the node is then linked to the channel.
	 */
	private TsiNodeVo attachNodeVo(long nodeId , Channel channel ) {
		long start = System.nanoTime();

		TsiNodeVo nodeVo = TsiNodeManager.getInstance().get( nodeId );
		if ( nodeVo == null ) {
			// 첫번째 수신한 패킷의 노드 ID 가 등록되어 있지 않음
			// 노드 가입을 자동으로 수용해야 한다면 여기서 Object 를 생성해야 함.
			log.warn( "첫번째 수신한 패킷의 노드 ID 가 등록되어 있지 않음: {}, {}" , nodeId , channel );

			// 1. 잘못된 노드 연결 요청 시도
			// 2. 새로 추가된 노드 요청

			nodeVo = new TsiNodeVo( nodeId, false, true, true );
			nodeVo.setCheckInstalled(true);
			nodeVo.setRegistered(false);

			TsiNodeManager.getInstance().put( nodeId , nodeVo );

			if ( TsiAlarmManager.getInstance().checkAlarm( TsiAlarmConfigVo.COMM_01 ) ) {
				AlarmOccrVo alarm = new AlarmOccrVo( AbstractDbmsVo.DBMS_ALARM_OCCR_HS );
				alarm.setAlarmCode( TsiAlarmConfigVo.COMM_01 );
				alarm.setAlarmTarget( Long.toString( nodeId ) );
				alarm.setAlarmValue( NettyUtils.getRemoteIpAddress( channel ) );

				tsiCvimDbmsService.add( alarm , (int) Thread.currentThread().getId() );
			}
		}

		nodeVo.setConnect( channel );

		// 채널의 해당하는 노드 객체를 저장....
		TsiSessionManager.getInstance().addChannel( channel , nodeVo );

		log.info( "Node Object Register, Node: {}: {}, {}", nodeId, TimeUtils.elapsedTime( start ), Thread.currentThread().getId() );

		return nodeVo;
	}

}
