/*
 * Receives a device's playback stream, writes it into an AVI file through NaxPlayer, then
 * transcodes that AVI to MP4 with FFmpegKit and saves a JPEG thumbnail. setDeviceMessageCallback
 * registers an engine listener that filters stream chunks by file sequence and forwards messages,
 * file lists and errors to the caller's listener. openMediaFileHandler stores the sequence and
 * AP-mode flag that filter reads, and opens the AVI with this object as download callback, so
 * progress returns through onDownloadProgress. The transcode result, thumbnail and deletion of the
 * source AVI all happen in the asynchronous FFmpeg completion callback.
 */
package com.syrerix.common.sdk;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;
import com.syrerix.bean.AnyEventType;
import com.syrerix.common.util.LogUtil;
import com.syrerix.media.NaxPlayer;
import com.syrerix.rtc.ISyrerixPlaybackListener;
import com.syrerix.rtc.SyrerixRtcEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class NaxMediaRecordUtil implements NaxPlayer.INaxPlayerMediaFileDownloadCallback {

    private static final String TAG = "jsLog";

    /**
     * SDK回调事件类型
     */
    private static final int METHOD_BASE = 20000;
    /**
     * Codes are METHOD_BASE plus 1 to 4, so 20001 to 20004; METHOD_MESSAGE (20003) is the one this
     * class writes, into the message JSON.
     */
    private static final int METHOD_ERROR = METHOD_BASE + 1;            //错误回调
    private static final int METHOD_FILENAME_LIST = METHOD_BASE + 2;    //文件名列表
    private static final int METHOD_MESSAGE = METHOD_BASE + 3;          //设备返回原始数据，JSON方式
    private static final int METHOD_DOWNLOAD_PROGRESS = METHOD_BASE + 4;    //文件下载进度
    private short fileSeq;
    private boolean isApMode;
    /**
     * Listener from setDeviceMessageCallback, cleared by unsetDeviceMessageCallback; progress and
     * transcode results reach it only while it is non-null.
     */
    private INaxRecodeListener iNaxRecodeListener;

    /**
     * 注册SDK回放回调接口
     *
     * @param devId      设备ID
     * @param onCallback act提供注册MediaRecord会话回调内容
     */
    public void setDeviceMessageCallback(String devId, INaxRecodeListener onCallback) {
        iNaxRecodeListener = onCallback;
        // 设置回放监听
        SyrerixRtcEngine.instance().setPlaybackListener(devId, new ISyrerixPlaybackListener() {

            @Override
            public void onDevicePlaybackMediaStreamData(String devId, byte[] data, short fileSeq) {
                if (data != null) {
                    // Outside AP mode a chunk whose sequence differs from the stored one is
                    // dropped, unless the stored value is -1, which accepts all; with 5 stored, a
                    // chunk tagged 4 is dropped, while in AP mode every non-null chunk is written.
                    if (!isApMode && -1 != getFileSeq() && fileSeq != getFileSeq()) {
                        LogUtil.d(TAG, String.format(Locale.getDefault(), "回放流数据:设备fileSeq[%d]与客户端fileSeq[%d]不匹配", fileSeq, getFileSeq()));
                        return;
                    }
                    NaxPlayer.getInstance().writeAviRecordData(data);
                }

            }

            @Override
            public void onDevicePlaybackMessage(Map<String, Object> message, String devId) {
                // 回放消息回调事件，JSON方式
                JSONObject data = new JSONObject(message);
                // 回放日期清单转换
                if (message.containsKey("dates")) {
                    JSONArray dates = new JSONArray();
                    // The engine supplies dates as an org.json array; each entry is copied into a
                    // fastjson array as an Integer, so a non-integer entry throws
                    // ClassCastException.
                    org.json.JSONArray jsonArray = (org.json.JSONArray) message.get("dates");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        dates.add((Integer) jsonArray.opt(i));

                    }

                    data.put("dates", dates);
                }
                data.put("devId", devId);
                data.put("method", METHOD_MESSAGE);

                if (onCallback != null) {
                    onCallback.onDevicePlaybackMessage(message, devId);
                }
            }

            @Override
            public void onDevicePlaybackFileNameList(String date, List<String> nameList) {
                LogUtil.i(TAG, "收到文件名列表 日期：" + date);
                onCallback.onDevicePlaybackFileNameList(date, nameList);
            }

            @Override
            public void onDevicePlaybackError(int errorCode) {
                onCallback.onDevicePlaybackError(errorCode);
            }

        });
    }

    public void unsetDeviceMessageCallback(String devId) {
        // Clearing the field stops progress and transcode results from reaching the old listener.
        iNaxRecodeListener = null;
        // 清除回放监听
        SyrerixRtcEngine.instance().setPlaybackListener(devId, null);
    }

    public int openMediaFileHandler(Map<String, Object> args, boolean isApMode, short fileSeq) {
        String path, fileName;

        // All four keys must be present, else nothing is opened and -1 is returned; fileSize must
        // hold an Integer.
        if (args != null && args.containsKey("devId") && args.containsKey("path")
                && args.containsKey("fileName") && args.containsKey("fileSize")) {
            this.isApMode = isApMode;
            this.fileSeq = fileSeq;
            path = (String) args.get("path");
            fileName = (String) args.get("fileName");
            NaxPlayer.getInstance().openAviRecordFile(path, fileName,
                    (Integer) args.get("fileSize"), this);
            return 0;
        }
        return -1;
    }

    public void closeMediaFileHandler() {
        NaxPlayer.getInstance().closeAviRecordFile();
    }

    /**
     * Last whole percentage posted on the event bus; it starts at 0 and is not reset between
     * downloads, so a new download posts nothing until its percentage differs from the stored one.
     */
    public int num;

    @Override
    public void onDownloadProgress(String devId, int countDownloadData, int fileSize) {
        if (iNaxRecodeListener != null) {
            iNaxRecodeListener.onDownloadProgress(devId, countDownloadData, fileSize);
            // Percentage truncates toward zero: 1536 of 2048 bytes gives 75 and 2047 of 2048 gives
            // 99, so an event is posted only when the whole percentage changes.
            int s_num = (int) ((double) countDownloadData / (double) fileSize * 100);
            if (s_num != num) {
                num = s_num;
                EventBus.getDefault().post(new AnyEventType("event_device_down_Callback", num, devId));
            }
        }

    }

    public void delMediaFile(String path, String fileName) {
        // Deletes the same name.avi path that transcodingMediaFile reads; a missing file is
        // ignored and a failed delete only logs.
        String filePath = path + File.separator + fileName + ".avi";
        File file = new File(filePath);
        if (file.exists() && !file.delete()) {
            LogUtil.w(TAG, "删除AVI临时文件失败");
        }
    }

    /**
     * 转码
     */
    public void transcodingMediaFile(String path, String fileName, int resolution) {
        if (fileName != null) {
            String inputFile = path + File.separator + fileName + ".avi";
            String outputFile = path + File.separator + fileName + ".mp4";
            String jpegFile = path + File.separator + fileName + ".jpg";
            LogUtil.d(TAG, String.format(Locale.getDefault(), "转码双方:\t%s\t%s", inputFile, outputFile));

            // The command runs asynchronously; the callback reports the return code, or -1 when
            // none is available, to the listener before acting on success, cancel or failure.
            String[] cmd = buildTranscodeCmd(inputFile, outputFile, resolution);
            FFmpegKit.executeWithArgumentsAsync(cmd, session -> {
                ReturnCode returnCode = session.getReturnCode();
                int code = returnCode != null ? returnCode.getValue() : -1;
                LogUtil.d(TAG, String.format(Locale.getDefault(), "transcode result code=%d", code));
                if (iNaxRecodeListener != null) {
                    iNaxRecodeListener.onTranscoding(fileName, code);
                }

                if (ReturnCode.isSuccess(returnCode)) {
                    //取出缩略图
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    // Thumbnail extraction runs on a single-thread executor off the FFmpeg
                    // callback; shutdown right after submit lets the queued task finish and then
                    // ends the thread.
                    executor.submit(() -> {
                        try {
                            //创建MediaMetadataRetriever对象
                            MediaMetadataRetriever media = new MediaMetadataRetriever();
                            try {
                                media.setDataSource(outputFile);
                                Bitmap bitmap = media.getFrameAtTime(-1);
                                if (bitmap != null) {
                                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                                    // The frame is written at JPEG quality 100 to name.jpg beside
                                    // the MP4, replacing any earlier thumbnail of that name.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                                    try (FileOutputStream fileOutputStream = new FileOutputStream(jpegFile)) {
                                        out.writeTo(fileOutputStream);
                                    }
                                    out.close();
                                }
                            } finally {
                                //用完释放
                                media.release();
                            }
                        } catch (Exception ex) {
                            LogUtil.w(TAG, "get thumbnail failed:" + ex.getLocalizedMessage());
                        }

                    });
                    executor.shutdown();


                } else if (ReturnCode.isCancel(returnCode)) {
                    LogUtil.w(TAG, "transcode canceled:" + inputFile);
                } else {
                    LogUtil.w(TAG, "transcode failed:" + session.getFailStackTrace());
                }

                // The source AVI is deleted whatever the outcome, including failure and cancel;
                // the thumbnail task reads only the MP4, so it does not need the AVI.
                File file = new File(inputFile);
                if (file.exists() && !file.delete()) {
                    LogUtil.w(TAG, "delete avi temp file failed");
                }
            });
        } else {
            LogUtil.d(TAG, "转码fileName 为空");
        }
    }

    private String[] buildTranscodeCmd(String inputFile, String outputFile, int resolution) {
        // Resolution 1 scales output to 2560x1440 and any other value keeps the source size; both
        // encode H.264 in yuv420p with 128k AAC audio, and -y overwrites an existing MP4.
        if (resolution == 1) {
            return new String[]{"-i", inputFile, "-s", "2560x1440", "-c:v", "libx264", "-pix_fmt", "yuv420p",
                    "-c:a", "aac", "-b:a", "128k", "-y", outputFile};
        }
        return new String[]{"-i", inputFile, "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac",
                "-b:a", "128k", "-y", outputFile};
    }

    private short getFileSeq() {
        return this.fileSeq;
    }
}
