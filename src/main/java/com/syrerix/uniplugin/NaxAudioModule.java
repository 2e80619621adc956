/*
 * Exposes audio controls to uni-app JavaScript as a module whose methods are all marked to run on
 * the UI thread. The graph methods forward to the NaxPlayer singleton: open builds the audio graph
 * from the JS options, startPlay and startRecord begin only when their enable flag is true, and
 * the stop and close calls hand teardown to the same singleton. The routing methods reach the
 * system AudioManager through the SDK instance's context and combine MODE_NORMAL or
 * MODE_IN_COMMUNICATION with the speakerphone flag. The module keeps no state of its own;
 * everything lives in NaxPlayer and the AudioManager.
 */
package com.syrerix.uniplugin;

import android.content.Context;
import android.media.AudioManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrerix.media.NaxPlayer;
import com.taobao.weex.utils.WXLogUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class NaxAudioModule extends UniModule {

    private static final String TAG = "jsLog";
    

    @UniJSMethod(uiThread = true)
    public void close() {
        WXLogUtils.d(TAG, "native-close音频模块");

        // Teardown is delegated entirely; the module keeps no flag recording whether open was
        // called.
        NaxPlayer.getInstance().closeAudioGraph();
    }

    @UniJSMethod(uiThread = true)
    public void open(JSONObject options) {
        WXLogUtils.d(TAG, "native-open音频模块");

        String devId = options.getString("devId");
        // fastjson re-serializes the whole options object and binds it to NaxAudioParams, so the
        // JS keys must match that class's field names; devId is also passed on its own.
        NaxPlayer.NaxAudioParams audioParams = JSON.parseObject(options.toJSONString(), NaxPlayer.NaxAudioParams.class);

        NaxPlayer.getInstance().openAudioGraph(mUniSDKInstance.getContext(), devId, audioParams);
    }

    @UniJSMethod(uiThread = true)
    public void setAudioPlayByEarPhone() {
        WXLogUtils.d(TAG, "native-设置手机音频从听筒播放");

        AudioManager audioMgr = (AudioManager) mUniSDKInstance.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Like setAudioSystemEarPhone, this clears speakerphone and uses communication mode.
        audioMgr.setSpeakerphoneOn(false);
        audioMgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    @UniJSMethod(uiThread = true)
    public void setAudioPlayBySpeaker() {
        WXLogUtils.d(TAG, "native-设置手机音频从扬声器播放");

        AudioManager audioMgr = (AudioManager) mUniSDKInstance.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Only the mode changes here, so the speakerphone flag keeps whatever an earlier call set;
        // setPhoneSpeakerOn also turns it on.
        audioMgr.setMode(AudioManager.MODE_NORMAL);
    }

    @UniJSMethod(uiThread = true)
    public void setAudioSystemEarPhone() {
        WXLogUtils.d(TAG, "native-setAudioSystemEarPhone");

        AudioManager audioMgr = (AudioManager) mUniSDKInstance.getContext().getSystemService(Context.AUDIO_SERVICE);
        audioMgr.setSpeakerphoneOn(false);
        audioMgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    @UniJSMethod(uiThread = true)
    public void setAudioSystemNormal() {
        WXLogUtils.d(TAG, "native-setAudioSystemNormal");

        AudioManager audioMgr = (AudioManager) mUniSDKInstance.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Has the same effect as setAudioPlayBySpeaker: mode only, speakerphone flag untouched.
        audioMgr.setMode(AudioManager.MODE_NORMAL);
    }

    @UniJSMethod(uiThread = true)
    public void setAudioSystemSpeakerPhone() {
        WXLogUtils.d(TAG, "native-setAudioSystemSpeakerPhone");

        AudioManager audioMgr = (AudioManager) mUniSDKInstance.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Communication mode is set first and the speakerphone is then turned on;
        // setPhoneSpeakerOff and setAudioSystemEarPhone give the same mode with the flag off.
        audioMgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioMgr.setSpeakerphoneOn(true);
    }

    @UniJSMethod(uiThread = true)
    public void setPhoneSpeakerOff() {
        WXLogUtils.d(TAG, "native-请求手机扬声器关");

        AudioManager audioMgr = (AudioManager) mUniSDKInstance.getContext().getSystemService(Context.AUDIO_SERVICE);
        audioMgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioMgr.setSpeakerphoneOn(false);
    }

    @UniJSMethod(uiThread = true)
    public void setPhoneSpeakerOn() {
        WXLogUtils.d(TAG, "native-请求手机扬声器开");

        AudioManager audioMgr = (AudioManager) mUniSDKInstance.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Unlike setAudioSystemSpeakerPhone, this turns the speakerphone on while staying in
        // MODE_NORMAL.
        audioMgr.setMode(AudioManager.MODE_NORMAL);
        audioMgr.setSpeakerphoneOn(true);
    }

    @UniJSMethod(uiThread = true)
    public void startPlay(JSONObject options) {
        WXLogUtils.d(TAG, "native-start音频模块播放功能");

        String devId = options.getString("devId");
        // getBooleanValue gives false for a missing key, so playback starts only when JS sends
        // audioPlayEnable as true.
        boolean playEnable = options.getBooleanValue("audioPlayEnable");
        if (playEnable) {
            NaxPlayer.getInstance().startPlay();
        }
    }

    @UniJSMethod(uiThread = true)
    public void startRecord(JSONObject options) {
        WXLogUtils.d(TAG, "native-start音频模块录音功能");

        String devId = options.getString("devId");
        // Recording likewise needs an explicit true, and the devId from the same options selects
        // what NaxPlayer records for.
        boolean recordEnable = options.getBooleanValue("audioRecordEnable");
        if (recordEnable) {
            NaxPlayer.getInstance().startRecord(devId);
        }
    }

    @UniJSMethod(uiThread = true)
    public void stopPlay() {
        WXLogUtils.d(TAG, "native-stop音频模块播放功能");

        NaxPlayer.getInstance().stopPlay();
    }

    @UniJSMethod(uiThread = true)
    public void stopRecord() {
        WXLogUtils.d(TAG, "native-stop音频模块录音功能");

        NaxPlayer.getInstance().stopRecord();
    }

    @UniJSMethod(uiThread = true)
    public void switchPitchSemiTones(boolean enable) {
        WXLogUtils.d(TAG, "native-设置音频变声");

        // The flag goes unchanged to NaxPlayer; no semitone amount comes from JS.
        NaxPlayer.getInstance().setPitchSemiTones(enable);
    }


}
