/*
 * Forwards channel lifecycle events to ConnectionLifecycleService: activation, deactivation, idle
 * timeouts and exceptions. Each event is then passed on down the pipeline so that later handlers
 * still see it. The handler is shareable and keeps no per-channel state of its own.
 */
package com.ixrovo.comm.server.tcp.handler;

import com.ixrovo.comm.server.tcp.service.ConnectionLifecycleService;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Netty 채널 이벤트 처리 핸들러
 */
@Component
@ChannelHandler.Sharable
public class CvimServerInboundMessageHandler extends ChannelInboundHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(CvimServerInboundMessageHandler.class);
    private final ConnectionLifecycleService connectionService;

    /**
     * 생성자
     */
    public CvimServerInboundMessageHandler(
            ConnectionLifecycleService connectionService
    ) {
        this.connectionService = connectionService;
    }

    /**
     * 채널 활성화 이벤트 처리
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // The service runs before the event is propagated, so it records the connection before
        // later handlers react to it.
        this.connectionService.handleChannelActive( ctx );
        ctx.fireChannelActive();
    }

    /**
     * 채널 비활성화 이벤트 처리
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        this.connectionService.handleChannelInactive( ctx );
        ctx.fireChannelInactive();
    }

    /**
     * 사용자 이벤트 처리
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object e) throws Exception {
        // Only idle-state events reach the service; every other user event is just passed along.
        if ( e instanceof IdleStateEvent ) {
            this.connectionService.handleIdleStateEvent( ctx, (IdleStateEvent)e );
        }
        // Events are propagated in all cases, including idle events the service has already
        // handled.
        ctx.fireUserEventTriggered(e); // Propagate the event
    }

    /**
     * 예외 처리
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        this.connectionService.handleExceptionCaught( ctx, cause );

        // The cause goes to later handlers before close is requested, so their own exception
        // handling still runs on an open channel.
        ctx.fireExceptionCaught(cause);
        ctx.channel().close(); // 예외 발생 시 연결 종료
    }
}
