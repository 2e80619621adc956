/*
 * Receives playback results for a device path: media data per channel, file name lists, message
 * maps and error codes. The five-argument data callback defaults to the three-argument one and
 * drops the frame count and index.
 */
package com.syrerix.rtc;

import java.util.List;
import java.util.Map;

public interface ISyrerixPlaybackListener {
    void onDevicePlaybackMediaStreamData(String path, byte[] data, short channel);

    void onDevicePlaybackFileNameList(String path, List<String> list);

    void onDevicePlaybackMessage(Map<String, Object> messageMap, String path);

    void onDevicePlaybackError(int code);

    default void onDevicePlaybackMediaStreamData(String path, byte[] data, short channel, Integer totalFrameCount, Integer frameIndex) {
        onDevicePlaybackMediaStreamData(path, data, channel);
    }
}
