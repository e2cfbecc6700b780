package com.ixrovo.comm.server;

import com.ixrovo.comm.server.config.ApplicationConfig;
import com.ixrovo.comm.server.config.TraceConfig;
import com.ixrovo.comm.server.config.TsiCvimServerConfig;
import com.ixrovo.comm.server.kafka.KafkaConsumerService;
import com.ixrovo.comm.server.kafka.KafkaProducerService;
import com.ixrovo.comm.server.process.dbms.TsiCvimDbmsProcess;
import com.ixrovo.comm.server.process.logging.TsiCvimLoggingProcess;
import com.ixrovo.comm.server.process.packet.TsiCvimPacketProcess;
import com.ixrovo.comm.server.repository.ApplicationRepository;
import com.ixrovo.comm.server.service.TsiCommServerService;
import com.ixrovo.comm.server.tcp.TsiCvimServer;
import com.ixrovo.comm.server.vo.TsiAlarmConfigVo;
import com.ixrovo.comm.server.vo.mariadb.AbstractDbmsVo;
import com.ixrovo.comm.server.vo.mariadb.AlarmOccrVo;
import com.ixrovo.common.spring.SpringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
 * The scan includes com.ixrovo.common.spring, the package of SpringUtils, which run() and terminate()
 * use for every bean lookup.
 */
@SpringBootApplication
@EnableTransactionManagement
@ComponentScan(basePackages = { "com.ixrovo.common.spring", "com.ixrovo.comm.server.config", "com.ixrovo.comm.server" })
public class TsiCommServerApplication implements CommandLineRunner, ApplicationListener<ContextClosedEvent>, InitializingBean, DisposableBean
{
	private static final Logger log = LoggerFactory.getLogger(TsiCommServerApplication.class);

	public static final String APPLICATION_NAME = "tsi-comm-server";

	private String applicationName = APPLICATION_NAME;
	private int serverId = 0;
	private boolean terminated = false;

