/*
 * Holds the bind and socket settings for a Netty TCP server as mutable fields, where zero or an
 * empty address means "not set". configure() replaces each unset value with a default in place. If
 * defaults are wanted, it has to run before the values are read, because the getters return
 * whatever the fields hold at that moment.
 */
package com.ixrovo.comm.server.xnet;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * NettyServerConfig
 */
@EqualsAndHashCode
@ToString
public abstract class NettyServerConfig {

    /**
     * NettyServerConfig - Member Variables
     */
    @Getter
    @Setter
    protected String bindingAddr = "";

    @Getter
    @Setter
    protected int bindingPort = 9091;

    @Getter
    @Setter
    protected int backlog = 0;

    @Getter
    @Setter
    protected int acceptThreads = 0;

    @Getter
    @Setter
    protected int workerThreads = 0;

    @Getter
    @Setter
    protected int rcvBuf = 0;

    @Getter
    @Setter
    protected int sndBuf = 0;

    @Getter
    @Setter
    protected int readerIdleTimeSeconds = 0;

    @Getter
    @Setter
    protected int writerIdleTimeSeconds = 0;

    @Getter
    @Setter
    protected int allIdleTimeSeconds = 0;

    @Getter
    @Setter
    protected int connectTimeoutSeconds = 0;


    /**
     * Fill in defaults for values that were not set
     */
    protected void configure() {
        // The worker default is twice the processor count, for example 8 worker threads on a
        // 4-core host.
        int NETTY_DEFAULT_EVENT_THREADS = Runtime.getRuntime().availableProcessors() * 2;

        if (bindingAddr.isEmpty()) bindingAddr = "0.0.0.0";
        if (backlog == 0) backlog = 1024;
        if (acceptThreads == 0) acceptThreads = 2;
        if (workerThreads == 0) workerThreads = NETTY_DEFAULT_EVENT_THREADS;
        // Both buffers fall back to 16383 bytes when unset; the writer and all-idle times and the
        // connect timeout get no default here.
        if (rcvBuf == 0) rcvBuf = 16383;
        if (sndBuf == 0) sndBuf = 16383;

        //----------------------------------------------------------------------
        // Reader idle time is at least 5 seconds
        //----------------------------------------------------------------------
        if (readerIdleTimeSeconds < 5)
            readerIdleTimeSeconds = 5;
    }
}
