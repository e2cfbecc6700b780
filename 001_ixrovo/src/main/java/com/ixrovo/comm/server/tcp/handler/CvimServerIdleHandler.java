/*
 * Tracks open sessions for a Netty pipeline, turns the loss of a registered node's channel into
 * queued disconnect and status records, and closes channels that never registered a node once no
 * data has arrived for the reader idle time. channelActive and channelInactive keep the shared
 * session count in TsiSessionManager balanced. The node for a channel comes from the same manager,
 * so registration happens elsewhere before these callbacks can see it. Idle and exception
 * callbacks both end in a channel close, which in turn runs the channelInactive cleanup.
 */
package com.ixrovo.comm.server.tcp.handler;

import com.ixrovo.app.common.app.AppUtils;
import com.ixrovo.app.common.xnet.NettyUtils;
import com.ixrovo.comm.server.config.TsiCvimServerConfig;
import com.ixrovo.comm.server.mybatis.vo.AbstractDbmsVo;
import com.ixrovo.comm.server.mybatis.vo.AlarmOccrVo;
import com.ixrovo.comm.server.mybatis.vo.NodeStatusVo;
import com.ixrovo.comm.server.process.dbms.TsiCvimDbmsProcess;
import com.ixrovo.comm.server.process.packet.TsiCvimPacketProcess;
import com.ixrovo.comm.server.protocol.TsiCpuDisconnected;
import com.ixrovo.comm.server.repository.TsiAlarmManager;
import com.ixrovo.comm.server.repository.TsiSessionManager;
import com.ixrovo.comm.server.vo.TsiAlarmConfigVo;
import com.ixrovo.comm.server.vo.TsiNodeVo;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reader-idle handler that counts sessions and reports node disconnects. A channel with no
 * registered node is closed after the configured reader idle time without reads.
 */
public class CvimServerIdleHandler extends IdleStateHandler {
	
	private static final Logger log = LoggerFactory.getLogger(CvimServerIdleHandler.class);		

	private final TsiCvimServerConfig config;
	
	private TsiCvimPacketProcess tsiCvimPacketService;
	private TsiCvimDbmsProcess tsiCvimDbmsService;
	
