package com.syrerix.rtc;

import java.util.List;
import java.util.Map;

public interface ISyrerixPlaybackListener {
    void onDevicePlaybackMediaStreamData(String str, byte[] data, short channel);

    void onDevicePlaybackFileNameList(String str, List<String> list);

    void onDevicePlaybackMessage(Map<String, Object> map, String str);

    void onDevicePlaybackError(int code);

    /**
     * Callers with frame counts fall back to the three-argument callback, so totalFrameCount and
     * frameIndex are dropped unless an implementation overrides this.
     */
    default void onDevicePlaybackMediaStreamData(String path, byte[] data, short channel, Integer totalFrameCount, Integer frameIndex) {
        onDevicePlaybackMediaStreamData(path, data, channel);
    }
}
