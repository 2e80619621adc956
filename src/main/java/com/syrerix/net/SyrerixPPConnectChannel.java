/*
 * Opens one framed TCP channel to a device by trying a direct connection first; the caller then
 * picks the next route, and pass-through itself falls back to a relay server after repeated
 * failures. Outgoing requests are JSON objects carrying a numeric "code", wrapped in
 * SyrerixPPProtocol frames and written to whichever channel came up. At most one request at a time
 * is guarded by a reply timeout on a shared Timer, and any incoming frame clears it. All three
 * bootstraps share this initializer and one Netty handler, which reports channel lifecycle, data
 * and errors to IPPConnectChannel.
 */
package com.syrerix.net;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.SyrerixLog;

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
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.SocketAddress;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class SyrerixPPConnectChannel extends ChannelInitializer<SocketChannel> {
    private static final String TAG = "Syrerix";
    /**
     * Set by a successful connect and again by channelActive; every send path checks it for null
     * and drops the message with a log line instead of throwing.
     */
    private Channel channel;

    private final EventLoopGroup eventLoopGroup;
    private final IPPConnectChannel callback;

    /**
     * Created when a channel becomes active and discarded when it closes; guarded by timerLock
     * together with timerTask.
     */
    private Timer timer;
    /**
     * The one pending request timeout, or null; setReqTimeout only arms a new one when this is
     * null, so overlapping requests share the first request's timer.
     */
    private ReqTimerTask timerTask;
    private final Object timerLock = new Object();

    private String devNatIp;
    private int localPort;
    private int devNatPort;
    private String devPubIp;
    private int devPubPort;

    private final Bootstrap dtBootstrap;

    private final Bootstrap ptBootstrap;
    private int passThroughCount;

    private final Bootstrap fwBootstrap;
    private String serverIp;
    private int serverPort;
    private String connectId;
    private String verifyCode;

    /**
     * 1 means direct, 2 pass-through, 3 server forward. It stays 0 until a connect is attempted,
     * is set to the attempted route before each connect, and is passed as flag to
     * onPPConnectChannelOpened.
     */
    private int mode;


    /**
     * Builds three bootstraps that differ only in connect timeout: 100 ms for the direct and
     * pass-through routes and 6000 ms for the server route. They all use this object as handler,
     * so each new channel gets its own pipeline from initChannel.
     */
    public SyrerixPPConnectChannel(EventLoopGroup group, IPPConnectChannel callback) {
        eventLoopGroup = group;
        this.callback = callback;


        // 配置NIO客户端
        Bootstrap b = new Bootstrap();
        dtBootstrap = b.group(eventLoopGroup)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, TCP_NET_NAT_CONNECT_TIMEOUT)
                .option(ChannelOption.SO_REUSEADDR, true)
                .option(ChannelOption.SO_RCVBUF, 65535)
                .handler(this);

        Bootstrap b1 = new Bootstrap();
        ptBootstrap = b1.group(eventLoopGroup)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, TCP_NET_NAT_CONNECT_TIMEOUT)
                .option(ChannelOption.SO_REUSEADDR, true)
                .option(ChannelOption.SO_RCVBUF, 65535)
                .handler(this);

        Bootstrap b2 = new Bootstrap();
        fwBootstrap = b2.group(eventLoopGroup)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, TCP_NET_SRV_CONNECT_TIMEOUT)
                .option(ChannelOption.SO_REUSEADDR, true)
                .option(ChannelOption.SO_RCVBUF, 65535)
                .handler(this);
    }

    @Override
    protected void initChannel(SocketChannel channel) throws Exception {
        // Handler order matters: frames are split first, then decoded into SyrerixPPProtocol,
        // while outbound objects pass back through the encoder; the idle handler and protocol
        // handler sit last.
        ChannelPipeline pipeline = channel.pipeline();
        // 4-byte little-endian length field, followed by 16 more header bytes (cmd, dataId, reserved)
        pipeline.addLast(new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN, 65535, 0, 4, 16, 0, true));
        pipeline.addLast(new ByteToMessageDecoder() {
            @Override
            protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
                // Runs only on a complete frame, so the reads below match the 20-byte header
                // exactly: length, cmd, dataId, then 8 reserved bytes, followed by dataLen data
                // bytes.
                SyrerixPPProtocol decode = new SyrerixPPProtocol();
                try {
                    decode.setDataLen(in.readIntLE());
                    decode.setCmd(in.readIntLE());
                    decode.setDataId(in.readIntLE());
                    byte[] reserved = new byte[8];
                    in.readBytes(reserved);
                    decode.setReserved(reserved);
                    byte[] data = new byte[decode.getDataLen()];
                    in.readBytes(data);
                    decode.setData(data);
                    out.add(decode);
                } catch (IndexOutOfBoundsException e) {
                    SyrerixLog.e(TAG, "PPP decoder: " + e.getMessage());
                    in.clear();
                }
            }
        });
        pipeline.addLast(new MessageToByteEncoder<SyrerixPPProtocol>() {
            @Override
            protected void encode(ChannelHandlerContext ctx, SyrerixPPProtocol protocol, ByteBuf out) throws Exception {
                // Writes dataLen as stored rather than data.length, so the header is only
                // consistent if dataLen matches the data and reserved holds exactly 8 bytes, which
                // is what the decoder above expects.
                out.writeIntLE(protocol.getDataLen());
                out.writeIntLE(protocol.getCmd());
                out.writeIntLE(protocol.getDataId());
                out.writeBytes(protocol.getReserved());
                if (protocol.getData() != null && protocol.getData().length != 0)
                    out.writeBytes(protocol.getData());
            }
        });
        // With writer idle at 10 s and reader and all-idle disabled (0), this handler only raises
        // WRITER_IDLE, which ChannelHandler answers with a ping.
        pipeline.addLast(P2P_TCP_HEART_BEAT, new IdleStateHandler(0,
                P2P_WRITE_TIMEOUT, 0, TimeUnit.MILLISECONDS));
        pipeline.addLast(P2P_TCP_PROTOCOL, new ChannelHandler());
    }

    /**
     * Blocks the calling thread until the connect attempt finishes; awaiting inside a Netty event
     * loop thread would throw, so this must be called from another thread. On failure it only
     * reports onPPDirectOpenFail and leaves the next route to the callback.
     */
    public void directly() {
        SyrerixLog.d(TAG, "直连:" + devNatIp + ":" + devNatPort + " localPort:" + localPort);
        this.mode = 1;
        ChannelFuture f = dtBootstrap.connect(devNatIp, devNatPort);

        f.awaitUninterruptibly();
        if (f.isCancelled()) {
            SyrerixLog.d(TAG, "Connection attempt cancelled by user");
        } else if (!f.isSuccess()) {
            SyrerixLog.w(TAG, f.cause().getLocalizedMessage());
            if (null != callback) {
                callback.onPPDirectOpenFail();
            }
        } else {
            SyrerixLog.d(TAG, "Connection established successfully");
            this.mode = 1;
            this.channel = f.channel();
        }
    }

    /**
     * Binds the fixed localPort before connecting to devPubIp:devPubPort; SO_REUSEADDR lets the
     * same port be bound again on each retry. A localPort of 0 picks an ephemeral port.
     */
    public void passThrough() {
        SyrerixLog.d(TAG, "穿透:" + devPubIp + ":" + devPubPort + " localPort:" + localPort);
        ptBootstrap.localAddress(localPort);
        this.mode = 2;
        ChannelFuture f = ptBootstrap.connect(devPubIp, devPubPort);

        f.awaitUninterruptibly();
        if (f.isCancelled()) {
            SyrerixLog.d(TAG, "Connection attempt cancelled by user");
        } else if (!f.isSuccess()) {
            SyrerixLog.w(TAG, f.cause().getLocalizedMessage());

            // Each failure increments the counter before comparing, so attempts 1 to 19 recurse
            // and the 20th failure resets the count and switches to forward(). With a 100 ms
            // connect timeout this is about 2 s of retries, at most 20 nested calls deep.
            if (PASS_THROUGH_RETRY_COUNT == ++passThroughCount) {
                SyrerixLog.w(TAG, "穿透重试次数已达到最大");
                passThroughCount = 0;
                forward();
            } else {
                passThrough();
            }
        } else {
            SyrerixLog.d(TAG, "Connection established successfully");
            this.mode = 2;
            this.passThroughCount = 0;
            this.channel = f.channel();
        }
    }

    /**
     * Last route: connects to the relay server from an ephemeral port (localAddress(0) undoes any
     * port set elsewhere) with a 6 s connect timeout; failure is reported through
     * onPPForwardOpenFail.
     */
    public void forward() {
        SyrerixLog.d(TAG, "转发:" + serverIp + ":" + serverPort + " connectId:" + connectId);
        fwBootstrap.localAddress(0);
        this.mode = 3;
        ChannelFuture f = fwBootstrap.connect(serverIp, serverPort);

        f.awaitUninterruptibly();
        if (f.isCancelled()) {
            SyrerixLog.d(TAG, "转发通道连接被用户取消了");
        } else if (!f.isSuccess()) {
            SyrerixLog.w(TAG, f.cause().getLocalizedMessage());
            if (null != callback) {
                callback.onPPForwardOpenFail();
            }
        } else {
            SyrerixLog.d(TAG, "Connection established successfully");
            this.mode = 3;
            this.channel = f.channel();
        }
    }

    /**
     * Messages lacking an integer "code" are dropped, because the code is what identifies the
     * request in a timeout report. A timeout of 0 or less sends without arming one.
     */
    private void sendProtoBeanWithTimeout(JSONObject object, long timeout) {
        if (channel == null) {
            SyrerixLog.w(TAG, "send fail cause channel null " + object.toString());
            return;
        }

        Integer code = object.getInteger("code");
        if (code == null) {
            Log.w(TAG, "p2p-tcp连接通道的code为null");
            return;
        }

        String content = JSONObject.toJSONString(object);
        SyrerixPPProtocol temp = SyrerixPPProtocol.NewProtoObj(content);

        if (0L < timeout) {
            // Armed before the write, so a reply that arrives very quickly still finds a task to
            // cancel.
            setReqTimeout(code, timeout);
        }
        channel.writeAndFlush(temp);
        SyrerixLog.d(TAG, String.format(Locale.getDefault(), "p2p-tcp-->%s", content));
    }

    public boolean isActive() {
        if (channel == null) return false;
        return channel.isActive();
    }

    /**
     * Methods are called from the Netty event loop (lifecycle, data, errors), from the thread
     * running a connect attempt (open failures) and from the Timer thread (request timeouts), so
     * implementations must not assume a single thread.
     */
    public interface IPPConnectChannel {
        void onPPConnectChannelOpened(SocketAddress remote, SocketAddress local, int flag);

        void onPPConnectChannelClosed();

        void onPPConnectChannelReqTimeout(int code);

        void onPPConnectChannelData(SyrerixPPProtocol protocol);

        void onPPConnectChannelError(String msg);

        void onPPDirectOpenFail();

        void onPPNatOpenFail();

        void onPPForwardOpenFail();
    }

    /**
     * Stores the targets for all three routes and then starts only the direct attempt, blocking
     * the caller while it runs; the synchronized modifier serialises it with close().
     */
    public synchronized void connect(String devIp, int devPort, String pubHost, int pubPort,
                                     String serverIp, int serverPort, int localPort,
                                     String connectId, String verifyCode) {
        this.devNatIp = devIp;
        this.devNatPort = devPort;
        this.devPubIp = pubHost;
        this.devPubPort = pubPort;
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.localPort = localPort;
        this.connectId = connectId;
        this.verifyCode = verifyCode;

        directly();
    }

    /**
     * Closing fires channelInactive, which discards the timer and reports
     * onPPConnectChannelClosed; the field keeps the closed channel, so isActive() then returns
     * false.
     */
    public synchronized void close() {
        if (channel == null)
            return;

        channel.close();
    }

    /**
     * Code 20 carries connectId and verifyCode as stored by connect(), so connect() has to have
     * run first.
     */
    public void reqConnect() {
        JSONObject object = new JSONObject();
        object.put("code", 20);
        object.put("connectId", connectId);
        object.put("verification", verifyCode);
        sendProtoBeanWithTimeout(object, P2P_READ_TIMEOUT);
    }

    public void reqDeviceBaseInfo() {
        JSONObject object = new JSONObject();
        object.put("code", 214);
        sendProtoBeanWithTimeout(object, P2P_READ_TIMEOUT);
    }

    public void reqAvMediaStream(int avSwitch) {
        JSONObject object = new JSONObject();
        object.put("code", 213);
        object.put("avSwitch", avSwitch);
        sendProtoBeanWithTimeout(object, P2P_READ_TIMEOUT);
    }

    public void reqSpeedGrade(int speedGrade) {
        JSONObject object = new JSONObject();
        object.put("code", 201);
        object.put("speedGrade", speedGrade);
        sendProtoBeanWithTimeout(object, P2P_READ_TIMEOUT);
    }

    public void reqIrLed(int irLed) {
        JSONObject object = new JSONObject();
        object.put("code", 202);
        object.put("IrLed", irLed);
        sendProtoBeanWithTimeout(object, P2P_READ_TIMEOUT);
    }

    public void reqSdcardRecordMode(int sdMoveMode) {
        JSONObject object = new JSONObject();
        object.put("code", 203);
        object.put("sdMoveMode", sdMoveMode);
        sendProtoBeanWithTimeout(object, P2P_READ_TIMEOUT);
    }

    public void reqSetWifi(String wifiName) {
        JSONObject object = new JSONObject();
        object.put("code", 204);
        object.put("wifiName", wifiName);
        sendProtoBeanWithTimeout(object, P2P_READ_TIMEOUT);
    }

    public void reqSdcardMoveAlert(int moveAlert) {
        JSONObject object = new JSONObject();
        object.put("code", 205);
        object.put("moveAlert", moveAlert);
        sendProtoBeanWithTimeout(object, P2P_READ_TIMEOUT);
    }

    public void reqSdcardMoveAlertGrade(int moveGrade) {
        JSONObject object = new JSONObject();
        object.put("code", 206);
        object.put("moveGrade", moveGrade);
        sendProtoBeanWithTimeout(object, P2P_READ_TIMEOUT);
    }

    public void reqSdcardFormat() {
        JSONObject object = new JSONObject();
        object.put("code", 207);
        sendProtoBeanWithTimeout(object, P2P_READ_TIMEOUT);
    }

    public void reqApMode() {
        JSONObject object = new JSONObject();
        object.put("code", 208);
        sendProtoBeanWithTimeout(object, P2P_READ_TIMEOUT);
    }

    public void reqInstLed(int instLed) {
        JSONObject object = new JSONObject();
        object.put("code", 210);
        object.put("instLed", instLed);
        sendProtoBeanWithTimeout(object, P2P_READ_TIMEOUT);
    }

    public void reqScanWifi() {
        JSONObject object = new JSONObject();
        object.put("code", 211);
        sendProtoBeanWithTimeout(object, P2P_READ_TIMEOUT);
    }

    public void reqMotorState(int motorState) {
        JSONObject object = new JSONObject();
        object.put("code", 212);
        object.put("motorState", motorState);
        sendProtoBeanWithTimeout(object, P2P_READ_TIMEOUT);
    }

    public void reqVideoFlip(int mirrorFlip) {
        JSONObject object = new JSONObject();
        object.put("code", 216);
        object.put("mirrorFlip", mirrorFlip);
        sendProtoBeanWithTimeout(object, P2P_READ_TIMEOUT);
    }

    public void reqMediaInfo() {
        JSONObject object = new JSONObject();
        object.put("code", 217);
        sendProtoBeanWithTimeout(object, P2P_READ_TIMEOUT);
    }

    public void reqSdcardStatus() {
        JSONObject object = new JSONObject();
        object.put("code", 218);
        sendProtoBeanWithTimeout(object, P2P_READ_TIMEOUT);
    }

    /**
     * Passes 0, so no reply timeout is armed and no onPPConnectChannelReqTimeout is reported for
     * this request.
     */
    public void reqReboot() {
        JSONObject object = new JSONObject();
        object.put("code", 299);
        sendProtoBeanWithTimeout(object, 0);
    }

    public void reqPlaybackDateList() {
        JSONObject object = new JSONObject();
        object.put("code", 420);
        sendProtoBeanWithTimeout(object, P2P_READ_TIMEOUT);
    }

    /**
     * Sends the date value as given under "date" without any formatting.
     */
    public void reqPlaybackXml(int date) {
        JSONObject object = new JSONObject();
        object.put("code", 422);
        object.put("date", date);
        sendProtoBeanWithTimeout(object, P2P_READ_TIMEOUT);
    }

    /**
     * Playback requests from here on identify a recording by day, hour and minute under the keys
     * "d", "h" and "m".
     */
    public void reqMediaFileInfo(int day, int hour, int min) {
        JSONObject object = new JSONObject();
        object.put("code", 424);
        object.put("d", day);
        object.put("h", hour);
        object.put("m", min);
        sendProtoBeanWithTimeout(object, P2P_READ_TIMEOUT);
    }

    public void reqMediaStreamStart(int day, int hour, int min) {
        JSONObject object = new JSONObject();
        object.put("code", 426);
        object.put("d", day);
        object.put("h", hour);
        object.put("m", min);
        sendProtoBeanWithTimeout(object, P2P_READ_TIMEOUT);
    }

    public void reqMediaStreamStop(int day, int hour, int min) {
        JSONObject object = new JSONObject();
        object.put("code", 428);
        object.put("d", day);
        object.put("h", hour);
        object.put("m", min);
        sendProtoBeanWithTimeout(object, P2P_READ_TIMEOUT);
    }

    /**
     * Adds the playTime position to the "d"/"h"/"m" recording keys under code 430.
     */
    public void reqMediaStreamOffset(int day, int hour, int min, int playTime) {
        JSONObject object = new JSONObject();
        object.put("code", 430);
        object.put("d", day);
        object.put("h", hour);
        object.put("m", min);
        object.put("playTime", playTime);
        sendProtoBeanWithTimeout(object, P2P_READ_TIMEOUT);
    }

    public void reqMediaStreamPauseStatus(int day, int hour, int min, int playbackState) {
        JSONObject object = new JSONObject();
        object.put("code", 432);
        object.put("d", day);
        object.put("h", hour);
        object.put("m", min);
        object.put("playbackState", playbackState);
        sendProtoBeanWithTimeout(object, P2P_READ_TIMEOUT);
    }

    /**
     * The rate is sent under the key "av_playMult" with code 434.
     */
    public void reqMediaStreamPlayMultiple(int day, int hour, int min, int playMult) {
        JSONObject object = new JSONObject();
        object.put("code", 434);
        object.put("d", day);
        object.put("h", hour);
        object.put("m", min);
        object.put("av_playMult", playMult);
        sendProtoBeanWithTimeout(object, P2P_READ_TIMEOUT);
    }

    /**
     * Wraps the whole data array in a frame from NewPcmProtoObj and arms no reply timeout.
     */
    public void sendRecordData(byte[] data, int length) {
        if (channel == null) {
            SyrerixLog.w(TAG, "send fail cause channel null");
            return;
        }

        channel.writeAndFlush(SyrerixPPProtocol.NewPcmProtoObj(data));
    }

    /**
     * Writes the same frame the idle handler sends as a heartbeat.
     */
    public void rspPong() {
        if (channel == null) {
            SyrerixLog.w(TAG, "send fail cause channel null");
            return;
        }

        channel.writeAndFlush(SyrerixPPProtocol.NewPingProtoObj());
    }

    /**
     * Creates the timer only if none exists, so repeated activations reuse it.
     */
    private void newTimer() {
        synchronized (timerLock) {
            if (null != timer) return;
            timer = new Timer();
        }
    }

    /**
     * A cancelled Timer cannot schedule again, so the field is cleared to let newTimer build a
     * fresh one on the next activation.
     */
    private void deleteTimer() {
        synchronized (timerLock) {
            cancelReqTimeout();
            if (null == timer) return;
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * When no timer exists yet, the task is stored but not scheduled; it stays recorded until
     * cancelReqTimeout clears it.
     */
    private void setReqTimeout(int code, long timeout) {
        synchronized (timerLock) {
            if (null != timerTask) {
                return;
            }

            timerTask = new ReqTimerTask();
            timerTask.code = code;
            if (null != timer) {
                timer.schedule(timerTask, timeout);
            }
        }
    }

    private void cancelReqTimeout() {
        synchronized (timerLock) {
            if (null == timerTask) return;
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Runs on the Timer thread. The identity check drops a task that was cancelled or replaced
     * between firing and taking the lock, and the callback runs after the lock is released so user
     * code never holds timerLock.
     */
    private class ReqTimerTask extends TimerTask {
        private int code;

        @Override
        public void run() {
            synchronized (timerLock) {
                if (timerTask != this) return;
                timerTask = null;
            }
            SyrerixLog.w(TAG, "p2p-tcp请求超时 code:" + code);
            callback.onPPConnectChannelReqTimeout(code);
        }
    }

    private static final String P2P_TCP_PROTOCOL = "P2pTcpProtocol";

    /**
     * Shared protocol handler for whichever route connected; it owns the timer lifecycle and
     * forwards every event to the callback.
     */
    private class ChannelHandler extends SimpleChannelInboundHandler<SyrerixPPProtocol> {
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof IdleStateEvent) {
                IdleStateEvent event = (IdleStateEvent) evt;
                if (IdleState.WRITER_IDLE == event.state()) {
                    // Fires after 10 s without any write, so the peer sees traffic at least that
                    // often on an otherwise idle channel.
                    ctx.writeAndFlush(SyrerixPPProtocol.NewPingProtoObj());
                } else if (event.state() == IdleState.READER_IDLE) {
                    SyrerixLog.w(TAG, "请求p2p-tcp连接通道超时");
                }
            } else {
                super.userEventTriggered(ctx, evt);
            }
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            super.channelActive(ctx);
            Channel tmp = ctx.channel();
            SocketAddress local = tmp.localAddress();
            SocketAddress remote = tmp.remoteAddress();
            SyrerixLog.w(TAG, "连接通道已激活 local:" + local.toString() + " remote:" + remote.toString());
            // Timer and channel are set before the callback so requests issued from
            // onPPConnectChannelOpened can send and arm timeouts; mode tells the callback which
            // route succeeded.
            newTimer();
            channel = tmp;

            callback.onPPConnectChannelOpened(remote, local, mode);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            // Cancels any pending timeout first so a timeout cannot be reported after the close
            // notification.
            deleteTimer();

            super.channelInactive(ctx);
            ctx.close();
            callback.onPPConnectChannelClosed();
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, SyrerixPPProtocol in) {
            // Any incoming frame cancels the pending timeout, whatever its cmd, so a ping from the
            // peer also clears a waiting request.
            cancelReqTimeout();
            callback.onPPConnectChannelData(in);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            SyrerixLog.e(TAG, "连接通道异常:" + cause.getLocalizedMessage());
            // Closing here leads to channelInactive as well, so onPPConnectChannelClosed can
            // follow this error report.
            deleteTimer();
            ctx.close();
            callback.onPPConnectChannelError(cause.getLocalizedMessage());
        }
    }

    /**
     * Milliseconds: 100 for each direct or pass-through attempt, 6000 for the server route.
     */
    private static final int TCP_NET_NAT_CONNECT_TIMEOUT = 100;
    private static final int TCP_NET_SRV_CONNECT_TIMEOUT = 6000;

    private static final String P2P_TCP_HEART_BEAT = "P2pTcpHeartBeat";
    private static final int P2P_WRITE_TIMEOUT = 10000;
    /**
     * Used as the reply timeout for requests, not as a reader idle time.
     */
    private static final int P2P_READ_TIMEOUT = 10000;
    private static final int PASS_THROUGH_DELAY = 100;
    /**
     * Number of failed pass-through attempts before falling back to forward().
     */
    private static final int PASS_THROUGH_RETRY_COUNT = 20;

    private static final boolean FLAG_LIVE = false;
}
