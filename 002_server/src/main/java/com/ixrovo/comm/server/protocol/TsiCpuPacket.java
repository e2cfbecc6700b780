/*
 * Parses a signal-status frame from an intersection controller, validates it, and builds the byte
 * views the server forwards: cvimData, which is a fixed IPC header followed by frame bytes, and
 * nodeData, which is a node header followed by per-signal status records. parsing reads the header
 * fields, runs checkPacket, then makeCvimPacket. When the static nodeAddManager has an entry for
 * this node, parsing splits the status records between this node and its attached nodes, and
 * builds one TsiCpuAddPacket per attached node in addNodes. getNodeStatus later decodes cvimData
 * into a TcsNodeStatus document. The static managers are shared by every instance and must be set
 * through setNodeAddManager before any packet is parsed.
 */
package com.ixrovo.comm.server.protocol;

import static com.ixrovo.comm.server.protocol.TsiCvimProtocolSpec.*;

import com.ixrovo.comm.server.dto.TsiCvimAbnormal;
import com.ixrovo.comm.server.dto.TsiCvimControl;
import com.ixrovo.comm.server.dto.TsiCvimStatus;
import com.ixrovo.comm.server.dto.mongodb.TcsNodeStatus;
import com.ixrovo.comm.server.protocol.enums.eLightsStatus;
import com.ixrovo.comm.server.protocol.enums.eLightsType;
import com.ixrovo.comm.server.protocol.enums.eOpCode;
import com.ixrovo.comm.server.protocol.enums.eTimeReliability;
import com.ixrovo.comm.server.repository.TsiAlarmManager;
import com.ixrovo.comm.server.repository.TsiNodeAddManager;
import com.ixrovo.comm.server.vo.TsiNodeAddDetailVo;
import com.ixrovo.comm.server.vo.TsiNodeAddVo;
import com.ixrovo.comm.server.vo.TsiNodeVo;
import com.ixrovo.common.utils.ByteUtils;
import com.ixrovo.common.utils.CRC16Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * tsi cpu 패킷 데이터 부분 객체
 *
 *
 */
public class TsiCpuPacket extends AbstractTsiPacket {

  private static final Logger log = LoggerFactory.getLogger(TsiCpuPacket.class);

  /****************************************************************
   * 교차로 추가 노드 정보 및 alarm 관리자
   */
  protected static TsiNodeAddManager nodeAddManager;
  protected static TsiAlarmManager alarmManager;
  /**
   * 교차로 추가 노드 정보 및 alarm 관리자 지정.
   *
   * @param nodeAddManager
   * @param alarmManager
   */
  public static void setNodeAddManager(TsiNodeAddManager nodeAddManager, TsiAlarmManager alarmManager){
    // These are static and shared by all packets. checkPacket and parsing dereference them, so
    // this must run before the first parse, and a later call replaces them for every instance.
    TsiCpuPacket.nodeAddManager = nodeAddManager;
    TsiCpuPacket.alarmManager = alarmManager;
  }

  // 추가 교차로 패킷의 노드 추가 정보
  private Object obj;


  /****************************************************************
   * 신호 데이터 헤더 정보
   */
  // SCU Signal Length
  private int length;

  /**
   * The frame's data-version byte, read by parsing and written back into rebuilt attached-node
   * frames.
   */
  private byte dataVer;
  // Signal Count
  private int count;



  /****************************************************************
   * CVIM 전송 데이터
   * [0~15]: 수신 시각(timespec)
   * [16~19]: 클라이언트 리모트 IP
   * [20~21]: 클라이언트 리모트 Port
   * [22]: 접속 상태(연결(1)/해제(0))
   * [23~26]: 노드 ID
   * [27~]: 수신 패킷 데이터
   */
  protected byte[] cvimData;

  /****************************************************************
   * 신호등 상태 정보 만들기.(TCS 서버 수신 데이터.)
   *
   * 이 데이터는 교차로 신호기에 설정된 추가 교차로 상태 정보까지 추출
   *
   */
  protected byte[] nodeData;

  /**
   * 교차로에 붙어있는 추가 노드 정보 리스트
   */
  protected List<TsiCpuAddPacket> addNodes;

