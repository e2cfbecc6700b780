/*
 * Tests frame parsing in TsiCpuPacket directly, with no Spring context. The class's managers are
 * static, so they are saved and replaced with fresh instances before all tests and put back
 * afterwards. Frames are built with the controller client's helpers. The tests cover the CRC
 * value, the layout of the raw and node data from a valid frame, the node status, and the negative
 * codes returned for damaged frames, with the CRC check turned on and off.
 */
package com.ixrovo.comm.server.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrovo.comm.server.dto.mongodb.TcsNodeStatus;
import com.ixrovo.comm.server.repository.TsiAlarmManager;
import com.ixrovo.comm.server.repository.TsiNodeAddManager;
import com.ixrovo.comm.server.vo.TsiNodeVo;
import com.ixrovo.common.utils.ByteUtils;
import com.ixrovo.common.utils.CRC16Utils;
import com.ixrovo.stubs.CvimControllerStub;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TsiCpuPacketTest {

    /**
     * Holds whatever the static fields held before the tests ran, which is null when no context
     * was started in this JVM.
     */
    private static TsiNodeAddManager appNodeAddManager;
    private static TsiAlarmManager appAlarmManager;

    // the managers are static: keep those of an application context started in this JVM
    @BeforeAll
    static void managers() {
        appNodeAddManager = TsiCpuPacket.nodeAddManager;
        appAlarmManager = TsiCpuPacket.alarmManager;
        // Affects every TsiCpuPacket in the JVM until restoreManagers runs.
        TsiCpuPacket.setNodeAddManager(new TsiNodeAddManager(), new TsiAlarmManager());
    }

    @AfterAll
    static void restoreManagers() {
        TsiCpuPacket.setNodeAddManager(appNodeAddManager, appAlarmManager);
    }

    /** CVIM signal frame with n entries and its CRC. */
    static byte[] frame(long nodeId, int n) {
        byte[][] entries = new byte[n][];
        for (int ii = 0; ii < n; ii++) {
            entries[ii] = CvimControllerStub.entry(0x10, 1, 30, 20, 10 * (ii + 1));
        }
        return CvimControllerStub.frame(nodeId, entries);
    }

    /**
     * The node id is read from offset 6 of the buffer, so a damaged frame still gets a packet for
     * the node it names; 0 means success.
     */
    private static int parse(byte[] buf, boolean checkCrc) {
        TsiCpuPacket packet = new TsiCpuPacket(ByteUtils.getUnsignedInt(buf, 6), 0, System.nanoTime(), 0x7F000001L, 5000);
        packet.setBuf(buf);
        return packet.parsing(new TsiNodeVo(packet.getNodeId(), "127.0.0.1", true, true, true), checkCrc);
    }

    @Test
    void crcIsCcittWithInitialFFFF() {
        // 0x29B1 is the standard check value of the CRC-16/CCITT variant with initial value 0xFFFF
        // for this input.
        assertEquals(0x29B1, CRC16Utils.CRC16_ccitt_cvim("123456789".getBytes(StandardCharsets.US_ASCII), 0, 9));
    }

    @Test
    void validFrameParsesIntoCvimAndNodeData() {
        byte[] buf = frame(1001, 2);
        TsiCpuPacket packet = new TsiCpuPacket(1001, 0, System.nanoTime(), 0x7F000001L, 5000);
        packet.setBuf(buf);

        assertEquals(0, packet.parsing(new TsiNodeVo(1001, "127.0.0.1", true, true, true), true));
        assertEquals(2, packet.getCount());
        // cvim-raw: 27-byte header (ip, port, connected, node id) then the frame
        byte[] cvim = packet.getCvimData();
        // 27 + 30 = 57 bytes for the two-entry frame; the address sits at 16 (4 bytes), the port
        // at 20 (2), the connected flag at 22 and the node id at 23 (4).
        assertEquals(27 + buf.length, cvim.length);
        assertEquals(0x7F000001L, ByteUtils.getUnsignedInt(cvim, 16));
        assertEquals(5000, ByteUtils.getUnsignedShort(cvim, 20));
        assertEquals(1, cvim[22]);
        assertEquals(1001, ByteUtils.getUnsignedInt(cvim, 23));
        // node data: the frame from the node id on, without the CRC
        byte[] expected = new byte[12 + 2 * 5];
        System.arraycopy(buf, 6, expected, 0, expected.length);
        assertArrayEquals(expected, packet.getNodeData());
        // No add-on nodes, because the low bits of each entry's first byte are zero.
        assertNull(packet.getAddNodes());
    }

    @Test
    void nodeStatusOfAShortFrameAndOfADisconnect() {
        TsiNodeVo nodeVo = new TsiNodeVo(1001, "127.0.0.1", true, true, true);
        TsiCpuPacket packet = new TsiCpuPacket(1001, 0, System.nanoTime(), 0x7F000001L, 5000);
        packet.setBuf(frame(1001, 2));
        assertEquals(0, packet.parsing(nodeVo, true));

        TcsNodeStatus status = packet.getNodeStatus();
        assertTrue(status.isConnect());
        assertEquals(2, status.getSignalStatusInfoCount());
        // type 1, reliability 0, pedestrian 0, unprotected 0, status 1, then total, remaining, direction
        assertTrue(status.toDataString().endsWith("^10001,30,20,10|10001,30,20,20|"), status.toDataString());

        // A disconnect packet carries no frame, yet it still yields a node status, and that status
        // is not connected.
        TsiCpuDisconnected disconnected = new TsiCpuDisconnected(1001, 0x7F000001L, 5000);
        assertTrue(disconnected.parsing(nodeVo));
        assertFalse(disconnected.getNodeStatus().isConnect());
    }

    @Test
    void brokenFramesAreRefusedWithTheirError() {
        byte[] badStx = frame(1001, 1);
        // The first start byte is changed from 0x7E.
        badStx[0] = 0x7F;
        assertEquals(-3, parse(badStx, true));

        byte[] shortLength = frame(1001, 2);
        // The length field claims 23 bytes, fewer than the 28 that two entries need.
        ByteUtils.setUnsignedShort(shortLength, 2, 18 + 5);
        assertEquals(-4, parse(shortLength, true));

        byte[] badCrc = frame(1001, 1);
        // Flipping one bit of the stored CRC is enough to get -9.
        badCrc[badCrc.length - 1] ^= 0x01;
        assertEquals(-9, parse(badCrc, true));
        // check-packet off: the same frame is accepted
        assertEquals(0, parse(badCrc, false));
    }
}
