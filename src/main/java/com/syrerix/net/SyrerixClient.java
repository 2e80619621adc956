/*
 * Base class for device clients. It holds the client and device identity and the listener
 * references, and it carries the handling that every transport shares. SD-channel JSON replies go
 * through processSdcardReply to the playback listener. SD-card XML catalogues are parsed by
 * readXmlData with configParser into dateMap, which getFirstDate and getFirstDateTimeList then
 * read. Opening the decoders installs frame listeners that feed G711 audio to a decoder and MJPEG
 * frames to native decoding, and pass both to the AVI record Handler when one is set. The Builder
 * picks one of four subclasses from the p2p value and the AP flag.
 */
package com.syrerix.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrerix.ISyrerixLiveListener;
import com.syrerix.ISyrerixPlaybackListener;
import com.syrerix.SyrerixJni;
import com.syrerix.SyrerixLog;
import com.syrerix.audio.SyrerixAudioDecoder;
import com.syrerix.audio.SyrerixAudioDecoderG711;
import com.syrerix.audio.SyrerixAudioManager;
import com.syrerix.bean.SyrerixRequestBean;
import com.syrerix.product.SyrerixDevice;
import com.syrerix.rtc.ISyrerixAudioData;
import com.syrerix.rtc.ISyrerixVideoData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Function 客户端（IPC）操作基类
 */
public abstract class SyrerixClient {

    private static final String TAG = "Syrerix";

    /**
     * Returned by getP2pMode; this class only reads it.
     */
    protected int p2pMode;
    /**
     * Returned by getRetransmissionMode; this class only reads it.
     */
    protected int rMode;
    protected String cliId;
    protected String cliToken;
    protected String domain;
    /**
     * devId and devToken are not constructor parameters; Builder.build assigns them after
     * construction, so a client made another way leaves them null.
     */
    protected String devId;
    protected String devToken;
    /**
     * Written by setPlayMode; no code in this class reads it.
     */
    protected int playMode;

    /**
     * Read-and-reset counter: getBytesPerSecond returns the value and zeroes it, and this class
     * never adds to it.
     */
    protected int bytesPerSecond;
    protected ISyrerixAudioData audioDataCallback;
    protected ISyrerixVideoData videoDataCallback;
    protected ISyrerixLiveListener liveOutputListener;
    protected ISyrerixPlaybackListener playbackOutputListener;
    public int flag;

    /**
     * Date of the catalogue element being parsed. configParser sets it from each catalogue and
     * uses it as the key for the option elements that follow. It is null after a catalogue whose
     * date is not all digits.
     */
    private String date;
    /**
     * Maps date to two-digit hour to a list of two-digit minutes. configParser replaces it with a
     * new map at each video element.
     */
    protected Map<String, Map<String, List<String>>> dateMap;

    protected SyrerixClient(String cliId, String cliToken, String domain) {
        this.cliId = cliId;
        this.cliToken = cliToken;
        this.domain = domain;
    }


    public String getCliId() {
        return cliId;
    }

    public String getCliToken() {
        return cliToken;
    }

    /**
     * Function 设置音频数据帧输出监听
     *
     * @param listener 监听
     */
    public void setAudioFrameOutputListener(ISyrerixAudioData listener) {
        audioDataCallback = listener;
    }

    /**
     * Function 设置视频数据帧输出监听
     *
     * @param listener 监听
     */
    public void setVideoFrameOutputListener(ISyrerixVideoData listener) {
        videoDataCallback = listener;
    }

    /**
     * Function 设置设备回传输出监听
     *
     * @param listener 监听
     */
    public void setLiveOutputListener(ISyrerixLiveListener listener) {
        liveOutputListener = listener;
    }

    public void setPlaybackOutputListener(ISyrerixPlaybackListener listener) {
        playbackOutputListener = listener;
    }

