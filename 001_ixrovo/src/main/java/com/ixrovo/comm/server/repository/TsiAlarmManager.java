/*
 * Keeps alarm settings keyed by alarm code in one process-wide instance, and answers whether a
 * code is enabled and whether a reading crosses its threshold. Settings go in through put and are
 * read by checkAlarm and isAlarm, which both treat an unknown code as off. A process-state record
 * is also held here for other code to fetch.
 */
package com.ixrovo.comm.server.repository;

import com.ixrovo.comm.server.mybatis.vo.AbstractDbmsVo;
import com.ixrovo.comm.server.mybatis.vo.ProcessStateVo;
import com.ixrovo.comm.server.vo.TsiAlarmConfigVo;

import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TsiAlarmManager {
    /**
     * Declared volatile and checked twice in getInstance, so only one instance is built and other
     * threads see it fully set up.
     */
    private static volatile TsiAlarmManager _instance = null;

    private ConcurrentHashMap<String, TsiAlarmConfigVo> tsiAlarmConfigMap = new ConcurrentHashMap<String, TsiAlarmConfigVo>();
    private ProcessStateVo processStateVo = new ProcessStateVo(AbstractDbmsVo.DBMS_PROCESS_STATE);

    public static TsiAlarmManager getInstance() {
        if (_instance == null) {
            synchronized (TsiAlarmManager.class) {
                if (_instance == null) {
                    _instance = new TsiAlarmManager();
                }
            }
        }
        return _instance;
    }

    private TsiAlarmManager() {
    }

    public ProcessStateVo getProcessStateVo() {
        return processStateVo;
    }

    public TsiAlarmConfigVo get(String code) {
        return tsiAlarmConfigMap.get(code);
    }

    public void put(String code, TsiAlarmConfigVo vo) {
        tsiAlarmConfigMap.put(code, vo);
    }

    public int size() {
        return tsiAlarmConfigMap.size();
    }

    public boolean containsKey(String keyId) {
        return tsiAlarmConfigMap.containsKey(keyId);
    }

    public boolean checkAlarm(String alarmCode) {
        TsiAlarmConfigVo vo = get(alarmCode);
        if (vo != null) {
            return vo.isUseYn();
        }
        return false;
    }

    /**
     * Fires only when the code exists, is enabled, and alarmValue is strictly above the configured
     * value: with a configured value of 10, a reading of 10 returns false and 11 returns true.
     */
    public boolean isAlarm(String alarmCode, int alarmValue) {
        TsiAlarmConfigVo vo = get(alarmCode);
        if (vo != null) {
            if (vo.isUseYn()) {
                return (alarmValue > vo.getValue());
            }
        }
        return false;
    }

}