	/**
	 * main
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{
		// AppNameInitializer is registered here so the names with the server id suffix are in
		// place before the context refreshes. The pid file path is relative to the working
		// directory; spring.pid.file in application.yml replaces it with one that carries the server
		// id, so servers started from the same directory write their own files.
		SpringApplication application = new SpringApplicationBuilder()
		        .sources(TsiCommServerApplication.class)
		        .listeners(new ApplicationPidFileWriter("./conf/tsi-comm-server.pid"))
		        .initializers(new AppNameInitializer())
		        .build();

		application.setBannerMode(Banner.Mode.OFF);
		application.run(args);
	}

	// Runs after the context is fully refreshed, so every bean looked up below already exists. The
	// start order matches ApplicationLifecycle.start(): service init, Kafka consumer and producer,
	// the three processes, then the TCP server.
	@Override
	public void run(String... args) throws Exception
	{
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

		// ApplicationConfig Bean 가져오기
		ApplicationConfig applicationConfig = SpringUtils.getBean(ApplicationConfig.class);
		// Keeps scheduled work off until all services are up. It is turned back on only at the end
		// of this method.
		applicationConfig.setStartSchedule(false);

		// TSI CVIM server config 설정 로딩
		TsiCvimServerConfig tsiCvimServerConfig = SpringUtils.getBean(TsiCvimServerConfig.class);
		serverId = tsiCvimServerConfig.getServerId();
		// Stored in fields because terminate() reuses them; server id 3 gives "tsi-comm-server-3".
		applicationName = APPLICATION_NAME + "-" + serverId;
		ApplicationRepository.processStateVo.setProcessId(applicationName);

		// TSI Comm Server 초기화
		TsiCommServerService tsiCommServerService = SpringUtils.getBean(TsiCommServerService.class);
		tsiCommServerService.init();

		// trace 설정 파일 적용 (노드 로딩 후)
		SpringUtils.getBean(TraceConfig.class).loadTraceInfoForAllNodes();

		// Kafka Consumer 초기화
		KafkaConsumerService kafkaConsumerService = SpringUtils.getBean(KafkaConsumerService.class);
		kafkaConsumerService.start();

		// Kafka Producer 초기화
		KafkaProducerService kafkaProducerService = SpringUtils.getBean(KafkaProducerService.class);
		kafkaProducerService.start();

		// Process 초기화
		TsiCvimPacketProcess packetProcess = SpringUtils.getBean(TsiCvimPacketProcess.class);
		packetProcess.start();

		TsiCvimLoggingProcess loggingProcess = SpringUtils.getBean(TsiCvimLoggingProcess.class);
		loggingProcess.start();

		TsiCvimDbmsProcess dbmsProcess = SpringUtils.getBean(TsiCvimDbmsProcess.class);
		dbmsProcess.start();

		// Netty TCP Server 초기화
		TsiCvimServer cvimServer = SpringUtils.getBean(TsiCvimServer.class);
		cvimServer.run();

		tsiCvimServerConfig.setStartup(true);

		// DB Alarm-Occurrence-History '서버 구동' 이력 추가 및 데이터 프로세스 구동상태 정보 추가 (0: 구동)
		try      {
			AlarmOccrVo alarmOccrVo = new AlarmOccrVo(AbstractDbmsVo.DBMS_ALARM_OCCR_HS);
			alarmOccrVo.setAlarmCode(TsiAlarmConfigVo.SYS_00);
			alarmOccrVo.setAlarmTarget(applicationName);
			alarmOccrVo.setAlarmValue("Running");

			tsiCommServerService.insertAlarmOccrHs(alarmOccrVo);

			tsiCommServerService.updateProcessState(0);
		}
		catch (Exception e)  { log.error("Error during startup alarm logging: {}", e.getMessage()); }

		applicationConfig.setStartSchedule(true);

		// Registered only when run() completes, so if startup throws earlier, no hook is added.
		// Spring Boot's own hook closes the context as well, so terminate() is called twice: once
		// here and once from onApplicationEvent, on different threads. It does its work once.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			log.error("on shutdown hook.");
			terminate();
		}));
	}

	// Each step has its own try/catch, so one failure does not skip the rest. The order is: clear
	// the startup flag, stop the TCP server, write node, alarm and process state, then stop the
	// producer and the consumer. The second caller waits for the first to finish and returns.
	public synchronized void terminate()
	{
		if (terminated) return;
		terminated = true;

		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		log.error("************************************************************************************");
		log.error("**    Application Terminated: {}", sdfDate.format(new Date()));

		// TSI CVIM server config 구동 상태 해제
		try      {
			TsiCvimServerConfig tsiCvimServerConfig = SpringUtils.getBean(TsiCvimServerConfig.class);

			if (tsiCvimServerConfig != null)
				tsiCvimServerConfig.setStartup(false);
		}
		catch (Exception e) { log.error("**    Application.terminate:config: {}", e.getMessage()); }

		// Netty TCP Server 정지
		try      {
			TsiCvimServer cvimServer = SpringUtils.getBean(TsiCvimServer.class);

			if (cvimServer != null)
				cvimServer.stop();
		}
		catch (Exception e) { log.error("**    Application.terminate:cvimServer: {}", e.getMessage()); }

		// DB Node and Process 상태 갱신 (2: 종료)
		try      {
			TsiCommServerService tsiCommServerService = SpringUtils.getBean(TsiCommServerService.class);

			if (tsiCommServerService != null)  {
				// If run() never reached the config step, these fields still hold 0 and
				// "tsi-comm-server".
				tsiCommServerService.updateNodeStatusTerm(serverId);

				AlarmOccrVo alarmOccrVo = new AlarmOccrVo(AbstractDbmsVo.DBMS_ALARM_OCCR_HS);
				alarmOccrVo.setAlarmCode(TsiAlarmConfigVo.SYS_00);
				alarmOccrVo.setAlarmTarget(applicationName);
				alarmOccrVo.setAlarmValue("Terminated");

				tsiCommServerService.insertAlarmOccrHs(alarmOccrVo);

				tsiCommServerService.updateProcessState(2);
			}
		}
		catch (Exception e) { log.error("**    Application.terminate:updateProcessState: {}", e.getMessage()); }

		// Kafka Producer 정지
		try      {
			KafkaProducerService kafkaProducerService = SpringUtils.getBean(KafkaProducerService.class);

			if (kafkaProducerService != null)
				kafkaProducerService.shutdown();
		}
		catch (Exception e) { log.error("**    Application.terminate:kafkaProducerService: {}", e.getMessage()); }

		// Kafka Consumer 정지
		try      {
			KafkaConsumerService kafkaConsumerService = SpringUtils.getBean(KafkaConsumerService.class);

			if (kafkaConsumerService != null)
				kafkaConsumerService.shutdown();
		}
		catch (Exception e) { log.error("**    Application.terminate:kafkaConsumerService: {}", e.getMessage()); }

		log.error("************************************************************************************");
	}

	@Override
	public void onApplicationEvent(ContextClosedEvent contextClosedEvent)
	{
		log.error("{}", contextClosedEvent);
		terminate();
	}

	// Only logs; the shutdown work is done in terminate().
	@Override
	public void destroy() throws Exception {
		log.error("Application destroy.");
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Nothing to do
	}
}
