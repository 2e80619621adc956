/*
 * Callbacks for file transfer: playback errors, per-date file name lists, raw stream chunks,
 * device messages, download progress and transcoding results.
 */
package com.syrerix.common.sdk;

import java.util.List;
import java.util.Map;

/**
 * 文件传输相关回调
 */
public interface INaxRecodeListener {

    void onDevicePlaybackError(int error);

    /**
     * Delivers the list of file names paired with a date string.
     */
    void onDevicePlaybackFileNameList(String date, List<String> fileList);

    // 流数据
    void onDevicePlaybackMediaStreamData(String devId, byte[] recvInfo, short fileSeq);

    // 设备回传message
    void onDevicePlaybackMessage(Map<String, Object> resultJs, String devId);

    // 文件下载进度
    void onDownloadProgress(String fileName, int downloadSize,  int fileSize);

    // 转码结果 0-成功 其他-失败
    void onTranscoding(String fileName, int ret);
}
