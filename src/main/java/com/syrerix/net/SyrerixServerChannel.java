/*
 * Maintains one TCP client connection to a command server through Netty, turning little-endian
 * framed binary packets into SyrerixProtocol objects and back, and reporting lifecycle events and
 * inbound packets to an IServerChannel callback. connect() builds a fresh event loop group and
 * bootstrap with this object as the channel initializer, retrying failed attempts until
 * TCP_MAX_CONNECT is reached and then calling onServerChannelConnectFail. When the inner handler
 * sees the channel become active it stores its context in channelHandlerContext, which the req and
 * send methods use to write JSON control messages; while that field is null they do nothing. A
 * heartbeat goes out whenever nothing has been written for SERVER_WRITE_TIMEOUT milliseconds, and
 * close() tears down both the channel and the event loop group.
 */
package com.syrerix.net;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.SyrerixLog;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Acts both as the per-channel pipeline initializer passed to the bootstrap and as the owner of
 * the connection state that the request methods read.
 */
public class SyrerixServerChannel extends ChannelInitializer<SocketChannel> {
    private static final String TAG = "Syrerix";

    private static final boolean FLAG_LIVE = false;

    //tcp请求连接服务器配置
    private static final int TCP_NET_CONNECT_TIMEOUT = 6000;
    /**
     * Attempts per failure run: failures one to four each start a new connect, and the fifth
     * failure resets the counter and reports onServerChannelConnectFail.
     */
    private static final int TCP_MAX_CONNECT = 5;
    private static final int SERVER_REGISTER_TIMEOUT = 12000;
    private static final int SERVER_CONNECT_TIMEOUT = 18000;

    /**
     * Writer-idle period in milliseconds; each outbound write restarts it, so heartbeats are sent
     * only after this much silence.
     */
    private static final int SERVER_WRITE_TIMEOUT = 10000;
    private static final int SERVER_READ_TIMEOUT = 12000;
    private static final String P2P_UDP_HEART_BEAT = "P2pUdpHeartBeat";
    private static final String P2P_UDP_PROTOCOL = "P2pUdpProtocol";

    public interface IServerChannel{
        void onServerChannelOpened(SocketAddress inetAddress,SocketAddress local);
        void onServerChannelData(SyrerixProtocol data);
        void onServerChannelClosed(String cause);
        void onServerChannelConnectFail();
    }
    /**
     * Set on channel activation and cleared on inactivation or close(); null means no usable
     * connection, and every caller copies it into a local first so a concurrent clear cannot hit
     * between the null check and the use.
     */
    private ChannelHandlerContext channelHandlerContext;
    private final IServerChannel callback;

    private Bootstrap bootstrap;
    private EventLoopGroup eventLoopGroup;
    /**
     * Consecutive failed connect attempts; reset to zero on success or after the failure is
     * reported.
     */
    private int connect_count = 0; //连接次数

    public SyrerixServerChannel(IServerChannel callback){
        this.callback = callback;
    }

    /**
     * Runs for each new channel because the bootstrap's handler is this object.
     */
    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        // Inbound data passes the frame decoder, the field decoder, the idle handler and
        // ChannelHandler in that order, while writes from ChannelHandler's context travel back
        // through the idle handler and the encoder. The frame decoder reads a 4-byte little-endian
        // length at offset 0 and adds 16 for the remaining header fields, so a frame is 20 bytes
        // plus the payload; with a length of 100 it waits for 120 bytes, and it fails fast on
        // frames over 8092 bytes.
        ChannelPipeline pipeline = ch.pipeline();

