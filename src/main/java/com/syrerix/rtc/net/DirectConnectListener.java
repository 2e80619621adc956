/*
 * Handles the result of a TCP connect attempt started by DirectConnection.connect. On success it
 * resets the shared retry counter and stores the channel on the connection. On failure it closes
 * the channel and reconnects to the same address and port, unless the connection has been marked
 * closed. On the third failure in a row it instead reports onError(-1) and shuts down the event
 * loop group.
 */
package com.syrerix.rtc.net;

import app.rtc.task.SdkLog;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.util.concurrent.EventExecutorGroup;

import java.util.concurrent.TimeUnit;

public final class DirectConnectListener implements ChannelFutureListener {

    public final DirectConnection connection;
    public final String address;
    public final int port;


    public DirectConnectListener(DirectConnection connection,String address, int port){
        this.connection = connection;
        this.address = address;
        this.port = port;
    }

    @Override
    public final void operationComplete(ChannelFuture cf){
        if(!cf.isSuccess()) {
            cf.channel().close();
            SdkLog.logger.warn("p2p-udp直连服务失败");
            // 最多重试 3 次
            if (++this.connection.retryCount >= 3) {
                SdkLog.logger.warn("p2p-udp直连重试次数已达到最大");
                this.connection.retryCount = 0;
                if (this.connection.callback != null)
                    this.connection.callback.onError(-1);
                EventExecutorGroup g = this.connection.group;
                if(g != null) {
                    try {
                        g.shutdownGracefully(500, 1000, TimeUnit.MILLISECONDS);
                    }catch (Exception ignored) {}
                    finally {
                        // Clearing group in finally makes the next connect() create a new group,
                        // even if the shutdown call threw.
                        this.connection.group = null;
                    }
                }
                return;
            }
            SdkLog.logger.warn("正在重新连接p2p-udp");
            // disconnect() sets closed, which ends this chain of reconnects.
            if(!this.connection.closed){
                this.connection.connect(this.port,this.address);
            }
            return;
        }
        this.connection.retryCount = 0;
        this.connection.channel = cf.channel();
    }
}
