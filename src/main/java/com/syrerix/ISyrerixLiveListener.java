/*
 * Declares the callbacks a listener implements to receive device addresses, JSON device messages,
 * live stream start and stop events, playback photo data, playback channel registration and
 * integer error codes.
 */
package com.syrerix;

import com.alibaba.fastjson.JSONObject;

public interface ISyrerixLiveListener {
    void onDeviceAddress(String url);

    void onDeviceMessage(JSONObject jsonObject, String name);

    void onLiveStreamStop(String name);

    void onLiveStreamStart(String name);

    void onDevicePlaybackPhotoData(String jpgBase64, String filename);

    void onDevicePlaybackChannelRegister();

    void onError(int code);
}
