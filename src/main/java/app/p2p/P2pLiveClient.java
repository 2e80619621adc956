/*
 * Runs one device session from the client side across three netty-backed channel objects. The
 * control connection (controlChannel) carries server requests, the UDP video channel
 * (videoChannel) carries media, and the playback relay (relayChannel) carries replay and album
 * requests. dispatchPacket is the path for incoming UDP packets. It sends MJPEG data to the shared
 * callback, queues other media and ack packets for the dispatch helpers, and handles JSON replies.
 * Those replies drive address probing (codes 21 and 51) and adaptive quality (code 55).
 * setFloatParam must run first, because it creates the video channel, the quality scaler and the
 * control connection that most other methods use. sendText opens the relay, and stopConnection or
 * stopStream tears channels down.
 */
package app.p2p;

import app.rtc.task.SdkLog;

import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.syrerix.rtc.ISyrerixLiveListener;
import com.syrerix.rtc.ISyrerixPlaybackListener;
import com.syrerix.rtc.ISyrerixVideoData;
import com.syrerix.rtc.SyrerixRtcEngine;

import io.netty.buffer.ByteBuf;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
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
 * Holds the per-session state that dispatchPacket writes and the send methods read: the channel
 * objects, the candidate addresses used to classify the probe reply, the packet queues, and the
 * bookkeeping for quality grades.
 */
