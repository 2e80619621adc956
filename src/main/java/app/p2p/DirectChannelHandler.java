/*
 * Netty handler at the end of the direct connection's pipeline, working only with decoded Packets.
 * When the channel becomes active, it starts a parser HandlerThread, builds a DirectConnectHandler
 * on its looper and sends a cmd 114 packet. Each received packet is stamped with the peer address
 * and posted to that handler. Closing the channel releases the thread, and idle events either send
 * a heartbeat or close the channel.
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

public final class DirectChannelHandler extends SimpleChannelInboundHandler {

    public final DirectConnection connection;

    public DirectChannelHandler(DirectConnection connection) {
        this.connection = connection;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        SdkLog.instance.info("p2p-udp直连通道激活");
        super.channelActive(ctx);

        // 启动解析线程
        DirectConnection connection = this.connection;
        // The parser thread and handler must exist before the first channelRead0, which Netty
        // delivers only after channelActive.
        connection.parserThread = new HandlerThread("ParserThread");
        connection.parserThread.start();
        connection.parserHandler = new DirectConnectHandler(connection, connection.parserThread.getLooper());

        Packet packet = new Packet();
        packet.cmd = 114;
        ctx.writeAndFlush(packet);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        SdkLog.instance.info("p2p-udp直连通道已关闭");
        // release clears pending parser messages and quits the thread, so it relies on
        // channelActive having created both.
        DirectConnection.release(connection);
        super.channelInactive(ctx);
        ctx.close();
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, Object msg) {
        Packet packet = (Packet) msg;
        InetSocketAddress remoteAddress = (InetSocketAddress) ctx.channel().remoteAddress();
        packet.remoteAddress = remoteAddress;
        Message message = Message.obtain();
        message.what = 0;
        message.obj = packet;
        connection.parserHandler.sendMessage(message);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        SdkLog.instance.error("捕捉到p2p-udp直连通道异常:" + cause.getLocalizedMessage());
        ctx.close();
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleState state = ((IdleStateEvent) evt).state();
            if (IdleState.WRITER_IDLE == state) {
                ctx.channel().writeAndFlush(Packet.ofHeartbeat());
            } else if (state == IdleState.READER_IDLE) {
                // Throwing here routes the error to exceptionCaught, which closes the channel and
                // so leads to channelInactive.
                throw new Exception("reader_idle exception");
            }
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }
}
