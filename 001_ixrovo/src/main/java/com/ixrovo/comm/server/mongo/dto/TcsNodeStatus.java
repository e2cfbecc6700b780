/*
 * Spring Data MongoDB document for the "tb_tcs_node_status" collection that holds one controller
 * node's latest status snapshot. Lombok supplies getters, toString and a builder, and the builder
 * fills the explicit all-args constructor. toDataString flattens the snapshot into a delimited
 * text line. When the node is disconnected, that line carries only the node id and connection
 * flag.
 */
package com.ixrovo.comm.server.mongo.dto;

import com.ixrovo.app.common.cpu.dto.TsiCvimAbnormal;
import com.ixrovo.app.common.cpu.dto.TsiCvimControl;
import com.ixrovo.app.common.cpu.dto.TsiCvimStatus;
import com.ixrovo.app.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Builder
@ToString
@Getter
@Document(collection = "tb_tcs_node_status")
public class TcsNodeStatus {

    /**
     * Spring Data maps this field to the MongoDB _id key, and it is the Long key type used by the
     * repository.
     */
    @Id
    private Long _id;

    private Long nodeId;
    private boolean isConnect;
    private String collectTime;
    private String tscDateTime;
    private int cycleElapsedTime;
    private TsiCvimControl tscControlInfo = new TsiCvimControl();
    private TsiCvimAbnormal tscAbnormalInfo = new TsiCvimAbnormal();
    /**
     * Written out as stored, so it is not recomputed from the size of signalStatusInfos and the
     * two can differ.
     */
    private int signalStatusInfoCount;
    private List<TsiCvimStatus> signalStatusInfos = new ArrayList<>();



    /**
     * Comma-joins the summary fields in a fixed order that readers of the text line depend on; a
     * null Long or String prints as "null".
     */
    private String toValue(String connect) {
        return nodeId + "," +
               connect + "," +
               collectTime + "," +
               tscDateTime + "," +
               cycleElapsedTime + "," +
               signalStatusInfoCount;
    }
    /**
     * A connected node yields summary^control^abnormal^statuses, where every status is followed by
     * "|"; two statuses give "s1|s2|", and an empty list leaves the last section empty.
     */
    public String toDataString() {
        String connect = StringUtils.getString(isConnect);
        if(isConnect) {
            String statusValue = "";
            for (TsiCvimStatus status : signalStatusInfos) {
                statusValue += status.toDataString() + "|";
            }

            return toValue(connect) + "^" +
                   tscControlInfo.toDataString() + "^" +
                   tscAbnormalInfo.toDataString() + "^" +
                   statusValue;
        }
        else {
            // Disconnected nodes skip the control, abnormal and status sections entirely.
            return nodeId + "," + connect;
        }
    }

    /**
     * Lombok's builder calls this constructor with the fields in declaration order, so the
     * parameter order must keep matching the field order; the list is stored by reference.
     */
    public TcsNodeStatus(
        final Long _id, final Long nodeId, final boolean isConnect, final String collectTime, final String tscDateTime, final int cycleElapsedTime,
        final TsiCvimControl tscControlInfo, final TsiCvimAbnormal tscAbnormalInfo, final int signalStatusInfoCount, final List<TsiCvimStatus> signalStatusInfos
    ) {
        this._id                = _id;
        this.nodeId             = nodeId;
        this.isConnect          = isConnect;
        this.collectTime        = collectTime;
        this.tscDateTime        = tscDateTime;
        this.cycleElapsedTime   = cycleElapsedTime;
        this.tscControlInfo     = tscControlInfo;
        this.tscAbnormalInfo    = tscAbnormalInfo;
        this.signalStatusInfoCount  = signalStatusInfoCount;
        this.signalStatusInfos  = signalStatusInfos;
    }
}