public final class P2pLiveClient
        extends LiveSession {
    /**
     * The static block sets this to true, so every "!assertionsDisabled && ..." guard below is
     * skipped.
     */
    public static final boolean assertionsDisabled;
    public HandlerThread probeThread;
    public CommandHandler probeHandler;
    public P2pClient controlChannel;
    public HandlerThread connectThread;
    public ProbeHandler connectHandler;
    public SdClient relayChannel;
    public UdpChannelManager videoChannel;
    public DeviceListSender qualityScaler;
    /**
     * Filled by a code-21 reply from its ip and port fields, then sent to the server as cliIp and
     * cliPort.
     */
    public InetSocketAddress localAddress;
    public InetSocketAddress wanAddress;
    /**
     * lanAddress, wanAddress and relayAddress are compared with the sender of the code-51 reply to
     * choose streamType. lanAddress must be non-null by then, because equals is called on it
     * first.
     */
    public InetSocketAddress lanAddress;
    /**
     * Must hold an InetSocketAddress when code 21 arrives, because the registration request casts
     * it and reads its host and port.
     */
    public SocketAddress natAddress;
    public SocketAddress relayAddress;
    /**
     * Set by the first code-51 reply with status 200. Later successful replies are only logged and
     * do not re-register.
     */
    public boolean connected;
    /**
     * getState reports its size and startStream empties it.
     */
    public final CopyOnWriteArrayList pendingCommands;
    public final PacketDispatchTask jsonSender;
    /**
     * One mebibyte (1024 * 1024 bytes), allocated once per session.
     */
    public final byte[] receiveBuffer;
    /**
     * Every playback request on relayChannel carries this value. closeProbe sets it back to null.
     */
    public String forwardId;
    /**
     * dispatchPacket appends packets with cmd 4 and cmd 6 here. Packets with cmd 7 go to
     * ackPackets. Copy-on-write lists let the network thread add while another thread iterates.
     */
    public final CopyOnWriteArrayList videoPackets;
    public final AudioDispatchThread udpReceiver;
    public final CopyOnWriteArrayList ackPackets;
    public final PlaybackDispatchThread responseHandler;
    /**
     * Constants for the code-55 grade: a 500 ms frame interval, a six-stamp window, an 800 ms
     * slack, and 200 ms of assumed network delay. Every grade is clamped to the range 5 to 120.
     */
    public final long frameIntervalMs;
    public final long frameWindow;
    public final long latencyOffsetMs;
    public final long networkDelayMs;
    public final int frameFailThreshold;
    /**
     * A new grade is sent only if it differs from currentGrade by more than 4. At least 3000 ms
     * must also have passed since the previous send.
     */
    public final int gradeChangeThreshold;
    public final int adjustIntervalMs;
    public final int minGrade;
    public final int maxGrade;
    /**
     * The grade last forwarded with code 217. It starts at minGrade, so the first change must
     * exceed 4 grades above 5.
     */
    public int currentGrade;
    /**
     * Starting at zero means the first adjustment is never held back by the 3000 ms interval.
     */
    public long lastAdjustTime;
    /**
     * A raw list of boxed Long device timestamps, used as the sliding window for the spacing
     * grade.
     */
    public final ArrayList timerStamps;
    /**
     * Pre-incremented in sendPacket, so the first media packet carries sequence 1.
     */
    public int sendSeq;
    public int playbackSeq;
    /**
     * stopIntText resets both playback counters to 0.
     */
    public int playbackOffset;
    public int playbackCursor;
    public final ExecutorService executor;
    public String liveForwardId;
    public String deviceAddress;
    public int retryCount;
    public int workMode;
    public int liveTimeoutCount;

    /**
     * Builds only the queues, constants and helper objects. The channels and the quality scaler
     * are created later by setFloatParam. Each helper receives this instance.
     */
    public P2pLiveClient(String sessionId, String deviceNo, String extra) {
        super(sessionId, deviceNo, extra);
        this.executor = Executors.newFixedThreadPool(3);
        this.pendingCommands = new CopyOnWriteArrayList();
        this.jsonSender = new PacketDispatchTask(this);
        this.receiveBuffer = new byte[1048576];
        this.videoPackets = new CopyOnWriteArrayList();
        this.udpReceiver = new AudioDispatchThread(this);
        this.ackPackets = new CopyOnWriteArrayList();
        this.responseHandler = new PlaybackDispatchThread(this);
        this.frameIntervalMs = 500L;
        this.frameWindow = 6L;
        this.latencyOffsetMs = 800L;
        this.networkDelayMs = 200L;
        this.frameFailThreshold = 3;
        this.gradeChangeThreshold = 4;
        this.adjustIntervalMs = 3000;
        this.minGrade = 5;
        this.maxGrade = 120;
        this.currentGrade = 5;
        this.lastAdjustTime = 0L;
        this.timerStamps = new ArrayList();
    }

    /**
     * Static entry point for a decoded UDP packet. The cmd value picks the route: 0 is JSON
     * control, 1 is MJPEG to the callback, 4 and 6 go to videoPackets, 7 goes to ackPackets, and
     * 102 is a logged pong. A null packet is ignored.
     */
    public static void dispatchPacket(P2pLiveClient context, Packet packet) {
        if (packet != null) {
            short cmd = packet.cmd;
            byte[] payload = packet.payload;
            if (cmd != 0) {
                // Only cmd 1, 4 and 6 continue to the media branch. cmd 7 and cmd 102 are handled
                // here, and any other value is logged as unknown along with the sender address.
                // Each of these paths returns.
                if (cmd != 1 && cmd != 4 && cmd != 6) {
                    if (cmd == 7) {
                        context.ackPackets.add(packet);
                    } else if (cmd != 102) {
                        Log.e("jsLog", "p2p-udp unknown cmd type:" + (int) packet.cmd + packet.remoteAddress.toString());
                    } else {
                        Log.i("jsLog", "p2p-udp(pong)<--" + packet.remoteAddress.toString() + " " + packet);
                    }

                    return;
                }

                if (cmd == 1) {
                    // videoData is read without an instance inside a static method, so one
                    // callback is shared by all sessions. If none is set, the frame is dropped.
                    ISyrerixVideoData videoCallback = videoData;
                    if (videoCallback != null) {
                        videoCallback.onMjpegPacket(context.sessionId, payload);
                    }
                } else {
                    context.videoPackets.add(packet);
                }
            } else {
                // The sender is captured before parsing, because codes 21 and 51 treat it as the
                // address that answered the probe.
                InetSocketAddress address = packet.remoteAddress;
                HashMap fields = new HashMap();

                try {
                    String json = new String(payload);
                    JSONObject object = new JSONObject(json);
                    Locale.getDefault();
                    Log.i("jsLog", "json<--".concat(json));
                    Iterator keys = object.keys();

                    // Values keep their org.json types, so the casts below need code, port and
                    // status to arrive as values parsed to Integer, timerStamp as a number, and ip
                    // as a string.
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        fields.put(key, object.get(key));
                    }
                } catch (JSONException e) {
                    Log.w("jsLog", "解析json出错:" + e.getLocalizedMessage());
                    return;
                }

                // A message without a code field is only logged.
                if (!fields.containsKey("code")) {
                    Log.w("jsLog", "!!!必须携带code字段!!!");
                } else {
                    Integer code = (Integer) fields.get("code");
                    if (!assertionsDisabled && code == null) {
                        throw new AssertionError();
                    }

                    int codeValue = code;
                    switch (codeValue) {
                        // Code 21 reports this client's local endpoint. The probe handler stops
                        // pending message 1 and is sent message 2 aimed at the replying address.
                        // The server then gets a code-10 registration with the local and NAT
                        // endpoints.
                        case 21: {
                            String ip = (String) fields.get("ip");
                            Integer port = (Integer) fields.get("port");
                            if (!assertionsDisabled && port == null) {
                                throw new AssertionError();
                            }

                            context.localAddress = new InetSocketAddress(ip, port);

                            context.connectHandler.removeMessages(1);
                            ProbeHandler handler = context.connectHandler;
                            // targetAddress is set before message 2 is queued, so the handler has
                            // the target when it processes that message.
                            handler.targetAddress = address;
                            handler.sendEmptyMessage(2);

                            P2pClient client = context.controlChannel;
                            InetSocketAddress cliAddress = context.localAddress;
                            SocketAddress cliNatAddress = context.natAddress;
                            String target = context.sessionId;
                            String token = context.deviceNo;
                            // A null context means the control connection is not up. The
                            // registration is then skipped silently, while the probe messages
                            // above are still sent.
                            if (client.context != null) {
                                HashMap request = new HashMap();
                                request.put("code", 10);
                                request.put("cliIp", cliAddress.getAddress().getHostAddress());
                                request.put("cliPort", cliAddress.getPort());
                                InetSocketAddress cliNatSocket = (InetSocketAddress) cliNatAddress;
                                request.put("cliNatIp", cliNatSocket.getAddress().getHostAddress());
                                request.put("cliNatPort", cliNatSocket.getPort());
                                request.put("devTarget", target);
                                request.put("devToken", token);

                                String requestJson = (new JSONObject(request)).toString();
                                Packet outgoing = Packet.ofString(requestJson, (String) null);
                                client.context.writeAndFlush(outgoing);
                                Locale.getDefault();
                                // The device token is kept out of the log
                                JSONObject loggedRequest = new JSONObject(request);
                                loggedRequest.remove("devToken");
                                SdkLog.logger.info("SS-->".concat(loggedRequest.toString()));
                            }
                            break;
                        }
                        case 51: {
                            // Every pending probe message and callback is cancelled first,
                            // whatever the status, so no further probes go out after any code-51
                            // reply.
                            context.connectHandler.removeCallbacksAndMessages(null);
                            if (!fields.containsKey("status")) {
                                Log.w("jsLog", "没有status字段");
                            } else {
                                Integer status = (Integer) fields.get("status");
                                if (!assertionsDisabled && status == null) {
                                    throw new AssertionError();
                                }

                                // Any status other than 200 reports CODE_DEVICE_PROBE_FAIL to the
                                // live listener, and connected stays false.
                                if (200 != status) {
                                    Log.e("jsLog", "code:51 status not 200");
                                    ISyrerixLiveListener listener = context.liveListener;
                                    if (listener != null) {
                                        listener.onError(SyrerixRtcEngine.CODE_DEVICE_PROBE_FAIL);
                                    }
                                } else if (context.connected) {
                                    Log.w("jsLog", "该设备已被探测到无须重复探测");
                                } else {
                                    context.connected = true;
                                    // From here on, sendPacket sends media to the address that
                                    // answered the probe. videoChannel must already exist, which
                                    // setFloatParam ensures.
                                    context.videoChannel.relayAddress = address;
                                    // Picks the path type from the replying address: the LAN
                                    // address gives 1, the WAN address gives 2, and the relay
                                    // address gives 3. An address matching none leaves streamType
                                    // unchanged.
                                    if (context.lanAddress.equals(address)) {
                                        context.streamType = 1;
                                    } else if (context.wanAddress.equals(address)) {
                                        context.streamType = 2;
                                    } else if (context.relayAddress.equals(address)) {
                                        context.streamType = 3;
                                    }

                                    P2pClient client = context.controlChannel;
                                    String target = context.sessionId;
                                    String token = context.deviceNo;
                                    if (client.context != null) {
                                        HashMap request = new HashMap();
                                        // Confirms the chosen path to the server with code 52 and
                                        // status 1.
                                        StringMapUtils.putStringPair(52, request, "code", "devTarget", target);
                                        request.put("devToken", token);
                                        request.put("status", 1);

                                        String requestJson = (new JSONObject(request)).toString();
                                        Packet outgoing = Packet.ofString(requestJson, (String) null);
                                        client.context.writeAndFlush(outgoing);
                                        Locale.getDefault();
                                        // The device token is kept out of the log
                                        JSONObject loggedRequest = new JSONObject(request);
                                        loggedRequest.remove("devToken");
                                        SdkLog.logger.info("SS-->".concat(loggedRequest.toString()));
                                    }
                                }
                            }
                            break;
                        }
                        // Code 55 carries a device timestamp. Three grades (timestamp spacing,
                        // transport delay and frame failures) are computed, and the largest is
                        // forwarded as the new quality level.
                        case 55: {
                            if (!fields.containsKey("timerStamp")) {
                                Log.w("jsLog", "没有timerStamp字段");
                            } else {
                                Number timerStampValue = (Number) fields.get("timerStamp");
                                if (!assertionsDisabled && timerStampValue == null) {
                                    throw new AssertionError();
                                }

                                long timerStamp = timerStampValue.longValue();

                                // Quality grade derived from the spacing of the last device timestamps
                                int grade;
                                // The list grows to 6 and drops its oldest entry, leaving 5. The
                                // span therefore covers the newest five stamps, four intervals in
                                // all. The first five messages always give minGrade, and each
                                // message after that computes a grade.
                                context.timerStamps.add(timerStamp);
                                if (context.timerStamps.size() < context.frameWindow) {
                                    grade = context.minGrade;
                                } else {
                                    context.timerStamps.remove(0);
                                    long span = timerStamp - (Long) context.timerStamps.get(0);
                                    // The check subtracts the 800 ms slack but the formula input
                                    // below does not. For example, a span of 4000 passes (4000 -
                                    // 3000 - 800 = 200), and excess 1000 gives 15.75 + 12.57 +
                                    // 9.281 = 37.6, so grade 37. Just past the threshold (excess
                                    // 800), the grade is already 29.
                                    if (span - context.frameWindow * context.frameIntervalMs - context.latencyOffsetMs <= 0L) {
                                        grade = context.minGrade;
                                    } else {
                                        Log.d("jsLog", "size:" + context.timerStamps.size() + "\tval:" + (span - context.frameWindow * context.frameIntervalMs));
                                        double excess = span - context.frameWindow * context.frameIntervalMs;
                                        int computed = (int) (excess * 0.01575D + Math.pow(excess, 2.0D) * 1.257E-5D + 9.281D);
                                        int minGrade = context.minGrade;
                                        if (computed < minGrade) {
                                            grade = minGrade;
                                        } else {
                                            // Results above 120 are capped at maxGrade.
                                            grade = Math.min(computed, context.maxGrade);
                                        }
                                    }
                                }

                                // Quality grade derived from the transport delay
                                long delay = System.currentTimeMillis() - timerStamp - context.networkDelayMs;
                                int delayGrade;
                                if (delay <= 0L) {
                                    delayGrade = context.minGrade;
                                } else {
                                    double delayMs = delay;
                                    delayGrade = Math.max(Math.min((int) (delayMs * 0.01284D + Math.pow(delayMs, 2.0D) * 6.684E-6D + 2.148D), context.maxGrade), context.minGrade);
                                }

                                // Quality grade derived from failed frames
                                int frameFail = SyrerixRtcEngine.frameFail;
                                int failGrade;
                                if (frameFail <= context.frameFailThreshold) {
                                    failGrade = context.minGrade;
                                } else {
                                    int frameComplete = SyrerixRtcEngine.frameComplete;
                                    // If nothing has completed, the ratio is skipped, so the
                                    // failure count alone decides the grade.
                                    if (frameComplete != 0 && frameComplete * 1.0D / (frameComplete + frameFail) > 0.7D) {
                                        failGrade = context.minGrade;
                                    } else {
                                        failGrade = Math.min(frameFail * 2, context.maxGrade);
                                    }
                                }

                                int targetGrade = Math.max(Math.max(grade, delayGrade), failGrade);
                                long now = System.currentTimeMillis();
                                // Example: with currentGrade 5, a target of 9 differs by only 4
                                // and is not sent, while a target of 10 is sent, provided more
                                // than 3000 ms have passed since the last send.
                                if (Math.abs(targetGrade - context.currentGrade) > context.gradeChangeThreshold && now - context.lastAdjustTime > context.adjustIntervalMs) {
                                    HashMap request = new HashMap();
                                    // Forwards code 217 with the target grade under sfq to this
                                    // session's device.
                                    MapUtils.putPair(217, request, "code", targetGrade, "sfq");
                                    context.controlChannel.forwardJson(context.sessionId, request);

                                    context.currentGrade = targetGrade;
                                    context.lastAdjustTime = now;
                                    // Clearing the window means the next five timestamps report
                                    // minGrade again, so the spacing grade cannot trigger another
                                    // change right away.
                                    context.timerStamps.clear();
                                }
                            }
                            break;
                        }
                        default:
                            // Only codes 21, 51 and 55 are handled; any other code is logged and
                            // ignored.
                            Log.w("jsLog", "udp unknown json code:" + codeValue);
                    }
                }

            }
        }
    }

    /**
     * Closes the playback relay whether or not its netty channel is active. A missing channel is
     * logged.
     */
    public final void closeRelayIfActive() {
        SdClient channel = this.relayChannel;
        if (channel != null) {
            channel = this.relayChannel;
            if (channel.context != null) {
                channel.context.close();
                channel.context = null;
            }

            // The event loop is shut down even when the context was already null, so eventLoop
            // must be non-null on every SdClient.
            channel.eventLoop.shutdownGracefully();
            // Clearing the field lets sendText build a fresh SdClient the next time the relay is
            // opened.
            this.relayChannel = null;
        } else {
            Log.w("jsLog", "p2p-udp关闭回看通道失败[通道对象为空或者不在激活状态]");
        }
    }

    /**
     * Closes the channel, then shuts down its event loop group, nulling each reference so a second
     * call does nothing. Once the field is null, sendPacket and sendDatagram stop writing, and
     * setFloatParam creates a new manager.
     */
    public final void closeVideoChannel() {
        UdpChannelManager connection = this.videoChannel;
        if (connection != null) {
            if (connection.context != null) {
                connection.context.close();
                connection.context = null;
            }

            if (connection.eventLoopGroup != null) {
                connection.eventLoopGroup.shutdownGracefully();
                connection.eventLoopGroup = null;
            }

            this.videoChannel = null;
        }
    }

    /**
     * Stops the scaler and the connect thread, then closes the relay and video channels; the
     * control connection stays open. The scaler must exist, because stop is called without a null
     * check. A non-empty reason is treated as a failure and reported to the live listener as error
     * 1.
     */
    public final void stopConnection(String reason) {
        qualityScaler.stop();
        if (this.connectHandler != null) {
            // Pending messages are removed before quitSafely. Messages already due would otherwise
            // still run against a half-closed session.
            this.connectHandler.removeCallbacksAndMessages(null);
            this.connectHandler = null;
        }

        if (this.connectThread != null) {
            this.connectThread.quitSafely();
            this.connectThread = null;
        }

        this.closeRelayIfActive();
        this.closeVideoChannel();
        if (TextUtils.isEmpty(reason)) {
            Log.d("jsLog", "正常关闭p2p通讯");
        } else {
            Log.w("jsLog", "服务器通道断开异常-->" + reason);
            ISyrerixLiveListener listener = liveListener;
            if (listener != null) {
                listener.onError(1);
            }
        }
    }

    /**
     * Sends code 422 for one album page over relayChannel, tagged with the current forwardId. The
     * relay must have been opened by sendText, because it is used without a null check.
     */
    @Override
    public final void sendIntText(int albumPageId, String deviceId) {
        SdClient channel = relayChannel;
        String currentForwardId = forwardId;

        HashMap request = new HashMap();
        StringMapUtils.putStringPair(422, request, "code", "forwardId", currentForwardId);
        request.put("devId", deviceId);
        request.put("albumPageId", albumPageId);
        channel.sendJson(request);
    }

    /**
     * Stops the probe handler and its thread and clears forwardId. Playback requests made
     * afterwards carry a null forwardId. A non-zero errorCode is reported to the playback listener
     * as error 11, whatever its value.
     */
    public final void closeProbe(int errorCode) {
        if (this.probeHandler != null) {
            this.probeHandler.removeCallbacksAndMessages(null);
            this.probeHandler = null;
        }

        if (this.probeThread != null) {
            this.probeThread.quitSafely();
            this.probeThread = null;
        }

        this.forwardId = null;
        if (errorCode != 0) {
            ISyrerixPlaybackListener listener = this.playbackListener;
            if (listener != null) {
                listener.onDevicePlaybackError(11);
            }
        }

    }

    /**
     * The caller's JSON is written unchanged to the control connection and logged in full, without
     * the devToken removal used elsewhere. It is skipped while the connection is down.
     */
    @Override
    public final void seekTask(String json) {
        P2pClient client = this.controlChannel;
        if (client.context != null) {
            Packet packet = Packet.ofString(json, (String) null);
            client.context.writeAndFlush(packet);
            Locale.getDefault();
            SdkLog.logger.info("SS-->".concat(json));
        }
    }

    @Override
    public final void setState(int state) {
    }

    /**
     * Code 416 for an album page, built like sendIntText but with a different request code.
     */
    @Override
    public final void startIntText(int albumPageId, String deviceId) {
        SdClient channel = this.relayChannel;
        String currentForwardId = this.forwardId;
        HashMap request = new HashMap();
        StringMapUtils.putStringPair(416, request, "code", "forwardId", currentForwardId);
        request.put("devId", deviceId);
        request.put("albumPageId", albumPageId);
        channel.sendJson(request);
    }

    /**
     * Code 414 with the device id, sent over the playback relay.
     */
    @Override
    public final void pauseTask(String deviceId) {
        SdClient channel = this.relayChannel;
        String currentForwardId = this.forwardId;
        HashMap request = new HashMap();
        StringMapUtils.putStringPair(414, request, "code", "forwardId", currentForwardId);
        request.put("devId", deviceId);
        channel.sendJson(request);
    }

    /**
     * Device settings like this one go through controlChannel.forwardJson to the given target,
     * which may differ from this session's id. controlChannel must exist.
     */
    @Override
    public final void logIntText(int camId, String target) {
        HashMap request = new HashMap();
        MapUtils.putPair(222, request, "code", camId, "camId");
        this.controlChannel.forwardJson(target, request);
    }

    @Override
    public final void resetIntText(int irLed, String target) {
        HashMap request = new HashMap();
        MapUtils.putPair(202, request, "code", irLed, "IrLed");
        this.controlChannel.forwardJson(target, request);
    }

    /**
     * playbackSeq is updated only when a sequence is supplied. The optional udpPlayback and
     * udpPlayBackSeq keys, with the capital B as written, are added only when non-null, so the
     * device can tell the options were not given.
     */
    @Override
    public final void sendControl(int date, int hours, int minute, Integer udpPlayback, Integer udpPlaybackSeq, String deviceId) {
        if (udpPlaybackSeq != null) {
            this.playbackSeq = udpPlaybackSeq;
        }

        SdClient channel = this.relayChannel;
        String currentForwardId = this.forwardId;
        HashMap request = new HashMap();
        StringMapUtils.putStringPair(406, request, "code", "forwardId", currentForwardId);
        request.put("devId", deviceId);
        request.put("date", date);
        MapUtils.putPair(hours, request, "hours", minute, "minute");
        if (udpPlayback != null) {
            request.put("udpPlayback", udpPlayback);
        }

        if (udpPlaybackSeq != null) {
            request.put("udpPlayBackSeq", udpPlaybackSeq);
        }

        channel.sendJson(request);
    }

    /**
     * A bare code-207 request with no other fields.
     */
    @Override
    public final void deliverTask(String target) {
        HashMap request = new HashMap();
        request.put("code", 207);
        this.controlChannel.forwardJson(target, request);
    }

    /**
     * Static UDP send used with an explicit destination. It returns true whenever the video
     * channel reports active, not whether the write succeeded, since netty completes writes
     * asynchronously. An inactive or missing channel logs and returns false.
     */
    public static boolean sendDatagram(P2pLiveClient context, SocketAddress socketAddress, ByteBuf buffer) {
        UdpChannelManager connection = context.videoChannel;
        boolean sent = false;
        if (connection != null && connection.isActive()) {
            UdpChannelManager activeConnection = context.videoChannel;
            // The destination must be an InetSocketAddress, or the cast throws.
            DatagramPacket datagram = new DatagramPacket(buffer, (InetSocketAddress) socketAddress);
            if (activeConnection.context != null) {
                activeConnection.context.writeAndFlush(datagram);
            }

            sent = true;
        } else {
            Log.w("jsLog", "直播通道为空或通道未激活");
        }

        return sent;
    }

    @Override
    public final void emitIntText(int mirrorFlip, String target) {
        HashMap request = new HashMap();
        MapUtils.putPair(216, request, "code", mirrorFlip, "mirrorFlip");
        this.controlChannel.forwardJson(target, request);
    }

    /**
     * Sends media over the video channel to the address stored when the code-51 reply was handled,
     * tagged with the channel's forwardId. The sequence advances only while the channel is active,
     * and it advances even if the context is null and nothing is written.
     */
    @Override
    public final void sendPacket(byte[] data, short type) {
        UdpChannelManager connection = this.videoChannel;
        if (connection != null && connection.isActive()) {
            UdpChannelManager activeConnection = this.videoChannel;
            int seq = ++this.sendSeq;
            if (activeConnection.context != null) {
                Packet outgoing = Packet.ofBytes(data, activeConnection.forwardId, seq, type);
                ByteBuf buffer = Packet.toBuffer(outgoing);
                activeConnection.context.writeAndFlush(new DatagramPacket(buffer, activeConnection.relayAddress));
            }
        }
    }

    /**
     * Code 203 with sdMoveMode, forwarded through the control connection.
     */
    @Override
    public final void reportIntText(int sdMoveMode, String target) {
        HashMap request = new HashMap();
        MapUtils.putPair(203, request, "code", sdMoveMode, "sdMoveMode");
        this.controlChannel.forwardJson(target, request);
    }

    /**
     * Code 408 on the relay, carrying only the forwardId and the device id.
     */
    @Override
    public final void logTask(String deviceId) {
        SdClient channel = this.relayChannel;
        String currentForwardId = this.forwardId;
        HashMap request = new HashMap();
        StringMapUtils.putStringPair(408, request, "code", "forwardId", currentForwardId);
        request.put("devId", deviceId);
        channel.sendJson(request);
    }

    /**
     * Code 412 with a date and time, using the same layout as startPlaybackAt but a different
     * request code.
     */
    @Override
    public final void sendCommand(int date, int hours, int minute, String deviceId) {
        SdClient channel = this.relayChannel;
        String currentForwardId = this.forwardId;
        HashMap request = new HashMap();
        StringMapUtils.putStringPair(412, request, "code", "forwardId", currentForwardId);
        request.put("devId", deviceId);
        request.put("date", date);
        MapUtils.putPair(hours, request, "hours", minute, "minute");
        channel.sendJson(request);
    }

    /**
     * Code 210 with instLed.
     */
    @Override
    public final void pauseIntText(int instLed, String target) {
        HashMap request = new HashMap();
        MapUtils.putPair(210, request, "code", instLed, "instLed");
        this.controlChannel.forwardJson(target, request);
    }

    /**
     * The request carries only the code and forwardId; deviceId is not put in the map.
     */
    @Override
    public final void resetTask(String deviceId) {
        SdClient channel = this.relayChannel;
        String currentForwardId = this.forwardId;
        HashMap request = new HashMap();
        StringMapUtils.putStringPair(400, request, "code", "forwardId", currentForwardId);
        channel.sendJson(request);
    }

    /**
     * Code 220 with ledEI, forwarded to the target.
     */
    @Override
    public final void resumeIntText(int ledEI, String target) {
        HashMap request = new HashMap();
        MapUtils.putPair(220, request, "code", ledEI, "ledEI");
        this.controlChannel.forwardJson(target, request);
    }

    /**
     * Session start: creates the video channel, the quality scaler and the control client if
     * absent, then connects the control client. Repeated calls reuse the existing objects. The
     * factor has a floor of 0.5, so 0.3 becomes 0.5 while 0.8 is kept.
     */
    @Override
    public final void setFloatParam(String host, int port, float factor) {
        if (this.videoChannel == null) {
            this.videoChannel = new UdpChannelManager(this);
        }

        if (this.qualityScaler == null) {
            this.qualityScaler = new DeviceListSender(this);
        }

        DeviceListSender scaler = this.qualityScaler;
        if ((double) factor < 0.5D) {
            factor = 0.5F;
        }

        Log.e("Syrerix", "factor : " + factor);
        scaler.scale = factor;
        if (this.controlChannel == null) {
            this.controlChannel = new P2pClient(this);
        }

        this.controlChannel.connect(port, host);
    }

    /**
     * Forwards a request whose only field is the caller's code, letting callers send codes that
     * have no dedicated method.
     */
    @Override
    public final void deliverIntText(int code, String target) {
        HashMap request = new HashMap();
        request.put("code", code);
        this.controlChannel.forwardJson(target, request);
    }

    /**
     * Code 204 with the network name under s and the password under p, always addressed to this
     * session's device. setTriple adds a user under u.
     */
    @Override
    public final void startPair(String ssid, String password) {
        HashMap request = new HashMap();
        StringMapUtils.putStringPair(204, request, "code", "s", ssid);
        request.put("p", password);
        this.controlChannel.forwardJson(this.sessionId, request);
    }

    @Override
    public final void notifyIntText(int moveGrade, String target) {
        HashMap request = new HashMap();
        MapUtils.putPair(206, request, "code", moveGrade, "moveGrade");
        this.controlChannel.forwardJson(target, request);
    }

    /**
     * Unlike the forwarders, this writes code 36 straight to the control connection and logs the
     * full request. It is skipped when the connection is down.
     */
    @Override
    public final void setKey(String deviceTarget) {
        P2pClient client = this.controlChannel;
        if (client.context != null) {
            HashMap request = new HashMap();
            request.put("code", 36);
            request.put("devTarget", deviceTarget);
            String requestJson = (new JSONObject(request)).toString();
            Packet packet = Packet.ofString(requestJson, (String) null);
            client.context.writeAndFlush(packet);
            Locale.getDefault();
            SdkLog.logger.info("SS-->".concat(requestJson));
        }
    }

    /**
     * Code 223, always addressed to this session rather than a caller-given target.
     */
    @Override
    public final void pauseStream() {
        HashMap request = new HashMap();
        request.put("code", 223);
        this.controlChannel.forwardJson(this.sessionId, request);
    }

    /**
     * Code 205 with moveAlert.
     */
    @Override
    public final void setIntKey(int moveAlert, String target) {
        HashMap request = new HashMap();
        MapUtils.putPair(205, request, "code", moveAlert, "moveAlert");
        this.controlChannel.forwardJson(target, request);
    }

    /**
     * Code 420 with both album page and image ids on the relay.
     */
    @Override
    public final void setIntParam(String deviceId, int albumPageId, int albumJpegId) {
        SdClient channel = this.relayChannel;
        String currentForwardId = this.forwardId;
        HashMap request = new HashMap();
        StringMapUtils.putStringPair(420, request, "code", "forwardId", currentForwardId);
        request.put("devId", deviceId);
        request.put("albumPageId", albumPageId);
        request.put("albumJpegId", albumJpegId);
        channel.sendJson(request);
    }

    /**
     * Returns the number of queued pending commands, not a connection state.
     */
    @Override
    public final int getState() {
        return this.pendingCommands.size();
    }

    /**
     * Code 418 with the device id.
     */
    @Override
    public final void reportTask(String deviceId) {
        SdClient channel = this.relayChannel;
        String currentForwardId = this.forwardId;
        HashMap request = new HashMap();
        StringMapUtils.putStringPair(418, request, "code", "forwardId", currentForwardId);
        request.put("devId", deviceId);
        channel.sendJson(request);
    }

    /**
     * Only clears the pending command queue; no channel is opened here.
     */
    @Override
    public final void startStream() {
        this.pendingCommands.clear();
    }

    /**
     * Closes relayChannel whether or not it is active, like closeRelayIfActive.
     */
    @Override
    public final void startTask(String deviceId) {
        SdClient channel = this.relayChannel;
        // A missing relay is ignored silently here, whereas closeRelayIfActive logs it.
        if (channel != null) {
            if (channel.context != null) {
                channel.context.close();
                channel.context = null;
            }

            channel.eventLoop.shutdownGracefully();
            this.relayChannel = null;
        }
    }

    /**
     * Closes the relay, then the video channel, then the control connection. The probe and connect
     * threads and the scaler are left running. After this, every method that uses controlChannel
     * needs setFloatParam again.
     */
    @Override
    public final void stopStream() {
        this.closeRelayIfActive();
        this.closeVideoChannel();
        P2pClient client = this.controlChannel;
        if (client != null) {
            if (client.context != null) {
                client.context.close();
                client.context = null;
            }

            if (client.eventLoopGroup != null) {
                client.eventLoopGroup.shutdownGracefully();
                client.eventLoopGroup = null;
            }

            this.controlChannel = null;
        }
    }

    @Override
    public final void resumeTask(String target) {
        HashMap request = new HashMap();
        request.put("code", 218);
        this.controlChannel.forwardJson(target, request);
    }

    @Override
    public final void resetStream() {
    }

    /**
     * Opens relayChannel to the same host and port as the active control connection, reusing an
     * existing SdClient. Does nothing while the control connection is inactive.
     */
    @Override
    public final void sendText(String text) {
        if (this.controlChannel.context != null && this.controlChannel.context.channel().isActive()) {
            InetSocketAddress remoteAddress = null;
            if (this.controlChannel.context != null) {
                remoteAddress = (InetSocketAddress) this.controlChannel.context.channel().remoteAddress();
            } else {
                SdkLog.logger.warn("shit");
            }

            // getHostString returns the host without a reverse DNS lookup. The relay then connects
            // to exactly the endpoint the control connection uses.
            String hostString = remoteAddress.getHostString();
            int port = remoteAddress.getPort();
            if (this.relayChannel == null) {
                this.relayChannel = new SdClient(this);
            }

            SdClient channel = this.relayChannel;
            // The connect call is asynchronous, and its outcome is handled by the attached
            // listener, not by this method.
            channel.bootstrap.connect(hostString, port).addListener(new SdReconnectListener(channel, hostString, port));
        }
    }

    /**
     * Code 404 with date, hours and minute on the relay, tagged with forwardId.
     */
    @Override
    public final void startPlaybackAt(int date, int hours, int minute, String deviceId) {
        SdClient channel = this.relayChannel;
        String currentForwardId = this.forwardId;
        HashMap request = new HashMap();
        StringMapUtils.putStringPair(404, request, "code", "forwardId", currentForwardId);
        request.put("devId", deviceId);
        request.put("date", date);
        MapUtils.putPair(hours, request, "hours", minute, "minute");
        channel.sendJson(request);
    }

    /**
     * Code 212 with motorState.
     */
    @Override
    public final void seekIntText(int motorState, String target) {
        HashMap request = new HashMap();
        MapUtils.putPair(212, request, "code", motorState, "motorState");
        this.controlChannel.forwardJson(target, request);
    }

    /**
     * Same code 204 as startPair, with an additional user name under u.
     */
    @Override
    public final void setTriple(String ssid, String password, String user) {
        HashMap request = new HashMap();
        StringMapUtils.putStringPair(204, request, "code", "s", ssid);
        request.put("p", password);
        request.put("u", user);
        this.controlChannel.forwardJson(this.sessionId, request);
    }

    /**
     * Code 221 carrying the new access-point password under setApPwd.
     */
    @Override
    public final void setStringPair(String target, String apPassword) {
        HashMap request = new HashMap();
        StringMapUtils.putStringPair(221, request, "code", "setApPwd", apPassword);
        this.controlChannel.forwardJson(target, request);
    }

    /**
     * A bare code-208 request for the target.
     */
    @Override
    public final void controlTask(String target) {
        HashMap request = new HashMap();
        request.put("code", 208);
        this.controlChannel.forwardJson(target, request);
    }

    /**
     * A bare code-211 request for the target.
     */
    @Override
    public final void emitTask(String target) {
        HashMap request = new HashMap();
        request.put("code", 211);
        this.controlChannel.forwardJson(target, request);
    }

    /**
     * Code 219 with the value under setRf433Dev.
     */
    @Override
    public final void controlIntText(int rf433Dev, String target) {
        HashMap request = new HashMap();
        MapUtils.putPair(219, request, "code", rf433Dev, "setRf433Dev");
        this.controlChannel.forwardJson(target, request);
    }

    /**
     * Code 201 with speedGrade.
     */
    @Override
    public final void handleIntText(int speedGrade, String target) {
        HashMap request = new HashMap();
        MapUtils.putPair(201, request, "code", speedGrade, "speedGrade");
        this.controlChannel.forwardJson(target, request);
    }

    /**
     * A bare code-299 request for the target.
     */
    @Override
    public final void notifyTask(String target) {
        HashMap request = new HashMap();
        request.put("code", 299);
        this.controlChannel.forwardJson(target, request);
    }

    /**
     * Resets both playback counters to zero before asking for code 402 on the given date. The
     * request carries no device id.
     */
    @Override
    public final void stopIntText(int date, String deviceId) {
        this.playbackOffset = 0;
        this.playbackCursor = 0;
        SdClient channel = this.relayChannel;
        String currentForwardId = this.forwardId;
        HashMap request = new HashMap();
        StringMapUtils.putStringPair(402, request, "code", "forwardId", currentForwardId);
        request.put("date", date);
        channel.sendJson(request);
    }

    static {
        assertionsDisabled = true;
    }
}
