/*
 * Starts and stops a Netty TCP server from a NettyServerConfig and a channel initializer. run()
 * asks ServerBootstrapFactory for a configured bootstrap, keeps that bootstrap's two event loop
 * groups, then binds on the configured address and port. stop() shuts those groups down and then
 * waits on the bound channel's close future. setChannelInitializer has to be called before run(),
 * since the factory installs whatever initializer is held at that moment. stop() depends on the
 * groups and future that run() fills.
 */
package com.ixrovo.comm.server.xnet;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NettyTcpServer
 */
@ToString
@EqualsAndHashCode
public abstract class NettyTcpServer {
    private static final Logger log = LoggerFactory.getLogger(NettyTcpServer.class);

    ////////////////////////////////////////////////////////////////////////////
    //
    // Variables
    //
    ////////////////////////////////////////////////////////////////////////////
    @Getter
    private final NettyServerConfig config;

    /**
     * These groups are read back from the bootstrap rather than built here, so they are the same
     * groups the factory created and that stop() releases.
     */
    @Getter
    private EventLoopGroup acceptGroups = null;
    @Getter
    private EventLoopGroup workerGroups = null;
    @Getter
    private ServerBootstrap serverBootstrap = null;
    /**
     * Holds the future returned by bind; Netty binds asynchronously, so holding the future does
     * not mean the port is already bound.
     */
    @Getter
    private ChannelFuture channelFuture = null;

    @Getter
    private ChannelInitializer<Channel> channelInitializer;


    ////////////////////////////////////////////////////////////////////////////
    //
    // Methods
    //
    ////////////////////////////////////////////////////////////////////////////

    //==========================================================================
    // Constructors
    //
    public NettyTcpServer(NettyServerConfig config) {
        this.config = config;
    }

    //==========================================================================
    // Initialize and run bootstrap
    //
    public void run() {

        // Create bootstrap factory
        try {
            if (NettyUtils.isEpollAvailable())
                log.info("Server is running in Linux EPOLL mode.");
            else
                log.info("Server is running in Windows NIO mode.");

            // Create bootstrap
            serverBootstrap = ServerBootstrapFactory.createBootstrap(config, channelInitializer);
            // stop() releases the groups the factory created
            setAcceptGroups(serverBootstrap.config().group());
            setWorkerGroups(serverBootstrap.config().childGroup());

        } catch(Exception ex) {
            // Without a bootstrap there is nothing to bind, so the caller gets the cause.
            log.error("NettyTcpServer createBootstrap exception: {}", ex.getMessage());
            // Any failure here, including one from the epoll check, ends run() before the bind
            // step and leaves channelFuture untouched.
            throw new IllegalStateException("NettyTcpServer createBootstrap failed", ex);
        }

        log.info("  bindAddress: {}", config.getBindingAddr());
        log.info("     bindPort: {}", config.getBindingPort());
        log.info("      backlog: {}", config.getBacklog());
        log.info("acceptThreads: {}", config.getAcceptThreads());
        log.info("workerThreads: {}", config.getWorkerThreads());

        // Start bootstrap
        try {
            // The wildcard address binds on the port alone, listening on all local interfaces; any
            // other string is passed to bind together with the port.
            if (config.getBindingAddr().equals("0.0.0.0")) {
                channelFuture = serverBootstrap.bind(config.getBindingPort());
            } else
                channelFuture = serverBootstrap.bind(config.getBindingAddr(), config.getBindingPort());

        } catch(Exception ex) {
            // After a bind exception the groups are released without waiting, and run() returns
            // normally instead of throwing.
            log.error("NettyTcpServer bind exception: {}", ex.getMessage());

            // Release threads
            acceptGroups.shutdownGracefully();
            workerGroups.shutdownGracefully();
        }
    }

    public void stop() {
        try {
            // Release threads
            acceptGroups.shutdownGracefully().sync();
            workerGroups.shutdownGracefully().sync();

            // Synchronously shutdown
            channelFuture.channel().closeFuture().sync();

        } catch (InterruptedException ex) {
            // An interrupt during any of the three waits skips the remaining steps and is only
            // logged.
            log.error("NettyTcpServer stop interrupt: {}", ex.getMessage());
        }
    }

    //==========================================================================
    // Setters
    //
    public void setAcceptGroups(EventLoopGroup acceptGroups) {
        // These public setters let a caller replace the groups that stop() will shut down.
        this.acceptGroups = acceptGroups;
    }
    public void setWorkerGroups(EventLoopGroup workerGroups) {
        this.workerGroups = workerGroups;
    }
    public void setServerBootstrap(ServerBootstrap serverBootstrap) {
        this.serverBootstrap = serverBootstrap;
    }
    public void setChannelFuture(ChannelFuture channelFuture) {
        this.channelFuture = channelFuture;
    }
    public void setChannelInitializer(ChannelInitializer<Channel> channelInitializer) {
        this.channelInitializer = channelInitializer;
    }
}