    /** The SD channel's 4xx replies (dates, AVI info, stream start/stop/finish, delete), for the AP and the UDP client alike. */
    protected void processSdcardReply(JSONObject json) {
        // Only the listed codes act. Any other code falls to default and is ignored, and every
        // listener call is skipped when no playback listener is set.
        switch (json.getInteger("code")) {
            case 401:
                // 获取SD卡中所有存在日期的列表
                Integer status3 = json.getInteger("status");
                // Status 200 is success. Any other status logs the error and reports onError(1).
                if (200 == status3) {
                    // The dates are deduplicated while keeping first-seen order. A reply listing
                    // the same day twice yields it once, in its first position. One fixed entry is
                    // then removed before the list is delivered.
                    List<String> dateList = JSON.parseArray(json.getJSONArray("dates").toJSONString(), String.class);
                    Set<String> dateSet = new LinkedHashSet<>(dateList);
                    dateSet.remove("20180101");
                    List<String> result = new ArrayList<>(dateSet);
                    if (playbackOutputListener != null) {
                        playbackOutputListener.onDateList(result);
                    }
                } else {
                    /* 获取所有日期失败 */
                    SyrerixLog.e(TAG, "SD\uff1a\u83b7\u53d6\u6240\u6709\u65e5\u671f\u5931\u8d25");
                    if (playbackOutputListener != null) {
                        playbackOutputListener.onError(1);
                    }
                }
                break;
            case 405:
                Integer status4 = json.getInteger("status");
                // On success the file size and name go to onAviInfo. Otherwise the error is logged
                // and onError(3) is reported.
                if (200 == status4) {
                    if (playbackOutputListener != null) {
                        String fileName = json.getString("fileName");
                        Integer fileLength = json.getInteger("fileSize");
                        playbackOutputListener.onAviInfo(fileLength, fileName);
                    }
                } else {
                    /* 获取AVI文件失败 */
                    SyrerixLog.e(TAG, "\u83b7\u53d6AVI\u6587\u4ef6\u5931\u8d25");
                    if (playbackOutputListener != null) {
                        playbackOutputListener.onError(3);
                    }
                }
                break;
            case 409:
                // 停止发送AVI视频流
                if (playbackOutputListener != null) {
                    // Code 409 and code 407 both carry no identifier, so stop and start are
                    // reported with an empty string.
                    playbackOutputListener.onMediaStreamStop("");
                }
                break;
            case 407:
                // 开始播放SD卡数据流
                if (playbackOutputListener != null) {
                    playbackOutputListener.onMediaStreamStart("");
                }
                break;
            case 411:
                // file status - send finished
                if (playbackOutputListener != null) {
                    String fileName = json.getString("fileName");
                    Integer fileSize = json.getInteger("fileSize");
                    // The size and name are taken from the reply as they are, with no status
                    // check.
                    playbackOutputListener.onMediaStreamFinish(fileSize, fileName);
                }
                break;
            case 413:
                if (playbackOutputListener != null) {
                    // The reply status is forwarded unchanged, whether or not the delete
                    // succeeded.
                    playbackOutputListener.onMediaFileDelete(json.getInteger("status"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Function 获取当前速率(读取后清零，连续获取时，当前为0)
     *
     * @return 当前速率
     */
    public int getBytesPerSecond() {
        // The value is taken before zeroing, so a call returns what has accrued since the last
        // read. If 5000 is stored, the first call returns 5000 and an immediate second call
        // returns 0.
        int bPS = bytesPerSecond;
        bytesPerSecond = 0;
        return bPS;
    }

    /**
     * Function 获取设备P2P协议模式
     *
     * @return 设备P2P协议模式
     */
    public int getP2pMode() {
        return p2pMode;
    }

    /**
     * Function 设置播放模式
     *
     * @param mode 模式
     */
    public void setPlayMode(int mode) {
        playMode = mode;
    }

    /**
     * Function 获取当前重传模式
     *
     * @return 当前重传模式
     */
    public int getRetransmissionMode() {
        return rMode;
    }

    /**
     * Exposed through isPatrolling; this class never sets it.
     */
    protected boolean patrolling;
    private SyrerixAudioDecoder audioDecoder;
    private Handler aviRecordHandler;
    /**
     * Volatile, so a frame stored by the video callback thread is visible to whichever thread
     * calls getLastJpgFrameData.
     */
    private volatile byte[] lastJpgFrame;

    /**
     * Function 打开音频解码: 设备的G711音频解码后播放, 并送入本地录像; 手机送话经本客户端发往设备
     */
    public void openAudioDecoder() {
        // The decoder is created, given this client, opened and registered as the record client
        // before the listener goes in, so onAudioG711 never sees a null decoder.
        audioDecoder = new SyrerixAudioDecoderG711();
        audioDecoder.setClientReference(this);
        audioDecoder.open();
        SyrerixAudioManager.instance().setRecordClient(this);
        // G711 packets go into the decoder. PCM packets skip decoding and go straight to the AVI
        // recorder.
        setAudioFrameOutputListener(new ISyrerixAudioData() {
            @Override
            public void onAudioPcm(String deviceId, byte[] data) {
                recordAudioData(data);
            }

            @Override
            public void onAudioG711(String deviceId, byte[] data) {
                audioDecoder.pushData(data);
            }
        });
    }

    public void closeAudioDecoder() {
        // The listener is cleared first so that no packet reaches the decoder while it is being
        // closed and nulled.
        setAudioFrameOutputListener(null);
        SyrerixAudioManager.instance().setRecordClient(null);
        if (null != audioDecoder) {
            audioDecoder.close();
            audioDecoder = null;
        }
    }

    /**
     * Function 打开视频解码并绑定渲染Surface: 设备的MJPEG帧送入解码器, 并保留最后一帧, 送入本地录像
     */
    public void openVideoDecoder(Context context, Surface surface, Integer width, Integer height) {
        // The width and height are unboxed here, so both must be non-null. The decoder is opened
        // before the Surface is bound.
        SyrerixJni.instance().nativeOpenLiveStreamVideoDecoder(width, height, 0);
        SyrerixJni.instance().nativeBindRenderer(surface);
        setVideoFrameOutputListener(new ISyrerixVideoData() {
            @Override
            public void onMjpegPacket(String deviceId, byte[] data) {
                // The frame is kept for getLastJpgFrameData, then pushed to the native decoder and
                // to the recorder, in that order.
                lastJpgFrame = data;
                SyrerixJni.instance().nativePushLiveVideoData(data);
                sendAviRecordData(SyrerixDevice.AVI_RECORD_MSG_VIDEO_DATA, data);
            }
        });
    }

    public void closeVideoDecoder() {
        // This reverses openVideoDecoder: the listener is cleared so no frame is pushed during
        // teardown, then the renderer is unbound before the decoder closes.
        setVideoFrameOutputListener(null);
        SyrerixJni.instance().nativeUnBindRenderer();
        SyrerixJni.instance().nativeCloseLiveStreamVideoDecoder();
    }

    /**
     * Returns the array from the last video callback, not a copy, or null before the first frame.
     */
    public byte[] getLastJpgFrameData() {
        return lastJpgFrame;
    }

    /**
     * Receives AVI_RECORD_MSG_VIDEO_DATA and AVI_RECORD_MSG_AUDIO_DATA messages whose obj is the
     * frame bytes. Passing null stops forwarding.
     */
    public void setAviRecordHandler(Handler handler) {
        aviRecordHandler = handler;
    }

    /**
     * Function 解码后的PCM送入本地录像
     */
    public void recordAudioData(byte[] pcm) {
        sendAviRecordData(SyrerixDevice.AVI_RECORD_MSG_AUDIO_DATA, pcm);
    }

    private void sendAviRecordData(int what, byte[] data) {
        // The field is read once into a local, so a concurrent setAviRecordHandler(null) between
        // the check and the send cannot cause a null dereference.
        Handler handler = aviRecordHandler;
        if (null != handler) {
            handler.sendMessage(Message.obtain(handler, what, data));
        }
    }

    /**
     * Function 打开/关闭客户端连接资源 (AP客户端的通道在构造时已建立)
     */
    public void openConnection() {
    }

    /**
     * Both connection hooks do nothing here; subclasses override them when they need setup or
     * teardown.
     */
    public void closeConnection() {
    }

    public boolean isPatrolling() {
        return patrolling;
    }

    public void startLiveStream(String devId) {
        // Live streaming is switched through setStreamMode: mode 3 starts it and mode 0 stops it.
        setStreamMode(devId, 3);
    }

    public void stopLiveStream(String devId) {
        setStreamMode(devId, 0);
    }

    public void setStreamMode(String devId, int mode, int adjust) {
        // Forwards only devId and mode to the two-argument overload.
        setStreamMode(devId, mode);
    }

    public void loadPlayback(SyrerixRequestBean reqBean) {
        // Only reqBean.devId is used.
        connectPlayback(reqBean.devId);
    }

    public void unloadPlayback(String devId) {
        disconnectPlayback(devId);
    }

    public void getSdcardDateList(String devId) {
        getSdcardMediaDateList(devId);
    }

    public void getSdcardDateFileNameList(int date, String devId) {
        getSdcardMediaFileNameList(date, devId);
    }

    public void getSdcardAviFileInfo(int date, int hour, int minute, String devId) {
        // Passes date, hour and minute by position as the first three ints of
        // getSdcardMediaFileInfo.
        getSdcardMediaFileInfo(date, hour, minute, devId);
    }

    public void setDeviceSdcardAviFileStream(int date, int hour, int minute, String devId) {
        // Starts the stream with px and bt left null.
        setSdcardStartMediaStream(date, hour, minute, null, null, devId);
    }

    public void setSdcardStopAviFileStream(String devId) {
        // Stops the stream with the three int arguments all zero.
        setSdcardStopMediaFileStream(0, 0, 0, devId);
    }

    /*****************************************************************************************************************
     * 功能配置部分
     *****************************************************************************************************************/
    /**
     * Function 数据通道连接会话
     *
     * @param devId 目标设备-ID
     * @param vt    数据类型
     */
    public abstract void connect(String devId, int vt);

    /**
     * Function 链接回放通道
     */
    public abstract void connectPlayback(String devId);

    /**
     * Function 断开回放通道
     */
    public abstract void disconnectPlayback(String devId);

    /**
     * Function 数据通道断开会话
     */
    public abstract void disconnect();

    /**
     * Function 获取缓存中个数
     *
     * @return 缓存中个数
     */
    public abstract int cacheElementCount();

    /**
     * 发送通话数据
     */
    public abstract void sendRecordData(byte[] data, short length);

    /**
     * Function 请求设备信息
     */
    public abstract void reqBaseInfo(String devId);

    /**
     * Function 设置指定设备获取SDCard媒体日期列表
     */
    public abstract void getSdcardMediaDateList(String devId);

    /**
     * Function 设置指定设备获取SDCard媒体文件列表
     */
    public abstract void getSdcardMediaFileNameList(int date, String devId);

    /**
     * Function 设置指定设备获取SDCard媒体文件信息
     */
    public abstract void getSdcardMediaFileInfo(int type, int date, int ch, String devId);

    /**
     * Function 设置指定设备删除SDCard媒体文件
     */
    public abstract void delSdcardMediaFile(int type, int date, int id, String devId);

    /**
     * Function 设置指定设备开始SDCard媒体文件流
     */
    public abstract void setSdcardStartMediaStream(int position, int date, int id, Integer px, Integer bt, String devId);

    /**
     * Function 设置指定设备从直播切换到回放
     */
    public abstract void setPlaybackFromLive(String devId);

    /**
     * Function 设置指定设备停止SDCard媒体文件流
     */
    public abstract void setSdcardStopMediaFileStream(int type, int date, int id, String devId);

    /**
     * Function 设置指定设备回放暂停SDCard媒体文件流
     */
    public abstract void setSdcardMediaStreamPause(int type, int date, int id, String devId);

    /**
     * Function 设置指定设备回放恢复SDCard媒体文件流
     */
    public abstract void setSdcardMediaStreamResume(int type, int date, int id, String devId);

    /**
     * Function 设置指定设备回放播放倍数SDCard媒体文件流
     */
    public abstract void setSdcardMediaStreamPlayMultiple(int type, int date, int id, int speed, String devId);

    /**
     * Function 设置指定设备回放偏移SDCard媒体文件流
     */
    public abstract void setSdcardMediaStreamOffset(int type, int date, int id, int offset, String devId);

    /**
     * Function 获取指定设备SDCard相关状态
     */
    public abstract void getSdcardStatus(String devId);

    /**
     * Function 设置指定设备设置SDCard录制模式
     */
    public abstract void setSdcardRecordMode(String devId, int mode);

    /**
     * Function 设置指定设备设置SDCard初始化
     */
    public abstract void setSdcardFormat(String devId);

    /**
     * Function 设置指定设备红外状态
     */
    public abstract void setIrLed(String devId, int state);

    /**
     * Function 设置指定设备重启
     */
    public abstract void setReboot(String devId);

    /**
     * Function 设置指定设备AP模式
     */
    public abstract void setApMode(String devId);

    /**
     * Function 设置指定设备WIFI配网
     */
    public abstract void setWifiScan(String devId);

    /**
     * Function 设置指定设备WIFI列表绑定
     *
     * @param ssid     WIFI名称
     * @param password WIFI密码
     */
    public abstract void setWifiBindUser(String devId, String ssid, String password);

    /**
     * Function 设置指定设备WIFI列表绑定
     *
     * @param ssid WIFI名称
     */
    public abstract void setWifiNotBindUser(String devId, String ssid);

    /**
     * Function 设置指定设备AP密码
     */
    public abstract void setApPwd(String devId, String pwd);

    /**
     * Function 设置指定设备摇头速度
     */
    public abstract void setMotorState(String devId, int state);

    /**
     * Function 设置指定设备灯勤等级
     */
    public abstract void setInstLed(String devId, int state);

    /**
     * Function 设置指定设备433M射频状态
     */
    public abstract void setRf433MStatus(String devId, int state);

    /**
     * Function 设置指定设备移动侦测状态
     */
    public abstract void setSdcardMoveAlert(String devId, int state);

    /**
     * Function 设置指定设备移动侦测等级
     */
    public abstract void setSdcardMoveAlertGrade(String devId, int grade);

    /**
     * Function 设置指定设备运行摄像头状态
     */
    public abstract void setLedEIStatus(String devId, int state);

    /**
     * Function 设置指定设备重传模式
     */
    public abstract void setRetransmission(String devId);

    /**
     * Implemented per transport; startLiveStream, stopLiveStream and the three-argument overload
     * all end here.
     */
    public abstract void setStreamMode(String devId, int mode);

    public abstract void setVideoHDGrade(String devId, int grade);

    public abstract void setVideoFlip(String devId, int mode);

    /*****************************************************************************************************************
     * 配置监听部分
     *****************************************************************************************************************/
    protected DefaultHandler configParser = new DefaultHandler() {

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
        }

        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
        }

        // A video element must come before any catalogue or option, because dateMap is created
        // only at video. An option is filed under the most recent valid catalogue date.
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if ("video".equals(qName)) {
                dateMap = new HashMap<>();
            } else if ("catalogue".equals(qName)) {
                String date = attributes.getValue("date");
                // A catalogue with a missing or non-digit date clears the current date. Its
                // options then match no key, because no null key is ever stored, and they are
                // skipped.
                if (!isPureInt(date)) {
                    SyrerixClient.this.date = null;
                    return;
                }
                SyrerixClient.this.date = date;
                // A repeated catalogue for the same date keeps the hours already collected.
                if (!dateMap.containsKey(SyrerixClient.this.date)) {
                    Map<String, List<String>> value = new HashMap<>();
                    dateMap.put(SyrerixClient.this.date, value);
                }
            } else if ("option".equals(qName)) {
                String hours = attributes.getValue("hours");
                if (!isPureInt(hours)) {
                    return;
                }
                // Hours longer than two digits are rejected. A single digit is zero-padded, so "7"
                // becomes "07" and sorts correctly as a string.
                if (2 < hours.length()) {
                    SyrerixLog.w(TAG, "xml小时字符串异常:" + hours);
                    return;
                }
                hours = 1 == hours.length() ? ("0" + hours) : hours;
                String minBinStr = attributes.getValue("minBin");

                // Here date is the outer field, since the local date exists only in the catalogue
                // branch.
                if (dateMap.containsKey(date)) {
                    Map<String, List<String>> value = dateMap.get(date);
                    // The first option for an hour wins; later options for the same hour are
                    // ignored.
                    if (!value.containsKey(hours)) {
                        List<String> list = new ArrayList<>();
                        try {
                            // 每一位代表该小时内的一分钟是否有录像
                            long minBin = Long.parseLong(minBinStr);
                            for (int i = 0; i < 64; i++) {
                                long temp = minBin & (1L << i);
                                int count = (int) (temp >> i);
                                if (1 == count) {
                                    list.add(String.format(Locale.US, "%02d", i));
                                }
                            }
                        } catch (NumberFormatException e) {
                            SyrerixLog.w(TAG, e.getLocalizedMessage());
                        } finally {
                            // The hour is stored even when parsing failed, with an empty list, so
                            // a later option for the same hour cannot replace it.
                            value.put(hours, list);
                        }
                    }
                }
            }
            super.startElement(uri, localName, qName, attributes);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // No element needs closing work; all state is built in startElement.
            if ("video".equals(qName)) {

            } else if ("catalogue".equals(qName)) {

            } else if ("option".equals(qName)) {

            }
            super.endElement(uri, localName, qName);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
        }
    };

    /**
     * Function 解析XML数据
     *
     * @param buffer   字节数组
     * @param size     字节数组有效长度
     * @param listener 解析回调
     * @return 是否解析成功
     */
    protected boolean readXmlData(byte[] buffer, int size, DefaultHandler listener) {
        try {
            // A new parser is built for each call, with external general and parameter entities
            // turned off. Only the first size bytes of buffer are parsed.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xr.setContentHandler(listener);

            ByteArrayInputStream is = new ByteArrayInputStream(buffer, 0, size);
            xr.parse(new InputSource(is));
            // True only after the whole document parsed. On an error it returns false, and dateMap
            // may keep whatever was built before the failure.
            return true;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            SyrerixLog.w(TAG, "解析XML出错 " + e.getLocalizedMessage());
        }
        return false;
    }

    protected String getFirstDate() {
        // Returns null when nothing has been parsed or the map is empty.
        if (null == dateMap || dateMap.isEmpty()) {
            return null;
        }
        Set<String> dates = dateMap.keySet();
        String[] dateArray = dates.toArray(new String[0]);
        // The keys are sorted as strings and the last one is returned. With equal-length digit
        // dates this is the latest date. With keys "3" and "12", the result would be "3".
        Arrays.sort(dateArray);

        return dateArray[dateArray.length - 1];
    }

    protected List<String> getFirstDateTimeList(String date) {
        // A null map, an empty map or an unknown date gives a new empty list.
        if (null == dateMap || dateMap.isEmpty() || !dateMap.containsKey(date)) {
            return new ArrayList<>();
        }

        List<String> trackList = new ArrayList<>();
        Map<String, List<String>> hours = dateMap.get(date);
        String[] hourArray = hours.keySet().toArray(new String[0]);
        Arrays.sort(hourArray);

        // Hours and minutes are both walked in descending order, giving newest first. With hours
        // "07" holding "00" and "02" and "13" holding "05", the entries are date+"1305",
        // date+"0702", date+"0700".
        for (int i = hourArray.length - 1; i >= 0; i--) {
            String hour = hourArray[i];
            if (hours.containsKey(hour)) {
                List<String> minutes = hours.get(hour);
                String[] minArray = minutes.toArray(new String[0]);
                Arrays.sort(minArray);
                for (int j = minArray.length - 1; j >= 0; j--) {
                    String min = minArray[j];
                    trackList.add(String.format(Locale.getDefault(), "%s%s%s", date, hour, min));
                }
            }
        }
        return trackList;
    }

    /**
     * Null gives false. An empty string gives true because the loop never runs, so an empty hours
     * attribute passes and becomes the hour key "". Character.isDigit also accepts non-ASCII
     * Unicode digits.
     */
    private boolean isPureInt(String string) {
        if (null == string) {
            return false;
        }
        int i = string.length();
        while (--i >= 0) {
            if (!Character.isDigit(string.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lowercase lookup table indexed by a 4-bit value.
     */
    private static final char[] hexCode = "0123456789abcdef".toCharArray();

    /**
     * Function 测试打印数据
     *
     * @param bytes  测试数据
     * @param offset 偏移
     * @param length 长度
     */
    protected static String printHexBinary(byte[] bytes, int offset, int length) {
        // Returns an empty string for null or empty input, or when length exceeds the array size.
        // Otherwise it stops early at the end of the array.
        if (null == bytes || 0 == bytes.length || length > bytes.length) {
            return "";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < length; i++, offset++) {
            if (offset >= bytes.length) {
                break;
            }
            byte b = bytes[offset];
            // Masking with 0xF removes sign extension. For 0xA0, which is -96, the shift gives -6
            // and the mask gives 10, so each byte prints as two lowercase digits and a space, like
            // "a0 ".
            builder.append(hexCode[(b >> 4) & 0xF]).append(hexCode[(b & 0xF)]).append(" ");
        }
        return builder.toString();
    }

    /**
     * Function 链接参数
     */
    public static class Builder {

        /**
         * Fixed at construction; it selects which pair of subclasses build can return.
         */
        private final boolean isApMode;
        private JSONObject deviceInfo;
        private String cliId;
        private String cliToken;
        private String domain;
        private String devId;
        private String devToken;
        /**
         * An explicit value here overrides the p2p entry in deviceInfo.
         */
        private Integer p2pType;
        private Integer audioType;
        private Integer videoType;

        public Builder(boolean isApMode) {
            this.isApMode = isApMode;
        }

        public Builder setDeviceInfo(JSONObject info) {
            deviceInfo = info;
            return this;
        }

        public Builder setClientId(String client) {
            cliId = client;
            return this;
        }

        public Builder setClientToken(String token) {
            cliToken = token;
            return this;
        }

        public Builder setDeviceId(String id) {
            devId = id;
            return this;
        }

        public Builder setDeviceToken(String token) {
            devToken = token;
            return this;
        }

        public Builder setAudioType(Integer type) {
            audioType = type;
            return this;
        }

        public Builder setVideoType(Integer type) {
            videoType = type;
            return this;
        }

        public Builder setP2pType(Integer p2p) {
            p2pType = p2p;
            return this;
        }

        public Builder setDomain(String dn) {
            domain = dn;
            return this;
        }

        public SyrerixClient build() {
            //P2P协议类型
            int p2p = null != p2pType ? p2pType : deviceInfo.getIntValue("p2p");
            SyrerixClient client = null;
            // Non-AP mode maps p2p 0 to UDP and 1 to TCP. AP mode maps 0 to SyrerixClientAp and 1
            // to SyrerixClientApNew. Any other value gives null.
            if (!isApMode) {
                if (0 == p2p) {
                    client = new SyrerixClientUdp(cliId, cliToken, domain);
                } else if (1 == p2p) {
                    client = new SyrerixClientTcp(cliId, cliToken, domain);
                }
            } else {
                if (0 == p2p) {
                    client = new SyrerixClientAp(cliId, cliToken, domain);
                } else if (1 == p2p) {
                    client = new SyrerixClientApNew(cliId, cliToken, domain);
                }
            }
            // The device id and token are copied only after construction, because the constructors
            // take only client id, token and domain. Callers must check for a null result.
            if (null != client) {
                client.devId = devId;
                client.devToken = devToken;
            }
            return client;
        }
    }
}
