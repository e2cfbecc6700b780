package com.ixrovo.app.common.xnet;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public abstract class NettyServerConfig {

    /**
     * 넷티 서버 설정값 및 기본정보
     * 
     * */
	
    protected String bindingAddr = "";
    protected int bindingPort = 9091;
    protected int backlog = 0;
    protected int acceptThreads = 0;
    protected int workerThreads = 0;    
    protected int rcvBuf = 0; // receive buffer size
    protected int sndBuf = 0; // send buffer size
    protected int readerIdleTimeSeconds = 0; // Reader (Read) Idle
    protected int writerIdleTimeSeconds = 0; // Writer (Write) Idle
    protected int allIdleTimeSeconds = 0; // All (Read or Write) Idle
    protected int connectTimeoutSeconds = 0; // NOT Milli-Sec

    /**
     * Zero or empty means "use the default", so zero can never be requested explicitly. A null
     * bindingAddr throws on equals. The idle and connect timeouts are left as given.
     */
    protected void configure() {
        // With 8 processors this is 16 threads.
        final int DEFAULT_EVENT_THREADS = Runtime.getRuntime().availableProcessors() * 2;
        if (bindingAddr.equals(""))  bindingAddr = "0.0.0.0";
        if (backlog == 0) backlog = 1024;
        if (acceptThreads == 0) acceptThreads = DEFAULT_EVENT_THREADS;
        if (workerThreads == 0) workerThreads = DEFAULT_EVENT_THREADS;
        // 0x3fff is 16,383 bytes.
        if (rcvBuf == 0) rcvBuf = 0x3fff;
        if (sndBuf == 0) sndBuf = 0x3fff;
    }
}
