/*
 * Parses a CPU status frame held in buf and rebuilds it into two outputs. The first is an IPC
 * record (cvimData): the frame prefixed by a 27-byte head of time, remote IP, port, connect flag
 * and node id. The second is a node record (nodeData) that starts at the node id. parsing reads
 * the header fields, builds the IPC record, then checks STX, length and CRC. It then copies the
 * frame as it is, or, when TsiNodeAddManager has an entry for the node, splits the 5-byte statuses
 * between this node and linked nodes, each of which gets its own TsiCpuAddPacket. getNodeStatus
 * reads cvimData back into a TcsNodeStatus, so cvimData must be set first, by parsing or by
 * setCvimData.
 */
package com.ixrovo.comm.server.protocol;

import com.ixrovo.app.common.cpu.dto.TsiCvimAbnormal;
import com.ixrovo.app.common.cpu.dto.TsiCvimControl;
import com.ixrovo.app.common.cpu.dto.TsiCvimStatus;
import com.ixrovo.app.common.cpu.enums.eLightsStatus;
import com.ixrovo.app.common.cpu.enums.eLightsType;
import com.ixrovo.app.common.cpu.enums.eOpCode;
import com.ixrovo.app.common.cpu.enums.eTimeReliability;
import com.ixrovo.app.common.utils.ByteUtils;
import com.ixrovo.app.common.utils.CRC16Utils;
import com.ixrovo.app.common.utils.HexString;
import com.ixrovo.app.common.xnet.NettyUtils;
import com.ixrovo.comm.server.mongo.dto.TcsNodeStatus;
import com.ixrovo.comm.server.repository.TsiNodeAddManager;
import com.ixrovo.comm.server.vo.TsiNodeAddDetailVo;
import com.ixrovo.comm.server.vo.TsiNodeAddVo;
import com.ixrovo.comm.server.vo.TsiNodeVo;

import io.netty.channel.Channel;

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

public class TsiCpuPacket extends AbstractTsiPacket
{
    private static final Logger log = LoggerFactory.getLogger(TsiCpuPacket.class);

    public static final byte PROTOCOL_R27 = 0x01;
    public static final byte PROTOCOL_R28 = 0x1C;

    /**
     * Both frame start bytes must equal 0x7E, or checkPacket rejects the frame.
     */
    public static final byte STX1 = 0x7E;
    public static final byte STX2 = 0x7E;

    public static final int SIZE_HEAD = 10; // STX1~Node I/F STATUS 까지
    public static final int SIZE_STX1 = 1;
    public static final int SIZE_STX2 = 1;
    public static final int SIZE_LENGTH = 2;
    public static final int SIZE_OPCODE = 1;
    public static final int SIZE_VERSION = 1;
    public static final int SIZE_NODE_ID = 4;
    public static final int SIZE_STATUS_HDR = 8;
    public static final int SIZE_STATUS_DATA = 5;
    public static final int SIZE_CHECKSUM = 2;
    /**
     * 18 bytes, from STX through the 8-byte status header; the first 5-byte status starts here, so
     * a frame with n statuses needs at least 18 + 5n bytes plus a 2-byte checksum.
     */
    public static final int SIZE_PACKET_DATA = SIZE_HEAD + SIZE_STATUS_HDR;

    /**
     * Raw frame offsets chain from the sizes: STX1 at 0, STX2 at 1, length at 2-3, opcode at 4,
     * version at 5, node id at 6-9, status header at 10-17, statuses from 18.
     */
    public static final int INDEX_STX1 = 0;
    public static final int INDEX_STX2 = INDEX_STX1+SIZE_STX1;
    public static final int INDEX_LENGTH = INDEX_STX2+SIZE_STX2;
    public static final int INDEX_OPCODE = INDEX_LENGTH+SIZE_LENGTH;
    public static final int INDEX_VERSION = INDEX_OPCODE+SIZE_OPCODE;
    public static final int INDEX_NODE_ID = INDEX_VERSION+SIZE_VERSION;
    public static final int INDEX_STATUS_HDR = INDEX_NODE_ID+SIZE_NODE_ID;
    public static final int INDEX_STATUS_DATA = INDEX_STATUS_HDR+SIZE_STATUS_HDR;

