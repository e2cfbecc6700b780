package com.ixrovo.comm.server.xnet;

import java.net.InetAddress;

public final class NetUtils {

    private NetUtils() {
    }

    /**
     * 로컬 호스트 이름, 알 수 없으면 "localhost".
     */
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }
}
