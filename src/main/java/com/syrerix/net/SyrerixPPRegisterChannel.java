/*
 * Opens a Netty TCP client connection used for registration and turns bytes to and from
 * SyrerixPPProtocol messages. Inbound bytes pass a length-based frame decoder, then a decoder that
 * splits header and payload, then an inner handler that forwards open, close and data events to
 * the IPPRegisterChannel callback. Outbound messages pass an encoder that writes the same layout.
 * connect() retries failed attempts and reports failure after the fifth. A successful connect
 * stores the channel that isActive, localAddress, close and reqRegister all use.
 */
package com.syrerix.net;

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
 * The class is its own ChannelInitializer, passed to bootstrap.handler, so initChannel builds a
 * fresh pipeline for every connection attempt.
 */
public class SyrerixPPRegisterChannel extends ChannelInitializer<SocketChannel> {
    private static final String TAG = "Syrerix";

    private static final String HEART_BEAT_PPP_CHANNEL = "HeartBeatPPPRegisterChannel";

    private static final String PROCESSOR_PPP_CHANNEL = "ProcessorPPPRegisterChannel";

    private final EventLoopGroup eventLoopGroup;
    private final Bootstrap bootstrap;

    private final int TCP_NET_REQUEST_TIMEOUT = 10000;

    /**
     * Applied as CONNECT_TIMEOUT_MILLIS; an attempt that times out counts as one failure toward
     * TCP_MAX_CONNECT.
     */
    private final int TCP_NET_CONNECT_TIMEOUT = 3000;

    // 心跳时间间隔(ms)
    private int TCP_INTERVAL_HEART_BEAT = 10000;

    // 最大重连次数
    private final int TCP_MAX_CONNECT = 5;

    // 当前第几次连接
    private int connectCount;

    /**
     * Assigned only when a connect succeeds, so it is null before that. close() does not clear it.
     */
    private Channel channel;

    private static final boolean FLAG_LIVE = false;

    private final IPPRegisterChannel model;

    public SyrerixPPRegisterChannel(EventLoopGroup eventLoopGroup, IPPRegisterChannel model) {
        this.eventLoopGroup = eventLoopGroup;
        this.model = model;

        this.bootstrap = new Bootstrap();
        // Built once and reused by every connect and retry.
        this.bootstrap.group(eventLoopGroup).channel(NioSocketChannel.class)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, TCP_NET_CONNECT_TIMEOUT)
                .option(ChannelOption.SO_REUSEADDR,true)
                .handler(this);
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        // The frame decoder reads a little-endian length at offset 0 and strips nothing, so the
        // next decoder receives the full 20 + dataLen byte frame. failFast rejects oversize frames
        // as soon as the length is seen.
        ChannelPipeline p = ch.pipeline();

