/*
 * Holds node records in two concurrent maps, one by node id and one by IP address, which callers
 * must keep in step since each put touches a single map. The beforeLoading and afterLoading pair
 * wraps a reload: the first clears every node's checkInstalled flag, the second copies that flag
 * into installed for registered nodes.
 */
package com.ixrovo.comm.server.repository;

import com.ixrovo.comm.server.vo.TsiNodeVo;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class TsiNodeManager {
    @Getter
    private final ConcurrentHashMap<Long, TsiNodeVo> tsiNodeVoMap = new ConcurrentHashMap<>();

    @Getter
    private final ConcurrentHashMap<String, TsiNodeVo> ipAddrMap = new ConcurrentHashMap<>();


    /**
     * computeIfAbsent runs the function atomically and at most once for a missing id; if it
     * returns null nothing is stored and null comes back.
     */
    public TsiNodeVo getOrCompute(long nodeId, Function<Long, TsiNodeVo> function) {
        return this.tsiNodeVoMap.computeIfAbsent(nodeId, function);
    }

    public TsiNodeVo get(long nodeId) {
        return this.tsiNodeVoMap.get(nodeId);
    }

    public void put(long nodeId, TsiNodeVo vo) {
        this.tsiNodeVoMap.put(nodeId, vo);
    }

    public int size() {
        return this.tsiNodeVoMap.size();
    }

    /**
     * This is the map's live values view, so changes made while iterating can show up.
     */
    public Collection<TsiNodeVo> getAllNodes() {
        return this.tsiNodeVoMap.values();
    }

    public TsiNodeVo getIpAddr(String ipAddr) {
        if (ipAddr == null || ipAddr.isEmpty()) return null;
        return this.ipAddrMap.get(ipAddr);
    }

    public void putIpAddr(String ipAddr, TsiNodeVo vo) {
        if (ipAddr == null || ipAddr.isEmpty()) return;
        this.ipAddrMap.put(ipAddr, vo);
    }

    public void removeIpAddr(String ipAddr) {
        if (ipAddr == null || ipAddr.isEmpty()) return;
        this.ipAddrMap.remove(ipAddr);
    }

    public int sizeIpAddr() {
        return this.ipAddrMap.size();
    }

    public boolean containsKey(long key) {
        return this.tsiNodeVoMap.containsKey(key);
    }

    public void beforeLoading() {
        for (Map.Entry<Long, TsiNodeVo> obj: tsiNodeVoMap.entrySet()) {
            obj.getValue().setCheckInstalled(false);
        }
    }

    public void afterLoading() {
        for (Map.Entry<Long, TsiNodeVo> obj: tsiNodeVoMap.entrySet()) {
            // Unregistered nodes keep their installed value; a registered node whose
            // checkInstalled was not set back to true between the two calls ends up not installed.
            if (obj.getValue().isRegistered()) {
                obj.getValue().setInstalled(obj.getValue().isCheckInstalled());
            }
        }
    }

}
