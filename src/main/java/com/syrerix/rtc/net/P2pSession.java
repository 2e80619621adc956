/*
 * Runs one peer-to-peer camera session over UDP and keeps its state. handleIncomingPacket routes
 * each received packet: JSON control codes 21, 51 and 55 drive device probing and stream-quality
 * changes, video goes to the static video listener, and command and playback packets are queued
 * for worker objects. Most callbacks forward a numbered command to the device through
 * serverChannel.sendForwardCommand. The SD-card playback channel is guarded by stateLock and a
 * generation counter, so a late teardown cannot remove a newer channel. Requests made before that
 * channel is ready wait in pendingTask until runPendingTask is called.
 */
package com.syrerix.rtc.net;

import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.syrerix.rtc.ISyrerixVideoData;
import com.syrerix.rtc.SyrerixRtcEngine;

import io.netty.buffer.ByteBuf;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the server-state and SD-card callback target, and as a LiveClientBase that other
 * components call back into.
 */
public final class P2pSession extends LiveClientBase implements ServerStateCallback, SdcardCallback {

    /**
     * Set by the first code 51 reply with status 200; any later code 51 reply is then logged and
     * ignored.
     */
    public boolean deviceProbed;
    public SyrerixServerChannel serverChannel;
    public LiveProbeHandler liveHandler;
    public HandlerThread liveThread;
    public SyrerixLiveChannel liveChannel;
    /**
     * Created lazily in onSensorReading. shutdownLive calls stop on it without a null check, so a
     * session must have been started through onSensorReading before it is shut down.
     */
    public LiveAckTracker adaptiveController;

    /**
     * Guards pendingTask, the SD-card flags, sdcardGeneration, sdcardChannel, deviceUid and the
     * SD-card thread and handler, which several threads read and replace.
     */
    public final Object stateLock = new Object();
    public SyrerixSdcardChannel sdcardChannel;
    public SdcardMessageHandler sdcardHandler;
    public HandlerThread sdcardThread;
    /**
     * True only while the SD-card channel may take requests; runWhenSdcardReady also requires the
     * channel to be active.
     */
    public volatile boolean sdcardReady;
    /**
     * Set while onDeviceMessage is building a channel, so that a second call does not start
     * another one at the same time.
     */
    public volatile boolean sdcardConnecting;
    /**
     * Set by releaseSdcardIfCurrent so that the next ensureSdcardThread builds a fresh thread
     * instead of reusing the old one.
     */
    public volatile boolean reconnectPending;
    /**
     * Bumped on every teardown and every connect attempt. Code that bumped it checks the value
     * later under stateLock; a mismatch means a newer attempt has started, and the stale caller
     * then leaves the state alone.
     */
    public volatile int sdcardGeneration;
    /**
     * Copied into each new SD-card channel. It also decides, in startFileStream and
     * dispatchPlaybackMedia, whether playback data is filtered and typed per stream.
     */
    public volatile boolean dualStream;
    public volatile boolean singleLane;
    /**
     * Stops requestPlaybackIfIdle from asking for a playback id again until closePlayback or
     * releaseSdcard clears it.
     */
    public volatile boolean playbackRequested;
    /**
     * Holds a single slot, so a second request made before the channel is ready replaces the
     * first, which is never sent.
     */
    public Runnable pendingTask;
    public int fileListStart;
    public int fileListCount;

    /**
     * lanAddress, relayAddress and localAddress are matched against the sender of a code 51 reply
     * to choose retryCount. wanAddress is passed along in the code 21 connect request.
     */
    public SocketAddress lanAddress;
    public SocketAddress wanAddress;
    /**
     * Built from the ip and port fields of a code 21 message.
     */
    public InetSocketAddress deviceAddress;
    public InetSocketAddress relayAddress;
    public String extraInfo;
    public InetSocketAddress localAddress;
    public String deviceUid;
    /**
     * Increased before each send, so the first audio frame goes out with sequence 1. Frames
     * dropped while the channel is down do not use up a number.
     */
    public int frameSeq;
    /**
     * A value of -1, or any negative value, lets dispatchPlaybackMedia accept every stream id.
     */
    public int playbackStreamId;

    /**
     * Fixed pool of three worker threads; its tasks are submitted elsewhere.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Its size is what queryState reports. stopAll empties it.
     */
    public final CopyOnWriteArrayList videoQueue = new CopyOnWriteArrayList<>();
    public final VideoQueueWorker videoQueueWorker = new VideoQueueWorker(this);
    public final byte[] frameBuffer = new byte[1048576];
    /**
     * Filled by handleIncomingPacket with cmd 4 and 6 packets; commandQueueWorker holds this
     * session in order to reach them.
     */
    public final CopyOnWriteArrayList<ProtocolPacket> commandQueue = new CopyOnWriteArrayList<>();
    public final CommandQueueWorker commandQueueWorker = new CommandQueueWorker(this);
    /**
     * Receives cmd 7 packets. startFileStream clears it so that no data from a previous file is
     * left over.
     */
    public final CopyOnWriteArrayList<ProtocolPacket> playbackQueue = new CopyOnWriteArrayList<>();
    public final PlaybackQueueWorker playbackQueueWorker = new PlaybackQueueWorker(this);