    /**
     * Offsets inside one 5-byte status: byte 0 holds the lights type in its high nibble and the
     * add-direction index in its low nibble; byte 4 holds the direction code.
     */
    public static final int INDEX_STATUS_DIR_ADD = 0;
    public static final int INDEX_STATUS_DIRECTION = 4;

    /**
     * A node head is the node id plus the 8 status-header bytes, 12 in all, copied from raw offset
     * 6.
     */
    public static final int SIZE_NODE_DUMMY = 8;
    public static final int SIZE_NODE_HEAD = SIZE_NODE_ID+SIZE_NODE_DUMMY;
    public static final int POS_NODE_HEAD_NODEID = 0;
    /**
     * Offset 7 within the node head is raw offset 13, the status-count byte whose bit 7 is the
     * split flag.
     */
    public static final int POS_NODE_HEAD_COUNT = POS_NODE_HEAD_NODEID+SIZE_NODE_ID+3;

    /**
     * 27 bytes of IPC head: 16-byte timespec, 4-byte IP, 2-byte port, 1 connect byte and 4-byte
     * node id, so the offsets below are 0, 16, 20, 22 and 23, with the frame at 27.
     */
    public static final int SIZE_IPC_SIZE = 8+8+4+2+1+SIZE_NODE_ID;
    public static final int SIZE_TIMESPEC = 16;

    public static final int POS_IPC_TIMESPEC = 0;
    public static final int POS_IPC_IPADDR = POS_IPC_TIMESPEC+SIZE_TIMESPEC;
    public static final int POS_IPC_PORT = POS_IPC_IPADDR+4;
    public static final int POS_IPC_CONNECT = POS_IPC_PORT+2;
    public static final int POS_IPC_NODEID = POS_IPC_CONNECT+1;
    public static final int POS_IPC_PACKET = POS_IPC_NODEID+SIZE_NODE_ID;

    /**
     * Written at POS_IPC_CONNECT; only the TSI_CPU_SIGNAL_NOTIFY opcode yields CONNECT.
     */
    public static final byte CONNECT = 0x01;
    public static final byte DISCONNECT = 0x00;


    /**
     * Opaque attachment; for linked nodes, parsing stores that node's TsiNodeAddManager entry
     * here.
     */
    private Object obj;
    /**
     * Value of the frame's length field; checkPacket's CRC covers offset 2 up to offset length-1,
     * so it counts from STX to the end of the statuses.
     */
    private int length;
    private byte dataVer;
    /**
     * Status count, taken from the low 7 bits of raw byte 13.
     */
    private int count;
    /**
     * Received CRC, read from the last two bytes of buf by checkPacket.
     */
    private int checkSum;

    protected byte[] cvimData;     // IPC TSI_CPU_SIGNAL_NOTIFY Data
    protected byte[] nodeData;     // TSN 서버에서 사용하는 Data
    /**
     * One packet per linked node id; it stays null on a new instance unless parsing routes at
     * least one status to a linked node.
     */
    protected List<TsiCpuAddPacket> addNodes;

    /**
     * Takes the remote IP and port from the channel and presets the notify opcode, so the connect
     * byte reads CONNECT; parsing later overwrites opCode from the frame.
     */
    public TsiCpuPacket(long nodeId, long msec, long nsec, Channel channel)
    {
        super(nodeId, msec, nsec, NettyUtils.getRemoteIpAddressToLong(channel), NettyUtils.getRemotePort(channel));

        setOpCode(eOpCode.TSI_CPU_SIGNAL_NOTIFY.getValue());
    }

    /**
     * Unlike the channel constructor, this one does not set opCode.
     */
    public TsiCpuPacket(long nodeId, long msec, long nsec, long remoteIp, int remotePort)
    {
        super(nodeId, msec, nsec, remoteIp, remotePort);
    }

    /**
     * Returns 0 when no packet is held, so makeAddNodeCvimPacket can still fill the STX slots.
     */
    protected byte getStx1()
    {
        if(buf != null) return buf[0];
        return 0;
    }

    /**
     * Same null fallback as getStx1, for offset 1.
     */
    protected byte getStx2()
    {
        if(buf != null) return buf[1];
        return 0;

    }

    @Override
    public byte[] getCvimData() {
        return cvimData;
    }

    /**
     * Returns the received frame array itself.
     */
    @Override
    public byte[] getTestData() {
        return buf;
    }

    @Override
    public byte[] getNodeData() {
        return nodeData;
    }

