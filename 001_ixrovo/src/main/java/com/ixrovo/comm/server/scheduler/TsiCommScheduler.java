/*
 * Runs the server's periodic housekeeping as Spring cron jobs, each marked @Async and timed with
 * an Elapsed whose duration is logged under the job name. The jobs reset the per-second,
 * per-minute and per-day packet counters held by the TsiTpmsManager singleton. They also start the
 * Kafka consumer and send a Kafka ping, expire idle node sessions using the COMM_02 alarm setting,
 * report node and channel sessions, and reload base data from the database. Shared state lives in
 * the manager singletons and injected services, not in this class.
 */
package com.ixrovo.comm.server.scheduler;

import com.ixrovo.app.common.utils.Elapsed;
import com.ixrovo.app.common.utils.TimeUtils;
import com.ixrovo.comm.server.config.TsiCvimServerConfig;
import com.ixrovo.comm.server.kafka.KafkaConsumerService;
import com.ixrovo.comm.server.kafka.KafkaProducerService;
import com.ixrovo.comm.server.mybatis.TsiDatabaseService;
import com.ixrovo.comm.server.repository.TsiAlarmManager;
import com.ixrovo.comm.server.repository.TsiNodeManager;
import com.ixrovo.comm.server.repository.TsiSessionManager;
import com.ixrovo.comm.server.repository.TsiTpmsManager;
import com.ixrovo.comm.server.vo.TsiAlarmConfigVo;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Spring cron expressions here have six fields starting with seconds. So "* * * * * *" fires every
 * second, "0/5 * * * * *" at seconds 0, 5, 10 and so on, "0 * * * * *" at second zero of each
 * minute, and "0 0 0 * * *" at midnight.
 */
@EnableScheduling
@Component
public class TsiCommScheduler {
	private static final Logger log = LoggerFactory.getLogger(TsiCommScheduler.class);

	private final TsiCvimServerConfig config;
	private final TsiDatabaseService tsiDatabaseService;
	private final KafkaProducerService kafkaProducerService;
	private final KafkaConsumerService kafkaConsumerService;

	public TsiCommScheduler(TsiCvimServerConfig config , TsiDatabaseService tsiDatabaseService , KafkaProducerService kafkaProducerService , KafkaConsumerService kafkaConsumerService) {
		this.config = config;
		this.tsiDatabaseService = tsiDatabaseService;
		this.kafkaProducerService = kafkaProducerService;
		this.kafkaConsumerService = kafkaConsumerService;
	}

	@PreDestroy
	public void onShutDown() {
	}

	@Async
	@Scheduled(cron = "* * * * * *")
	public void staticsForPacketSecond() {
		// Created before the work, so the logged figure covers only this run; %25s right-aligns
		// each job name in a 25-character column so the log lines up.
		Elapsed elapsed = new Elapsed();

		TsiTpmsManager.getInstance().resetSecond( config.getServerId() );

		log.info( "{}", String.format("%25s: %s", "staticsForPacketSecond" , TimeUtils.elapsedTimeStr( elapsed.nanoSeconds() ) ) );
	}

	@Async
	@Scheduled(cron = "0/5 * * * * *")
	public void checkKafkaServerAlive() {
		Elapsed elapsed = new Elapsed();

		// Called on every five-second run, so the consumer start is requested each time, followed
		// by a ping through the producer.
		kafkaConsumerService.start();
		kafkaProducerService.sendPing();

		log.info( "{}", String.format("%25s: %s", "checkKafkaServerAlive" , TimeUtils.elapsedTimeStr( elapsed.nanoSeconds() ) ) );
	}

	@Async
	@Scheduled(cron = "0/5 * * * * *")
	public void checkSessionTimeout() {

		// The timeout sweep runs only while the COMM_02 alarm is enabled, and its configured value
		// must also exist and be positive.
		if ( !TsiAlarmManager.getInstance().checkAlarm( TsiAlarmConfigVo.COMM_02 ) ) {
			return ;
		}
		Elapsed elapsed = new Elapsed();

		long timeout = 0L;

		TsiAlarmConfigVo vo = TsiAlarmManager.getInstance().get( TsiAlarmConfigVo.COMM_02 );
		if ( vo == null ) {
			// ALARM CONFIG 테이블에 설정값이 없음
			return ;
		}

		// The configured value is multiplied by 1000 before use, e.g. a value of 30 becomes 30000;
		// zero or negative results are logged and the sweep is skipped.
		timeout = vo.getValue() * 1000 ;
		if ( timeout <= 0 ) {
			// 잘못된 설정값
			log.error( "checkSessionTimeout: timeout value error: {}" , timeout );

			return ;
		}

		TsiNodeManager.getInstance().checkSessionTimeout( timeout );

		log.info( "{}", String.format("%25s: %s", "checkSessionTimeout" , TimeUtils.elapsedTimeStr( elapsed.nanoSeconds() ) ) );
	}

	@Async
	@Scheduled(cron = "0/10 * * * * *")
	public void reportNodeSessionAlive() {
		Elapsed elapsed = new Elapsed();

		TsiNodeManager.getInstance().reportNodeSessions();
		TsiSessionManager.getInstance().reportChannelSessions();

		log.info( "{}", String.format("%25s: %s", "reportNodeSessionAlive" , TimeUtils.elapsedTimeStr( elapsed.nanoSeconds() ) ) );

	}

	@Async
	@Scheduled(cron = "0 * * * * *")
	public void staticsForPacketMinute() {
		Elapsed elapsed = new Elapsed();

		TsiTpmsManager.getInstance().resetMinute();

		log.info( "{}", String.format("%25s: %s", "staticsForPacketMinute" , TimeUtils.elapsedTimeStr( elapsed.nanoSeconds() ) ) );
	}

	@Async
	@Scheduled(cron = "0 0 0 * * *")
	public void staticsForPacketDay() {
		Elapsed elapsed = new Elapsed();

		TsiTpmsManager.getInstance().resetDay();

		log.info( "{}", String.format("%25s: %s", "staticsForPacketDay" , TimeUtils.elapsedTimeStr( elapsed.nanoSeconds() ) ) );
	}

	@Async
	@Scheduled(cron = "0 * * * * *")
	public void loadBaseDatabase() {
		Elapsed elapsed = new Elapsed();

		tsiDatabaseService.loadDatabase();

		// The process state is written only after loadDatabase returns, so a load that throws
		// leaves it untouched for that minute.
		tsiDatabaseService.updateProcessState( 1 );

		log.info( "{}", String.format("%25s: %s", "loadBaseDatabase" , TimeUtils.elapsedTimeStr( elapsed.nanoSeconds() ) ) );
	}
}
