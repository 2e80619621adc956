/*
 * Opens a TCP client connection through Netty, using P2pUdpChannel as the channel handler and
 * DirectConnectListener to retry failed attempts. disconnect() tears down the channel, the handler
 * thread and the event loop group. The public fields are shared state: the listener updates
 * retryCount, channel and group, and DirectConnectHandler reads callback.
 */
package com.syrerix.rtc.net;

import android.os.HandlerThread;

import com.syrerix.rtc.SyrerixRtcEngine;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.TimeUnit;

public final class DirectConnection {

    public SyrerixRtcEngine.DirectConnectCallback callback;

    public NioEventLoopGroup group;
    public Channel channel;

    public HandlerThread thread;
    public DirectConnectHandler handler;
    public int retryCount;
    public boolean closed = false;


    public final void connect(int port, String addr) {
        // A group that is shutting down or terminated is dropped and replaced. Otherwise the same
        // group is reused across retries.
        if (this.group != null && (this.group.isShutdown() || this.group.isShuttingDown() || this.group.isTerminated())) {
            this.group = null;
        }
        if (this.group == null)
            this.group = new NioEventLoopGroup();
        final Bootstrap b = new Bootstrap();
        b.group(this.group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 6000)
                .handler(new P2pUdpChannel(this));
        b.connect(addr, port).addListener(new DirectConnectListener(this,addr, port));
    }

    /**
     * 停止处理线程
     */
    public final void stopHandlers() {
        if (this.handler != null) {
            // Passing null removes every pending callback and message before the thread quits, so
            // nothing already queued runs after the stop.
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }

        if (this.thread != null) {
            this.thread.quitSafely();
            this.thread = null;
        }
    }

    public final void disconnect() {
        try {
            if (channel != null){
                try {
                    // This waits at most 500 ms for the close. Interrupts and other exceptions are
                    // swallowed, and channel is cleared either way.
                    channel.close().await(500, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        } catch (Exception e) {
        } finally {
            this.channel = null;
        }

        // Once closed is set, a connect failure reported by the listener does not start another
        // reconnect.
        this.closed = true;

        stopHandlers();

        retryCount = 0;

        NioEventLoopGroup g = group;
        if (g != null) {
            try {
                g.shutdownGracefully(500, 1000, TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {
            } finally {
                this.group = null;
            }
        }

    }

}
