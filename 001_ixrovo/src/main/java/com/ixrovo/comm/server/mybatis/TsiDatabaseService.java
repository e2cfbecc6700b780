/*
 * Loads the relational configuration at startup into the in-memory singletons TsiNodeManager,
 * TsiNodeAddManager and TsiAlarmManager, and writes alarm and process-state records back. After
 * construction, init fetches the mapper bean, resets node status rows and then loads data. Nodes
 * load first, because add-node loading resolves ids against the nodes already in TsiNodeManager
 * and creates unregistered placeholders for any it cannot find. The write methods log exceptions
 * and return 0 instead of throwing.
 */
package com.ixrovo.comm.server.mybatis;

import com.ixrovo.app.common.app.AppUtils;
import com.ixrovo.app.common.utils.TimeUtils;
import com.ixrovo.comm.server.mybatis.vo.AlarmConfigVo;
import com.ixrovo.comm.server.mybatis.vo.AlarmOccrVo;
import com.ixrovo.comm.server.mybatis.vo.NodeAddDetailVo;
import com.ixrovo.comm.server.mybatis.vo.NodeAddVo;
import com.ixrovo.comm.server.mybatis.vo.NodeVo;
import com.ixrovo.comm.server.repository.TsiAlarmManager;
import com.ixrovo.comm.server.repository.TsiNodeAddManager;
import com.ixrovo.comm.server.repository.TsiNodeManager;
import com.ixrovo.comm.server.vo.TsiAlarmConfigVo;
import com.ixrovo.comm.server.vo.TsiNodeAddDetailVo;
import com.ixrovo.comm.server.vo.TsiNodeAddVo;
import com.ixrovo.comm.server.vo.TsiNodeVo;

