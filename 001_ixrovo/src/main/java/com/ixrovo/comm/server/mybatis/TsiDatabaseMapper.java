/*
 * MyBatis mapper that TsiDatabaseService uses to read alarm settings, node and add-node
 * definitions, and to write alarm history, node status, Kafka and comm statistics, and process
 * state. The int results are affected-row counts as MyBatis returns them. The @Param names are the
 * prefixes the statements use to reach each argument's properties.
 */
package com.ixrovo.comm.server.mybatis;

import com.ixrovo.comm.server.mybatis.vo.AlarmConfigVo;
import com.ixrovo.comm.server.mybatis.vo.AlarmOccrVo;
import com.ixrovo.comm.server.mybatis.vo.CommStatusVo;
import com.ixrovo.comm.server.mybatis.vo.KafkaTransVo;
import com.ixrovo.comm.server.mybatis.vo.NodeAddVo;
import com.ixrovo.comm.server.mybatis.vo.NodeStatusVo;
import com.ixrovo.comm.server.mybatis.vo.NodeVo;
import com.ixrovo.comm.server.mybatis.vo.ProcessStateVo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TsiDatabaseMapper {

    List<AlarmConfigVo> getAlarmConfig();

    int insertAlarmOccrHs(@Param("vo") AlarmOccrVo vo);

    List<NodeVo> getNodeInfoList();

    List<NodeAddVo> getNodeAddInfoList();

    /**
     * initDatabase calls these two back to back at startup, insert first.
     */
    int insertNodeStatusInitialize();
    int updateNodeStatusTerm();
    int updateNodeStatus(@Param("stts") NodeStatusVo stts);

    int insertKafkaTransHs(@Param("stat") KafkaTransVo stat);
    int insertCommTpsHs(@Param("stat") CommStatusVo stat);

    int updateProcessStatusStart(@Param("stts") ProcessStateVo  stts);
    int updateProcessStatusStop(@Param("stts") ProcessStateVo  stts);
    int updateProcessStatusRun(@Param("stts") ProcessStateVo  stts);
}
