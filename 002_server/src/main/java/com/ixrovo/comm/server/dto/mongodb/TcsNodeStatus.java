/*
 * Holds one node's immutable status snapshot, built through the Lombok builder on the constructor,
 * and flattens it into one delimited text line with toDataString. A connected node yields a
 * comma-separated header followed by the control, abnormal and per-signal sections, joined by '^'.
 * A disconnected node yields only the node id and the connection flag.
 */
package com.ixrovo.comm.server.dto.mongodb;

import com.ixrovo.comm.server.dto.TsiCvimAbnormal;
import com.ixrovo.comm.server.dto.TsiCvimControl;
import com.ixrovo.comm.server.dto.TsiCvimStatus;
import com.ixrovo.common.utils.StringUtils;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import java.util.List;

@Getter
@ToString
public class TcsNodeStatus
{
    private final Long _id;
    private final Long nodeId;
    private final boolean isConnect;
    private final String collectTime;
    private final String tscDateTime;
    private final int cycleElapsedTime;
    private final TsiCvimControl tscControlInfo;
    private final TsiCvimAbnormal tscAbnormalInfo;
    /**
     * Stored as given and written into the header; it is not checked against the size of
     * signalStatusInfos.
     */
    private final int signalStatusInfoCount;
    private final List<TsiCvimStatus> signalStatusInfos;

    @Builder
    public TcsNodeStatus(
            Long _id,
            Long nodeId,
            boolean isConnect,
            String collectTime,
            String tscDateTime,
            int cycleElapsedTime,
            TsiCvimControl tscControlInfo,
            TsiCvimAbnormal tscAbnormalInfo,
            int signalStatusInfoCount,
            List<TsiCvimStatus> signalStatusInfos
    )
    {
        this._id = _id;
        this.nodeId = nodeId;
        this.isConnect = isConnect;
        this.collectTime = collectTime;
        this.tscDateTime = tscDateTime;
        this.cycleElapsedTime = cycleElapsedTime;
        this.tscControlInfo = tscControlInfo;
        this.tscAbnormalInfo = tscAbnormalInfo;
        this.signalStatusInfoCount = signalStatusInfoCount;
        this.signalStatusInfos = signalStatusInfos;
    }

    /**
     * Joins the header fields with commas; the caller passes in the already converted connect text
     * so the header and the disconnected form use the same flag text.
     */
    private String toValue(String connect)
    {
        return nodeId + "," +
               connect + "," +
               collectTime + "," +
               tscDateTime + "," +
               cycleElapsedTime + "," +
               signalStatusInfoCount;
    }

    /**
     * When connected, tscControlInfo, tscAbnormalInfo and signalStatusInfos must be non-null or
     * this throws NullPointerException. Example: node 7 with two statuses gives
     * "7,c,ct,dt,e,2^ctl^abn^s1|s2|", where each status keeps a trailing '|'. An empty list leaves
     * the string ending in '^'.
     */
    public String  toDataString()
    {
        final String connect = StringUtils.getString(isConnect);
        if( isConnect) {
            String statusValue = "";
            for( TsiCvimStatus status : signalStatusInfos) {
                statusValue += status.toDataString() + "|";
            }
            return toValue(connect) + "^" +
                   this.tscControlInfo.toDataString() + "^" +
                   this.tscAbnormalInfo.toDataString() + "^" +
                    statusValue;
        } else {
            return nodeId + "," + connect;
        }
    }
}
