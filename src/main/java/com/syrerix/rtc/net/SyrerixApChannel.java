/*
 * Client side of the TCP link to an AP device: the constructor prepares a Netty bootstrap with its
 * own event loop group, connect opens the socket, and each socket gets a pipeline that frames and
 * codes ProtocolPacket objects, sends a keep-alive after 6 s without writes and hands inbound
 * packets to the inner ChannelHandler. Most public methods build a JSON command keyed by a numeric
 * code and write it as a data packet; every sender does nothing while the channel is null. The
 * deviceListener must be an ApLiveSession, whose queues and executor the inner handler restarts on
 * activation and stops on close or error.
 */
package com.syrerix.rtc.net;

import com.syrerix.rtc.ISyrerixLiveListener;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SyrerixApChannel extends ChannelInitializer<SocketChannel> {
    private static final String TAG = "Syrerix";
    private static final boolean FLAG_LIVE = false;
    /**
     * Pipeline names under which initChannel registers the inner handler and the idle handler.
     */
    private static final String P2P_UDP_AP_PROTOCOL = "P2pUdpApProtocol"; //解析
    private static final String P2P_UDP_AP_HEART_BEAT = "P2pUdpApHeartBeat";//心跳
    /**
     * Read only when the 406 playback request is built, so a change affects the next request, not
     * a stream already started.
     */
    private volatile boolean dualStream, singleLane;//双流，单流
    int connectCount;
    private static final int TCP_NET_CONNECT_TIMEOUT = 6000;
    private static final int TCP_MAX_CONNECT = 5;
    /**
     * Owned by this instance and used by the bootstrap; disconnect shuts it down, after which a
     * later connect on this instance will fail.
     */
    final EventLoopGroup eventLoopGroup;
    /**
     * Writer idle time for the heartbeat: after 6000 ms without an outbound write, the inner
     * handler sends a keep-alive packet.
     */
    private static final int DEVICE_WRITE_TIMEOUT = 2000 * 3;//6s

    /**
     * Current socket, null until assigned and again after disconnect; each send method checks it
     * and silently drops the request when it is null.
     */
    Channel channel;
    private final Bootstrap bootstrap;
    private final IDeviceListener deviceListener;
    /**
     * Incremented only by sendRecordData and reset to 0 when a channel becomes active, so the
     * first record packet of each connection carries 0.
     */
    private int pkgId;//包顺序标记（上行使用，回复上行使用相同类型顺序标记）

    /**
     * Nothing connects here; the options apply to every socket the bootstrap opens: 6000 ms
     * connect timeout, 1 MiB receive buffer, no Nagle delay, and write buffer water marks of 64
     * KiB and 256 KiB. Passing this as the handler makes initChannel build each new socket's
     * pipeline.
     */
    public SyrerixApChannel(IDeviceListener deviceListener) {
        this.deviceListener = deviceListener;
        eventLoopGroup = new NioEventLoopGroup();
        bootstrap = new Bootstrap();
        bootstrap.group(eventLoopGroup).channel(NioSocketChannel.class)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, TCP_NET_CONNECT_TIMEOUT)
                .option(ChannelOption.SO_RCVBUF, 1024 * 1024)
                .option(ChannelOption.WRITE_BUFFER_WATER_MARK, new WriteBufferWaterMark(65536, 262144))
                .handler(this);
    }

    /**
     * pong响应 （针对ping的响应）
     */
    public void rspPong() {
        if (channel == null) {
            return;
        }
        ProtocolPacket apPacket = ProtocolPacket.ofHeartbeat();
        channel.writeAndFlush(apPacket);
    }

    /**
     * ap请求连接
     *
     * @param host ip
     * @param port
     */
    public void connect(String host, int port) {
        // The connect is asynchronous; ReconnectListener is given this instance with the same host
        // and port so it can act on the outcome.
        ChannelFuture f = bootstrap.connect(host, port);
        f.addListener(new ReconnectListener(this, host, port));
    }

    public void disconnect() {
        if (null == channel) {
            return;
        }
        try {
            // Waits at most 500 ms for the close; the field is nulled in finally even if the wait
            // is interrupted, so later sends become no-ops.
            channel.close().await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            channel = null;
        }
        try {
            if (null != eventLoopGroup) {
                // 500 ms quiet period and at most 1000 ms before shutdown; this ends the group the
                // bootstrap depends on.
                eventLoopGroup.shutdownGracefully(500, 1000, TimeUnit.MILLISECONDS);
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * 连接状态
     *
     * @return 是否连接AP
     */
    public boolean isActive() {
        // Read once into a local so a concurrent disconnect nulling the field cannot cause a
        // NullPointerException between the check and the call.
        Channel channel = this.channel;
        if (channel == null) {
            return false;
        }
        return channel.isActive();
    }

    /**
     * @param sk 鉴权key
     */
    public void reqAuthorize(String sk) {
        Map<String, Object> map = new HashMap<>();
        // Code 500 carries the authorization key under sk.
        map.put("code", 500);
        map.put("sk", sk);
        sendProtoBeanWithTimeout(new JSONObject(map));
    }

    /**
     * 请求播放avi文件流
     */
    public void reqAviFileStreamStart(int date, int hour, int min, String fileTime) {
        // Passing null for ch and playbackSeq leaves both keys out of the request.
        reqAviFileStreamStart(date, hour, min, fileTime, null, null);
    }

    /**
     * @Description 请求获取avi文件信息
     */
    public void reqAviFileInfo(int date, int hour, int min, String fileTime) {
        reqAviFileInfo(date, hour, min, fileTime, null);
    }

    /**
     * @Description 请求获取avi文件信息
     */
    public void reqAviFileInfo(int date, int hour, int min, String fileTime, Integer ch) {
        Map<String, Object> map = new HashMap<>();
        MapPutMixedUtil.putIntAndString(404, map, "code", "target", fileTime);
        MapPutUtil.putIntPair(date, map, "date", hour, "hours");
        map.put("minute", min);
        // ch is added only when given, so the four-argument overload sends no ch key.
        if (null != ch) {
            map.put("ch", ch);
        }
        sendProtoBeanWithTimeout(new JSONObject(map));
    }

    /**
     * @param ch           超过1路视频时，需要选择播放哪路？
     * @param playbackSeq 回放seq
     * @Description 请求播放avi文件流
     */
    public void reqAviFileStreamStart(int date, int hour, int min, String fileTime, Integer ch, Integer playbackSeq) {
        Map<String, Object> map = new HashMap<>();
        // Code 406 with fileTime as target, then date, hours and minute; ch and udpPlayBackSeq
        // follow only when non-null.
        MapPutMixedUtil.putIntAndString(406, map, "code", "target", fileTime);
        MapPutUtil.putIntPair(date, map, "date", hour, "hours");
        map.put("minute", min);
        if (null != ch) {
            map.put("ch", ch);
        }
        if (null != playbackSeq) {
            map.put("udpPlayBackSeq", playbackSeq);
        }

        //开启双流：增加字段 dual
        if (dualStream) {
            map.put("dual", 1);
        }

        //开启单流
        if (singleLane) {
            //双流关闭时增加字段 single  值是1
            if (dualStream) {
                //不加
            } else {
                // single is sent only when singleLane is set and dualStream is not: both true
                // gives dual=1 alone, singleLane alone gives single=1, neither adds no key.
                map.put("single", 1);
            }
        }
        sendProtoBeanWithTimeout(new JSONObject(map));
    }

    /**
     * 停止播放avi文件流
     */
    public void reqAviFileStreamStop(String fileTime) {
        // The short form sends only code 408 and target, with no ch or udpPlayBackSeq.
        reqAviFileStreamStop(fileTime, null, null);
    }

    /**
     * @param ch           超过1路视频时，需要选择停止哪路？
     * @param playbackSeq  回放seq
     * @Description 请求停止回传avi文件流
     */
    public void reqAviFileStreamStop(String fileTime, Integer ch, Integer playbackSeq) {
        Map<String, Object> map = new HashMap<>();
        MapPutMixedUtil.putIntAndString(408, map, "code", "target", fileTime);
        if (null != ch) {
            map.put("ch", ch);
        }
        if (null != playbackSeq) {
            map.put("udpPlayBackSeq", playbackSeq);
        }
        sendProtoBeanWithTimeout(new JSONObject(map));
    }

    /**
     * 上报指令
     *
     * @param contentObj 指令
     */
    public void sendApCommand(JSONObject contentObj) {
        Map<String, Object> map = new HashMap<>();
        // Code 502 nests the given object under content as a JSON object, not as an escaped
        // string.
        map.put("code", 502);
        map.put("content", contentObj);
        sendProtoBeanWithTimeout(new JSONObject(map));
    }

    /**
     * 发送命令 115
     */
    public void reqLiveMotion() {
        if (channel == null) {
            return;
        }
        // A bare packet with only cmd 115 set and no JSON payload; the inner handler calls this
        // once the link is active.
        ProtocolPacket apPacket = new ProtocolPacket();
        apPacket.cmd = 115;
        channel.writeAndFlush(apPacket);


        RtcLog.logger.debug("p2p-udp AP-->115");
    }

    /**
     * 设置是否启用双流
     */
    public void setPlaybackDualStream(boolean dualStream) {
        this.dualStream = dualStream;
    }

    /**
     * 设置是否启用单流
     */
    public void setPlaybackSingleLane(boolean singleLane) {
        this.singleLane = singleLane;
    }


    public void sendRecordData(final byte[] data, final short fileFlag) {
        if (channel == null) {
            return;
        }
        // Raw bytes rather than JSON, tagged with an increasing pkgId that channelActive resets to 0.
        ProtocolPacket apPacket = ProtocolPacket.ofRaw(data, "", pkgId++, fileFlag);
        channel.writeAndFlush(apPacket);
    }

    /**
     * No timeout is applied here: the JSON text is written as one data packet and the write result
     * is not awaited.
     */
    private void sendProtoBeanWithTimeout(JSONObject map) {
        if (channel == null) {
            RtcLog.logger.info("send fail cause channel null");
            return;
        }
        String protoJson = map.toString();//json转字符串
        ProtocolPacket apPacket = ProtocolPacket.ofDataPacket(protoJson, null);
        channel.writeAndFlush(apPacket);


        RtcLog.logger.debug("p2p-udp Ap-->".concat(protoJson));
    }

    /**
     * 以字符串方式发送 JSON 命令到设备
     *
     * @param json JSON 字符串（用户调用方必须是合法的 JSON）
     */
    public void sendProtoJsonString(String json) {
        if (channel == null) {
            return;
        }

        // 直接将 json 字符串包装成协议包并发送
        ProtocolPacket apPacket = ProtocolPacket.ofDataPacket(json, null);
        channel.writeAndFlush(apPacket);

        // 调试日志
        RtcLog.logger.debug("ApSend-->".concat(json));
    }

    public void reqSdcardDateList(String fileTime) {
        Map<String, Object> map = new HashMap<>();
        // Same request shape as the other SD card calls: a numeric code with fileTime as target,
        // plus call-specific integers.
        map.put("code", 400);
        map.put("target", fileTime);
        sendProtoBeanWithTimeout(new JSONObject(map));
    }

    public void reqFileNameList(String fileTime, int date) {
        Map<String, Object> map = new HashMap<>();
        MapPutMixedUtil.putIntAndString(402, map, "code", "target", fileTime);
        map.put("date", date);
        sendProtoBeanWithTimeout(new JSONObject(map));
    }

    public void reqDeleteMediaFile(String fileTime, int date, int hour, int min) {
        Map<String, Object> map = new HashMap<>();
        MapPutMixedUtil.putIntAndString(412, map, "code", "target", fileTime);
        MapPutUtil.putIntPair(date, map, "date", hour, "hours");
        map.put("minute", min);
        sendProtoBeanWithTimeout(new JSONObject(map));
    }

    public void reqSdcardAlbumInfo(String fileTime) {
        Map<String, Object> map = new HashMap<>();
        map.put("code", 414);
        map.put("target", fileTime);
        sendProtoBeanWithTimeout(new JSONObject(map));
    }

    public void reqSdcardAlbumPictures(String fileTime, int albumPageId) {
        Map<String, Object> map = new HashMap<>();
        MapPutMixedUtil.putIntAndString(416, map, "code", "target", fileTime);
        map.put("albumPageId", albumPageId);
        sendProtoBeanWithTimeout(new JSONObject(map));
    }

    public void reqSdcardStopAlbumShow(String fileTime) {
        Map<String, Object> map = new HashMap<>();
        map.put("code", 418);
        map.put("target", fileTime);
        sendProtoBeanWithTimeout(new JSONObject(map));
    }

    public void reqSdcardDelSinglePicture(String fileTime, int albumPageId, int albumJpegId) {
        Map<String, Object> map = new HashMap<>();
        MapPutMixedUtil.putIntAndString(420, map, "code", "target", fileTime);
        map.put("albumPageId", albumPageId);
        map.put("albumJpegId", albumJpegId);
        sendProtoBeanWithTimeout(new JSONObject(map));
    }

    public void reqSdcardDelPagePictures(String fileTime, int albumPageId) {
        Map<String, Object> map = new HashMap<>();
        MapPutMixedUtil.putIntAndString(422, map, "code", "target", fileTime);
        map.put("albumPageId", albumPageId);
        sendProtoBeanWithTimeout(new JSONObject(map));
    }

    public void reqConnect(String fileTime, String userAccount) {
        //手机系统的时区偏移
        TimeZone timeZone = TimeZone.getDefault();
        // getOffset includes any daylight saving in force now; a UTC+8 zone returns 28800000 ms,
        // giving 28800 s.
        int timeZoneOffset = timeZone.getOffset(System.currentTimeMillis()) / 1000; // 时区差，秒为单位
        //System.currentTimeMillis()本地时间偏移量+偏离系统的时间戳
        long unixTimer = (System.currentTimeMillis() / 1000) + timeZoneOffset;

        Map<String, Object> map = new HashMap<>();
        MapPutMixedUtil.putIntAndString(501, map, "code", "target", fileTime);
        // userAccount is sent under the key token.
        map.put("token", userAccount);
        map.put("unixTimer", unixTimer);

        sendProtoBeanWithTimeout(new JSONObject(map));

    }

    /**
     * Configure SOCKET parameters & processor
     * 配置SOCKET解析处理器
     *
     * @param socketChannel
     */
    @Override
    public void initChannel(SocketChannel socketChannel) {
        ChannelPipeline pipeline = socketChannel.pipeline();
        //获取支持数据 （小端模式下的，最大解码长度，在设置一个头标长度16）
        pipeline.addLast(new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN, 8092, 0, 4, 16, 0, true));
        // Same frame layout as the direct channel: 20-byte header plus payloadLen bytes, at most
        // 8092 bytes per frame.
        pipeline.addLast(new ByteToMessageDecoder() {
            //重写一下解码的方式，这里按照外面自定义的解码格式处理
            @Override
            public void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
                //小端序，自定义解码
                ProtocolPacket apPacket = new ProtocolPacket();
                try {
                    apPacket.payloadLen = in.readIntLE();//内容数据长度
                    apPacket.cmd = in.readShortLE();//命令字
                    apPacket.msgFlag = in.readByte();//消息类型
                    apPacket.dealFlag = in.readByte();//处理状态
                    byte[] fId = new byte[8];
                    in.readBytes(fId);
                    apPacket.forwardId = fId;//转发标识
                    apPacket.pkgId = in.readIntLE();//包顺序
                    byte[] load = new byte[apPacket.payloadLen];
                    in.readBytes(load);
                    apPacket.payload = load;
                    out.add(apPacket);
                } catch (IndexOutOfBoundsException e) {
                    RtcLog.logger.error("tcp protocol decoder: " + e.getMessage());
                    in.clear();
                }

            }
        });
        pipeline.addLast(new MessageToByteEncoder<ProtocolPacket>() {
            @Override
            public void encode(ChannelHandlerContext ctx, ProtocolPacket msg, ByteBuf out) {
                // payloadLen is written as set, not taken from payload.length; the two must agree
                // for the device to frame the stream correctly.
                out.writeIntLE(msg.payloadLen);//内容数据长度
                out.writeShortLE(msg.cmd);//命令字
                out.writeByte(msg.msgFlag);//消息类型
                out.writeByte(msg.dealFlag);//处理状态
                out.writeBytes(msg.forwardId);//转发地址标志符
                out.writeIntLE(msg.pkgId);//包顺序
                out.writeBytes(msg.payload);//数据内容
            }
        });

        //下面这个监听一个发送空闲，这里是的设置是6s发送一个空闲
        pipeline.addLast(P2P_UDP_AP_HEART_BEAT, new IdleStateHandler(0, DEVICE_WRITE_TIMEOUT, 0, TimeUnit.MILLISECONDS));
        // Idle events from the handler added just before reach this handler's userEventTriggered;
        // reader and all-idle times of 0 leave only writer idle active.
        pipeline.addLast(P2P_UDP_AP_PROTOCOL, new ChannelHandler());
    }

    /**
     * Inner class so it can reset pkgId and reach deviceListener; the private constructor means
     * only initChannel creates it, one per socket.
     */
    public class ChannelHandler extends SimpleChannelInboundHandler<ProtocolPacket> {

        private ChannelHandler() {}

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            RtcLog.logger.info("p2p-udp AP通道已激活");

            super.channelActive(ctx);
            pkgId = 0;
            // Throws ClassCastException unless the listener given to the constructor is an
            // ApLiveSession.
            ApLiveSession session = (ApLiveSession) deviceListener;
            session.state = 4;
            // Queues are cleared before the three tasks are submitted so nothing left from an
            // earlier connection is handled by the new tasks.
            session.packetQueue.clear();
            session.decodeQueue.clear();
            session.renderQueue.clear();
            session.executor.submit(session.packetTask);
            session.executor.submit(session.decodeTask);
            session.executor.submit(session.renderTask);
            // Command 115 goes out last, after the tasks that handle incoming packets have been
            // submitted.
            session.apChannel.reqLiveMotion();
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            RtcLog.logger.info("p2p-udp AP通道已关闭");

            super.channelInactive(ctx);
            // After closing, shutdownNow stops the session executor and attempts to interrupt the
            // running packet, decode and render tasks.
            ctx.close();
            ((ApLiveSession) deviceListener).executor.shutdownNow();
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            String simpleName = cause.getClass().getSimpleName();
            String cMsg = cause.getMessage();
            // Only IOExceptions are told apart, by their message text; a null message or any other
            // throwable gets the generic log line.
            if (cause instanceof IOException) {
                if (cMsg != null && cMsg.contains("Connection reset")) {
                    RtcLog.logger.error("AP设备强制断开连接");
                } else if (cMsg != null && cMsg.contains("timeout")) {
                    RtcLog.logger.info("AP连接超时");
                } else {
                    RtcLog.logger.error("AP网络异常 [" + simpleName + "]: " + cMsg);
                }
            } else {
                RtcLog.logger.error("AP通道异常 [" + simpleName + "]: " + cMsg);
            }
            // Every exception ends the connection: the channel is closed, the executor stopped,
            // and the live listener, when set, receives error code 9.
            ctx.close();
            ApLiveSession session = (ApLiveSession) deviceListener;
            session.executor.shutdownNow();
            ISyrerixLiveListener listener = session.liveListener;
            if (listener != null) {
                listener.onError(9);
            }
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (msg instanceof IdleStateEvent) {
                //获取当前写超时或者读超时
                IdleState state = ((IdleStateEvent) msg).state();
                //写超时
                if (IdleState.WRITER_IDLE == state) {
                    // Written through the channel so it runs the whole outbound pipeline,
                    // including the encoder.
                    Channel channel = ctx.channel();
                    ProtocolPacket apPacket = ProtocolPacket.ofLive();
                    channel.writeAndFlush(apPacket);
                } else if (state == IdleState.READER_IDLE) {
                    RtcLog.logger.info("请求AP设备超时");
                }
            } else {
                super.userEventTriggered(ctx, msg);
            }
        }

        @Override
        public void channelRead0(ChannelHandlerContext ctx, ProtocolPacket msg) {
            msg.remoteAddress = (InetSocketAddress) ctx.channel().remoteAddress();
            ApLiveSession session = (ApLiveSession) deviceListener;
            // 统计接收字节数（含20字节包头）
            session.receivedBytes += msg.payloadLen + 20;
            // A 1000-byte payload adds 1020 to the count; the packet itself is only queued on the
            // session, with no further work done on the event loop.
            session.packetQueue.add(msg);
        }
    }
}
