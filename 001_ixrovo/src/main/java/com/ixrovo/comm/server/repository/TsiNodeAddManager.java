/*
 * Holds extra node data keyed by node id in one process-wide map, built lazily on the first
 * getInstance call and shared by every caller; get returns null for an id never put, and put
 * replaces any earlier entry for the same id.
 */
package com.ixrovo.comm.server.repository;

import com.ixrovo.comm.server.vo.TsiNodeAddVo;

import java.util.concurrent.ConcurrentHashMap;

public class TsiNodeAddManager {
    private static volatile TsiNodeAddManager _instance = null;
    private ConcurrentHashMap<Long, TsiNodeAddVo> tsiNodeAddMap = new ConcurrentHashMap<Long, TsiNodeAddVo>();

    public static TsiNodeAddManager getInstance() {
        if (_instance == null) {
            synchronized (TsiNodeAddManager.class) {
                if (_instance == null) {
                    _instance = new TsiNodeAddManager();
                }
            }
        }
        return _instance;
    }

    private TsiNodeAddManager() {
    }

    public TsiNodeAddVo get(long nodeId) {
        return tsiNodeAddMap.get(nodeId);
    }

    public void put(long nodeId, TsiNodeAddVo vo) {
        tsiNodeAddMap.put(nodeId, vo);
    }

    public int size() {
        return tsiNodeAddMap.size();
    }

    public boolean containsKey(long keyId) {
        return tsiNodeAddMap.containsKey(keyId);
    }

}
