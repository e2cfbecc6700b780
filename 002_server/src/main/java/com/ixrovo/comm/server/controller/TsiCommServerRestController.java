/*
 * Serves plain-text diagnostic reports over HTTP GET. Each report starts with a shared banner
 * built from the application and server config. The node reports sort the node manager's map by
 * node id, optionally cut it into a page, and print one fixed-width row per node, followed by
 * totals from the alarm and session managers. The three worker reports follow one pattern: reset
 * each worker's job counter, count connected nodes by their queue index for that stage, then print
 * per-worker queue depth and timing. The alarm report combines nodes picked from the node map with
 * the sets kept by the alarm manager.
 */
package com.ixrovo.comm.server.controller;

import com.ixrovo.comm.server.config.ApplicationConfig;
import com.ixrovo.comm.server.config.TraceConfig;
import com.ixrovo.comm.server.config.TsiCvimServerConfig;
import com.ixrovo.comm.server.process.AbstractTsiCvimWorker;
import com.ixrovo.comm.server.process.dbms.TsiCvimDbmsProcess;
import com.ixrovo.comm.server.process.dbms.TsiCvimDbmsWorker;
import com.ixrovo.comm.server.process.logging.TsiCvimLoggingProcess;
import com.ixrovo.comm.server.process.logging.TsiCvimLoggingWorker;
import com.ixrovo.comm.server.process.packet.TsiCvimPacketProcess;
import com.ixrovo.comm.server.process.packet.TsiCvimPacketWorker;
import com.ixrovo.comm.server.repository.TsiAlarmManager;
import com.ixrovo.comm.server.repository.TsiNodeManager;
import com.ixrovo.comm.server.repository.TsiSessionManager;
import com.ixrovo.comm.server.vo.TsiNodeVo;
import com.ixrovo.comm.server.xnet.NettyUtils;
import com.ixrovo.common.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Status endpoints that render fixed-width text reports of nodes, worker queues and alarms. The
 * worker reports also rewrite each worker's job count whenever they are requested, one request at
 * a time.
 */
@RestController
@RequestMapping("")
public class TsiCommServerRestController {

    /**
     * Injected collaborators, assigned once in the constructor. The two configs supply the banner
     * values. The node, session and alarm managers supply the report data, and the three process
     * beans supply worker lists and queue sizes.
     */
    private final ApplicationConfig config;
    private final TsiCvimServerConfig serverConfig;
    private final TraceConfig traceConfig;
    private final TsiNodeManager nodeManager;
    private final TsiSessionManager sessionManager;
    private final TsiAlarmManager alarmManager;
    private final TsiCvimPacketProcess packetProcess;
    private final TsiCvimLoggingProcess loggingProcess;
    private final TsiCvimDbmsProcess dbmsProcess;

    /**
     * The platform line separator ends every report line, so output lines end in CRLF on Windows
     * and LF elsewhere.
     */
    private final String sep = System.lineSeparator();
    /**
     * Rule line printed between the banner, the column headers, the rows and the totals of every
     * report.
     */
    private final String heading = "--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------";

    /**
     * 공통 헤더 정보를 생성한다.
     */
    private StringBuilder getCommonHead() {
        // Returns the builder rather than a string, so each endpoint keeps appending its own
        // report to the same buffer after the banner.
        StringBuilder sb = new StringBuilder();
        sb.append(heading).append(sep);
        sb.append(" UTIC TSI Wireless Communication Server").append(sep);
        // The process id and boot time come from the application config, and the server id and
        // listening port from the server config. The last value is the moment this report is
        // built.
        sb.append(String.format(" Process Id: %s, Server Id: %d, Binding: %d, %s, %s",
            config.getProcessId(), serverConfig.getServerId(), serverConfig.getBindingPort(),
            config.getBootingTime(), TimeUtils.now())).append(sep);

        // 워커 설정 표시
        if (loggingProcess.isEnabled()) {
            // The logging worker count appears only when the logging process reports itself
            // enabled, which matches the short-circuit in the logging report.
            sb.append(String.format(" Workers(Packet/Logging/Dbms): %d/%d/%d",
                serverConfig.getPacketWorkers(), serverConfig.getLoggingWorkers(), serverConfig.getDbmsWorkers())).append(sep);
        } else {
            sb.append(String.format(" Workers(Packet/Dbms): %d/%d",
                serverConfig.getPacketWorkers(), serverConfig.getDbmsWorkers())).append(sep);
        }

        sb.append(heading).append(sep);
        return sb;
    }