    // CVIM_PROTOCOL 데이터 만들기
    // Head( Time[16] + IPC info[11] ) + 수신 Packet 전체
    protected void makeCvimPacket()
    {
        // 0. Data 초기화
        int packetLength = (buf == null) ? 0 : buf.length;
        // 27 plus the frame length; for example, a 30-byte frame gives 57 bytes, with the frame
        // starting at 27.
        cvimData = new byte[SIZE_IPC_SIZE+packetLength];

        // Time[16]
        System.arraycopy(timespec.bytes(), 0, cvimData, POS_IPC_TIMESPEC, SIZE_TIMESPEC);

        // IP Address[4]
        ByteUtils.setUnsignedInt(cvimData, POS_IPC_IPADDR, getRemoteIp());

        // IP Port[2]
        ByteUtils.setUnsignedShort(cvimData, POS_IPC_PORT, getRemotePort());

        // Connect
        cvimData[POS_IPC_CONNECT] = (opCode == (byte) eOpCode.TSI_CPU_SIGNAL_NOTIFY.getValue()) ? CONNECT : DISCONNECT;

        // Node Id[4]
        ByteUtils.setUnsignedInt(cvimData, POS_IPC_NODEID, nodeId);

        // A null buf leaves a head-only record of 27 bytes.
        if (packetLength > 0)
        {
            System.arraycopy(buf, 0, cvimData, POS_IPC_PACKET, packetLength);
        }
    }


    /**
     * Writes an IPC record into cpuPacket, which may be this packet or a linked one. Time,
     * address, port, connect flag, STX, opcode and version all come from this packet; only the
     * node id comes from cpuPacket. Unlike makeCvimPacket, it rebuilds the frame head (STX,
     * length, opcode, version) in front of the given node data, because that data no longer
     * matches the received frame once statuses are split.
     */
    protected void makeAddNodeCvimPacket(TsiCpuPacket cpuPacket, byte[] packet)
    {
        // 0. Data 초기화
        int packetLength = (packet == null) ? 0 : packet.length; // HDR + 실제 Data 길이
        // 33 bytes: node data goes right after the rebuilt STX-to-version bytes, so its node id
        // lands at 33 and its status header at 37, the same offsets as in makeCvimPacket output.
        int headSize = SIZE_IPC_SIZE + INDEX_NODE_ID; // IPC info + STX~Version
        // For example, node head 12 + 2 statuses gives a 22-byte packet, so 27 + 6 + 22 + 2 = 57
        // bytes, and the length field below holds 28 (STX to the last status).
        cpuPacket.cvimData = new byte[SIZE_IPC_SIZE+INDEX_NODE_ID+packetLength+SIZE_CHECKSUM];

        // Head( Time[16] + IPC info[11] ) + Data(HDR + N*5) + Tail
        // Time[16]
        System.arraycopy(timespec.bytes(), 0, cpuPacket.cvimData, POS_IPC_TIMESPEC, SIZE_TIMESPEC);

        // IP Address[4]
        ByteUtils.setUnsignedInt(cpuPacket.cvimData, POS_IPC_IPADDR, getRemoteIp());

        // IP Port[2]
        ByteUtils.setUnsignedShort(cpuPacket.cvimData, POS_IPC_PORT, getRemotePort());

        // Connect
        cpuPacket.cvimData[POS_IPC_CONNECT] = (opCode == (byte) eOpCode.TSI_CPU_SIGNAL_NOTIFY.getValue()) ? CONNECT : DISCONNECT;

        // Node Id[4]
        ByteUtils.setUnsignedInt(cpuPacket.cvimData, POS_IPC_NODEID, cpuPacket.nodeId);

        // STX1
        cpuPacket.cvimData[INDEX_STX1+SIZE_IPC_SIZE] = getStx1();
        // STX2
        cpuPacket.cvimData[INDEX_STX2+SIZE_IPC_SIZE] = getStx2();
        // Length[2]
        ByteUtils.setUnsignedShort(cpuPacket.cvimData, INDEX_LENGTH+SIZE_IPC_SIZE, INDEX_NODE_ID+packetLength); // STX~Version 길이 추가
        // OpCode
        cpuPacket.cvimData[INDEX_OPCODE+SIZE_IPC_SIZE] = (byte) getOpCode();
        // Data Version
        cpuPacket.cvimData[INDEX_VERSION+SIZE_IPC_SIZE] = getDataVer();

        if (packetLength > 0)
        {
            System.arraycopy(packet, 0, cpuPacket.cvimData, headSize, packetLength);
        }
    }

