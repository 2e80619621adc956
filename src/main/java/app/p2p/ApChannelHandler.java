/*
 * Runs one TCP link to the AP device and hands its traffic to the session's worker pool. When the
 * link comes up it resets the session's queues and stream type and makes sure the pool is live. It
 * then starts three tasks on that pool and, once the client's channel is known, sends command 115.
 * Each decoded packet is only stamped and appended to listenerList, keeping the Netty I/O thread
 * free. Closing or an error shuts the pool down, and an error is also reported to the live
 * listener.
 */
package app.p2p;

import ApLog.Logger;

import com.syrerix.rtc.ISyrerixLiveListener;
import com.syrerix.rtc.SyrerixRtcEngine;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class ApChannelHandler extends SimpleChannelInboundHandler {

    public final ApClient client;

    public ApChannelHandler(ApClient client) {
        this.client = client;
    }

    @Override
    public final void channelActive(ChannelHandlerContext ctx) throws Exception {
        Logger.info("p2p-udp AP\u901a\u9053\u5df2\u6fc0\u6d3b");
        super.channelActive(ctx);
        Channel channel = ctx.channel();
        ApClient2 session = client.session;
        channel.remoteAddress();
        channel.localAddress();
        session.streamType = 4;
        // Packets left from an earlier link would otherwise reach the pumps started for this one.
        session.listenerList.clear();
        session.frameQueue.clear();
        session.sdQueue.clear();
        // A link closed earlier stopped the pumps with their pool, so a new link gets a new pool.
        if (session.executor.isShutdown()) {
            session.executor = Executors.newFixedThreadPool(4);
        }
        session.executor.submit(session.dataRouter);
        session.executor.submit(session.playbackHandler);
        session.executor.submit(session.sdHandler);

        ApClient client = session.channelHandler;
        // Skipped while the client's channel field is still null, which holds until the connect
        // listener stores the channel.
        if (null != client.channel) {
            // 发送115指令 //
            Packet pkg = new Packet();
            pkg.cmd = 115;
            client.channel.writeAndFlush(pkg);
            Logger.debug("p2p-udp AP-->115");
        }
    }

    @Override
    public final void channelInactive(ChannelHandlerContext ctx) throws Exception {
        Logger.info("p2p-udp AP\u901a\u9053\u5df2\u5173\u95ed");
        super.channelInactive(ctx);
        ctx.close();
        // shutdownNow interrupts the pump threads, so their sleep calls throw InterruptedException
        // and their loops end.
        client.session.executor.shutdownNow();
    }

    @Override
    public final void channelRead0(ChannelHandlerContext ctx, Object msg) {
        final Packet packet = (Packet) msg;
        packet.remoteAddress = (InetSocketAddress) ctx.channel().remoteAddress();
        final ApClient2 session = client.session;
        // Wire size of the packet is the 20-byte header (4 length, 2 command, 1 + 1 flags, 8
        // forward id, 4 sequence) plus the payload, so a 100-byte payload adds 120.
        final int len = 20 + packet.payloadLen;
        session.bufferSize += len;
        session.listenerList.add(packet);
    }

    @Override
    public final void exceptionCaught(ChannelHandlerContext ctx, Throwable e) {
        Logger.error("p2p-udp AP\u901a\u9053\u5f02\u5e38:" + e.getLocalizedMessage());
        ctx.close();
        final ApClient2 session = client.session;
        e.getLocalizedMessage();
        session.executor.shutdownNow();
        final ISyrerixLiveListener listener = session.liveListener;
        if (null != listener) {
            listener.onError(SyrerixRtcEngine.CODE_DEVICE_AP_DISCONNECTED);
        }
    }

    @Override
    public final void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent e = (IdleStateEvent) evt;
            switch (e.state()) {
                case WRITER_IDLE:
                    // The IdleStateHandler set up in ApClient fires WRITER_IDLE after 6000 ms
                    // without a write, so a heartbeat is sent then.
                    ctx.channel().writeAndFlush(Packet.ofHeartbeat());
                    break;
                case READER_IDLE:
                    Logger.info("\u8bf7\u6c42AP\u8bbe\u5907\u8d85\u65f6");
                    break;
                default:
                    break;
            }
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }
}
