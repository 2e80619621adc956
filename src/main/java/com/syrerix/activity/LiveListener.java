/*
 * Forwards live-stream callbacks from the SDK to UdpDeviceActivity for one media generation, and
 * drops every callback once that generation is no longer current. Device-setting messages update
 * the activity's device settings first and then refresh the matching control on the UI thread.
 * Start, stop, error and playback-channel events change shared activity flags: the relink counter,
 * playback-switch state, pending-while-hidden markers and voice resume. Most UI work is posted
 * with runOnUiThread and checks the generation again inside the posted task, because the
 * generation can change between posting and running.
 */
package com.syrerix.activity;

import android.view.View;

import com.syrerix.bean.MessageBackBean;
import com.syrerix.common.sdk.INaxLiveListener;
import com.syrerix.common.util.LogUtil;
import com.syrerix.v720.R;

import java.util.Map;

/**
 * 视频播放模块
 */
class LiveListener implements INaxLiveListener {

    final UdpDeviceActivity activity;
    /**
     * Generation captured when this listener was created; each callback compares it with the
     * activity's current one and becomes a no-op once they differ.
     */
    final int mediaGeneration;

    LiveListener(UdpDeviceActivity activity, int mediaGeneration) {
        this.activity = activity;
        this.mediaGeneration = mediaGeneration;
    }

