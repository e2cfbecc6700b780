/*
 * Configures the Netty TCP server that accepts CVIM connections. The constructor passes the config
 * up to NettyTcpServer. After injection, Spring calls initialize(), which installs the
 * CvimServerInitializer pipeline and logs which transport mode the server will use.
 */
package com.ixrovo.comm.server.tcp;

import com.ixrovo.comm.server.config.TsiCvimServerConfig;
import com.ixrovo.comm.server.tcp.initializer.CvimServerInitializer;
import com.ixrovo.comm.server.xnet.NettyTcpServer;
import com.ixrovo.comm.server.xnet.NettyUtils;
import com.ixrovo.common.utils.OS;

import io.netty.channel.epoll.Epoll;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * CVIM 서버 구현체
 * NettyTcpServer를 상속받아 네트워크 연결 및 패킷 처리 (TCP 서버)
 */
@Service
public class TsiCvimServer extends NettyTcpServer {
    private static final Logger log = LoggerFactory.getLogger(TsiCvimServer.class);
    /**
     * Kept here so that initialize() can hand the same config to the pipeline initializer.
     */
    private final TsiCvimServerConfig config;

    public TsiCvimServer(
            TsiCvimServerConfig config
    ) {
        super(config);
        this.config = config;
    }

    /**
     * 서버 초기화 및 채널 파이프라인 설정
     * @PostConstruct로 호출
     */
    @PostConstruct
    public void initialize() {
        /**
         * CVIM 서버 채널 파이프라인 설정
         */
        super.setChannelInitializer(
                new CvimServerInitializer(config)
        );

        // The Epoll check runs only on non-Windows hosts, so a Linux host that falls back from
        // Epoll logs the reason.
        if ( !OS.isWindows() ) {
            if ( !Epoll.isAvailable() ) {
                log.warn("TsiCvimServer Epoll not support: {}", Epoll.unavailabilityCause().toString());
            }
        }

        // 실행 모드 로깅
        if ( NettyUtils.isEpollAvailable() ) {
            log.info("Server is running in Linux EPOLL mode.");
        } else {
            log.info("Server is running in Windows NIO mode.");
        }
    }
}
