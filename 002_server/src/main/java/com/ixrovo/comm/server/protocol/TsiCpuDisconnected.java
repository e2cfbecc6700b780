package com.ixrovo.comm.server.protocol;

import static com.ixrovo.comm.server.protocol.TsiCvimProtocolSpec.*;

import com.ixrovo.comm.server.protocol.enums.eOpCode;
import com.ixrovo.comm.server.vo.TsiNodeAddDetailVo;
import com.ixrovo.comm.server.vo.TsiNodeAddVo;
import com.ixrovo.comm.server.vo.TsiNodeVo;
import com.ixrovo.common.utils.ByteUtils;
import com.ixrovo.common.utils.TimeUtils;

import java.util.ArrayList;

/**
 * Socket 접속이 끊어진 경우 처리 패킷 클래스
 */
public class TsiCpuDisconnected extends TsiCpuPacket {

  public TsiCpuDisconnected(long nodeId, long remoteIpAddress, int remotePort) {
    super(nodeId, TimeUtils.currentTimeSeconds(), System.nanoTime(), remoteIpAddress, remotePort);

    // Any opcode other than SIGNAL_NOTIFY makes makeCvimPacket write 0x00 at byte 22, marking the
    // node disconnected.
    this.setOpCode(eOpCode.TSI_CPU_DISCONNECTED.getValue());
  }

  /**
   * 접속 끊김에 대한 CVIM 데이터 만들기.
   *
   * @param cpuPacket
   */
  protected void makeAddNodeCvimPacket(TsiCpuPacket cpuPacket) {

    // Header only, 27 bytes, no payload; same layout as TsiCpuPacket.cvimData with byte 22 fixed
    // at 0.
    cpuPacket.cvimData = new byte[SIZE_IPC_SIZE];

    System.arraycopy(this.timespec.bytes(), 0, cpuPacket.cvimData, POS_IPC_TIMESPEC, SIZE_TIMESPEC);

    ByteUtils.setUnsignedInt(cpuPacket.cvimData, POS_IPC_IPADDR, this.getRemoteIp());

    ByteUtils.setUnsignedShort(cpuPacket.cvimData, POS_IPC_PORT, this.getRemotePort());

    cpuPacket.cvimData[POS_IPC_CONNECT] = DISCONNECT;

    ByteUtils.setUnsignedInt(cpuPacket.cvimData, POS_IPC_NODEID, cpuPacket.nodeId);
  }

  /**
   * 접속 끊어짐 정보 처리 한다.
   *
   * @param nodeVo
   * @return
   */
  public boolean parsing(TsiNodeVo nodeVo) {

    // No node, no cvimData is built; the caller gets false.
    if (nodeVo == null) {
      return false;
    }
    // SCU Status 생성. -- 패킷 상태값을 생성
    super.makeCvimPacket();

    // 교차로 추가 노드 알림 처리 -- 접속 끊김에 대해서만 추가 노드 알림 처리
    TsiNodeAddVo tsiNodeAddVo = TsiCpuPacket.nodeAddManager.get(this.nodeId);

    // No additional nodes are configured, so addNodes stays null.
    if (tsiNodeAddVo == null) {
      return true;
    }

    // 추가 노드 정보 만들기.
    this.addNodes = new ArrayList<>();

    for (Integer key : tsiNodeAddVo.getAddNodeMap().keySet()) {
      // 추가 노드 상태 정보를 생성한다. -- 접속 끊어지면 교차로 추가 상태를 생성한다.
      TsiNodeAddDetailVo detailVo = tsiNodeAddVo.getAddNodeMap().get(key);

      // Each additional node shares this packet's time, IP and port but has its own node ID.
      TsiCpuAddPacket addPacket = new TsiCpuAddPacket(detailVo.getNodeId(), timespec, remoteIp, remotePort);

      this.makeAddNodeCvimPacket(addPacket);

      addNodes.add(addPacket);
    }

    return true;
  }

}
