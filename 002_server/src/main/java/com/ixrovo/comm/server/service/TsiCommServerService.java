/*
 * Copies node, added-node and alarm configuration rows from the MariaDB mapper into the in-memory
 * managers, and writes node status, process state and alarm history back. init first resets status
 * rows, then loads; loadDatabase, also called by the 5-minute scheduler job, runs the loaders with
 * nodes first so the added-node pass can find origin and added nodes already in the node manager.
 * Entries already in a manager are updated in place rather than replaced, so objects other code
 * holds keep seeing current settings. The history and process-state writers catch any exception,
 * log its message and return 0.
 */
package com.ixrovo.comm.server.service;

import com.ixrovo.comm.server.dao.mariadb.mapper.TsiCommServerMapper;
import com.ixrovo.comm.server.repository.ApplicationRepository;
import com.ixrovo.comm.server.repository.TsiAlarmManager;
import com.ixrovo.comm.server.repository.TsiNodeAddManager;
import com.ixrovo.comm.server.repository.TsiNodeManager;
import com.ixrovo.comm.server.vo.TsiAlarmConfigVo;
import com.ixrovo.comm.server.vo.TsiNodeAddDetailVo;
import com.ixrovo.comm.server.vo.TsiNodeAddVo;
import com.ixrovo.comm.server.vo.TsiNodeVo;
import com.ixrovo.comm.server.vo.mariadb.AlarmConfigVo;
import com.ixrovo.comm.server.vo.mariadb.AlarmOccrVo;
import com.ixrovo.comm.server.vo.mariadb.NodeAddDetailVo;
import com.ixrovo.comm.server.vo.mariadb.NodeAddVo;
import com.ixrovo.comm.server.vo.mariadb.NodeVo;
import com.ixrovo.common.utils.TimeUtils;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@Getter
@RequiredArgsConstructor
public class TsiCommServerService {
    private static final Logger log = LoggerFactory.getLogger(TsiCommServerService.class);
    private final TsiCommServerMapper databaseMapper;
    private final TsiNodeManager nodeManager;
    private final TsiAlarmManager alarmManager;
    private final TsiNodeAddManager nodeAddManager;
    private final TsiQueueDistributorService queueDistributorService;

    public void init(){
        initDatabase();
        loadDatabase();
    }

    /**
     * Merges alarm rows into the alarm manager: known codes get new description, value and use
     * flag, unknown codes get a new entry; codes absent from the table are left as they are. The
     * use flag is true only for "Y".
     */
    public void loadAlarmConfig(){
        long startTime = System.nanoTime();
        List<AlarmConfigVo> objLists = databaseMapper.getAlarmConfig();
        for (AlarmConfigVo obj : objLists) {
            TsiAlarmConfigVo alarm = alarmManager.get(obj.getAlarmCode());
            if(alarm != null){
                alarm.setDesc(obj.getDesc());
                alarm.setValue(obj.getValue());
                alarm.setUseYn(obj.getUseYn().equals("Y"));
            }else{
                alarm = new TsiAlarmConfigVo();
                alarm.setAlarmCode(obj.getAlarmCode());
                alarm.setDesc(obj.getDesc());
                alarm.setValue(obj.getValue());
                alarm.setUseYn(obj.getUseYn().equals("Y"));
                alarmManager.put(obj.getAlarmCode(), alarm);
            }
        }
        log.info("loadAlarmConfig: ..end. {}/{} EA. {}", objLists.size(), alarmManager.size(), TimeUtils.elapsedTime(startTime));
    }

    /**
     * 노드별 상태 행을 만들고 이 서버의 노드 상태를 종료로 설정한다.
     */
    public void initDatabase(){
        // Returns the inserted row count, which is only logged.
        int result = databaseMapper.insertNodeStatusInitialize();
        // The server id comes from the config held by the queue distributor.
        updateNodeStatusTerm(queueDistributorService.getServerConfig().getServerId());
        log.info("init database: {} EA", result);
    }

    public void loadDatabase(){

        loadTsiNode();
        loadTsiNodeAdd();
        loadAlarmConfig();

    }

    /**
     * Between beforeLoading and afterLoading, updates known nodes' flags in place and creates new
     * ones; every listed node is marked registered. Nodes already present keep their queue
     * indices, while new nodes start on index 0 of all three queues. An existing node's stored IP
     * is not changed, but it is still indexed under the row's IP.
     */
    private void loadTsiNode(){
        long startTime = System.nanoTime();
        nodeManager.beforeLoading();

        int idx = 0;
        List<NodeVo> objLists = databaseMapper.getNodeInfoList();
        for (NodeVo obj : objLists) {
            boolean installed = "Y".equals(obj.getUseYn());
            TsiNodeVo nodeVo = nodeManager.get(obj.getNodeId());
            if(nodeVo != null){
                nodeVo.setCheckInstalled(installed);
                nodeVo.setSendTest("Y".equals(obj.getTestYn()));
                nodeVo.setSendNode("Y".equals(obj.getNodeYn()));
                nodeVo.setSendCvim("Y".equals(obj.getCvimYn()));
                nodeVo.setRegistered(true);
            }else{
                nodeVo = new TsiNodeVo(obj.getNodeId(), obj.getIpAddr(), obj.getTestYn().equals("Y"), obj.getNodeYn().equals("Y"), obj.getCvimYn().equals("Y"));
                nodeVo.setRegistered(true);
                nodeVo.setCheckInstalled(installed);
                nodeVo.setPktQIdx(0);
                nodeVo.setDbmsQIdx(0);
                nodeVo.setLogQIdx(0);
                nodeManager.put(obj.getNodeId(), nodeVo);
            }

            String ipAddr = obj.getIpAddr();
            if(!"0.0.0.0".equals(ipAddr)){
                nodeManager.putIpAddr(ipAddr, nodeVo);
            }

        }
        nodeManager.afterLoading();
        log.info("loadTsiNode: ..end. {}/{} EA. {}", objLists.size(), nodeManager.size(), TimeUtils.elapsedTime(startTime));

    }