	public CvimServerIdleHandler(TsiCvimServerConfig config) {
		
		// Passing zero for the writer and all-idle times turns those timers off, so in practice
		// only READER_IDLE events arrive, and the WRITER_IDLE and ALL_IDLE branches below only
		// log.
		super(config.getReaderIdleTimeSeconds(), 0, 0); // Reader Idle, Writer/All Idle disabled
	    this.config = config;		
	    // Both services are looked up from the application context when the handler is built, so
	    // the context must already be running at that point.
	    tsiCvimPacketService = AppUtils.getBean(TsiCvimPacketProcess.class);	    
	    tsiCvimDbmsService = AppUtils.getBean(TsiCvimDbmsProcess.class);
	    
	    log.error("Idle Config: {}", config.getReaderIdleTimeSeconds());
	    
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {

		// add() returns the updated count shared by every channel; remove() in channelInactive
		// reverses it.
		int sessions = TsiSessionManager.getInstance().add();

		log.info("{}.++channelActive: {}, {} Sessions.", this.getClass().getSimpleName(), NettyUtils.getAddress(ctx.channel()), sessions);

		// The superclass call starts the idle timers and passes the event on to the next handler.
		super.channelActive(ctx);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {		
		
		TsiNodeVo nodeVo = TsiSessionManager.getInstance().getNodeVo(ctx.channel());
		if(nodeVo != null) {
		
			// The node's connection is cleared before the channel mapping is removed, so the node
			// no longer points at a closed channel.
			nodeVo.setConnect(null);
			TsiSessionManager.getInstance().removeChannel(ctx.channel());
			
			NodeStatusVo status = new NodeStatusVo(AbstractDbmsVo.DBMS_NODE_STATUS);
			status.setNodeId(nodeVo.getNodeId());
			status.setStatus(0);
			status.setIpAddr(NettyUtils.getRemoteIpAddress(ctx.channel()));
			
			// While the server is not running, nothing is queued: no disconnect packet is sent and
			// no status 0 record is written, and the event is only logged.
			if(TsiSessionManager.getInstance().isServerRun() == true) {				
				
				TsiCpuDisconnected packet = new TsiCpuDisconnected(nodeVo.getNodeId(), ctx.channel());
				packet.setBuf(null);
				packet.setObj(nodeVo);
				
				tsiCvimPacketService.add(packet, (int) Thread.currentThread().getId());
				tsiCvimDbmsService.add(status, (int) Thread.currentThread().getId());
			}
			else {								
				
				log.error("Node Logout but server not running: {}", status.toString());				
			}
			
			log.error("{}.channelInactive: Node Channel close: {}, {}", this.getClass().getSimpleName(), nodeVo.getNodeId(), ctx.channel());
		}
		
		// The channel's node attribute is cleared for every channel, registered or not.
		ctx.channel().attr(TsiSessionManager.TSI_NODE_ATTRIBUTE_KEY).set(null);		

		// This runs on every inactive channel, so each earlier add() is matched here whether or
		// not a node was bound.
		int sessions = TsiSessionManager.getInstance().remove();
		log.info("{}.channelInactive: {}, {} Sessions.", this.getClass().getSimpleName(), NettyUtils.getAddress(ctx.channel()), sessions);

		super.channelInactive(ctx);
	}

	@Override
	protected void channelIdle(ChannelHandlerContext ctx, IdleStateEvent evt) throws Exception {
				
		log.error("channelIdle: {}", evt.toString());
		
		TsiNodeVo nodeVo = TsiSessionManager.getInstance().getNodeVo(ctx.channel());		
		if(nodeVo != null) {
			
			log.error("{}.channelIdle: {}, {}, {}", this.getClass().getSimpleName(), nodeVo.getNodeId(), ctx.channel(), evt.state().toString());						
		}

		if (evt.state() == IdleState.READER_IDLE) {

			log.error("{}.channelIdle: READER_IDLE: {}", this.getClass().getSimpleName(), NettyUtils.getAddress(ctx.channel()));						
						
			// Only channels without a registered node are closed on read timeout
			if(nodeVo == null) {
				
				// The COMM_02 alarm is queued only when checkAlarm allows it, but the close below
				// happens either way.
				if(TsiAlarmManager.getInstance().checkAlarm(TsiAlarmConfigVo.COMM_02) == true) {

					AlarmOccrVo alarm = new AlarmOccrVo(AbstractDbmsVo.DBMS_ALARM_OCCR_HS);
					alarm.setAlarmCode(TsiAlarmConfigVo.COMM_02);
					alarm.setAlarmTarget(NettyUtils.getRemoteIpAddress(ctx.channel()));
					alarm.setAlarmValue(NettyUtils.getRemoteIpAddress(ctx.channel()));

					tsiCvimDbmsService.add(alarm, (int) Thread.currentThread().getId());
					
					log.warn("Recv Timeout: {}", NettyUtils.getRemoteIpAddress(ctx.channel()));
				}
				
				// Closing fires channelInactive. Because no node is bound, that path only
				// decrements the session count.
				ctx.channel().close();
			}			
		} 
		else if (evt.state() == IdleState.WRITER_IDLE) {

			log.error("{}.channelIdle: WRITER_IDLE: {}", this.getClass().getSimpleName(), NettyUtils.getAddress(ctx.channel()));			
		} 
		else if (evt.state() == IdleState.ALL_IDLE) {
			
			log.error("{}.channelIdle: ALL_IDLE: {}", this.getClass().getSimpleName(), NettyUtils.getAddress(ctx.channel()));						
		} 		
		
		// Forwards the IdleStateEvent down the pipeline.
		super.channelIdle(ctx, evt);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {

		TsiNodeVo nodeVo = TsiSessionManager.getInstance().getNodeVo(ctx.channel());
		if(nodeVo != null) {
			
			log.error("{}.exceptionCaught: {}, {}", this.getClass().getSimpleName(), nodeVo.getNodeId(), ctx.channel());						
		}
		
		log.error("{}.exceptionCaught: {}", this.getClass().getSimpleName(), NettyUtils.getAddress(ctx.channel()));
		
		// After the exception is forwarded, the channel is closed, which leads to the
		// channelInactive cleanup for its node.
		super.exceptionCaught(ctx, cause);
		ctx.channel().close();		
	}
}
