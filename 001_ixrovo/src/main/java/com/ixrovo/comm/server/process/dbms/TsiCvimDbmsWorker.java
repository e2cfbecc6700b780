/*
 * Runs one database writer thread: add places an object on a bounded queue without waiting, and
 * run takes objects one at a time and passes each to process. process picks the mapper call from
 * the record's type, logs how long the write took, and feeds that time into the inherited running
 * average, which report prints with the current backlog.
 */
package com.ixrovo.comm.server.process.dbms;

import com.ixrovo.app.common.app.AppUtils;
import com.ixrovo.app.common.utils.Elapsed;
import com.ixrovo.app.common.utils.TimeUtils;
import com.ixrovo.comm.server.mybatis.TsiDatabaseMapper;
import com.ixrovo.comm.server.mybatis.vo.AbstractDbmsVo;
import com.ixrovo.comm.server.mybatis.vo.AlarmOccrVo;
import com.ixrovo.comm.server.mybatis.vo.CommStatusVo;
import com.ixrovo.comm.server.mybatis.vo.KafkaTransVo;
import com.ixrovo.comm.server.mybatis.vo.NodeStatusVo;
import com.ixrovo.comm.server.process.AbstractTsiCvimWorker;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TsiCvimDbmsWorker extends AbstractTsiCvimWorker implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(TsiCvimDbmsWorker.class);

    /**
     * Bounded by the capacity given at construction; when the queue is full, add fails instead of
     * blocking the caller.
     */
    private final LinkedBlockingQueue<Object> DATA_QUEUE;
    
    private final TsiDatabaseMapper tsiDatabaseMapper;
    
    /**
     * qSize must be at least 1, since LinkedBlockingQueue rejects a smaller capacity. The mapper
     * bean is looked up once here and reused for every write on this thread.
     */
    public TsiCvimDbmsWorker(int idx, int qSize) {
        this.idx = idx;
        this.qSize = qSize;
        this.DATA_QUEUE = new LinkedBlockingQueue<>(qSize);
        this.tsiDatabaseMapper = (TsiDatabaseMapper) AppUtils.getBean(TsiDatabaseMapper.class);
    }

    @Override
    public void run() {
        
        log.info("{} Start. QSIZE: {}", Thread.currentThread().getName(), qSize);
        
        // The loop never ends: take blocks until an item arrives, and any exception, including
        // interruption, is logged before the next item is taken.
        while (true) {
            try {
                Object object = DATA_QUEUE.take();
                    if (object != null) {
                    process(object);
                } else {
                    Thread.yield();
                }
            } catch (Exception e) {
                log.error("Exception: {}", e.getMessage());
            }
        }
    }
    
    @Override
    public boolean add(Object object) {
        boolean offer = false;
        try {
            // offer returns false at once when all qSize slots are taken; the item is then dropped
            // and only logged.
            offer = this.DATA_QUEUE.offer(object);
            if (!offer) {
                log.error("Packet Queue.offer: {}/{}, Queue Full: {} EA, {}, {}",
                        object.getClass().getSimpleName(), DATA_QUEUE.size(), qSize, object, Thread.currentThread().getName());
            }
        } catch (Exception e) {
            log.error("Packet Queue.offer: Exception: {}, {}, {}",
                    object.toString(), Thread.currentThread().getName(), e.getMessage());
        }
        return offer;
    }

    
    @Override
    public void process(Object object) {

        Elapsed elapsed = new Elapsed();
        String job = "Unknown";
        int count = 0;

        // Anything that is not an AbstractDbmsVo is logged and skipped, and it still produces the
        // timing line below with job Unknown and count 0.
        if (object instanceof AbstractDbmsVo) {
            final AbstractDbmsVo dbmsVo = (AbstractDbmsVo) object;
            try {
                // dbms type: 1 node status, 2 comm status, 3 kafka trans, 4 alarm occurrence
                if (dbmsVo.getDbmsType() == AbstractDbmsVo.DBMS_TPMS_STAT_1S) {
                    job = "CommTpHs";
                    count = 1;
                    tsiDatabaseMapper.insertCommTpsHs((CommStatusVo)dbmsVo);
                } else if (dbmsVo.getDbmsType() == AbstractDbmsVo.DBMS_KAFKA_TRANS_HS) {
                    job = "KafkaTransHs";
                    count = 1;                    
                    tsiDatabaseMapper.insertKafkaTransHs((KafkaTransVo)dbmsVo);
                } else if (dbmsVo.getDbmsType() == AbstractDbmsVo.DBMS_NODE_STATUS) {
                    job = "NodeStatus";
                    count = 1;                    
                    tsiDatabaseMapper.updateNodeStatus((NodeStatusVo)object);
                } else if (dbmsVo.getDbmsType() == AbstractDbmsVo.DBMS_ALARM_OCCR_HS) {
                    job = "AlarmOccr";
                    count = 1;                    
                    tsiDatabaseMapper.insertAlarmOccrHs((AlarmOccrVo)object);
                }
            } catch (Exception e) {
                log.error("{}, {}", job, dbmsVo);
                log.error("{}", e.getMessage());
            }
        } else {
            log.error("Unknown Object Class: {}", object.getClass().getSimpleName());
        }
        
        // Timing is logged and averaged for every object, whether or not a query ran.
        log.info("{}: {} EA. {} {}", job, count, TimeUtils.elapsedTimeStr(elapsed.nanoSeconds()), Thread.currentThread().getName());
        calcProcessTime(System.nanoTime() - elapsed.nanoSeconds()); // start of this job
    }
    
    @Override
    public void report() {
        log.info("Packet: Remain Q: {}, Average: {}, {}",
            DATA_QUEUE.size(), TimeUtils.elapsedTimeStr(avgTime), Thread.currentThread().getName());
    }

}