  /**
   * The op code defaults to signal-notify, so makeCvimPacket marks the peer connected; parsing
   * later overwrites it with the op code byte read from the frame.
   */
  public TsiCpuPacket(long nodeId, long msec, long nsec, long remoteIpAddress, int remotePort) {
    super(nodeId, msec, nsec, remoteIpAddress, remotePort);

    setOpCode(eOpCode.TSI_CPU_SIGNAL_NOTIFY.getValue()); // default 지정.
  }

  /**
   * Returns 0 rather than throwing when no buffer is set; a buffer too short to reach the STX
   * index still throws.
   */
  protected byte getStx1() {
    return (buf != null) ? this.buf[INDEX_STX1] : 0;
  }

  protected byte getStx2() {
    return (buf != null) ? this.buf[INDEX_STX2] : 0;
  }

  /**
   * Test data is the raw received buffer itself, not a copy.
   */
  @Override
  public byte[] getTestData() {
    return this.buf;
  }

  /**
   * CVIM 프로토콜을 만든다.
   *
   */
  protected void makeCvimPacket() {

    // A null buffer yields a header-only array with no frame bytes after POS_IPC_PACKET.
    int packetLength = (this.buf == null) ? 0 : this.buf.length;

    this.cvimData = new byte[SIZE_IPC_SIZE + packetLength];

    System.arraycopy(this.timespec.bytes(), 0, this.cvimData, POS_IPC_TIMESPEC, SIZE_TIMESPEC);

    ByteUtils.setUnsignedInt(this.cvimData, POS_IPC_IPADDR, this.getRemoteIp());

    ByteUtils.setUnsignedShort(this.cvimData, POS_IPC_PORT, this.getRemotePort());

    // The connect byte depends only on the op code: CONNECT for signal-notify and DISCONNECT for
    // any other code, including the disconnected and add codes. Both sides are compared as bytes,
    // because parsing stores the op code from a signed frame byte.
    this.cvimData[POS_IPC_CONNECT] = (this.opCode == (byte) eOpCode.TSI_CPU_SIGNAL_NOTIFY
        .getValue()) ? CONNECT : DISCONNECT; // 상태 업데이트

    ByteUtils.setUnsignedInt(this.cvimData, POS_IPC_NODEID, this.nodeId);

    if (packetLength > 0) {
      // The whole received frame, from STX through the CRC, is copied unchanged after the header.
      System.arraycopy(this.buf, 0, this.cvimData, POS_IPC_PACKET, packetLength);
    }
  }


  /**
   * 교차로 추가노드 별 CVIM 전송 패킷 만들기
   *
   * @param cpuPacket
   * @param packet
   */
  protected void makeAddNodeCvimPacket(TsiCpuPacket cpuPacket, byte[] packet){

    // Writes into cpuPacket, not into this. Time, peer, connect byte, op code, STX bytes and data
    // version all come from this parent frame, and only the node id comes from cpuPacket. An
    // attached node's frame therefore carries the parent's op code rather than TSI_CPU_SIGNAL_ADD.
    int packetLength = (packet == null) ? 0 : packet.length;

    // 27-byte header, then 6 framing bytes (STX1, STX2, 2-byte length, opcode, data version) at
    // 27..32, then the payload. The last 2 bytes are left zero. Example: a 22-byte payload gives
    // 57 bytes with 28 (frame length - 2) in the length field.
    cpuPacket.cvimData = new byte[POS_IPC_PACKET + INDEX_NODE_ID + packetLength + SIZE_CHECKSUM];

    System.arraycopy(this.timespec.bytes(), 0, cpuPacket.cvimData, POS_IPC_TIMESPEC, SIZE_TIMESPEC);

    ByteUtils.setUnsignedInt(cpuPacket.cvimData, POS_IPC_IPADDR, this.getRemoteIp());

    ByteUtils.setUnsignedShort(cpuPacket.cvimData, POS_IPC_PORT, this.getRemotePort());

    cpuPacket.cvimData[POS_IPC_CONNECT] = (this.opCode == (byte) eOpCode.TSI_CPU_SIGNAL_NOTIFY.getValue()) ? CONNECT : DISCONNECT; // 상태 업데이트

    ByteUtils.setUnsignedInt(cpuPacket.cvimData, POS_IPC_NODEID, cpuPacket.nodeId);

    // The framing bytes are recreated so the payload, which parsing copies from frame offset
    // INDEX_NODE_ID, lands at the same offset it had in the original frame.
    cpuPacket.cvimData[POS_IPC_PACKET + INDEX_STX1] = this.getStx1();
    cpuPacket.cvimData[POS_IPC_PACKET + INDEX_STX2] = this.getStx2();

    ByteUtils.setUnsignedShort(cpuPacket.cvimData, POS_IPC_PACKET + INDEX_LENGTH, packetLength+6);

    cpuPacket.cvimData[POS_IPC_PACKET + INDEX_OPCODE] = (byte)this.getOpCode();

    cpuPacket.cvimData[POS_IPC_PACKET + INDEX_VERSION] = this.getDataVer();

    if (packetLength > 0) {
      System.arraycopy(packet, 0, cpuPacket.cvimData, POS_IPC_PACKET + INDEX_NODE_ID, packetLength);// data copy
    }
  }