import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TsiDatabaseService {
    private static final Logger log = LoggerFactory.getLogger(TsiDatabaseService.class);

    private TsiDatabaseMapper tsiDatabaseMapper;

    /**
     * The mapper is fetched here rather than injected, so it must exist before this bean finishes
     * construction, or initDatabase has nothing to call.
     */
    @PostConstruct
    void init() {
        tsiDatabaseMapper = AppUtils.getBean(TsiDatabaseMapper.class);

        initDatabase();
        loadDatabase();
    }

    /**
     * Merges rows into the alarm manager by alarm code, updating existing entries in place and
     * adding new ones. Entries with no matching row are left untouched.
     */
    public void loadAlarmConfig() {
        final String TAG = "loadAlarmConfig";
        long startTime = System.nanoTime();

        AlarmConfigVo obj;
        TsiAlarmConfigVo alarm;

        List<AlarmConfigVo> objLists = tsiDatabaseMapper.getAlarmConfig();
        for (int ii = 0; ii < objLists.size(); ii++) {
            obj = objLists.get(ii);

            alarm = TsiAlarmManager.getInstance().get(obj.getAlarmCode());
            if (alarm != null) {
                alarm.setDesc( obj.getDesc() );
                alarm.setValue( obj.getValue() );
                // Only exactly "Y" enables the alarm; "y" or "N" both give false.
                alarm.setUseYn( obj.getUseYn().equals("Y") );
            }
            else {
                alarm = new TsiAlarmConfigVo();
                alarm.setAlarmCode( obj.getAlarmCode() );
                alarm.setDesc( obj.getDesc() );
                alarm.setValue( obj.getValue() );
                alarm.setUseYn( obj.getUseYn().equals("Y") );
                TsiAlarmManager.getInstance().put( obj.getAlarmCode(), alarm );
            }
        }
        // Logs the rows read against the manager's total, which can be larger when entries existed
        // before this load.
        log.info("{}: ..end. {}/{} EA. {}",
                TAG, objLists.size(), TsiAlarmManager.getInstance().size(), TimeUtils.elapsedTime(startTime));

    }


    /**
     * The logged count is the insert's result; the term update logs its own count.
     */
    public void initDatabase() {
        int result = tsiDatabaseMapper.insertNodeStatusInitialize();
        updateNodeStatusTerm();

        log.info("init database: {} EA", result);
    }

    public void loadDatabase() {
        loadTsiNode();
        loadTsiNodeAdd();

        loadAlarmConfig();
    }

    /**
     * Nodes that already exist in the manager keep their object identity and only have their flags
     * refreshed, so references held elsewhere stay valid.
     */
    private void loadTsiNode() {
        final String TAG = "loadTsiNode";
        long startTime = System.nanoTime();

        boolean installed;
        TsiNodeVo node;
        NodeVo obj;

        // Node 정보는 모든 처리에 우선하여 로딩한다.
        TsiNodeManager.getInstance().beforeLoading();

        List<NodeVo> objLists = tsiDatabaseMapper.getNodeInfoList();
        for(int ii = 0; ii < objLists.size(); ii++) {
            obj = objLists.get(ii);

            installed = obj.getUseYn().equals("Y");
            node = TsiNodeManager.getInstance().get(obj.getNodeId());
            if (node != null) {
                node.setCheckInstalled(installed);

                node.setSendTest(   obj.getTestYn().equals("Y")     );
                node.setSendNode(   obj.getNodeYn().equals("Y")     );
                node.setSendCvim(   obj.getCvimYn().equals("Y")     );
                node.setRegistered( true                            );
            }
            else {
                node = new TsiNodeVo(obj.getNodeId(),
                        obj.getTestYn().equals("Y"),
                        obj.getNodeYn().equals("Y"),
                        obj.getCvimYn().equals("Y"));
                node.setRegistered( true );
                node.setCheckInstalled(installed);

                TsiNodeManager.getInstance().put( obj.getNodeId(), node );
            }
        }

        // Closes the bracket opened by beforeLoading; both calls must wrap the whole loop.
        TsiNodeManager.getInstance().afterLoading();
        log.info("{}: ..end. {}/{} EA. {}",
                TAG, objLists.size(), TsiNodeManager.getInstance().size(), TimeUtils.elapsedTime(startTime));

    }

    /**
     * Builds, for each origin node, a map of add-node details and attaches it both to the origin
     * node and to TsiNodeAddManager.
     */
    private void loadTsiNodeAdd() {
        final String TAG = "loadTsiNodeAdd";
        long startTime = System.nanoTime();

        TsiNodeVo orgTsiNodeVo;
        TsiNodeVo addNodeVo;

        NodeAddVo obj;
        NodeAddDetailVo nodeAddDetailVo;
        TsiNodeAddDetailVo tsiNodeAddDetailVo;

        List<NodeAddVo> objLists = tsiDatabaseMapper.getNodeAddInfoList();
        for (int ii = 0; ii < objLists.size(); ii++) {
            obj = objLists.get(ii);
            long originNodeId = obj.getOriginNodeId();

            orgTsiNodeVo = TsiNodeManager.getInstance().get(originNodeId);
            if(orgTsiNodeVo == null) {
                log.error("Not found origin_node_id: {}", originNodeId);

                // An origin missing from the node table becomes an unregistered placeholder with
                // every send flag true and marked installed.
                orgTsiNodeVo = new TsiNodeVo(originNodeId, true, true, true);
                orgTsiNodeVo.setCheckInstalled( true );
                orgTsiNodeVo.setRegistered( false );
                orgTsiNodeVo.setAddNodeEnabled(true);

                TsiNodeManager.getInstance().put( originNodeId, orgTsiNodeVo);
            }
            else {
                // Both branches enable add nodes, so any origin listed here ends up with the flag
                // set.
                orgTsiNodeVo.setAddNodeEnabled(true);
            }

            TsiNodeAddVo tsiNodeAddVo = new TsiNodeAddVo();
            tsiNodeAddVo.setOriginNodeId( originNodeId );

            for(int jj = 0; jj < obj.getAddDetailList().size(); jj++) {
                nodeAddDetailVo = obj.getAddDetailList().get( jj );

                Long nodeId = nodeAddDetailVo.getNodeId();

                tsiNodeAddDetailVo = new TsiNodeAddDetailVo();
                addNodeVo = TsiNodeManager.getInstance().get(nodeId);
                if(addNodeVo == null) {
                    log.error("Not found add_node_id: {}", nodeId);
                    // A missing add node inherits the origin's three send flags, but is kept
                    // unregistered.
                    addNodeVo = new TsiNodeVo(nodeId,
                                              orgTsiNodeVo.isSendTest(),
                                              orgTsiNodeVo.isSendNode(),
                                              orgTsiNodeVo.isSendCvim());
                    addNodeVo.setCheckInstalled(true);
                    addNodeVo.setRegistered(false);
                    TsiNodeManager.getInstance().put( nodeId, addNodeVo);
                }

                tsiNodeAddDetailVo.setNodeId( nodeId );
                tsiNodeAddDetailVo.setOriginDirCode( nodeAddDetailVo.getOriginDirCode() );
                tsiNodeAddDetailVo.setAddNodeOrder( nodeAddDetailVo.getAddNodeOrder() );
                tsiNodeAddDetailVo.setAddDirCode( nodeAddDetailVo.getAddDirCode() );

                // The detail keeps the same TsiNodeVo object as the manager, so later flag changes
                // on the node show through the detail.
                tsiNodeAddDetailVo.setNodeObj( addNodeVo );

                // key: origin direction code * 1000 + add node order
                tsiNodeAddVo.getAddNodeMap().put(
                        tsiNodeAddDetailVo.getOriginDirCode() * 1000 + tsiNodeAddDetailVo.getAddNodeOrder(), tsiNodeAddDetailVo
                );

                if(tsiNodeAddDetailVo.getNodeObj() != null) {
                }
            }

            // The manager is keyed by origin id, so a second row for the same origin replaces the
            // first in the manager.
            orgTsiNodeVo.setTsiNodeAddVo(tsiNodeAddVo);
            TsiNodeAddManager.getInstance().put(tsiNodeAddVo.getOriginNodeId(), tsiNodeAddVo);
        }

        // The count is the manager size, not the number of rows read.
        log.info("{}: ..end. {} EA. {}",
                TAG, TsiNodeAddManager.getInstance().size(), TimeUtils.elapsedTime(startTime));

    }

    public void updateNodeStatusTerm() {
        int result = tsiDatabaseMapper.updateNodeStatusTerm();

        log.info("update node status term: {} EA", result);
    }


    /**
     * Returns 0 when the insert throws, so callers cannot tell a failure from zero rows written.
     */
    public int insertAlarmOccrHs(AlarmOccrVo vo) {
        int res = 0;

        try {
            res = tsiDatabaseMapper.insertAlarmOccrHs( vo );
        }
        catch (Exception e) {
            log.error("{}", e.getMessage());
        }

        return res;
    }

    /**
     * flag 0 marks start and 1 marks run; any other value, such as 2 or -1, records a stop. All
     * three write the same shared ProcessStateVo from TsiAlarmManager.
     */
    public int updateProcessState(int flag) {
        int res = 0;

        try {
            if(flag == 0) {
                res = tsiDatabaseMapper.updateProcessStatusStart(
                        TsiAlarmManager.getInstance().getProcessStateVo() );
            }
            else if(flag == 1) {
                res = tsiDatabaseMapper.updateProcessStatusRun(
                        TsiAlarmManager.getInstance().getProcessStateVo() );
            }
            else {
                res = tsiDatabaseMapper.updateProcessStatusStop(
                        TsiAlarmManager.getInstance().getProcessStateVo() );
            }

        }
        catch (Exception e) {
            log.error("{}", e.getMessage());
        }

        return res;
    }

    public TsiDatabaseMapper getTsiDatabaseMapper() {
        return tsiDatabaseMapper;
    }

    /**
     * Replacing the mapper after init affects only later calls; the startup load has already used
     * the bean fetched in init.
     */
    public void setTsiDatabaseMapper(final TsiDatabaseMapper tsiDatabaseMapper) {
        this.tsiDatabaseMapper = tsiDatabaseMapper;
    }
}
