/*
 * Retries the SdClient connection after a failed connect. Each failure closes the channel,
 * increments retryCount, and connects again with the client's shared bootstrap and a new listener.
 * On the fifth consecutive failure the count resets and the manager, if present, gets
 * closeProbe(2).
 */
package app.p2p;

import app.rtc.task.SdkLog;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

public final class SdReconnectListener implements ChannelFutureListener {
    public final SdClient owner;
    public final String address;
    public final int port;

    public SdReconnectListener(SdClient owner, String address, int port) {
        this.owner = owner;
        this.address = address;
        this.port = port;
    }

    @Override
    public final void operationComplete(ChannelFuture channelFuture) {
        if (!channelFuture.isSuccess()) {
            channelFuture.channel().close();
            SdkLog.logger.warn("回放服务连接失败，正在重新连接");
            // The pre-increment means the fifth failure stops the retries, so four retries follow
            // the first attempt.
            if (5 == ++owner.retryCount) {
                SdkLog.logger.error("SD卡通道重连次数已达到最大");
                owner.retryCount = 0;
                if (owner.manager != null) {
                    owner.manager.closeProbe(2);
                }
            } else {
                owner.bootstrap.connect(address, port)
                        .addListener(new SdReconnectListener(owner, address, port));
            }
        } else {
            // A success resets the count, so only consecutive failures count.
            owner.retryCount = 0;
        }
    }
}
