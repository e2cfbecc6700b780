/*
 * Thread base whose constructor installs an uncaught-exception handler, so any throwable escaping
 * run() reaches handleException, which logs it with the thread name at error level; subclasses may
 * override handleException to react differently.
 */
package com.ixrovo.app.common.xnet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 처리되지 않은 예외를 로그로 남기는 쓰레드 
 * 
 *
 */
public class NetWorkerThread extends Thread {
    private static final Logger log = LoggerFactory.getLogger(NetWorkerThread.class);
    
    private UncaughtExceptionHandler uncaughtExceptionHandler = (t, e) -> handleException(t.getName(), e);

    public NetWorkerThread(String threadName) {
        super(threadName);
        setUncaughtExceptionHandler(uncaughtExceptionHandler);
    }

    protected void handleException(String thName, Throwable e) {
        log.error("Exception occurred from thread {}, {}", thName, e);
    }
}
