/*
 * Completion listener for a live-channel operation: it logs a warning when the ChannelFuture fails
 * and does nothing on success.
 */
package com.syrerix.rtc.net;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.util.concurrent.Future;

public final class LiveChannelListener implements ChannelFutureListener {
    @Override
    public final void operationComplete(Future future) {
        if (!((ChannelFuture) future).isSuccess()) {
            SyrerixLog.getLogger().warning("live channel not success");
        }
    }
}
