/*
 * Carries commands to a camera device over its AP channel and turns the device's replies into
 * listener callbacks. Outgoing commands either build a HashMap with devTarget and a numeric code,
 * which ApCommandSender sends on apChannel, or call a request method on SyrerixApChannel directly.
 * Incoming packets go through the static onPacketReceived, which switches on the packet's cmd.
 * JSON replies are routed by their code to the playback or live listener, or answered with a
 * time-sync or connect request. Video packets go to the shared video listener, SD-card xml chunks
 * are collected in recvBuffer until fileSize is reached, G-sensor samples become an angle, and cmd
 * 4, 6 and 7 packets are queued. Some state is shared between the two directions:
 * requestFileNameList resets fileSize and receivedSize, stopPlayback clears playbackListener, and
 * setStreamQuality sets the reversed flag that the G-sensor handler reads.
 */
package com.syrerix.rtc.net;

import android.util.Log;

import com.syrerix.rtc.INaxGSensorListener;
import com.syrerix.rtc.ISyrerixLiveListener;
import com.syrerix.rtc.ISyrerixPlaybackListener;
import com.syrerix.rtc.ISyrerixVideoData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AP模式设备客户端
 * - 输入处理：通过AP通道向设备发送指令
 * - 输出处理：解析设备回传的数据包，然后回调给ISyrerixXXListener等监听器
 */
public final class ApDeviceClient extends LiveClientBase implements Tagged {
    //region 成员变量
    public final SyrerixApChannel apChannel;
    /**
     * Fixed pool of four worker threads, created with the client and owned by it.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(4);

    // SD卡xml文件大小
    public int fileSize;
    // 已经接收到的xml数据大小
    public int receivedSize;
    // xml数据接收缓冲区，1M
    public final byte[] recvBuffer = new byte[1048576];

    /**是否双码流回放*/
    public volatile boolean dualStream;

    /**是否为反转模式，默认为false*/
    public boolean reversed = false;

    public final CopyOnWriteArrayList listeners;
    //endregion

    //region 构造
    public final TcpPump apDataHandler;
    /**
     * Packets with cmd 4 or 6 are appended here by onPacketReceived and not processed further in
     * this class.
     */
    public final CopyOnWriteArrayList packetQueue;
    public final AudioPump mjpegDecoder;

    /**
     * Packets with cmd 7 are appended here by onPacketReceived in the same way.
     */
    public final CopyOnWriteArrayList otherQueue;
    public final AviPump apEventHandler;

    /**
     * Each helper receives this client before construction ends, so it sees only the fields
     * assigned above it. packetQueue exists before the AudioPump and otherQueue before the
     * AviPump, while apChannel, assigned last, is still null for all three helpers.
     */
    public ApDeviceClient(String deviceId, String devicePassword, String deviceName) {
        super(deviceId, devicePassword, deviceName);

        this.listeners = new CopyOnWriteArrayList();

        this.apDataHandler = new TcpPump(this);
        this.packetQueue = new CopyOnWriteArrayList();
        this.mjpegDecoder = new AudioPump(this);

        this.otherQueue = new CopyOnWriteArrayList();

        this.apEventHandler = new AviPump(this);
        this.apChannel = new SyrerixApChannel(this);
    }
    //endregion

    //region 设备指令
    @Override
    public final void setMoveAlert(int value, String devTarget) {
        // Starts from a map holding the target device, then passes command number 205, the key
        // code, the value and moveAlert to CommandIntArgs.put to fill it before sending on
        // apChannel; the other integer setters follow the same steps with their own number and
        // name.
        HashMap map = CommandMaps.of("devTarget", devTarget);
        CommandIntArgs.put(205, map, "code", value, "moveAlert");
        ApCommandSender.sendMap(map, apChannel);
    }

    @Override
    public final int getChannelType() {
        // Always 0 for this class.
        return 0;
    }

    @Override
    public final void stopPlayback(String devTarget) {
        // Cleared before the stop request, so 4xx replies and xml results arriving afterwards find
        // no playbackListener in onPacketReceived and are not delivered.
        playbackListener = null;
        apChannel.reqAviFileStreamStop(devTarget);
    }

