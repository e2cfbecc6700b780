/*
 * Tracks known nodes by id, refreshes their installed flags around a load pass, logs a table of
 * node session state, and raises a receive-timeout alarm for connected nodes that have gone quiet.
 * beforeLoading and afterLoading bracket a load: the first clears each node's check flag, and the
 * second copies that flag into the installed flag of registered nodes. checkSessionTimeout walks
 * the same map as the report, queues an alarm record with the database process bean, and closes
 * the stale node's channel.
 */
package com.ixrovo.comm.server.repository;

import com.ixrovo.app.common.app.AppUtils;
import com.ixrovo.app.common.xnet.NettyUtils;
import com.ixrovo.comm.server.mybatis.vo.AbstractDbmsVo;
import com.ixrovo.comm.server.mybatis.vo.AlarmOccrVo;
import com.ixrovo.comm.server.process.dbms.TsiCvimDbmsProcess;
import com.ixrovo.comm.server.vo.TsiAlarmConfigVo;
import com.ixrovo.comm.server.vo.TsiNodeVo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TsiNodeManager {
    private static volatile TsiNodeManager _instance = null;

    private ConcurrentHashMap<Long, TsiNodeVo> tsiNodeVoMap = new ConcurrentHashMap<Long, TsiNodeVo>();
    private TsiCvimDbmsProcess tsiCvimDbmsService;

    public static TsiNodeManager getInstance() {
        if (_instance == null) {
            synchronized (TsiNodeManager.class) {
                if (_instance == null) {
                    _instance = new TsiNodeManager();
                }
            }
        }
        return _instance;
    }

    private TsiNodeManager() {
        // The bean is fetched once, on the first getInstance call, so AppUtils must be able to
        // supply it by then.
        tsiCvimDbmsService = (TsiCvimDbmsProcess) AppUtils.getBean(TsiCvimDbmsProcess.class);
    }

    public TsiNodeVo get(long nodeId) {
        return tsiNodeVoMap.get(nodeId);
    }

    public void put(long nodeId, TsiNodeVo vo) {
        tsiNodeVoMap.put(nodeId, vo);
    }

    public int size() {
        return tsiNodeVoMap.size();
    }

    public boolean containsKey(long keyId) {
        return tsiNodeVoMap.containsKey(keyId);
    }

    /**
     * Must run before the load pass so that nodes the pass does not mark stay false; without it a
     * node marked in an earlier load would keep a stale true check.
     */
    public void beforeLoading() {
        for (Map.Entry<Long, TsiNodeVo> obj : tsiNodeVoMap.entrySet()) {
            // check 정보를 false로 지정 
            obj.getValue().setCheckInstalled(false);
        }
    }

    /**
     * Unregistered nodes are skipped and keep whatever installed value they already have.
     */
    public void afterLoading() {
        for (Map.Entry<Long, TsiNodeVo> obj : tsiNodeVoMap.entrySet()) {
            if (obj.getValue().isRegistered()) {
                // 등록된 장비는 로딩 중 확인된 설치 여부로 설정
                obj.getValue().setInstalled(obj.getValue().isCheckInstalled());
            }
        }
    }

    public void reportNodeSessions() {
        log.info("================================================================================================================");
        log.info("Report Node Sessions: {} Nodes.", tsiNodeVoMap.size());
        int  registered = 0;
        int  unknown    = 0;
        int  connected  = 0;

        // Each call builds its own formatter, since SimpleDateFormat is not safe to share across
        // threads; times print in GMT+9, so a time of 0 shows as 1970-01-01 09:00:00.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+9"));

        log.info("{}", String.format("%10s %4s %7s %19s %19s %9s %6s %19s  Remote-Address","ID","UNTC","Connect","Connect Time","Disconnect Time","Connected","Closed","Last-Recv-Time"));
        log.info("----------------------------------------------------------------------------------------------------------------");

        for (Map.Entry<Long, TsiNodeVo> obj : tsiNodeVoMap.entrySet()) {
            TsiNodeVo node = obj.getValue();
            // The UNTC column is four Y/N letters for installed, send-node, send-test and
            // send-cvim, so a node that is installed and sends only cvim data shows YNNY.
            String check = "";
            check += (node.isInstalled()) ? "Y" : "N";
            check += (node.isSendNode())  ? "Y" : "N";
            check += (node.isSendTest())  ? "Y" : "N";
            check += (node.isSendCvim())  ? "Y" : "N";

            if (node.isRegistered()) { 
                registered++; 
            } else { 
                unknown++; 
            }

            String connect;
            String info;

            // The remote address is read from the channel only for connected nodes; the others
            // print --- and are not counted as connected.
            if (node.isConnect()) {
                connected++;
                connect = "Y";
                info = NettyUtils.getRemoteAddress(node.getChannel());
            } else {
                connect = "N";
                info = "---";
            }

            String connectTm    = sdf.format(new Date(node.getConnectTm()));
            String disconnectTm = sdf.format(new Date(node.getDisconnectTm()));
            String lastCommTm   = sdf.format(new Date(node.getLastCommTm()));

            log.info("{}", String.format("%10s %4s %7s %19s %19s %9d %6d %19s  %s",
                node.getKey(),
                check,
                connect,
                connectTm,
                disconnectTm,
                node.getConnectCount().get(),
                node.getDisconnectCount().get(),
                lastCommTm,
                info));
        }

        log.info("----------------------------------------------------------------------------------------------------------------");
        log.info("Total Nodes: {} EA, Registered: {} EA, Unknown: {} EA, Connected: {} EA", tsiNodeVoMap.size(), registered, unknown, connected);
        log.info("==============================================");
    }


    /**
     * timeout is in milliseconds, like the difference from currentTimeMillis; with timeout 60000,
     * a connected node last heard 70000 ms ago is alarmed and closed, while one at exactly 60000
     * is left open.
     */
    public void checkSessionTimeout(long timeout) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+9"));

        long currTm = System.currentTimeMillis();
        long diffTm = 0;

        for (Map.Entry<Long, TsiNodeVo> obj : tsiNodeVoMap.entrySet()) {
            TsiNodeVo node = obj.getValue();
            if (node.isConnect()) {
                diffTm = currTm - node.getLastCommTm();
                if (diffTm > timeout) {
                    // Each node gets its own try, so a failure on one is logged and the loop goes
                    // on to the rest.
                    try {
                        AlarmOccrVo alarm = new AlarmOccrVo(AbstractDbmsVo.DBMS_ALARM_OCCR_HS);
                        alarm.setAlarmCode(TsiAlarmConfigVo.COMM_02);
                        alarm.setAlarmTarget(node.getKey());
                        // The alarm carries the node key as target and its remote IP as value, and
                        // is queued before the channel is closed.
                        alarm.setAlarmValue(NettyUtils.getRemoteIpAddress(node.getChannel()));
                        tsiCvimDbmsService.add(alarm, (int)Thread.currentThread().getId());

                        String connectTm  = sdf.format(new Date(node.getConnectTm()));
                        String lastCommTm = sdf.format(new Date(node.getLastCommTm()));
                        log.warn("Node: {}, Recv Timeout: Connect: {}, LastCommTime: {}", node.getKey(), connectTm, lastCommTm);

                        node.getChannel().close();
                    } catch (Exception ex) {
                        log.error("{}", ex.getMessage());
                    }
                }
            }
        }
    }

}