    /**
     * 현재 설치된 노드들에 대한 전체 정보를 표시 한다.
     */
    @GetMapping(value = "/info", produces = "application/json; charset=utf8")
    public String info() {
        // Passing the full node count as the page size makes page 0 cover every node, and the true
        // flag suppresses the page-number line. With an empty map the size is 0, and the unused
        // page count computes as (int) ceil(NaN), which is 0.
        int nodeCount = this.nodeManager.getTsiNodeVoMap().size();
        return infoNode(0, nodeCount, true);
    }

    /**
     * Page 단위로 노드 정보를 표시한다.
     *
     * @param page 페이지 번호 (0부터 시작, 기본값: 0)
     * @param size 페이지당 표시할 노드 수 (기본값: 100)
     */
    @GetMapping(value = "/info-page", produces = "application/json; charset=utf8")
    public String info(
        @RequestParam(value = "page", defaultValue = "0") int page,
        @RequestParam(value = "size", defaultValue = "100") int size) {
        // page is zero-based. A negative page makes Stream.skip throw IllegalArgumentException.
        // Size 0 with at least one node gives an empty page, and totalPages becomes
        // Integer.MAX_VALUE because casting positive infinity to int clamps.
        return infoNode(page, size, false);
    }

    /**
     * Sorts a snapshot of the node map by node id, slices out one page, formats a row per node,
     * then appends totals. The all flag only decides whether the page-number line is printed.
     */
    private String infoNode(int page, int size, boolean all) {
        StringBuilder sb = getCommonHead();
        // This count is read separately from the sorted list below. The header and total lines use
        // this count, while paging uses the list size, so the two come from different reads of the
        // map.
        int nodeCount = this.nodeManager.getTsiNodeVoMap().size();

        // 현재 접속된 세션에 대한 정보를 표시한다.
        List<TsiNodeVo> allNodes = nodeManager.getTsiNodeVoMap().values().stream()
            .sorted(Comparator.comparing(TsiNodeVo::getNodeId))
            .collect(Collectors.toList());

        int totalNodes = allNodes.size();
        // Example: 250 nodes with size 100 gives ceil(2.5) = 3 pages. Page 2 then skips 200 nodes,
        // keeps the last 50 and numbers them from 201.
        int totalPages = (int) Math.ceil((double) totalNodes / size);

        // 페이지 정보 표시
        if(!all) {
            // The page is shown one-based, so request page 0 prints as Page 1.
            sb.append(String.format(" Report Node Sessions: %d Nodes. (Page %d / %d)", totalNodes, page + 1, totalPages)).append(sep);
        }
        sb.append(String.format(" Report Node Sessions: %d Nodes. A-INTCA(AddNode-Install/SendNode/SendTest/SendCvim)", nodeCount)).append(sep);

        // 페이징 적용
        List<TsiNodeVo> pagedNodes = allNodes.stream()
            .skip((long) page * size)
            .limit(size)
            .collect(Collectors.toList());

        // Sequence numbers continue across pages instead of restarting at 1, so a row's SEQ is its
        // position in the full sorted list.
        int seqStart = page * size + 1;
        // These three counters cover only the nodes on the current page. The total line prints
        // them next to the count of all nodes.
        int registered = 0;
        int unknown = 0;
        int connected = 0;

        // A new formatter is made per call because SimpleDateFormat is not thread-safe and this
        // method is not synchronized. The fixed GMT+9 zone makes the printed times independent of
        // the host's zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+9"));

        // 노드별 세션 정보를 표시한다.
        sb.append(String.format("   SEQ[U] %10s %4s %7s %19s %19s %9s %6s %19s  IP Address       Signal AvgTm(us)  Dropped/Overlapping Queue(P/L/D)",
            "Node ID", "A-INTC", "Connect", "Connect Time", "Disconnect Time", "Connected", "Closed", "Last-Recv-Time")).append(sep);
        sb.append(heading).append(sep);

        for (TsiNodeVo node : pagedNodes) {
            // A-INTC 플래그 (AddNode-Install/SendNode/SendTest/SendCvim)
            String check = node.isAddNodeEnabled() ? "Y-" : "N-";
            // Builds a six-character flag string such as Y-YNYY: the add-node flag, a dash, then
            // installed, send-node, send-test and send-cvim in that order. It is wider than the
            // %4s column, which only sets a minimum width.
            check += node.isInstalled() ? "Y" : "N";
            check += node.isSendNode() ? "Y" : "N";
            check += node.isSendTest() ? "Y" : "N";
            check += node.isSendCvim() ? "Y" : "N";

            // Three blanks keep the SEQ column aligned for registered nodes; unregistered ones get
            // *** in the [U] slot.
            String unknownNode = "   ";
            if (node.isRegistered()) {
                registered++;
            } else {
                unknown++;
                unknownNode = "***";
            }

            // 평균 신호 처리 시간 계산 (마이크로초 단위)
            long avgTime = node.getSigCount() == 0 ? 0 : node.getAverageProcessingTimeMicros();

            String connect, info;
            // A connected node shows the address read from its live channel. A disconnected node
            // falls back to the stored IP, and its average time is forced to 0.
            if (node.isConnect()) {
                connected++;
                connect = "Y";
                info = NettyUtils.getRemoteIpAddress(node.getChannel());
            } else {
                connect = "N";
                info = node.getIpAddr();
                avgTime = 0; // 연결이 없을 때는 처리 시간 없음
            }

            // Each timestamp is treated as epoch milliseconds, so a value of 0 prints as
            // 1970-01-01 09:00:00 under the GMT+9 formatter.
            String connectTm = sdf.format(new Date(node.getConnectTm()));
            String disconnectTm = sdf.format(new Date(node.getDisconnectTm()));
            String lastCommTm = sdf.format(new Date(node.getLastCommTm()));

            // %-15.15s pads and cuts the address to exactly 15 characters. Dropped/overlapping
            // counts are joined first so they fill one left-aligned 19-wide column. The last three
            // values are the node's packet, logging and dbms queue indexes.
            sb.append(
                String.format(" %5d%3s %10s %4s %7s %19s %19s %9d %6d %19s  %-15.15s  %6d %9d  %-19s %d/%d/%d",
                    seqStart++,
                    unknownNode,
                    node.getKey(),
                    check,
                    connect,
                    connectTm,
                    disconnectTm,
                    node.getConnectCount().get(),
                    node.getDisconnectCount().get(),
                    lastCommTm,
                    info,
                    node.getSigCount(),
                    avgTime,
                    String.format("%d/%d", node.getDroppedPacketCount(), node.getOverlappingPacketCount()),
                    node.getPktQIdx(), node.getLogQIdx(), node.getDbmsQIdx())
            ).append(sep);
        }

        sb.append(heading).append(sep);
        // Example: on a 100-node page of a 250-node system this reads Total Nodes: 250, while
        // Registered plus Unknown adds up to 100.
        sb.append(String.format(" Total Nodes: %d EA, Registered: %d EA, Unknown: %d EA, Connected: %d EA", nodeCount, registered, unknown, connected)).append(sep);
        sb.append(String.format(" Unknown Nodes: %d EA, Unknown Node Buffers: %d EA, Unknown Ip Address: %d EA, Duplication Connect: %d EA",
            alarmManager.getUnknownNodeCount(), alarmManager.getUnknownNodeBufCount(),
            alarmManager.getUnknownIpAddrCount(), alarmManager.getDupConnectCount())).append(sep);
        // The Connected count above is limited to the page and based on each node's own flag, so
        // it is not directly comparable with these session-manager counts.
        sb.append(String.format(" Channel: %d EA, Session: %d EA", sessionManager.getChannelCount(), sessionManager.getCount())).append(sep);
        // The node ids and IPs currently chosen for trace dumping, printed with their collection
        // toString.
        sb.append(String.format(" TRACE DUMP: %s", traceConfig.getCurrentDumpNodeIds().toString())).append(sep);
        sb.append(String.format(" TRACE TCP DUMP: %s", traceConfig.getCurrentTcpDumpIps().toString())).append(sep);
        sb.append(heading).append(sep);
        return sb.toString();
    }