    @Override
    public void onDeviceMessage(Map<String, Object> data, String deviceId) {
        // Checked before any device settings are written, so a stale stream cannot overwrite
        // settings that belong to a newer session.
        if (!UdpDeviceActivity.checkLiveMediaGenerationCurrent(activity, mediaGeneration)) {
            return;
        }
        if (null == data || null == data.get("code")) {
            return;
        }
        // Expects "code" to hold an Integer, and each branch below expects its own value key to be
        // present as an Integer too. Codes with no case here are ignored.
        int code = (int) data.get("code");

        switch (code) {
            case 202:
                int irLed = (int) data.get("IrLed");
                activity.getDeviceSet(activity).setIrLed(irLed);
                activity.runOnUiThread(() -> {
                    // Checked again on the UI thread, because the generation may have changed
                    // between posting and running.
                    if (!UdpDeviceActivity.checkLiveMediaGenerationCurrent(activity, mediaGeneration)) {
                        return;
                    }
                    activity.displayLightingLayout(activity, R.id.iv_ir);
                });
                break;
            case 4:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!UdpDeviceActivity.checkLiveMediaGenerationCurrent(activity, mediaGeneration)) {
                            return;
                        }
                        // A recording is stopped only when the video view exists and the record
                        // icon is selected. In that case the start and end record icons are
                        // cleared, the record bar is hidden and the recording handle is closed.
                        if (null != activity.naxVideoView && null != UdpDeviceActivity.getIvIcVideo(activity) &&
                                UdpDeviceActivity.getIvIcVideo(activity).isSelected()) {
                            UdpDeviceActivity.getIvIcVideo(activity).setSelected(false);
                            if (null != UdpDeviceActivity.getIvIcVideoEnd(activity)) {
                                UdpDeviceActivity.getIvIcVideoEnd(activity).setSelected(false);
                            }
                            if (null != UdpDeviceActivity.getLlVideoRecode(activity)) {
                                UdpDeviceActivity.getLlVideoRecode(activity).setVisibility(View.GONE);
                            }
                            activity.naxVideoView.closeRecordHandle();
                        }
                        // These run whether or not a recording was active: recording is cancelled,
                        // audio playback stops, the stream mode is set to 3 for this device, and
                        // the full message is passed to applyDeviceState.
                        activity.recodeCancel();
                        UdpDeviceActivity.getNaxAudioUtil(activity).stopPlay();
                        activity.syrerixSdkUtil.setLiveStreamMode(deviceId, 3);
                        activity.applyDeviceState(activity, data);
                    }
                });
                break;
            case 201:
                int speedGrade = (int) data.get("speedGrade");
                activity.getDeviceSet(activity).setSpeedGrade(speedGrade);
                activity.runOnUiThread(() -> {
                    if (!UdpDeviceActivity.checkLiveMediaGenerationCurrent(activity, mediaGeneration)) {
                        return;
                    }
                    activity.displayLightingLayout(activity, R.id.iv_ic_stream_zh);
                });
                break;
            case 220:
                int ledEI = (int) data.get("ledEI");
                activity.getDeviceSet(activity).setLedEI(ledEI);
                activity.runOnUiThread(() -> {
                    if (!UdpDeviceActivity.checkLiveMediaGenerationCurrent(activity, mediaGeneration)) {
                        return;
                    }
                    activity.displayLightingLayout(activity, R.id.iv_led_ei);
                });
                break;
            case 216:
                int mirrorFlip = (int) data.get("mirrorFlip");
                activity.getDeviceSet(activity).setMirrorFlip(mirrorFlip);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!UdpDeviceActivity.checkLiveMediaGenerationCurrent(activity, mediaGeneration)) {
                            return;
                        }
                        UdpDeviceActivity.getIvIcFlipVertical(activity)
                                .setSelected(UdpDeviceActivity.getDeviceSet(activity).getMirrorFlip() == 4);
                    }
                });
                break;
            case 218:
                // The status is stored right away, off the posted task, and applySdState reads it
                // later on the UI thread.
                UdpDeviceActivity.setSdDevStatus(activity, (Integer) data.get("sdDevStatus"));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!UdpDeviceActivity.checkLiveMediaGenerationCurrent(activity, mediaGeneration)) {
                            return;
                        }
                        UdpDeviceActivity.applySdState(activity);
                    }
                });
                break;
        }
    }

    @Override
    public void onLiveStreamStart(MessageBackBean messageBackBean) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!UdpDeviceActivity.checkLiveMediaGenerationCurrent(activity, mediaGeneration)) {
                    return;
                }
                // A successful start clears the playback-switch and recovery flags, drops any
                // deferred hidden error, and resets the retry counter that onError uses.
                UdpDeviceActivity.setPlaybackSwitchInvalidated(activity, false);
                UdpDeviceActivity.setRecoveringLiveAfterPlaybackDisconnect(activity, false);
                UdpDeviceActivity.dropDeferredHiddenLiveError(activity);
                UdpDeviceActivity.setRelinkCount(activity, 0);
                UdpDeviceActivity.showLoadState(activity, 2);
                // Voice is resumed only if a hidden-page reconnect flagged it and the voice icon
                // is still selected.
                if (UdpDeviceActivity.isResumeVoiceAfterHiddenLiveReconnect(activity)
                        && activity.getIvIcVoice(activity).isSelected()) {
                    if (activity.deviceInfo != null && activity.getNaxAudioUtil(activity) != null) {
                        if (UdpDeviceActivity.runAudioTask(activity,
                                "resume_voice_after_hidden_reconnect",
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Holding the lifecycle lock while checking the generation
                                        // and starting playback keeps the check and the start
                                        // together, so playback does not start for a generation
                                        // that ends during the check.
                                        synchronized (UdpDeviceActivity.getLiveMediaLifecycleLock(activity)) {
                                            if (!UdpDeviceActivity.checkLiveMediaGenerationCurrentLocked(activity,
                                                    mediaGeneration)) {
                                                return;
                                            }
                                            try {
                                                activity.getNaxAudioUtil(activity).setPhoneSpeakerOn(activity);
                                                activity.getNaxAudioUtil(activity).startPlay(activity.deviceInfo);
                                            } catch (Exception e) {
                                                LogUtil.e("UdpDeviceActivity",
                                                        "resume voice after hidden reconnect failed: "
                                                                + e.getMessage());
                                            }
                                        }
                                    }
                                })) {
                            // The resume flag is cleared only when runAudioTask returns true, so
                            // if the task is not run, the flag stays set for the next start.
                            UdpDeviceActivity.setResumeVoiceAfterHiddenLiveReconnect(activity, false);
                        }
                    }
                }
            }
        });

    }

    @Override
    public void onLiveStreamStop(MessageBackBean messageBackBean) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!UdpDeviceActivity.checkLiveMediaGenerationCurrent(activity, mediaGeneration)) {
                    return;
                }
                // Once a playback switch has been invalidated, a later stop is ignored so it
                // cannot show a load state or launch playback.
                if (UdpDeviceActivity.isPlaybackSwitchInvalidated(activity)) {
                    LogUtil.w("UdpDeviceActivity", "ignore stop after playback switch invalidated");
                    return;
                }
                // While the page is hidden, no UI is shown. In AP mode during a playback switch
                // that has not begun launching, the stop is recorded as a pending event to handle
                // later.
                if (!UdpDeviceActivity.isLivePageVisible(activity)) {
                    if (UdpDeviceActivity.isApMode(activity) && UdpDeviceActivity.isSwitchingToPlayback(activity)
                            && !UdpDeviceActivity.isPlaybackActivityLaunching(activity)) {
                        UdpDeviceActivity.setPlaybackSwitchEventPendingWhileHidden(activity, true);
                    }
                    return;
                }
                // Load state 0 is shown during a playback switch and 1 otherwise.
                UdpDeviceActivity.showLoadState(activity, UdpDeviceActivity.isSwitchingToPlayback(activity) ? 0 : 1);
                // Playback is launched only in AP mode during a switch when isMian is true and no
                // live recovery after a playback disconnect is in progress.
                if (UdpDeviceActivity.isApMode(activity) && UdpDeviceActivity.isSwitchingToPlayback(activity)
                        && UdpDeviceActivity.isMian(activity)
                        && !UdpDeviceActivity.isRecoveringLiveAfterPlaybackDisconnect(activity)) {
                    UdpDeviceActivity.tryLaunchPlaybackActivity(activity);
                }
            }
        });
    }

    @Override
    public void onError(MessageBackBean messageBackBean) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!UdpDeviceActivity.checkLiveMediaGenerationCurrent(activity, mediaGeneration)) {
                    return;
                }
                int code = messageBackBean.getCode();
                // While the page is hidden, the error code is handed to deferLiveReconnect and no
                // load state is shown.
                if (!UdpDeviceActivity.isLivePageVisible(activity)) {
                    UdpDeviceActivity.deferLiveReconnect(activity, code);
                    return;
                }
                // Any playback switch in progress is completed before the error's load state is
                // chosen.
                UdpDeviceActivity.completePlaybackSwitch(activity);
                if (code == 8) {
                    UdpDeviceActivity.showLoadState(activity, 3);
                } else if (code == 2) {
                    UdpDeviceActivity.showLoadState(activity, 4);
                } else {
                    // Other codes retry up to two times. With relinkCount 0, the first error sets
                    // it to 1 and reloads, and the second sets it to 2 and reloads. A third error
                    // shows state 1. onLiveStreamStart resets the count to 0.
                    if (UdpDeviceActivity.getRelinkCount(activity) < 2) {
                        UdpDeviceActivity.setRelinkCount(activity, UdpDeviceActivity.getRelinkCount(activity) + 1);
                        UdpDeviceActivity.reloadLiveStream(activity, false, "live_error_retry_" + code);
                    } else {
                        UdpDeviceActivity.showLoadState(activity, 1);
                    }
                }
            }
        });
    }

    @Override
    public void onDeviceAddress(MessageBackBean messageBackBean) {
    }

    @Override
    public void onDevicePlaybackPhotoData(int type, String devId, String base64) {

    }

    @Override
    public void onDevicePlaybackChannelRegister() {
        // Checked before posting so a stale generation does not queue work on the UI thread at
        // all.
        if (!UdpDeviceActivity.checkLiveMediaGenerationCurrent(activity, mediaGeneration)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!UdpDeviceActivity.checkLiveMediaGenerationCurrent(activity, mediaGeneration)) {
                    return;
                }
                // While hidden, the event is marked pending only if a switch to playback is under
                // way and has not begun launching. The AP-mode condition used in onLiveStreamStop
                // does not apply here.
                if (!UdpDeviceActivity.isLivePageVisible(activity)) {
                    if (UdpDeviceActivity.isSwitchingToPlayback(activity)
                            && !UdpDeviceActivity.isPlaybackActivityLaunching(activity)) {
                        UdpDeviceActivity.setPlaybackSwitchEventPendingWhileHidden(activity, true);
                    }
                    return;
                }
                if (UdpDeviceActivity.isSwitchingToPlayback(activity)
                        && !UdpDeviceActivity.isPlaybackActivityLaunching(activity)) {
                    // A channel that registers after the switch was invalidated is logged and
                    // dropped instead of launching playback.
                    if (UdpDeviceActivity.isPlaybackSwitchInvalidated(activity)) {
                        LogUtil.w("UdpDeviceActivity", "ignore stale playback channel after timeout");
                        return;
                    }
                    UdpDeviceActivity.tryLaunchPlaybackActivity(activity);
                } else {
                    LogUtil.w("UdpDeviceActivity", "ignore stale playback channel callback");
                }
            }
        });
    }

}
