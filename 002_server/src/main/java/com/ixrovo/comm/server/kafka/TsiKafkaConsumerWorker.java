/*
 * Consumes ping messages whose value is a System.nanoTime reading taken when the ping was sent,
 * measures how long the ping took to arrive, and records that delay as a Kafka transfer history
 * row. The plain onMessage builds a KafkaTransVo with the host name held by the shared
 * TsiTpmsManager. It then queues that row to worker 0 of the DBMS process, which writes it to the
 * database. The acknowledging variant only logs the elapsed time and swallows any exception.
 */
package com.ixrovo.comm.server.kafka;

import com.ixrovo.comm.server.process.dbms.TsiCvimDbmsProcess;
import com.ixrovo.comm.server.repository.TsiTpmsManager;
import com.ixrovo.comm.server.vo.mariadb.AbstractDbmsVo;
import com.ixrovo.comm.server.vo.mariadb.KafkaTransVo;
import com.ixrovo.common.utils.TimeUtils;

import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.kafka.support.Acknowledgment;

public class TsiKafkaConsumerWorker implements MessageListener<String, Long> {
	private static final Logger log = LoggerFactory.getLogger(TsiKafkaConsumerWorker.class);

	@Override
	public void onMessage(ConsumerRecord<String, Long> consumerRecord) {
		Long sendNanoTime = consumerRecord.value();
		Long recvNanoTime = System.nanoTime();
		KafkaTransVo stat = new KafkaTransVo(AbstractDbmsVo.DBMS_KAFKA_TRANS_HS);
		stat.setHostName(tpmsManager.getKafkaTransVo().getHostName());
		stat.setStatus(1L);
		// When this condition holds, the send timestamp recorded in the manager is reused;
		// otherwise sendTm is set to the same value as the measured recvTm.
		if( tpmsManager.getKafkaTransVo().getSendNanoTime() == sendNanoTime ) {
			stat.setSendTm(tpmsManager.getKafkaTransVo().getSendTm());
			// The gap is converted from nanoseconds to whole microseconds, truncating, so a gap of
			// 2,500,900 ns stores 2500; Math.abs keeps the value non-negative.
			stat.setRecvTm( TimeUnit.MICROSECONDS.convert( Math.abs(recvNanoTime-sendNanoTime), TimeUnit.NANOSECONDS ) );
		}
		else {
			stat.setRecvTm( TimeUnit.MICROSECONDS.convert( Math.abs(recvNanoTime-sendNanoTime), TimeUnit.NANOSECONDS ) );
			stat.setSendTm(stat.getRecvTm());
			log.info("recv ping success, sendNanoTime miss match: {}, {}", sendNanoTime, TimeUtils.elapsedTimeStr(recvNanoTime-sendNanoTime) );
		}
		// Index 0 sends every ping row to the first DBMS worker; if that queue is full, add
		// returns false and the row is dropped.
		dbmsProcess.add(stat, 0);
		log.info("recv ping success: {}, {}", sendNanoTime, TimeUtils.elapsedTimeStr(recvNanoTime-sendNanoTime) );
	}

	@Override
	public void onMessage(@NotNull ConsumerRecord<String, Long> consumerRecord, Acknowledgment acknowledgment) {
		try {
			Long sendNanoTime = consumerRecord.value();
			Long recvNanoTime = System.nanoTime();
			log.info("recv ping success, ack: {}, {}", sendNanoTime, TimeUtils.elapsedTimeStr(recvNanoTime-sendNanoTime) );
		} catch (Exception e) {
			log.error("KafkaConsumerWorker.onMessage：{}",e.getMessage());
		}
	}

	private final TsiTpmsManager tpmsManager;
	private final TsiCvimDbmsProcess dbmsProcess;

	public TsiKafkaConsumerWorker(TsiTpmsManager tpmsManager, TsiCvimDbmsProcess dbmsProcess) {
		this.tpmsManager = tpmsManager;
		this.dbmsProcess = dbmsProcess;
	}
}
