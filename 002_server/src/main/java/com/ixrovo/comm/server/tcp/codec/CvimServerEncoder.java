/*
 * Provides a sharable outbound encoder bean accepting any message type; its encode method adds no
 * bytes to the buffer it is given.
 */
package com.ixrovo.comm.server.tcp.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ChannelHandler.Sharable
public class CvimServerEncoder extends MessageToByteEncoder<Object> {

	private static final Logger log = LoggerFactory.getLogger(CvimServerEncoder.class);

	@Override
	protected void encode(ChannelHandlerContext channelHandlerContext, Object o, ByteBuf byteBuf) throws Exception {
	}
}
