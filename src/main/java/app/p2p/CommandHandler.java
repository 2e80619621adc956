/*
 * Runs on a Looper and dispatches relay-channel packets, each arriving as a Packet in Message.obj,
 * by their cmd. JSON control replies (cmd 0) drive a short exchange: a successful registration
 * (code 111) triggers a code 400 request, a 403 reply sets the expected catalogue size in
 * playbackCursor, and other 4xx replies go to the playback listener. XML catalogue chunks (cmd 8)
 * collect in the client's receiveBuffer at playbackOffset until that size is reached. They are
 * then parsed and reported as the newest date's file list, while AVI data (cmd 7) goes straight to
 * the listener.
 */
package app.p2p;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.syrerix.rtc.ISyrerixLiveListener;
import com.syrerix.rtc.SyrerixRtcEngine;
import com.syrerix.rtc.ISyrerixPlaybackListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class CommandHandler extends Handler {

    public final P2pLiveClient client;

    public CommandHandler(P2pLiveClient client, Looper looper) {
        super(looper);
        this.client = client;
    }

    @Override
    public void handleMessage(Message msg) {
        Packet packet = (Packet) msg.obj;
        short cmd = packet.cmd;
        byte[] payload = packet.payload;
        switch (cmd) {
            // 回放通道的json消息
            case 0: {
                HashMap<String, Object> map = new HashMap<>();
                try {
                    // The payload is decoded with the platform default charset. A JSONException
                    // ends handling of this message, and nothing is sent to any listener.
                    String json = new String(payload);
                    JSONObject object = new JSONObject(json);
                    Locale.getDefault();
                    Log.i("jsLog", "json<--".concat(json));
                    // Every top-level key is copied into a plain map, so the same map can be
                    // passed on to onDevicePlaybackMessage.
                    Iterator<String> keys = object.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        map.put(key, object.get(key));
                    }
                } catch (JSONException e) {
                    Log.w("jsLog", "解析json出错:" + e.getLocalizedMessage());
                    return;
                }
                if (!map.containsKey("code")) {
                    Log.w("jsLog", "!!!必须携带code字段!!!");
                } else {
                    Integer code = (Integer) map.get("code");
                    assert code != null;
                    int codeValue = code;
                    if (111 == codeValue) {
                        if (!map.containsKey("status")) {
                            Log.w("jsLog", "没有status字段");
                        } else {
                            Integer status = (Integer) map.get("status");
                            assert status != null;
                            // Any status other than 200 counts as a failed forward registration
                            // and is reported once through the live listener's onError.
                            if (200 != status) {
                                Log.e("jsLog", "服务端：注册SD卡通道失败 forwardId:" + (String) map.get("forwardId"));
                                ISyrerixLiveListener liveListener = client.liveListener;
                                if (null != liveListener) {
                                    liveListener.onError(SyrerixRtcEngine.CODE_FORWARD_REGISTER_FAIL);
                                }
                            } else {
                                SdClient sdcardClient = client.relayChannel;
                                String forwardId = client.forwardId;
                                HashMap<String, Object> request = new HashMap<>();
                                // StringMapUtils fills the request from 400, the keys code and
                                // forwardId and the client's forwardId, then it goes out as JSON
                                // on relayChannel, which must be set by now.
                                StringMapUtils.putStringPair(400, request, "code", "forwardId", forwardId);
                                sdcardClient.sendJson(request);
                            }
                        }
                    } else if (400 < codeValue && codeValue < 500) {
                        // Codes run from 401 to 499, so 400 and 500 fall to the unknown branch.
                        // Each such reply first discards playback packets still waiting in
                        // ackPackets, so PlaybackDispatchThread delivers none from before it.
                        client.ackPackets.clear();
                        if (403 == codeValue) {
                            if (!map.containsKey("status")) {
                                Log.w("jsLog", "没有status字段");
                            } else {
                                Integer status = (Integer) map.get("status");
                                assert status != null;
                                if (200 != status) {
                                    Log.e("jsLog", "获取SD卡日期范围配置失败");
                                    ISyrerixPlaybackListener listener = client.playbackListener;
                                    if (null != listener) {
                                        listener.onDevicePlaybackError(12);
                                    }
                                } else {
                                    Integer date = (Integer) map.get("date");
                                    assert date != null;
                                    Integer fileSize = (Integer) map.get("fileSize");
                                    assert fileSize != null;
                                    // playbackCursor becomes the total byte count that cmd 8
                                    // chunks must add up to before the catalogue is parsed.
                                    client.playbackCursor = fileSize;
                                }
                            }
                        } else {
                            ISyrerixPlaybackListener listener = client.playbackListener;
                            if (null != listener) {
                                listener.onDevicePlaybackMessage(map, client.sessionId);
                            }
                        }
                    } else {
                        Log.w("jsLog", "未知的回放通道指令:" + codeValue);
                    }
                }
                break;
            }
            case 7: {
                // 收到一块SD卡传来的avi数据
                ISyrerixPlaybackListener listener = client.playbackListener;
                if (null != listener) {
                    // AVI data on this path carries index -1, whereas PlaybackDispatchThread
                    // passes each packet's own index.
                    listener.onDevicePlaybackMediaStreamData(client.sessionId, payload, (short) -1);
                }
                break;
            }
            // 收到SD卡传来的xml数据
            case 8: {
                // payloadLen, not payload.length, sets how many bytes are copied, so it is checked
                // against both the payload and the space left in receiveBuffer.
                int chunkLen = packet.payloadLen;
                if (null != payload && chunkLen >= 0) {
                    byte[] xmlBuffer = client.receiveBuffer;
                    int offset = client.playbackOffset;
                    // A chunk that would overflow the buffer, or a negative offset, reports error
                    // 13 and leaves playbackOffset unchanged.
                    if (null == xmlBuffer || chunkLen > payload.length || offset < 0
                            || chunkLen > xmlBuffer.length - offset) {
                        Log.w("jsLog", "xml数据长度超出缓冲区 已收到:" + offset + " 切块:" + chunkLen);
                        ISyrerixPlaybackListener listener = client.playbackListener;
                        if (null != listener) {
                            listener.onDevicePlaybackError(13);
                        }
                        break;
                    }
                    System.arraycopy(payload, 0, xmlBuffer, offset, chunkLen);
                    client.playbackOffset += chunkLen;
                    Log.i("jsLog", "接收到SD卡xml文件切块 " + chunkLen);
                    int received = client.playbackOffset;
                    // Parsing happens only on an exact match: with playbackCursor 8000 and chunks
                    // of 3000, 3000 and 2000, the first two only append and the third triggers
                    // parsing.
                    if (received == client.playbackCursor) {
                        if (!LiveSession.parseXml(client.receiveBuffer, received, client.xmlHandler)) {
                            ISyrerixPlaybackListener listener = client.playbackListener;
                            if (null != listener) {
                                listener.onDevicePlaybackError(13);
                            }
                        } else {
                            HashMap dateMap = client.catalogues;
                            String latestDate;
                            if (null != dateMap && !dateMap.isEmpty()) {
                                // Date keys are sorted as strings, so the last is the greatest
                                // lexicographically. With no catalogue entries, latestDate stays
                                // null and listEntries gets null.
                                String[] dates = (String[]) client.catalogues.keySet().toArray(new String[0]);
                                Arrays.sort(dates);
                                latestDate = dates[dates.length - 1];
                            } else {
                                latestDate = null;
                            }
                            ArrayList fileNames = client.listEntries(latestDate);
                            ISyrerixPlaybackListener listener = client.playbackListener;
                            if (null != listener) {
                                listener.onDevicePlaybackFileNameList(latestDate, fileNames);
                            }
                        }
                    } else if (received > client.playbackCursor) {
                        // Overshooting the expected size reports error 13, while a count still
                        // below it just waits for more chunks.
                        Log.w("jsLog", "xml数据长度不匹配 收到:" + client.playbackOffset
                                + " 文件大小:" + client.playbackCursor + " 内容="
                                + new String(client.receiveBuffer));
                        ISyrerixPlaybackListener listener = client.playbackListener;
                        if (null != listener) {
                            listener.onDevicePlaybackError(13);
                        }
                    }
                }
                break;
            }
            case 100:
                break;
            case 101: {
                SdClient sdcardClient = client.relayChannel;
                // A status packet is written only once the relay channel's context is set; until
                // then cmd 101 goes unanswered.
                if (null != sdcardClient.context) {
                    Packet heartbeat = Packet.ofStatus();
                    sdcardClient.context.writeAndFlush(heartbeat);
                }
                break;
            }
            default:
                Log.w("jsLog", "tcp unknown sdcard cmd: " + cmd);
                break;
        }
    }
}
