/*
 * Runnable that, on each run, sends a live packet and then a ping through the handler's channel,
 * always in that order.
 */
package com.syrerix.rtc.net;

public final class LiveHeartbeatTask implements Runnable {
    public final SyrerixLiveChannel.ChannelHandler handler;

    public LiveHeartbeatTask(SyrerixLiveChannel.ChannelHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        // 发送 Live 心跳包
        handler.channel.sendLive();
        // 发送 Ping
        handler.channel.sendPing();
    }
}
