/*
 * A packet for a node attached to a parent controller; it takes the parent's time and peer and
 * carries the TSI_CPU_SIGNAL_ADD op code.
 */
package com.ixrovo.comm.server.protocol;

import com.ixrovo.comm.server.protocol.enums.eOpCode;
import com.ixrovo.common.utils.Timespec;

/**
 * Tsi CPU 추가 signal 패킷 클래스
 */
public class TsiCpuAddPacket extends TsiCpuPacket {

  public TsiCpuAddPacket(long nodeId, Timespec timespec, long remoteIpAddr, int remotePort) {
    super(nodeId, timespec.times(), timespec.timestamp(), remoteIpAddr, remotePort);

    setOpCode(eOpCode.TSI_CPU_SIGNAL_ADD.getValue());
  }

}
