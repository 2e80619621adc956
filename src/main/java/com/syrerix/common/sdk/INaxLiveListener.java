package com.syrerix.common.sdk;

import com.syrerix.bean.MessageBackBean;

import java.util.Map;

/**
 * 直播功能相关回调
 */
public interface INaxLiveListener {

    /**
     * 获取用于直播的直播地址
     */
    public void onDeviceAddress(MessageBackBean bean);

    /**
     * 设备消息回调
     */
    public void onDeviceMessage(Map<String, Object> resultJs, String devId);

    /**
     * 文件传输中通道注册回调
     */
    public void onDevicePlaybackChannelRegister();

    /**
     * 文件传输中文件的信息通知
     */
    public void onDevicePlaybackPhotoData(int type, String shotTime, String paramType);

    /**
     * NaxLive模块错误回调
     *
     * @param bean 错误信息
     */
    public void onError(MessageBackBean bean);

    /**
     * 直播流开始回调
     */
    public void onLiveStreamStart(MessageBackBean resultJs);

    /**
     * 直播流停止回调
     */
    public void onLiveStreamStop(MessageBackBean resultJs);
}