    /**
     * Needs buf non-null and length and count already set by parsing; it returns false after
     * logging the frame in hex on the first check that fails.
     */
    protected boolean checkPacket()
    {
        final int SIZE_ONE_STATUS = 5;
        // 0. STX Check[2]
        if ((buf[INDEX_STX1] != STX1) || (buf[INDEX_STX2] != STX2))
        {
            log.info("Node: {}, STX Error: {}, {}", nodeId, buf[INDEX_STX1], buf[INDEX_STX2]);
            log.error("{}", HexString.fromBytes(buf));
            return false;
        }
        // 1. Length Check (Status Count 기준)
        final int reqLength = SIZE_PACKET_DATA + (SIZE_ONE_STATUS * count);
        // Example: a count of 2 needs a length field of at least 28 and a buf of at least 30
        // bytes, and buf may not be shorter than the length field claims.
        if (length < reqLength || buf.length < length || buf.length < reqLength + SIZE_CHECKSUM)
        {
            log.info("Node: {}, Length Error: {}, Version: {}, status count: {}, {}", nodeId, length, buf[INDEX_VERSION], count, reqLength);
            log.error("{}", HexString.fromBytes(buf));
            return false;
        }

        // 2. Check Sum[2]
        checkSum = ByteUtils.getUnsignedShort(buf, buf.length - SIZE_CHECKSUM);
        // CRC-16 over the length field, opcode, version, node id, header and statuses, excluding
        // STX; for length 28 that is offsets 2 to 27. The received value is read from the end of
        // buf, not from offset length.
        final int calcCheckSum = CRC16Utils.CRC16_ccitt_cvim(buf, INDEX_LENGTH, length - SIZE_LENGTH);
        if (checkSum != calcCheckSum)
        {
            log.error("Node: {}, Check Sum Error: Version: {}, recv: {}, calc: {}", nodeId, buf[INDEX_VERSION], checkSum, calcCheckSum);
            log.error("{}", HexString.fromBytes(buf));
            return false;
        }

        return true;
    }