    /**
     * Packet Process Worker를 정보를 표시한다.
     */
    @GetMapping(value = "/info/packet", produces = "application/json; charset=utf8")
    public synchronized String infoPacket() {
        // The three worker reports are synchronized on the controller instance, so no two of them
        // reset and recount job fields at the same time. info and infoAlarm do not take this lock.
        StringBuilder sb = getCommonHead();
        sb.append(" Packet Worker Queue Information.").append(sep);
        
        // Only entries that are TsiCvimPacketWorker instances are reset, counted and printed. The
        // worker count in the header uses the unfiltered list size.
        List<AbstractTsiCvimWorker> processWorkerList = packetProcess.getWorkerList();
        int jobs = 0;

        // TsiCvimPacketWorker 타입으로 캐스팅
        List<TsiCvimPacketWorker> packetWorkers = processWorkerList.stream()
            .filter(worker -> worker instanceof TsiCvimPacketWorker)
            .map(worker -> (TsiCvimPacketWorker) worker)
            .collect(Collectors.toList());

        // 먼저 기존 작업 수 초기화
        for(TsiCvimPacketWorker worker : packetWorkers) {
            // Counts are reset first because the loop below only increments them. Without the
            // reset, each request would add onto the previous totals.
            worker.setJobs(0);
        }

        // node - worker 배치 계산
        for (Map.Entry<Long, TsiNodeVo> entry : this.nodeManager.getTsiNodeVoMap().entrySet()) {
            TsiNodeVo node = entry.getValue();
            if (node.isConnect()) {
                // Every connected node counts toward the total, even when its index falls outside
                // the worker list and no worker is credited. Example: three connected nodes with
                // indexes 0, 0 and 5 and two workers give Worker(1) 2 jobs, Worker(2) 0 jobs and
                // Total Jobs 3.
                jobs++;
                // Packet 큐 인덱스 사용
                int pktIdx = node.getPktQIdx();
                if(pktIdx >= 0 && pktIdx < packetWorkers.size()) {
                    packetWorkers.get(pktIdx).setJobs(packetWorkers.get(pktIdx).getJobs() + 1);
                }
            }
        }

        // QSize here is the queue size reported by the process as a whole, separate from the
        // per-worker Total column.
        sb.append(String.format(" Packet Worker: %d EA, QSize: %d EA.",
            processWorkerList.size(), packetProcess.getQSize())).append(sep);
        sb.append(heading).append(sep);
        sb.append(" Worker-----   Jobs  Total  Used Remain  Process Average Time     Process Count").append(sep);
        sb.append(heading).append(sep);

        int ii = 1;
        for (TsiCvimPacketWorker worker : packetWorkers) {
            // Columns: the display number from 1, the counted jobs, the worker's queue size, the
            // entries now in DATA_QUEUE and its remaining capacity, the average time formatted by
            // TimeUtils, and the processed count.
            sb.append(String.format(" Worker(%3d)  %5d  %5d %5d  %5d  %s  %d",
                ii++, worker.getJobs(),
                worker.getQSize(),
                worker.getDATA_QUEUE().size(),
                worker.getDATA_QUEUE().remainingCapacity(),
                TimeUtils.elapsedTimeStr2(worker.getAvgTime()),
                worker.getProcessedCount())).append(sep);
        }

        sb.append(heading).append(sep);
        sb.append(String.format(" Total Jobs: %d EA.", jobs)).append(sep);
        sb.append(heading).append(sep);

        return sb.toString();
    }

