/*
 * Completion listener for an SD-card channel connect attempt. Each failure closes the failed Netty
 * channel, increments connectCount and reconnects to the same host and port, while a success
 * resets the count to 0. A result that arrives after the channel is marked closed only closes the
 * new Netty channel.
 */
package com.syrerix.rtc.net;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.util.concurrent.Future;

public final class SdcardReconnectListener implements ChannelFutureListener {

    public final SyrerixSdcardChannel channel;
    public final String host;
    public final int port;

    public SdcardReconnectListener(SyrerixSdcardChannel channel, String host, int port) {
        this.channel = channel;
        this.host = host;
        this.port = port;
    }

    @Override
    public final void operationComplete(Future future) {
        ChannelFuture channelFuture = (ChannelFuture) future;
        if (channel.closed) {
            channelFuture.channel().close();
            return;
        }
        if (!channelFuture.isSuccess()) {
            channelFuture.channel().close();
            SyrerixLog.getLogger().warning("回放服务连接失败，正在重新连接");
            channel.connectCount++;
            // The fifth failure in a row resets the count and reports stop code 2 through the
            // callback, which must be a PlaybackStopListener.
            if (5 == channel.connectCount) {
                SyrerixLog.getLogger().error("SD卡通道重连次数已达到最大");
                channel.connectCount = 0;
                if (!channel.closed && channel.callback != null) {
                    ((PlaybackStopListener) channel.callback).onPlaybackStopped(2);
                }
                return;
            }
            channel.connect(host, port);
        } else {
            channel.connectCount = 0;
        }
    }
}
