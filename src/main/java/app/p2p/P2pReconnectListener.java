/*
 * Retries the command connection after a failed connect. Each failure closes the channel and
 * increments the client's retryCount, then calls connect again. On the fifth failure it resets the
 * count and calls stopConnection on the manager instead.
 */
package app.p2p;

import app.rtc.task.SdkLog;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

public final class P2pReconnectListener implements ChannelFutureListener {
    public final P2pClient owner;
    public final String host;
    public final int port;

    public P2pReconnectListener(P2pClient owner, String host, int port) {
        this.owner = owner;
        this.host = host;
        this.port = port;
    }

    @Override
    public final void operationComplete(ChannelFuture channelFuture) {
        if (!channelFuture.isSuccess()) {
            SdkLog.logger.warn("指令服务连接失败，正在重新连接");
            channelFuture.channel().close();

            if (5 == ++owner.retryCount) {
                SdkLog.logger.error("服务端重连次数已达到最大");
                owner.retryCount = 0;
                owner.manager.stopConnection("retry 5 times");
            } else {
                owner.connect(port, host);
            }
        } else {
            // A success resets the count, so only consecutive failures reach 5.
            owner.retryCount = 0;
        }
    }
}
