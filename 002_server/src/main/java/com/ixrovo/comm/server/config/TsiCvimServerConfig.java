/*
 * Binds properties under application.cvim-server onto the inherited Netty server settings plus a
 * few extra fields, then fills in derived defaults after binding and logs the final values. The
 * post-construct step does three things: it sizes the worker pools from the CPU count when they
 * are left at zero, it raises a reader idle timeout that is too small, and it builds a lookup set
 * from the whitelist list. isInWhitelistIps reads only that set, so it depends on init having run
 * first.
 */
package com.ixrovo.comm.server.config;

import com.ixrovo.comm.server.xnet.NettyServerConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "application.cvim-server")
public class TsiCvimServerConfig extends NettyServerConfig {
    private static final Logger   log = LoggerFactory.getLogger(TsiCvimServerConfig.class);

    @PostConstruct
    private void init() {
        configure();   // default configuration.

        // The floor of 8 keeps the divided pool sizes above zero on small hosts. With 4 processors
        // MAX_CORE is 8, which gives 4 packet, 2 logging and 2 dbms workers; with 16 processors it
        // gives 8, 4 and 4.
        final int MAX_CORE = Math.max(8, Runtime.getRuntime().availableProcessors());

        // Only an exact 0 counts as unset, so any other configured value, positive or negative, is
        // kept as it is.
        if(packetWorkers == 0) packetWorkers = MAX_CORE / 2;
        if(loggingWorkers == 0) loggingWorkers = MAX_CORE / 4;
        if(dbmsWorkers == 0) dbmsWorkers = MAX_CORE / 4;

        // Values under 5 seconds, including 0, are raised to 5, so after init the reader idle
        // timeout is at least 5 seconds.
        if(getReaderIdleTimeSeconds() < 5) {
            this.setReaderIdleTimeSeconds(5);
        }

        // The set is a snapshot of the list at this point. Later calls to setWhiteListIps do not
        // change it unless a rebuilt set is stored through setWhiteListIpSet.
        whiteListIpSet = getWhitelistIpSet();

        // The MDC key is put before the log lines and cleared after them, so only these lines
        // carry it. Note that clear removes every MDC key on this thread, not just this one.
        MDC.put("filename", "config");
        log.info("[TsiCvimServerConfig] =======================================================");
        log.info("[TsiCvimServerConfig]              serverId: {}", serverId);
        log.info("[TsiCvimServerConfig]              MAX_CORE: {}", MAX_CORE);
        log.info("[TsiCvimServerConfig]         packetWorkers: {}", packetWorkers);
        log.info("[TsiCvimServerConfig]        loggingWorkers: {}", loggingWorkers);
        log.info("[TsiCvimServerConfig]           dbmsWorkers: {}", dbmsWorkers);
        log.info("[TsiCvimServerConfig]           checkPacket: {}", checkPacket);
        log.info("[TsiCvimServerConfig]        whiteListIpSet: {}", whiteListIpSet);
        log.info("[TsiCvimServerConfig] -------------------------");
        log.info("[TsiCvimServerConfig]           bindingAddr: {}", bindingAddr);
        log.info("[TsiCvimServerConfig]           bindingPort: {}", bindingPort);
        log.info("[TsiCvimServerConfig]               backlog: {}", backlog);
        log.info("[TsiCvimServerConfig]         acceptThreads: {}", acceptThreads);
        log.info("[TsiCvimServerConfig]         workerThreads: {}", workerThreads);
        log.info("[TsiCvimServerConfig]                rcvBuf: {}", rcvBuf);
        log.info("[TsiCvimServerConfig]                sndBuf: {}", sndBuf);
        log.info("[TsiCvimServerConfig] readerIdleTimeSeconds: {}", readerIdleTimeSeconds);
        log.info("[TsiCvimServerConfig] writerIdleTimeSeconds: {}", writerIdleTimeSeconds);
        log.info("[TsiCvimServerConfig]    allIdleTimeSeconds: {}", allIdleTimeSeconds);
        log.info("[TsiCvimServerConfig] connectTimeoutSeconds: {}", connectTimeoutSeconds);
        log.info("[TsiCvimServerConfig] =======================================================");
        MDC.clear();

    }

    /**
     * Builds a new mutable copy on each call, so duplicate entries in the list collapse to one. A
     * null list gives an immutable empty set instead. This is a different method from
     * getWhiteListIpSet, which returns the stored field.
     */
    public Set<String> getWhitelistIpSet() {
        if(whiteListIps == null) {
            return Collections.emptySet();
        } else {
            return new HashSet<>(whiteListIps);
        }
    }

    /**
     * Exact string match against the set, so an empty whitelist matches no address.
     */
    public boolean isInWhitelistIps(String ip) {
        return whiteListIpSet.contains(ip);
    }

    private int serverId = 0;
    // for packet decoder pipeline
    private int packetWorkers = 0;
    // for logging pipeline
    private int loggingWorkers = 0;
    // for dbms pipeline
    private int dbmsWorkers = 0;

    private boolean checkPacket = true;
    /**
     * Bound from configuration as a list; membership checks use whiteListIpSet instead.
     */
    private List<String> whiteListIps = new ArrayList<>();

    private Set<String> whiteListIpSet = new HashSet<>();

    private boolean startup = false;

    public int getServerId() { return serverId; }
    public int getPacketWorkers() { return packetWorkers; }
    public int getLoggingWorkers() { return loggingWorkers; }
    public int getDbmsWorkers() { return dbmsWorkers; }
    public boolean isCheckPacket() { return checkPacket; }
    public List<String> getWhiteListIps() { return whiteListIps; }
    public Set<String> getWhiteListIpSet() { return whiteListIpSet; }
    public boolean isStartup() { return startup; }

    public void setServerId(int serverId) { this.serverId = serverId; }
    public void setPacketWorkers(int packetWorkers) { this.packetWorkers = packetWorkers; }
    public void setLoggingWorkers(int loggingWorkers) { this.loggingWorkers = loggingWorkers; }
    public void setDbmsWorkers(int dbmsWorkers) { this.dbmsWorkers = dbmsWorkers; }
    public void setCheckPacket(boolean checkPacket) { this.checkPacket = checkPacket; }
    public void setWhiteListIps(List<String> whiteListIps) { this.whiteListIps = whiteListIps; }
    public void setWhiteListIpSet(Set<String> whiteListIpSet) { this.whiteListIpSet = whiteListIpSet; }
    public void setStartup(boolean startup) { this.startup = startup; }
}
