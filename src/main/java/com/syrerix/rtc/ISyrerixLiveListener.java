/*
 * Callback set for a live session with devices: key-value device messages, stream start and stop,
 * playback photo results with a result code and URL, and integer error codes.
 */
package com.syrerix.rtc;

import java.util.Map;

public interface ISyrerixLiveListener {

    public void onDeviceMessage(Map<String, Object> messageMap, String deviceId);

    public void onDeviceAddress(String deviceId);

    public void onLiveStreamStart(String deviceId);

    public void onLiveStreamStop(String deviceId);

    /**
     * This callback takes no arguments, so it does not say which device it concerns.
     */
    public void onDevicePlaybackChannelRegister();

    public void onDevicePlaybackPhotoData(int result, String url, String deviceId);

    public void onError(int errorCode);

}
