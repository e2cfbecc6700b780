package com.ixrovo.comm.server.config;

import com.ixrovo.comm.server.repository.TsiNodeManager;
import com.ixrovo.comm.server.repository.TsiSessionManager;
import com.ixrovo.comm.server.tcp.handler.MdcLoggingHandler;
import com.ixrovo.comm.server.vo.TsiNodeVo;
import com.ixrovo.common.utils.StringUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.logging.LogLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;

/**
 * Reads trace switches from conf/tsi-comm-server-trace.cfg under the working directory, sets
 * per-node dump flags and adds or removes the channel dump handler.
 */
@Getter
@Setter
@ToString
@Component
@RequiredArgsConstructor
public class TraceConfig {

    private static final Logger log = LoggerFactory.getLogger(TraceConfig.class);

    private final TsiNodeManager nodeManager;

    /**
     * Last applied sets; loadTraceInfo diffs the file against them, so each is replaced only after
     * its enable and disable pass.
     */
    private Set<Long> currentDumpNodeIds = new HashSet<>();
    private Set<String> currentTcpDumpIps = new HashSet<>();
    private boolean queueReport = false;
    private boolean sessionReport = false;
    private boolean nodeLogging = false;

    @PostConstruct
    void init() {
        loadTraceInfo();
    }

    /**
     * A missing or unreadable file yields empty Properties, so a reload then turns every dump flag
     * and report off.
     */
    private Properties getProperties() {
        final String FILE_NAME = System.getProperty("user.dir")
                + File.separator + "conf"
                + File.separator + "tsi-comm-server"
                + "-trace.cfg";

        Properties props = new Properties();
        // properties 로드
        try (FileInputStream in = new FileInputStream(FILE_NAME)) {
            props.load(in);
        }
        catch(FileNotFoundException fe) {
            // ignore exception
        }
        catch(Exception e) {
            // ignore exception
        }

        return props;
    }

