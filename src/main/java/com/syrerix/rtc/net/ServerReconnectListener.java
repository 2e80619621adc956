/*
 * Completion listener for the command channel's connect attempt. Each failure closes the failed
 * Netty channel, increments connectCount and reconnects to the same host and port, while a success
 * resets the count to 0.
 */
package com.syrerix.rtc.net;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.util.concurrent.Future;

/**
 * 指令通道重连监听器
 */
public final class ServerReconnectListener implements ChannelFutureListener {
    public final SyrerixServerChannel channel;
    public final String host;
    public final int port;

    public ServerReconnectListener(SyrerixServerChannel channel, String host, int port) {
        this.channel = channel;
        this.host = host;
        this.port = port;
    }

    @Override
    public final void operationComplete(Future future) {
        ChannelFuture channelFuture = (ChannelFuture) future;
        if (!channelFuture.isSuccess()) {
            SyrerixLog.getLogger().warning("指令服务连接失败，正在重新连接");
            channelFuture.channel().close();
            channel.connectCount++;
            // On the fifth failure in a row the count resets and shutdownLive is called on the
            // callback, which must be a P2pSession.
            if (5 == channel.connectCount) {
                SyrerixLog.getLogger().error("服务端重连次数已达到最大");
                channel.connectCount = 0;
                ((P2pSession) channel.callback).shutdownLive("retry 5 times");
                return;
            }
            channel.connect(host, port);
        } else {
            channel.connectCount = 0;
        }
    }
}