    // CPU Data Parsing
    public boolean parsing(TsiNodeVo obj)
    {
        // Frames under 18 bytes are rejected. The order matters: header fields are read and
        // cvimData is built before validation, so even a rejected frame leaves an IPC record, and
        // checkPacket relies on the length and count read here.
        if (buf == null || buf.length < SIZE_PACKET_DATA)
        {
            log.info("Node: {}, Packet too short: {}", nodeId, (buf == null) ? 0 : buf.length);
            return false;
        }

        // 0. OpCode
        opCode = buf[INDEX_OPCODE];

        // 1. Version
        dataVer = buf[INDEX_VERSION];

        // 2. Length
        length = ByteUtils.getUnsignedShort(buf, INDEX_LENGTH);

        // 3. Status data count( remove spit flag in bit7)
        count = buf[INDEX_NODE_ID+SIZE_STATUS_HDR-1] & 0x7F;

        // 3. Make Cvim Packet for Cvim IPC
        makeCvimPacket();

        // 4. Check Packet
        if (!checkPacket())
        {
            return false;
        }

        // 5. Parsing이 필요하지 않은 Node CPU에서는 여기에서 끝!
        TsiNodeAddVo tsiNodeAddVo = TsiNodeAddManager.getInstance().get(nodeId);
        // A node with no link entry keeps its frame unchanged: nodeData is buf from the node id to
        // just before the checksum (a 30-byte frame gives 22 bytes, a 12-byte head plus two
        // statuses), and cvimData stays the raw copy.
        if(tsiNodeAddVo == null)
        {
            int addLength = buf.length - INDEX_NODE_ID - SIZE_CHECKSUM; // STX부터 Length 길이가 아니고, 뒤에 CheckSum 2byte를 뺀것이 실제 데이터임
            nodeData = new byte[addLength];
            System.arraycopy(buf, INDEX_NODE_ID, nodeData, 0, addLength);

            return true;
        }

        // 0. Parsing을 위한 Data 공간 할당
        // 2. Status follow
        byte[] head = new byte[SIZE_NODE_HEAD]; // Node Header data[12]
        List<byte[]> nodeStatus = new ArrayList<>(); // Raw Node status data N * [5]
        Map<Long, List<byte[]>> addStatus = new HashMap<>(); // Spite node status data

        // The head keeps the original node id and status header; linked nodes reuse it with their
        // own id written over the id.
        System.arraycopy(buf, INDEX_NODE_ID, head, 0, SIZE_NODE_HEAD);

        int ii = INDEX_STATUS_DATA;
        for(int loop = 0; loop < count; loop++)
        {
            byte[] status = new byte[SIZE_STATUS_DATA];
            System.arraycopy(buf, ii, status, 0, SIZE_STATUS_DATA);

            // A low nibble of 0 means the status belongs to this node; any other value selects a
            // linked-node entry.
            final int dirAdd = status[INDEX_STATUS_DIR_ADD] & 0x0F;
            if(dirAdd == 0)
            {
                nodeStatus.add(status);
            }
            else
            {
                final int directionCode = status[INDEX_STATUS_DIRECTION];
                // Clears the index nibble before the status is handed on, leaving the lights type
                // in the high nibble.
                status[INDEX_STATUS_DIR_ADD] = (byte)(status[INDEX_STATUS_DIR_ADD] & 0xF0);

                // Key: Direction Code * 1000 + dir add
                final TsiNodeAddDetailVo detailVo = tsiNodeAddVo.getAddNodeMap().get((directionCode*1000)+dirAdd);

                // Direction 3 with index 2, for example, looks up key 3002. A status with no
                // matching entry goes neither to this node nor to any linked node.
                if(detailVo != null)
                {
                    // Each of the two add direction codes that is non-zero yields one status for
                    // the linked node, and both land in the same list keyed by that node's id.
                    for (int dirIdx = 0; dirIdx < 2; dirIdx++)
                    {
                        if (detailVo.getAddDirCode()[dirIdx] != 0)
                        {
                            List<byte[]> list = addStatus.get(detailVo.getNodeId());
                            if (list == null)
                            {
                                list = new ArrayList<>();
                                addStatus.put(detailVo.getNodeId(), list);
                            }

                            // The first code is written into the original array; the second entry
                            // copies that array and then gets its own code, so the two entries
                            // stay independent.
                            if(dirIdx == 0)
                            {
                                status[INDEX_STATUS_DIRECTION] = detailVo.getAddDirCode()[dirIdx];
                                list.add(status);
                            }
                            else
                            {
                                byte[] status2 = new byte[SIZE_STATUS_DATA];
                                System.arraycopy(status, 0, status2, 0, SIZE_STATUS_DATA);
                                status2[INDEX_STATUS_DIRECTION] = detailVo.getAddDirCode()[dirIdx];

                                list.add(status2);
                            }
                        }
                    }
                }
            }

            ii += SIZE_STATUS_DATA;
        }

        // Set as bit 7 of every rebuilt count byte, so 3 statuses become 0x83; a count never
        // exceeds 127 because the raw count was masked to 7 bits.
        byte splitFlag = 1;

        // 3. Make g Node Status packet
        int statusCount = nodeStatus.size();
        // Main node record: the original head plus only the statuses whose index nibble was 0. The
        // cvimData built earlier is then replaced by a record rebuilt around it.
        nodeData = new byte[SIZE_NODE_HEAD+(statusCount * SIZE_STATUS_DATA)];
        System.arraycopy(head, 0, nodeData, 0, SIZE_NODE_HEAD);
        nodeData[POS_NODE_HEAD_COUNT] = (byte) (statusCount | (splitFlag << 7));

        for(int ii2 = 0; ii2 < statusCount; ii2++)
        {
             System.arraycopy(nodeStatus.get(ii2), 0, nodeData, SIZE_NODE_HEAD + (ii2 * SIZE_STATUS_DATA), SIZE_STATUS_DATA);
        }

        // 4. IPC Packet 만들기
        makeAddNodeCvimPacket(this, nodeData);

        // 6. 연동 Node가 없으면 종료 아니면 연동 Node 처리 시작
        if(addStatus.size() == 0) return true;

        // Reached only when some status was routed to a linked node; the order of addNodes follows
        // HashMap iteration and is not defined.
        addNodes = new ArrayList<>();
        for (Map.Entry<Long, List<byte[]>> entry : addStatus.entrySet())
        {
            statusCount = entry.getValue().size();
            // Each linked packet shares this frame's timespec, remote IP and port; its own node id
            // comes from the map key.
            TsiCpuAddPacket addPacket = new TsiCpuAddPacket(entry.getKey(), timespec, remoteIp, remotePort);
            addPacket.setObj(TsiNodeAddManager.getInstance().get(entry.getKey()));

            addPacket.setNodeData(new byte[SIZE_NODE_HEAD+(statusCount * SIZE_STATUS_DATA)]);
            System.arraycopy(head, 0, addPacket.getNodeData(), 0, SIZE_NODE_HEAD);
            // Overwrites the head's node id with the linked id, so the record names that node.
            ByteUtils.setUnsignedInt(addPacket.getNodeData(), POS_NODE_HEAD_NODEID, entry.getKey());

            addPacket.getNodeData()[POS_NODE_HEAD_COUNT] = (byte) (statusCount | (splitFlag << 7));

            for(int ii2 = 0; ii2 < statusCount; ii2++)
            {
                System.arraycopy(entry.getValue().get(ii2), 0, addPacket.getNodeData(), SIZE_NODE_HEAD + (ii2*SIZE_STATUS_DATA), SIZE_STATUS_DATA);
            }

            // Builds the linked node's IPC record from this packet's time, address, opcode and
            // version, with the linked node id.
            makeAddNodeCvimPacket(addPacket, addPacket.getNodeData());
            addNodes.add(addPacket);
        }

        return true;
    }

