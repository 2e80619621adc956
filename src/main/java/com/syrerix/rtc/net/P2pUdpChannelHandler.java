/*
 * Handles the events of the direct TCP channel for one DirectConnection. On activation it starts
 * that connection's message thread if none exists and sends command 114. Each decoded packet is
 * stamped with the sender's address and posted to that thread as a Message. A writer-idle event
 * sends a keep-alive, while a reader-idle event, any exception and deactivation all end in the
 * channel being closed, deactivation first stopping the connection's handlers.
 */
package com.syrerix.rtc.net;

import app.rtc.task.SdkLog;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.InetSocketAddress;

class P2pUdpChannelHandler extends SimpleChannelInboundHandler<ProtocolPacket> {

    final DirectConnection nplayer;

    public P2pUdpChannelHandler(final DirectConnection player) {
        this.nplayer = player;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        SdkLog.logger.info("p2p-udp直连通道激活");
        super.channelActive(ctx);

        //消息处理线程创建
        if (nplayer.thread == null) {
            nplayer.thread = new HandlerThread("ParserThread");
            nplayer.thread.start();
            nplayer.handler = new DirectConnectHandler(nplayer, nplayer.thread.getLooper());
        }

        // A bare packet with only cmd 114 set is sent as soon as the link is up.
        ProtocolPacket pkgLiveStart = new ProtocolPacket();
        pkgLiveStart.cmd = 114;
        ctx.writeAndFlush(pkgLiveStart);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        SdkLog.logger.info("p2p-udp直连通道已关闭");

        // Message processing is stopped before the event is passed on and the context closed.
        nplayer.stopHandlers();
        super.channelInactive(ctx);
        ctx.close();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        SdkLog.logger.error("捕捉到p2p-udp直连通道异常:" + cause.getLocalizedMessage());
        ctx.close();
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof IdleStateEvent) {
            //获取当前写超时或者读超时
            IdleState state = ((IdleStateEvent) msg).state();
            //写超时
            if (IdleState.WRITER_IDLE == state) {
                Channel channel = ctx.channel();
                ProtocolPacket apPacket = ProtocolPacket.ofLive();
                channel.writeAndFlush(apPacket);
            } else if (state == IdleState.READER_IDLE) {
                // Throwing here routes to exceptionCaught below, which closes the channel.
                throw new Exception("reader_idle exception");
            }
        } else {
            super.userEventTriggered(ctx, msg);
        }
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, ProtocolPacket msg) {
        msg.remoteAddress = (InetSocketAddress) ctx.channel().remoteAddress();

        Message message = Message.obtain();
        message.what = 0;//数据
        message.obj = msg;
        Handler handler = nplayer.handler;
        // Packets are dropped while no Handler is set.
        if (handler != null) {
            handler.sendMessage(message);
        }
    }
}