        // 验证数据包格式：dataLen(4byte):表示接下来的数据长度
        p.addLast(new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN,
                SyrerixPPProtocol.MAX_BUF_SIZE, SyrerixPPProtocol.LEN_FIELD_OFFSET,
                SyrerixPPProtocol.LEN_FIELD_LEN,
                SyrerixPPProtocol.LEN_ADJUSTMENT,
                0, true));

        p.addLast(new ByteToMessageDecoder() {

            @Override
            protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
                // Each call gets one whole frame, read as 4 + 4 + 4 + 8 header bytes followed by
                // dataLen payload bytes.
                SyrerixPPProtocol obj = new SyrerixPPProtocol();
                try {
                    // Little-endian, matching the byte order given to the frame decoder.
                    obj.setDataLen(in.readIntLE());
                    obj.setCmd(in.readIntLE());
                    obj.setDataId(in.readIntLE());
                    byte[] reserved = new byte[SyrerixPPProtocol.LEN_RESERVED];
                    in.readBytes(reserved);
                    obj.setReserved(reserved);

                    byte[] data = new byte[obj.getDataLen()];
                    in.readBytes(data);
                    obj.setData(data);
                    out.add(obj);
                } catch (IndexOutOfBoundsException ex) {
                    SyrerixLog.e(TAG, "PPP decoder: " + ex.getMessage());
                    // On a short buffer it drops what is left and emits no message for that frame.
                    in.clear();
                }
            }
        });

        p.addLast(new MessageToByteEncoder<SyrerixPPProtocol>() {
            @Override
            protected void encode(ChannelHandlerContext ctx, SyrerixPPProtocol msg, ByteBuf out) throws Exception {
                // Fields go out in the same order and byte order the decoder reads them. dataLen
                // is written as set, not recomputed from data.
                out.writeIntLE(msg.getDataLen());
                out.writeIntLE(msg.getCmd());
                out.writeIntLE(msg.getDataId());
                out.writeBytes(msg.getReserved());
                byte[] data = msg.getData();
                // A null or empty payload, as in ping and pong, sends just the 20-byte header.
                if (data != null && data.length != 0) {
                    out.writeBytes(data);
                }
            }
        });

        // 心跳检测
        p.addLast(
                HEART_BEAT_PPP_CHANNEL,
                new IdleStateHandler(0, TCP_INTERVAL_HEART_BEAT, 0, TimeUnit.MILLISECONDS));

        // The idle handler before this one raises a writer-idle event after 10000 ms without
        // writes.
        p.addLast(PROCESSOR_PPP_CHANNEL, new ChannelHandler());
    }

    private class ChannelHandler extends SimpleChannelInboundHandler<SyrerixPPProtocol> {

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof IdleStateEvent) {
                IdleStateEvent idleStateEvent = (IdleStateEvent) evt;
                IdleState idleState = idleStateEvent.state();
                // Writer-idle is ignored, so no ping is sent from here.
                if (IdleState.WRITER_IDLE == idleState) {
                    // 暂时不需要向服务端发送心跳包
                } else if (IdleState.READER_IDLE == idleState) {
                    // An exception thrown here goes to exceptionCaught, which closes the channel.
                    throw new Exception("reader_idle exception");
                }
            } else {
                super.userEventTriggered(ctx, evt);
            }
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            super.channelActive(ctx);
            Channel c = ctx.channel();
            SocketAddress localAddress = c.localAddress();
            SocketAddress remoteAddress = c.remoteAddress();
            SyrerixLog.w(TAG, "注册通道已激活 local:" + localAddress.toString()
                    + " remote:" + remoteAddress.toString());
            // Runs on the event-loop thread after the socket is connected.
            model.onPPRegisterChannelOpened();
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            SyrerixLog.w(TAG, "注册通道已关闭");
            super.channelInactive(ctx);
            ctx.close();
            model.onPPRegisterChannelClosed();
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, SyrerixPPProtocol msg) {
            // Delivers each decoded message to the callback on the event-loop thread.
            model.onPPRegisterChannelData(msg);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            SyrerixLog.e(TAG, "捕捉到注册通道异常:"
                    + cause.getLocalizedMessage());
            // Closing fires channelInactive, which in turn reports onPPRegisterChannelClosed.
            ctx.close();
        }
    }

    public boolean isActive() {
        // Returns false until a connect has succeeded.
        return channel == null ? false : channel.isActive();
    }

    public synchronized void connect(String host, int port) {
        SyrerixLog.d(TAG, "注册连接:" + host + ":" + port);
        // Asynchronous: the listener runs on the event-loop thread once the attempt ends.
        bootstrap.connect(host, port).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) {
                if (!future.isSuccess()) {
                    SyrerixLog.w(TAG, "PPP注册通道连接失败，正在重新连接");
                    future.channel().close();
                    // Attempts 1 to 4 retry immediately with no delay. On the 5th failure the
                    // count resets to 0 and onChannelConnectFail fires, so a later connect()
                    // starts a fresh count.
                    connectCount++;
                    if (TCP_MAX_CONNECT == connectCount) {
                        SyrerixLog.e(TAG,"服务端重连次数已达到最大");
                        connectCount = 0;
                        model.onChannelConnectFail();
                    } else {
                        connect(host, port);
                    }
                } else {
                    // Reset on success so that later failures are counted from zero.
                    connectCount = 0; // 重置连接计数
                    channel = future.channel();
                }
            }
        });
    }

    public InetSocketAddress localAddress() {
        if (channel == null) {
            return null;
        } else {
            // The cast holds because the bootstrap uses NioSocketChannel, whose local address is
            // an InetSocketAddress.
            return (InetSocketAddress) channel.localAddress();
        }
    }

    public synchronized void close() {
        if (channel == null) {
            return;
        }
        channel.close();
    }

    /**
     * Sends a JSON message with code CODE_SUCCESS (0) plus user, target and token. It needs a
     * channel stored by a successful connect. The log line leaves the token out.
     */
    public void reqRegister(String user, String target, String token) {
        JSONObject registerPacket = new JSONObject();
        registerPacket.put("code", SyrerixPPProtocol.CODE_SUCCESS);
        registerPacket.put("user", user);
        registerPacket.put("target", target);
        registerPacket.put("token", token);
        String json = JSONObject.toJSONString(registerPacket);
        SyrerixPPProtocol ps = SyrerixPPProtocol.NewProtoObj(json);
        channel.writeAndFlush(ps);
        SyrerixLog.d(TAG, String.format(Locale.getDefault(), "p2p-tcp(register)-->user:%s target:%s", user, target));
    }

    /**
     * All callbacks are called from the event-loop thread. onChannelConnectFail follows five
     * failed attempts in a row.
     */
    public interface IPPRegisterChannel {

        void onPPRegisterChannelOpened();

        void onPPRegisterChannelClosed();

        void onPPRegisterChannelData(SyrerixPPProtocol data);

        void onChannelConnectFail();
    }
}
