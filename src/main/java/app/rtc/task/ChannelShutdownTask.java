/*
 * Runnable that tears down the engine's direct connection by closing its Netty channel, blocking
 * until the close completes, and then asking the event loop group to shut down.
 */
package app.rtc.task;

import com.syrerix.rtc.net.DirectConnection;
import com.syrerix.rtc.SyrerixRtcEngine;

import io.netty.channel.ChannelOutboundInvoker;

public final class ChannelShutdownTask implements Runnable {
    public final SyrerixRtcEngine rtcEngine;

    public ChannelShutdownTask(SyrerixRtcEngine rtcEngine) {
        this.rtcEngine = rtcEngine;
    }

    public final void run() {
        DirectConnection directConnection = this.rtcEngine.directConnection;
        ChannelOutboundInvoker channel = directConnection.channel;
        // With no open channel only the event loop is shut down.
        if (channel != null) {
            try {
                // await blocks this thread until the close future completes; an interrupt while
                // waiting is printed and shutdown goes on.
                channel.close().await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // Clearing the field even after an interrupt keeps a later run from closing the
                // same channel again.
                directConnection.channel = null;
            }
        }
        if (directConnection.group != null) {
            directConnection.group.shutdownGracefully();
        }
    }
}
