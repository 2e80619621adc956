/*
 * Runs a press-and-hold talk button: holding it for 200 ms starts microphone recording to the
 * device, and releasing it stops recording. If live audio was playing when the hold began, it is
 * muted during the talk and restored afterwards. The 200 ms timer is scheduled on ACTION_DOWN and
 * removed on release, so a short tap does nothing.
 */
package com.syrerix.activity;

import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import com.syrerix.common.util.LogUtil;

/**
 * 对讲事件
 */
class TalkTouchListener implements View.OnTouchListener {
    final UdpDeviceActivity activity;
    /**
     * Set only by the delayed runnable, so a release tells a real hold apart from a tap cancelled
     * before 200 ms.
     */
    private boolean isLongPressed;
    private Handler longPressHandler;
    private Runnable longPressRunnable;

    TalkTouchListener(UdpDeviceActivity activity) {
        this.activity = activity;
        this.isLongPressed = false;
        // The no-argument Handler binds to the constructing thread's Looper, so the long-press
        // runnable runs on that thread.
        this.longPressHandler = new Handler();
        this.longPressRunnable = new Runnable() {
            @Override
            public void run() {
                isLongPressed = true;
                UdpDeviceActivity.getIvStartMic(activity).setSelected(true);
                UdpDeviceActivity.getIvStartMicEnd(activity).setSelected(true);
                // If listening was on, it is turned off and voice state 1 is stored so the release
                // handler can restore it. Otherwise state 0 is stored and listening stays off
                // after release.
                if (UdpDeviceActivity.getIvIcVoice(activity).isSelected()) {
                    UdpDeviceActivity.getIvIcVoice(activity).setSelected(false);
                    UdpDeviceActivity.getIvIcVoiceEnd(activity).setSelected(false);
                    UdpDeviceActivity.getNaxAudioUtil(activity).setPhoneSpeakerOff(activity);
                    UdpDeviceActivity.getNaxAudioUtil(activity).stopPlay();
                    UdpDeviceActivity.setUdpVoiceState(activity, 1);
                } else {
                    UdpDeviceActivity.setUdpVoiceState(activity, 0);
                }
                UdpDeviceActivity.getNaxAudioUtil(activity).startRecord(UdpDeviceActivity.getDevId(activity));
            }
        };
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Resetting here means a stale true from an earlier hold cannot carry over to this
                // press.
                isLongPressed = false;
                longPressHandler.postDelayed(longPressRunnable, 200); // 设置触发时间
                // Returning true claims the gesture, so the later UP or CANCEL events reach this
                // listener.
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Removing the callback first stops a pending long press from firing after
                // release.
                longPressHandler.removeCallbacks(longPressRunnable);
                if (isLongPressed) {
                    long startTime = System.currentTimeMillis();
                    UdpDeviceActivity.getIvStartMic(activity).setSelected(false);
                    UdpDeviceActivity.getIvStartMicEnd(activity).setSelected(false);
                    UdpDeviceActivity.getNaxAudioUtil(activity).stopRecord();
                    // Listening is restored only when voice state 1 was stored at the start of the
                    // hold. The icons are reselected right away, and playback restarts through
                    // runAudioTask.
                    if (UdpDeviceActivity.getUdpVoiceState(activity) == 1) {
                        UdpDeviceActivity.getIvIcVoice(activity).setSelected(true);
                        UdpDeviceActivity.getIvIcVoiceEnd(activity).setSelected(true);
                        UdpDeviceActivity.runAudioTask(activity,
                                "resume_voice_after_talk",
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            UdpDeviceActivity.getNaxAudioUtil(activity).setPhoneSpeakerOn(activity);
                                            UdpDeviceActivity.getNaxAudioUtil(activity).startPlay(activity.deviceInfo);
                                        } catch (Exception e) {
                                            LogUtil.e("UdpDeviceActivity", "resume voice after talk failed: " + e.getMessage());
                                        }
                                    }
                                });
                    }
                    // Logs how long the release handling took, in milliseconds.
                    long endTime = System.currentTimeMillis();
                    Log.d("----------", (endTime - startTime) + "");
                }
                return true;
        }
        return false; // 其他触摸事件不拦截
    }
}
