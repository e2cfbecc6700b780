/*
 * Duplex handler that logs each idle-state event it sees and then passes every user event on
 * unchanged, without touching the channel.
 */
package com.ixrovo.comm.server.tcp.handler;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CvimServerRegisterHandler extends ChannelDuplexHandler {

	public CvimServerRegisterHandler() {
		log.error("CvimServerRegisterHandler");
	}
	
	@Override 
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if (evt instanceof IdleStateEvent) {
			IdleStateEvent		e = (IdleStateEvent) evt;
			log.error("CvimServerRegisterHandler: {}", e.toString());
			
			if (e.state() == IdleState.READER_IDLE) {
			}
			
		}

		// super forwards the event to the next handler in the pipeline.
		super.userEventTriggered(ctx, evt); 
	}

	
}
