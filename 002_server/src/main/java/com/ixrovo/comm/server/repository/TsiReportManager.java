/*
 * Produces diagnostic reports and enforces receive timeouts over the node map held by the node
 * manager and the worker pools of the packet, DBMS and logging processes. reportNodeSessions
 * writes one fixed-width row per node. checkSessionTimeout finds connected nodes that have been
 * silent too long; for each one it queues a COMM_02 alarm, logs the timeout, notifies the channel
 * session and closes the channel. reportQueueInfo lists worker queues by how much free capacity
 * they have left. Each method sets the MDC "filename" key before the lines it writes and clears
 * the MDC afterwards. No method reads state left by another, so they can be called in any order.
 */
package com.ixrovo.comm.server.repository;

import com.ixrovo.comm.server.process.AbstractTsiCvimWorker;
import com.ixrovo.comm.server.process.dbms.TsiCvimDbmsProcess;
import com.ixrovo.comm.server.process.dbms.TsiCvimDbmsWorker;
import com.ixrovo.comm.server.process.logging.TsiCvimLoggingProcess;
import com.ixrovo.comm.server.process.logging.TsiCvimLoggingWorker;
import com.ixrovo.comm.server.process.packet.TsiChannelSession;
import com.ixrovo.comm.server.process.packet.TsiCvimPacketProcess;
import com.ixrovo.comm.server.process.packet.TsiCvimPacketWorker;
import com.ixrovo.comm.server.vo.TsiAlarmConfigVo;
import com.ixrovo.comm.server.vo.TsiNodeVo;
import com.ixrovo.comm.server.vo.mariadb.AbstractDbmsVo;
import com.ixrovo.comm.server.vo.mariadb.AlarmOccrVo;
import com.ixrovo.comm.server.xnet.NettyUtils;
import com.ixrovo.common.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose four collaborators are injected once through the constructor and never
 * reassigned.
 */
@Component
public class TsiReportManager {
    private static final Logger log = LoggerFactory.getLogger(TsiReportManager.class);
    private final TsiNodeManager nodeManager;
    private final TsiCvimDbmsProcess dbmsProcess;
    private final TsiCvimLoggingProcess loggingProcess;
    private final TsiCvimPacketProcess packetProcess;
    /**
     * Separator that opens the node report and brackets the queue report.
     */
    final String head = "================================================================================================================";

    /**
     * Every line of this report is tagged with the MDC filename "report", and the tag is cleared
     * at the end.
     */
    public void reportNodeSessions() {
        MDC.put("filename", "report");
        // The map size is read once, before the loop, so the total printed at the end is this
        // snapshot, while the registered, unknown and connected counts come from the entries
        // actually iterated.
        int nodeCount = nodeManager.getTsiNodeVoMap().size();
        log.info("{}", head);
        log.info("Report Node Sessions: {} Nodes.", nodeCount);

        int registered = 0, unknown = 0, connected = 0;
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
        // fixed GMT+9 zone keeps the output independent of the server's default zone; for example,
        // a time value of 0 prints as 1970-01-01 09:00:00.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+9"));
        log.info("{}", String.format("%10s %4s %7s %19s %19s %9s %6s %19s  %s", "ID", "INTC", "Connect", "Connect Time",
                "Disconnect Time", "Connected", "Closed", "Last-Recv-Time", "Remote-Address"));
        log.info("{}", "----------------------------------------------------------------------------------------------------------------");

        for (Map.Entry<Long, TsiNodeVo> obj : nodeManager.getTsiNodeVoMap().entrySet()) {
            TsiNodeVo node = obj.getValue();

            // Four Y/N flags in the order installed, send-node, send-test, send-cvim fill the
            // 4-wide INTC column; an installed node that only sends node data shows "YYNN".
            String check = node.isInstalled() ? "Y" : "N";
            check += node.isSendNode() ? "Y" : "N";
            check += node.isSendTest() ? "Y" : "N";
            check += node.isSendCvim() ? "Y" : "N";

            // Each node falls into exactly one of registered or unknown, so the two counts always
            // add up to the number of rows printed.
            if (node.isRegistered()) registered++;
            else unknown++;
            String connect, info;
            // A remote address is read only from a connected node's channel; disconnected nodes
            // show "---" instead.
            if (node.isConnect()) {
                connected++;
                connect = "Y";
                info = NettyUtils.getRemoteAddress(node.getChannel());
            } else {
                connect = "N";
                info = "---";
            }
            String connectTm = sdf.format(new Date(node.getConnectTm()));
            String disconnectTm = sdf.format(new Date(node.getDisconnectTm()));
            String lastCommTm = sdf.format(new Date(node.getLastCommTm()));

            // The arguments follow the header's column order and widths; the connect and
            // disconnect counts are read separately, one get() each.
            log.info("{}", String.format("%10s %4s %7s %19s %19s %9d %6d %19s  %s", node.getKey(), check, connect,
                    connectTm, disconnectTm, node.getConnectCount().get(), node.getDisconnectCount().get(), lastCommTm, info));
        }

        log.info("{}", "----------------------------------------------------------------------------------------------------------------");
        log.info("Total Nodes: {} EA, Registered: {} EA, Unknown: {} EA, Connected: {} EA",
                nodeCount, registered, unknown, connected);
        log.info("==============================================");
        // clear() removes every MDC key on this thread, not just filename.
        MDC.clear();
    }

