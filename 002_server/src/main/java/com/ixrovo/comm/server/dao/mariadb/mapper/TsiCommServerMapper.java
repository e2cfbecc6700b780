/*
 * Declares the MyBatis statements that read and write alarm settings and history, node data and
 * status, Kafka and TPS history, and process state, which the repository wraps one for one.
 * Parameters reach the SQL only through their @Param names.
 */
package com.ixrovo.comm.server.dao.mariadb.mapper;

import com.ixrovo.comm.server.vo.mariadb.AlarmConfigVo;
import com.ixrovo.comm.server.vo.mariadb.AlarmOccrVo;
import com.ixrovo.comm.server.vo.mariadb.CommStatusVo;
import com.ixrovo.comm.server.vo.mariadb.KafkaTransVo;
import com.ixrovo.comm.server.vo.mariadb.NodeAddVo;
import com.ixrovo.comm.server.vo.mariadb.NodeIpAddrVo;
import com.ixrovo.comm.server.vo.mariadb.NodeStatusVo;
import com.ixrovo.comm.server.vo.mariadb.NodeVo;
import com.ixrovo.comm.server.vo.mariadb.ProcessStateVo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * Each method runs the mapped SQL of the same name; the int results are affected-row counts.
 */
@Mapper
public interface TsiCommServerMapper {

    List<AlarmConfigVo> getAlarmConfig();
    int insertAlarmOccrHs(@Param("vo") AlarmOccrVo alarmOccrVo);

    List<NodeVo> getNodeInfoList();
    List<NodeAddVo> getNodeAddInfoList();
    int updateNodeIpAddr(@Param("node") NodeIpAddrVo nodeIpAddrVo);

    int insertNodeStatusInitialize();
    /**
     * The boxed Integer lets null reach the SQL.
     */
    int updateNodeStatusTerm(@Param("serverId") Integer serverId);
    int updateNodeStatus(@Param("stts") NodeStatusVo nodeStatusVo);

    int insertKafkaTransHs(@Param("stat") KafkaTransVo kafkaTransVo);
    int insertCommTpsHs(@Param("stat") CommStatusVo commStatusVo);

    // tb_tsc_process
    int updateProcessStatusStart(@Param("stts") ProcessStateVo processStateVo);
    /**
     * Start, stop and run all bind "stts", so each sees the same ProcessStateVo fields.
     */
    int updateProcessStatusStop(@Param("stts") ProcessStateVo processStateVo);
    int updateProcessStatusRun(@Param("stts") ProcessStateVo processStateVo);
}
