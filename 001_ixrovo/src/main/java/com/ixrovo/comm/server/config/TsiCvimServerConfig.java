/*
 * Holds the CVIM Netty server settings bound from the application.cvim-server properties, and
 * fills in unset values once at startup. init first runs the inherited configure step. It then
 * swaps each zero count for a default: 10000 connections, plus packet, logging and dbms worker
 * counts derived from the processor count with a floor of one. It also lifts the reader idle time
 * to at least five seconds. Readers get the results through the getters and getQueueSize, so
 * defaults hold only after init; a setter called later stores its value without any defaulting.
 */
package com.ixrovo.comm.server.config;

import com.ixrovo.app.common.xnet.NettyServerConfig;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * CVIM Server Settings
 * <pre>
 *  maxConnection     : if set 0 then default 10000
 *  loggingThread     : A boolean field that defines a setting for logging purposes
 *  packetWorkers     : if set 0 then CPU/2
 *  loggingWorkers    : if set 0 then CPU/4
 *  dbmsWorkers       : if set 0 then CPU/4
 * </pre>
 */
@Component
@ConfigurationProperties(prefix="application.cvim-server")
public class TsiCvimServerConfig extends NettyServerConfig {
    private static final Logger log = LoggerFactory.getLogger(TsiCvimServerConfig.class);


    private int serverId = 0;
    /**
     * A zero in any count below means unset and init replaces it; a negative value is not zero, so
     * it is kept as given.
     */
    private int maxConnection = 0;
    private boolean loggingThread = false;
    private int packetWorkers = 0;
    private int loggingWorkers = 0;
    private int dbmsWorkers = 0;


    /**
     * Spring calls this once, after property binding, so the defaults below only replace values
     * that were left unbound or bound as zero.
     */
    @PostConstruct
    private void init() {
        // base config
        configure();

        if(maxConnection == 0) {
            maxConnection = 10000;
        }

        if(packetWorkers == 0) {
            // Integer division truncates: 8 processors give 4 packet workers, and a single
            // processor gives 0, which the next line lifts to 1.
            packetWorkers = Runtime.getRuntime().availableProcessors()/2;
            if(packetWorkers == 0) packetWorkers = 1;
        }

        if(loggingWorkers == 0) {
            // A quarter of the processors: 8 give 2, and fewer than 4 give 0, which is raised to
            // 1. The dbms workers below follow the same rule.
            loggingWorkers = Runtime.getRuntime().availableProcessors()/4;
            if(loggingWorkers == 0) loggingWorkers = 1;
        }

        if(dbmsWorkers == 0) {
            dbmsWorkers = Runtime.getRuntime().availableProcessors()/4;
            if(dbmsWorkers == 0) dbmsWorkers = 1;
        }

        // This runs after configure(), so it also covers any value set there. Any idle time of 5
        // or less, zero and negatives included, ends as 5, while 30 stays 30.
        if(getReaderIdleTimeSeconds() <=5) {
            setReaderIdleTimeSeconds(5);
        }

        log.info("[{}] -------------------------", this.getClass().getSimpleName());
        log.info("[{}]              serverId: {}", this.getClass().getSimpleName(), serverId);
        log.info("[{}]         maxConnection: {}", this.getClass().getSimpleName(), maxConnection);
        log.info("[{}]         loggingThread: {}", this.getClass().getSimpleName(), loggingThread);
        log.info("[{}]         packetWorkers: {}", this.getClass().getSimpleName(), packetWorkers);
        log.info("[{}]        loggingWorkers: {}", this.getClass().getSimpleName(), loggingWorkers);

        log.info("{}", super.toString());
    }

    /**
     * Derives the queue size from maxConnection. For example, 0 gives 10000; 3000 or a negative
     * value gives 5000; anything from 5000 to 10000 gives 10000; and 20000 is used as is. After
     * init, maxConnection is 0 only if it was set back to 0.
     */
    public int getQueueSize() {
        int qSize = 10000;
        if(maxConnection == 0) {
            qSize = 10000;
        } else if(maxConnection < 5000) {
            qSize = 5000;
        } else if(maxConnection > qSize) {
            qSize = maxConnection;
        }
        return qSize;
    }

    public int getServerId() { return serverId; }
    public int getMaxConnection() { return maxConnection; }
    public boolean isLoggingThread() { return loggingThread; }
    public int getPacketWorkers() { return packetWorkers; }
    public int getLoggingWorkers() { return loggingWorkers; }
    public int getDbmsWorkers() { return dbmsWorkers; }

    public void setServerId(final int serverId) { this.serverId = serverId; }
    public void setMaxConnection(final int maxConnection) { this.maxConnection = maxConnection; }
    public void setLoggingThread(final boolean loggingThread) { this.loggingThread = loggingThread; }
    public void setPacketWorkers(final int packetWorkers) { this.packetWorkers = packetWorkers; }
    public void setLoggingWorkers(final int loggingWorkers) { this.loggingWorkers = loggingWorkers; }
    public void setDbmsWorkers(final int dbmsWorkers) { this.dbmsWorkers = dbmsWorkers; }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof TsiCvimServerConfig)) return false;
        TsiCvimServerConfig other = (TsiCvimServerConfig) o;
        // Asking the other object's canEqual lets a subclass that narrows canEqual refuse
        // equality, so the result is the same in both directions. Only the six fields declared in
        // this class are compared.
        if (!other.canEqual(this)) return false;
        if (this.getServerId() != other.getServerId()) return false;
        if (this.getMaxConnection() != other.getMaxConnection()) return false;
        if (this.isLoggingThread() != other.isLoggingThread()) return false;
        if (this.getPacketWorkers() != other.getPacketWorkers()) return false;
        if (this.getLoggingWorkers() != other.getLoggingWorkers()) return false;
        if (this.getDbmsWorkers() != other.getDbmsWorkers()) return false;
        return true;
    }

    @Override
    protected boolean canEqual(final Object other) { return other instanceof TsiCvimServerConfig; }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getServerId();
        result = result * PRIME + this.getMaxConnection();
        // Each boolean adds 79 or 97. The six fields match those in equals, so equal objects get
        // equal hashes.
        result = result * PRIME + (this.isLoggingThread() ? 79 : 97);
        result = result * PRIME + this.getPacketWorkers();
        result = result * PRIME + this.getLoggingWorkers();
        result = result * PRIME + this.getDbmsWorkers();
        return result;
    }

    @Override
    public String toString() {
        return "TsiCvimServerConfig(serverId=" + this.getServerId() +
                ", maxConnection=" + this.getMaxConnection() +
                ", loggingThread=" + this.isLoggingThread() +
                ", packetWorkers=" + this.getPacketWorkers() +
                ", loggingWorkers=" + this.getLoggingWorkers() +
                ", dbmsWorkers=" + this.getDbmsWorkers() +
                ")";
    }
}
