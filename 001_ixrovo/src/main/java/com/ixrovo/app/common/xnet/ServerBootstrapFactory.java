/*
 * Builds a ServerBootstrap from NettyServerConfig without binding it. Each call creates two new
 * event loop groups, sized by the accept and worker thread counts. The caller owns these groups,
 * as NettyTcpServer does when it reads them back from the bootstrap config to shut them down.
 */
package com.ixrovo.app.common.xnet;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;

public class ServerBootstrapFactory {

  public static ServerBootstrap createBootstrap(NettyServerConfig config, ChannelInitializer<Channel> channelInitializer) throws Exception {

    ServerBootstrap serverBootstrap = new ServerBootstrap();

    EventLoopGroup acceptGroups = NettyUtils.newEventLoopGroup(config.getAcceptThreads(), "Accept");
    EventLoopGroup workerGroups = NettyUtils.newEventLoopGroup(config.getWorkerThreads(), "Worker");
    serverBootstrap.channel(NettyUtils.getServerSocketChannel());
    serverBootstrap.group(acceptGroups, workerGroups);

    // option() settings apply to the listening socket; the childOption() calls below apply to each
    // accepted connection.
    serverBootstrap.option(ChannelOption.AUTO_READ, true);
    serverBootstrap.option(ChannelOption.SO_BACKLOG, config.getBacklog());
    serverBootstrap.option(ChannelOption.SO_RCVBUF, config.getRcvBuf());
    serverBootstrap.option(ChannelOption.SO_REUSEADDR, true);
    // The config holds seconds and Netty expects milliseconds, so a value of 5 becomes 5000.
    serverBootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, config.getConnectTimeoutSeconds() * 1000);

    // linger 0: 종료 시 대기 없이 즉시 연결 해제
    serverBootstrap.childOption(ChannelOption.SO_LINGER, 0);

    // keepalive 미사용
    serverBootstrap.childOption(ChannelOption.SO_KEEPALIVE, false);
    serverBootstrap.childOption(ChannelOption.SO_REUSEADDR, true);

    // nodelay 설정 nagle 알고리즘 해제
    serverBootstrap.childOption(ChannelOption.TCP_NODELAY, true);

    serverBootstrap.childHandler(channelInitializer);

    return serverBootstrap;
  }
}
