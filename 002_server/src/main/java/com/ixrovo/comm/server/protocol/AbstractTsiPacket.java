/*
 * Holds the state shared by received controller packets: the receive time as a Timespec, the node
 * id, the peer IP held as a long, the peer port, an op code and the raw received buffer.
 * Subclasses supply three byte views (CVIM transfer data, test data and node data), while this
 * class only measures and hex-formats the raw buffer. The constructor fixes time, node and peer.
 * The op code and buffer are filled in later through setters or by subclasses, so getPacketLength
 * reports 0 until a buffer is set.
 */
package com.ixrovo.comm.server.protocol;

import com.ixrovo.common.utils.ByteUtils;
import com.ixrovo.common.utils.Timespec;

/**
 * 패킷 추상 클래스
 */
public abstract class AbstractTsiPacket {

  protected Timespec timespec;

  protected long add;

  protected long pop;

  protected long par;

  protected long end;

  protected long avg;

  // Node ID
  protected long nodeId;

  // 접속 IP
  protected long remoteIp;

  // 접속 Port
  protected int remotePort;

  // 명령 코드
  protected int opCode;

  // 수신(수집) 버퍼
  protected byte[] buf;


  /**
   * The sec and nsec pair is wrapped in a new Timespec that getRcv and getTimespec read later. end
   * is set to zero explicitly; the other long fields stay at their Java default of zero.
   */
  public AbstractTsiPacket(long nodeId, long sec, long nsec, long remoteIpAddr, int remotePort) {
    this.timespec = new Timespec(sec, nsec);
    this.nodeId = nodeId;
    this.remoteIp = remoteIpAddr;
    this.remotePort = remotePort;
    this.end = 0;
  }

  /**
   * 수신된 패킷 길이를 반환한다.
   *
   * @return
   */
  public int getPacketLength() {
    // A missing buffer counts as length 0 rather than throwing.
    return (buf == null) ? 0 : buf.length;
  }

  /**
   * 패킷 데이터를 HEX STRING 형태로 반환한다.
   *
   * @return
   */
  public String getHexString() {
    return ByteUtils.byteArrayToHex(buf);
  }

  /**
   * The receive time comes from Timespec.timestamp(), so it changes if setTimespec replaces the
   * object.
   */
  public long getRcv() {
    return this.timespec.timestamp();
  }

  /**
   * CVIM 패킷 데이터를 반환한다.
   *
   * @return
   */
  public abstract byte[] getCvimData();

  /**
   * 테스트용 CVIM 패킷 데이터를 반환한다.
   *
   * @return
   */
  public abstract byte[] getTestData();

  /**
   * 교차로 컨트롤러 데이터를 반환한다.
   *
   * @return
   */
  public abstract byte[] getNodeData();


  /**
   * Getters, Setters
   */
  public Timespec getTimespec() {
    return timespec;
  }

  public long getAdd() {
    return add;
  }

  public long getPop() {
    return pop;
  }

  public long getPar() {
    return par;
  }

  public long getEnd() {
    return end;
  }

  public long getAvg() {
    return avg;
  }

  public long getNodeId() {
    return nodeId;
  }

  public long getRemoteIp() {
    return remoteIp;
  }

  public int getRemotePort() {
    return remotePort;
  }

  public int getOpCode() {
    return opCode;
  }

  public byte[] getBuf() {
    return buf;
  }

  public void setTimespec(Timespec timespec) {
    this.timespec = timespec;
  }

  public void setAdd(long add) {
    this.add = add;
  }

  public void setPop(long pop) {
    this.pop = pop;
  }

  public void setPar(long par) {
    this.par = par;
  }

  public void setEnd(long end) {
    this.end = end;
  }

  public void setAvg(long avg) {
    this.avg = avg;
  }

  public void setNodeId(long nodeId) {
    this.nodeId = nodeId;
  }

  public void setRemoteIp(long remoteIp) {
    this.remoteIp = remoteIp;
  }

  public void setRemotePort(int remotePort) {
    this.remotePort = remotePort;
  }

  public void setOpCode(int opCode) {
    this.opCode = opCode;
  }

  /**
   * The array reference is stored as given, and getBuf returns that same reference.
   */
  public void setBuf(byte[] buf) {
    this.buf = buf;
  }

}
