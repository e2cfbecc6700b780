/*
 * Reads a Netty channel's remote address in several forms and picks the epoll or NIO transport.
 * Every address helper goes through getRemoteSocketAddress, which turns a null channel, a thrown
 * exception or a non-IP address into null; each public form then maps that null to an empty string
 * or 0 instead of throwing. newEventLoopGroup and getServerSocketChannel both ask
 * Epoll.isAvailable(), so a group and a server channel class obtained in the same process belong
 * to the same transport.
 */
package com.ixrovo.comm.server.xnet;

import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Channel address helpers and the epoll/NIO choice. The address helpers never throw: a null or
 * closed channel without a known address gives "" (or 0).
 */
public final class NettyUtils {

    private NettyUtils() {
    }

    private static InetSocketAddress getRemoteSocketAddress(Channel channel) {
        if (channel == null) return null;
        try {
            SocketAddress address = channel.remoteAddress();
            // Addresses that are not InetSocketAddress, such as local-channel addresses, count as
            // unknown.
            return (address instanceof InetSocketAddress) ? (InetSocketAddress) address : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String getIpAddress(InetSocketAddress address) {
        return (address == null || address.getAddress() == null) ? "" : address.getAddress().getHostAddress();
    }

    public static String getRemoteIpAddress(Channel channel) {
        return getIpAddress(getRemoteSocketAddress(channel));
    }

    /**
     * IPv4 주소를 unsigned 32bit 값으로 반환한다 (127.0.0.1 -> 0x7F000001). IPv4 가 아니면 0.
     */
    public static long getRemoteIpAddressToLong(Channel channel) {
        InetSocketAddress address = getRemoteSocketAddress(channel);
        // IPv6 addresses give 0, so any non-zero result fits in 32 bits.
        if (address == null || !(address.getAddress() instanceof Inet4Address)) return 0L;
        long value = 0L;
        for (byte b : address.getAddress().getAddress()) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static int getRemotePort(Channel channel) {
        InetSocketAddress address = getRemoteSocketAddress(channel);
        return (address == null) ? 0 : address.getPort();
    }

    public static String getRemoteAddress(Channel channel) {
        InetSocketAddress address = getRemoteSocketAddress(channel);
        return (address == null) ? "" : getIpAddress(address) + ":" + address.getPort();
    }

    public static String getAddress(Channel channel) {
        if (channel == null) return "";
        return channel.id().asShortText() + ", " + getRemoteAddress(channel);
    }

    public static boolean isEpollAvailable() {
        return Epoll.isAvailable();
    }

    public static EventLoopGroup newEventLoopGroup(int threads, String name) {
        DefaultThreadFactory threadFactory = new DefaultThreadFactory(name);
        if (isEpollAvailable()) {
            return new EpollEventLoopGroup(threads, threadFactory);
        }
        // Falls back to NIO where the native epoll transport cannot load, for example off Linux.
        return new NioEventLoopGroup(threads, threadFactory);
    }

    public static Class<? extends ServerChannel> getServerSocketChannel() {
        return isEpollAvailable() ? EpollServerSocketChannel.class : NioServerSocketChannel.class;
    }
}
