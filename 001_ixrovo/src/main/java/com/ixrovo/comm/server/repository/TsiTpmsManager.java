/*
 * Counts packets and bytes read over three windows, per second, per minute and per day, and
 * reports the per-second figures. readPacket adds to all six counters at once; resetSecond zeroes
 * the second pair and sends its values, with the server id and current session count, to the
 * database process, while resetMinute and resetDay only zero their pairs. A Kafka transfer record
 * tagged with this host's name is kept for other code to fetch.
 */
package com.ixrovo.comm.server.repository;

import com.ixrovo.app.common.app.AppUtils;
import com.ixrovo.app.common.utils.Counter;
import com.ixrovo.app.common.xnet.NetUtils;
import com.ixrovo.comm.server.mybatis.vo.AbstractDbmsVo;
import com.ixrovo.comm.server.mybatis.vo.CommStatusVo;
import com.ixrovo.comm.server.mybatis.vo.KafkaTransVo;
import com.ixrovo.comm.server.process.dbms.TsiCvimDbmsProcess;
import com.ixrovo.comm.server.protocol.TsiCpuPacket;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TsiTpmsManager {
    private static volatile TsiTpmsManager _instance = null;

    private TsiCvimDbmsProcess tsiCvimDbmsService;

    private Counter readTPS;
    private Counter readTPM;
    private Counter readTPD;

    private Counter readBPS;
    private Counter readBPM;
    private Counter readBPD;

    private KafkaTransVo kafkaTransVo;

    public static TsiTpmsManager getInstance() {
        if (_instance == null) {
            synchronized (TsiTpmsManager.class) {
                if (_instance == null) {
                    _instance = new TsiTpmsManager();
                }
            }
        }
        return _instance;
    }

    private TsiTpmsManager() {
        this.readTPS  = new Counter();
        this.readTPM  = new Counter();
        this.readTPD  = new Counter();

        this.readBPS  = new Counter();
        this.readBPM  = new Counter();
        this.readBPD  = new Counter();

        this.kafkaTransVo = new KafkaTransVo(AbstractDbmsVo.DBMS_KAFKA_TRANS_HS);
        kafkaTransVo.setHostName(NetUtils.getHostName());

        tsiCvimDbmsService  = (TsiCvimDbmsProcess) AppUtils.getBean(TsiCvimDbmsProcess.class);
    }

    public KafkaTransVo getKafkaTransVo() {
        return this.kafkaTransVo;
    }

    /**
     * Three packets of 20, 30 and 50 bytes add 3 to each TP counter and 100 to each BP counter.
     */
    public void readPacket(TsiCpuPacket packet) {
        this.readTPS.increment();
        this.readBPS.add(packet.getBuf().length);

        this.readTPM.increment();
        this.readBPM.add(packet.getBuf().length);

        this.readTPD.increment();
        this.readBPD.add(packet.getBuf().length);
    }

    public void resetSecond(int serverId) {
        CommStatusVo stat = new CommStatusVo(AbstractDbmsVo.DBMS_TPMS_STAT_1S);

        // The values reset returns are stored as this second's trans and bytes, and packets read
        // after this point count toward the next report.
        long trans = this.readTPS.reset();
        long bytes = this.readBPS.reset();

        stat.setId(serverId);
        stat.setTrans(trans);
        stat.setBytes(bytes);
        stat.setSessions(TsiSessionManager.getInstance().get());

        tsiCvimDbmsService.add(stat, (int)Thread.currentThread().getId());
    }

    /**
     * The minute and day values are zeroed here without being reported.
     */
    public void resetMinute() {
        this.readTPM.reset();
        this.readBPM.reset();
    }

    public void resetDay() {
        this.readTPD.reset();
        this.readBPD.reset();
    }
}
