/*
 * Runs on the engine's executor to reopen the engine's one DirectConnection. It installs the
 * caller's callback and disconnects any current link. For the UDP p2p type it then connects to ip
 * and port; any other type only logs a warning and leaves the link disconnected.
 */
package com.syrerix.rtc;

import app.rtc.task.SdkLog;
import com.syrerix.rtc.net.DirectConnection;

public final class DirectConnectTask implements Runnable {
    public final SyrerixRtcEngine engine;
    public final String ip;
    public final int port;
    public final int p2pType;
    public final SyrerixRtcEngine.DirectConnectCallback callback;

    public DirectConnectTask(SyrerixRtcEngine engine, String ip, int port, int type, SyrerixRtcEngine.DirectConnectCallback cb) {
        this.engine = engine;
        this.ip = ip;
        this.port = port;
        this.p2pType = type;
        this.callback = cb;
    }

    @Override
    public final void run() {
        DirectConnection connection = engine.directConnection;
        SyrerixRtcEngine.DirectConnectCallback cb = callback;
        connection.callback = cb;
        connection.disconnect();
        // only the UDP p2p type is supported for direct connections
        if (p2pType == SyrerixRtcEngine.P2P_TYPE_UDP) {
            connection.closed = false;
            // connect takes the port before the ip, the reverse of this task's field order.
            connection.connect(port, ip);
        } else {
            SdkLog.warn("未知p2p类型" + p2pType);
        }
    }
}
