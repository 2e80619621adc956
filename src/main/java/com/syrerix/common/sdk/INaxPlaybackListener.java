/*
 * Callback contract for device playback events; the stream-data method has an empty default, so
 * implementers need only handle message, file-name list and error.
 */
package com.syrerix.common.sdk;

import java.util.List;
import java.util.Map;

public interface INaxPlaybackListener {
    default void onDevicePlaybackMediaStreamData(String devId, byte[] data, short fileSeq, Integer fileSize, Integer id) {
    }

    void onDevicePlaybackMessage(Map<String, Object> message, String devId);

    void onDevicePlaybackFileNameList(String date, List<String> fileNameList);

    void onDevicePlaybackError(int errorCode);
}
