/*
 * Netty TCP client behind the sdcard channel. The constructor binds a Bootstrap to a private NIO
 * event loop group and uses this object as the initializer. Each connection therefore gets a
 * pipeline that frames and decodes little-endian packets with a 20-byte header, encodes outgoing
 * packets the same way, writes a live packet after 10 seconds with no writes, and ends in
 * ChannelHandler. Request methods turn their parameters into a JSON map keyed by an integer code.
 * They write it on the context that ChannelHandler stores on activation, so they do nothing until
 * connect has produced an active channel. Inbound packets are posted to the session's handler, and
 * disconnects and errors are reported through the callback.
 */
package com.syrerix.rtc.net;

import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelOutboundInvoker;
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
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SyrerixSdcardChannel extends ChannelInitializer<SocketChannel> {
    private final static boolean FLAG_LIVE = false;
    private static final String TAG = "Syrerix";
    private static final int TCP_MAX_CONNECT = 5;
    /**
     * Used as CONNECT_TIMEOUT_MILLIS, so a connect attempt fails after 3000 ms with no answer.
     */
    private static final int TCP_NET_CONNECT_TIMEOUT = 3000;
    private static final String P2P_UDP_SD_PROTOCOL = "P2pUdpSdProtocol";
    private static final String P2P_UDP_SD_HEART_BEAT = "P2pUdpSdHeartBeat";
    /**
     * 0x2710 is 10000 ms, the writer-idle time after which a live packet is written.
     */
    private static final int SDCARD_WRITE_TIMEOUT = 0x2710;
    /**
     * Owned by this instance; once close shuts it down, no further connection can be made.
     */
    private final EventLoopGroup eventLoopGroup = new NioEventLoopGroup();
    private final Bootstrap bootstrap;
    final SdcardStateCallback callback;
    /**
     * Set in channelActive and cleared on inactivity or close; while it is null, every send is
     * dropped.
     */
    private ChannelHandlerContext channelHandlerContext;
    int connectCount;
    /**
     * Set once by close and never cleared here. It blocks new connects and suppresses the stop
     * callbacks that the closing itself triggers.
     */
    volatile boolean closed;
    /**
     * Read only when building a stream-start request, together with dualStream, which wins when
     * both are set.
     */
    private volatile boolean singleLane;
    private volatile boolean dualStream;
    /**
     * Set by the owner; channelActive abandons a connection whose value no longer matches the
     * session's sdcardGeneration.
     */
    private volatile int generation;


    /**
     * handler(this) reuses this ChannelInitializer for every connection, which Netty allows
     * because ChannelInitializer is sharable; initChannel builds a fresh pipeline for each
     * channel.
     */
    public SyrerixSdcardChannel(SdcardStateCallback stateCallback) {
        this.callback = stateCallback;
        this.bootstrap = new Bootstrap();
        this.bootstrap.group(this.eventLoopGroup)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, TCP_NET_CONNECT_TIMEOUT)
                .handler(this);
    }

    /**
     * Drops the request with only a log line when there is no context or when the map has no
     * "code" entry; a non-Integer code makes the cast throw. The map is sent as a JSON data
     * packet. The write is queued and not awaited, so the log records the attempt, not delivery.
     */
    private void sendProtoBeanWithTimeout(Map<String, Object> map) {
        ChannelHandlerContext ctx = this.channelHandlerContext;
        if (ctx == null) {
            SyrerixLog.logger.logDebug("send fail cause channel null");
            return;
        }
        Integer code = (Integer) map.get("code");
        if (code == null) {
            Log.w("Syrerix", "回放的code为null");
            return;
        }
        String jsonStr = new JSONObject((Map) map).toString();
        ProtocolPacket packet = ProtocolPacket.ofDataPacket(jsonStr, (String) null);
        ctx.writeAndFlush(packet);
        Locale.getDefault();
        SyrerixLog.logger.logInfo("p2p-udp-->" + jsonStr);
    }

    /**
     * closed is set before the context is closed, so the channelInactive that follows skips
     * onPlaybackStopped. Shutting down the group makes the instance single-use.
     */
    public void close() {
        this.closed = true;
        ChannelOutboundInvoker ctx = this.channelHandlerContext;
        if (ctx != null) {
            ctx.close();
            this.channelHandlerContext = null;
        }
        this.eventLoopGroup.shutdownGracefully();
    }

    /**
     * Runs asynchronously, and the outcome goes to an SdcardReconnectListener that is given the
     * same address and port.
     */
    public void connect(String address, int port) {
        if (this.closed) {
            return;
        }
        this.bootstrap.connect(address, port).addListener(new SdcardReconnectListener(this, address, port));
    }

    public int getGeneration() {
        return this.generation;
    }

    public boolean isActive() {
        ChannelHandlerContext ctx = this.channelHandlerContext;
        if (ctx == null) {
            return false;
        }
        return ctx.channel().isActive();
    }

    public void reqAviFileInfo(String forwardId, String devId, int date, int hours, int minute) {
        reqAviFileInfo(forwardId, devId, date, hours, minute, null);
    }

    /**
     * A send happens only if the helper stored an Integer under "code"; ch is added only when it
     * is non-null, and the shorter overload omits it.
     */
    public void reqAviFileInfo(String forwardId, String devId, int date, int hours, int minute, Integer ch) {
        HashMap<String, Object> map = new HashMap<>();
        MapPutMixedUtil.putIntAndString(404, map, "code", "forwardId", forwardId);
        map.put("devId", devId);
        map.put("date", date);
        MapPutUtil.putIntPair(hours, map, "hours", minute, "minute");
        if (ch != null) {
            map.put("ch", ch);
        }
        sendProtoBeanWithTimeout(map);
    }

    public void reqAviFileStreamStart(String forwardId, String devId, int date, int hours, int minute, Integer udpPlayback, Integer udpPlaybackSeq) {
        reqAviFileStreamStart(forwardId, devId, date, hours, minute, udpPlayback, udpPlaybackSeq, null);
    }

    /**
     * Optional fields are added only when non-null, and the sequence goes out under the key
     * "udpPlayBackSeq". If dualStream is true, dual=1 is added and single is left out even when
     * singleLane is set. If only singleLane is set, single=1 is added, and if neither is set, no
     * mode key is added.
     */
    public void reqAviFileStreamStart(String forwardId, String devId, int date, int hours, int minute, Integer udpPlayback, Integer udpPlaybackSeq, Integer ch) {
        HashMap<String, Object> map = new HashMap<>();
        MapPutMixedUtil.putIntAndString(406, map, "code", "forwardId", forwardId);
        map.put("devId", devId);
        map.put("date", date);
        MapPutUtil.putIntPair(hours, map, "hours", minute, "minute");
        if (ch != null) {
            map.put("ch", ch);
        }
        if (udpPlayback != null) {
            map.put("udpPlayback", udpPlayback);
        }
        if (udpPlaybackSeq != null) {
            map.put("udpPlayBackSeq", udpPlaybackSeq);
        }
        if (dualStream) {
            map.put("dual", 1);
        }
        if (singleLane && !dualStream) {
            map.put("single", 1);
        }
        sendProtoBeanWithTimeout(map);
    }

    public void reqAviFileStreamStop(String forwardId, String devId) {
        reqAviFileStreamStop(forwardId, devId, null, null);
    }

    /**
     * ch and the sequence are optional, as in the start request, and use the same "udpPlayBackSeq"
     * key.
     */
    public void reqAviFileStreamStop(String forwardId, String devId, Integer ch, Integer udpPlaybackSeq) {
        HashMap<String, Object> map = new HashMap<>();
        MapPutMixedUtil.putIntAndString(408, map, "code", "forwardId", forwardId);
        map.put("devId", devId);
        if (ch != null) {
            map.put("ch", ch);
        }
        if (udpPlaybackSeq != null) {
            map.put("udpPlayBackSeq", udpPlaybackSeq);
        }
        sendProtoBeanWithTimeout(map);
    }

    public void reqDeleteMediaFile(String forwardId, String devId, int date, int hours, int minute) {
        HashMap<String, Object> map = new HashMap<>();
        MapPutMixedUtil.putIntAndString(412, map, "code", "forwardId", forwardId);
        map.put("devId", devId);
        map.put("date", date);
        MapPutUtil.putIntPair(hours, map, "hours", minute, "minute");
        sendProtoBeanWithTimeout(map);
    }

    /**
     * devId is sent as the forwardId value, as in reqRegister and reqSdcardDateList.
     */
    public void reqFileNameList(String devId, int date) {
        HashMap<String, Object> map = new HashMap<>();
        MapPutMixedUtil.putIntAndString(402, map, "code", "forwardId", devId);
        map.put("date", date);
        sendProtoBeanWithTimeout(map);
    }

    public void reqRegister(String devId) {
        HashMap<String, Object> map = new HashMap<>();
        MapPutMixedUtil.putIntAndString(110, map, "code", "forwardId", devId);
        sendProtoBeanWithTimeout(map);
    }

    public void reqSdcardDateList(String devId) {
        HashMap<String, Object> map = new HashMap<>();
        MapPutMixedUtil.putIntAndString(400, map, "code", "forwardId", devId);
        sendProtoBeanWithTimeout(map);
    }

    /**
     * Writes a heartbeat packet and silently does nothing when unconnected; unlike the other
     * senders, it logs nothing.
     */
    public void rspPong() {
        ChannelHandlerContext ctx = this.channelHandlerContext;
        if (ctx == null) {
            return;
        }
        ProtocolPacket packet = ProtocolPacket.ofHeartbeat();
        ctx.writeAndFlush(packet);
    }

    /**
     * Sends caller-built JSON unchanged, without the code check that sendProtoBeanWithTimeout
     * makes.
     */
    public void sendProtoJsonString(String jsonStr) {
        ChannelHandlerContext ctx = this.channelHandlerContext;
        if (ctx == null) {
            SyrerixLog.logger.logDebug("send fail cause channel null");
            return;
        }
        ProtocolPacket packet = ProtocolPacket.ofDataPacket(jsonStr, (String) null);
        ctx.writeAndFlush(packet);
        Locale.getDefault();
        SyrerixLog.logger.logInfo("p2p-udp-->" + jsonStr);
    }

    public void setGeneration(int generation) {
        this.generation = generation;
    }

    /**
     * Takes effect at the next reqAviFileStreamStart; requests already sent are not affected.
     */
    public void setPlaybackDualStream(boolean dualStream) {
        this.dualStream = dualStream;
    }

    public void setPlaybackSingleLane(boolean singleLane) {
        this.singleLane = singleLane;
    }

    /**
     * Runs once per new connection, so each channel gets its own decoder instances. This is needed
     * because ByteToMessageDecoder keeps buffered state per channel.
     */
    public void initChannel(SocketChannel channel) {
        ChannelPipeline pipeline = channel.pipeline();
        // The first 4 bytes are a little-endian length that counts only the payload. Adding 16
        // covers the rest of the header, so a frame is payload plus 20 bytes; a length of 100, for
        // example, means a 120-byte frame. A frame over 8092 bytes, meaning a payload above 8072,
        // fails fast with TooLongFrameException, which reaches exceptionCaught.
        pipeline.addLast(new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN, 8092, 0, 4, 16, 0, true));
        pipeline.addLast(new ByteToMessageDecoder() {
            public void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
                ProtocolPacket pbp = new ProtocolPacket();
                try {
                    pbp.payloadLen = in.readIntLE();
                    pbp.cmd = in.readShortLE();
                    pbp.msgFlag = in.readByte();
                    pbp.dealFlag = in.readByte();
                    byte[] forwardId = new byte[8];
                    in.readBytes(forwardId);
                    pbp.forwardId = forwardId;
                    pbp.pkgId = in.readIntLE();
                    byte[] payload = new byte[pbp.payloadLen];
                    in.readBytes(payload);
                    pbp.payload = payload;
                    out.add(pbp);
                } catch (IndexOutOfBoundsException e) {
                    SyrerixLog.logger.logError("tcp protocol decoder: " + e.getMessage());
                    in.clear();
                }
            }
        });
        pipeline.addLast(new MessageToByteEncoder<ProtocolPacket>() {
            public void encode(ChannelHandlerContext channelHandlerContext, ProtocolPacket bean, ByteBuf buf) {
                // payloadLen is written as stored, not taken from payload.length, and forwardId is
                // written as given. The peer frames on that length and expects an 8-byte id, so a
                // mismatch in either one shifts every later field.
                buf.writeIntLE(bean.payloadLen);
                buf.writeShortLE(bean.cmd);
                buf.writeByte(bean.msgFlag);
                buf.writeByte(bean.dealFlag);
                buf.writeBytes(bean.forwardId);
                buf.writeIntLE(bean.pkgId);
                buf.writeBytes(bean.payload);
            }
        });
        // Reader and all-idle times are 0, so only WRITER_IDLE events fire, after 10000 ms with no
        // write.
        pipeline.addLast(P2P_UDP_SD_HEART_BEAT, new IdleStateHandler(0, SDCARD_WRITE_TIMEOUT, 0, TimeUnit.MILLISECONDS));
        pipeline.addLast(P2P_UDP_SD_PROTOCOL, new ChannelHandler());
    }

    public class ChannelHandler extends SimpleChannelInboundHandler<ProtocolPacket> {
        private ChannelHandler() {
        }

        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            // A connect that completes after close is dropped at once.
            if (SyrerixSdcardChannel.this.closed) {
                ctx.close();
                return;
            }
            SyrerixLog.logger.logDebug("sdcard channel active");
            super.channelActive(ctx);
            SyrerixSdcardChannel.this.channelHandlerContext = ctx;
            SdcardStateCallback cb = SyrerixSdcardChannel.this.callback;
            SyrerixSdcardChannel.this.channelHandlerContext.channel().remoteAddress();
            SyrerixSdcardChannel.this.channelHandlerContext.channel().localAddress();
            // The callback must be a PlaybackStopListener, or this cast throws; its session and
            // sessionId tie this connection to one generation.
            PlaybackStopListener listener = (PlaybackStopListener) cb;
            P2pSession session = listener.session;
            int generation = listener.sessionId;
            SyrerixSdcardChannel currentChannel;
            synchronized (session.stateLock) {
                currentChannel = session.sdcardChannel;
                // Checks for a stale connection. If the listener's generation (say 3) differs from
                // the session's current one (say 4), or the session holds no channel or a channel
                // stamped differently, activation stops here and sdcardConnecting is left as it
                // is.
                if (generation != session.sdcardGeneration
                        || currentChannel == null
                        || currentChannel.getGeneration() != generation) {
                    return;
                }
                session.sdcardConnecting = false;
            }
            // Called outside stateLock, so session state may change in the meantime and is checked
            // again before registering.
            session.ensureSdcardThread();
            String deviceUid;
            synchronized (session.stateLock) {
                if (generation != session.sdcardGeneration || session.sdcardChannel != currentChannel) {
                    return;
                }
                // sdcardReady is reset and deviceUid is copied under the lock; the register
                // request is sent after the lock is released, and only for a non-empty uid.
                session.sdcardReady = false;
                deviceUid = session.deviceUid;
            }
            if (!TextUtils.isEmpty(deviceUid)) {
                currentChannel.reqRegister(deviceUid);
            }
        }

        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            SyrerixLog.logger.logDebug("sdcard channel inactive");
            super.channelInactive(ctx);
            // Clearing the context makes later sends do nothing; the stop callback receives 0
            // unless close() has run.
            ctx.close();
            SyrerixSdcardChannel.this.channelHandlerContext = null;
            if (!SyrerixSdcardChannel.this.closed && SyrerixSdcardChannel.this.callback != null) {
                ((PlaybackStopListener) SyrerixSdcardChannel.this.callback).onPlaybackStopped(0);
            }
        }

        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {

            SyrerixLog.logger.logError("捕捉到回看通道异常:" + cause.getLocalizedMessage());
            if (SyrerixSdcardChannel.this.closed) {
                return;
            }
            // Closing here also leads to channelInactive, which reports 0 unless close() has run
            // by then, so one failure can report 1 followed by 0.
            ctx.close();
            if (SyrerixSdcardChannel.this.callback != null) {
                SdcardStateCallback cb = SyrerixSdcardChannel.this.callback;
                cause.getLocalizedMessage();
                ((PlaybackStopListener) cb).onPlaybackStopped(1);
            }
        }

        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof IdleStateEvent) {
                IdleState state = ((IdleStateEvent) evt).state();
                if (IdleState.WRITER_IDLE == state) {
                    // On writer idle, a live packet is sent to keep the link in use. READER_IDLE
                    // cannot come from this pipeline's IdleStateHandler, because its reader time
                    // is 0.
                    ctx.writeAndFlush(ProtocolPacket.ofLive());
                } else if (state == IdleState.READER_IDLE) {
                    throw new Exception("reader_idle exception");
                }
            } else {
                super.userEventTriggered(ctx, evt);
            }
        }

        public void channelRead0(ChannelHandlerContext ctx, ProtocolPacket packet) {
            packet.remoteAddress = (InetSocketAddress) ctx.channel().remoteAddress();
            if (SyrerixSdcardChannel.this.callback != null) {
                SdcardStateCallback cb = SyrerixSdcardChannel.this.callback;
                PlaybackStopListener listener = (PlaybackStopListener) cb;
                P2pSession session = listener.session;
                int generation = listener.sessionId;
                // Packets from a connection of an older generation, or packets arriving before the
                // session has a handler, are dropped.
                if (generation != session.sdcardGeneration) {
                    return;
                }
                if (session.sdcardHandler == null) {
                    return;
                }
                // Posted with what=0 and the packet as obj, so processing runs on the handler's
                // thread rather than on the Netty event loop.
                Message msg = Message.obtain();
                msg.what = 0;
                msg.obj = packet;
                session.sdcardHandler.sendMessage(msg);
            }
        }
    }
}