    private void loadTsiNodeAdd(){
        long startTime = System.nanoTime();

        List<NodeAddVo> objLists = databaseMapper.getNodeAddInfoList();
        for (NodeAddVo obj : objLists) {
            long originNodeId = obj.getOriginNodeId();
            TsiNodeVo orgTsiNodeVo = nodeManager.get(originNodeId);
            if(orgTsiNodeVo == null){
                log.error("Not found origin_node_id: {}", originNodeId);
                // ORIGIN이 없다면 임의로 추가
                String ipAddr = "0.0.0.0";
                orgTsiNodeVo = new TsiNodeVo(originNodeId, ipAddr, true, true, true);
                orgTsiNodeVo.setCheckInstalled(true);
                orgTsiNodeVo.setRegistered(false);
                orgTsiNodeVo.setAddNodeEnabled(true);
                nodeManager.put(originNodeId, orgTsiNodeVo);
            }else{
                orgTsiNodeVo.setAddNodeEnabled(true);
            }

            TsiNodeAddVo tsiNodeAddVo = new TsiNodeAddVo();
            tsiNodeAddVo.setOriginNodeId(originNodeId);

            for (int ii = 0; ii < obj.getAddDetailList().size(); ii++) {
                NodeAddDetailVo nodeAddDetailVo = obj.getAddDetailList().get(ii);
                Long nodeId = nodeAddDetailVo.getNodeId();

                TsiNodeAddDetailVo tsiNodeAddDetailVo = new TsiNodeAddDetailVo();
                TsiNodeVo addNodeVo = nodeManager.get(nodeId);
                if(addNodeVo == null){
                    log.error("Not found add_node_id: {}", nodeId);
                    addNodeVo = new TsiNodeVo(nodeId, orgTsiNodeVo.getIpAddr(), orgTsiNodeVo.isSendTest(), orgTsiNodeVo.isSendNode(), orgTsiNodeVo.isSendCvim());
                    addNodeVo.setCheckInstalled(true);
                    addNodeVo.setRegistered(false);
                    nodeManager.put(nodeId, addNodeVo);
                }

                tsiNodeAddDetailVo.setNodeId(nodeId);
                tsiNodeAddDetailVo.setOriginDirCode(nodeAddDetailVo.getOriginDirCode());
                tsiNodeAddDetailVo.setAddNodeOrder(nodeAddDetailVo.getAddNodeOrder());
                tsiNodeAddDetailVo.setAddDirCode(nodeAddDetailVo.getAddDirCode());
                tsiNodeAddDetailVo.setNodeObj(addNodeVo);

                // Key is direction times 1000 plus order, e.g. direction 3, order 2 gives 3002;
                // keys stay distinct while order is within 0..999, and a repeated key overwrites
                // the earlier detail.
                tsiNodeAddVo.getAddNodeMap().put((tsiNodeAddDetailVo.getOriginDirCode()*1000) + tsiNodeAddDetailVo.getAddNodeOrder(), tsiNodeAddDetailVo);
            }

            orgTsiNodeVo.setTsiNodeAddVo(tsiNodeAddVo);

            nodeAddManager.put(tsiNodeAddVo.getOriginNodeId(), tsiNodeAddVo);
        }

        log.info("loadTsiNodeAdd: ..end. {} EA. {}", nodeAddManager.size(), TimeUtils.elapsedTime(startTime));
    }

    /**
     * Returns nothing; the number of updated rows is only logged.
     */
    public void updateNodeStatusTerm(int serverId){
        int result = databaseMapper.updateNodeStatusTerm(serverId);
        log.info("update node status term: {} EA",result);
    }

    /**
     * A failed insert yields 0, the same as inserting no rows.
     */
    public int insertAlarmOccrHs(AlarmOccrVo vo){
        int res = 0;
        try {
            res = databaseMapper.insertAlarmOccrHs(vo);
        }catch (Exception e){
            log.error("{}", e.getMessage());
        }
        return res;
    }

    /**
     * Flag 0 writes the start state, 1 the run state, and any other value the stop state, all from
     * the shared static ApplicationRepository.processStateVo.
     */
    public int updateProcessState(int flag){
        int res = 0;
        try{
            if(flag == 0) {
                res = databaseMapper.updateProcessStatusStart(ApplicationRepository.processStateVo);
            }else if(flag == 1){
                res = databaseMapper.updateProcessStatusRun(ApplicationRepository.processStateVo);
            }else{
                res = databaseMapper.updateProcessStatusStop(ApplicationRepository.processStateVo);
            }
        }catch (Exception e){
            log.error("{}", e.getMessage());
        }
        return res;
    }

}
