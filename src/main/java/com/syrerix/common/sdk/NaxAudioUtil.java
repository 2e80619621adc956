/*
 * Bridges argument maps and plain calls to the NaxPlayer singleton's audio graph, and switches the
 * phone's audio routing through AudioManager. open fills a parameter block for openAudioGraph, the
 * start and stop methods forward to the matching NaxPlayer calls, and close calls closeAudioGraph.
 * The routing methods differ only in which mode and speakerphone calls they make and in what
 * order. Each one fetches AudioManager afresh, and the class keeps no state of its own.
 */
package com.syrerix.common.sdk;

import android.content.Context;
import android.media.AudioManager;

import com.syrerix.common.util.LogUtil;
import com.syrerix.media.NaxPlayer;

import java.util.Map;

public class NaxAudioUtil {
    private static final String TAG = "jsLog";

    public void close() {
        LogUtil.d(TAG, "native-close音频模块");
        NaxPlayer.getInstance().closeAudioGraph();
    }

    public void open(Map<String, Object> args, String fileDir, Context ctx) {
        LogUtil.d(TAG, "native-open音频模块");
        NaxPlayer.NaxAudioParams params = new NaxPlayer.NaxAudioParams();
        // Keys prefixed audio_play fill the audioRecord fields and keys prefixed audio_send fill
        // the audioPlay fields; every key must be present with a Boolean or Integer value, because
        // unboxing a missing entry throws NullPointerException and a wrong type throws
        // ClassCastException.
        params.audioRecordEnable = (boolean) args.get("is_audio_play_enable");
        params.audioRecordType = (int) args.get("audio_play_type");
        params.audioRecordSampleRate = (int) args.get("audio_play_sample_rate");
        params.audioRecordChannel = (int) args.get("audio_play_channel");
        params.audioRecordBits = (int) args.get("audio_play_bits");

        params.audioPlayEnable = (boolean) args.get("is_audio_send_enable");
        params.audioPlayType = (int) args.get("audio_send_type");
        params.audioPlaySampleRate = (int) args.get("audio_send_sample_rate");
        params.audioPlayChannel = (int) args.get("audio_send_channel");
        params.audioPlayBits = (int) args.get("audio_send_bits");
        NaxPlayer.getInstance().openAudioGraph(ctx, fileDir, params);
    }

    public void startPlay(Map<String, Object> args) {
        LogUtil.d(TAG, "native-start音频模块播放功能");
        // Playback starts only when is_audio_send_enable is true, the same flag that set
        // audioPlayEnable in open; the key must be present, as a null value fails on unboxing.
        if ((boolean) args.get("is_audio_send_enable")) {
            NaxPlayer.getInstance().startPlay();
        }
    }

    public void stopPlay() {
        LogUtil.d(TAG, "native-stop音频模块播放功能");
        NaxPlayer.getInstance().stopPlay();
    }

    public void startRecord(String ip) {
        LogUtil.d(TAG, "native-start音频模块录音功能");
        NaxPlayer.getInstance().startRecord(ip);
    }

    public void stopRecord() {
        LogUtil.d(TAG, "native-stop音频模块录音功能");
        NaxPlayer.getInstance().stopRecord();
    }

    public void switchPitchSemiTones(boolean enable) {
        LogUtil.d(TAG, "native-设置音频变声");
        NaxPlayer.getInstance().setPitchSemiTones(enable);
    }

    /**
     * Like setAudioSystemEarPhone: speakerphone off, then communication mode.
     */
    public void setAudioPlayByEarPhone(Context ctx) {
        LogUtil.d(TAG, "native-设置手机音频从听筒播放");
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public void setAudioPlayBySpeaker(Context ctx) {
        LogUtil.d(TAG, "native-设置手机音频从扬声器播放");
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // Only the mode is reset here; the speakerphone flag is left as it was, unlike
        // setPhoneSpeakerOn.
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    public void setAudioSystemEarPhone(Context ctx) {
        LogUtil.d(TAG, "native-setAudioSystemEarPhone");
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false); //关闭扬声器模式
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public void setAudioSystemSpeakerPhone(Context ctx) {
        LogUtil.d(TAG, "native-setAudioSystemSpeakerPhone");
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // Mode goes to communication first, then speakerphone on; setPhoneSpeakerOff uses the same
        // order with speakerphone off.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true); //打开扬声器模式
    }

    public void setAudioSystemNormal(Context ctx) {
        LogUtil.d(TAG, "native-setAudioSystemNormal");
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    public void setPhoneSpeakerOff(Context ctx) {
        LogUtil.d(TAG, "native-请求手机扬声器关");
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);
    }

    public void setPhoneSpeakerOn(Context ctx) {
        LogUtil.d(TAG, "native-请求手机扬声器开");
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // Each setter runs only if the current state differs, so repeated calls leave AudioManager
        // untouched; unlike the other routing methods this one pairs normal mode with speakerphone
        // on.
        if (audioManager.getMode() != AudioManager.MODE_NORMAL) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        if (!audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(true);
        }
    }
}