  /**
   * 전송된 패킷 검증.
   *
   * @param obj
   * @param isCheckCrcError
   * @return
   */
  protected int checkPacket(TsiNodeVo obj, boolean isCheckCrcError) {

    // Return codes are -2 for a null buffer, -3 for bad STX bytes, -4 when the header length is
    // too short for the signal count, -5 when the buffer is too short or shorter than the header
    // length, -9 for a CRC mismatch when enforced, and 0 otherwise. Every failure except the null
    // buffer is also reported to alarmManager.
    if (this.buf == null) {
      log.error("parsing: errno(-1), NodeId: {}, buf==null", this.nodeId);
      return -2;
    } else if (this.buf[INDEX_STX1] != STX1 || this.buf[INDEX_STX2] != STX2) {
      alarmManager.reportPacketError(nodeId, buf, "STX", this.buf[0]&0xFF, this.buf[1]&0xFF);
      log.error("parsing: errno(-3), NodeId: {}, stx1: {}, stx2: {}", this.nodeId, this.buf[0], this.buf[1]);
      return -3;
    }

    // 최소 길이: 헤더 18 + 신호현시 개수 * 5
    int reqLength = SIZE_PACKET_DATA + (SIZE_STATUS_DATA * this.count);
    // With count 4, reqLength is SIZE_PACKET_DATA + 4 * SIZE_STATUS_DATA. A header length below
    // that fails before the buffer size is checked.
    if (this.length < reqLength) {
    	alarmManager.reportPacketError(nodeId, buf, "LENGTH", reqLength, this.length);
      log.error("parsing: errno(-4), NodeId: {}, reqLength: {}, recvLength: {}", this.nodeId, reqLength, this.length);
      return -4;
    }

    // CRC(2 바이트)까지 포함한 패킷 길이 검사
    reqLength += SIZE_CHECKSUM;
    if (this.buf.length < reqLength) {
    	alarmManager.reportPacketError(nodeId, buf, "PACKET_LENGTH", reqLength, buf.length);
      log.error("parsing: errno(-5), NodeId: {}, Packet reqLength: {}, recvLength: {}", this.nodeId, reqLength, this.buf.length);
      return -5;
    }

    // 헤더의 길이 값이 실제 수신 패킷 길이를 넘지 않는지 검사
    if (this.length > this.buf.length) {
    	alarmManager.reportPacketError(nodeId, buf, "PACKET_LENGTH", this.length, buf.length);
      log.error("parsing: errno(-5), NodeId: {}, Packet length: {}, recvLength: {}", this.nodeId, this.length, this.buf.length);
      return -5;
    }

    // CRC Check
    int receivedCrc = ByteUtils.getUnsignedShort(this.buf, this.buf.length - SIZE_CHECKSUM);
    // The CRC covers length - 2 bytes starting at offset 2, which skips the two STX bytes. The
    // received CRC is always read from the last two bytes of the buffer, whatever the header
    // length says.
    int calculatedCrc = CRC16Utils.CRC16_ccitt_cvim(this.buf, 2, this.length - 2);

    // A mismatch is always reported to alarmManager. It is logged only when enforcement is on or
    // the node's dump flag is set, and without enforcement the packet is still accepted.
    if (receivedCrc != calculatedCrc) {
    	alarmManager.reportCrcError(this.nodeId, buf, receivedCrc, calculatedCrc);
      if (isCheckCrcError || (obj != null && obj.isDump())) {
        log.error("parsing: errno(-9), NodeId: {}, crc(recv/calc): {}/{}", this.nodeId, receivedCrc, calculatedCrc);
      }
      if (isCheckCrcError)
        return -9;
    }

    return 0;
  }