    /**
     * Logging Process Worker를 정보를 표시한다.
     */
    @GetMapping(value = "/info/logging", produces = "application/json; charset=utf8")
    public synchronized String infoLogging() {
        StringBuilder sb = getCommonHead();
        sb.append(" Logging Worker Queue Information.").append(sep);

        // When logging is disabled the report stops here, so the logging workers' job counts keep
        // whatever values the last enabled request left.
        if (!loggingProcess.isEnabled()) {
            sb.append(heading).append(sep);
            sb.append(" Logging Worker is disabled (useLoggingThread=false).").append(sep);
            sb.append(heading).append(sep);
            return sb.toString();
        }

        List<AbstractTsiCvimWorker> loggingWorkerList = loggingProcess.getWorkerList();
        int jobs = 0;

        // TsiCvimLoggingWorker 타입으로 캐스팅
        List<TsiCvimLoggingWorker> loggingWorkers = loggingWorkerList.stream()
            .filter(worker -> worker instanceof TsiCvimLoggingWorker)
            .map(worker -> (TsiCvimLoggingWorker) worker)
            .collect(Collectors.toList());

        // 기존 작업 수 초기화
        for(AbstractTsiCvimWorker worker : loggingWorkerList) {
            // The reset walks the full worker list, while jobs below are credited only through the
            // filtered list.
            worker.setJobs(0);
        }

        // node - worker 배치 계산
        for (Map.Entry<Long, TsiNodeVo> entry : this.nodeManager.getTsiNodeVoMap().entrySet()) {
            TsiNodeVo node = entry.getValue();
            if (node.isConnect()) {
                jobs++;
                // Logging 큐 인덱스 사용
                int logIdx = node.getLogQIdx();
                // The index is checked against the filtered list, which is the same list printed
                // below.
                if(logIdx >= 0 && logIdx < loggingWorkers.size()) {
                    loggingWorkers.get(logIdx).setJobs(loggingWorkers.get(logIdx).getJobs() + 1);
                }
            }
        }

        sb.append(String.format(" Logging Worker: %d EA, QSize: %d EA.",
            loggingWorkerList.size(), loggingProcess.getQSize())).append(sep);
        sb.append(heading).append(sep);
        sb.append(" Worker-----   Jobs  Total  Used Remain  Process Average Time     Process Count").append(sep);
        sb.append(heading).append(sep);

        int ii = 1;
        for (TsiCvimLoggingWorker worker : loggingWorkers) {
            sb.append(String.format(" Worker(%3d)  %5d  %5d %5d  %5d  %s  %d",
                ii++, worker.getJobs(),
                worker.getQSize(),
                worker.getDATA_QUEUE().size(),
                worker.getDATA_QUEUE().remainingCapacity(),
                TimeUtils.elapsedTimeStr2(worker.getAvgTime()),
                worker.getProcessedCount())).append(sep);
        }

        sb.append(heading).append(sep);
        sb.append(String.format(" Total Jobs: %d EA.", jobs)).append(sep);
        sb.append(heading).append(sep);

        return sb.toString();
    }

