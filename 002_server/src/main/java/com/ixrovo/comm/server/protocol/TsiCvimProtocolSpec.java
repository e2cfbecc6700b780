/*
 * Holds the byte layout constants of the framed protocol: start bytes, field sizes and offsets of
 * the send header, node and IPC record positions, connect flags, and the settings for Netty's
 * length-field frame decoder. The header fields sit back to back: two start bytes, a two-byte
 * length, opcode, version and a four-byte node id, ending at byte 10 where the status header
 * begins.
 */
package com.ixrovo.comm.server.protocol;

public final class TsiCvimProtocolSpec {
    public static final byte PROTOCOL_R27              = 1;
    public static final byte PROTOCOL_R28              = 28;

    public static final byte STX1                      = 0x7e;
    public static final byte STX2                      = 0x7e;

    // send packet field size
    public static final int SIZE_HEAD                  = 10;
    public static final int SIZE_STX1                  = 1;
    public static final int SIZE_STX2                  = 1;
    public static final int SIZE_LENGTH                = 2;
    public static final int SIZE_OPCODE                = 1;
    public static final int SIZE_VERSION               = 1;
    public static final int SIZE_NODE_ID               = 4;

    public static final int SIZE_STATUS_HDR            = 8;
    public static final int SIZE_STATUS_DATA           = 5;

    public static final int SIZE_CHECKSUM              = 2;

    public static final int SIZE_PACKET_DATA           = 18;

    // send packet field offset
    public static final int INDEX_STX1                 = 0;
    public static final int INDEX_STX2                 = 1;
    public static final int INDEX_LENGTH               = 2;
    public static final int INDEX_OPCODE               = 4;
    public static final int INDEX_VERSION              = 5;
    public static final int INDEX_NODE_ID              = 6;
    /**
     * INDEX_STATUS_HDR equals SIZE_HEAD (1+1+2+1+1+4 = 10) and INDEX_STATUS_DATA is that plus
     * SIZE_STATUS_HDR, 10 + 8 = 18; changing one field size means updating every later offset by
     * hand.
     */
    public static final int INDEX_STATUS_HDR           = 10;
    public static final int INDEX_STATUS_DATA          = 18;

    public static final int INDEX_STATUS_DIR_ADD       = 0;
    public static final int INDEX_STATUS_DIRECTION     = 4;

    public static final int SIZE_NODE_DUMMY            = 8;
    public static final int SIZE_NODE_HEAD             = SIZE_NODE_ID + SIZE_NODE_DUMMY;
    public static final int POS_NODE_HEAD_NODEID       = 0;
    public static final int POS_NODE_HEAD_COUNT        = 7;

    /**
     * Matches the IPC positions below: 16 timespec bytes, 4 address bytes, 2 port bytes, 1 connect
     * flag and 4 node id bytes add up to 27, which is also POS_IPC_PACKET.
     */
    public static final int SIZE_IPC_SIZE              = 27;

    public static final int SIZE_TIMESPEC              = 16;
    public static final int POS_IPC_TIMESPEC           = 0;
    public static final int POS_IPC_IPADDR             = POS_IPC_TIMESPEC + SIZE_TIMESPEC;
    public static final int POS_IPC_PORT               = POS_IPC_IPADDR   + Integer.SIZE / 8;
    public static final int POS_IPC_CONNECT            = POS_IPC_PORT     + Short.SIZE / 8;
    public static final int POS_IPC_NODEID             = POS_IPC_CONNECT  + 1;
    public static final int POS_IPC_PACKET             = POS_IPC_NODEID   + SIZE_NODE_ID;

    public static final byte CONNECT                   = (byte)1;
    public static final byte DISCONNECT                = (byte)0;

    // Netty Frame Decoder
    /**
     * lengthFieldOffset   = 2
     * lengthFieldLength   = 2
     * lengthAdjustment    = -2
     * initialBytesToStrip = 0 (= do not strip header)
     */
    public static final int MAX_FRAME_LENGTH           = 2048;
    /**
     * With these values the decoder reads the two-byte length at offset 2 and takes a frame of 2 +
     * 2 + length - 2 = length + 2 bytes, so the length counts from the length field to the end; a
     * length of 20 gives a 22-byte frame, and the header stays in it.
     */
    public static final int LENGTH_FIELD_OFFSET        = 2;
    public static final int LENGTH_FIELD_LENGTH        = 2;
    public static final int LENGTH_ADJUSTMENT          = LENGTH_FIELD_LENGTH * -1;
    public static final int INITIAL_BYTES_TO_STRIP     = 0;
}