    /**
     * Tuning values for code 55. With slotMs 500, latencyFactor 6 and latencyMarginMs 800, the
     * timestamp-window grade only rises once the window spans more than 3800 ms.
     */
    public final long slotMs;
    public final long latencyFactor;
    public final long latencyMarginMs;
    public final long pingOffsetMs;
    public final int minFrameFail;
    public final int stepThreshold;
    public final int adjustIntervalMs;
    public final int minGrade;
    public final int maxGrade;
    /**
     * Last grade sent to the device. It starts at minGrade, so the first command is sent only once
     * a computed grade exceeds 9.
     */
    public int currentGrade;
    public long lastAdjustTime;
    /**
     * Rolling list of device timestamps from code 55. It is trimmed to five entries once six
     * arrive, and emptied only when a new grade is sent.
     */
    public final ArrayList<Long> timestampWindow;

    /**
     * Sets the fixed quality-control tuning. The grade range is 5 to 120, and a change must exceed
     * 4 grades and come more than 3000 ms after the last one.
     */
    public P2pSession(String host, String alt_port, String dev_name) {
        super(host, alt_port, dev_name);
        this.slotMs = 500L;
        this.latencyFactor = 6L;
        this.latencyMarginMs = 800L;
        this.pingOffsetMs = 200L;
        this.minFrameFail = 3;
        this.stepThreshold = 4;
        this.adjustIntervalMs = 3000;
        this.minGrade = 5;
        this.maxGrade = 120;
        this.currentGrade = 5;
        this.lastAdjustTime = 0L;
        this.timestampWindow = new ArrayList<>();
    }

    /**
     * Requests a playback id directly, without the playbackRequested guard that
     * requestPlaybackIfIdle applies.
     */
    @Override
    public final void notifyMessage(String devUid) { serverChannel.reqPlaybackId(devUid); }

    @Override
    public final void onChannelState(String devName, int errorCode, int channelMode) {
    }

    /**
     * The task is taken and cleared under the lock, so concurrent callers run it at most once. It
     * runs after the lock is released, so other threads are not blocked while the request is sent.
     */
    public final void runPendingTask() {
        Runnable runnable;
        synchronized (stateLock) {
            runnable = pendingTask;
            pendingTask = null;
        }
        if (runnable != null) {
            runnable.run();
        }
    }

    @Override
    public final void setStreamQuality(int quality) {
    }

    @Override
    public final void reportError(int what, String desc) {
    }

    /**
     * Stops in order: the ack tracker, pending probe messages, the probe thread, the SD-card
     * channel, and then the live channel.
     */
    public final void shutdownLive(String reason) {
        this.adaptiveController.stop();
        if (this.liveHandler != null) {
            this.liveHandler.removeCallbacksAndMessages(null);
            this.liveHandler = null;
        }
        if (this.liveThread != null) {
            this.liveThread.quitSafely();
            this.liveThread = null;
        }
        // Also clears any pending SD request and bumps the generation, so in-flight SD callbacks
        // become stale.
        releaseSdcard();
        if (this.liveChannel != null) {
            this.liveChannel.close();
            this.liveChannel = null;
        }
        // A null or empty reason means a normal close and does not notify the listener. Any other
        // reason is treated as a broken server channel and reported as error 1.
        if (TextUtils.isEmpty(reason)) {
            Log.d("jsLog", "正常关闭p2p通讯");
            return;
        }
        Log.w("jsLog", "服务器通道断开异常-->" + reason);
        if (this.liveListener != null) {
            this.liveListener.onError(1);
        }
    }

    @Override
    public final void reportPair(String a, String b) {
    }


    /**
     * Each result callback below builds a map carrying a numeric command code and forwards it
     * through the server channel to the named device. The MapPutUtil helpers take the fixed code
     * and the caller's value along with the key names.
     */
    @Override
    public final void onCommandResult(int code, String devName) {
        HashMap<String, Object> params = new HashMap<>();
        MapPutUtil.putIntPair(210, params, "code", code, "instLed");
        this.serverChannel.sendForwardCommand(devName, params);
    }

