package com.ixrovo.app.common.cpu.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
@Setter
@ToString
public class TsiCvimDto {   // CVIM information block

    protected long                    _id;

    protected long                    nodeId;                  // signal controller node id

    protected boolean                 isConnect;

    protected String                 collectTime;

    protected String                 tscDateTime;                   // controller date time

    protected int                     cycleElapsedTime;                 // elapsed time in the current cycle

    // Controller status information
    // ===========================================
    protected TsiCvimControl tscControlInfo = new TsiCvimControl();
    /**
     * Both flag objects start non-null with every flag false, so callers can set flags without a
     * null check.
     */
    protected TsiCvimAbnormal tscAbnormalInfo = new TsiCvimAbnormal();
    /**
     * This count is stored separately from the list, and nothing here keeps it equal to
     * signalStatusInfos.size().
     */
    protected int                              signalStatusInfoCount;                     // number of signal status entries
    protected List<TsiCvimStatus>              signalStatusInfos         = new ArrayList();    // List<TsiCvimStatus>
}
