/*
 * Keeps one TCP client connection for SD-card playback requests and frames every message as a
 * 20-byte little-endian header followed by a payload. Each new connection gets a pipeline that
 * cuts frames by length, decodes them into SyrerixProtocol objects, encodes outgoing objects with
 * the same layout, sends heartbeats when writes go idle, and passes open, data, close and
 * connect-failure events to an ISdcardChannel callback. The request methods build a JSON object
 * with a numeric "code" and send it as a control message through the context captured when the
 * channel becomes active. Before that, or after closing, they do nothing.
 */
package com.syrerix.net;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.SyrerixLog;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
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
 * SD卡回放通道
 */
public class SyrerixSdcardChannel extends ChannelInitializer<SocketChannel> {

    /**
     * Receives every event of the channel; the channel handler calls these methods on the Netty
     * event loop thread.
     */
    public interface ISdcardChannel {
        /**
         * 通道打开回调
         */
        void onSdcardChannelOpened(SocketAddress addr, SocketAddress localAddress);

        /**
         * 通道接收到数据
         */
        void onSdcardChannelData(SyrerixProtocol protocol);

        /**
         * 通道连接异常
         */
        void onSdcardChannelConnectFail();

        /**
         * 通道关闭回调
         */
        void onSdcardChannelClosed();
    }

    private static final boolean FLAG_LIVE = false;
    /**
     * Names under which the last two pipeline handlers are registered.
     */
    private static final String P2P_UDP_SD_PROTOCOL = "P2pUdpSdProtocol";
    private static final String P2P_UDP_SD_HEART_BEAT = "P2pUdpSdHeartBeat";

    private static final int SDCARD_READ_TIMEOUT = 6 * 1000;
    /**
     * Milliseconds without any outbound write before a heartbeat is sent.
     */
    private static final int SDCARD_WRITE_TIMEOUT = 10 * 1000;
    /**
     * Each connect attempt fails after this many milliseconds without a connection.
     */
    private static final int TCP_NET_CONNECT_TIMEOUT = 3 * 1000;
    private static final String TAG = "Syrerix";

    /**
     * Consecutive failed attempts allowed before onSdcardChannelConnectFail is reported.
     */
    private static final int TCP_MAX_CONNECT = 5;
    //TCP重连次数
    private int connectCount;
    /**
     * Set when the channel becomes active and cleared when it goes inactive or close() runs; the
     * methods that send copy it into a local first, so a concurrent clear between the null check
     * and the write cannot cause a NullPointerException.
     */
    private ChannelHandlerContext channelHandlerContext;
    private final ISdcardChannel callback;
    private final EventLoopGroup eventLoopGroup;
    private final Bootstrap bootstrap;

