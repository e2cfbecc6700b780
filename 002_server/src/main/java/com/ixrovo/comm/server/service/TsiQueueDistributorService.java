/*
 * Spreads nodes over the packet, DBMS and logging worker queues by keeping one load counter per
 * worker in atomic arrays sized from the worker counts in config. setLoadedQueue picks and
 * increments the least-loaded index in each array and stores the three indices on the node;
 * releaseQueue decrements them, so each assignment should be paired with one release. Both are
 * synchronized so the scan and increment happen together for all three arrays. logQueueLoads and
 * the getters read the counters without that lock.
 */
package com.ixrovo.comm.server.service;

import com.ixrovo.comm.server.config.TsiCvimServerConfig;
import com.ixrovo.comm.server.vo.TsiNodeVo;

import java.util.concurrent.atomic.AtomicIntegerArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TsiQueueDistributorService {
    private static final Logger log = LoggerFactory.getLogger(TsiQueueDistributorService.class);
    private final TsiCvimServerConfig serverConfig;

    private final AtomicIntegerArray packetLoads;
    private final AtomicIntegerArray dbmsLoads;
    private final AtomicIntegerArray logLoads;

    public TsiQueueDistributorService(TsiCvimServerConfig serverConfig){
        this.serverConfig = serverConfig;

        packetLoads = new AtomicIntegerArray(this.serverConfig.getPacketWorkers());
        dbmsLoads = new AtomicIntegerArray(this.serverConfig.getDbmsWorkers());
        logLoads = new AtomicIntegerArray(this.serverConfig.getLoggingWorkers());
    }

    /**
     * Linear scan; ties go to the lowest index. With loads [2,1,1] it returns 1 and the array
     * becomes [2,2,1]. A zero-length array returns 0 without incrementing anything.
     */
    private int getLeastLoadedQueue(AtomicIntegerArray loads){
        int length = loads.length();
        if(length == 0){
            return 0;
        }
        int minIndex = 0;
        int minLoad = loads.get(0);
        for(int ii = 1; ii < length; ii++){
            int current = loads.get(ii);
            if(current < minLoad){
                minLoad = current;
                minIndex = ii;
            }
        }
        loads.incrementAndGet(minIndex);
        return minIndex;
    }

    public synchronized void setLoadedQueue(TsiNodeVo node){
        int packetIdx = getLeastLoadedQueue(packetLoads);
        int dbmsIdx = getLeastLoadedQueue(dbmsLoads);
        int loggingIdx = getLeastLoadedQueue(logLoads);

        node.setPktQIdx(packetIdx);
        node.setDbmsQIdx(dbmsIdx);
        node.setLogQIdx(loggingIdx);

    }

    /**
     * Indices outside the array, such as -1, are ignored for that queue only.
     */
    public synchronized void releaseQueue(int pktQIdx, int dbmsQIdx, int logQIdx){
        if(pktQIdx >= 0 && pktQIdx < packetLoads.length()){
            packetLoads.decrementAndGet(pktQIdx);
        }
        if(dbmsQIdx >= 0 && dbmsQIdx < dbmsLoads.length()){
            dbmsLoads.decrementAndGet(dbmsQIdx);
        }
        if(logQIdx >= 0 && logQIdx < logLoads.length()){
            logLoads.decrementAndGet(logQIdx);
        }
    }

    /**
     * Reads each counter separately without the lock, so the logged values may straddle a
     * concurrent assignment.
     */
    public void logQueueLoads(){
        StringBuilder pktSb = new StringBuilder();
        for(int ii = 0; ii < packetLoads.length(); ii++){
            pktSb.append("[").append(ii).append(":").append(packetLoads.get(ii)).append("] ");
        }
        StringBuilder dbmsSb = new StringBuilder();
        for(int ii = 0; ii < dbmsLoads.length(); ii++){
            dbmsSb.append("[").append(ii).append(":").append(dbmsLoads.get(ii)).append("] ");
        }
        StringBuilder logSb = new StringBuilder();
        for(int ii = 0; ii < logLoads.length(); ii++){
            logSb.append("[").append(ii).append(":").append(logLoads.get(ii)).append("] ");
        }

        log.info("PacketLoads: {} EA. {}", packetLoads.length(), pktSb);
        log.info("DbmsLoads: {} EA. {}", dbmsLoads.length(), dbmsSb);
        log.info("LogLoads: {} EA. {}", logLoads.length(), logSb);
    }


    public TsiCvimServerConfig getServerConfig() {
        return serverConfig;
    }

    /**
     * Returns the live array, so changes made through it affect later queue selection.
     */
    public AtomicIntegerArray getPacketLoads() {
        return packetLoads;
    }

    public AtomicIntegerArray getDbmsLoads() {
        return dbmsLoads;
    }

    public AtomicIntegerArray getLogLoads() {
        return logLoads;
    }
}