    /**
     * Dbms Process Worker를 정보를 표시한다.
     */
    @GetMapping(value = "/info/dbms", produces = "application/json; charset=utf8")
    public synchronized String infoDbms() {
        StringBuilder sb = getCommonHead();
        sb.append(" Dbms Worker Queue Information.").append(sep);
        
        List<AbstractTsiCvimWorker> dbmsWorkerList = dbmsProcess.getWorkerList();
        int jobs = 0;

        // TsiCvimDbmsWorker 타입으로 캐스팅
        List<TsiCvimDbmsWorker> dbmsWorkers = dbmsWorkerList.stream()
            .filter(worker -> worker instanceof TsiCvimDbmsWorker)
            .map(worker -> (TsiCvimDbmsWorker) worker)
            .collect(Collectors.toList());

        // 기존 작업 수 초기화
        for(AbstractTsiCvimWorker worker : dbmsWorkerList) {
            // As in the logging report, every worker in the raw list is reset.
            worker.setJobs(0);
        }

        // node - worker 배치 계산
        for (Map.Entry<Long, TsiNodeVo> entry : this.nodeManager.getTsiNodeVoMap().entrySet()) {
            TsiNodeVo node = entry.getValue();
            if (node.isConnect()) {
                jobs++;
                // Dbms 큐 인덱스 사용
                int dbmsIdx = node.getDbmsQIdx();
                // Here the index is checked and credited against the unfiltered worker list, while
                // the rows below print only the TsiCvimDbmsWorker entries.
                if(dbmsIdx >= 0 && dbmsIdx < dbmsWorkerList.size()) {
                    dbmsWorkerList.get(dbmsIdx).setJobs(dbmsWorkerList.get(dbmsIdx).getJobs() + 1);
                }
            }
        }

        sb.append(String.format(" Dbms Worker: %d EA, QSize: %d EA.",
            dbmsWorkerList.size(), dbmsProcess.getQSize())).append(sep);
        sb.append(heading).append(sep);
        sb.append(" Worker-----   Jobs  Total  Used Remain  Process Average Time     Process Count").append(sep);
        sb.append(heading).append(sep);

        int ii = 1;
        for (TsiCvimDbmsWorker worker : dbmsWorkers) {
            sb.append(String.format(" Worker(%3d)  %5d  %5d %5d  %5d  %s  %d",
                ii++, worker.getJobs(),
                worker.getQSize(),
                worker.getDATA_QUEUE().size(),
                worker.getDATA_QUEUE().remainingCapacity(),
                TimeUtils.elapsedTimeStr2(worker.getAvgTime()),
                worker.getProcessedCount())).append(sep);
        }

        sb.append(heading).append(sep);
        sb.append(String.format(" Total Jobs: %d EA.", jobs)).append(sep);
        sb.append(heading).append(sep);

        return sb.toString();
    }

