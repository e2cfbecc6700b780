/*
 * Builds the node-facing TCP server on the shared NettyTcpServer base. The constructor keeps the
 * configuration and fetches the decoder, inbound handler and encoder beans from the Spring
 * context. initialize, run after construction, installs a CvimServerInitializer as the channel
 * initializer and reports the transport mode on the console.
 */
package com.ixrovo.comm.server.tcp;

import com.ixrovo.app.common.app.AppUtils;
import com.ixrovo.app.common.utils.OS;
import com.ixrovo.app.common.xnet.NettyTcpServer;
import com.ixrovo.app.common.xnet.NettyUtils;
import com.ixrovo.comm.server.config.TsiCvimServerConfig;
import com.ixrovo.comm.server.tcp.codec.CvimServerByteBufMessageDecoder;
import com.ixrovo.comm.server.tcp.codec.CvimServerEncoder;
import com.ixrovo.comm.server.tcp.handler.CvimServerInboundMessageHandler;
import com.ixrovo.comm.server.tcp.initializer.CvimServerInitializer;

import io.netty.channel.epoll.Epoll;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Service;

@Service
public class TsiCvimServer extends NettyTcpServer {

	private final TsiCvimServerConfig config;

	private CvimServerByteBufMessageDecoder cvimServerByteBufMessageDecoder;

	private CvimServerInboundMessageHandler cvimServerInboundMessageHandler;

	private CvimServerEncoder cvimServerEncoder;

	public TsiCvimServer( TsiCvimServerConfig config ) {
		super( config );
		this.config = config;

		cvimServerByteBufMessageDecoder = AppUtils.getBean( CvimServerByteBufMessageDecoder.class );
		cvimServerInboundMessageHandler = AppUtils.getBean( CvimServerInboundMessageHandler.class );
		cvimServerEncoder = AppUtils.getBean( CvimServerEncoder.class );
	}

	@PostConstruct
	public void initialize() {

		super.setChannelInitializer(
			new CvimServerInitializer(
				config
			)
		);

		// On non-Windows hosts where native epoll cannot load, its cause is printed; the console
		// line below is chosen by NettyUtils.isEpollAvailable, epoll when true and NIO otherwise.
		if ( !OS.isWindows() && !Epoll.isAvailable() ) {
			Epoll.unavailabilityCause().printStackTrace();
		}

		if ( NettyUtils.isEpollAvailable() ) {
			System.out.println( "서버가 리눅스 EPOLL 모드에서 실행됩니다." );
		} else {
			System.out.println( "서버가 윈도우 NIO 모드에서 실행됩니다." );
		}
	}

}