  /**
   * 패킷에 설정된 교차로 별 추가 교차로 설정 정보로 설정.
   */
  public int parsing(TsiNodeVo obj, boolean isCheckCrcError) {
	  // This is the fixed offset of the signal count byte. The guard below requires the buffer to
	  // reach it before any header field is read, because the STX and length checks come later in
	  // checkPacket.
	  int indexStatusCount = 13;

    if (this.buf == null || this.buf.length <= indexStatusCount) {
      log.error("parsing: errno(-1), NodeId: {}, buf==null: {}, length: {}", this.nodeId, (this.buf == null), (this.buf == null) ? 0 : this.buf.length);
      return -1;
    }

    // SCU Data Length
    this.length = ByteUtils.getUnsignedShort(this.buf, INDEX_LENGTH);

    // Operation Code
    this.opCode = this.buf[INDEX_OPCODE];

    // Data Version
    this.dataVer = this.buf[INDEX_VERSION];

    // 신호현시 개수
    this.count = this.buf[indexStatusCount] & 0x7F;
    // count is masked to 7 bits, giving 0..127; the top bit is dropped here and set again when
    // node headers are rebuilt. The node receives the count even if the checks below then fail.
    if(obj != null) obj.setSigCount(count);

    // A nonzero result is returned as is, and cvimData and nodeData are not rebuilt by this call.
    int result = checkPacket(obj, isCheckCrcError);
    if (0 != result) {
      return result;
    }

    /****************************************************************
     * CVIM 전송 데이터 생성 (SCU 상태 및 추가 교차로 포함.)
     */
    this.makeCvimPacket();


    // 교차로 추가 노드 조회
    TsiNodeAddVo tsiNodeAddVo = TsiCpuPacket.nodeAddManager.get(this.nodeId);

    // Without attachment settings, cvimData stays the full frame, addNodes is not created, and
    // nodeData is a slice that starts at INDEX_NODE_ID.
    if (tsiNodeAddVo == null) {
      // 부가 데이터 처리.
      int addLength = this.buf.length - 8;

      // The slice length is buf.length - 8, capped at the node header plus count status records.
      int r25Length = SIZE_NODE_HEAD + (this.count * SIZE_STATUS_DATA);

      if (addLength > r25Length) {
        addLength = r25Length;
      }

      this.nodeData = new byte[addLength];

      System.arraycopy(this.buf, INDEX_NODE_ID, this.nodeData, 0, addLength);
      return 0;
    }

    // With attachment settings, the node header is copied once and reused for this node and for
    // every attached node.
    byte[] head = new byte[SIZE_NODE_HEAD];
    List<byte[]> nodeStatus = new ArrayList<>();

    Map<Long, List<byte[]>> addStatus = new HashMap<>();

    System.arraycopy(this.buf, INDEX_NODE_ID, head, 0, SIZE_NODE_HEAD);

    // 신호등 데이터 정보 추출
    int ii = INDEX_STATUS_DATA;
    // Each status record goes to one of three places. It stays with this node when its
    // add-direction nibble is zero, moves to one or more attached nodes when a matching detail
    // exists, and is dropped when no detail matches.
    for (int i = 0; i < this.count; i++) {
      byte[] status = new byte[SIZE_STATUS_DATA];

      System.arraycopy(this.buf, ii, status, 0, SIZE_STATUS_DATA);

      int dirAdd = status[INDEX_STATUS_DIR_ADD] & 0x0F;

      if (dirAdd == 0) {
        nodeStatus.add(status);
      } else {
        int originDirCode = status[INDEX_STATUS_DIRECTION]; // 원래 교차로 신호등 방향 표시 값
        int direction = originDirCode / 10; // j 방향
        // Example: a direction byte of 27 gives direction 2 and index 7. Because 7 > 4, dirAdd
        // becomes 3 and originDirCode becomes 20, so the lookup key is 20 * 1000 + 3 = 20003. With
        // an index of 4 or less, the nibble value and the unchanged code are used.
        int addNodeIdx = originDirCode % 10; // 추가된 방향

        if (addNodeIdx > 4) {
          dirAdd = addNodeIdx - 4;
          originDirCode = direction * 10; // 방향만 추출
        }

        // The add nibble is cleared before the record is handed on, so attached nodes receive
        // records with only the upper four bits of that byte kept.
        status[INDEX_STATUS_DIR_ADD] &= 0xF0;

        // 교차로 추가 정보 조회
        TsiNodeAddDetailVo detailVo = tsiNodeAddVo.getAddNodeMap().get(originDirCode * 1000 + dirAdd);

        if (detailVo != null && detailVo.getAddDirCode() != null) {
          // 교차로 추가 상태 다시 만들기.
          for (int p = 0; p < detailVo.getAddDirCode().length; p++) {
            List<byte[]> list = addStatus.get(detailVo.getNodeId());

            if (list == null) {
              list = new ArrayList<>();

              addStatus.put(detailVo.getNodeId(), list);
            }

            // The first target direction reuses the original record array and later ones get
            // copies, so each list entry carries its own direction code.
            if (p == 0) {
              status[INDEX_STATUS_DIRECTION] = detailVo.getAddDirCode()[p];
              list.add(status);
            } else {
              byte[] status2 = new byte[SIZE_STATUS_DATA];
              System.arraycopy(status, 0, status2, 0, SIZE_STATUS_DATA);
              status2[INDEX_STATUS_DIRECTION] = detailVo.getAddDirCode()[p];
              list.add(status2);
            }
          }
        }
      }
      ii += SIZE_STATUS_DATA;
    }

    // 본 교차로 상태 데이터 생성
    int statusCount = nodeStatus.size();

    // nodeData is rebuilt from only the records kept for this node.
    this.nodeData = new byte[SIZE_NODE_HEAD + (statusCount * SIZE_STATUS_DATA)];

    System.arraycopy(head, 0, this.nodeData, 0, SIZE_NODE_HEAD);

    // The count byte holds the record count with bit 7 set; for example, 3 records give 0x83.
    this.nodeData[POS_NODE_HEAD_COUNT] = (byte) (statusCount | (0x0001 << 7));
    // 상태값 설정
    for (int i = 0; i < statusCount; i++) {
      System.arraycopy(nodeStatus.get(i), 0, this.nodeData, SIZE_NODE_HEAD + (i * SIZE_STATUS_DATA), SIZE_STATUS_DATA);
    }

    // 추가 교차로 데이터 CVIM 전송 패킷 생성
    this.makeAddNodeCvimPacket(this, this.nodeData);

    // By this point, cvimData has been replaced with a frame holding only this node's records, so
    // the full frame from makeCvimPacket is gone. Returning here leaves addNodes untouched.
    if (addStatus.isEmpty()) {
      return 0;
    }

    // addNodes is created fresh on each parse. Because the entries come from a HashMap, the order
    // of attached nodes is not defined.
    this.addNodes = new ArrayList<>();

    // 추가 교차로 정보로 설정
    for (Map.Entry<Long, List<byte[]>> entry : addStatus.entrySet()) {

      statusCount = entry.getValue().size();

      TsiCpuAddPacket addPacket = new TsiCpuAddPacket(entry.getKey(), this.timespec, this.remoteIp, this.remotePort);

      // obj holds the manager entry looked up by the attached node's own id, and that entry may be
      // null.
      addPacket.setObj(TsiCpuPacket.nodeAddManager.get(entry.getKey()));

      addPacket.setNodeData(new byte[SIZE_NODE_HEAD + (statusCount * SIZE_STATUS_DATA)]);

      System.arraycopy(head, 0, addPacket.getNodeData(), 0, SIZE_NODE_HEAD);

      // The copied header still carries this node's id, so the attached node's id is written over
      // it.
      ByteUtils.setUnsignedInt(addPacket.getNodeData(), POS_NODE_HEAD_NODEID, entry.getKey()); // 추가 교차로 노드 ID

      addPacket.getNodeData()[POS_NODE_HEAD_COUNT] = (byte) (statusCount | (0x0001 << 7));

      for (int i = 0; i < statusCount; i++) {
        System.arraycopy(entry.getValue().get(i), 0, addPacket.getNodeData(), SIZE_NODE_HEAD + (i * SIZE_STATUS_DATA), SIZE_STATUS_DATA);
      }

      // Framing, time and peer are taken from this parent frame.
      this.makeAddNodeCvimPacket(addPacket, addPacket.getNodeData());
      this.addNodes.add(addPacket);
    }

    return 0;
  }


