/*
 * Tracks live sessions in two separate ways: a session counter, and a concurrent map from each
 * Netty Channel to its TsiNodeVo. add and remove change only the counter, and addChannel and
 * removeChannel change only the map, so getCount and getChannelCount can differ. The attribute-key
 * constants name the values that channels carry.
 */
package com.ixrovo.comm.server.repository;

import com.ixrovo.comm.server.vo.TsiNodeVo;
import com.ixrovo.comm.server.xnet.NettyUtils;
import com.ixrovo.common.utils.Counter;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TsiSessionManager {
    private static final Logger log = LoggerFactory.getLogger(TsiSessionManager.class);

    /**
     * AttributeKey.valueOf returns the pooled key for a name, so code that looks up "TsiNode"
     * elsewhere gets this same key.
     */
    public static final AttributeKey<TsiNodeVo> TSI_NODE_ATTRIBUTE_KEY = AttributeKey.valueOf("TsiNode");
    public static final AttributeKey<Integer> PKT_Q_IDX_KEY = AttributeKey.valueOf("pktQIdx");
    public static final AttributeKey<Integer> DBMS_Q_IDX_KEY = AttributeKey.valueOf("dbmsQIdx");
    public static final AttributeKey<Integer> LOG_Q_IDX_KEY = AttributeKey.valueOf("logQIdx");
    public static final String MDC_LOGGING_HANDLER_NAME = "dumpLogger";
    public static final AttributeKey<Boolean> UNAUTHENTICATED_KEY = AttributeKey.valueOf("unauthenticated");
    private final Counter sessions = new Counter();
    private final ConcurrentHashMap<Channel, TsiNodeVo> channelNodeMap = new ConcurrentHashMap<>();

    /**
     * Each returns the counter value after the change, narrowed to int.
     */
    public int add() { return (int) sessions.increment(); }
    public int remove() { return (int) sessions.decrement(); }
    public int getCount() { return (int) sessions.get(); }
    public int getChannelCount() { return channelNodeMap.size(); }

    /**
     * A null channel is ignored, and adding the same channel again replaces its node.
     */
    public void addChannel(Channel channel, TsiNodeVo vo) {
        if (channel == null) return;
        channelNodeMap.put(channel, vo);
    }

    public void removeChannel(Channel channel) {
        if (channel == null) return;
        channelNodeMap.remove(channel);
    }

    public TsiNodeVo getNodeVo(Channel channel) {
        if (channel == null) return null;
        return channelNodeMap.get(channel);
    }

    /**
     * The heading uses the session counter while the rows come from the map, so the two counts can
     * disagree.
     */
    public void reportChannelSessions() {
        log.info("{}", "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        log.info("Report Channel Sessions: {} Sessions.", sessions.get());

        log.info("{}", String.format("%10s %7s  %s", "ID", "Active", "Remote-Address"));
        log.info("{}", "----------------------------------------------------------------------------------------------------------------");

        for (Map.Entry<Channel, TsiNodeVo> obj : channelNodeMap.entrySet()) {
            Channel channel  = obj.getKey();
            TsiNodeVo node = obj.getValue();
            log.info("{}", String.format("%10s %7s  %s", node.getNodeId(), channel.isActive(),
                    NettyUtils.getRemoteAddress(channel)));
        }
        log.info("{}", "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
    }

    /**
     * Returns the live map itself, so a caller's changes affect this manager.
     */
    public ConcurrentHashMap<Channel, TsiNodeVo> getChannelNodeMap() {
        return channelNodeMap;
    }


}
