/*
 * Spring Boot entry point for the communication server, which starts its services in order once
 * the context is up and stops them when it closes. main() registers a PID file writer and runs the
 * application. Spring then calls run(), which logs a banner, sets the process id on the alarm
 * manager, starts the session manager, the CVIM server and the Kafka consumer, and records a
 * Running alarm and process state 0. On context close, onApplicationEvent stops the session
 * manager, the CVIM server and the Kafka producer, then records node termination, a Terminated
 * alarm and process state 2.
 */
package com.ixrovo.comm.server;

import com.ixrovo.app.common.app.AppUtils;
import com.ixrovo.comm.server.kafka.KafkaConsumerService;
import com.ixrovo.comm.server.kafka.KafkaProducerService;
import com.ixrovo.comm.server.mybatis.TsiDatabaseService;
import com.ixrovo.comm.server.mybatis.vo.AbstractDbmsVo;
import com.ixrovo.comm.server.mybatis.vo.AlarmOccrVo;
import com.ixrovo.comm.server.repository.TsiAlarmManager;
import com.ixrovo.comm.server.repository.TsiSessionManager;
import com.ixrovo.comm.server.tcp.TsiCvimServer;
import com.ixrovo.comm.server.vo.TsiAlarmConfigVo;

import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.Banner;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.ApplicationPidFileWriter;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Scanning com.ixrovo.app.common makes the shared beans there part of this context.
 */
@Slf4j
@ComponentScan(
        basePackages = {
                "com.ixrovo.app.common"
                , "com.ixrovo.comm.server.config"
                , "com.ixrovo.comm.server"
        }
)
@SpringBootApplication
@EnableTransactionManagement
public class TsiCommServerApplication implements CommandLineRunner, ApplicationListener<ContextClosedEvent>, InitializingBean, DisposableBean {

    //region Constants, Variables
    //...........................................................................................
    // Constants
    //...........................................................................................
    private static       String applicationName = "tsi-comm-server";

    //endregion

    //region Main Method

    public static void main(String[] args) {

        // The PID file path is relative to the working directory, so the file is
        // tsi-comm-server.pid inside the conf folder there.
        SpringApplication app = new SpringApplicationBuilder()
                .sources(TsiCommServerApplication.class)
                .listeners(new ApplicationPidFileWriter("./conf/" + applicationName + ".pid"))
                .build();
        app.setBannerMode(Banner.Mode.OFF);
        // Spring Boot calls run(String...) after the context has refreshed, so the beans fetched
        // there already exist.
        app.run(args);
    }
    //endregion

    //region Overrides process
    @Override
    public void run(String... args) throws Exception {

        // A local SimpleDateFormat is made per call because that class is not thread-safe.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        log.info("");
        log.info("");
        log.info("************************************************************************************");
        log.info("**                                                                                **");
        log.info("**                               TSI CVIM System                                  **");
        log.info("**                      CVIM Communication Server Program.                        **");
        log.info("**                                                                                **");
        log.info("**                                                                   [ver.1.0]    **");
        log.info("** startup: {}", sdfDate.format(new Date()));
        log.info("************************************************************************************");

        // Set Process ID.
        TsiAlarmManager.getInstance().getProcessStateVo().setProcessId(applicationName);

        // 세션 매니저 시작
        TsiSessionManager.getInstance().start();

        // CVIM Protocol 서버 시작
        TsiCvimServer cvimServer = AppUtils.getBean(TsiCvimServer.class);
        // If this throws, the exception leaves run(), so the Kafka consumer is not started and no
        // Running alarm is written.
        cvimServer.run();

        // Kafka Consumer 서비스 시작.
        KafkaConsumerService kafkaConsumerService = AppUtils.getBean(KafkaConsumerService.class);
        kafkaConsumerService.start();

        // The running state is recorded after all services have started. A database failure is
        // logged, and startup is never aborted here.
        try {
            TsiDatabaseService tsiDatabaseService = AppUtils.getBean(TsiDatabaseService.class);
            // The alarm uses code SYS_00 with this application's name as its target, the same pair
            // that is written with the value Terminated at shutdown.
            AlarmOccrVo alarm = new AlarmOccrVo(AbstractDbmsVo.DBMS_ALARM_OCCR_HS);
            alarm.setAlarmCode(TsiAlarmConfigVo.SYS_00);
            alarm.setAlarmTarget(applicationName);
            alarm.setAlarmValue("Running");
            tsiDatabaseService.insertAlarmOccrHs(alarm);
            // Process state 0 set here pairs with state 2 set in onApplicationEvent.
            tsiDatabaseService.updateProcessState(0);
        } catch (Exception e) {
            // Only the message is logged, so the stack trace of a database failure is not kept.
            log.error("Error during startup alarm logging: {}", e.getMessage());
        }

    }

    // Spring Boot publishes ContextClosedEvent when the context closes, including through its JVM
    // shutdown hook. The steps run in order: session manager, CVIM server, Kafka producer, then
    // the database records.
    @Override
    public void onApplicationEvent(ContextClosedEvent contextClosedEvent) {

        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // 세션 매니저 종료
        TsiSessionManager.getInstance().stop();

        // CVIM Protocol 서버 종료.
        TsiCvimServer cvimServer = AppUtils.getBean(TsiCvimServer.class);
        // Exceptions from stopping the server, and from the producer below, are discarded so that
        // the database updates still run.
        try {
            cvimServer.stop();
        } catch (Exception e){}

        // Kafka Producer 서비스 종료
        KafkaProducerService kafkaProducerService = AppUtils.getBean(KafkaProducerService.class);
        try {
            kafkaProducerService.shutdown();
        } catch (Exception e){}

        // Change server process status to Terminated.
        TsiDatabaseService tsiDatabaseService = AppUtils.getBean(TsiDatabaseService.class);
        // These updates run in order: node status, then the alarm, then process state 2. Each has
        // its own try, so a failure is logged and the later updates still run.
        try {
            tsiDatabaseService.updateNodeStatusTerm();
        } catch (Exception e) {
            log.error("Application terminate: updateNodeStatusTerm: {}", e.getMessage());
        }
        try {
            AlarmOccrVo alarm = new AlarmOccrVo(AbstractDbmsVo.DBMS_ALARM_OCCR_HS);
            alarm.setAlarmCode(TsiAlarmConfigVo.SYS_00);
            alarm.setAlarmTarget(applicationName);
            alarm.setAlarmValue("Terminated");
            tsiDatabaseService.insertAlarmOccrHs(alarm);
        } catch (Exception e) {
            log.error("Application terminate: insertAlarmOccrHs: {}", e.getMessage());
        }
        try {
            tsiDatabaseService.updateProcessState(2);
        } catch (Exception e) {
            log.error("Application terminate: updateProcessState: {}", e.getMessage());
        }

        // This line runs after all three updates, whether or not they succeeded, and logs the
        // termination time with the event's string form.
        log.error("Application Terminated: {}, {}", sdfDate.format(new Date()), contextClosedEvent.toString());
    }
    //endregion

    //region Server Event, Service
    @Override
    public void destroy() throws Exception {

    }

    // Both the InitializingBean and DisposableBean callbacks are empty. Startup and shutdown work
    // is done in run and onApplicationEvent.
    @Override
    public void afterPropertiesSet() throws Exception {

    }
    //endregion
}