    /**
     * Unknown Node Information를 정보를 표시한다.
     */
    @GetMapping(value = "/info/alarm", produces = "application/json; charset=utf8")
    public String infoAlarm() {
        // Builds six sections, each numbered from 1 by resetting ii: unregistered nodes,
        // node-id-zero addresses, duplicate connects, connected nodes with zero signal count, CRC
        // errors and packet errors.
        StringBuilder sb = getCommonHead();

        sb.append(heading).append(sep).append(sep);
        sb.append("***Un Registered Node Information.").append(sep);
        sb.append(heading).append(sep);
        sb.append("   SEQ Node ID     Remote-Address").append(sep);
        sb.append(heading).append(sep);

        int ii = 1;

        // Walks the map in its own iteration order, unlike the sorted node report, and prints the
        // key and stored IP of each node not marked registered.
        for (Map.Entry<Long, TsiNodeVo> entry : this.nodeManager.getTsiNodeVoMap().entrySet()) {
            TsiNodeVo tsiNodeVo = entry.getValue();
            if (!tsiNodeVo.isRegistered()) {
                sb.append(String.format(" %5d %10s  %s", ii++, tsiNodeVo.getKey(), tsiNodeVo.getIpAddr())).append(sep);
            }
        }
        sb.append(heading).append(sep).append(sep);

        ii = 1;
        sb.append("**Node Id Zero Information.").append(sep);
        sb.append(heading).append(sep);
        sb.append("   SEQ Remote-Address").append(sep);
        sb.append(heading).append(sep);

        // These rows come from the alarm manager's set, not the node map, and are printed as
        // stored strings under the Remote-Address header.
        for (String ipAddr : this.alarmManager.getUNKNOWN_NODE_BUF_SET()) {
            sb.append(String.format(" %5d %s", ii++, ipAddr)).append(sep);
        }
        sb.append(heading).append(sep).append(sep);

        ii = 1;
        sb.append("*Duplicated Connect Node Information.").append(sep);
        sb.append(heading).append(sep);
        sb.append("   SEQ Information").append(sep);
        sb.append(heading).append(sep);

        for (String info : this.alarmManager.getDUP_CONNECT_INFO_SET()) {
            sb.append(String.format(" %5d %s", ii++, info)).append(sep);
        }
        sb.append(heading).append(sep).append(sep);

        ii = 1;
        sb.append("*Signal Phase count zero Node Information.").append(sep);
        sb.append(heading).append(sep);
        sb.append("   SEQ Information").append(sep);
        sb.append(heading).append(sep);

        for (Map.Entry<Long, TsiNodeVo> entry : this.nodeManager.getTsiNodeVoMap().entrySet()) {
            TsiNodeVo tsiNodeVo = entry.getValue();
            // Only connected nodes are checked, so a disconnected node with no signals is not
            // listed here. The node id is printed rather than the key.
            if (tsiNodeVo.isConnect() && tsiNodeVo.getSigCount() == 0) {
                sb.append(String.format(" %5d %d", ii++, tsiNodeVo.getNodeId())).append(sep);
            }
        }
        sb.append(heading).append(sep).append(sep);

        ii = 1;
        sb.append("*CRC Error Node Information.").append(sep);
        sb.append(heading).append(sep);
        sb.append("   SEQ Information").append(sep);
        sb.append(heading).append(sep);

        for (String info : this.alarmManager.getCRC_ERROR_INFO_SET()) {
            sb.append(String.format(" %5d %s", ii++, info)).append(sep);
        }
        sb.append(heading).append(sep).append(sep);

        ii = 1;
        sb.append("*PACKET Error Node Information.").append(sep);
        sb.append(heading).append(sep);
        sb.append("   SEQ Information").append(sep);
        sb.append(heading).append(sep);

        for (String info : this.alarmManager.getPACKET_ERROR_INFO_SET()) {
            sb.append(String.format(" %5d %s", ii++, info)).append(sep);
        }
        sb.append(heading).append(sep);

        return sb.toString();
    }

    // Constructor
    public TsiCommServerRestController(ApplicationConfig config,
                                       TsiCvimServerConfig serverConfig,
                                       TraceConfig traceConfig,
                                       TsiNodeManager nodeManager, TsiSessionManager sessionManager,
                                       TsiAlarmManager alarmManager,
                                       TsiCvimPacketProcess packetProcess,
                                       TsiCvimLoggingProcess loggingProcess,
                                       TsiCvimDbmsProcess dbmsProcess) {
        // This is the only constructor, so Spring uses it to inject all nine dependencies; the
        // arguments are stored without null checks.
        this.config = config;
        this.serverConfig = serverConfig;
        this.traceConfig = traceConfig;
        this.nodeManager = nodeManager;
        this.sessionManager = sessionManager;
        this.alarmManager = alarmManager;
        this.packetProcess = packetProcess;
        this.loggingProcess = loggingProcess;
        this.dbmsProcess = dbmsProcess;
    }

}
