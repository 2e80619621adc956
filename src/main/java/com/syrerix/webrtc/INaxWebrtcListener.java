package com.syrerix.webrtc;

import java.util.List;

/**
 * Callbacks for a WebRTC device session: answer data, Pc and Dc state strings, video track ids, DC
 * messages and error codes.
 */
public interface INaxWebrtcListener {

    public void onDeviceAnswerData(String answer);

    public void onDevicePcState(String state);

    public void onDeviceDcState(String state);

    public void onDeviceVideoTrackIds(List<String> ids);

    public void onDeviceDCMsgData(String msg);

    public void onError(int errorCode);

}
