/*
 * Receives the ping records written by KafkaProducerService.sendPing and turns each one into a
 * status-1 KafkaTransVo row with send and receive latencies in microseconds. It reads the pending
 * ping's nanoTime and acknowledgment latency from the KafkaTransVo shared through TsiTpmsManager,
 * which sendPing fills before sending and again on acknowledgment. System.nanoTime values are
 * comparable only within one JVM, so the elapsed times hold for pings sent by this process.
 */
package com.ixrovo.comm.server.kafka;

import com.ixrovo.app.common.app.AppUtils;
import com.ixrovo.app.common.utils.TimeUtils;
import com.ixrovo.comm.server.mybatis.vo.AbstractDbmsVo;
import com.ixrovo.comm.server.mybatis.vo.KafkaTransVo;
import com.ixrovo.comm.server.process.dbms.TsiCvimDbmsProcess;
import com.ixrovo.comm.server.repository.TsiTpmsManager;

import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.kafka.support.Acknowledgment;

public class TsiKafkaConsumerWorker implements MessageListener<String, Long> {
    private static final Logger log = LoggerFactory.getLogger(TsiKafkaConsumerWorker.class);

    /**
     * Looked up through AppUtils because KafkaConsumerService creates the worker with new, outside
     * injection.
     */
    private TsiCvimDbmsProcess tsiCvimDbmsService;

    public TsiKafkaConsumerWorker() {
        super();

        this.tsiCvimDbmsService = AppUtils.getBean(TsiCvimDbmsProcess.class);
    }

    @Override
    public void onMessage(ConsumerRecord<String, Long> record) {
        Long sendNanoTime = (Long) record.value();
        Long recvNanoTime = System.nanoTime();
        KafkaTransVo stat = new KafkaTransVo(AbstractDbmsVo.DBMS_KAFKA_TRANS_HS);
        stat.setHostName(TsiTpmsManager.getInstance().getKafkaTransVo().getHostName());
        stat.setStatus(1);
        // Equal values mean this record is the latest ping, so the stored acknowledgment latency
        // is kept. For example, sent at 1,000,000,000 ns and read at 1,004,000,000 ns gives a
        // recvTm of 4,000 µs.
        if (TsiTpmsManager.getInstance().getKafkaTransVo().getSendNanoTime() == sendNanoTime) {
            stat.setSendTm(TsiTpmsManager.getInstance().getKafkaTransVo().getSendTm());
            stat.setRecvTm(TimeUnit.MICROSECONDS.convert(Math.abs(recvNanoTime - sendNanoTime), TimeUnit.NANOSECONDS));
        } else {
            // On a mismatch, for example when a newer ping replaced the stored value or a failed
            // send cleared it to 0, no acknowledgment latency is known. The receive latency then
            // fills both fields.
            stat.setRecvTm(TimeUnit.MICROSECONDS.convert(Math.abs(recvNanoTime - sendNanoTime), TimeUnit.NANOSECONDS));
            stat.setSendTm(stat.getRecvTm());
            log.info("recv ping success, sendNanoTime miss match: {}, {}", sendNanoTime,
                    TimeUtils.elapsedTimeStr(recvNanoTime - sendNanoTime));
        }
        this.tsiCvimDbmsService.add(stat, (int) Thread.currentThread().getId());

        log.info("recv ping success: {}, {}", sendNanoTime, TimeUtils.elapsedTimeStr(recvNanoTime - sendNanoTime));
    }

    @Override
    public void onMessage(ConsumerRecord<String, Long> record, Acknowledgment acknowledgment) {
        try {
            Long sendNanoTime = (Long) record.value();
            Long recvNanoTime = System.nanoTime();
            log.info("recv ping success, ack: {}, {}", sendNanoTime, TimeUtils.elapsedTimeStr(recvNanoTime - sendNanoTime));
        } catch (Exception e) {
            log.error("onMessage：" + e.getMessage());
        }
    }

}
