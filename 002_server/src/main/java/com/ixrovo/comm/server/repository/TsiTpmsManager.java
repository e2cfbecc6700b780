/*
 * Gathers per-second throughput. readPacket adds one to the packet counter and the buffer length
 * to the byte counter. resetSecond takes both counters through reset(), stores the results in a
 * CommStatusVo along with the current channel count, and queues it to DBMS queue 0. The minute and
 * day hooks do nothing.
 */
package com.ixrovo.comm.server.repository;

import com.ixrovo.comm.server.process.dbms.TsiCvimDbmsProcess;
import com.ixrovo.comm.server.protocol.TsiCpuPacket;
import com.ixrovo.comm.server.vo.mariadb.AbstractDbmsVo;
import com.ixrovo.comm.server.vo.mariadb.CommStatusVo;
import com.ixrovo.comm.server.vo.mariadb.KafkaTransVo;
import com.ixrovo.comm.server.xnet.NetUtils;
import com.ixrovo.common.utils.Counter;

import javax.annotation.PostConstruct;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TsiTpmsManager {
    private final TsiCvimDbmsProcess dbmsProcess;
    private final TsiSessionManager sessionManager;

    private final Counter readTPS = new Counter();
    private final Counter readBPS = new Counter();

    @Getter
    private final KafkaTransVo kafkaTransVo = new KafkaTransVo( AbstractDbmsVo.DBMS_KAFKA_TRANS_HS );
    @PostConstruct
    void init(){
        kafkaTransVo.setHostName( NetUtils.getHostName() );
    }

    public void readPacket(TsiCpuPacket packet) {
        readTPS.increment();
        readBPS.add(packet.getBuf().length);
    }

    public void resetSecond(int serverId, String hostName) {
        CommStatusVo stat = new CommStatusVo( AbstractDbmsVo.DBMS_TPMS_STAT_1S );
        // The values reset() returns are stored as this interval's transaction and byte totals.
        long trans = this.readTPS.reset();
        long bytes = this.readBPS.reset();
        stat.setHostName( hostName );
        stat.setId( serverId );
        stat.setTrans( trans );
        stat.setBytes( bytes );
        stat.setSessions( sessionManager.getChannelCount() );
        // Status rows always go to DBMS queue index 0.
        dbmsProcess.add( stat, 0 );
    }

    public void resetMinute() {
    }

    public void resetDay() {
    }

    public TsiTpmsManager(TsiCvimDbmsProcess dbmsProcess, TsiSessionManager sessionManager) {
        this.dbmsProcess = dbmsProcess;
        this.sessionManager = sessionManager;
    }

}
