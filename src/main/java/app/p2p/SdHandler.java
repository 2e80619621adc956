/*
 * Handles events on the SdClient channel and bridges it to the manager's probe thread. On
 * activation it publishes the context, starts the HandlerThread and CommandHandler if they are
 * missing, and sends a code 110 message with the manager's forwardId. Each decoded Packet is
 * stamped with the remote address and posted to probeHandler as message what 0. When the channel
 * goes inactive it calls closeProbe(0), and after an exception it calls closeProbe(1).
 */
package app.p2p;

import app.rtc.task.SdkLog;

import android.os.HandlerThread;
import android.os.Message;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.InetSocketAddress;
import java.util.HashMap;

public final class SdHandler extends SimpleChannelInboundHandler<Packet> {

    public final SdClient client;

    public SdHandler(SdClient client) {
        super();
        this.client = client;
    }

    @Override
    public final void channelActive(ChannelHandlerContext ctx) throws Exception {
        SdkLog.logger.warn("sdcard channel active");
        super.channelActive(ctx);
        // Assigned after super.channelActive, so the sendJson call below can write.
        client.context = ctx;

        P2pLiveClient manager = client.manager;

        ctx.channel().remoteAddress();
        client.context.channel().localAddress();

        //启动线程
        if (manager.probeThread == null) {
            manager.probeThread = new HandlerThread("SdcardThread");
            manager.probeThread.start();
        }

        if (manager.probeHandler == null) {
            manager.probeHandler = new CommandHandler(manager, manager.probeThread.getLooper());
        }

        // Sends the code 110 handshake with the manager's forwardId through manager.relayChannel.
        SdClient sdClient = manager.relayChannel;
        String forwardId = manager.forwardId;
        HashMap<String, Object> map = new HashMap<>();
        map.put("code", 110);
        map.put("forwardId", forwardId);
        sdClient.sendJson(map);
    }

    @Override
    public final void channelInactive(ChannelHandlerContext ctx) throws Exception {
        SdkLog.logger.warn("sdcard channel inactive");
        super.channelInactive(ctx);
        ctx.close();

        // Cleared so that SdClient.sendJson stops writing to the closed channel.
        client.context = null;

        P2pLiveClient manager = client.manager;

        if (manager != null) {
            manager.closeProbe(0);
        }
    }

    @Override
    public final void channelRead0(ChannelHandlerContext ctx, Packet packet) {
        packet.remoteAddress = (InetSocketAddress) ctx.channel().remoteAddress();

        P2pLiveClient manager = client.manager;
        if (manager != null) {
            // Packets are dropped while no probeHandler exists.
            if (null != manager.probeHandler) {
                Message msg = Message.obtain();
                msg.what = 0;
                msg.obj = packet;
                manager.probeHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public final void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        SdkLog.logger.error("捕捉到回看通道异常:" + cause.getLocalizedMessage());

        ctx.close();

        P2pLiveClient manager = client.manager;
        if (manager != null) {
            cause.getLocalizedMessage();
            manager.closeProbe(1);
        }
    }

    @Override
    public final void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleState state = ((IdleStateEvent) evt).state();
            // Write-idle means 10 s without a write, and it is answered with a heartbeat packet.
            if (IdleState.WRITER_IDLE == state) {
                ctx.writeAndFlush(Packet.ofHeartbeat());
            } else if (state == IdleState.READER_IDLE) {
                // Throwing here routes the event to exceptionCaught, which closes the channel.
                throw new Exception("reader_idle exception");
            }
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }
}
