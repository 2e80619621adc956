/*
 * Keeps one Netty TCP connection to a device and turns it into JSON command requests and decoded
 * binary frames. The constructor binds a Bootstrap with this object as the initializer. connect()
 * starts asynchronous attempts and retries on failure. initChannel builds each connection's
 * pipeline: length framing, a decoder and an encoder for SyrerixPPProtocol, a writer-idle
 * heartbeat, and ChannelHandler, which passes open, close and data events to the IP2pTcpApChannel
 * callback. The req methods and sendRecordData write only once the channel field is set.
 * channelActive creates the timer that request timeouts use, and channelInactive releases it.
 */
package com.syrerix.net;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.SyrerixLog;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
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
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * TCP channel to a device in AP mode
 *
 */
public class SyrerixApNewChannel extends ChannelInitializer<SocketChannel> {


    private final static String TAG = "Syrerix";

    private final static boolean FLAG_LIVE = false;

    /* Connection */
    private final Bootstrap bootstrap;
    /**
     * Each instance owns its event loop group, which runs the connect listeners and every pipeline
     * handler, so the callback methods are called on its threads.
     */
    private final EventLoopGroup eventLoopGroup = new NioEventLoopGroup();
    /**
     * Set only by a successful connect and cleared in channelInactive; isActive and disconnect
     * copy it into a local so a clear between the check and the use cannot cause a null
     * dereference.
     */
    private Channel channel;
    /**
     * Counts consecutive failed connect attempts and goes back to zero on success or when the
     * limit is reached.
     */
    private int connectCount;


    /* Configuration */
    private final static int DEVICE_READ_TIMEOUT = 6000;//ms
    /**
     * Used as the writer-idle period of the heartbeat: after 10000 ms with no outbound write,
     * ChannelHandler sends a ping frame.
     */
    private final static int DEVICE_WRITE_TIMEOUT = 10000;//ms
    private final static int TCP_NET_CONNECT_TIMEOUT = 6000;//ms
    /**
     * Attempts per connect() call: the first try plus four retries, as traced in connect.
     */
    private final static int TCP_MAX_CONNECT = 5;
    private final static String P2P_TCP_AP_HEART_BEAT = "P2pTcpApHeartBeat";
    private final static String P2P_TCP_AP_PROTOCOL = "P2pTcpApProtocol";
    private final static String DEFAULT_DEVICE_TOKEN = "This is TEST token";
    private final IP2pTcpApChannel callback;

    /* Recording thread */
    private HandlerThread recordSendThread;
    private RecordSendThreadHandler recordSendThreadHandler;
    private final static String THREAD_RECORD_SEND = "RecordSendThreadAp";



    /* Send instructions */
    private static final String THREAD_AP_SEND = "ApSendThread";
    private Timer timer; // Send a command timeout judgment
    private ReqTimerTask timerTask;


    /**
     * initChannel
     */
    @Override
    protected void initChannel(SocketChannel socketChannel) throws Exception {

        // Inbound bytes pass the frame decoder, then the protocol decoder, the idle handler and
        // ChannelHandler. Writes started in ChannelHandler go back through the idle handler, which
        // counts them as activity, and then the encoder.
        ChannelPipeline pipeline = socketChannel.pipeline();

        // little-endian 4-byte length field, followed by 16 more header bytes
        LengthFieldBasedFrameDecoder decoder = new LengthFieldBasedFrameDecoder(
                ByteOrder.LITTLE_ENDIAN,
                65535,
                0,
                4,
                16,
                0,
                true);

        // The length field counts only the payload, so the adjustment of 16 adds the rest of the
        // header (cmd, dataId, reserved). A frame is 4 + 16 + dataLen bytes, so a dataLen of 100
        // gives 120 bytes. With a maximum of 65535, any dataLen above 65515 fails, and failFast
        // raises the error as soon as the length is read. Nothing is stripped, so the next decoder
        // reads the length again.
        pipeline.addLast(decoder);

        pipeline.addLast(new ByteToMessageDecoder() {

            @Override
            protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf, List<Object> out) throws Exception {

                // Each call gets one complete frame from the decoder above, so reading the 20
                // header bytes and then dataLen payload bytes uses up the whole frame.
                SyrerixPPProtocol proto = new SyrerixPPProtocol();
                try {
                    proto.setDataLen(byteBuf.readIntLE());
                    proto.setCmd(byteBuf.readIntLE());
                    proto.setDataId(byteBuf.readIntLE());

                    // These eight bytes finish the 20-byte header that the frame decoder's
                    // adjustment assumes.
                    byte[] reserved = new byte[8];
                    byteBuf.readBytes(reserved);
                    proto.setReserved(reserved);
                    byte[] data = new byte[proto.getDataLen()];
                    byteBuf.readBytes(data);
                    proto.setData(data);
                    out.add(proto);
                } catch (IndexOutOfBoundsException ex) {
                    // When a frame is shorter than the fields read, the partial message is dropped
                    // and clear() discards the remaining bytes, so the same broken data is not
                    // decoded again.
                    SyrerixLog.e(TAG, "PPP decoder: " + ex.getMessage());
                    byteBuf.clear();
                }
            }
        });

