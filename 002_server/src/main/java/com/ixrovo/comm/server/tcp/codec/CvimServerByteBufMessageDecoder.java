/*
 * Turns each received ByteBuf frame into a TsiCpuPacket for the packet process handler. A frame
 * shorter than the protocol header makes the decoder close the channel and emit nothing. Otherwise
 * it reads the node id from the header and stamps the packet with receive times and the peer
 * address. It then copies every readable byte into the packet and leaves the packet's object field
 * null for a later handler to fill.
 */
package com.ixrovo.comm.server.tcp.codec;

import com.ixrovo.comm.server.protocol.TsiCpuPacket;
import com.ixrovo.comm.server.protocol.TsiCvimProtocolSpec;
import com.ixrovo.comm.server.xnet.NettyUtils;
import com.ixrovo.common.utils.TimeUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ChannelHandler.Sharable
public class CvimServerByteBufMessageDecoder extends MessageToMessageDecoder<ByteBuf> {
    private static final Logger log = LoggerFactory.getLogger(CvimServerByteBufMessageDecoder.class);

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf byteBuf, List<Object> out) {
        // Both timestamps are taken before any parsing. The nanoTime value is the reference that
        // later enqueue stamps are compared with.
        long msec = TimeUtils.currentTimeSeconds();
        long nsec = System.nanoTime();

        if ( byteBuf == null ) {
            log.error("Receive: Packet frame packet error. length field data error");
            ctx.close();
            return;
        }

        int readableBytes = byteBuf.readableBytes();
        // getUnsignedInt at INDEX_NODE_ID needs the whole header to be present. A shorter frame
        // ends the connection instead of throwing.
        if ( readableBytes < TsiCvimProtocolSpec.SIZE_HEAD ) {
            log.error("Receive: Packet readableBytes too small: {}, required min size: {}", readableBytes, TsiCvimProtocolSpec.SIZE_HEAD);
            ctx.close();
            return;
        }

        // This is an absolute read, so the reader index does not move and the header is still part
        // of the bytes copied below. Reading as unsigned keeps an id such as 4294967295 positive
        // in the long.
        long nodeId = byteBuf.getUnsignedInt(TsiCvimProtocolSpec.INDEX_NODE_ID);

        long remoteIpAddress = NettyUtils.getRemoteIpAddressToLong(ctx.channel());
        int remotePort = NettyUtils.getRemotePort(ctx.channel());

        TsiCpuPacket packet = new TsiCpuPacket(nodeId, msec, nsec, remoteIpAddress, remotePort);

        // Copy the readable bytes into a new byte array
        packet.setBuf( new byte[readableBytes] );
        // MessageToMessageDecoder releases the input buffer after decode returns, so the bytes
        // must be copied out here rather than kept by reference.
        byteBuf.readBytes( packet.getBuf() );

        packet.setObj(null); // Set after handler

        out.add(packet);
    }
}
