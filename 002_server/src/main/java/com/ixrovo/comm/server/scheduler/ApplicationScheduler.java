/*
 * Runs the server's periodic jobs on Spring cron schedules, each of which returns at once until
 * the server config reports startup. Every 5 seconds it resets the per-second packet statistics
 * for this server and host, and calls the Kafka consumer's start followed by a producer ping.
 * Every 30 seconds it reports node sessions (when tracing enables it) and queue info. Once a
 * minute it reloads trace settings, and every 5 minutes it reloads the base database tables and
 * records the process as running. Jobs that take over 500 ms are logged with the MDC filename set
 * to "schedule".
 */
package com.ixrovo.comm.server.scheduler;

import com.ixrovo.comm.server.config.TraceConfig;
import com.ixrovo.comm.server.config.TsiCvimServerConfig;
import com.ixrovo.comm.server.kafka.KafkaConsumerService;
import com.ixrovo.comm.server.kafka.KafkaProducerService;
import com.ixrovo.comm.server.repository.TsiAlarmManager;
import com.ixrovo.comm.server.repository.TsiReportManager;
import com.ixrovo.comm.server.repository.TsiTpmsManager;
import com.ixrovo.comm.server.service.TsiCommServerService;
import com.ixrovo.comm.server.xnet.NetUtils;
import com.ixrovo.common.utils.Elapsed;
import com.ixrovo.common.utils.TimeUtils;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@EnableScheduling
@Component
@RequiredArgsConstructor
public class ApplicationScheduler {
    private static final Logger log = LoggerFactory.getLogger(ApplicationScheduler.class);
    private final TraceConfig trace;
    private final TsiCvimServerConfig config;
    private final TsiReportManager reportManager;
    private final TsiAlarmManager alarmManager;
    private final TsiTpmsManager tpmsManager;
    private final TsiCommServerService tsiCommServerService;
    private final KafkaProducerService kafkaProducerService;
    private final KafkaConsumerService kafkaConsumerService;
    private final String logFileName = "schedule";
    /**
     * Filled once in init after construction and passed on each per-second statistics reset.
     */
    private String hostName;

    @PostConstruct
    void init(){
        this.hostName = NetUtils.getHostName();
    }

    /**
     * Spring cron has six fields starting with seconds, so this fires at seconds 0, 5, 10 … 55 of
     * every minute.
     */
    @Scheduled(cron = "0/5 * * * * *")
    public void staticsForPacketSecond(){
        if(!config.isStartup()) return;
        tpmsManager.resetSecond(config.getServerId(), hostName);
    }

    @Scheduled(cron = "0/5 * * * * *")
    public void checkKafkaServerAlive(){
        if(!config.isStartup()) return;
        Elapsed elapsed = new Elapsed();
        kafkaConsumerService.start();

        kafkaProducerService.sendPing();

        // Only slow runs are logged; the MDC key is set just for this call, and MDC.clear removes
        // every key on this scheduler thread.
        if(elapsed.milliSeconds() > 500){
            MDC.put("filename", logFileName);
            log.info("{}", String.format("%25s: %s", "checkKafkaServerAlive", TimeUtils.elapsedTimeStr(elapsed.nanoSeconds())));
            MDC.clear();
        }
    }

    @Scheduled(cron = "0/30 * * * * *")
    public void reportSystem(){
        if(!config.isStartup()) return;
        if(trace.isSessionReport()){
            reportManager.reportNodeSessions();
        }
        reportManager.reportQueueInfo(trace.isQueueReport());
    }

    /**
     * Fires once a minute, at second 10.
     */
    @Scheduled(cron = "10 * * * * *")
    public void loadTraceInfo(){
        if(!config.isStartup()) return;
        Elapsed elapsed = new Elapsed();
        trace.loadTraceInfo();

        if(elapsed.milliSeconds() > 500){
            MDC.put("filename", logFileName);
            log.info("{}", String.format("%25s: %s", "loadTraceInfo", TimeUtils.elapsedTimeStr(elapsed.nanoSeconds())));
            MDC.clear();
        }

    }

    /**
     * Fires at second 0 of minutes 0, 5, 10 … 55.
     */
    @Scheduled(cron = "0 0/5 * * * *")
    public void loadBaseDatabase(){
        if(!config.isStartup()) return;
        Elapsed elapsed = new Elapsed();

        tsiCommServerService.loadDatabase();
        // Flag 1 selects the "run" process-state update, so each reload also refreshes the running
        // status.
        tsiCommServerService.updateProcessState(1);

        if(elapsed.milliSeconds() > 500){
            MDC.put("filename", logFileName);
            log.info("{}", String.format("%25s: %s", "loadBaseDatabase", TimeUtils.elapsedTimeStr(elapsed.nanoSeconds())));
            MDC.clear();
        }
    }

}
