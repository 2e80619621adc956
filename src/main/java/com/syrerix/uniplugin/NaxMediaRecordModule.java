/*
 * Bridges a uni-app JS page to NaxPlayer and SyrerixRtcEngine so that a device's recorded playback
 * can be saved as a local AVI file and then converted into an MP4 with a thumbnail.
 * setDeviceMessageCallback registers a listener for one device and keeps the JS callback alive as
 * a shared event channel. That channel carries events tagged with a "method" code.
 * openMediaFileHandler opens the target AVI and stores fileSeq and isApMode, which the listener
 * reads to decide which stream chunks are written.
 */
package com.syrerix.uniplugin;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrerix.media.NaxPlayer;
import com.syrerix.rtc.ISyrerixPlaybackListener;
import com.syrerix.rtc.SyrerixRtcEngine;
import com.taobao.weex.utils.WXLogUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as the progress receiver that openMediaFileHandler hands to NaxPlayer, so download
 * progress reaches JS through messageCallback.
 */
public class NaxMediaRecordModule extends UniModule implements NaxPlayer.INaxPlayerMediaFileDownloadCallback {

    private static final String TAG = "jsLog";

    // js方法报错 错误方法为更多错误
    private static final int METHOD_BASE = 20000;
    private static final int METHOD_ERROR = METHOD_BASE + 1;
    // js方法返回请求成功的数据 目前指： 文件列表
    private static final int METHOD_FILENAME_LIST = METHOD_BASE + 2;
    // Android sdk 报的消息 可能是错误 可能是成功 具体是啥由j内容区分
    private static final int METHOD_MESSAGE = METHOD_BASE + 3;
    /**
     * Resolves to 20004, which lets JS tell progress apart from the 20001, 20002 and 20003 events
     * that arrive on the same callback.
     */
    private static final int METHOD_DOWNLOAD_PROGRESS = METHOD_BASE + 4;

    /**
     * Set by setDeviceMessageCallback and cleared by unsetDeviceMessageCallback; while it is null,
     * progress events are dropped.
     */
    private UniJSCallback messageCallback;
    /**
     * Starts at 0, so outside AP mode only chunks with seq 0 are written until a value is
     * supplied; -1 turns the check off.
     */
    private short fileSeq;
    private boolean isApMode;

    /**
     * Answers code -1 unless devId, path, fileName and fileSize are all present; otherwise answers
     * code 0 as soon as NaxPlayer's open call returns.
     */
    @UniJSMethod
    public void openMediaFileHandler(JSONObject params, UniJSCallback jsCallback) {
        if (null == params || !params.containsKey("devId") || !params.containsKey("path")
                || !params.containsKey("fileName") || !params.containsKey("fileSize")) {
            if (null != jsCallback) {
                JSONObject result = new JSONObject();
                result.put("code", -1);
                result.put("msg", "params invalid");
                jsCallback.invoke(result);
            }
            return;
        }
        // This and fileSeq are overwritten only when their keys are present, so otherwise the
        // values from an earlier call carry over.
        if (params.containsKey("isApMode")) {
            isApMode = params.getBooleanValue("isApMode");
        }
        if (params.containsKey("fileSeq")) {
            // Narrowed to short, so out-of-range values wrap; 65535 becomes -1, which disables
            // sequence filtering.
            fileSeq = params.getInteger("fileSeq").shortValue();
        }
        NaxPlayer.getInstance()
                .openAviRecordFile(params.getString("path"), params.getString("fileName"), params.getInteger("fileSize"), this);
        if (null != jsCallback) {
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("msg", "");
            jsCallback.invoke(result);
        }
    }

    @Override
    public void onDownloadProgress(String fileName, int offset, int total) {
        if (messageCallback != null) {
            JSONObject callback = new JSONObject();
            callback.put("method", METHOD_DOWNLOAD_PROGRESS);
            callback.put("fileName", fileName);
            callback.put("offset", offset);
            callback.put("total", total);
            messageCallback.invokeAndKeepAlive(callback);
        }
    }

    /**
     * Always answers code 0, whatever NaxPlayer had open.
     */
    @UniJSMethod
    public void closeMediaFileHandler(JSONObject params, UniJSCallback jsCallback) {
        NaxPlayer.getInstance().closeAviRecordFile();
        if (null != jsCallback) {
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("msg", "");
            jsCallback.invoke(result);
        }
    }

