package com.ixrovo.comm.server.dao.mariadb.repository;

import com.ixrovo.comm.server.dao.mariadb.mapper.TsiCommServerMapper;
import com.ixrovo.comm.server.vo.mariadb.AlarmConfigVo;
import com.ixrovo.comm.server.vo.mariadb.AlarmOccrVo;
import com.ixrovo.comm.server.vo.mariadb.CommStatusVo;
import com.ixrovo.comm.server.vo.mariadb.KafkaTransVo;
import com.ixrovo.comm.server.vo.mariadb.NodeAddVo;
import com.ixrovo.comm.server.vo.mariadb.NodeIpAddrVo;
import com.ixrovo.comm.server.vo.mariadb.NodeStatusVo;
import com.ixrovo.comm.server.vo.mariadb.NodeVo;
import com.ixrovo.comm.server.vo.mariadb.ProcessStateVo;
import com.ixrovo.common.annotation.SqlOperation;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Repository;

/**
 * Every method only calls the mapper method of the same name, so results and exceptions come
 * straight from the mapper.
 */
@Slf4j
@Repository
@RequiredArgsConstructor
public class TsiCommServerRepository {

    /**
     * Set once by the Lombok-generated constructor, which is how Spring injects it.
     */
    private final TsiCommServerMapper mapper;

    /**
     * 장애 기준 정보를 조회한다.
     *
     * @return 장애 기준 정보 목록
     */
    @SqlOperation(type = SqlOperation.SqlType.SELECT, table = "tb_tsc_alarm_config")
    public List<AlarmConfigVo> getAlarmConfig() {
        return mapper.getAlarmConfig();
    }

    /**
     * 장애이력 정보를 삽입한다.
     *
     * @param obj 장애이력 정보
     * @return 장애이력 정보 삽입 갯수
     */
    @SqlOperation(type = SqlOperation.SqlType.INSERT, table = "tb_tsc_alarm_hs")
    public int insertAlarmOccrHs(AlarmOccrVo obj) {
        return mapper.insertAlarmOccrHs(obj);
    }

    /**
     * 교차로 정보를 조회한다.
     *
     * @return 교차로 정보 목록
     */
    @SqlOperation(type = SqlOperation.SqlType.SELECT, table = "tb_tsc_node")
    public List<NodeVo> getNodeInfoList() {
        return mapper.getNodeInfoList();
    }

    /**
     * 서버 별 교차로 정보를 조회한다.
     *
     * @return 서버 별 교차로 정보 목록
     */
    @SqlOperation(type = SqlOperation.SqlType.SELECT, table = "tb_tsc_node_add")
    public List<NodeAddVo> getNodeAddInfoList() {
        return mapper.getNodeAddInfoList();
    }

    /**
     * 교차로 정보의 ip 주소를 갱신한다.
     *
     * @param obj 교차로 정보
     * @return 교차로 정보 갱신 갯수
     */
    @SqlOperation(type = SqlOperation.SqlType.UPDATE, table = "tb_tsc_node", param = "ipaddr")
    public int updateNodeIpAddr(NodeIpAddrVo obj) {
        return mapper.updateNodeIpAddr(obj);
    }

    /**
     * 교차로 상태 정보를 초기 설정한다.
     *
     * @return 교차로 상태 정보 초기 설정 갯수
     */
    @SqlOperation(type = SqlOperation.SqlType.INSERT, table = "tb_tsc_node_status", param = "init")
    public int insertNodeStatusInitialize() {
        // This takes no arguments, so which rows it initializes depends only on the mapped SQL and
        // the table contents.
        return mapper.insertNodeStatusInitialize();
    }

    /**
     * 교차로 상태 정보를 종료 설정한다.
     *
     * @param serverId 서버 아이디
     * @return 교차로 상태 정보 종료 설정 갯수
     */
    @SqlOperation(type = SqlOperation.SqlType.UPDATE, table = "tb_tsc_node_status", param = "term")
    public int updateNodeStatusTerm(Integer serverId) {
        // The serverId is passed on unchanged, including null.
        return mapper.updateNodeStatusTerm(serverId);
    }

    /**
     * 교차로 상태 정보를 갱신 한다.
     *
     * @param obj 교차로 상태 정보
     * @return 교차로 상태 정보 갱신 갯수
     */
    @SqlOperation(type = SqlOperation.SqlType.UPDATE, table = "tb_tsc_node_status")
    public int updateNodeStatus(NodeStatusVo obj) {
        return mapper.updateNodeStatus(obj);
    }

    /**
     * 카프카 전송 이력 정보를 삽입 한다.
     *
     * @param obj 카프카 전송이력 정보
     * @return 카프카 전송이력 정보 삽입 갯수
     */
    @SqlOperation(type = SqlOperation.SqlType.INSERT, table = "tb_tsc_kafka_trans_hs")
    public int insertKafkaTransHs(KafkaTransVo obj) {
        return mapper.insertKafkaTransHs(obj);
    }

    /**
     * 통신 상태 정보를 삽입 한다.
     *
     * @param obj 통신 상태 정보
     * @return 통신 상태 정보 삽입 갯수
     */
    @SqlOperation(type = SqlOperation.SqlType.INSERT, table = "tb_tsc_comm_tps_hs")
    public int insertCommTpsHs(CommStatusVo obj) {
        return mapper.insertCommTpsHs(obj);
    }

    /**
     * 프로세스 상태 정보의 시작 시간을 갱신 한다.
     *
     * @param obj 프로세스 상태 정보
     * @return 프로세스 상태 정보 시작 시간 갱신 갯수
     */
    @SqlOperation(type = SqlOperation.SqlType.UPDATE, table = "tb_tsc_process")
    public int updateProcessStatusStart(ProcessStateVo obj) {
        // The start, stop and run updates carry identical annotations, so the annotation alone
        // does not tell them apart.
        return mapper.updateProcessStatusStart(obj);
    }

    /**
     * 프로세스 상태 정보의 종료 시간을 갱신 한다.
     *
     * @param obj 프로세스 상태 정보
     * @return 프로세스 상태 정보 시작 종료 갱신 갯수
     */
    @SqlOperation(type = SqlOperation.SqlType.UPDATE, table = "tb_tsc_process")
    public int updateProcessStatusStop(ProcessStateVo obj) {
        return mapper.updateProcessStatusStop(obj);
    }

    /**
     * 프로세스 상태 정보의 RUN 정보를 갱신 한다.
     *
     * @param obj 프로세스 상태 정보
     * @return 프로세스 상태 정보 시작 RUN 정보 갱신 갯수
     */
    @SqlOperation(type = SqlOperation.SqlType.UPDATE, table = "tb_tsc_process")
    public int updateProcessStatusRun(ProcessStateVo obj) {
        return mapper.updateProcessStatusRun(obj);
    }
}
