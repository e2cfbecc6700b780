package com.ixrovo.stubs;

import com.ixrovo.common.utils.ByteUtils;
import com.ixrovo.common.utils.CRC16Utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Stand-in for a traffic-signal controller (a device, not project code): a TCP client that sends
 * CVIM signal-notify frames (op code 0x13) with their CRC. The server never writes back.
 *
 * <pre>
 * java -Dloader.main=com.ixrovo.stubs.CvimControllerStub -jar stubs/target/tsi-stubs-exec.jar \
 *      HOST PORT NODE_ID FRAMES close|stay [ENTRIES=2] [ADD_ORDER=0]
 * </pre>
 * Frames go out 1 s apart; then the client closes, or stays connected and silent until killed.
 * ADD_ORDER, when not 0, marks the first signal entry (direction 10) for that add-on node order.
 */
public class CvimControllerStub implements Closeable {

    private final Socket socket;
    private final OutputStream out;
    private final InputStream in;

    public CvimControllerStub(String host, int port) throws IOException {
        socket = new Socket(host, port);
        out = socket.getOutputStream();
        in = socket.getInputStream();
    }

    public void send(byte[] frame) throws IOException {
        out.write(frame);
        out.flush();
    }

    /** True when the server closes the connection within timeoutMs. */
    public boolean closedByServer(int timeoutMs) throws IOException {
        socket.setSoTimeout(timeoutMs);
        try {
            return in.read() < 0;
        } catch (SocketTimeoutException e) {
            return false;
        } catch (SocketException e) {
            return true;
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    /** One 5-byte signal entry: type/add-on, status, total s, remaining s, direction. */
    public static byte[] entry(int typeAndAddOn, int status, int totalSeconds, int remainingSeconds, int direction) {
        return new byte[] {(byte) typeAndAddOn, (byte) status, (byte) totalSeconds, (byte) remainingSeconds, (byte) direction};
    }

    /** A signal-notify frame: 18-byte head, the entries and the CRC of bytes 2 .. LEN-1. */
    public static byte[] frame(long nodeId, byte[]... entries) {
        byte[] buf = new byte[18 + 5 * entries.length + 2];
        buf[0] = 0x7E;
        buf[1] = 0x7E;
        ByteUtils.setUnsignedShort(buf, 2, buf.length - 2);
        buf[4] = 0x13;
        buf[5] = 1;
        ByteUtils.setUnsignedInt(buf, 6, nodeId);
        buf[12] = 10;
        buf[13] = (byte) entries.length;
        ByteUtils.setUnsignedInt(buf, 14, System.currentTimeMillis() / 1000);
        for (int ii = 0; ii < entries.length; ii++) {
            System.arraycopy(entries[ii], 0, buf, 18 + 5 * ii, 5);
        }
        ByteUtils.setUnsignedShort(buf, buf.length - 2, CRC16Utils.CRC16_ccitt_cvim(buf, 2, buf.length - 4));
        return buf;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: HOST PORT NODE_ID FRAMES close|stay [ENTRIES=2] [ADD_ORDER=0]");
            System.exit(2);
        }
        long nodeId = Long.parseLong(args[2]);
        int frames = Integer.parseInt(args[3]);
        int count = (args.length > 5) ? Integer.parseInt(args[5]) : 2;
        int addOrder = (args.length > 6) ? Integer.parseInt(args[6]) : 0;

        try (CvimControllerStub controller = new CvimControllerStub(args[0], Integer.parseInt(args[1]))) {
            for (int ff = 0; ff < frames; ff++) {
                byte[][] entries = new byte[count][];
                for (int ii = 0; ii < count; ii++) {
                    int addOn = (ii == 0) ? addOrder : 0;
                    entries[ii] = entry(0x10 | addOn, 1, 30, 30 - ff % 30, 10 * (ii + 1));
                }
                controller.send(frame(nodeId, entries));
                System.out.println("sent frame " + (ff + 1) + " for node " + nodeId);
                Thread.sleep(1000);
            }
            if ("stay".equals(args[4])) {
                System.out.println("connected and silent; closed by server: " + controller.closedByServer(0));
            }
        }
    }
}
