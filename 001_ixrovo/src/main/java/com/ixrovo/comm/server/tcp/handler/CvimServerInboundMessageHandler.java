/*
 * Netty inbound handler for the CVIM TCP server, with one instance shared by every channel. It
 * counts sessions as channels open and close. When a channel bound to a node closes, it unbinds
 * the node and queues a disconnect packet and a status-0 record to the packet and database
 * processors. A channel that stays read-idle with no node bound raises a COMM_02 alarm if that
 * alarm is enabled, and is then closed. channelRead takes no action on decoded packets.
 */
package com.ixrovo.comm.server.tcp.handler;

import com.ixrovo.app.common.app.AppUtils;
import com.ixrovo.app.common.xnet.NettyUtils;
import com.ixrovo.comm.server.mybatis.TsiDatabaseService;
import com.ixrovo.comm.server.mybatis.vo.AbstractDbmsVo;
import com.ixrovo.comm.server.mybatis.vo.AlarmOccrVo;
import com.ixrovo.comm.server.mybatis.vo.NodeStatusVo;
import com.ixrovo.comm.server.process.dbms.TsiCvimDbmsProcess;
import com.ixrovo.comm.server.process.packet.TsiCvimPacketProcess;
import com.ixrovo.comm.server.protocol.AbstractTsiPacket;
import com.ixrovo.comm.server.protocol.TsiCpuDisconnected;
import com.ixrovo.comm.server.repository.TsiAlarmManager;
import com.ixrovo.comm.server.repository.TsiSessionManager;
import com.ixrovo.comm.server.vo.TsiAlarmConfigVo;
import com.ixrovo.comm.server.vo.TsiNodeVo;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * Marked sharable so the single Spring bean can sit in every channel's pipeline; it keeps no
 * per-channel state in fields and looks up the node binding through TsiSessionManager instead.
 */
@Slf4j
@Component
@ChannelHandler.Sharable
public class CvimServerInboundMessageHandler extends ChannelInboundHandlerAdapter {

	private TsiCvimPacketProcess tsiCvimPacketProcess;
	private TsiDatabaseService tsiDatabaseService;
	private TsiCvimDbmsProcess tsiCvimDbmsService;

	/**
	 * The beans come from AppUtils.getBean at construction, so the context must already hold all
	 * three when this handler is created.
	 */
	public CvimServerInboundMessageHandler() {
		super();
		this.tsiCvimPacketProcess = (TsiCvimPacketProcess) AppUtils.getBean(TsiCvimPacketProcess.class);
		this.tsiDatabaseService	= (TsiDatabaseService) AppUtils.getBean(TsiDatabaseService.class);
		this.tsiCvimDbmsService	= (TsiCvimDbmsProcess) AppUtils.getBean(TsiCvimDbmsProcess.class);
	}
	
