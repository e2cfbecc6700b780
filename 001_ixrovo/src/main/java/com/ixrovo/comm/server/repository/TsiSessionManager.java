/*
 * Holds server-wide session state: a running session count, a map from each Netty channel to the
 * node it serves, and a run flag. The count changes only through add and remove, apart from the
 * channel map, so the two can differ; reportChannelSessions prints the count and then each mapped
 * channel. A channel stays in the map until removeChannel is called for it.
 */
package com.ixrovo.comm.server.repository;

import com.ixrovo.app.common.utils.Counter;
import com.ixrovo.app.common.xnet.NettyUtils;
import com.ixrovo.comm.server.vo.TsiNodeVo;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TsiSessionManager {
    /**
     * Named key for attaching a node to a Netty channel; AttributeKey.valueOf gives back the same
     * key object for every lookup of this name.
     */
    public static final AttributeKey<TsiNodeVo> TSI_NODE_ATTRIBUTE_KEY = AttributeKey.valueOf("TsiNode");

    private static volatile TsiSessionManager _instance = null;
    /**
     * volatile so a flag set by start or stop on one thread is seen by other threads reading
     * isServerRun.
     */
    private volatile boolean serverRun;

    private Counter sessions = new Counter();
    private ConcurrentHashMap<Channel, TsiNodeVo> channelNodeMap = new ConcurrentHashMap<Channel, TsiNodeVo>();

    public static TsiSessionManager getInstance() {
        if (_instance == null) {
            synchronized (TsiSessionManager.class) {
                if (_instance == null) {
                    _instance = new TsiSessionManager();
                }
            }
        }
        return _instance;
    }

    private TsiSessionManager() {
    }

    /**
     * Returns the counter's result narrowed from long to int.
     */
    public int add() {
        return (int)sessions.increment();
    }

    public int remove() {
        return (int)sessions.decrement();
    }

    public int get() {
        return (int)sessions.get();
    }

    public void addChannel(Channel channel, TsiNodeVo vo) {
        channelNodeMap.put(channel, vo);
    }

    public void removeChannel(Channel channel) {
        channelNodeMap.remove(channel);
    }

    public TsiNodeVo getNodeVo(Channel channel) {
        return channelNodeMap.get(channel);
    }

    public void start() {
        serverRun = true;
    }

    public void stop() {
        serverRun = false;
    }

    public boolean isServerRun() {
        return serverRun;
    }

    public void reportChannelSessions() {
        log.info("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        log.info("Report Channel Sessions: {} Sessions.", sessions.get());
        log.info("{}", String.format("%10s %7s  Remote-Address","ID","Active"));
        log.info("----------------------------------------------------------------------------------------------------------------");

        for (Map.Entry<Channel, TsiNodeVo> obj : channelNodeMap.entrySet()) {
            Channel channel = obj.getKey();
            TsiNodeVo vo = obj.getValue();

            // Active is read from the channel itself, so a closed channel still in the map shows
            // false.
            log.info("{}", String.format("%10s %7s  %s", 
                vo.getNodeId(),
                channel.isActive(),
                NettyUtils.getRemoteAddress(channel)));
        }

        log.info("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
    }

}
