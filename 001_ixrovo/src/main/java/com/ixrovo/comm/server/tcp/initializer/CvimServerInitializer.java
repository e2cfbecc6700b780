package com.ixrovo.comm.server.tcp.initializer;

import com.ixrovo.app.common.app.AppUtils;
import com.ixrovo.comm.server.config.TsiCvimServerConfig;
import com.ixrovo.comm.server.tcp.codec.CvimServerByteBufMessageDecoder;
import com.ixrovo.comm.server.tcp.codec.CvimServerEncoder;
import com.ixrovo.comm.server.tcp.handler.CvimServerInboundMessageHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.IdleStateHandler;

public class CvimServerInitializer extends ChannelInitializer<Channel> {

	private final CvimServerByteBufMessageDecoder cvimServerByteBufMessageDecoder;
	private final CvimServerInboundMessageHandler cvimServerInboundMessageHandler;
	private final CvimServerEncoder cvimServerEncoder;
	private final TsiCvimServerConfig config;

	public CvimServerInitializer(TsiCvimServerConfig config) {
		this.cvimServerByteBufMessageDecoder 	= (CvimServerByteBufMessageDecoder) AppUtils.getBean(CvimServerByteBufMessageDecoder.class);
		this.cvimServerInboundMessageHandler 	= (CvimServerInboundMessageHandler) AppUtils.getBean(CvimServerInboundMessageHandler.class);
		this.cvimServerEncoder 					= (CvimServerEncoder) AppUtils.getBean(CvimServerEncoder.class);
		this.config = config;
	}

	@Override
	protected void initChannel(Channel channel) throws Exception {
		// Reader idle times below 5 seconds are raised to 5. The value is written back into the
		// shared config, so later channels read 5 as well.
		if (config.getReaderIdleTimeSeconds() < 5) {
			config.setReaderIdleTimeSeconds(5);
		}
		// Only reader idle is enabled. Zero turns off writer and all-idle, so these events never
		// come from this handler.
		IdleStateHandler idleStateHandler 	= new IdleStateHandler(config.getReaderIdleTimeSeconds(), 0, 0);
		ChannelPipeline p 					= channel.pipeline();
		p.addLast("idleStateHandler", idleStateHandler);	// 접속 유지 여부를 확인
		// Frame length is the length field plus 2. The field sits in bytes 2-3, and the header is
		// kept in the frame. For example, a field value of 100 gives a 102-byte frame. Frames over
		// 2048 bytes are rejected.
		p.addLast("frameDecoder",
			/*maxFrameLength	2048	 		maximum length of the frame.*/
			/*lengthFieldOffset 2		 		the offset of the length field.*/
			/*lengthFieldLength 2		 		the length of the length field.*/
			/*lengthAdjustment	-2				the compensation value to add to the value of the length field.*/
			/*initialBytesToStrip 	0			the number of first bytes to strip out from the decoded frame.*/
			new LengthFieldBasedFrameDecoder(2048, 2, 2, -2, 0));
		// The decoder, inbound handler and encoder are single bean instances added to every
		// channel, so each must be sharable.
		p.addLast("packetDecoder"			, cvimServerByteBufMessageDecoder);		// Packet Decoder
		p.addLast("packetInboundHandler"	, cvimServerInboundMessageHandler);		// Inbound Handler(Data Processing)
		p.addLast("frameEncoder"			, cvimServerEncoder);					// Out Bound Data Encoder
	}
}