	/**
	 * Neither branch calls ctx.fireChannelRead, so no message passes beyond this handler.
	 */
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		
		/*........................................................................
		 * Check Instance Type
		 * - AbstractTsiPacket 과 이를 상속 받아 구현한 것은 여기서 아무 처리도 하지 않는다.
		 * - 그렇지 않다면 Log Output
		 *......................................................................*/
		if (msg instanceof AbstractTsiPacket) {
		} else {
			log.error("Handler: channelRead: Unknown Instance Type: {}", msg.getClass().getSimpleName());
		}
	}
    
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		 
		// add returns the updated session count; channelInactive calls remove for every channel,
		// bound or not, so the count stays paired.
		int	sessionCnt = TsiSessionManager.getInstance().add();
		log.info("{}.++channelActive: {}, {} Sessions.", this.getClass().getSimpleName(), NettyUtils.getAddress(ctx.channel()), sessionCnt);
		ctx.fireChannelActive(); 
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		 
		/*........................................................................
		 * Logout Process
		 *......................................................................*/
		TsiNodeVo 		nodeVo = TsiSessionManager.getInstance().getNodeVo(ctx.channel());
		// A null node means no node was bound to this channel in TsiSessionManager, so only the
		// session count changes.
		if (nodeVo != null) {
			nodeVo.setConnect(null);
			TsiSessionManager.getInstance().removeChannel(ctx.channel());
			/*........................................................................
			 * Update Cpu Connection Status
			 *......................................................................*/
			NodeStatusVo 	nodeStatusVo = new NodeStatusVo(AbstractDbmsVo.DBMS_NODE_STATUS);
			nodeStatusVo.setNodeId(nodeVo.getNodeId());
			// Status 0 marks the node as disconnected, recorded with the remote IP of the closing
			// channel.
			nodeStatusVo.setStatus(0);	// Disconnect
			nodeStatusVo.setIpAddr(NettyUtils.getRemoteIpAddress(ctx.channel()));
			// Disconnect Node
			if (TsiSessionManager.getInstance().isServerRun() == true) {
				TsiCpuDisconnected	packet	= new TsiCpuDisconnected(nodeVo.getNodeId(), ctx.channel());
				packet.setBuf(null);
				packet.setObj(nodeVo);
				tsiCvimPacketProcess.add(packet, (int)Thread.currentThread().getId());
				tsiCvimDbmsService.add(nodeStatusVo, (int)Thread.currentThread().getId());
			} else {
				log.error("{}.channelInactive: Node {}, Logout but server not running: {}", this.getClass().getSimpleName(), nodeVo.getNodeId(), nodeStatusVo.toString());
			}
			log.error("{}.channelInactive: Node {}, Channel close: {}", this.getClass().getSimpleName(), nodeVo.getNodeId(), ctx.channel());
			// Clears the node stored under TSI_NODE_ATTRIBUTE_KEY on the closed channel.
			ctx.channel().attr(TsiSessionManager.TSI_NODE_ATTRIBUTE_KEY).set(null);
		}
		int	sessionCnt = TsiSessionManager.getInstance().remove();
		log.info("{}.channelInactive: {}, {} Sessions.", this.getClass().getSimpleName(), NettyUtils.getAddress(ctx.channel()), sessionCnt);
		ctx.fireChannelInactive(); 
	}

	@Override 
	public void userEventTriggered(ChannelHandlerContext ctx, Object e) throws Exception {
		if (e instanceof IdleStateEvent) {
			IdleStateEvent  evt = (IdleStateEvent) e;
			TsiNodeVo		nodeVo = TsiSessionManager.getInstance().getNodeVo(ctx.channel());
			
			// Only a read timeout acts on the channel; writer and all-idle events are just logged,
			// and the initializer's IdleStateHandler sets only a reader idle time.
			if (evt.state() == IdleState.READER_IDLE) {
				// A read timeout on a channel with a bound node is ignored here; only a channel
				// with no node bound is closed.
				if (nodeVo == null) {
					// The alarm targets the remote IP and is queued only when checkAlarm reports
					// COMM_02 enabled; the channel is closed below either way.
					if (TsiAlarmManager.getInstance().checkAlarm(TsiAlarmConfigVo.COMM_02) == true) {
						/*........................................................................
						 * Make Time Out Alarm
						 *......................................................................*/
						AlarmOccrVo 	alarm = new AlarmOccrVo(AbstractDbmsVo.DBMS_ALARM_OCCR_HS);
						alarm.setAlarmCode(TsiAlarmConfigVo.COMM_02);
						alarm.setAlarmTarget(NettyUtils.getRemoteIpAddress(ctx.channel()));
						alarm.setAlarmValue(NettyUtils.getRemoteIpAddress(ctx.channel()));
						tsiCvimDbmsService.add(alarm, (int)Thread.currentThread().getId());
						log.warn("{}.userEventTriggered: Recv Timeout: {}", this.getClass().getSimpleName(), NettyUtils.getRemoteIpAddress(ctx.channel()));
					}
					ctx.channel().disconnect();
					ctx.channel().close();
				}
			} else if (evt.state() == IdleState.WRITER_IDLE) {
				log.error("{}.userEventTriggered: WRITER_IDLE: {}", this.getClass().getSimpleName(), NettyUtils.getAddress(ctx.channel()));
			} else if (evt.state() == IdleState.ALL_IDLE) {
				log.error("{}.userEventTriggered: ALL_IDLE: {}", this.getClass().getSimpleName(), NettyUtils.getAddress(ctx.channel()));
			}
		}
		// Every user event, idle or not, goes on to the next handler.
		ctx.fireUserEventTriggered(e);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		TsiNodeVo 		nodeVo = TsiSessionManager.getInstance().getNodeVo(ctx.channel());
		if (nodeVo != null) {
			log.error("{}.exceptionCaught: {}, {}", this.getClass().getSimpleName(), nodeVo.getNodeId(), ctx.channel());
		}
		log.error("{}.exceptionCaught: {}", this.getClass().getSimpleName(), NettyUtils.getAddress(ctx.channel()));
		// The cause is passed on before the close, which then triggers channelInactive and its
		// node cleanup.
		ctx.fireExceptionCaught(cause);
		ctx.channel().close();
	}
}