    /**
     * Reads cvimData, so it throws a NullPointerException if neither parsing nor setCvimData has
     * run. It returns a disconnected status when the connect byte is 0, null when the frame part
     * is under 18 bytes, and a full status otherwise. It also sets remoteIp, remotePort and the
     * timespec nanoseconds.
     */
    public TcsNodeStatus getNodeStatus()
    {
        // Length of the packet after the 27-byte IPC head; a disconnect record has none.
        final int nodeLength = cvimData.length - SIZE_IPC_SIZE;

        //------------------ Parsing header info
        //----- 1 send time
        byte[] msec = new byte[8];
        byte[] nsec = new byte[8];

        System.arraycopy(cvimData, POS_IPC_TIMESPEC, msec, 0, 8);
        System.arraycopy(cvimData, POS_IPC_TIMESPEC+8, nsec, 0, 8);

        // Both halves of the timespec are read as little-endian longs.
        ByteBuffer byteMSec = ByteBuffer.wrap(msec);
        ByteBuffer byteNSec = ByteBuffer.wrap(nsec);
        byteMSec.order(ByteOrder.LITTLE_ENDIAN);
        byteNSec.order(ByteOrder.LITTLE_ENDIAN);

        long milliSeconds = byteMSec.getLong();
        long nanoSeconds = byteNSec.getLong();

        //----- 2 ip
        remoteIp = ByteUtils.getUnsignedInt(cvimData, POS_IPC_IPADDR);

        //----- 3 remote port
        remotePort = ByteUtils.getUnsignedShort(cvimData, POS_IPC_PORT);
        getTimespec().tv_nsec(nanoSeconds);

        //----- 4 collect time result
        Date date = new Date( milliSeconds * 1000L );
        // Date takes milliseconds, so the first timespec half is multiplied by 1000, which treats
        // it as seconds; the text is formatted in the fixed GMT+9 zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+9"));
        String collectTime = sdf.format(date);

        //----- 5 접속 해제 상태
        if(cvimData[POS_IPC_CONNECT] == DISCONNECT) // Disconnect
        {
            // A disconnect record carries only the ids and the collect time.
            return TcsNodeStatus.builder()
                    ._id(nodeId)
                    .nodeId(nodeId)
                    .isConnect(false)
                    .collectTime(collectTime)
                    .build();
        }

        //--- 노드 데이터 길이가 부족한 경우
        if(nodeLength < 18) return null;


        //------------------ Parsing status info
        int pos = 37;

        // Reading starts at 37, the 27-byte IPC head plus raw offset 10, where the status header
        // sits in both record layouts. The header holds control, abnormal, cycle time, the count
        // byte and a 4-byte local time, and statuses follow from 45.
        TsiCvimControl tscControlInfo = new TsiCvimControl();
        TsiCvimAbnormal tscAbnormalInfo = new TsiCvimAbnormal();
        List<TsiCvimStatus> signalStatusInfos = new ArrayList<>();

        //----- 1 control info
        byte control = this.cvimData[pos++];
        tscControlInfo.inManualControl     = (control & 0x01) == 1;
        tscControlInfo.inFlashingControl   = (control >> 1 & 0x01 )==1;
        tscControlInfo.inLightsOutControl  = (control >> 2 & 0x01 )==1;
        tscControlInfo.inActuationControl  = (control >> 3 & 0x01 )==1;
        tscControlInfo.inTransitionControl = (control >> 4 & 0x01 )==1;

        //----- 2 abnormal info
        byte abnormal = this.cvimData[pos++];
        tscAbnormalInfo.inSignalConflict = (abnormal & 0x01 )==1;
        tscAbnormalInfo.inCenterComm = (abnormal >> 1 & 0x01 )==1;
        tscAbnormalInfo.inScuComm = (abnormal >> 2 & 0x01 )==1;

        //----- 3 cycle elapsed time
        int cycleElapsedTime = (this.cvimData[pos++] & 0xFF);
        byte stts = this.cvimData[pos++];
        // Bit 7 is the split flag, so only the low 7 bits count statuses.
        final int signalStatusInfoCount = (stts & 0x7F);
        long localTime = ByteUtils.getUnsignedInt(cvimData, pos);
        pos += 4;

        //----- 4 signal status info
        for(int idx = 0; idx < signalStatusInfoCount; idx++) {
            // In each 5-byte status, byte 1 packs the lights status in bits 0-2, unprotected in
            // bit 3, pedestrian-ready in bit 6 and reliability in bit 7. Total seconds, remaining
            // seconds and direction code follow as unsigned bytes.
            TsiCvimStatus status = new TsiCvimStatus();
            int lightsType = (this.cvimData[pos++] >> 4 & 0x0F);
            int lightsStatus = (this.cvimData[pos] & 0x07);
            int reliability = (this.cvimData[pos] >> 7 & 0x01);
            boolean readyPedestrian = (this.cvimData[pos] >> 6 & 0x01) == 1;
            boolean unProtected = (this.cvimData[pos] >> 3 & 0x01) == 1;
            pos++;
            int totalSeconds = (this.cvimData[pos++] & 0xFF);
            int remainSeconds = (this.cvimData[pos++] & 0xFF);
            int directionCode = (this.cvimData[pos++] & 0xFF);

            status.setLightsType(eLightsType.getByValue(lightsType));
            status.setLightsStatus(eLightsStatus.getByValue(lightsStatus));
            status.setTimeReliability(eTimeReliability.getByValue(reliability));
            status.setReadyPedestrianSignal(readyPedestrian);
            status.setUnProtectedSignal(unProtected);
            status.setTotalSeconds(totalSeconds);
            status.setRemainingSeconds(remainSeconds);
            status.setDirectionCode(directionCode);

            signalStatusInfos.add(status);
        }

        // The header's local time is likewise treated as seconds and formatted in GMT+9.
        date = new Date( localTime * 1000L );
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+9"));
        final String tscDateTime = sdf.format(date);

        return TcsNodeStatus.builder()
                ._id(nodeId)
                .nodeId(nodeId)
                .isConnect(true)
                .collectTime(collectTime)
                .tscDateTime(tscDateTime)
                .cycleElapsedTime(cycleElapsedTime)
                .tscControlInfo(tscControlInfo)
                .tscAbnormalInfo(tscAbnormalInfo)
                .signalStatusInfoCount(signalStatusInfoCount)
                .signalStatusInfos(signalStatusInfos)
               .build();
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

    public int getCheckSum() {
        return checkSum;
    }

    public List<TsiCpuAddPacket> getAddNodes() {
        return addNodes;
    }

    public void setObj(final Object obj) {
        this.obj = obj;
    }

    public void setLength(final int length) {
        this.length = length;
    }

    public void setDataVer(final byte dataVer) {
        this.dataVer = dataVer;
    }

    public void setCount(final int count) {
        this.count = count;
    }

    public void setCheckSum(final int checkSum) {
        this.checkSum = checkSum;
    }

    /**
     * Lets getNodeStatus run on a stored IPC record without calling parsing.
     */
    public void setCvimData(final byte[] cvimData) {
        this.cvimData = cvimData;
    }

    public void setNodeData(final byte[] nodeData) {
        this.nodeData = nodeData;
    }

    public void setAddNodes(final List<TsiCpuAddPacket> addNodes) {
        this.addNodes = addNodes;
    }
}