  /**
   * TCS 연계 노드 상태 정보를 반환한다.
   *
   * @return
   */
  public TcsNodeStatus getNodeStatus() {

    // cvimData must already be built, because a null array throws here. This method also
    // overwrites remoteIp, remotePort and the timespec nanoseconds with the values it reads back.
    int nodeLength = this.cvimData.length - SIZE_IPC_SIZE;

    byte[] msec = new byte[8];
    byte[] nsec = new byte[8];

    System.arraycopy(this.cvimData, 0, msec, 0, 8);
    System.arraycopy(this.cvimData, 8, nsec, 0, 8);

    ByteBuffer byteMSec = ByteBuffer.wrap(msec);
    ByteBuffer byteNSec = ByteBuffer.wrap(nsec);

    byteMSec.order(ByteOrder.LITTLE_ENDIAN);
    byteNSec.order(ByteOrder.LITTLE_ENDIAN);

    // The first 8 bytes are read as a little-endian count that is multiplied by 1000 below, so
    // that count is treated as seconds; the next 8 bytes are read as nanoseconds.
    long milliSeconds = byteMSec.getLong();
    long nanoSeconds = byteNSec.getLong();

    this.remoteIp = ByteUtils.getUnsignedInt(this.cvimData, POS_IPC_IPADDR);

    this.remotePort = ByteUtils.getUnsignedShort(this.cvimData, POS_IPC_PORT);

    // 나노세컨드 설정
    this.getTimespec().tv_nsec(nanoSeconds);

    // 수집일시
    Date date = new Date(milliSeconds * 1000);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // Times are formatted in the fixed GMT+9 zone, not in the server's default zone.
    sdf.setTimeZone(TimeZone.getTimeZone("GMT+9"));
    String collectTime = sdf.format(date);

    // 접속 끊김 처리.
    if (this.cvimData[POS_IPC_CONNECT] == DISCONNECT) {
      // A disconnect record carries only the id, the connection flag and the collect time.
      // Otherwise, a frame shorter than SIZE_PACKET_DATA yields null.
      return TcsNodeStatus.builder()._id(this.nodeId).nodeId(this.nodeId).isConnect(false).collectTime(collectTime).build();
    } else if (nodeLength < SIZE_PACKET_DATA) {
      return null;
    }

    TsiCvimControl tscControlInfo = new TsiCvimControl();
    TsiCvimAbnormal tscAbnormalInfo = new TsiCvimAbnormal();
    List<TsiCvimStatus> signalStatusInfos = new ArrayList<>();

    // 제어 정보
    byte control = this.cvimData[POS_IPC_PACKET + INDEX_STATUS_HDR];

    // Bits 0 through 4 of the control byte map to manual, flashing, lights-out, actuation and
    // transition control.
    tscControlInfo.inManualControl = (control & 0x01) == 0x01;

    tscControlInfo.inFlashingControl = (control >> 1 & 0x01) == 0x01;

    tscControlInfo.inLightsOutControl = (control >> 2 & 0x01) == 0x01;

    tscControlInfo.inActuationControl = (control >> 3 & 0x01) == 0x01;

    tscControlInfo.inTransitionControl = (control >> 4 & 0x01) == 0x01;

    // 오류 정보
    byte abnormal = this.cvimData[POS_IPC_PACKET + 11];

    // The abnormal flags come from bits 0 through 2 at frame offset 11.
    tscAbnormalInfo.inSignalConflict = (abnormal & 0x01) == 0x01;

    tscAbnormalInfo.inCenterComm = (abnormal >> 1 & 0x01) == 0x01;

    tscAbnormalInfo.inScuComm = (abnormal >> 2 & 0x01) == 0x01;

    // 제어기 주기 정보
    int cycleElapsedTime = this.cvimData[POS_IPC_PACKET + 12] & 0xFF;

    // 신호현시정보수 및 현시별 신호 정보
    byte stts = this.cvimData[POS_IPC_PACKET + 13];

    // The count comes from the frame's own byte rather than the count field, so attached-node
    // frames report their rebuilt counts.
    int signalStatusInfoCount = stts & 0x7F;

    // Controller local time is an unsigned 32-bit seconds value at offset 14, formatted below in
    // the same way as the collect time.
    long localTime =  ByteUtils.getUnsignedInt(this.cvimData, POS_IPC_PACKET + 14);

    // 신호현시 정보
    int ii = POS_IPC_PACKET + INDEX_STATUS_DATA;
    for (int idx = 0; idx < signalStatusInfoCount; idx++) {
      TsiCvimStatus status = new TsiCvimStatus();

      // In each record, the high nibble of byte 0 is the lights type. Byte 1 holds the status in
      // bits 0 through 2, the unprotected flag in bit 3, pedestrian-ready in bit 6 and reliability
      // in bit 7. Bytes 2, 3 and 4 are total seconds, remaining seconds and direction code, each
      // read unsigned.
      int lightsType = (this.cvimData[ii] >> 4 & 0x0F);

      int lightsStatus = this.cvimData[ii + 1] & 0x07;

      int reliability = (this.cvimData[ii + 1] >> 7 & 0x01);

      boolean readyPedestrian = (this.cvimData[ii + 1] >> 6 & 0x01) == 0x01;

      boolean unProtected = (this.cvimData[ii + 1] >> 3 & 0x01) == 0x01;

      int totalSeconds = this.cvimData[ii + 2] & 0xFF;

      int remainSeconds = this.cvimData[ii + 3] & 0xFF;

      int directionCode = this.cvimData[ii + 4] & 0xFF;

      status.setLightsType(eLightsType.getByValue(lightsType));
      status.setLightsStatus(eLightsStatus.getByValue(lightsStatus));
      status.setTimeReliability(eTimeReliability.getByValue(reliability));
      status.setReadyPedestrianSignal(readyPedestrian);
      status.setUnProtectedSignal(unProtected);
      status.setTotalSeconds(totalSeconds);
      status.setRemainingSeconds(remainSeconds);
      status.setDirectionCode(directionCode);

      signalStatusInfos.add(status);

      ii += SIZE_STATUS_DATA;
    }

    // 제어기 시각
    date = new Date(localTime * 1000);
    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sdf.setTimeZone(TimeZone.getTimeZone("GMT+9"));
    String tscDateTime = sdf.format(date);

    // Both _id and nodeId are set to this node's id.
    return TcsNodeStatus.builder()._id(this.nodeId).nodeId(this.nodeId).isConnect(true).collectTime(collectTime).tscDateTime(tscDateTime)
        .cycleElapsedTime(cycleElapsedTime).tscControlInfo(tscControlInfo).tscAbnormalInfo(tscAbnormalInfo)
        .signalStatusInfoCount(signalStatusInfoCount).signalStatusInfos(signalStatusInfos).build();
  }

  public Object getObj() {
    return obj;
  }

  public int getLength() {
    return length;
  }

  public byte getDataVer() {
    return dataVer;
  }

  public int getCount() {
    return count;
  }

  @Override
  public byte[] getCvimData() {
    return cvimData;
  }

  @Override
  public byte[] getNodeData() {
    return nodeData;
  }

  /**
   * This stays null unless a parse found attached-node records or some other code assigned the
   * list.
   */
  public List<TsiCpuAddPacket> getAddNodes() {
    return addNodes;
  }

  public void setObj(Object obj) {
    this.obj = obj;
  }

  public void setLength(int length) {
    this.length = length;
  }

  public void setDataVer(byte dataVer) {
    this.dataVer = dataVer;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public void setCvimData(byte[] cvimData) {
    this.cvimData = cvimData;
  }

  public void setNodeData(byte[] nodeData) {
    this.nodeData = nodeData;
  }

  public void setAddNodes(List<TsiCpuAddPacket> addNodes) {
    this.addNodes = addNodes;
  }

}