    /**
     * Unparseable entries, blank ones included, become -1 and are dropped by the id > 0 filter.
     */
    private long getNodeId(String nodeId) {
        try {
            return Long.parseLong(nodeId.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Load trace information from configuration file
     * Identifies changes and removes duplicate operations
     */
    public void loadTraceInfo() {
        try {
            // 설정 파일에서 속성 로드
            Properties props = getProperties();

            // 1. 기존 dump 노드 상태 업데이트
            // 새로운 DUMP 노드 IDs 추출
            Set<Long> newDumpNodeIds = StringUtils.splitToStream(props.getProperty("DUMP", ""), ",")
                    .map(this::getNodeId)
                    .filter(id -> id > 0)
                    .collect(Collectors.toSet());

            // 1. dump 변경 필요한 노드만 처리
            // 기존 dump 노드 중 새로운 목록에 없는 것은 dump 비활성화
            Set<Long> nodesToDisableDump = new HashSet<>(currentDumpNodeIds);
            // Only differences are applied: with current {1, 2} and new {2, 3}, node 1 is
            // disabled, node 3 enabled and node 2 left alone.
            nodesToDisableDump.removeAll(newDumpNodeIds);
            nodesToDisableDump.forEach(nodeId -> updateDumpStatus(nodeId, false));

            // 새로운 목록에만 있는 노드는 dump 활성화
            Set<Long> nodesToEnableDump = new HashSet<>(newDumpNodeIds);
            nodesToEnableDump.removeAll(currentDumpNodeIds);
            nodesToEnableDump.forEach(nodeId -> updateDumpStatus(nodeId, true));

            // 현재 설정 업데이트
            currentDumpNodeIds = newDumpNodeIds;

            // 2. 기존 TCP-dump IP 상태 업데이트
            Set<String> newTcpDumpIps = StringUtils.splitToStream(props.getProperty("TCP-DUMP", ""), ",")
                    .collect(Collectors.toSet());

            // 기존 TCP-dump ip 중 새로운 목록에 없는 것은 tcp-dump 비활성화
            Set<String> ipsToDisableTcpDump = new HashSet<>(currentTcpDumpIps);
            // Same diff as for DUMP, keyed by IP string; matching nodes also get the channel
            // handler changed.
            ipsToDisableTcpDump.removeAll(newTcpDumpIps);
            ipsToDisableTcpDump.forEach(ip -> updateTcpDumpStatus(ip, false));

            // 새 목록에만 있는 IP는 tcp-dump 활성화
            Set<String> ipsToEnableTcpDump = new HashSet<>(newTcpDumpIps);
            ipsToEnableTcpDump.removeAll(currentTcpDumpIps);
            ipsToEnableTcpDump.forEach(ip -> updateTcpDumpStatus(ip, true));

            // 현재 tcp-dump IP 설정 업데이트
            currentTcpDumpIps = newTcpDumpIps;

            // 3. 세션 및 큐 리포트 설정 업데이트
            sessionReport = props.getProperty("session-report", "false").trim().equalsIgnoreCase("true");
            // Each flag is true only for a case-insensitive "true"; any other value or a missing
            // key turns it off.
            queueReport = props.getProperty("queue-report", "false").trim().equalsIgnoreCase("true");
            nodeLogging = props.getProperty("node-logging", "false").trim().equalsIgnoreCase("true");
        } catch (Exception e) {
            MDC.put("filename", "config");
            // A failure part way through leaves earlier steps applied and later settings at their
            // previous values.
            log.error("loadTraceInfo: Exception: {}", e.getMessage());
            MDC.clear();
        }
    }

    /**
     * IP 주소 기반으로 TCP 덤프 상태 업데이트
     */
    private void updateTcpDumpStatus(String ipAddr, boolean shouldTcpDump) {
        TsiNodeVo nodeVo = this.nodeManager.getIpAddr(ipAddr);
        if (nodeVo == null) return;

        // 상태가 변경된 경우에만 처리
        if (nodeVo.isTcpDump() != shouldTcpDump) {
            MDC.put("filename", "config");
            log.info("TCP dump status changed for node {}: {} -> {}",
                    nodeVo.getNodeId(), nodeVo.isTcpDump(), shouldTcpDump);
            MDC.clear();
            nodeVo.setTcpDump(shouldTcpDump);

            // 노드 설정 업데이트
            updateTcpDumpForChannel(nodeVo, shouldTcpDump);
        }
    }

    /**
     * 노드 ID 기반으로 덤프 상태 업데이트
     */
    private void updateDumpStatus(long nodeId, boolean shouldDump) {
        // Plain dump only flips the node flag; no channel work is done.
        TsiNodeVo nodeVo = this.nodeManager.get(nodeId);
        if (nodeVo == null) return;

        // 상태가 변경된 경우에만 처리
        if (nodeVo.isDump() != shouldDump) {
            MDC.put("filename", "config");
            log.info("Dump status changed for node {}: {} -> {}",
                    nodeId, nodeVo.isDump(), shouldDump);
            MDC.clear();

            nodeVo.setDump(shouldDump);
        }
    }

    /**
     * 채널에 대한 TCP 덤프 설정 업데이트 (추가/제거)
     */
    private void updateTcpDumpForChannel(TsiNodeVo nodeVo, boolean addHandler) {
        Channel channel = nodeVo.getChannel();
        // With no active channel only the flag changes; the handler is not touched.
        if (channel == null || !channel.isActive()) return;

        try {
            // 채널의 이벤트 루프 스레드에서 실행하여 동시성 문제 방지
            channel.eventLoop().execute(() -> {
                ChannelPipeline pipeline = channel.pipeline();
                // Checked inside the task because the pipeline may change between submitting and
                // running it.
                boolean hasHandler = pipeline.get(TsiSessionManager.MDC_LOGGING_HANDLER_NAME) != null;

                // 필요한 작업만 수행 (이미 원하는 상태와 일치하면 아무것도 하지 않음)
                if (addHandler && !hasHandler) {
                    // 핸들러 추가 작업
                    MDC.put("filename", "config");
                    log.info("Adding TCP dump handler to channel for center: {}, {}",
                            nodeVo.getNodeId(), nodeVo.getIpAddr());
                    MDC.clear();

                    // At the head of the pipeline the logger sees inbound data before any decoding
                    // and outbound data after encoding.
                    pipeline.addFirst(TsiSessionManager.MDC_LOGGING_HANDLER_NAME, new MdcLoggingHandler(LogLevel.INFO));
                }
                else if (!addHandler && hasHandler) {
                    // 핸들러 제거 작업
                    MDC.put("filename", "config");
                    log.info("Removing TCP dump handler from channel for center: {}, {}",
                            nodeVo.getNodeId(), nodeVo.getIpAddr());
                    MDC.clear();

                    pipeline.remove(TsiSessionManager.MDC_LOGGING_HANDLER_NAME);
                }
                // 그 외의 경우는 이미 원하는 상태와 일치하므로 아무 작업도 하지 않음
            });
        } catch (Exception e) {
            // execute can reject the task when the event loop is shutting down; the node flag
            // stays changed.
            MDC.put("filename", "config");
            log.error("updateTcpDumpForChannel Exception: {}", e.getMessage());
            MDC.clear();
        }
    }

    /**
     * Load trace information from configuration file
     * Checks every node and applies only changed states
     */
    public void loadTraceInfoForAllNodes() {
        // Unlike loadTraceInfo, this compares every known node with the file, so it also corrects
        // flags set elsewhere; it does not update currentDumpNodeIds or currentTcpDumpIps.
        try {
            // 설정 파일에서 속성 로드
            Properties props = getProperties();

            // 1. 새로 설정된 DUMP 노드 IDs 추출
            Set<Long> dumpNodeIds = StringUtils.splitToStream(props.getProperty("DUMP", ""), ",")
                    .map(this::getNodeId)
                    .filter(id -> id > 0)
                    .collect(Collectors.toSet());

            // 새로 설정된 TCP-DUMP IPs 추출
            Set<String> tcpDumpIps = StringUtils.splitToStream(props.getProperty("TCP-DUMP", ""), ",")
                    .collect(Collectors.toSet());

            // 전체 노드 순회
            for(TsiNodeVo nodeVo : this.nodeManager.getAllNodes()) {
                // 1. dump 변경 여부 확인
                // node id 기반 dump 플래그 설정
                boolean shouldDump = dumpNodeIds.contains(nodeVo.getNodeId());

                // 상태가 변경된 경우에만 처리
                if (nodeVo.isDump() != shouldDump) {
                    MDC.put("filename", "config");
                    log.info("Dump status changed for node {}: {} -> {}",
                            nodeVo.getNodeId(), nodeVo.isDump(), shouldDump);
                    MDC.clear();

                    nodeVo.setDump(shouldDump);
                }

                // 2. tcp-dump 변경 여부 확인
                // ip주소 기반 tcp-dump 플래그 설정
                boolean shouldTcpDump = tcpDumpIps.contains(nodeVo.getIpAddr());

                // 상태가 변경된 경우에만 처리
                if (nodeVo.isTcpDump() != shouldTcpDump) {
                    MDC.put("filename", "config");
                    log.info("TCP dump status changed for node {}: {} -> {}",
                            nodeVo.getNodeId(), nodeVo.isTcpDump(), shouldTcpDump);
                    MDC.clear();
                    nodeVo.setTcpDump(shouldTcpDump);

                    // 노드 설정 업데이트
                    updateTcpDumpForChannel(nodeVo, shouldTcpDump);
                }
            }

            // 3. 세션 및 큐 리포트 설정 업데이트
            sessionReport = props.getProperty("session-report", "false").trim().equalsIgnoreCase("true");
            queueReport = props.getProperty("queue-report", "false").trim().equalsIgnoreCase("true");
            nodeLogging = props.getProperty("node-logging", "false").trim().equalsIgnoreCase("true");
        } catch (Exception e) {
            MDC.put("filename", "config");
            log.error("loadTraceInfo: Exception: {}", e.getMessage());
            MDC.clear();
        }
    }
}
