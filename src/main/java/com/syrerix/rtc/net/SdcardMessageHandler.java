/*
 * Android Handler running on the given Looper that takes a ProtocolPacket from each Message and
 * acts on its cmd. cmd 101 calls rspPong on the SD-card channel, 8 appends a file-list XML chunk
 * to session.xmlBuffer, 7 forwards media bytes to the playback listener, and 0 parses JSON and
 * branches on its code. A 403 reply stores the expected XML size in fileListStart, and chunk
 * handling parses the buffer once the running total equals it, then reports the latest date's file
 * names. Code 111 finishes channel registration, either retrying or reporting an error on failure
 * and requesting the date list or a pending task on success.
 */
package com.syrerix.rtc.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.syrerix.rtc.ISyrerixPlaybackListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SD卡消息处理器，继承自Handler的专用消息分发器。
 * 根据消息命令字（cmd）把回放通道收到的数据包分发到不同的处理分支。
 */
public final class SdcardMessageHandler extends Handler {
    public final P2pSession session;

    public SdcardMessageHandler(P2pSession session, Looper looper) {
        super(looper);
        this.session = session;
    }

    @Override
    public final void handleMessage(Message msg) {
        // msg.obj must be a ProtocolPacket; any other object makes this cast throw
        // ClassCastException.
        ProtocolPacket packet = (ProtocolPacket) msg.obj;
        switch (packet.cmd){
            case 100: {//不做处理
            }break;
            case 101:{//pong数据
                SyrerixSdcardChannel channel = session.sdcardChannel;
                if (channel != null) {
                    channel.rspPong();
                }
            }break;
            case 8: {//xml文件切块
                int chunkLen = packet.payloadLen;
                byte[] chunk = packet.payload;
                // A null payload or a negative payloadLen drops the chunk silently, with no error
                // callback.
                if (chunk != null && chunkLen >= 0) {
                    // Rejects a chunk that claims more bytes than the payload holds or than
                    // xmlBuffer has left, and also rejects when there is no buffer or the received
                    // count is negative. For example, a 1000-byte buffer with 900 received and a
                    // 150-byte chunk fails because only 100 bytes remain, so error 13 is reported
                    // and nothing is copied.
                    if (chunkLen > chunk.length || session.xmlBuffer == null || session.xmlReceived < 0
                            || chunkLen > session.xmlBuffer.length - session.xmlReceived) {
                        Log.w("jsLog", "xml文件切块长度超出范围 " + chunkLen);
                        ISyrerixPlaybackListener listener = session.playbackListener;
                        if (listener != null) {
                            listener.onDevicePlaybackError(13);
                        }
                        return;
                    }
                    System.arraycopy(chunk, 0, session.xmlBuffer, session.xmlReceived, chunkLen);
                    session.xmlReceived += chunkLen;
                    Log.i("jsLog", "接收到SD卡xml文件切块 " + chunkLen);
                    int received = session.xmlReceived;
                    // The XML is parsed only when the running total equals fileListStart, the size
                    // from the 403 reply. After any chunk that leaves the total above that size,
                    // the mismatch branch reports error 13.
                    if (received == session.fileListStart) {
                        if (!PlaybackSession.parseSdcardXml(session.xmlBuffer, received, session.sdcardFileIndex)) {
                            ISyrerixPlaybackListener listener = session.playbackListener;
                            if (listener != null) {
                                listener.onDevicePlaybackError(13);
                            }
                        } else {
                            // 取排序后最新的日期
                            String latestDate = null;
                            HashMap<?, ?> dateMap = session.dateFileMap;
                            if (dateMap != null && !dateMap.isEmpty()) {
                                // Takes the last key in String sort order. With a null or empty
                                // map, latestDate stays null and is passed on to getFileNameList
                                // and the listener as null.
                                String[] dates = (String[]) session.dateFileMap.keySet().toArray(new String[0]);
                                Arrays.sort(dates);
                                latestDate = dates[dates.length - 1];
                            }
                            ArrayList<String> fileNames = session.getFileNameList(latestDate);
                            ISyrerixPlaybackListener listener = session.playbackListener;
                            if (listener != null) {
                                listener.onDevicePlaybackFileNameList(latestDate, fileNames);
                            }
                        }
                    } else if (received > session.fileListStart) {
                        Log.w("jsLog", "xml数据长度不匹配 收到:" + session.xmlReceived
                                + " 文件大小:" + session.fileListStart + " 内容="
                                + new String(session.xmlBuffer));
                        ISyrerixPlaybackListener listener = session.playbackListener;
                        if (listener != null) {
                            listener.onDevicePlaybackError(13);
                        }
                    }
                }
            }break;
            case 7: {//接收到视频数据了
                if (session.playbackListener != null) {
                    // The short -1, lastErrorCode and lastStatus are passed along unchanged with
                    // every media payload.
                    session.playbackListener.onDevicePlaybackMediaStreamData(
                            session.deviceName, packet.payload, (short) -1, session.lastErrorCode, session.lastStatus);
                }
            }break;
            case 0: {//收到json消息了
                // Copies every top-level key into a plain map; values keep the types
                // JSONObject.get returns, and the Integer casts below need whole-number values for
                // code, status, date and fileSize.
                HashMap<String, Object> json = new HashMap<>();
                try {
                    String jsonStr = new String(packet.payload);
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    Locale locale = Locale.getDefault();
                    Log.i("jsLog", String.format(locale,"json<--%s", jsonStr));
                    Iterator<String> iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String nextKey = iterator.next();
                        Object o = jsonObject.get(nextKey);
                        json.put(nextKey, o);
                    }
                } catch (JSONException e) {
                    Log.w("jsLog", "解析json出错:" + e.getLocalizedMessage());
                    // Invalid JSON is logged and dropped without any listener call.
                    return;
                }
                if (!json.containsKey("code")) {
                    Log.w("jsLog", "!!!必须携带code字段!!!");
                    return;
                }
                // code must arrive as an Integer; another JSON type makes this cast throw
                // ClassCastException.
                Integer code = (Integer) json.get("code");
                assert code != null;
                int codeInt = (int) code;
                if (111 == codeInt) {
                    if (!json.containsKey("status")) {
                        Log.w("jsLog", "没有status字段");
                        return;
                    }
                    Integer status = (Integer) json.get("status");
                    assert status != null;
                    int statusInt = (int) status;
                    if (200 != statusInt) {
                        Log.e("jsLog", "服务端：注册SD卡通道失败 forwardId:" + (String) json.get("forwardId"));
                        
                        SyrerixSdcardChannel toClose = null;
                        boolean userRequestedStop;
                        // Under stateLock both ready and connecting flags are cleared. When
                        // playback was not requested, the channel is also detached,
                        // sdcardGeneration is bumped and deviceUid is cleared, so the branch below
                        // closes the old channel and asks for playback again.
                        synchronized (session.stateLock) {
                            session.sdcardReady = false;
                            session.sdcardConnecting = false;
                            userRequestedStop = session.playbackRequested;
                            
                            if (!userRequestedStop) {
                                toClose = session.sdcardChannel;
                                session.sdcardChannel = null;
                                session.sdcardGeneration++;
                                session.deviceUid = null;
                            }
                        }
                        
                        if (!userRequestedStop) {
                            // toClose is closed outside the lock, after the field has already been
                            // set to null.
                            if (toClose != null) toClose.close();
                            session.requestPlaybackIfIdle(session.deviceName);
                        } else {
                            // When playbackRequested was set, the channel is kept and only error
                            // 11 is reported.
                            if (session.playbackListener != null) {
                                session.playbackListener.onDevicePlaybackError(11);
                            }
                        }
                        return;
                    }
                    // On success playbackRequested is cleared and the session is marked ready,
                    // then the channel is re-checked; if it is gone or inactive, readiness is
                    // cleared again and a new request is made.
                    session.playbackRequested = false;
                    session.sdcardReady = true;
                    if (session.sdcardChannel == null || !session.sdcardChannel.isActive()) {
                        session.sdcardReady = false;
                        session.requestPlaybackIfIdle(session.deviceName);
                        return;
                    }

                    // pendingTask is read only under stateLock. The date list is requested only
                    // when nothing is queued, and runPendingTask is called either way.
                    boolean noPendingTask = false;
                    synchronized (session.stateLock) {
                        if (session.pendingTask == null) {
                            noPendingTask = true;
                        }
                    }
                    if (noPendingTask) {
                        session.sdcardChannel.reqSdcardDateList(session.deviceUid);//获取sd卡日期列表
                    }
                    session.runPendingTask();
                    return;
                } else if (400 < codeInt && codeInt < 500) {
                    // 401 and 403 both clear videoQueue. A 403 then needs status 200 and stores
                    // fileSize, while every other code from 401 to 499 hands the whole map to
                    // onDevicePlaybackMessage.
                    if (codeInt == 403 || codeInt == 401) {
                        session.videoQueue.clear();
                    }
                    if (403 == codeInt) {
                        if (!json.containsKey("status")) {
                            Log.w("jsLog", "没有status字段");
                            return;
                        }
                        Integer status = (Integer) json.get("status");
                        assert status != null;
                        int statusInt = (int) status;
                        if (200 != statusInt) {
                            Log.e("jsLog", "获取SD卡日期范围配置失败");
                            if (session.playbackListener != null) {
                                session.playbackListener.onDevicePlaybackError(12);
                            }
                            return;
                        }
                        Integer date = (Integer) json.get("date");
                        assert date != null;
                        Integer fileSize = (Integer) json.get("fileSize");
                        assert fileSize != null;
                        // The value stored here is what cmd 8 compares the running chunk total
                        // against.
                        session.fileListStart = fileSize;

                    } else {
                        if (session.playbackListener != null) {
                            session.playbackListener.onDevicePlaybackMessage(json, session.deviceName);
                        }
                    }
                } else {
                    // Codes other than 111 and 401 to 499 are only logged.
                    Log.w("jsLog", "未知的回放通道指令:" + codeInt);
                }
            }break;
            default: {
                // Unknown cmd values are logged and otherwise ignored.
                Log.w("jsLog", "tcp unknown sdcard cmd: " + packet.cmd);
            }
        }
    }
}