        pipeline.addLast(new MessageToByteEncoder<SyrerixPPProtocol>() {
            @Override
            protected void encode(ChannelHandlerContext ctx, SyrerixPPProtocol msg, ByteBuf out) throws Exception {
                // Field order and little-endian byte order match the decoder. The written length
                // is the stored dataLen, so it has to equal the payload length or the peer's
                // framing gets out of step.
                out.writeIntLE(msg.getDataLen());
                out.writeIntLE(msg.getCmd());
                out.writeIntLE(msg.getDataId());
                // The reserved array is written as it is; the header is 20 bytes only when this
                // array holds 8 bytes.
                out.writeBytes(msg.getReserved());
                byte[] appendData = msg.getData();
                // A null or empty payload writes only the header, which fits a dataLen of zero.
                if (appendData != null && appendData.length != 0) {
                    out.writeBytes(appendData);
                }

            }
        });

        // Reader and all-idle times of 0 turn those checks off, so this handler raises only
        // writer-idle events.
        pipeline.addLast(P2P_TCP_AP_HEART_BEAT, new IdleStateHandler(0, DEVICE_WRITE_TIMEOUT, 0, TimeUnit.MILLISECONDS));
        // Placed last so it gets decoded SyrerixPPProtocol objects, and its writes go back through
        // the idle handler and the encoder.
        pipeline.addLast(P2P_TCP_AP_PROTOCOL, new ChannelHandler());
    }


    /**
     * Every req method sends through here. A request is logged and dropped when there is no
     * channel or when the JSON has no code. The timeout is armed before the write, so a fast reply
     * handled on the event loop finds a task to cancel.
     */
    private void sendProtoBeanWithTimeout(JSONObject obj, long timeout) {
        if (channel == null) {
            SyrerixLog.w(TAG, "send fail cause channel null");
            return;
        }
        // getInteger returns null when the key is missing; each req method in this class sets
        // code, so this check only matters for other JSON objects.
        Integer code = obj.getInteger("code");
        if (code == null) {
            Log.w(TAG, "p2p-tcp AP通道的code为null");
            return;
        }
        String cmdJson = JSONObject.toJSONString(obj);
        SyrerixPPProtocol protocol = SyrerixPPProtocol.NewProtoObj(cmdJson);
        // A timeout of zero or less, as reqReboot passes, sends without arming any timeout.
        if (0 < timeout) {
            setReqTimeout(code, timeout);
        }
        channel.writeAndFlush(protocol);
        SyrerixLog.d(TAG, String.format(Locale.getDefault(), "p2p-tcp AP-->%s", cmdJson));
    }


    /**
     * Channel status
     */
    private class ChannelHandler extends SimpleChannelInboundHandler<SyrerixPPProtocol> {

        /**
         * On writer idle it sends a ping. ctx.writeAndFlush starts at this handler, so the ping
         * goes through the idle handler, which resets its writer timer, and then through the
         * encoder. The next ping follows after another 10000 ms of silence.
         */
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof IdleStateEvent) {
                IdleState state = ((IdleStateEvent) evt).state();
                if (IdleState.WRITER_IDLE == state) {
                    SyrerixPPProtocol pingP = SyrerixPPProtocol.NewPingProtoObj();
                    ctx.writeAndFlush(pingP);
                } else if (state == IdleState.READER_IDLE) {
                    SyrerixLog.w(TAG, "请求AP设备超时");
                }
            } else {
                super.userEventTriggered(ctx, evt);
            }

        }


        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            // Per-connection resources are created before the callback runs, so requests sent from
            // onApChannelOpened find the timer ready for their timeouts.
            SyrerixLog.w(TAG, "p2p-tcp AP通道激活");
            super.channelActive(ctx);
            Channel channel = ctx.channel();
            createRecordSendThread();
            newTimer();
            callback.onApChannelOpened(channel.remoteAddress(), channel.localAddress());
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            // Teardown is the reverse of channelActive: the timer and the record thread are
            // released first, then the field is cleared and the callback is told.
            SyrerixLog.w(TAG, "p2p-tcp AP通道已关闭");
            deleteTimer();
            destroyRecordSendThread();
            super.channelInactive(ctx);
            ctx.close();
            channel = null;
            callback.onApChannelClosed();
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, SyrerixPPProtocol msg) {
            // Any inbound frame clears the pending timeout, whatever its cmd, so replies are never
            // matched to a request code.
            cancelReqTimeout();
            // The cast holds because the Bootstrap uses NioSocketChannel, whose remote address is
            // an InetSocketAddress.
            msg.setSender((InetSocketAddress) ctx.channel().remoteAddress());
            callback.onApChannelData(msg);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            SyrerixLog.w(TAG, "p2p-tcp AP通道异常:" + cause.getLocalizedMessage());
            deleteTimer();
            // Activity is read before closing. Closing an active channel fires channelInactive,
            // which tells the callback. If the channel was not active, no such event follows, so
            // the callback is called here instead. Only the timer is released at this point.
            boolean wasActive = ctx.channel().isActive();
            ctx.close();
            if (!wasActive) {
                callback.onApChannelClosed();
            }
        }

    }


    /**
     * Callback of the AP channel
     */
    public interface IP2pTcpApChannel {

        /**
         * AP channel created
         *
         * @param remoteAddr remote address
         * @param localAddr  local address
         */
        void onApChannelOpened(SocketAddress remoteAddr, SocketAddress localAddr);

        /**
         * AP channel closed
         */
        void onApChannelClosed();

        /**
         * AP channel has new data
         *
         * @param proto device data
         */
        void onApChannelData(SyrerixPPProtocol proto);


    }


    /************************** public interface ************************************************/

    public SyrerixApNewChannel(IP2pTcpApChannel callback) {
        // The handler methods call the callback without a null check, so a non-null callback is
        // required.
        this.callback = callback;
        bootstrap = new Bootstrap();
        // Passing this object as the handler makes initChannel build a fresh pipeline for each
        // connection. SO_RCVBUF matches the decoder's 65535-byte frame limit.
        bootstrap.group(eventLoopGroup)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_RCVBUF, 65535)
                .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, TCP_NET_CONNECT_TIMEOUT)
                .handler(this);
    }

    public boolean isActive() {
        // Reads the field once, because channelInactive can clear it from the event loop thread.
        Channel channel = this.channel;
        if (channel == null) {
            return false;
        }
        return channel.isActive();
    }

    /**
     * Connect to host IP and port
     */
    public void connect(final String host, final int port) {
        // The result arrives in the listener on the event loop. Retries start at once with no
        // delay, and each one is a new asynchronous connect, not a deeper call stack.
        bootstrap.connect(host, port)
                .addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture channelFuture) {
                        if (channelFuture.isSuccess()) {
                            connectCount = 0;
                            channel = channelFuture.channel();
                        } else {
                            channelFuture.channel().close();
                            SyrerixLog.w(TAG, "AP服务连接失败，正在重新连接");

                            // Trace: failures 1 to 4 raise the count to 4 and each one retries.
                            // The fifth failure makes it 5, which equals TCP_MAX_CONNECT, so the
                            // attempts stop after five tries and the count resets for the next
                            // connect() call.
                            if ((++connectCount) == TCP_MAX_CONNECT) {
                                SyrerixLog.e(TAG, "p2p-tcp AP重连次数已达到最大");
                                connectCount = 0;
                                return;
                            }
                            SyrerixApNewChannel.this.connect(host, port);
                        }
                    }
                });
    }

    public void disconnect() {
        Channel channel = this.channel;
        if (channel == null) {
            return;
        }
        // Closing fires channelInactive, which does the teardown and calls onApChannelClosed.
        channel.close();
    }


    public void reqAuthorize(String sk) {

        // Each req method builds a JSON object whose code field picks the device command, adds its
        // parameters under the exact key spellings shown, and sends it with the read timeout.
        final JSONObject obj = new JSONObject();
        obj.put("code", 0x73);
        obj.put("sk", sk);
        sendProtoBeanWithTimeout(obj, DEVICE_READ_TIMEOUT);

    }


    /**
     * (Activate) Dynamic code
     */
    public void reqLiveMotion() {
        JSONObject obj = new JSONObject();
        obj.put("code", 0x73);
        sendProtoBeanWithTimeout(obj, DEVICE_READ_TIMEOUT);
    }


    public void reqConnect(String target) {
        TimeZone timeZone = TimeZone.getDefault();
        // getOffset gives the zone offset in milliseconds at the current time, daylight saving
        // included. A +2 h zone gives 7200000 ms, which is 7200 seconds.
        int second = timeZone.getOffset(System.currentTimeMillis()) / 1000;
        long timer = System.currentTimeMillis() / 1000;
        JSONObject obj = new JSONObject();
        obj.put("code", 0x73);
        obj.put("target", target);
        obj.put("token", DEFAULT_DEVICE_TOKEN);
        // unixTimer is UTC seconds plus the local offset: with the current time at 1000000 s and a
        // +2 h zone, 1007200 is sent.
        obj.put("unixTimer", timer + second);
        sendProtoBeanWithTimeout(obj, DEVICE_READ_TIMEOUT);
    }

    public void reqDeviceBaseInfo() {
        JSONObject obj = new JSONObject();
        obj.put("code", 0xd6);
        sendProtoBeanWithTimeout(obj, DEVICE_READ_TIMEOUT);
    }

    public void reqAvMediaStream(int swich) {
        JSONObject obj = new JSONObject();
        obj.put("code", 0xd5);
        obj.put("avSwitch", swich);
        sendProtoBeanWithTimeout(obj, DEVICE_READ_TIMEOUT);
    }


    public void reqSpeedGrade(int speedGrade) {
        JSONObject obj = new JSONObject();
        obj.put("code", 0xc9);
        obj.put("speedGrade", speedGrade);
        sendProtoBeanWithTimeout(obj, DEVICE_READ_TIMEOUT);
    }


    public void reqIrLed(int irLed) {
        JSONObject obj = new JSONObject();
        obj.put("code", 0xca);
        obj.put("IrLed", irLed);
        sendProtoBeanWithTimeout(obj, DEVICE_READ_TIMEOUT);
    }

    public void reqSdcardRecordMode(int recordMode) {
        JSONObject obj = new JSONObject();
        obj.put("code", 0xcb);
        obj.put("sdMoveMode", recordMode);
        sendProtoBeanWithTimeout(obj, DEVICE_READ_TIMEOUT);
    }


    public void reqSetWifi(String wifiName) {
        JSONObject obj = new JSONObject();
        obj.put("code", 0xcc);
        obj.put("wifiName", wifiName);
        sendProtoBeanWithTimeout(obj, DEVICE_READ_TIMEOUT);
    }


    public void reqSdcardMoveAlert(int moveAlert) {
        JSONObject obj = new JSONObject();
        obj.put("code", 0xcd);
        obj.put("moveAlert", moveAlert);
        sendProtoBeanWithTimeout(obj, DEVICE_READ_TIMEOUT);
    }

    public void reqSdcardMoveAlertGrade(int moveGrade) {
        JSONObject obj = new JSONObject();
        obj.put("code", 0xce);
        obj.put("moveGrade", moveGrade);
        sendProtoBeanWithTimeout(obj, DEVICE_READ_TIMEOUT);
    }


    public void reqSdcardFormat() {
        JSONObject obj = new JSONObject();
        obj.put("code", 0xcf);
        sendProtoBeanWithTimeout(obj, DEVICE_READ_TIMEOUT);
    }


    public void reqApMode() {
        JSONObject obj = new JSONObject();
        obj.put("code", 0xd0);
        sendProtoBeanWithTimeout(obj, DEVICE_READ_TIMEOUT);
    }


    public void reqInstLed(int instLed) {
        JSONObject obj = new JSONObject();
        obj.put("code", 0xd2);
        obj.put("instLed", instLed);
        sendProtoBeanWithTimeout(obj, DEVICE_READ_TIMEOUT);
    }


    public void reqScanWifi() {
        JSONObject obj = new JSONObject();
        obj.put("code", 0xd3);
        sendProtoBeanWithTimeout(obj, DEVICE_READ_TIMEOUT);
    }

    public void reqMotorState(int motorState) {
        JSONObject obj = new JSONObject();
        obj.put("code", 0xd4);
        obj.put("motorState", motorState);
        sendProtoBeanWithTimeout(obj, DEVICE_READ_TIMEOUT);
    }

    public void reqVideoFlip(int mirrorFlip) {
        JSONObject obj = new JSONObject();
        obj.put("code", 0xd8);
        obj.put("mirrorFlip", mirrorFlip);
        sendProtoBeanWithTimeout(obj, DEVICE_READ_TIMEOUT);
    }

    public void reqMediaInfo() {
        JSONObject obj = new JSONObject();
        obj.put("code", 0xd9);
        sendProtoBeanWithTimeout(obj, DEVICE_READ_TIMEOUT);
    }


    public void reqSdcardStatus() {
        JSONObject obj = new JSONObject();
        obj.put("code", 0xda);
        sendProtoBeanWithTimeout(obj, DEVICE_READ_TIMEOUT);
    }


    public void reqReboot() {
        JSONObject obj = new JSONObject();
        obj.put("code", 0x12b);
        sendProtoBeanWithTimeout(obj, 0);// 0:don't wait for respone
    }


    /******************************** playback *************************************************/


    public void reqPlaybackDateList() {
        JSONObject obj = new JSONObject();
        obj.put("code", 0x1a4);
        sendProtoBeanWithTimeout(obj, DEVICE_READ_TIMEOUT);
    }

    public void reqPlaybackXml(int date) {
        JSONObject obj = new JSONObject();
        obj.put("code", 0x1a6);
        obj.put("date", date);
        sendProtoBeanWithTimeout(obj, DEVICE_READ_TIMEOUT);
    }

    /**
     * Day, hour and minute are sent unchanged; the playback methods below use the same three
     * fields.
     */
    public void reqMediaFileInfo(int d, int h, int m) {
        JSONObject obj = new JSONObject();
        obj.put("code", 0x1a8);
        obj.put("d", d);
        obj.put("h", h);
        obj.put("m", m);
        sendProtoBeanWithTimeout(obj, DEVICE_READ_TIMEOUT);
    }

    public void reqMediaStreamStart(int d, int h, int m) {
        JSONObject obj = new JSONObject();
        obj.put("code", 0x1aA);
        obj.put("d", d);
        obj.put("h", h);
        obj.put("m", m);
        sendProtoBeanWithTimeout(obj, DEVICE_READ_TIMEOUT);
    }

    public void reqMediaStreamStop(int d, int h, int m) {
        JSONObject obj = new JSONObject();
        obj.put("code", 0x1aC);
        obj.put("d", d);
        obj.put("h", h);
        obj.put("m", m);
        sendProtoBeanWithTimeout(obj, DEVICE_READ_TIMEOUT);
    }

    public void reqMediaStreamOffset(int d, int h, int m, int playTime) {
        JSONObject obj = new JSONObject();
        obj.put("code", 0x1aE);
        obj.put("d", d);
        obj.put("h", h);
        obj.put("m", m);
        obj.put("playTime", playTime);
        sendProtoBeanWithTimeout(obj, DEVICE_READ_TIMEOUT);
    }

    public void reqMediaStreamPauseStatus(int d, int h, int m, int playbackState) {
        JSONObject obj = new JSONObject();
        obj.put("code", 0x1b0);
        obj.put("d", d);
        obj.put("h", h);
        obj.put("m", m);
        obj.put("playbackState", playbackState);
        sendProtoBeanWithTimeout(obj, DEVICE_READ_TIMEOUT);
    }


    public void reqMediaStreamPlayMultiple(int d, int h, int m, int av_playMult) {
        JSONObject obj = new JSONObject();
        obj.put("code", 0x1b2);
        obj.put("d", d);
        obj.put("h", h);
        obj.put("m", m);
        obj.put("av_playMult", av_playMult);
        sendProtoBeanWithTimeout(obj, DEVICE_READ_TIMEOUT);
    }


    /**
     * Sends voice data to the device over the AP channel
     *
     * @param data Voice data
     */
    public void sendRecordData(byte[] data) {
        // Voice frames are built by NewPcmProtoObj and skip the code check and the response
        // timeout.
        if (channel == null) {
            SyrerixLog.w(TAG, "send fail cause channel null");
            return;
        }
        SyrerixPPProtocol protocol = SyrerixPPProtocol.NewPcmProtoObj(data);
        channel.writeAndFlush(protocol);
    }


    /**
     * record thread
     */
    private class RecordSendThreadHandler extends Handler {

        public RecordSendThreadHandler(Looper looper) {
            super(looper);
        }

        /**
         * Each message posts another one 2 ms later, so once started the looper wakes about every
         * 2 ms until destroyRecordSendThread removes the pending messages and quits.
         */
        @Override
        public void handleMessage(Message msg) {

            // record thread control
            sendMessageDelayed(Message.obtain(), 2);
        }


    }


    private void createRecordSendThread() {
        recordSendThread = new HandlerThread(THREAD_RECORD_SEND);
        recordSendThread.start();
        recordSendThreadHandler = new RecordSendThreadHandler(recordSendThread.getLooper());
        // This first message starts the self-reposting loop in handleMessage.
        recordSendThreadHandler.sendEmptyMessage(0);
    }

    private void destroyRecordSendThread() {
        // quitSafely lets messages already due finish and then stops the looper; removing
        // callbacks afterwards drops the delayed repost still in the queue.
        recordSendThread.quitSafely();
        recordSendThread = null;
        recordSendThreadHandler.removeCallbacksAndMessages(null);
        recordSendThreadHandler = null;
    }


    /**
     * Timer：Send command timeout determination
     */
    private synchronized void newTimer() {
        // A cancelled Timer cannot take new tasks, so deleteTimer clears the field and the next
        // activation builds a new one here.
        if (timer != null) {
            return;
        }
        timer = new Timer();
    }

    private synchronized void deleteTimer() {
        if (timer == null) {
            return;
        }
        // cancel() drops any scheduled ReqTimerTask, and purge() removes cancelled tasks from the
        // queue.
        timer.cancel();
        timer.purge();
        timer = null;
    }

    private synchronized void setReqTimeout(int code, long timeout) {
        // Only one request timeout can be pending. While a task is stored, later requests arm none
        // of their own, and the logged code is that of the first request. If there is no timer,
        // the task is stored but not scheduled.
        if (timerTask == null) {
            timerTask = new ReqTimerTask();
            timerTask.code = code;
            if (timer != null) {
                timer.schedule(timerTask, timeout);
            }
        }
    }

    /**
     * Synchronized on this instance, like setReqTimeout and the block in ReqTimerTask, so the
     * event loop thread and the Timer thread see the same timerTask.
     */
    private synchronized void cancelReqTimeout() {
        if (timerTask == null) {
            return;
        }
        timerTask.cancel();
        timerTask = null;
    }

    private class ReqTimerTask extends TimerTask {
        /**
         * The code of the request that armed this task; it is used only in the log line.
         */
        private int code;

        @Override
        public void run() {
            SyrerixLog.w(TAG, "p2p-udp AP请求超时 code:" + code);
            synchronized (SyrerixApNewChannel.this) {
                // The identity check stops a task that was already running when it was cancelled
                // from clearing a newer task stored after it.
                if (timerTask == this) {
                    timerTask = null;
                }
            }
        }
    }


}
