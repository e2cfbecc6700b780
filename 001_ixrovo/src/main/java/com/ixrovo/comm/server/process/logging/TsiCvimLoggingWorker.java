/*
 * Runs one logging thread: add queues a received packet without waiting, and run takes packets one
 * by one and passes each to process. process formats the packet's collection time, saves CPU node
 * status to MongoDB when a repository is available, and logs the packet's handling time under the
 * node's id. report prints the queue backlog and the inherited average.
 */
package com.ixrovo.comm.server.process.logging;

import com.ixrovo.app.common.app.AppUtils;
import com.ixrovo.app.common.utils.TimeUtils;
import com.ixrovo.comm.server.mongo.dto.TcsNodeStatus;
import com.ixrovo.comm.server.mongo.repository.TsiNodeStatusRepository;
import com.ixrovo.comm.server.process.AbstractTsiCvimWorker;
import com.ixrovo.comm.server.protocol.AbstractTsiPacket;
import com.ixrovo.comm.server.protocol.TsiCpuPacket;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class TsiCvimLoggingWorker extends AbstractTsiCvimWorker implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(TsiCvimLoggingWorker.class);

    private final LinkedBlockingQueue<AbstractTsiPacket> DATA_QUEUE;
    private TsiNodeStatusRepository tsiNodeStatusRepository;
    
    /**
     * A failed repository lookup leaves the field null, which turns off MongoDB writes while
     * packet logging carries on.
     */
    public TsiCvimLoggingWorker(int idx, int qSize) {
        this.idx = idx;
        this.qSize = qSize;
        this.DATA_QUEUE = new LinkedBlockingQueue<>(qSize);
        try {
            this.tsiNodeStatusRepository = (TsiNodeStatusRepository) AppUtils.getBean(TsiNodeStatusRepository.class);
        } catch(Exception e) {
            this.tsiNodeStatusRepository = null;
            log.error("MongoDB: {}", e.getMessage());
        }
    }

    @Override
    public void run() {
        
        log.info("{} Start. QSIZE: {}", Thread.currentThread().getName(), qSize);
        
        // The loop never exits: take blocks until a packet is queued, and any exception, including
        // interruption, is logged before the next take.
        while (true) {
            try {
                AbstractTsiPacket packet = DATA_QUEUE.take();
                if (packet != null) {
                    process(packet);
                }
            } catch (Exception e) {
                log.error("Exception: {}", e.getMessage());
            }
        }
    }
    
    @Override
    public boolean add(Object object) {
        boolean offer = false;
        // Because the cast comes before the try, a non-packet throws to the caller instead of
        // being logged here.
        final AbstractTsiPacket packet = (AbstractTsiPacket)object;
        try {
            offer = this.DATA_QUEUE.offer(packet);
            // A full queue drops the packet, and the log line includes the time measured from its
            // receipt stamp.
            if (!offer) {
                MDC.put("id", Long.toString(packet.getNodeId()));
                log.error("Logging Queue.offer: {}/{}, Queue Full: {} EA, {}, {}",
                        packet.getNodeId(), DATA_QUEUE.size(), qSize, 
                        TimeUtils.elapsedTime(packet.getRcv()), Thread.currentThread().getName());
                MDC.clear();
            }
        } catch (Exception e) {
            MDC.put("id", Long.toString(packet.getNodeId()));
            log.error("Logging Queue.offer: Exception: {}, {}, {}",
                    packet.getNodeId(), Thread.currentThread().getName(), e.getMessage());
            MDC.clear();
        }
        return offer;
    }
    
    @Override
    public void process(Object object) {

        final AbstractTsiPacket packet = (AbstractTsiPacket)object;
        final long add = packet.getAdd() - packet.getRcv();
        final long pop = packet.getPop() - packet.getAdd();
        final long par = packet.getPar() - packet.getPop();
        final long kaf = packet.getEnd() - packet.getPar();

        long mongo = 0;
        long jobTotal = 0;
        // job is taken from the end stamp as it stands before the MongoDB save below, so it leaves
        // that save out.
        long job = packet.getEnd() - packet.getRcv();

        // times() is taken as seconds, scaled to milliseconds and shown in GMT+9: a value of 0
        // formats as 1970-01-01 09:00:00.
        Date date = new Date(packet.getTimespec().times()*1000L);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+9"));
        String collectTime = sdf.format(date);

        // Only CPU packets that carry a node status are saved. A failed save is logged, and the
        // packet is still logged below.
        if (this.tsiNodeStatusRepository != null && packet instanceof TsiCpuPacket) {
            try {
                long start = System.nanoTime();
                final TsiCpuPacket cpuPacket = (TsiCpuPacket)packet;
                final TcsNodeStatus tcsNodeStatus = cpuPacket.getNodeStatus();
                if (tcsNodeStatus != null) {
                    tsiNodeStatusRepository.save(tcsNodeStatus);
                    mongo = System.nanoTime() - start;
                    // Resetting the end stamp makes jobTotal run from receipt through the save.
                    packet.setEnd(System.nanoTime());
                    jobTotal = packet.getEnd() - packet.getRcv(); 
                }
            } catch (Exception e) {
                log.error("Node: {}, MongoDB parsing error.", packet.getNodeId());
            }
        }

        // Every line for this packet carries the node id through MDC, which is cleared afterwards
        // so the next packet on this thread starts untagged.
        MDC.put("id", Long.toString(packet.getNodeId()));
        log.info("{} Node: {},        Job: {} {}, {} bytes, Average {}",
            collectTime, packet.getNodeId(), TimeUtils.elapsedTimeStr(job), 
            Thread.currentThread().getName(), packet.getPacketLength(), 
            TimeUtils.elapsedTimeStr(packet.getAvg()));        
        // mongo stays 0 unless a save finished, so the two extra lines appear only after a save.
        if (mongo > 0) {
            log.info("{} Node: {},    MongoDb: {} {}",
                collectTime, packet.getNodeId(), TimeUtils.elapsedTimeStr(mongo), Thread.currentThread().getName());
            log.info("{} Node: {},  Total Job: {} {}",
                collectTime, packet.getNodeId(), TimeUtils.elapsedTimeStr(jobTotal), Thread.currentThread().getName());
        }
        MDC.clear();
    }
    
    @Override
    public void report() {
        log.info("Logging: Remain Q: {}, Average {}, {}",
                DATA_QUEUE.size(), TimeUtils.elapsedTimeStr(avgTime) , Thread.currentThread().getName());
    }

}
