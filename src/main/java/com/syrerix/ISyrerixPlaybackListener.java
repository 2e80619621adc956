/*
 * Declares callbacks that deliver listings, media details, stream state changes, raw stream bytes,
 * delete status and error codes to an implementer; it holds no state and sets no call order.
 */
package com.syrerix;

import java.util.List;

/**
 * SD-card playback results of the legacy net clients (SyrerixClientAp, SyrerixClientApNew).
 */
public interface ISyrerixPlaybackListener {
    void onDateList(List<String> dates);

    void onFileNameList(String date, List<String> fileNames);

    void onAviInfo(Integer fileSize, String fileName);

    void onMediaInfo(String fileName, int durationS, Integer totalFrames, Integer videoFps, Integer audioFrameSize);

    void onMediaStreamOffsetChange(Integer playTime, String fileName);

    void onMediaStreamStart(String fileName);

    void onMediaStreamStop(String fileName);

    void onMediaStreamPause(String fileName);

    void onMediaStreamResume(String fileName);

    void onMediaStreamFinish(Integer fileSize, String fileName);

    /**
     * Only the length bytes starting at offset in data make up this delivery.
     */
    void onMediaStreamData(String devId, byte[] data, int offset, int length);

    void onMediaFileDelete(Integer status);

    void onError(int code);
}