    @Override
    public final void setApPassword(String devTarget, String password) {
        HashMap map = CommandMaps.of("devTarget", devTarget);
        // String form of the same pattern: command 221 with setApPwd and the new password as
        // arguments.
        CommandStringArgs.put(221, map, "code", "setApPwd", password);
        ApCommandSender.sendMap(map, apChannel);
    }

    @Override
    public final void setIndicatorLed(int value, String devTarget) {
        HashMap map = CommandMaps.of("devTarget", devTarget);
        CommandIntArgs.put(210, map, "code", value, "instLed");
        ApCommandSender.sendMap(map, apChannel);
    }

    @Override
    public final void sendCode218(String devTarget) {
        HashMap map = CommandMaps.of("devTarget", devTarget);
        // Commands without a value put only the code next to devTarget.
        map.put("code", 218);
        ApCommandSender.sendMap(map, apChannel);
    }

    @Override
    public final void setIrLed(int value, String devTarget) {
        HashMap map = CommandMaps.of("devTarget", devTarget);
        CommandIntArgs.put(202, map, "code", value, "IrLed");
        ApCommandSender.sendMap(map, apChannel);
    }

    @Override
    public final void sendCode229(String devTarget) {
        HashMap map = CommandMaps.of("devTarget", devTarget);
        // The code is boxed as a Short here, unlike the Integer used by sendCode208 and
        // sendCode218; sendSdp does the same with 230.
        map.put("code", (short) 229);
        ApCommandSender.sendMap(map, apChannel);
    }

    @Override
    public final void sendCode208(String devTarget) {
        HashMap map = CommandMaps.of("devTarget", devTarget);
        map.put("code", 208);
        ApCommandSender.sendMap(map, apChannel);
    }

    @Override
    public final void sendCode299(String devTarget) {
        HashMap map = CommandMaps.of("devTarget", devTarget);
        map.put("code", 299);
        ApCommandSender.sendMap(map, apChannel);
    }

    @Override
    public final void setSdMoveMode(int value, String devTarget) {
        HashMap map = CommandMaps.of("devTarget", devTarget);
        CommandIntArgs.put(203, map, "code", value, "sdMoveMode");
        ApCommandSender.sendMap(map, apChannel);
    }

    @Override
    public final void sendCode207(String devTarget) {
        HashMap map = CommandMaps.of("devTarget", devTarget);
        map.put("code", 207);
        ApCommandSender.sendMap(map, apChannel);
    }

    @Override
    public final void setMirrorFlip(int value, String devTarget) {
        HashMap map = CommandMaps.of("devTarget", devTarget);
        CommandIntArgs.put(216, map, "code", value, "mirrorFlip");
        ApCommandSender.sendMap(map, apChannel);
    }

    @Override
    public final void setCamId(int value, String devTarget) {
        HashMap map = CommandMaps.of("devTarget", devTarget);
        CommandIntArgs.put(222, map, "code", value, "camId");
        ApCommandSender.sendMap(map, apChannel);
    }

    @Override
    public final void setSpeedGrade(int value, String devTarget) {
        HashMap map = CommandMaps.of("devTarget", devTarget);
        CommandIntArgs.put(201, map, "code", value, "speedGrade");
        ApCommandSender.sendMap(map, apChannel);
    }

    @Override
    public final void setPlaybackSpeed(float speed) {
    }
    //endregion

