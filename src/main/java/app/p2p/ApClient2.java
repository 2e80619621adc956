/*
 * Runs one AP-mode device session. It turns app requests into packets sent over channelHandler's
 * channel, and handlePacket routes each received Packet by its cmd number. Outgoing messages
 * follow two patterns: the 4xx requests are a "code" plus "target" JSON object written with
 * channelHandler.sendJson, while settings and other requests are a "code" plus "devTarget" map
 * passed to ErrorReporter.send. Incoming JSON goes to playbackListener or liveListener, MJPEG
 * frames go to videoData and sensor triples go to sensorListener, while cmd 4, 6 and 7 frames are
 * queued. Listing SD-card files needs an order of calls: stopIntText zeroes xmlOffset and
 * fileSize, a successful code 403 reply sets fileSize, then cmd 8 chunks fill xmlBuffer until
 * xmlOffset equals fileSize and the XML is parsed.
 */
package app.p2p;

import android.util.Log;

import app.rtc.task.SdkLog;

import com.syrerix.rtc.INaxGSensorListener;
import com.syrerix.rtc.ISyrerixVideoData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AP 模式 客户端 (Netty)
 */
public final class ApClient2 extends LiveSession {
    /*线程池*/
    public ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * 画面是否被镜像了
     */
    public boolean isMirror = false;

    public final CopyOnWriteArrayList listenerList = new CopyOnWriteArrayList();
    /**
     * Created in the constructor with this session, and every send in this class goes through it.
     * Its channel field is null while not connected and is cleared by stopStream, so seekTask,
     * sendPacket, stopStream and the cmd 101 reply test it before writing.
     */
    public final ApClient channelHandler;
    public final TcpPump dataRouter = new TcpPump(this);
    /**
     * Holds 1,048,576 bytes. Cmd 8 chunks are copied in at xmlOffset, and a chunk that would run
     * past the end is dropped whole rather than cut short.
     */
    public final byte[] xmlBuffer = new byte[1024 * 1024]; // 最大1mb 空间，xml
    /**
     * Bytes of XML received so far. It is advanced by cmd 8 chunks and reset to 0 by stopIntText.
     */
    public int xmlOffset;//xml接受跟踪
    /**
     * Expected XML length, taken from the fileSize field of a successful code 403 reply. It is
     * reset to 0 by stopIntText.
     */
    public int fileSize; //文件总大小

    /**
     * handlePacket appends cmd 4 and cmd 6 frames here as whole Packet objects. A
     * CopyOnWriteArrayList lets the network thread add while other threads iterate, without
     * locking.
     */
    public final CopyOnWriteArrayList frameQueue = new CopyOnWriteArrayList();

    public final AudioPump playbackHandler = new AudioPump(this);

    /**
     * Receives cmd 7 frames from handlePacket, stored as whole Packet objects.
     */
    public final CopyOnWriteArrayList sdQueue = new CopyOnWriteArrayList();

    public final PlaybackPump sdHandler = new PlaybackPump(this);

    public ApClient2(String deviceId, String deviceName, String deviceModel) {
        super(deviceId, deviceName, deviceModel);
        // Field initializers such as xmlBuffer and frameQueue have already run at this point, so
        // the handler gets a session whose other fields exist.
        channelHandler = new ApClient(this);
    }

    @Override
    public final void setKey(String devTarget) {
        // Sends a devTarget message with code 0, by the same path that deliverIntText uses for any
        // code.
        deliverIntText(0, devTarget);
    }

    @Override
    public final int getState() {
        // Returns 0 whatever the state of the channel.
        return 0;
    }

    @Override
    public final void startStream() {
    }

    @Override
    public final void stopStream() {
        // close().await() blocks the caller until the Netty close finishes. The finally block
        // clears the field even when the wait is interrupted, so later senders see no channel.
        if (channelHandler.channel != null) {
            try {
                channelHandler.channel.close().await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                channelHandler.channel = null;
            }

        }
    }

    @Override
    public final void sendText(String deviceId) {
        HashMap<String, Object> map = new HashMap<>();
        // Builds the same code 400 message as resetTask.
        map.put("code", 400);
        map.put("target", deviceId);
        channelHandler.sendJson(new JSONObject(map));
    }

    @Override
    public final void resetTask(String deviceId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("code", 400);
        map.put("target", deviceId);
        channelHandler.sendJson(new JSONObject(map));
    }

