/*
 * Extends Netty's LoggingHandler so that every log line it writes carries the peer IP under the
 * MDC key "id". Each inbound event and outbound operation follows the same steps: set the key,
 * call the LoggingHandler method and remove the key in a finally block. Because MDC is
 * thread-local, clearing the key in finally stops one channel's address from leaking into log
 * lines of other channels that share the same event-loop thread, even when logging or forwarding
 * throws.
 */
package com.ixrovo.comm.server.tcp.handler;

import com.ixrovo.comm.server.xnet.NettyUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.net.SocketAddress;

import org.slf4j.MDC;

public class MdcLoggingHandler extends LoggingHandler {

    /**
     * The level given here decides which of the events below LoggingHandler actually writes.
     */
    public MdcLoggingHandler(LogLevel level) {
        super(level);
    }

    /**
     * super logs the event and then forwards it. Any handler that runs synchronously inside that
     * call also sees the MDC value, which is removed once the call returns.
     */
    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        setMdc(ctx);
        try {
            super.channelRegistered(ctx);
        } finally {
            // The key is removed rather than restored, so an "id" value that was on the thread
            // before the call is dropped as well.
            clearMdc();
        }
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        setMdc(ctx);
        try {
            super.channelUnregistered(ctx);
        } finally {
            clearMdc();
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        setMdc(ctx);
        try {
            super.channelActive(ctx);
        } finally {
            clearMdc();
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        setMdc(ctx);
        try {
            super.channelInactive(ctx);
        } finally {
            clearMdc();
        }
    }

    /**
     * Covers the logging of the message and the handling of it by handlers invoked during this
     * call.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        setMdc(ctx);
        try {
            super.channelRead(ctx, msg);
        } finally {
            clearMdc();
        }
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        setMdc(ctx);
        try {
            super.channelReadComplete(ctx);
        } finally {
            clearMdc();
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        setMdc(ctx);
        try {
            super.userEventTriggered(ctx, evt);
        } finally {
            clearMdc();
        }
    }

    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
        setMdc(ctx);
        try {
            super.channelWritabilityChanged(ctx);
        } finally {
            clearMdc();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        setMdc(ctx);
        try {
            super.exceptionCaught(ctx, cause);
        } finally {
            clearMdc();
        }
    }

    /**
     * Outbound operations follow the same steps, so the address appears on log lines for bind,
     * connect, close and the other calls below.
     */
    @Override
    public void bind(ChannelHandlerContext ctx, SocketAddress localAddress, ChannelPromise promise) throws Exception {
        setMdc(ctx);
        try {
            super.bind(ctx, localAddress, promise);
        } finally {
            clearMdc();
        }
    }

    @Override
    public void connect(ChannelHandlerContext ctx, SocketAddress remoteAddress, SocketAddress localAddress, ChannelPromise promise) throws Exception {
        setMdc(ctx);
        try {
            super.connect(ctx, remoteAddress, localAddress, promise);
        } finally {
            clearMdc();
        }
    }

    @Override
    public void disconnect(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
        setMdc(ctx);
        try {
            super.disconnect(ctx, promise);
        } finally {
            clearMdc();
        }
    }

    @Override
    public void close(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
        setMdc(ctx);
        try {
            super.close(ctx, promise);
        } finally {
            clearMdc();
        }
    }

    @Override
    public void deregister(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
        setMdc(ctx);
        try {
            super.deregister(ctx, promise);
        } finally {
            clearMdc();
        }
    }

    @Override
    public void read(ChannelHandlerContext ctx) throws Exception {
        setMdc(ctx);
        try {
            super.read(ctx);
        } finally {
            clearMdc();
        }
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        setMdc(ctx);
        try {
            // The MDC covers only the write call itself, not the later completion of its promise.
            super.write(ctx, msg, promise);
        } finally {
            clearMdc();
        }
    }

    @Override
    public void flush(ChannelHandlerContext ctx) throws Exception {
        setMdc(ctx);
        try {
            super.flush(ctx);
        } finally {
            clearMdc();
        }
    }

    /**
     * The address is read from the channel on every call, because the handler keeps no per-channel
     * state.
     */
    private void setMdc(ChannelHandlerContext ctx) {
        String remoteIpAddress = NettyUtils.getRemoteIpAddress( ctx.channel() );
        MDC.put("id", remoteIpAddress);
    }

    private void clearMdc() {
        // Only the "id" key is removed, so other MDC entries on the thread are kept.
        MDC.remove("id");
    }
}