    /**处理设备回传的数据包*/
    public static void onPacketReceived(ApDeviceClient client, ProtocolPacket pktInfo) {
        // A null packet is ignored; every other cmd is handled by exactly one case, and an unknown
        // cmd is logged as a warning.
        if (pktInfo == null) {
            return;
        }
        // Declared payload length carried in the packet; only the xml chunk case reads it, and
        // there it is checked against payload.length before any copy.
        int len = pktInfo.userDataLen;
        switch (pktInfo.cmd) {
            case 0:     //Json命令
                HashMap<String, Object> map = new HashMap<>();
                JSONObject jsonObject;
                try {
                    // Decoded with the platform default charset; malformed JSON throws
                    // JSONException, which logs and ends the whole method.
                    String msg = new String(pktInfo.payload);
                    jsonObject = new JSONObject(msg);

                    final String s = "json<--".concat(msg);
                    if (SyrerixLog.INSTANCE.enabled) {
                        Log.i("Syrerix", SyrerixLog.INSTANCE.prefix() + s);
                    }

                    // 再用JSON解析
                    Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = jsonObject.get(key);
                        map.put(key, value);
                    }
                } catch (JSONException e) {
                    SyrerixLog.INSTANCE.error("解析json出错:" + e.getLocalizedMessage());
                    return;
                }
                // 消息分发
                if (map.containsKey("code")) {
                    // Codes 401 to 499 take the playback branch. Everything else, including 400
                    // and 500, falls to the switch below, where only 500, 501 and 502 have
                    // handlers.
                    Integer cmdId = (Integer) map.get("code");
                    assert cmdId != null;
                    // 4xx：SD卡回放相关消息
                    if (400 < cmdId && cmdId < 500) {
                        if (403 == cmdId) {
                            // A 403 reply without status only logs and then leaves the packet
                            // switch.
                            if (!map.containsKey("status")) {
                                SyrerixLog.INSTANCE.error("没有status字段");
                                break;
                            }
                            Integer status = (Integer) map.get("status");
                            assert status != null;
                            // Status 200 stores the announced xml size in client.fileSize; the cmd
                            // 8 chunk handler parses only once receivedSize equals it.
                            if (200 == status) {
                                if (!map.containsKey("date") || !map.containsKey("fileSize")) {
                                    SyrerixLog.INSTANCE.error("没有date或fileSize字段");
                                    break;
                                }
                                int date = (Integer) map.get("date");
                                int fileSize = (Integer) map.get("fileSize");
                                client.fileSize = fileSize;
                            } else {
                                SyrerixLog.INSTANCE.warn("获取SD卡日期范围配置失败");
                                // Any status other than 200 is reported to the playback listener
                                // as error 13, the same number used when the xml fails to parse.
                                ISyrerixPlaybackListener listener = client.playbackListener;
                                if (listener != null) {
                                    listener.onDevicePlaybackError(13);
                                }
                            }
                        } else {
                            // Every other 4xx reply is passed to the playback listener as the full
                            // top-level map, together with the device name.
                            ISyrerixPlaybackListener listener = client.playbackListener;
                            if (listener != null) {
                                listener.onDevicePlaybackMessage(map, client.deviceName);
                            }
                        }
                    }
                    // 5xx：设备连接、登录、音视频控制
                    else {
                        switch (cmdId) {
                            case 500:       // AP模式密码验证回复
                                if (!map.containsKey("status")) {
                                    SyrerixLog.INSTANCE.error("没有status字段");
                                    break;
                                }
                                Integer status = (Integer) map.get("status");
                                assert status != null;
                                if (200 == status) {
                                    SyrerixLog.INSTANCE.info("code:500 success");
                                } else {
                                    SyrerixLog.INSTANCE.warn("AP模式密码验证不通过");
                                }
                                break;
                            case 502:       // 音视频控制
                                if (!map.containsKey("content")) {
                                    SyrerixLog.INSTANCE.error("没有content字段");
                                    break;
                                }
                                // content must be a nested JSON object; its keys are copied into a
                                // second map so that the inner code can be switched on.
                                JSONObject content = (JSONObject) map.get("content");
                                assert content != null;

                                HashMap<String, Object> maiDe = new HashMap<>();
                                try {
                                    Iterator<String> keys = content.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        Object value = content.get(key);
                                        maiDe.put(key, value);
                                    }
                                } catch (JSONException e) {
                                    SyrerixLog.INSTANCE.error("解析content json出错:" + e.getLocalizedMessage());
                                    break;
                                }

                                if (!maiDe.containsKey("code")) {
                                    SyrerixLog.INSTANCE.error("!!!必须携带code字段!!!");
                                    break;
                                }
                                Integer contentCode = (Integer) maiDe.get("code");
                                assert contentCode != null;
                                // Inner codes 1, 2 and 3 set timeoutSeconds back to 0. Codes 0 and
                                // 3 also notify the live listener with the inner devTarget, and
                                // any other inner code forwards the whole inner map.
                                switch (contentCode) {
                                    case 0:     // 停止直播流
                                        if (client.liveListener != null) {
                                            String devTarget = (String) maiDe.get("devTarget");
                                            client.liveListener.onLiveStreamStop(devTarget);
                                        }
                                        break;
                                    case 1:
                                        SyrerixLog.INSTANCE.info("OPEN_A_CLOSE_V");
                                        client.timeoutSeconds = 0;
                                        break;
                                    case 2:
                                        SyrerixLog.INSTANCE.info("CLOSE_A_OPEN_V");
                                        client.timeoutSeconds = 0;
                                        break;
                                    case 3:     // 开始直播流
                                        client.timeoutSeconds = 0;
                                        if (client.liveListener != null) {
                                            String devTarget = (String) maiDe.get("devTarget");
                                            client.liveListener.onLiveStreamStart(devTarget);
                                        }
                                        break;
                                    default: {
                                        ISyrerixLiveListener listener = client.liveListener;
                                        if (listener != null) {
                                            listener.onDeviceMessage(maiDe, client.deviceName);
                                        }
                                        break;
                                    }
                                }
                                break;
                            case 501:       // AP连接回复，成功后同步设备时间
                                if (!map.containsKey("status")) {
                                    SyrerixLog.INSTANCE.error("没有status字段");
                                    break;
                                }
                                Integer status1 = (Integer) map.get("status");
                                assert status1 != null;
                                if (status1 != 200) {
                                    SyrerixLog.INSTANCE.warn("AP连接失败 status:" + status1);
                                } else {
                                    // The reply's target field is sent back as the devTarget of
                                    // the time-sync command.
                                    String devTarget = (String) map.get("target");
                                    // getOffset is the zone's current offset in milliseconds,
                                    // including daylight saving. In UTC+8, 28800 seconds are
                                    // added to the current epoch seconds before the time is sent
                                    // with code 4.
                                    int unixTimer = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;    // 本地时区偏移（秒）
                                    long unix = System.currentTimeMillis() / 1000L;
                                    HashMap m = CommandMaps.of("devTarget", devTarget);
                                    m.put("code", 4);
                                    // Adding the zone offset to epoch seconds gives the device
                                    // local wall-clock seconds rather than UTC seconds.
                                    m.put("unixTimer", unix + unixTimer);
                                    ApCommandSender.sendMap(m, client.apChannel);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    SyrerixLog.INSTANCE.error("!!!必须携带code字段!!!");
                }
                break;
            case 1:             // 视频帧
                // videoDataListener is a static field of LiveClientBase, shared by all clients;
                // while it is null, video packets are dropped.
                ISyrerixVideoData data = videoDataListener;
                if (data == null) {
                    break;
                } else if (!client.playing || pktInfo.msgFlag == 0) {
                    data.onMjpegPacket(client.deviceName, pktInfo.payload);
                    break;
                }
                // The builder is created on first use and kept in liveConfig, so packets that
                // arrive across calls feed the same builder; resetFrameBuilder and disconnect
                // reset it.
                if (client.liveConfig == null) {
                    client.liveConfig = new JpegFrameBuilder();
                }
                ByteBlock block = client.liveConfig.feed(pktInfo);
                // feed returns null until it has a block to deliver; only then is onMjpegFrame
                // called with the block's data and its length.
                if (block != null) {
                    LiveClientBase.videoDataListener.onMjpegFrame(client.deviceName, block.data, block.length);
                }
                break;

            case 7:
                // Queued without inspection; because the queue is a CopyOnWriteArrayList, other
                // threads can iterate it while this call adds.
                client.otherQueue.add(pktInfo);
                break;
            case 4:
            case 6:
                client.packetQueue.add(pktInfo);
                break;
            case 8:         // SD卡xml文件分块
                // A missing payload or a negative length skips the chunk without any log.
                if (pktInfo.payload != null && len >= 0) {
                    // Rejects a chunk that claims more bytes than its payload holds, a negative
                    // offset, or a chunk that would run past the 1048576-byte buffer. Example:
                    // with 1048000 bytes already stored, a 1000-byte chunk fails because only 576
                    // bytes remain, and nothing is copied.
                    if (len > pktInfo.payload.length || client.receivedSize < 0
                            || len > client.recvBuffer.length - client.receivedSize) {
                        SyrerixLog.INSTANCE.error("xml数据超出缓冲区 已收到:" + client.receivedSize + " 切块:" + len);
                        break;
                    }
                    System.arraycopy(pktInfo.payload, 0, client.recvBuffer, client.receivedSize, len);
                    // receivedSize is both the running total and the write offset for the next
                    // chunk, so chunks are placed in the order they arrive.
                    client.receivedSize += len;

                    String d = "接收到SD卡xml文件切块 " + len;
                    if (SyrerixLog.INSTANCE.enabled) {
                        Log.i("Syrerix", SyrerixLog.INSTANCE.prefix() + d);
                    }
                    // Parsing starts only when the total equals fileSize exactly; a total short of
                    // it or beyond it takes the else branch and logs.
                    if (client.receivedSize == client.fileSize) {
                        if (!LiveClientBase.parseXml(client.recvBuffer, client.receivedSize, client.xmlHandler)) {
                            ISyrerixPlaybackListener listener = client.playbackListener;
                            if (listener != null) {
                                listener.onDevicePlaybackError(13);
                            }
                        } else {
                            // 解析xml完成，取最新的日期
                            String dateId = null;
                            // Keys are sorted as strings and the last one is taken, so keys a, c,
                            // b give c. A null or empty fileTree leaves dateId null, and that null
                            // is passed to listFileNames.
                            if (client.fileTree != null && !client.fileTree.isEmpty()) {
                                Set<String> keySet = client.fileTree.keySet();
                                String[] keysArray = keySet.toArray(new String[0]);
                                Arrays.sort(keysArray);
                                dateId = keysArray[keysArray.length - 1];
                            }

                            ArrayList fileNameList = client.listFileNames(dateId);
                            ISyrerixPlaybackListener listener = client.playbackListener;
                            if (listener != null) {
                                listener.onDevicePlaybackFileNameList(dateId, fileNameList);
                            }
                        }
                    } else {
                        SyrerixLog.INSTANCE.error("xml数据长度不匹配 收到:" + client.receivedSize + " 文件大小:" + client.fileSize + " 内容=" + new String(client.recvBuffer));
                    }
                }
                break;
            case 10:            // G-sensor数据
                // Three 16-bit values need 6 bytes, so shorter payloads are rejected.
                if (pktInfo.payload == null || pktInfo.payload.length < 6) {
                    SyrerixLog.INSTANCE.error("G-sensor数据长度不足");
                    break;
                }
                ByteBuffer buffer = ByteBuffer.wrap(pktInfo.payload);
                // Little-endian order: bytes 0x34 0x12 read as 0x1234 for x, and y and z follow at
                // offsets 2 and 4.
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                short x_16 = buffer.getShort();
                short y_16 = buffer.getShort();
                short z_16 = buffer.getShort();
                // atan2 of y over z lies in (-π, π]; adding π and converting to degrees gives (0,
                // 360], and % 360 turns 360 into 0, leaving [0, 360). Example: y = 0 and z = 1
                // give 0 rad, so 180 degrees; y = 1 and z = 0 give π/2, so 270 degrees.
                double xyArc = Math.atan2(y_16, z_16);
                double direction = ((xyArc + Math.PI) * 180.0 / Math.PI) % 360.0;

                // Reversed mode mirrors the angle into (0, 360], so 270 becomes 90; otherwise the
                // angle is shifted into [-360, 0), so 270 becomes -90. x only reaches the listener
                // and does not affect the angle.
                if (client.reversed) {
                    direction = 360 - direction;
                } else {
                    direction -= 360;
                }
                INaxGSensorListener sensorListener = client.gSensorListener;
                if (sensorListener != null) {
                    sensorListener.onDataCallback(x_16, y_16, z_16, direction);
                }
                break;
            case 100:
                // 无需处理
                break;
            case 101:
                // 收到Ping包后回Pong
                client.apChannel.rspPong();
                break;
            case 115:       // 设备请求验证，回复连接请求
                // The device's cmd 115 request is answered with a connect request carrying this
                // client's deviceName and a fixed token string.
                client.apChannel.reqConnect(client.deviceName, "SyrerixToken");
                break;
            default:
                SyrerixLog.INSTANCE.warn("AP通道未知指令: " + pktInfo.cmd);
                break;
        }
    }

    @Override
    public final void resetFrameBuilder() {
        // Local copy because liveConfig is created lazily in onPacketReceived and may still be
        // null.
        JpegFrameBuilder builder = liveConfig;
        if (builder != null) {
            builder.reset();
        }
    }

    @Override
    public final void sendCode0(String devTarget) {
        sendCode(0, devTarget);
    }

    @Override
    public final void sendSdp(String devTarget, String sdp) {
        HashMap map = new HashMap<>();
        map.put("devTarget", devTarget);
        map.put("sdp", sdp);
        map.put("code", (short) 230);
        ApCommandSender.sendMap(map, apChannel);
    }

    @Override
    public final void disconnect() {
        // Frame state is reset before the channel closes; the builder object itself stays in
        // liveConfig for later use.
        JpegFrameBuilder builder = liveConfig;
        if (builder != null) {
            builder.reset();
        }
        apChannel.disconnect();
    }

    @Override
    public final void sendCredentials(String s, String p) {
        HashMap map = new HashMap<>();
        // The target is this client's deviceName rather than a parameter; the three-argument
        // overload, sendCode223 and sendCode224 do the same.
        map.put("devTarget", deviceName);
        map.put("code", 204);
        map.put("s", s);
        map.put("p", p);
        ApCommandSender.sendMap(map, apChannel);
    }

    @Override
    public final void setLedEi(int value, String devTarget) {
        HashMap map = CommandMaps.of("devTarget", devTarget);
        // Same integer pattern with command 220 and ledEI.
        CommandIntArgs.put(220, map, "code", value, "ledEI");
        ApCommandSender.sendMap(map, apChannel);
    }

    @Override
    public final void querySdcardDateList(String devTarget) {
        apChannel.reqSdcardDateList(devTarget);
    }

    @Override
    public final void setMotorState(int value, String devTarget) {
        HashMap map = CommandMaps.of("devTarget", devTarget);
        CommandIntArgs.put(212, map, "code", value, "motorState");
        ApCommandSender.sendMap(map, apChannel);
    }

    @Override
    public final void setRf433Dev(int value, String devTarget) {
        HashMap map = CommandMaps.of("devTarget", devTarget);
        CommandIntArgs.put(219, map, "code", value, "setRf433Dev");
        ApCommandSender.sendMap(map, apChannel);
    }

    @Override
    public final void setMoveGrade(int value, String devTarget) {
        HashMap map = CommandMaps.of("devTarget", devTarget);
        CommandIntArgs.put(206, map, "code", value, "moveGrade");
        ApCommandSender.sendMap(map, apChannel);
    }

    @Override
    public final void stopSdcardAlbumShow(String devTarget) {
        apChannel.reqSdcardStopAlbumShow(devTarget);
    }

    @Override
    public final void sendCode(int code, String devTarget) {
        // General form used by sendCode0; the code is stored as an Integer.
        HashMap map = CommandMaps.of("devTarget", devTarget);
        map.put("code", code);
        ApCommandSender.sendMap(map, apChannel);
    }

    @Override
    public final void sendCode211(String devTarget) {
        HashMap map = CommandMaps.of("devTarget", devTarget);
        map.put("code", 211);
        ApCommandSender.sendMap(map, apChannel);
    }

    @Override
    public final void sendCode224() {
        HashMap map = new HashMap<>();
        map.put("devTarget", deviceName);
        map.put("code", 224);
        ApCommandSender.sendMap(map, apChannel);
    }

    @Override
    public final void requestFileNameList(int first, String devTarget) {
        // Both counters go back to 0 before the request, so the new xml is written from buffer
        // offset 0 and the 403 reply can then set fileSize. Without this reset, chunks would land
        // after the previous file and the total might never match.
        fileSize = 0;
        receivedSize = 0;
        apChannel.reqFileNameList(devTarget, first);
    }

    @Override
    public void setMuted(boolean isMuted) {
        // Muting maps onto the channel's single-lane playback setting.
        apChannel.setPlaybackSingleLane(isMuted);
    }

    @Override
    public final void requestSdcardAlbumPictures(int index, String devTarget) {
        apChannel.reqSdcardAlbumPictures(devTarget, index);
    }

    @Override
    public final void requestSdcardAlbumInfo(String devTarget) {
        apChannel.reqSdcardAlbumInfo(devTarget);
    }

    @Override
    public final void sendCode223() {
        HashMap map = new HashMap<>();
        map.put("devTarget", deviceName);
        map.put("code", 223);
        ApCommandSender.sendMap(map, apChannel);
    }

    /**连接AP设备*/
    @Override
    public void connectToDevice(String host, int port, float factor) {
        apChannel.connect(host, port);
    }

    @Override
    public final void sendJson(String json, String target) {
        // The string is sent as-is; this method adds no devTarget or code.
        apChannel.sendProtoJsonString(json);
    }

    @Override
    public final void requestSdcardDateList(String devTarget) {
        apChannel.reqSdcardDateList(devTarget);
    }

    @Override
    public final void sendCredentials(String s, String p, String u) {
        HashMap map = new HashMap<>();
        map.put("devTarget", deviceName);
        map.put("code", 204);
        map.put("s", s);
        map.put("p", p);
        map.put("u", u);
        ApCommandSender.sendMap(map, apChannel);
    }

    @Override
    public void setStreamQuality(int quality) {
        // Only qualities 0 and 4 change state: 0 turns reversed on, 4 turns it off, and other
        // values leave it unchanged. reversed decides how the G-sensor angle is mapped in
        // onPacketReceived.
        switch (quality) {
            case 0:
                reversed = true;
                break;
            case 4:
                reversed = false;
                break;
            default:
                break;
        }
    }

    @Override
    public final void requestAviFileInfo(int first, int second, int third, String devTarget, Integer extra) {
        apChannel.reqAviFileInfo(first, second, third, devTarget, extra);
    }

    @Override
    public void setRecording(boolean isRecording) {
        // dualStream is volatile, so other threads reading it see the new value; the channel is
        // then told the same setting.
        dualStream = isRecording;
        apChannel.setPlaybackDualStream(isRecording);
    }

    @Override
    public final void startAviFileStream(String devTarget, int first, int second, int third, Integer reserved, Integer option, Integer param) {
        // Option and param are kept in base-class fields before the start request goes out.
        lastAviStreamParam = param;
        lastAviStreamOption = option;
        apChannel.reqAviFileStreamStart(first, second, third, devTarget, param, option);
    }

    @Override
    public final void stopAviFileStream(String devTarget, Integer firstValue, Integer secondValue) {
        apChannel.reqAviFileStreamStop(devTarget, firstValue, secondValue);
    }

    @Override
    public final void deleteMediaFile(int first, int second, int third, String devTarget) {
        apChannel.reqDeleteMediaFile(devTarget, first, second, third);
    }

    @Override
    public final void deleteSdcardPicture(String devTarget, int first, int second) {
        apChannel.reqSdcardDelSinglePicture(devTarget, first, second);
    }

    @Override
    public final void deleteSdcardPagePictures(int page, String devTarget) {
        apChannel.reqSdcardDelPagePictures(devTarget, page);
    }

    /**发送对讲音频数据*/
    @Override
    public final void sendRecordData(byte[] audioData, short audioLength) {
        SyrerixApChannel channel = apChannel;
        // Audio is sent only while the channel reports itself active; otherwise the data is
        // dropped without an error.
        if (channel != null && channel.isActive()) {
            apChannel.sendRecordData(audioData, audioLength);
        }
    }
}
