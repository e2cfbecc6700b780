/*
 * Brings the communication server up and down through container lifecycle callbacks: start() runs
 * after construction and stop() before disposal. start() turns scheduling off and derives the
 * process name from the configured server id. It then starts the service, the Kafka consumer and
 * producer, the packet, logging and DBMS processes and the TCP server in that order, records a
 * running alarm and state, and turns scheduling back on. stop() shuts the TCP server first and the
 * Kafka producer last, then writes the terminated node and process state.
 */
package com.ixrovo.comm.server;

import com.ixrovo.comm.server.config.ApplicationConfig;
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

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application Lifecycle Manager using Spring PostConstruct and PreDestroy.
 */
public class ApplicationLifecycle
{
	private static final Logger log = LoggerFactory.getLogger(ApplicationLifecycle.class);

	/**
	 * These are shared collaborators; start() and stop() call their lifecycle methods in fixed
	 * orders that differ between startup and shutdown.
	 */
	private final ApplicationConfig applicationConfig;
	private final TsiCvimServerConfig serverConfig;
	private final TsiCommServerService tsiCommServerService;
	private final KafkaConsumerService kafkaConsumerService;
	private final KafkaProducerService kafkaProducerService;
	private final TsiCvimPacketProcess packetProcess;
	private final TsiCvimLoggingProcess loggingProcess;
	private final TsiCvimDbmsProcess dbmsProcess;
	private final TsiCvimServer cvimServer;

	/**
	 * Set in start() to "tsi-comm-server-" plus the server id, so id 3 gives "tsi-comm-server-3";
	 * it serves as both the process id and the alarm target.
	 */
	private String applicationName;
	private int serverId = 0;

	@PostConstruct
	public void start()
	{
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		log.info("");
		log.info("************************************************************************************");
		log.info("**                                 TSI CVIM System                                **");
		log.info("**                      CVIM Communication Server Program.                        **");
		log.info("**                                                                   [ver.1.0]    **");
		log.info("** startup: {}", sdfDate.format(new Date()));
		log.info("************************************************************************************");

		// Initialize Application Config
		applicationConfig.setStartSchedule(false);
		serverId = serverConfig.getServerId();
		applicationName = "tsi-comm-server-" + serverConfig.getServerId();
		ApplicationRepository.processStateVo.setProcessId(applicationName);

		// Start Services
		tsiCommServerService.init();
		// The consumer starts before the producer and the processes, but on shutdown it stops
		// right after the TCP server.
		kafkaConsumerService.start();
		kafkaProducerService.start();
		packetProcess.start();
		loggingProcess.start();
		dbmsProcess.start();
		cvimServer.run();

		serverConfig.setStartup(true);

		// Alarm and State (0: running)
		try {
			AlarmOccrVo alarm = new AlarmOccrVo(AbstractDbmsVo.DBMS_ALARM_OCCR_HS);
			alarm.setAlarmCode(TsiAlarmConfigVo.SYS_00);
			alarm.setAlarmTarget(applicationName);
			alarm.setAlarmValue("Running");
			tsiCommServerService.insertAlarmOccrHs(alarm);
			tsiCommServerService.updateProcessState(0);
		} catch (Exception e) {
			log.error("Error during startup alarm logging: {}", e.getMessage());
		}

		applicationConfig.setStartSchedule(true);
		log.info("Application has been started successfully.");
	}

	@PreDestroy
	public void stop()
	{
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		log.error("************************************************************************************");
		log.error("**    Application Terminating: {}", sdfDate.format(new Date()));

		// 1. Stop Netty Server
		if (cvimServer != null) {
			cvimServer.stop();
			log.info("Netty Server stopped.");
		}

		// 2. Stop Kafka Consumer
		if (kafkaConsumerService != null) {
			kafkaConsumerService.shutdown();
			log.info("Kafka Consumer stopped.");
		}

		// 3. Stop Packet Process
		if (packetProcess != null) {
			packetProcess.stop();
			log.info("Packet Process stopped.");
		}

		// 4. Stop Logging Process
		if (loggingProcess != null) {
			loggingProcess.stop();
			log.info("Logging Process stopped.");
		}

		// 5. Stop DBMS Process
		if (dbmsProcess != null) {
			dbmsProcess.stop();
			log.info("DBMS Process stopped.");
		}

		// 6. Stop Kafka Producer (Last)
		if (kafkaProducerService != null) {
			kafkaProducerService.shutdown();
			log.info("Kafka Producer stopped.");
		}

		// 7. Final Database Status Update (2: terminated)
		if (tsiCommServerService != null) {
			// The startup flag is cleared only here, after every service has stopped; the server
			// id is read again from config rather than from the field set in start().
			serverConfig.setStartup(false);
			int serverId = serverConfig.getServerId();
			tsiCommServerService.updateNodeStatusTerm(serverId);
			tsiCommServerService.updateProcessState(2);
			log.info("Final DB states updated.");
		}

		log.error("************************************************************************************");
	}

	/**
	 * start() dereferences each dependency without a null check, while stop() checks each one
	 * first.
	 */
	public ApplicationLifecycle(ApplicationConfig applicationConfig, TsiCvimServerConfig serverConfig,
			TsiCommServerService tsiCommServerService, KafkaConsumerService kafkaConsumerService,
			KafkaProducerService kafkaProducerService, TsiCvimPacketProcess packetProcess,
			TsiCvimLoggingProcess loggingProcess, TsiCvimDbmsProcess dbmsProcess, TsiCvimServer cvimServer) {
		this.applicationConfig = applicationConfig;
		this.serverConfig = serverConfig;
		this.tsiCommServerService = tsiCommServerService;
		this.kafkaConsumerService = kafkaConsumerService;
		this.kafkaProducerService = kafkaProducerService;
		this.packetProcess = packetProcess;
		this.loggingProcess = loggingProcess;
		this.dbmsProcess = dbmsProcess;
		this.cvimServer = cvimServer;
	}
}