    @Override
    public final void onLogin(String devName) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("code", 218);
        this.serverChannel.sendForwardCommand(devName, params);
    }

    @Override
    public final void onTime(String devName) {
    }

    @Override
    public final void onUpgrade(String devName) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("code", 207);
        this.serverChannel.sendForwardCommand(devName, params);
    }

    @Override
    public final void onAlarm(String devName) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("code", 211);
        this.serverChannel.sendForwardCommand(devName, params);
    }

    @Override
    public final void onStorage(String devName) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("code", 299);
        this.serverChannel.sendForwardCommand(devName, params);
    }

    @Override
    public final void onSetting(String devName) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("code", 208);
        this.serverChannel.sendForwardCommand(devName, params);
    }

    /**
     * Goes to this session's own deviceName, not to a name passed in by the caller.
     */
    @Override
    public final void closeAll() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("code", 223);
        this.serverChannel.sendForwardCommand(this.deviceName, params);
    }

    @Override
    public final void onDataPair(String id, String text) {
        HashMap<String, Object> params = new HashMap<>();
        MapPutMixedUtil.putIntAndString(221, params, "code", "setApPwd", text);
        this.serverChannel.sendForwardCommand(id, params);
    }

    @Override
    public final void onPtzResult(int code, String devName) {
        HashMap<String, Object> params = new HashMap<>();
        MapPutUtil.putIntPair(202, params, "code", code, "IrLed");
        this.serverChannel.sendForwardCommand(devName, params);
    }

    @Override
    public final void onAlarmResult(int code, String devName) {
        HashMap<String, Object> params = new HashMap<>();
        MapPutUtil.putIntPair(212, params, "code", code, "motorState");
        this.serverChannel.sendForwardCommand(devName, params);
    }

    @Override
    public final void onAudioResult(int code, String devName) {
        HashMap<String, Object> params = new HashMap<>();
        MapPutUtil.putIntPair(222, params, "code", code, "camId");
        this.serverChannel.sendForwardCommand(devName, params);
    }

    @Override
    public final void onSettingResult(int code, String devName) {
        HashMap<String, Object> params = new HashMap<>();
        MapPutUtil.putIntPair(219, params, "code", code, "setRf433Dev");
        this.serverChannel.sendForwardCommand(devName, params);
    }

    /**
     * Shares command 204 with onFileInfo. It adds the third value under the key u and always
     * targets this session's device.
     */
    @Override
    public final void onTripleReply(String a, String b, String c) {
        HashMap<String, Object> params = new HashMap<>();
        MapPutMixedUtil.putIntAndString(204, params, "code", "s", a);
        params.put("p", b);
        params.put("u", c);
        this.serverChannel.sendForwardCommand(this.deviceName, params);
    }

    /**
     * Sends command 204 with only the s and p keys.
     */
    @Override
    public final void onFileInfo(String a, String b) {
        HashMap<String, Object> params = new HashMap<>();
        MapPutMixedUtil.putIntAndString(204, params, "code", "s", a);
        params.put("p", b);
        this.serverChannel.sendForwardCommand(this.deviceName, params);
    }

    @Override
    public final void onTimeResult(int code, String devName) {
        HashMap<String, Object> params = new HashMap<>();
        MapPutUtil.putIntPair(203, params, "code", code, "sdMoveMode");
        this.serverChannel.sendForwardCommand(devName, params);
    }

    @Override
    public final void onVideoResult(int code, String devName) {
        HashMap<String, Object> params = new HashMap<>();
        MapPutUtil.putIntPair(201, params, "code", code, "speedGrade");
        this.serverChannel.sendForwardCommand(devName, params);
    }

    @Override
    public final void onStorageResult(int code, String devName) {
        HashMap<String, Object> params = new HashMap<>();
        MapPutUtil.putIntPair(206, params, "code", code, "moveGrade");
        this.serverChannel.sendForwardCommand(devName, params);
    }

    /**
     * Unlike the other result callbacks, this one forwards the caller's value itself as the code,
     * with no fixed command number.
     */
    @Override
    public final void onUpgradeResult(int code, String devName) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("code", code);
        this.serverChannel.sendForwardCommand(devName, params);
    }

    @Override
    public final void onLoginResult(int code, String devName) {
        HashMap<String, Object> params = new HashMap<>();
        MapPutUtil.putIntPair(220, params, "code", code, "ledEI");
        this.serverChannel.sendForwardCommand(devName, params);
    }

    @Override
    public final void notifyStatusChange(int code, String devName) {
        HashMap<String, Object> params = new HashMap<>();
        MapPutUtil.putIntPair(205, params, "code", code, "moveAlert");
        this.serverChannel.sendForwardCommand(devName, params);
    }

    @Override
    public final void onPlaybackResult(int action, String devName) {
        HashMap<String, Object> params = new HashMap<>();
        MapPutUtil.putIntPair(216, params, "code", action, "mirrorFlip");
        this.serverChannel.sendForwardCommand(devName, params);
    }

    @Override
    public final void onDeviceReply(int code, String devInf) {
    }


    public static final boolean assertionsDisabled;

    static {
        assertionsDisabled = true;
    }

    // Routes a received UDP packet by its command type.
    public static void handleIncomingPacket(P2pSession session, ProtocolPacket packet) {
        // A null packet is ignored. Each cmd value takes its own arrow branch with no
        // fall-through, and cmd values not listed are only logged.
        if (packet == null) {
            return;
        }
        switch (packet.cmd) {
            case 0 -> {
                InetSocketAddress source = packet.remoteAddress;
                byte[] payload = packet.payload;
                HashMap<Object, Object> resultMap = new HashMap<>();
                try {
                    // Decodes the payload with the platform default charset and copies every
                    // top-level JSON key into resultMap.
                    String str = new String(payload);
                    JSONObject content = new JSONObject(str);
                    Locale.getDefault();
                    Log.i("jsLog", "json<--" + str);
                    Iterator<String> keys = content.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object  value = content.get(key);
                        resultMap.put( key, value );
                    }
                } catch (JSONException e) {
                    Log.w("jsLog", "解析json出错:" + e.getLocalizedMessage());
                    return;
                }
                // Any JSON without code, or whose code is not an Integer, is dropped. A number too
                // large for an int is parsed by org.json as a Long and is rejected here.
                if (!resultMap.containsKey("code")) {
                    Log.w("jsLog", "!!!必须携带code字段!!!");
                    return;
                }

                Object codeObj = resultMap.get("code");
                if (!(codeObj instanceof Integer)) {
                    Log.w("jsLog", "code字段类型错误:" + codeObj);
                    return;
                }
                Integer codeValue = (Integer) codeObj;
                if (!assertionsDisabled && codeValue == null) {
                    throw new AssertionError();
                }
                switch (codeValue) {
                    case 21:
                        Object ipObj = resultMap.get("ip");
                        Object portObj = resultMap.get("port");
                        // The ip must be a non-empty string and the port an Integer from 0 to
                        // 65535. For example, port 70000 fails the check, and nothing is sent.
                        if (!(ipObj instanceof String) || TextUtils.isEmpty((String) ipObj)
                                || !(portObj instanceof Integer)
                                || (Integer) portObj < 0 || (Integer) portObj > 65535) {
                            Log.w("jsLog", "code:21 ip/port字段无效");
                            return;
                        }
                        String ip = (String) ipObj;
                        Integer port = (Integer) portObj;
                        if (!assertionsDisabled && port == null) {
                            throw new AssertionError();
                        }
                        // The address is built from the device's reported ip and port and is then
                        // used for the connect request sent through the server.
                        session.deviceAddress = new InetSocketAddress(ip, port);
                        // Cancels probe message 1 and points the handler at this packet's sender
                        // before queuing message 2, so probing switches to the address that
                        // answered.
                        session.liveHandler.removeMessages(1);
                        LiveProbeHandler handler = session.liveHandler;
                        handler.target = source;
                        handler.sendEmptyMessage(2);
                        session.serverChannel.reqConnect(session.deviceAddress, session.wanAddress, session.deviceName, session.token);
                        return;
                    case 51:
                        // All pending probe messages are cancelled before the status is checked,
                        // so probing stops even when the reply reports a failure.
                        session.liveHandler.removeCallbacksAndMessages(null);
                        if (!resultMap.containsKey("status")) {
                            Log.w("jsLog", "没有status字段");
                            return;
                        }
                        Object statusObj = resultMap.get("status");
                        if (!(statusObj instanceof Integer)) {
                            Log.w("jsLog", "status字段类型错误");
                            return;
                        }
                        Integer statusValue = (Integer) statusObj;
                        if (!assertionsDisabled && statusValue == null) {
                            throw new AssertionError();
                        }
                        // Only status 200 counts as success. Any other status raises error 6 on
                        // the listener, if one is set.
                        if (200 != statusValue) {
                            Log.e("jsLog", "code:51 status not 200");
                            if (session.liveListener != null) {
                                session.liveListener.onError(6);
                                return;
                            }
                            return;
                        }
                        if (session.deviceProbed) {
                            Log.w("jsLog", "该设备已被探测到无须重复探测");
                            return;
                        }
                        session.deviceProbed = true;
                        // Live data will now go to whichever address answered first.
                        session.liveChannel.setDestAddress(source);
                        // The first match decides retryCount: the local address gives 1, the relay
                        // 2, and the LAN address 3. If no address matches, the earlier value is
                        // kept.
                        if (session.localAddress.equals(source)) {
                            session.retryCount = 1;
                        } else if (session.relayAddress.equals(source)) {
                            session.retryCount = 2;
                        } else if (session.lanAddress.equals(source)) {
                            session.retryCount = 3;
                        }
                        // Tells the server the device is now reachable, sending status 1 together
                        // with the session token.
                        session.serverChannel.reqSendDeviceStatus(session.deviceName, session.token, 1);
                        return;
                    case 55: {
                        // Picks a stream quality grade from timestamp spacing, delivery delay and frame loss
                        if (!resultMap.containsKey("timerStamp")) {
                            Log.w("jsLog", "没有timerStamp字段");
                            return;
                        }
                        Object tsObj = resultMap.get("timerStamp");
                        if (!(tsObj instanceof Integer) && !(tsObj instanceof Long)) {
                            Log.w("jsLog", "timerStamp字段类型错误");
                            return;
                        }
                        Number tsValue = (Number) tsObj;
                        if (!assertionsDisabled && tsValue == null) {
                            throw new AssertionError();
                        }
                        long deviceTimestamp = tsValue.longValue();
                        session.timestampWindow.add(deviceTimestamp);
                        int windowGrade;
                        
                        // Fewer than six samples give the floor grade 5, so the window grade stays
                        // low until the spacing can be measured.
                        if (session.timestampWindow.size() < 6) {
                            windowGrade = session.minGrade;
                        } else {
                            // Removing the oldest entry leaves five, so the difference below spans
                            // four timestamp intervals. For example, after t1 to t6 arrive it is
                            // t6 minus t2.
                            session.timestampWindow.remove(0);
                            long current = session.timestampWindow.get(0);
                            long timerIntvValue = deviceTimestamp - current;

                            // Subtracts 6×500 ms plus the 800 ms margin. With a 4800 ms span,
                            // latency is 1000, so the quadratic is used.
                            long latency = (long) (timerIntvValue - session.latencyFactor * session.slotMs - session.latencyMarginMs);
                            if (latency <= 0) {
                                windowGrade = session.minGrade;
                            } else {
                                Log.d("jsLog", "size:" + session.timestampWindow.size() + "\tval:" + (timerIntvValue - (session.latencyFactor * session.slotMs)));
                                double debugVal = timerIntvValue - session.latencyFactor * session.slotMs;
                                // Uses the span minus 3000 ms. For a 4800 ms span this gives
                                // debugVal 1800, and 0.00001257×1800² + 0.01575×1800 + 9.281 ≈
                                // 78.36, which is truncated to grade 78 and clamped to the range 5
                                // to 120.
                                double gradeF = 1.257E-5d * Math.pow(debugVal, 2.0d) + (0.01575d * debugVal) + 9.281d;

                                windowGrade = (int) gradeF;
                                if (windowGrade < session.minGrade) {
                                    windowGrade = session.minGrade;
                                } else {
                                    int grade = windowGrade;
                                    int upper = session.maxGrade;
                                    if (grade > upper) {
                                        windowGrade = upper;
                                    }
                                }
                            }
                        }

                        // Estimates delivery delay as local time minus the device timestamp minus
                        // 200 ms, so this depends on the two clocks roughly agreeing.
                        long buffer = System.currentTimeMillis() - deviceTimestamp - session.pingOffsetMs;
                        // A delay of 1000 ms gives 6.684 + 12.84 + 2.148 ≈ 21.67, so grade 21. A
                        // delay of 0 or below gives grade 5.
                        int bufferGrade = buffer <= 0 ? session.minGrade : Math.max(Math.min((int) ((6.684E-6d * Math.pow(buffer, 2.0d)) + (0.01284d * buffer) + 2.148d), session.maxGrade), session.minGrade);

                        int senderLoss = SyrerixRtcEngine.frameFail;
                        int frameComplete = SyrerixRtcEngine.frameComplete;
                        // Frame loss counts only above 3 failures, and only when at most 70% of
                        // frames were completed. For example, 10 failed and 20 complete (66.7%)
                        // gives grade 20, while 10 failed and 30 complete (75%) gives 5.
                        int gradeSender = senderLoss <= session.minFrameFail ? session.minGrade : frameComplete != 0
                                && ((double) frameComplete) * 1.0d / ((double) (frameComplete + senderLoss)) > 0.7d
                                ? session.minGrade : Math.min(senderLoss * 2, session.maxGrade);

                        // The worst of the three measures wins.
                        int maxGrade = Math.max(Math.max(windowGrade, bufferGrade), gradeSender);
                        long now = System.currentTimeMillis();
                        // Hysteresis: the new grade must differ from the last sent grade by more
                        // than 4 and come more than 3000 ms after the last change. For example,
                        // moving from 5 to 9 sends nothing, while moving from 5 to 78 sends
                        // command 217 with the grade under the key sfq.
                        if (Math.abs(maxGrade - session.currentGrade) > session.stepThreshold && now - session.lastAdjustTime > ((long) session.adjustIntervalMs)) {
                            HashMap<String, Object> params = new HashMap<>();
                            MapPutUtil.putIntPair(217, params, "code", maxGrade, "sfq");
                            session.serverChannel.sendForwardCommand(session.deviceName, params);
                            session.currentGrade = maxGrade;
                            session.lastAdjustTime = now;
                            // Clearing the window means spacing is measured again from fresh
                            // samples after a change.
                            session.timestampWindow.clear();
                            return;
                        }
                        return;
                    }
                    default:
                        Log.w("jsLog", "udp unknown json code:" + codeValue);
                        return;
                }
            }

            case 1 -> {
                // Video is handled only when a static listener is registered. Without one, the
                // packet is dropped and the sessionId is not advanced.
                ISyrerixVideoData listener = LiveClientBase.videoDataListener;
                if (listener != null) {
                    byte msgFlag = packet.msgFlag;
                    byte[] payload = packet.payload;
                    // When not playing, or when the flag is 0, each packet is passed on raw.
                    // Otherwise packets are assembled into whole JPEG frames.
                    if (!session.playing || msgFlag == 0) {
                        listener.onMjpegPacket(session.deviceName, payload);
                    } else {
                        if (session.liveConfig == null) {
                            session.liveConfig = new JpegFrameBuilder();
                        }
                        JpegFrameBuilder config = session.liveConfig;
                        // The builder returns null until a frame is complete, so the listener
                        // receives only finished frames together with their valid length.
                        ByteBlock block = config.feed(packet);
                        if (block != null) {
                            LiveClientBase.videoDataListener.onMjpegFrame(session.deviceName, block.data, block.length);
                        }
                    }
                    // A flag of -4 advances sessionId whichever path delivered the packet.
                    if (-4 == msgFlag) {
                        session.sessionId = session.sessionId + 1;
                    }
                }
            }

            // Command replies are queued for commandQueueWorker rather than handled on the
            // receiving thread.
            case 4, 6 -> session.commandQueue.add(packet);
            case 7 -> session.playbackQueue.add(packet);
            // A pong resets the live channel's missed-ping counter, which keeps the connection
            // counted as alive.
            case 102 -> {
                Log.i("jsLog", "p2p-udp(pong)<--" + packet.remoteAddress.toString() + " " + packet);
                SyrerixLiveChannel channel = session.liveChannel;
                if (channel != null) {
                    channel.resetPingCount();
                }
            }
            default ->
                Log.e("jsLog", "p2p-udp unknown cmd type:" + (int) packet.cmd + packet.remoteAddress.toString());
        }
    }


    /**
     * Expects a little-endian header of stream id and data type (two bytes each) followed by the
     * media payload. Input shorter than four bytes makes getShort throw BufferUnderflowException.
     */
    public static void dispatchPlaybackMedia(P2pSession session, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        short streamId = buffer.getShort();
        short dataType = buffer.getShort();
        int activeStream = session.playbackStreamId;
        // Both ids are compared as unsigned 16-bit values. For example, a stream id read as short
        // -1 matches a playbackStreamId of 65535.
        if (activeStream < 0 || (streamId & 0xFFFF) == (activeStream & 0xFFFF)) {
            if (session.playbackListener == null) {
                return;
            }
            byte[] payload = new byte[buffer.remaining()];
            buffer.get(payload);
            Integer mainType = session.lastErrorCode;
            // In dual-stream mode, data types 0 and 1 are reported as the sub type. Every other
            // case uses the media type stored by startFileStream. The stream id stored there is
            // passed as the last argument.
            Integer subType = (session.dualStream
                    && (dataType == 0 || dataType == 1))
                    ? Integer.valueOf(dataType) : mainType;
            session.playbackListener.onDevicePlaybackMediaStreamData(
                    session.deviceName, payload, streamId, subType, session.lastStatus);
        }
    }

    @Override
    public final void onRecordPath(String devName) {
    }

    @Override
    public final void onDevicePlaybackMediaStreamError(String devUid) {
    }

    @Override
    public final int queryState() {
        return this.videoQueue.size();
    }

    /**
     * Creates the live channel, ack tracker and server channel only if they are missing, so
     * repeated calls reuse them. The server connect happens last, after the latency factor is set.
     */
    @Override
    public final void onSensorReading(String devName, int action, float slow) {
        if (this.liveChannel == null) {
            this.liveChannel = new SyrerixLiveChannel(this);
        }
        if (this.adaptiveController == null) {
            this.adaptiveController = new LiveAckTracker(this);
        }
        LiveAckTracker tracker = this.adaptiveController;
        // A factor of zero is replaced by 0.5 before it reaches the tracker.
        if (slow == 0.0f) {
            slow = 0.5f;
        }
        Log.e("Syrerix", "factor : " + slow);
        tracker.latencyFactor = slow;
        if (this.serverChannel == null) {
            this.serverChannel = new SyrerixServerChannel(this);
        }
        this.serverChannel.connect(devName, action);
    }

    /**
     * Takes effect only once onSensorReading has created the tracker, and uses the same
     * substitution of zero with 0.5.
     */
    @Override
    public final void setPlaybackSpeed(float f) {
        LiveAckTracker tracker = this.adaptiveController;
        if (tracker != null) {
            if (f == 0.0f) {
                f = 0.5f;
            }
            Log.e("Syrerix", "factor : " + f);
            tracker.latencyFactor = f;
        }
    }

    @Override
    public final void setRecording(boolean dual) {
        // Stored for channels created later, and also pushed to the current channel if one exists.
        // setMuted works the same way for single-lane mode.
        this.dualStream = dual;
        SyrerixSdcardChannel channel = this.sdcardChannel;
        if (channel != null) {
            channel.setPlaybackDualStream(dual);
        }
    }

    @Override
    public final void setMuted(boolean mute) {
        this.singleLane = mute;
        SyrerixSdcardChannel channel = this.sdcardChannel;
        if (channel != null) {
            channel.setPlaybackSingleLane(mute);
        }
    }

    @Override
    public final void onReady() {
    }

    /**
     * Does the same reset as releaseSdcard but logs nothing when there is no channel. The old
     * channel is closed outside the lock.
     */
    @Override
    public final void closePlayback(String devName) {
        SyrerixSdcardChannel channel;
        int generation;
        synchronized (this.stateLock) {
            this.pendingTask = null;
            this.sdcardReady = false;
            this.sdcardConnecting = false;
            this.playbackRequested = false;
            // The new generation is passed to releaseSdcardIfCurrent. If another thread bumps it
            // before that call, thread teardown is skipped.
            generation = ++this.sdcardGeneration;
            this.deviceUid = null;
            channel = this.sdcardChannel;
            this.sdcardChannel = null;
        }
        if (channel != null) {
            channel.close();
        }
        releaseSdcardIfCurrent(generation);
    }

    @Override
    public final void requestSdcardDateList(String devName) {
        // The lambda reads sdcardChannel and deviceUid when it runs, not when it is created, so a
        // deferred request uses the channel that exists at that time.
        runWhenSdcardReady(() -> this.sdcardChannel.reqSdcardDateList(this.deviceUid), "date-list");
    }

    @Override
    public final void requestFileList(int index, String devName) {
        // Resets the list counters before each new file-list request.
        this.fileListStart = 0;
        this.fileListCount = 0;
        runWhenSdcardReady(() -> this.sdcardChannel.reqFileNameList(this.deviceUid, index), "file-list");
    }

    @Override
    public final void sendProtoJson(String devName, String json) {
        this.serverChannel.sendProtoJsonString(devName, json);
    }

    @Override
    public final void requestFileInfo(int year, int month, int day, String fileName, Integer channelNo) {
        runWhenSdcardReady(() -> this.sdcardChannel.reqAviFileInfo(this.deviceUid, fileName, year, month, day, channelNo), "file-info-ch");
    }

    @Override
    public final void startFileStream(String fileName, int year, int month, int day, Integer channelNo,
            Integer streamId, Integer mediaType) {
        // Stores the media type and stream id for dispatchPlaybackMedia. With dual stream on and
        // stream id 1, only packets with stream id 1 pass. Otherwise the filter is -1 and
        // everything passes.
        this.playbackQueue.clear();
        this.lastErrorCode = mediaType;
        this.lastStatus = streamId;
        this.playbackStreamId = this.dualStream && streamId != null ? streamId.intValue() : -1;
        runWhenSdcardReady(() -> this.sdcardChannel.reqAviFileStreamStart(this.deviceUid, fileName, year, month, day,
                channelNo, streamId, mediaType), "stream-start-ch");
    }

    @Override
    public final void stopFileStream(String fileName, Integer channelNo, Integer streamId) {
        runWhenSdcardReady(() -> this.sdcardChannel.reqAviFileStreamStop(this.deviceUid, fileName, channelNo, streamId), "stream-stop-ch");
    }

    @Override
    public final void deleteMediaFile(int year, int month, int day, String fileName) {
        // Unlike the other SD requests, this one does not wait for readiness and requires
        // sdcardChannel to be set already.
        this.sdcardChannel.reqDeleteMediaFile(this.deviceUid, fileName, year, month, day);
    }

    /**
     * Runs the task at once if the channel is ready. Otherwise it parks the task in pendingTask
     * and, when no active channel exists, starts a connection through onDeviceMessage.
     */
    public final void runWhenSdcardReady(Runnable task, String action) {
        SyrerixSdcardChannel channel;
        boolean ready;
        synchronized (this.stateLock) {
            channel = this.sdcardChannel;
            // Needs the ready flag, a non-null channel and an active channel. An active channel
            // that is not yet marked ready only parks the task and opens nothing new.
            ready = this.sdcardReady && channel != null && channel.isActive();
            if (!ready) {
                this.pendingTask = task;
            }
        }
        if (ready) {
            task.run();
            return;
        }
        Log.d("jsLog", "SD请求等待通道注册: " + action);
        SyrerixSdcardChannel channel2 = this.sdcardChannel;
        if (channel2 == null || !channel2.isActive()) {
            onDeviceMessage(this.deviceName);
        }
    }

    /**
     * Recreates the SD-card thread and handler when there is none, when the thread has died, or
     * after a release has marked reconnectPending. Otherwise it only restores a missing handler on
     * the existing looper.
     */
    public final void ensureSdcardThread() {
        synchronized (this.stateLock) {
            HandlerThread thread = this.sdcardThread;
            // The old thread is quit only after any queued messages have been processed, because
            // quitSafely is used.
            if (thread == null || this.reconnectPending || !thread.isAlive()) {
                if (thread != null) {
                    thread.quitSafely();
                }
                this.reconnectPending = false;
                this.sdcardThread = new HandlerThread("SdcardThread");
                this.sdcardThread.start();
                this.sdcardHandler = new SdcardMessageHandler(this, this.sdcardThread.getLooper());
            } else if (this.sdcardHandler == null) {
                this.sdcardHandler = new SdcardMessageHandler(this, thread.getLooper());
            }
        }
    }

    /**
     * Clears every SD flag, drops deviceUid and pendingTask, and bumps the generation under the
     * lock, then closes the old channel outside it. With no channel it only logs a warning before
     * tearing down the thread.
     */
    public final void releaseSdcard() {
        SyrerixSdcardChannel channel;
        int generation;
        synchronized (this.stateLock) {
            this.pendingTask = null;
            this.sdcardReady = false;
            this.sdcardConnecting = false;
            this.playbackRequested = false;
            generation = ++this.sdcardGeneration;
            this.deviceUid = null;
            channel = this.sdcardChannel;
            this.sdcardChannel = null;
        }
        if (channel != null) {
            channel.close();
        } else {
            Log.w("jsLog", "p2p-udp关闭回看通道失败[通道对象为空或者不在激活状态]");
        }
        releaseSdcardIfCurrent(generation);
    }

    /**
     * Tears down the SD handler and thread only if the generation still equals the caller's. If a
     * connect has started since, its thread and handler are kept.
     */
    public final void releaseSdcardIfCurrent(int i) {
        synchronized (this.stateLock) {
            if (i != this.sdcardGeneration) {
                return;
            }
            // Marks the thread for rebuild, so that ensureSdcardThread will not reuse the one
            // being quit here.
            this.reconnectPending = true;
            if (this.sdcardHandler != null) {
                this.sdcardHandler.removeCallbacksAndMessages(null);
                this.sdcardHandler = null;
            }
            if (this.sdcardThread != null) {
                this.sdcardThread.quitSafely();
                this.sdcardThread = null;
            }
            this.deviceUid = null;
        }
    }

    /**
     * Returns false without writing when the live channel is missing or inactive. The target must
     * be an InetSocketAddress, or the cast throws.
     */
    public static boolean writeLiveData(P2pSession session, SocketAddress target, ByteBuf buf) {
        boolean ok;
        if (session.liveChannel == null || !session.liveChannel.isActive()) {
            Log.w("jsLog", "直播通道为空或通道未激活");
            ok = false;
        } else {
            session.liveChannel.writeData(new DatagramPacket(buf, (InetSocketAddress) target));
            ok = true;
        }
        return ok;
    }

    @Override
    public final void onAudioFrame(byte[] pcmFrame, short sampleRate) {
        // Audio is sent only over an active live channel. The sequence number advances only for
        // frames actually sent.
        if (this.liveChannel != null && this.liveChannel.isActive()) {
            this.frameSeq++;
            this.liveChannel.sendRecordData(pcmFrame, this.frameSeq, sampleRate);
        }
    }

    @Override
    public final void stopAll() {
        // Keeps every channel open and only discards queued video and any partly assembled JPEG
        // frame.
        this.videoQueue.clear();
        if (this.liveConfig != null) {
            this.liveConfig.reset();
        }
    }

    @Override
    public final void startAll() {
        if (this.liveConfig != null) {
            this.liveConfig.reset();
        }
        // Closes and drops the SD, live and server channels, so the next onSensorReading builds
        // new ones.
        releaseSdcard();
        if (this.liveChannel != null) {
            this.liveChannel.close();
            this.liveChannel = null;
        }
        if (this.serverChannel != null) {
            this.serverChannel.close();
            this.serverChannel = null;
        }
    }


    @Override
    public final void onDeviceMessage(String devName) {
        // Nothing happens without an active server channel, because the SD channel connects to
        // that channel's remote ip and port.
        SyrerixServerChannel server = this.serverChannel;
        if (server == null || !server.isActive()) {
            return;
        }
        String ip;
        int port;
        InetSocketAddress addr = this.serverChannel.remoteAddress();
        ip = addr.getHostString();
        port = addr.getPort();

        int generation = 0;
        SyrerixSdcardChannel toClose = null;

        synchronized (stateLock) {
            // A connection already in progress, or an active channel, ends the call so that no
            // duplicate channel is opened.
            if (sdcardConnecting
                    || (this.sdcardChannel != null && this.sdcardChannel.isActive())) {
                return;
            }
            // An inactive channel is detached and the generation bumped, so callbacks from it
            // become stale. It is closed outside the lock.
            toClose = this.sdcardChannel;
            if (toClose != null) {
                SyrerixSdcardChannel tmp = toClose;
                this.sdcardChannel = null;
                this.sdcardReady = false;
                this.sdcardConnecting = false;
                this.sdcardGeneration = this.sdcardGeneration + 1;
                toClose = tmp;
            }
            // A connect is attempted only when deviceUid is known. Otherwise the code falls back
            // to asking the server for a playback id. For example, with generation 4 and an
            // inactive channel present, the drop makes it 5 and the connect attempt uses 6.
            if (!TextUtils.isEmpty(this.deviceUid)) {
                this.sdcardConnecting = true;
                this.sdcardGeneration = this.sdcardGeneration + 1;
                generation = this.sdcardGeneration;
            }
        }

        if (toClose != null) {
            toClose.close();
        }


        if (generation != 0) {
            SyrerixSdcardChannel channel = null;
            synchronized (this.stateLock) {
                // Rechecks under the lock: if another call changed the generation, created a
                // channel, or cleared the connecting flag in the meantime, this attempt gives up.
                if (this.sdcardConnecting && generation == this.sdcardGeneration && this.sdcardChannel == null) {
                    // If deviceUid was cleared between the two locked sections, connecting is
                    // cancelled and a playback id is requested instead.
                    if (TextUtils.isEmpty(this.deviceUid)) {
                        this.sdcardConnecting = false;
                    } else {
                        // The listener and the channel carry the same generation, so their later
                        // callbacks can be matched against the current one.
                        channel = new SyrerixSdcardChannel(new PlaybackStopListener(this, generation));
                        channel.setGeneration(generation);
                        this.sdcardChannel = channel;
                        this.sdcardReady = false;
                    }
                } else {
                    return;
                }
            }
            if (channel == null) {
                requestPlaybackIfIdle(devName);
                return;
            }

            // Applies the current dual-stream and single-lane settings before connecting, so the
            // new channel starts with them.
            channel.setPlaybackDualStream(this.dualStream);
            channel.setPlaybackSingleLane(this.singleLane);

            try {
                channel.connect(ip, port);
            }catch (RuntimeException e) {
                synchronized (this.stateLock) {
                    // On a failed connect, the state is rolled back only if this channel is still
                    // the current one. The generation is bumped, the channel is closed, and the
                    // exception is rethrown to the caller.
                    if (this.sdcardChannel == channel) {
                        this.sdcardGeneration = this.sdcardGeneration + 1;
                        this.sdcardChannel = null;
                        this.sdcardConnecting = false;
                        this.sdcardReady = false;
                    }
                }

                channel.close();
                throw e;
            }

        } else {
            requestPlaybackIfIdle(devName);
        }
    }

    /**
     * Asks for a playback id at most once until the flag is cleared, and only over an active
     * server channel.
     */
    public final void requestPlaybackIfIdle(String devName) {
        SyrerixServerChannel server = this.serverChannel;
        if (server != null && server.isActive()) {
            if (!this.playbackRequested) {
                this.playbackRequested = true;
                this.serverChannel.reqPlaybackId(devName);
            }
        }
    }

}
