/*
 * Binds settings under the application prefix and, once binding is done, init stamps the boot
 * time, forces startSchedule to false, clamps cpuLimits into the range 50 to 90 and logs the
 * resulting values. The getters expose these values to the rest of the server. Setters store
 * values unchecked, so the clamp applies only to what is bound before init runs.
 */
package com.ixrovo.comm.server.config;

import com.ixrovo.common.utils.TimeUtils;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "application")
public class ApplicationConfig {

    private static final Logger log = LoggerFactory.getLogger(ApplicationConfig.class);

    private String processId = "tsi-comm-server";
    private boolean useLoggingThread = false;
    /**
     * Defaults to 75; init clamps any bound value, so 95 becomes 90 and 40 becomes 50.
     */
    private double cpuLimits = 75.0d;
    private String bootingTime;
    private boolean startSchedule;

    @PostConstruct
    private void init() {
        // Runs after binding, so a configured startSchedule is always overwritten with false here;
        // only a later setStartSchedule call changes it.
        startSchedule = false;
        bootingTime = TimeUtils.now();

        if(cpuLimits < 50.0d) {
            cpuLimits = 50.0d;
        }
        if(cpuLimits > 90.0d) {
            cpuLimits = 90.0d;
        }

        // Tags these log lines with filename=config; MDC.clear then removes every MDC key on this
        // thread, not just this one.
        MDC.put("filename", "config");
        log.info("[ApplicationConfig] -------------------------");
        log.info("[ApplicationConfig]         processId: {}", this.processId);
        log.info("[ApplicationConfig]  useLoggingThread: {}", this.useLoggingThread);
        log.info("[ApplicationConfig]         cpuLimits: {}", this.cpuLimits);
        MDC.clear();
    }

    public String getProcessId() {
        return processId;
    }

    public boolean isUseLoggingThread() {
        return useLoggingThread;
    }

    public double getCpuLimits() {
        return cpuLimits;
    }

    public String getBootingTime() {
        return bootingTime;
    }

    public boolean isStartSchedule() {
        return startSchedule;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public void setUseLoggingThread(boolean useLoggingThread) {
        this.useLoggingThread = useLoggingThread;
    }

    public void setCpuLimits(double cpuLimits) {
        this.cpuLimits = cpuLimits;
    }

    public void setBootingTime(String bootingTime) {
        this.bootingTime = bootingTime;
    }

    public void setStartSchedule(boolean startSchedule) {
        this.startSchedule = startSchedule;
    }

    @Override
    public String toString() {
        return "ApplicationConfig(processId=" + this.getProcessId() + ", useLoggingThread=" + this.isUseLoggingThread() + ", cpuLimits=" + this.getCpuLimits() + ", bootingTime=" + this.getBootingTime() + ", startSchedule=" + this.isStartSchedule() + ")";
    }
}
