/*
 * Keeps node-add records in a concurrent map keyed by node id; get returns null for an id with no
 * record and put replaces any earlier record for the same id.
 */
package com.ixrovo.comm.server.repository;

import com.ixrovo.comm.server.vo.TsiNodeAddVo;

import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class TsiNodeAddManager {
    private final ConcurrentHashMap<Long, TsiNodeAddVo> tsiNodeAddMap = new ConcurrentHashMap<>();

    public TsiNodeAddVo get(long nodeId) {
        return this.tsiNodeAddMap.get(nodeId);
    }

    public void put(long nodeId, TsiNodeAddVo vo) {
        this.tsiNodeAddMap.put(nodeId, vo);
    }

    public int size() {
        return this.tsiNodeAddMap.size();
    }

    public boolean containsKey(long key) {
        return this.tsiNodeAddMap.containsKey(key);
    }

}
