/*
 * Builds the Netty pipeline for every accepted TCP connection of the CVIM server. The constructor
 * pulls the codec and handler beans from the Spring context once. It also fixes the read-idle
 * timeout once. As a result, each channel reuses the same decoder, processor, inbound handler and
 * encoder instances but gets its own idle handler and frame decoder. For each channel, initChannel
 * rejects addresses outside a non-empty whitelist and looks up the node by remote IP. It then
 * chains optional raw logging, idle detection, length-based framing, packet decoding, processing,
 * inbound handling and encoding, and finally registers the session with TsiChannelSession.
 */
package com.ixrovo.comm.server.tcp.initializer;

import com.ixrovo.comm.server.config.TsiCvimServerConfig;
import com.ixrovo.comm.server.process.packet.TsiChannelSession;
import com.ixrovo.comm.server.protocol.TsiCvimProtocolSpec;
import com.ixrovo.comm.server.repository.TsiAlarmManager;
import com.ixrovo.comm.server.repository.TsiNodeManager;
import com.ixrovo.comm.server.repository.TsiSessionManager;
import com.ixrovo.comm.server.tcp.codec.CvimServerByteBufMessageDecoder;
import com.ixrovo.comm.server.tcp.codec.CvimServerEncoder;
import com.ixrovo.comm.server.tcp.handler.CvimServerInboundMessageHandler;
import com.ixrovo.comm.server.tcp.handler.CvimServerPacketProcessHandler;
import com.ixrovo.comm.server.tcp.handler.MdcLoggingHandler;
import com.ixrovo.comm.server.vo.TsiAlarmConfigVo;
import com.ixrovo.comm.server.vo.TsiNodeVo;
import com.ixrovo.comm.server.xnet.NettyUtils;
import com.ixrovo.common.spring.SpringUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.timeout.IdleStateHandler;

/**
 * Field-held handlers are single instances added to every channel's pipeline, whereas the idle
 * handler and frame decoder are created fresh in initChannel.
 */
public class CvimServerInitializer extends ChannelInitializer<Channel> {
    private final TsiCvimServerConfig config;
    private final CvimServerByteBufMessageDecoder cvimServerByteBufMessageDecoder;
    private final CvimServerPacketProcessHandler cvimServerPacketProcessHandler;
    private final CvimServerInboundMessageHandler cvimServerInboundMessageHandler;
    private final CvimServerEncoder cvimServerEncoder;
    private final TsiNodeManager nodeManager;
    /**
     * Read-idle timeout in seconds for every new channel; it is computed once here, so a later
     * change to the COMM_02 alarm value does not reach this initializer.
     */
    private int readerIdleTimeSeconds;

    public CvimServerInitializer(TsiCvimServerConfig config) {
        this.config = config;

        this.cvimServerByteBufMessageDecoder = SpringUtils.getBean(CvimServerByteBufMessageDecoder.class);
        this.cvimServerPacketProcessHandler = SpringUtils.getBean(CvimServerPacketProcessHandler.class);
        this.cvimServerInboundMessageHandler = SpringUtils.getBean(CvimServerInboundMessageHandler.class);
        this.cvimServerEncoder = SpringUtils.getBean(CvimServerEncoder.class);
        this.nodeManager = SpringUtils.getBean(TsiNodeManager.class);
        // The alarm manager is used only inside the constructor to read COMM_02 and is not kept in
        // a field.
        TsiAlarmManager alarmManager = SpringUtils.getBean(TsiAlarmManager.class);

        // The server config value is only the default; it is replaced below when a COMM_02 alarm
        // entry exists.
        readerIdleTimeSeconds = config.getReaderIdleTimeSeconds();
        TsiAlarmConfigVo vo = alarmManager.get(TsiAlarmConfigVo.COMM_02);

        if (vo != null)
        {
            readerIdleTimeSeconds = vo.getValue();
        }

        // Enforces a floor of 5 seconds: a config of 3 with no COMM_02 entry yields 5, while an
        // alarm value of 30 stays 30.
        if (readerIdleTimeSeconds < 5)
        {
            readerIdleTimeSeconds = 5;
        }
    }

    @Override
    protected void initChannel(Channel channel) throws Exception
    {
        String remoteIpAddress = NettyUtils.getRemoteIpAddress(channel);
        // An empty whitelist accepts every address.
        if (!config.getWhiteListIpSet().isEmpty() && !config.isInWhitelistIps(remoteIpAddress))
        {
            // The channel is closed before any handler is added, so rejected connections never
            // reach the decoders or the session registration.
            channel.close();
            return;
        }

        // nodeVo is null for an address with no known node; the pipeline is still built, and the
        // null is passed on to TsiChannelSession.initChannel.
        TsiNodeVo nodeVo = nodeManager.getIpAddr(remoteIpAddress);

        // Writer and all-idle times of 0 disable those checks, so only READER_IDLE fires, once no
        // data has been read for readerIdleTimeSeconds.
        IdleStateHandler idleStateHandler = new IdleStateHandler(readerIdleTimeSeconds, 0, 0);
        ChannelPipeline pipeline = channel.pipeline();

        // ADD SNIFFING HANDLER: FOR DEBUG ENGINE TEST.
        if ( (nodeVo != null) && nodeVo.isTcpDump())
        {
            // Added ahead of the idle handler and frame decoder, so it logs raw bytes before any
            // framing; only nodes flagged for tcp dump get it.
            pipeline.addLast(TsiSessionManager.MDC_LOGGING_HANDLER_NAME, new MdcLoggingHandler(LogLevel.INFO));
        }

        // idle
        pipeline.addLast("idleStateHandler", idleStateHandler);

        // Frame
        pipeline.addLast("frameDecoder", new LengthFieldBasedFrameDecoder(TsiCvimProtocolSpec.MAX_FRAME_LENGTH,
                TsiCvimProtocolSpec.LENGTH_FIELD_OFFSET, TsiCvimProtocolSpec.LENGTH_FIELD_LENGTH,
                TsiCvimProtocolSpec.LENGTH_ADJUSTMENT, TsiCvimProtocolSpec.INITIAL_BYTES_TO_STRIP));

        // Decoder
        pipeline.addLast("packetDecoder", cvimServerByteBufMessageDecoder);

        // PacketProcessor
        pipeline.addLast("packetProcessor", cvimServerPacketProcessHandler);

        // Packet InboundHandler
        pipeline.addLast("packetInboundHandler", cvimServerInboundMessageHandler);

        // Encoder
        pipeline.addLast("frameEncoder", cvimServerEncoder);

        // ChannelSession
        TsiChannelSession.initChannel(nodeVo, remoteIpAddress);
    }
}
