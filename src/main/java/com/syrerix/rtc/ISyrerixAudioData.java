/*
 * Callback that receives audio byte arrays for a device id, as PCM or G.711 data.
 */
package com.syrerix.rtc;

public interface ISyrerixAudioData {

    public void onAudioPcm(String deviceId, byte[] data);
    public void onAudioG711(String deviceId, byte[] data);
}
