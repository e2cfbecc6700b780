/*
 * Builds a ServerBootstrap from a NettyServerConfig. It creates new accept and worker event loop
 * groups of the configured sizes and picks the server channel type through NettyUtils. It then
 * sets listener and per-connection socket options and attaches the given initializer to every
 * accepted channel. The bootstrap is returned unbound, and whoever binds it also owns the two new
 * groups.
 */
package com.ixrovo.comm.server.xnet;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerBootstrapFactory {
    private static final Logger log = LoggerFactory.getLogger(ServerBootstrapFactory.class);

    public static ServerBootstrap createBootstrap(NettyServerConfig config, ChannelInitializer<Channel> channelInitializer) throws Exception {
        ServerBootstrap serverBootstrap = new ServerBootstrap();

        log.info("[createBootstrap] ==================================");
        log.info("[createBootstrap] -         acceptThreads: {}", config.getAcceptThreads());
        log.info("[createBootstrap] -         workerThreads: {}", config.getWorkerThreads());
        log.info("[createBootstrap] -               backlog: {}", config.getBacklog());
        log.info("[createBootstrap] -                rcvBuf: {}", config.getRcvBuf());
        log.info("[createBootstrap] - connectTimeoutSeconds: {}", config.getConnectTimeoutSeconds());
        log.info("[createBootstrap] ==================================");

        // Each call creates new groups with their own threads; with configure() defaults on a
        // 4-core host, that is 2 accept threads and 8 worker threads.
        EventLoopGroup acceptGroups = NettyUtils.newEventLoopGroup(config.getAcceptThreads(), "Accept");
        EventLoopGroup workerGroups = NettyUtils.newEventLoopGroup(config.getWorkerThreads(), "Worker");

        serverBootstrap.channel(NettyUtils.getServerSocketChannel());
        serverBootstrap.group(acceptGroups, workerGroups);

        // Set bootstrap
        serverBootstrap.option(ChannelOption.SO_BACKLOG, config.getBacklog());
        // Only the receive buffer is applied to the listener; the sndBuf value from the config is
        // not used by this method.
        serverBootstrap.option(ChannelOption.SO_RCVBUF, config.getRcvBuf());   // inbound raw data
        serverBootstrap.option(ChannelOption.SO_REUSEADDR, true);
        serverBootstrap.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);

        // Set client socket options
        serverBootstrap.childOption(ChannelOption.SO_REUSEADDR, true);
        // TCP_NODELAY sends small writes immediately instead of holding them back under Nagle's
        // algorithm.
        serverBootstrap.childOption(ChannelOption.TCP_NODELAY, true);
        // With keepalive off, TCP sends no probes, so a silent dead peer is not detected at the
        // socket level.
        serverBootstrap.childOption(ChannelOption.SO_KEEPALIVE, false);
        // A linger time of 0 makes close() discard unsent data and reset the connection instead of
        // a normal FIN shutdown.
        serverBootstrap.childOption(ChannelOption.SO_LINGER, 0); // no-linger(immediate close)
        serverBootstrap.childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);

        // Set handler
        serverBootstrap.childHandler(channelInitializer);

        // Return serverBootstrap
        return serverBootstrap;
    }
}