        //注册解码器NaxclowProtocol
        pipeline.addLast(new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN, 8092, 0, 4, 16, 0, true));
        // Receives exactly one complete frame at a time and reads the header fields in wire order:
        // length, cmd, msgFlag, dealFlag, 8-byte forwardId, pkgId, then the payload.
        pipeline.addLast(new ByteToMessageDecoder() {
            @Override
            protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
                SyrerixProtocol protocol = new SyrerixProtocol();

                try {
                    protocol.setPayloadLen(in.readIntLE());
                    protocol.setCmd(in.readShortLE());
                    protocol.setMsgFlag(in.readByte());
                    protocol.setDealFlag(in.readByte());

                    byte[] forward = new byte[8];
                    in.readBytes(forward);
                    protocol.setForwardId(forward);

                    protocol.setPkgId(in.readIntLE());

                    // The array size comes from the header length, which the frame decoder already
                    // used to collect that many payload bytes.
                    byte[] payload = new byte[protocol.getPayloadLen()];
                    in.readBytes(payload);
                    protocol.setPayload(payload);

                    out.add(protocol);
                } catch (IndexOutOfBoundsException iofobe) {
                    SyrerixLog.e(TAG, "tcp protocol decoder: " + iofobe.getMessage());
                    // Discards the rest of the buffer so the broken frame is dropped instead of
                    // being decoded again; nothing is added to out in this case.
                    in.clear();
                }
            }
        });

        //注册编码器NaxclowProtocol
        pipeline.addLast(new MessageToByteEncoder<SyrerixProtocol>() {
            // Writes the same 20-byte header layout the decoder reads, so payloadLen must equal
            // the payload array's length and forwardId must be 8 bytes for a receiver framing it
            // the same way.
            @Override
            protected void encode(ChannelHandlerContext channelHandlerContext, SyrerixProtocol protocol, ByteBuf byteBuf) throws Exception {
                byteBuf.writeIntLE(protocol.getPayloadLen());
                byteBuf.writeShortLE(protocol.getCmd());
                byteBuf.writeByte(protocol.getMsgFlag());
                byteBuf.writeByte(protocol.getDealFlag());
                byteBuf.writeBytes(protocol.getForwardId());
                byteBuf.writeIntLE(protocol.getPkgId());
                byteBuf.writeBytes(protocol.getPayload());
            }
        });

        // Only the writer-idle time is set, so ChannelHandler receives a WRITER_IDLE event after
        // SERVER_WRITE_TIMEOUT milliseconds without a write.
        pipeline.addLast(P2P_UDP_HEART_BEAT, new IdleStateHandler(0, SERVER_WRITE_TIMEOUT, 0, TimeUnit.MILLISECONDS));
        pipeline.addLast(P2P_UDP_PROTOCOL, new ChannelHandler());

    }

    /**
     * Reports false both before activation and after close() or channelInactive have cleared the
     * context.
     */
    public boolean isActive(){
        ChannelHandlerContext ctx = channelHandlerContext;
        if(ctx == null)
            return false;
        return ctx.channel().isActive();
    }

    /**
     * Synchronized so a retry from the connect listener and a call from outside cannot replace the
     * group and bootstrap at the same time.
     */
    public synchronized void connect(final String ip, final int port) {
        if (eventLoopGroup != null) {
            // Shutting down the previous group also ends any channel still running on it before a
            // new one is created.
            eventLoopGroup.shutdownGracefully();
        }
        eventLoopGroup = new NioEventLoopGroup();

        bootstrap = new Bootstrap();
        bootstrap.group(eventLoopGroup)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, TCP_NET_CONNECT_TIMEOUT)
                .handler(this);

        bootstrap.connect(ip, port)
                .addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture future) {
                        if (!future.isSuccess()) {
                            SyrerixLog.w(TAG, "指令服务连接失败，正在重新连接");
                            future.channel().close();
                            // Pre-increment means the comparison sees the count including this
                            // failure, so the fifth failure is the one that gives up.
                            if (TCP_MAX_CONNECT == ++connect_count) {
                                SyrerixLog.e(TAG, "服务端重连次数已达到最大");
                                connect_count = 0;
                                callback.onServerChannelConnectFail();
                            } else {
                                synchronized (SyrerixServerChannel.this) {
                                    // If close() or a newer connect() has begun shutting down this
                                    // attempt's group, no retry is started.
                                    if (!future.channel().eventLoop().isShuttingDown()) {
                                        connect(ip,port);
                                    }
                                }
                            }
                        } else {
                            // Only a successful connect clears the count; failures across separate
                            // connect() calls keep accumulating.
                            connect_count = 0;
                        }
                    }
                });
    }

    /**
     * Clearing the context makes the request methods no-ops, and shutting down the group stops
     * pending reconnect retries.
     */
    public synchronized void close() {
        if(channelHandlerContext!=null){
            channelHandlerContext.close();
            channelHandlerContext = null;
        }
        if(eventLoopGroup!=null){
            eventLoopGroup.shutdownGracefully();
            eventLoopGroup = null;
        }
    }

    /**
     * Returns null when no channel is active, so callers must check before using the address.
     */
    public InetSocketAddress remoteAddress(){
        ChannelHandlerContext ctx = channelHandlerContext;
        if(ctx == null){
            SyrerixLog.w(TAG, "shit");
            return null;
        }
        return (InetSocketAddress)ctx.channel().remoteAddress();
    }

    /**
     * Sends a code 100 JSON control message with the credentials; the call is silently dropped if
     * the channel is not active.
     */
    public void reqRegister(String uid, String token, String domain){
        ChannelHandlerContext ctx = channelHandlerContext;
        if(ctx ==null)
            return;
        JSONObject object = new JSONObject();
        object.put("code", 100);
        object.put("uid", uid);
        object.put("token", token);
        object.put("domain", domain);

        String content = JSONObject.toJSONString(object);
        SyrerixProtocol protocol = SyrerixProtocol.NewControlProtoObj(content, null);
        ctx.writeAndFlush(protocol);
        //日志中隐藏令牌
        JSONObject logObject = object.clone();
        // Only the logged copy has the token masked, since the sent content was serialized before.
        logObject.put("token", "***");
        SyrerixLog.d(TAG, String.format(Locale.getDefault(), "SS-->%s", JSONObject.toJSONString(logObject)));
    }

    /**
     * Sends code 10 with both client addresses; cli and cli_nat must be resolved InetSocketAddress
     * instances, otherwise the cast or getAddress() throws.
     */
    public void reqConnect(SocketAddress cli,SocketAddress cli_nat,String devTarget,String devToken){
        ChannelHandlerContext ctx = channelHandlerContext;
        if(ctx ==null)
            return;
        JSONObject object = new JSONObject();
        object.put("code", 10);
        InetSocketAddress cliAddress = (InetSocketAddress)cli;
        object.put("cliIp", cliAddress.getAddress().getHostAddress());
        object.put("cliPort", cliAddress.getPort());
        InetSocketAddress cliNatAddress = (InetSocketAddress)cli_nat;
        object.put("cliNatIp", cliNatAddress.getAddress().getHostAddress());
        object.put("cliNatPort", cliNatAddress.getPort());

        object.put("devTarget",devTarget);
        object.put("devToken",devToken);

        String content = JSONObject.toJSONString(object);
        SyrerixProtocol protocol = SyrerixProtocol.NewControlProtoObj(content, null);
        ctx.writeAndFlush(protocol);
        //日志中隐藏令牌
        JSONObject logObject = object.clone();
        logObject.put("devToken", "***");
        SyrerixLog.d(TAG, String.format(Locale.getDefault(), "SS-->%s", JSONObject.toJSONString(logObject)));
    }

    /**
     * Sends code 52 reporting the given status for the target device, with the device token masked
     * only in the log.
     */
    public void reqSendDeviceStatus(String devTarget,String devToken,int status){
        ChannelHandlerContext ctx = channelHandlerContext;
        if(ctx ==null)
            return;
        JSONObject object = new JSONObject();
        object.put("code", 52);
        object.put("devTarget",devTarget);
        object.put("devToken",devToken);
        object.put("status",status);

        String content = JSONObject.toJSONString(object);
        SyrerixProtocol protocol = SyrerixProtocol.NewControlProtoObj(content, null);
        ctx.writeAndFlush(protocol);
        //日志中隐藏令牌
        JSONObject logObject = object.clone();
        logObject.put("devToken", "***");
        SyrerixLog.d(TAG, String.format(Locale.getDefault(), "SS-->%s", JSONObject.toJSONString(logObject)));
    }

    /**
     * Sends code 30 with the client and device addresses; the same resolved InetSocketAddress
     * requirement as reqConnect applies.
     */
    public void reqForwardId(SocketAddress cli,SocketAddress dev,String devTarget,String devToken){
        ChannelHandlerContext ctx = channelHandlerContext;
        if(ctx ==null)
            return;
        JSONObject object = new JSONObject();
        object.put("code", 30);

        InetSocketAddress cliAddress = (InetSocketAddress)cli;
        object.put("cliIp", cliAddress.getAddress().getHostAddress());
        object.put("cliPort", cliAddress.getPort());
        InetSocketAddress devAddress = (InetSocketAddress)dev;
        object.put("devIp", devAddress.getAddress().getHostAddress());
        object.put("devPort", devAddress.getPort());

        object.put("devTarget",devTarget);
        object.put("devToken",devToken);

        String content = JSONObject.toJSONString(object);
        SyrerixProtocol protocol = SyrerixProtocol.NewControlProtoObj(content, null);
        ctx.writeAndFlush(protocol);
        //日志中隐藏令牌
        JSONObject logObject = object.clone();
        logObject.put("devToken", "***");
        SyrerixLog.d(TAG, String.format(Locale.getDefault(), "SS-->%s", JSONObject.toJSONString(logObject)));
    }

    /**
     * Wraps the given command under code 301 as nested content addressed to target.
     */
    public void sendForwardCommand(String target, JSONObject command){
        ChannelHandlerContext ctx = channelHandlerContext;
        if(ctx ==null)
            return;

        // A command lacking an integer code field is logged and not sent.
        if(command.getInteger("code") == null){
            Log.w(TAG, "转发的code为null");
            return;
        }

        JSONObject object = new JSONObject();
        object.put("code",301);
        object.put("target",target);
        object.put("content",command);

        String content = JSONObject.toJSONString(object);
        SyrerixProtocol protocol = SyrerixProtocol.NewControlProtoObj(content, null);
        ctx.writeAndFlush(protocol);
        SyrerixLog.d(TAG, String.format(Locale.getDefault(), "SS-->%s", content));
    }

    /**
     * Sends code 36 naming the target device; nothing secret is included, so the full content is
     * logged.
     */
    public void reqPlaybackId(String devTarget){
        ChannelHandlerContext ctx = channelHandlerContext;
        if(ctx ==null)
            return;
        JSONObject object = new JSONObject();
        object.put("code", 36);
        object.put("devTarget",devTarget);
        String content = JSONObject.toJSONString(object);
        SyrerixProtocol protocol = SyrerixProtocol.NewControlProtoObj(content, null);
        ctx.writeAndFlush(protocol);
        SyrerixLog.d(TAG, String.format(Locale.getDefault(), "SS-->%s", content));
    }

    /**
     * Last handler in the pipeline; it receives decoded packets and idle events and owns the
     * connection lifecycle callbacks.
     */
    private class ChannelHandler extends SimpleChannelInboundHandler<SyrerixProtocol> {

        /**
         * A writer-idle event sends a heartbeat packet, which itself counts as a write and
         * restarts the idle timer; non-idle events go on down the pipeline.
         */
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof IdleStateEvent) {
                IdleState state = ((IdleStateEvent) evt).state();
                if (IdleState.WRITER_IDLE == state) {
                    SyrerixProtocol protocol = SyrerixProtocol.NewHeartBeatProtoObj(null);
                    ctx.writeAndFlush(protocol);
                } else if (IdleState.READER_IDLE == state) {
                    SyrerixLog.e(TAG, "请求p2p服务器超时");
                }
            } else {
                super.userEventTriggered(ctx, evt);
            }
        }

        /**
         * Stores the context before calling the callback so that onServerChannelOpened can
         * immediately send requests such as reqRegister.
         */
        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            SyrerixLog.w(TAG, "服务端指令通道已激活");
            super.channelActive(ctx);
            channelHandlerContext = ctx;
            //发送指令协议头
            ctx.writeAndFlush(new SyrerixProtocol());
            // An empty SyrerixProtocol has just been written as the command protocol header before
            // the addresses are reported.
            Channel channel = ctx.channel();
            callback.onServerChannelOpened(channel.remoteAddress(), channel.localAddress());
        }

        /**
         * Clearing the context makes isActive return false and turns the request methods into
         * no-ops; the callback always receives an empty cause here.
         */
        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            SyrerixLog.w(TAG, "p2p-udp指令通道已关闭");
            super.channelInactive(ctx);
            ctx.close();
            channelHandlerContext = null;
            callback.onServerChannelClosed("");
        }

        /**
         * Each packet is tagged with the server's address as its sender before being passed to the
         * callback.
         */
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, SyrerixProtocol msg) {
            msg.setSender((InetSocketAddress) ctx.channel().remoteAddress());
            callback.onServerChannelData(msg);
        }

        /**
         * The exception is not passed on; closing the channel here normally also triggers
         * channelInactive, so a callback may see onServerChannelClosed twice for one failure.
         */
        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            SyrerixLog.e(TAG, "捕捉到服务端指令通道异常:" + cause.toString());
            ctx.close();
            callback.onServerChannelClosed(cause.getLocalizedMessage());
        }

    }


}