    /**
     * The timeout is in the same unit as System.currentTimeMillis, so milliseconds. With a timeout
     * of 60000, a node last heard 90000 ms ago gives 90000 > 60000 and times out; a gap of exactly
     * 60000 does not.
     */
    public void checkSessionTimeout(long timeout) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+9"));
        // The clock is read once, so every node in this pass is judged against the same instant.
        long currTm = System.currentTimeMillis();

        for (Map.Entry<Long, TsiNodeVo> obj : nodeManager.getTsiNodeVoMap().entrySet()) {
            TsiNodeVo node = obj.getValue();
            // Only connected nodes are checked; disconnected ones are skipped.
            if (!node.isConnect())
                continue;
            if ( (currTm - node.getLastCommTm() ) > timeout) {
                try {
                    // The node's stored IP is the fallback; a present channel's remote IP replaces
                    // it.
                    String ipAddress = node.getIpAddr();
                    if (node.getChannel() != null) {
                        ipAddress = NettyUtils.getRemoteIpAddress( node.getChannel() );
                    }
                    // The alarm is queued to the DBMS worker chosen by the node's dbmsQIdx, before
                    // the session is ended.
                    AlarmOccrVo alarm = new AlarmOccrVo( AbstractDbmsVo.DBMS_ALARM_OCCR_HS );
                    alarm.setAlarmCode( TsiAlarmConfigVo.COMM_02 );
                    alarm.setAlarmTarget( node.getKey() );
                    alarm.setAlarmValue( ipAddress );
                    dbmsProcess.add(alarm, node.getDbmsQIdx());

                    String connectTm = sdf.format(new Date(node.getConnectTm()));
                    String lastCommTm = sdf.format(new Date(node.getLastCommTm()));
                    // The timeout tag covers only this log line and is cleared before the session
                    // is ended.
                    MDC.put("filename", "timeout");
                    log.info("Node: {}, Recv Timeout: Connect: {}, LastCommTime: {}, timeout: {}", node.getKey(),
                            connectTm, lastCommTm, timeout);
                    MDC.clear();
                    // The channel session is told of the timeout first, then the channel is closed
                    // if one exists.
                    TsiChannelSession.sessionTimeout(node, NettyUtils.getRemoteIpAddress(node.getChannel()));
                    if (node.getChannel() != null)
                        node.getChannel().close();
                } catch (Exception e) {
                    // A failure for one node is logged and the loop continues with the next node.
                    log.error("checkSessionTimeout: {}", e.getMessage());
                }
            }
        }
    }

    /**
     * With isAlert, each pool prints a header line, and the threshold is that pool's configured
     * queue size. Without it, only near-full workers are listed. For a queue of 1000 holding 950
     * items, 50 slots remain, so it is listed in both modes; holding 100 items leaves 900 free,
     * which is listed only in alert mode and only if QSize is at least 900.
     */
    public void reportQueueInfo(boolean isAlert) {
        MDC.put("filename", "queue");
        // isTail records whether any worker row was written, so the closing separator appears only
        // after at least one listed worker.
        boolean isTail = false;
        int remainingCapacity = 0;


        if ( isAlert ) {
            log.info("{}", head);
            log.info("Worker Queue Information.");
        }
        List<AbstractTsiCvimWorker> processWorkerList = packetProcess.getWorkerList();
        // without an alert, only workers with at most 100 free slots are listed
        remainingCapacity = ( isAlert ) ? packetProcess.getQSize() : 100;
        if ( isAlert ) {
            log.info("-----  Packet Worker: {} EA, QSize: {} EA.", processWorkerList.size(), packetProcess.getQSize());
        }
        // The worker list is generic, so instanceof keeps only packet workers and any other type
        // is skipped.
        List<TsiCvimPacketWorker> packetWorkers = processWorkerList.stream()
                .filter(worker -> worker instanceof TsiCvimPacketWorker).map(worker -> (TsiCvimPacketWorker) worker)
                .collect(Collectors.toList());
        for (TsiCvimPacketWorker worker : packetWorkers) {
            if ( worker.getDATA_QUEUE().remainingCapacity() <= remainingCapacity ) {
                log.info("{}({}), Total/Size/Remain: {}/{}/{}, Average: {}", "PacketWorker", worker.getIdx(),
                        worker.getQSize(),
                        worker.getDATA_QUEUE().size(),
                        worker.getDATA_QUEUE().remainingCapacity(),
                        TimeUtils.elapsedTimeStr(worker.getAvgTime()));
                isTail = true;
            }
        }

        List<AbstractTsiCvimWorker> dbmsWorkerList = dbmsProcess.getWorkerList();
        remainingCapacity = ( isAlert ) ? dbmsProcess.getQSize() : 100;
        if ( isAlert ) {
            log.info("-----    Dbms Worker: {} EA, QSize: {} EA.", dbmsWorkerList.size(), dbmsProcess.getQSize());
        }
        // Same filtering for DBMS workers, against the DBMS pool's own threshold.
        List<TsiCvimDbmsWorker> dbmsWorkers = dbmsWorkerList.stream()
                .filter(worker -> worker instanceof TsiCvimDbmsWorker).map(worker -> (TsiCvimDbmsWorker) worker)
                .collect(Collectors.toList());
        for (TsiCvimDbmsWorker worker : dbmsWorkers) {
            if ( worker.getDATA_QUEUE().remainingCapacity() <= remainingCapacity ) {
                log.info("{}({}), Total/Size/Remain: {}/{}/{}, Average: {}", "DbmsWorker", worker.getIdx(),
                        worker.getQSize(),
                        worker.getDATA_QUEUE().size(),
                        worker.getDATA_QUEUE().remainingCapacity(),
                        TimeUtils.elapsedTimeStr(worker.getAvgTime()));
                isTail = true;
            }
        }
        // The logging pool is inspected only when it is enabled; if it is disabled, that fact is
        // reported in alert mode only.
        if (loggingProcess.isEnabled()) {
            List<AbstractTsiCvimWorker> loggingWorkerList = loggingProcess.getWorkerList();
            remainingCapacity = ( isAlert ) ? loggingProcess.getQSize() : 100;
            if ( isAlert ) {
                log.info("----- Logging Worker: {} EA, QSize: {} EA.", loggingWorkerList.size(), loggingProcess.getQSize());
            }
            List<TsiCvimLoggingWorker> loggingWorkers = loggingWorkerList.stream()
                    .filter(worker -> worker instanceof TsiCvimLoggingWorker).map(worker -> (TsiCvimLoggingWorker) worker)
                    .collect(Collectors.toList());
            for (TsiCvimLoggingWorker worker : loggingWorkers) {
                if ( worker.getDATA_QUEUE().remainingCapacity() <= remainingCapacity ) {
                    log.info("{}({}), Total/Size/Remain: {}/{}/{}, Average: {}", "LoggingWorker", worker.getIdx(),
                            worker.getQSize(),
                            worker.getDATA_QUEUE().size(),
                            worker.getDATA_QUEUE().remainingCapacity(),
                            TimeUtils.elapsedTimeStr(worker.getAvgTime()));
                    isTail = true;
                }
            }
        }
        else {
            if( isAlert) {
                log.info("{}"," Logging Worker is disabled (useLoggingThread=false).");
            }
        }

        if (isTail) {
            log.info("{}", head);
        }
        MDC.clear();
    }


    public TsiReportManager(TsiNodeManager nodeManager,
                            TsiCvimDbmsProcess dbmsProcess,
                            TsiCvimLoggingProcess loggingProcess,
                            TsiCvimPacketProcess packetProcess) {
        this.nodeManager = nodeManager;
        this.dbmsProcess = dbmsProcess;
        this.loggingProcess = loggingProcess;
        this.packetProcess = packetProcess;
    }

}