    public SyrerixSdcardChannel(EventLoopGroup eventLoopGroup, ISdcardChannel callback) {
        this.eventLoopGroup = eventLoopGroup;
        this.callback = callback;

        // Passing this initializer as the handler makes initChannel build a fresh pipeline for
        // every connection the bootstrap opens.
        bootstrap = new Bootstrap();
        //设置bootstrap要使用的事件循环组和通道
        bootstrap.group(eventLoopGroup).channel(NioSocketChannel.class)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, TCP_NET_CONNECT_TIMEOUT)
                .handler(this);
    }

    @Override
    protected void initChannel(SocketChannel socketChannel) throws Exception {
        ChannelPipeline channelPipeline = socketChannel.pipeline();
        // Frame length is 4 + lengthValue + 16, so the 4-byte payload length plus the 16 remaining
        // header bytes: a payload of 100 gives a 120-byte frame. Frames over 8092 bytes raise an
        // exception straight away, which reaches exceptionCaught and closes the channel.
        channelPipeline.addLast(new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN,
                8092, 0, 4, 16, 0, true));
        // Receives exactly one complete frame per call, because the length decoder sits before it.
        channelPipeline.addLast(new ByteToMessageDecoder() {
            @Override
            protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf in, List<Object> list) throws Exception {
                SyrerixProtocol syrerixProtocol = new SyrerixProtocol();
                try {
                    // Fields are read in wire order: length 4, cmd 2, msgFlag 1, dealFlag 1,
                    // forwardId 8, pkgId 4, so the payload always begins at offset 20.
                    syrerixProtocol.setPayloadLen(in.readIntLE());
                    syrerixProtocol.setCmd(in.readShortLE());
                    syrerixProtocol.setMsgFlag(in.readByte());
                    syrerixProtocol.setDealFlag(in.readByte());
                    byte[] forwardId = new byte[8];
                    in.readBytes(forwardId);
                    syrerixProtocol.setForwardId(forwardId);
                    syrerixProtocol.setPkgId(in.readIntLE());
                    byte[] content = new byte[syrerixProtocol.getPayloadLen()];
                    in.readBytes(content);
                    syrerixProtocol.setPayload(content);
                    //解析出来一帧返回给list
                    list.add(syrerixProtocol);
                } catch (IndexOutOfBoundsException e) {
                    SyrerixLog.e(TAG, "tcp protocol decoder: " + e.getMessage());
                    // A frame too short for its fields is discarded instead of being retried, and
                    // nothing is added to the list.
                    in.clear();
                }
            }
        });
        //组包
        channelPipeline.addLast(new MessageToByteEncoder<SyrerixProtocol>() {
            @Override
            protected void encode(ChannelHandlerContext channelHandlerContext, SyrerixProtocol syrerixProtocol, ByteBuf out) throws Exception {
                // Writes the same layout the decoder reads. The stored payloadLen is written as
                // given, not computed, so it must equal the payload's byte count or the receiver
                // will cut frames at the wrong place.
                out.writeIntLE(syrerixProtocol.getPayloadLen());
                out.writeShortLE(syrerixProtocol.getCmd());
                out.writeByte(syrerixProtocol.getMsgFlag());
                out.writeByte(syrerixProtocol.getDealFlag());
                out.writeBytes(syrerixProtocol.getForwardId());
                out.writeIntLE(syrerixProtocol.getPkgId());
                out.writeBytes(syrerixProtocol.getPayload());
            }
        });
        //NOTE: Make sure you are using ChannelOption.SO_KEEPALIVE option
        //for the client socket.
        //添加IdleStateHandler发送按时间发送心跳
        channelPipeline.addLast(P2P_UDP_SD_HEART_BEAT, new IdleStateHandler(0,
                SDCARD_WRITE_TIMEOUT, 0, TimeUnit.MILLISECONDS));
        // Written through this last handler's context, outbound messages pass the idle handler,
        // which resets the write timer, and then the encoder.
        channelPipeline.addLast(P2P_UDP_SD_PROTOCOL, new ChannelHandler());
    }

    /**
     * 发送报文
     */
    private void sendProtoBeanWithTimeout(JSONObject jsonObject) {
        final ChannelHandlerContext ctx = channelHandlerContext;
        if (null == ctx) {
            SyrerixLog.w(TAG, "send fail cause channel null");
            return;
        }
        // Requests without a "code" are dropped and logged, not sent.
        Integer code = jsonObject.getInteger("code");
        if (null == code) {
            Log.w(TAG, "回放的code为null");
            return;
        }
        String json = JSONObject.toJSONString(jsonObject);
        // Compact JSON text becomes the control message body; the encoder then frames it.
        SyrerixProtocol syrerixProtocol = SyrerixProtocol.NewControlProtoObj(json, null);
        ctx.writeAndFlush(syrerixProtocol);
        SyrerixLog.d(TAG, String.format(Locale.getDefault(), "p2p-udp-->%s", json));
    }


    /**
     * False both before the first activation and after close() or a disconnect clears the context.
     */
    public boolean isActive() {
        final ChannelHandlerContext ctx = channelHandlerContext;
        if (null == ctx) {
            return false;
        }
        return ctx.channel().isActive();
    }

    public synchronized void connect(final String ip, int port) {
        //连接到远程节点，异步等待连接结果，失败时重连
        bootstrap.connect(ip, port).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture channelFuture) {
                if (!channelFuture.isSuccess()) {
                    channelFuture.channel().close();
                    SyrerixLog.w(TAG, "回放服务连接失败，正在重新连接");
                    // Counts consecutive failures: failures 1 to 4 each trigger a retry, and the
                    // fifth resets the count and reports failure, for five attempts in all.
                    ++connectCount;
                    if (TCP_MAX_CONNECT == connectCount) {
                        SyrerixLog.e(TAG, "SD卡通道重连次数已达到最大");
                        connectCount = 0;
                        if (null != callback) {
                            callback.onSdcardChannelConnectFail();
                        }
                    } else {
                        connect(ip, port);
                    }
                } else {
                    // A success resets the counter so later reconnections get the full number of
                    // attempts again.
                    connectCount = 0;
                }
            }
        });
    }

    public synchronized void close() {
        if (null == channelHandlerContext) {
            return;
        }

        // Closing also fires channelInactive, so onSdcardChannelClosed is still delivered even
        // though the field is cleared here.
        channelHandlerContext.close();
        channelHandlerContext = null;
    }

    /**
     * ping-pong
     */
    public void rspPong() {
        final ChannelHandlerContext ctx = channelHandlerContext;
        if (null == ctx) {
            return;
        }

        // Replies on the same channel; does nothing while no connection is active.
        SyrerixProtocol syrerixProtocol = SyrerixProtocol.NewPongProtoObj(null);
        ctx.writeAndFlush(syrerixProtocol);
    }

    /**
     * 请求注册
     */
    public void reqRegister(String forwardId) {
        JSONObject jsonObject = new JSONObject();
        // Every request sends its "code" plus the forwardId that identifies the target.
        jsonObject.put("code", 110);
        jsonObject.put("forwardId", forwardId);
        sendProtoBeanWithTimeout(jsonObject);
    }

    /**
     * 请求获取SD卡的日期
     */
    public void reqSdcardDateList(String forwardId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", 400);
        jsonObject.put("forwardId", forwardId);
        sendProtoBeanWithTimeout(jsonObject);
    }

    /**
     * 获取指定日期的回放片段
     */
    public void reqFileNameList(String forwardId, int date) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", 402);
        jsonObject.put("forwardId", forwardId);
        jsonObject.put("date", date);
        sendProtoBeanWithTimeout(jsonObject);
    }

    /**
     * 获取回放的基本信息
     */
    public void reqAviFileInfo(String forwardId, String devId, int date, int hours, int minute) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", 404);
        jsonObject.put("forwardId", forwardId);
        jsonObject.put("devId", devId);
        jsonObject.put("date", date);
        jsonObject.put("hours", hours);
        jsonObject.put("minute", minute);
        sendProtoBeanWithTimeout(jsonObject);
    }

    /**
     * 请求回放数据
     */
    public void reqAviFileStreamStart(String forwardId, String devId, int date,
                                      int hours, int minute, Integer udpPlayBack,
                                      Integer udpPlayBackSeq) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", 406);
        jsonObject.put("forwardId", forwardId);
        jsonObject.put("devId", devId);
        jsonObject.put("date", date);
        jsonObject.put("hours", hours);
        jsonObject.put("minute", minute);
        // Optional fields are left out of the JSON completely when null, not sent as null values.
        if (null != udpPlayBack) {
            jsonObject.put("udpPlayBack", udpPlayBack);
        }
        if (null != udpPlayBackSeq) {
            jsonObject.put("udpPlayBackSeq", udpPlayBackSeq);
        }
        sendProtoBeanWithTimeout(jsonObject);
    }

    /**
     * 停止回放数据
     */
    public void reqAviFileStreamStop(String forwardId, String devId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", 408);
        jsonObject.put("forwardId", forwardId);
        jsonObject.put("devId", devId);
        sendProtoBeanWithTimeout(jsonObject);
    }

    /**
     * 删除回放文件
     */
    public void reqDeleteMediaFile(String forwardId, String devId, int date, int hours, int minute) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", 412);
        jsonObject.put("forwardId", forwardId);
        jsonObject.put("devId", devId);
        jsonObject.put("date", date);
        jsonObject.put("hours", hours);
        jsonObject.put("minute", minute);
        sendProtoBeanWithTimeout(jsonObject);
    }

    /**
     * 自定义回调
     */
    private class ChannelHandler extends SimpleChannelInboundHandler<SyrerixProtocol> {
        /**
         * 空闲事件：写空闲时发送心跳，读空闲时抛出异常
         */
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            // Only writer idleness is configured in the pipeline, so the reader branch fires only
            // if another handler emits such an event.
            if (evt instanceof IdleStateEvent) {
                final IdleState state = ((IdleStateEvent) evt).state();
                if (IdleState.WRITER_IDLE == state) {
                    //发送心跳包
                    SyrerixProtocol protocol = SyrerixProtocol.NewHeartBeatProtoObj(null);
                    ctx.writeAndFlush(protocol);
                } else if (state == IdleState.READER_IDLE) {
                    // Netty routes an exception thrown here to exceptionCaught on this handler,
                    // which closes the channel.
                    throw new Exception("reader_idle exception");
                }
            } else {
                super.userEventTriggered(ctx, evt);
            }
        }

        /**
         * 通道激活
         */
        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            SyrerixLog.w(TAG, "sdcard channel active");
            super.channelActive(ctx);
            // The context is stored before the callback runs, so requests sent from
            // onSdcardChannelOpened, such as reqRegister, find a live context.
            channelHandlerContext = ctx;
            callback.onSdcardChannelOpened(channelHandlerContext.channel().remoteAddress(), channelHandlerContext.channel().localAddress());
        }

        /**
         * 通道断开
         */
        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            SyrerixLog.w(TAG, "sdcard channel inactive");
            super.channelInactive(ctx);
            ctx.close();
            // Cleared before the callback so isActive() already reports false inside
            // onSdcardChannelClosed.
            channelHandlerContext = null;
            callback.onSdcardChannelClosed();
        }

        /**
         * 通道读到数据
         */
        @Override
        protected void channelRead0(ChannelHandlerContext channelHandlerContext, SyrerixProtocol msg) {
            // The remote address is attached to every message so the callback can tell which peer
            // sent it.
            msg.setSender((InetSocketAddress) channelHandlerContext.channel().remoteAddress());
            callback.onSdcardChannelData(msg);
        }

        /**
         * 通道异常
         */
        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            SyrerixLog.e(TAG, "捕捉到回看通道异常:" + cause.getLocalizedMessage());
            // Any pipeline error ends the connection, and the close then fires channelInactive and
            // the closed callback.
            ctx.close();
        }
    }
}