    /**
     * The success reply uses invokeAndKeepAlive, so the same JS callback keeps receiving the
     * events; unlike them, the reply has no "method" key.
     */
    @UniJSMethod(uiThread = false)
    public void setDeviceMessageCallback(JSONObject params, UniJSCallback jsCallback) {
        if (!params.containsKey("devId")) {
            if (null != jsCallback) {
                JSONObject result = new JSONObject();
                result.put("code", -1);
                result.put("msg", "param invalid");
                jsCallback.invoke(result);
            }
            return;
        }
        // Calling this again replaces the shared callback, so progress then goes to the newest
        // caller.
        messageCallback = jsCallback;
        String devId = params.getString("devId");
        // Replaces any listener already set for devId; its handlers invoke the jsCallback captured
        // here, not messageCallback.
        SyrerixRtcEngine.instance().setPlaybackListener(devId, new ISyrerixPlaybackListener() {
            @Override
            public void onDevicePlaybackFileNameList(String date, List<String> list) {
                WXLogUtils.i("jsLog", "收到文件名列表 日期：" + date);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("date", date);
                jsonObject.put("list", list);
                jsonObject.put("method", METHOD_FILENAME_LIST);
                if (jsCallback != null) {
                    jsCallback.invokeAndKeepAlive(jsonObject);
                }
            }

            @Override
            public void onDevicePlaybackMessage(Map<String, Object> map, String devId) {
                JSONObject jsonObject = new JSONObject(map);
                // "dates" arrives as an org.json array and is copied into a fastjson array so that
                // JS receives a plain list; each element must be an Integer or the cast throws.
                if (map.containsKey("dates")) {
                    JSONArray infos = new JSONArray();
                    org.json.JSONArray dataArray = (org.json.JSONArray) map.get("dates");
                    for (int i = 0; i < dataArray.length(); i++) {
                        Integer date = (Integer) dataArray.opt(i);
                        infos.add(date);
                    }
                    jsonObject.put("dates", infos);
                }

                // Uses the devId argument of this callback, which shadows the one registered
                // above.
                jsonObject.put("devId", devId);
                jsonObject.put("method", METHOD_MESSAGE);
                if (jsCallback != null) {
                    jsCallback.invokeAndKeepAlive(jsonObject);
                }
            }

            @Override
            public void onDevicePlaybackError(int error) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("error", error);
                jsonObject.put("method", METHOD_ERROR);
                if (jsCallback != null) {
                    jsCallback.invokeAndKeepAlive(jsonObject);
                }
            }

            @Override
            public void onDevicePlaybackMediaStreamData(final String devId, final byte[] bytes, short seq) {
                if (bytes != null) {
                    // A chunk is dropped only when not in AP mode, fileSeq is not -1 and seq
                    // differs; for example, fileSeq 5 keeps seq 5 and drops seq 4.
                    if (!isApMode && -1 != fileSeq && seq != fileSeq) {
                        WXLogUtils.d(TAG, String.format(Locale.getDefault(),
                                "回放流数据:设备fileSeq[%d]与客户端fileSeq[%d]不匹配", seq, fileSeq));
                        return;
                    }
                    NaxPlayer.getInstance().writeAviRecordData(bytes);
                }
            }
        });
        if (null != jsCallback) {
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("msg", "");
            jsCallback.invokeAndKeepAlive(result);
        }
    }

    /**
     * Clears the shared callback and the device listener, then answers once with invoke instead of
     * keeping this callback alive.
     */
    @UniJSMethod(uiThread = false)
    public void unsetDeviceMessageCallback(JSONObject params, UniJSCallback jsCallback) {
        if (!params.containsKey("devId")) {
            if (null != jsCallback) {
                JSONObject result = new JSONObject();
                result.put("code", -1);
                result.put("msg", "param invalid");
                jsCallback.invoke(result);
            }
            return;
        }
        messageCallback = null;
        String devId = params.getString("devId");
        SyrerixRtcEngine.instance().setPlaybackListener(devId, null);
        if (null != jsCallback) {
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("msg", "");
            jsCallback.invoke(result);
        }
    }

    /**
     * Given "/rec" and "a", transcodes /rec/a.avi into /rec/a.mp4 and aims the thumbnail at
     * /rec/a.jpg. The reply always carries these paths, even when transcoding failed and no
     * thumbnail was written.
     */
    @UniJSMethod(uiThread = false)
    public void transcodingMediaFile(JSONObject params, UniJSCallback jsCallback) {
        if (null == params || !params.containsKey("path") || !params.containsKey("fileName")) {
            if (null != jsCallback) {
                JSONObject result = new JSONObject();
                result.put("code", -1);
                result.put("msg", "params invalid");
                jsCallback.invoke(result);
            }
            return;
        }
        String path = params.getString("path");
        String fileName = params.getString("fileName");
        String src = path + File.separator + fileName + ".avi";
        String dst = path + File.separator + fileName + ".mp4";
        String thumbnailPath = path + File.separator + fileName + ".jpg";
        WXLogUtils.d(TAG, String.format(Locale.getDefault(), "转码双方:\t%s\t%s", src, dst));
        // The result code comes back synchronously; only 0 counts as success below.
        int code = NaxPlayer.getInstance().startTranscoding(src, dst);
        WXLogUtils.d(TAG, "转码结果:" + code);
        // 删掉临时文件
        File tmp = new File(src);
        // The AVI is removed whatever the transcoding result code was.
        if (tmp.exists()) {
            if (!tmp.delete()) {
                WXLogUtils.w(TAG, "删除AVI临时文件失败");
            }
        }
        // Stays 0 unless transcoding succeeds and the duration metadata parses.
        long duration = 0;
        // 转码成功后获取缩略图
        if (code == 0) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(dst);
                    // A negative time lets the retriever return any frame it considers
                    // representative.
                    Bitmap bitmap = retriever.getFrameAtTime(-1);
                    if (null != bitmap) {
                        // 将Bitmap压缩成字节数组输出流
                        ByteArrayOutputStream byStream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byStream);

                        try (FileOutputStream fileStream = new FileOutputStream(thumbnailPath)) {
                            byStream.writeTo(fileStream);
                        }

                        byStream.close();
                    }
                    String dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // The value is in milliseconds; if it is missing or not numeric, the
                    // NumberFormatException, a subclass of IllegalArgumentException, is caught
                    // below and duration stays 0.
                    duration = Long.parseLong(dur);
                } finally {
                    retriever.release();
                }
            } catch (IllegalArgumentException | IOException e) {
                // Thumbnail and duration failures are only logged; the transcoding code still goes
                // back to JS.
                WXLogUtils.w(TAG, "获取略缩图失败:" + e.getLocalizedMessage());
            }
        }
        if (null != jsCallback) {
            JSONObject result = new JSONObject();
            result.put("code", code);
            result.put("msg", dst);
            result.put("thumbnail", thumbnailPath);
            result.put("duration", duration);
            jsCallback.invoke(result);
        }
    }
}
