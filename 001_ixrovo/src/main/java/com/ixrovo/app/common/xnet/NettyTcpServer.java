/*
 * Base for a Netty TCP server that builds a bootstrap from a NettyServerConfig, binds it, and
 * later shuts its event loop groups down. The channel initializer is not a constructor argument,
 * so it must be given through the Lombok-generated setter before run() hands it to
 * ServerBootstrapFactory. run() keeps the accept and worker groups and the bind future in fields
 * so that stop() can reach them. stop() therefore needs a run() that got through both bootstrap
 * creation and binding.
 */
package com.ixrovo.app.common.xnet;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public abstract class NettyTcpServer {

  private static final Logger log = LoggerFactory.getLogger(NettyTcpServer.class);
  private final NettyServerConfig  config;
  private       EventLoopGroup     acceptGroups      = null;
  private       EventLoopGroup     workerGroups      = null;
  private       ServerBootstrap    serverBootstrap   = null;
  private       ChannelFuture      channelFuture     = null;
  private       ChannelInitializer<Channel> channelInitializer;


  public NettyTcpServer(NettyServerConfig config) {
    this.config = config;
  }

  public void run() {

    try {
      if (NettyUtils.isEpollAvailable()) {
        log.info("서버가 리눅스 EPOLL 모드에서 실행됩니다.");
      } else {
        log.info("서버가 윈도우 NIO 모드에서 실행됩니다.");
      }
      // If building the bootstrap throws, there is nothing to bind, so the caller gets the cause.
      serverBootstrap = ServerBootstrapFactory.createBootstrap(config, channelInitializer);
      // stop() releases the groups the factory created
      acceptGroups = serverBootstrap.config().group();
      workerGroups = serverBootstrap.config().childGroup();
    } catch (Exception e) {
      throw new IllegalStateException("NettyTcpServer createBootstrap failed", e);
    }

    log.info("  bindAddress: {}", config.getBindingAddr());
    log.info("     bindPort: {}", config.getBindingPort());
    log.info("      backlog: {}", config.getBacklog());
    log.info("acceptThreads: {}", config.getAcceptThreads());
    log.info("workerThreads: {}", config.getWorkerThreads());

    try {
      // The wildcard address binds by port alone, which listens on every local interface. Any
      // other address binds that interface only.
      if (config.getBindingAddr().equals("0.0.0.0")) {
        channelFuture = serverBootstrap.bind(config.getBindingPort());
      } else {
        channelFuture = serverBootstrap.bind(config.getBindingAddr(), config.getBindingPort());
      }
    } catch (Exception e) {
      // Only exceptions thrown while calling bind() land here, not failures reported later through
      // the future. Both groups are shut down, run() returns normally, and channelFuture stays
      // null.
      log.error("{}", e.toString());
      acceptGroups.shutdownGracefully();
      workerGroups.shutdownGracefully();
    }
  }

  public void stop() {
    try {
      // The groups shut down first. The closeFuture wait afterwards returns once that shutdown has
      // closed the server channel.
      acceptGroups.shutdownGracefully().sync();
      workerGroups.shutdownGracefully().sync();
      channelFuture.channel().closeFuture().sync();
    } catch (InterruptedException e) {
      log.error("{}", e.toString());
      e.printStackTrace();
    }
  }
}