    @Override
    public final void notifyTask(String target) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("devTarget", target);
        map.put("code", 299);
        ErrorReporter.send(map, channelHandler);
    }

    @Override
    public final void startTask(String deviceId) {
        // Clearing playbackListener means the replies handlePacket would hand it are dropped until
        // a listener is set again: codes 401 to 499, the 403 failure and the cmd 8 results.
        // logTask sends the same code 408 but keeps the listener.
        playbackListener = null;
        HashMap<String, Object> map = new HashMap<>();
        map.put("code", 408);
        map.put("target", deviceId);
        channelHandler.sendJson(new JSONObject(map));
    }

    @Override
    public final void logTask(String deviceId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("code", 408);
        map.put("target", deviceId);
        channelHandler.sendJson(new JSONObject(map));
    }

    @Override
    public final void stopIntText(int date, String deviceId) {
        // Both counters are zeroed before the code 402 request, so later cmd 8 chunks are written
        // from the start of xmlBuffer. fileSize stays 0 until a code 403 reply sets it.
        fileSize = 0;
        xmlOffset = 0;
        HashMap<String, Object> map = new HashMap<>();
        map.put("code", 402);
        map.put("target", deviceId);
        map.put("date", date);
        channelHandler.sendJson(new JSONObject(map));
    }

    @Override
    public final void emitTask(String target) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("devTarget", target);
        map.put("code", 211);
        ErrorReporter.send(map, channelHandler);
    }

    @Override
    public final void seekTask(String json) {
        if (channelHandler.channel != null) {
            // Sends json as it is in a text packet, not wrapped again. Nothing is sent while there is
            // no channel.
            Packet packet = Packet.ofString(json, null);
            channelHandler.channel.writeAndFlush(packet);
            Locale.getDefault();
            SdkLog.log.info("ApSend-->" + json);
        }
    }

    @Override
    public final void resetStream() {
        HashMap<String, Object> map = new HashMap<>();
        // Uses this session's sessionId as devTarget rather than a caller's value, as pauseStream,
        // setTriple and startPair also do.
        map.put("devTarget", sessionId);
        map.put("code", 224);
        ErrorReporter.send(map, channelHandler);
    }

    @Override
    public final void controlTask(String target) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("devTarget", target);
        map.put("code", 208);
        ErrorReporter.send(map, channelHandler);
    }

    @Override
    public final void reportTask(String deviceId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("code", 418);
        map.put("target", deviceId);
        channelHandler.sendJson(new JSONObject(map));
    }

    @Override
    public final void pauseTask(String deviceId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("code", 414);
        map.put("target", deviceId);
        channelHandler.sendJson(new JSONObject(map));
    }

    @Override
    public final void pauseStream() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("devTarget", sessionId);
        map.put("code", 223);
        ErrorReporter.send(map, channelHandler);
    }

    @Override
    public final void resumeTask(String target) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("devTarget", target);
        map.put("code", 218);
        ErrorReporter.send(map, channelHandler);
    }

    @Override
    public final void deliverTask(String target) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("devTarget", target);
        map.put("code", 207);
        ErrorReporter.send(map, channelHandler);
    }

    @Override
    public final void logIntText(int camId, String target) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("devTarget", target);
        map.put("code", 222);
        map.put("camId", camId);
        ErrorReporter.send(map, channelHandler);
    }

    @Override
    public final void handleIntText(int speedGrade, String target) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("devTarget", target);
        map.put("code", 201);
        map.put("speedGrade", speedGrade);
        ErrorReporter.send(map, channelHandler);
    }

    /**
     * General form of the devTarget senders, where the caller picks the code. setKey calls it with
     * 0.
     */
    @Override
    public final void deliverIntText(int code, String target) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("devTarget", target);
        map.put("code", code);
        ErrorReporter.send(map, channelHandler);
    }

    @Override
    public final void setIntKey(int moveAlert, String target) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("devTarget", target);
        map.put("code", 205);
        map.put("moveAlert", moveAlert);
        ErrorReporter.send(map, channelHandler);
    }

    @Override
    public final void seekIntText(int motorState, String target) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("devTarget", target);
        map.put("code", 212);
        map.put("motorState", motorState);
        ErrorReporter.send(map, channelHandler);
    }

    @Override
    public final void notifyIntText(int moveGrade, String target) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("devTarget", target);
        map.put("code", 206);
        map.put("moveGrade", moveGrade);
        ErrorReporter.send(map, channelHandler);
    }

    @Override
    public final void controlIntText(int rf433Dev, String target) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("devTarget", target);
        map.put("code", 219);
        map.put("setRf433Dev", rf433Dev);
        ErrorReporter.send(map, channelHandler);
    }

    @Override
    public final void emitIntText(int mirrorFlip, String target) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("devTarget", target);
        map.put("code", 216);
        map.put("mirrorFlip", mirrorFlip);
        ErrorReporter.send(map, channelHandler);
    }

    @Override
    public final void resetIntText(int irLed, String target) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("devTarget", target);
        map.put("code", 202);
        map.put("IrLed", irLed);
        ErrorReporter.send(map, channelHandler);
    }

    @Override
    public final void resumeIntText(int ledEI, String target) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("devTarget", target);
        map.put("code", 220);
        map.put("ledEI", ledEI);
        ErrorReporter.send(map, channelHandler);
    }

    @Override
    public final void reportIntText(int sdMoveMode, String target) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("devTarget", target);
        map.put("code", 203);
        map.put("sdMoveMode", sdMoveMode);
        ErrorReporter.send(map, channelHandler);
    }

    @Override
    public final void pauseIntText(int instLed, String target) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("devTarget", target);
        map.put("code", 210);
        map.put("instLed", instLed);
        ErrorReporter.send(map, channelHandler);
    }

    @Override
    public final void setStringPair(String target, String apPassword) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("devTarget", target);
        map.put("code", 221);
        map.put("setApPwd", apPassword);
        ErrorReporter.send(map, channelHandler);
    }

    @Override
    public final void startIntText(int albumPageId, String deviceId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("code", 416);
        map.put("target", deviceId);
        map.put("albumPageId", albumPageId);
        channelHandler.sendJson(new JSONObject(map));
    }

    @Override
    public final void sendIntText(int albumPageId, String deviceId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("code", 422);
        map.put("target", deviceId);
        map.put("albumPageId", albumPageId);
        channelHandler.sendJson(new JSONObject(map));
    }

    @Override
    public final void sendPacket(byte[] buf, short cmd) {
        // When there is no handler or channel, or the channel is not active, the packet is not
        // built and nothing is reported to the caller.
        if (channelHandler != null && channelHandler.channel != null && channelHandler.channel.isActive()) {
            if (channelHandler.channel != null) {
                // Builds a binary packet from buf and cmd, with an empty string and 0 as the other
                // arguments.
                Packet packet = Packet.ofBytes(buf, "", 0, cmd);
                channelHandler.channel.writeAndFlush(packet);
            }
        }

    }

    @Override
    public final void setIntParam(String deviceId, int albumPageId, int albumJpegId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("code", 420);
        map.put("target", deviceId);
        map.put("albumPageId", albumPageId);
        map.put("albumJpegId", albumJpegId);
        channelHandler.sendJson(new JSONObject(map));
    }

    @Override
    public final void setTriple(String ssid, String password, String user) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("devTarget", sessionId);
        // Same code 204 as startPair, with an extra "u" field for the user.
        map.put("code", 204);
        map.put("s", ssid);
        map.put("p", password);
        map.put("u", user);
        ErrorReporter.send(map, channelHandler);
    }

    @Override
    public final void startPlaybackAt(int date, int hours, int minute, String deviceId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("code", 404);
        map.put("target", deviceId);
        map.put("date", date);
        map.put("hours", hours);
        map.put("minute", minute);
        channelHandler.sendJson(new JSONObject(map));
    }

    @Override
    public final void setFloatParam(String host, int port, float factor) {
        // Opens a connection to host, port. The factor is not used, and ConnectListener
        // receives the outcome.
        channelHandler.bootstrap.connect(host, port).addListener(new ReconnectListener(channelHandler, host, port));
    }

    @Override
    public final void setState(int state) {
        // Only 0 and 4 change isMirror; any other state leaves the earlier value. With 0 the cmd
        // 10 angle is reported as 360 - behav, with 4 as behav - 360.
        if (state == 0) {
            isMirror = true;
        } else if (4 == state) {
            isMirror = false;
        }

    }

    @Override
    public final void startPair(String ssid, String password) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("devTarget", sessionId);
        map.put("code", 204);
        map.put("s", ssid);
        map.put("p", password);
        ErrorReporter.send(map, channelHandler);
    }

    @Override
    public final void sendControl(int date, int hours, int minute, Integer udpPlayback, Integer udpPlaybackSeq, String deviceId) {
        HashMap<String, Object> map = new HashMap<>();
        // Only date, hours and minute go into the code 406 message; udpPlayback and udpPlaybackSeq
        // are not put in the map.
        map.put("code", 406);
        map.put("target", deviceId);
        map.put("date", date);
        map.put("hours", hours);
        map.put("minute", minute);
        channelHandler.sendJson(new JSONObject(map));
    }

    @Override
    public final void sendCommand(int date, int hours, int minute, String deviceId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("code", 412);
        map.put("target", deviceId);
        map.put("date", date);
        map.put("hours", hours);
        map.put("minute", minute);
        channelHandler.sendJson(new JSONObject(map));
    }

    /**
     * Handles one complete received frame by switching on its cmd. It is static and takes the
     * session as net. A null frame does nothing, and a cmd with no case is only logged.
     */
    public static void handlePacket(ApClient2 net, Packet frame) {
        // 收到完整帧
        if (frame != null) {
            switch (frame.cmd) {

                case 0: { //json 控制
                    HashMap<String, Object> content = new HashMap<>();
                    try {
                        // new String(byte[]) decodes the payload with the platform default
                        // charset. Every top-level key is then copied into content, so later steps
                        // use containsKey and get on the map.
                        String msg = new String(frame.payload);
                        JSONObject stateJson = new JSONObject(msg);
                        Locale.getDefault();
                        String logMsg = "json<--" + msg;
                        if (SdkLog.log.enabled) {
                            Log.i("ExampleRtc", SdkLog.log.prefix() + logMsg);
                        }
                        Iterator<String> iter = stateJson.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            content.put(key, stateJson.get(key));
                        }
                    } catch (JSONException e) {
                        SdkLog.log.warn("解析json出错:" + e.getLocalizedMessage());
                        // break leaves the outer switch, so a payload that is not valid JSON is
                        // only logged.
                        break;
                    }
                    /* 此处处理控制帧 */
                    if (!content.containsKey("code")) {
                        SdkLog.log.warn("!!!必须携带code字段!!!");
                        break;
                    }
                    // The cast needs code to be parsed as an Integer, which org.json does for
                    // whole numbers in int range; a text or fractional code would throw here.
                    Integer code = (Integer) content.get("code");
                    assert code != null;
                    // Codes 401 to 499 are playback replies: 403 is handled here and the rest are
                    // forwarded. Code 400, codes below it and codes above 502 match no branch and
                    // are ignored.
                    if (400 < code && code < 500) {
                        if (403 == code) {

                            if (!content.containsKey("status")) {
                                SdkLog.log.warn("没有status字段");
                                break;
                            }
                            Integer status = (Integer) content.get("status");
                            assert status != null;
                            // On a failed reply the listener gets error 13 and fileSize keeps its
                            // old value, so no parse will be triggered for the request.
                            if (200 != status) {
                                SdkLog.log.error("获取SD卡日期范围配置失败");
                                if (net.playbackListener != null) {
                                    net.playbackListener.onDevicePlaybackError(13);
                                }
                                break;
                            }
                            if (!content.containsKey("date")) {
                                SdkLog.log.warn("没有date或fileSize字段");
                                break;
                            }
                            if (!content.containsKey("fileSize")) {
                                SdkLog.log.warn("没有date或fileSize字段");
                                break;
                            }
                            Integer date = (Integer) content.get("date");
                            assert date != null;
                            Integer size = (Integer) content.get("fileSize");
                            assert size != null;
                            // From here on, cmd 8 chunks must add up to exactly this many bytes
                            // before the XML is parsed.
                            net.fileSize = (int) size;

                        } else {
                            if (net.playbackListener != null) {
                                net.playbackListener.onDevicePlaybackMessage(content, net.sessionId);
                            }
                        }
                    } else if (500 == code) {
                        // The result of code 500 is only logged; no state changes either way.
                        if (!content.containsKey("status")) {
                            SdkLog.log.warn("没有status字段");
                            break;
                        }
                        Integer status = (Integer) content.get("status");
                        assert status != null;
                        if (200 == status) {
                            SdkLog.log.info("code:500 success");
                        } else {
                            SdkLog.log.error("AP模式密码验证不通过");
                        }
                    } else if (501 == code) {
                        if (!content.containsKey("status")) {
                            SdkLog.log.warn("没有status字段");
                            break;
                        }
                        Integer status = (Integer) content.get("status");
                        assert status != null;
                        if (200 == status) {
                            // The reply goes to the target named in this message, not to
                            // sessionId, as a code 4 devTarget message through ErrorReporter.send.
                            String target = (String) content.get("target");
                            // The device clock is sent as UTC seconds plus the zone's current
                            // offset, daylight saving included. For UTC+8 the offset is
                            // 28,800,000 ms, so diff is 28,800 and the device gets local
                            // wall-clock seconds.
                            int diff = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000; // 时差
                            long timerStamp = System.currentTimeMillis() / 1000; // 时间戳
                            HashMap<String, Object> props = new HashMap<>();
                            props.put("devTarget", target);
                            props.put("code", 4);
                            props.put("unixTimer", timerStamp + diff);
                            ErrorReporter.send(props, net.channelHandler);
                        } else {
                            SdkLog.log.error("AP连接失败 status:" + status);
                        }
                    } else if (502 == code) {
                        if (!content.containsKey("content")) {
                            SdkLog.log.warn("没有content字段");
                            break;
                        }
                        // content must be a nested JSON object; a value of any other type makes
                        // this cast throw.
                        JSONObject innerJson = (JSONObject) content.get("content");
                        assert innerJson != null;
                        HashMap<String, Object> innerState = new HashMap<>();
                        try {
                            Iterator<String> iter = innerJson.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                innerState.put(key, innerJson.get(key));
                            }
                        } catch (JSONException e) {
                            SdkLog.log.warn("解析content json出错:" + e.getLocalizedMessage());
                            break;
                        }
                        /* 此处处理控制帧 */
                        if (!innerState.containsKey("code")) {
                            SdkLog.log.warn("!!!必须携带code字段!!!");
                            break;
                        }
                        Integer ccode = (Integer) innerState.get("code");
                        assert ccode != null;
                        // Inner code 0 reports a stop and code 3 a start, both with the inner
                        // devTarget. Codes 1 and 2 only zero bufferSize, and code 3 zeroes it too.
                        // Any other code forwards the whole inner map with sessionId.
                        switch (ccode) {
                            case 0: {
                                if (net.liveListener != null) {
                                    String target = (String) innerState.get("devTarget");
                                    net.liveListener.onLiveStreamStop(target);
                                }
                            }
                            break;
                            case 1: {
                                SdkLog.log.info("OPEN_A_CLOSE_V");
                                net.bufferSize = 0;
                            }
                            break;
                            case 2: {
                                SdkLog.log.info("CLOSE_A_OPEN_V");
                                net.bufferSize = 0;
                            }
                            break;
                            case 3: {
                                net.bufferSize = 0;
                                if (net.liveListener != null) {
                                    String target = (String) innerState.get("devTarget");
                                    net.liveListener.onLiveStreamStart(target);
                                }
                            }
                            break;
                            default: {
                                if (net.liveListener != null) {
                                    net.liveListener.onDeviceMessage(innerState, net.sessionId);
                                }
                            }
                        }// end switch

                    }
                    break;
                }//end json

                case 1: { // MJPEG 视频帧
                    // videoData is read unqualified inside this static method, so it is a static
                    // field shared by every session, not a field of net.
                    ISyrerixVideoData handler = videoData;
                    if (handler != null && frame.cmd == 1) {
                        handler.onMjpegPacket(net.sessionId, frame.payload);
                    }
                    break;
                }

                case 10: { //传感器控制 方向
                    // The payload needs at least 6 bytes for the three little-endian shorts; a
                    // shorter one makes getShort throw BufferUnderflowException.
                    ByteBuffer buf = ByteBuffer.wrap(frame.payload);
                    buf.order(ByteOrder.LITTLE_ENDIAN);
                    short x = buf.getShort();
                    short y = buf.getShort();
                    short z = buf.getShort();
                    // atan2 lies in (-π, π], so adding π and converting to degrees gives (0, 360],
                    // and % 360 turns 360 into 0, leaving behav in [0, 360). Example: y = 1000, z
                    // = 0 gives atan2 = π/2 and behav = 270. The result is then 90 when mirrored
                    // or -90 when not.
                    double behav = ((Math.atan2(y, z)) + Math.PI) * 180 / Math.PI % 360;
                    // 画面有镜像 调整后的旋转角度
                    double data = net.isMirror ? 360 - behav : -360 + behav;

                    INaxGSensorListener listener = net.sensorListener;
                    if (listener != null) {
                        listener.onDataCallback(x, y, z, data);
                    }
                    break;
                }

                case 4: {
                    // The frame is queued whole, payload included, with no parsing here.
                    net.frameQueue.add(frame);
                    break;
                }

                case 6: {
                    net.frameQueue.add(frame);
                    break;
                }

                case 100: {
                    // Cmd 100 frames are accepted and ignored.
                    break;
                }

                case 101: {
                    ApClient apClient = net.channelHandler;
                    if (apClient.channel != null) {
                        // Answers cmd 101 with a status packet; if the channel is gone, nothing is
                        // sent.
                        Packet packet = Packet.ofStatus();
                        apClient.channel.writeAndFlush(packet);
                    }
                    break;
                }

                case 115: { //设置时区和时间 timestamp
                    ApClient apClient = net.channelHandler;
                    String target = net.sessionId;
                    // Sends code 501 with local wall-clock seconds, computed the same way as in
                    // the JSON code 501 branch. A code 501 reply with status 200 is answered there
                    // with a code 4 clock message.
                    int diff = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000; // 时差
                    long timerStamp = System.currentTimeMillis() / 1000; // 时间戳
                    HashMap<String, Object> props = new HashMap<>();
                    props.put("code", 501);
                    props.put("target", target);
                    props.put("token", "YOUR_AP_TOKEN");
                    props.put("unixTimer", timerStamp + diff);
                    apClient.sendJson(new JSONObject(props));
                    break;
                }

                case 8: { // SD卡xml文件切块
                    int len = frame.payloadLen;
                    // A chunk is copied only if the payload exists, payloadLen is within it and
                    // the bytes fit in what is left of xmlBuffer; otherwise it is dropped without
                    // a log. Example: at xmlOffset 1,048,000 only 576 bytes remain, so a
                    // 1,000-byte chunk is dropped.
                    if (frame.payload != null && len >= 0 && len <= frame.payload.length
                            && len <= net.xmlBuffer.length - net.xmlOffset) {
                        System.arraycopy(frame.payload, 0, net.xmlBuffer, net.xmlOffset, len);
                        net.xmlOffset += len;
                        String logMsg = "接收到SD卡xml文件切块 " + len;
                        if (SdkLog.log.enabled) {
                            Log.i("ExampleRtc", SdkLog.log.prefix() + logMsg);
                        }
                        // Parsing starts only on an exact match. If xmlOffset passes fileSize it
                        // never matches again until stopIntText resets both. While fileSize is
                        // still 0, an empty first chunk already matches.
                        if (net.xmlOffset == net.fileSize) {
                            // A parse failure reports error 13 and skips the file-list step.
                            if (!LiveSession.parseXml(net.xmlBuffer, net.xmlOffset, net.xmlHandler)) {
                                if (net.playbackListener != null) {
                                    net.playbackListener.onDevicePlaybackError(13);
                                }
                                break;
                            }
                            //通知文件列表
                            String fileName = null;
                            // The keys are sorted as strings, so the last one is the largest in
                            // string order: from "9" and "10" it picks "9". fileName stays null
                            // when catalogues is null or empty, and null is then passed on.
                            if (null != net.catalogues && !net.catalogues.isEmpty()) {
                                String[] keySet = new String[net.catalogues.keySet().size()];
                                net.catalogues.keySet().toArray(keySet);
                                //排序
                                Arrays.sort(keySet);
                                fileName = keySet[keySet.length - 1];
                            }
                            ArrayList fileNames = net.listEntries(fileName);
                            if (net.playbackListener != null) {
                                net.playbackListener.onDevicePlaybackFileNameList(fileName, fileNames);
                            }
                        } else {
                            // This warning fires for every chunk that does not complete the file,
                            // normal middle chunks included, and it decodes the whole 1 MB buffer
                            // into the message.
                            SdkLog.log.warn("xml数据长度不匹配 收到:" + net.xmlOffset + " 文件大小:" + net.fileSize + " 内容=" + new String(net.xmlBuffer));
                        }
                    }
                    break;
                }

                case 7: {
                    // Cmd 7 frames are queued whole for the SD-card side.
                    net.sdQueue.add(frame);
                    break;
                }

                default: {
                    // The frame is dropped after this error log, and no state changes.
                    SdkLog.log.error("AP通道未知指令: " + frame.cmd);
                }
            }
        }
    }

}
