/*
 * Turns a held touch into a push-to-talk session for UdpDeviceActivityDual. Touch down resets the
 * long-press flag and schedules LongPressRunnable. Lifting or cancelling removes that runnable.
 * Only if it already ran and set the flag does the listener deselect the mic icons, stop recording
 * and, when the voice state is 1, restore sound.
 */
package com.syrerix.activity;

import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * 长按事件监听类
 *
 * 1. 当按下按钮时触发onTouch事件中的ACTION_DOWN事件，检测到按钮按下之后延时发送一条延时消息，延时时间自设定。
 * 2. 如果在发送延时消息之间抬起了手指则会触发ACTION_UP事件，先移除回调，再根据标记判断是否是长按事件（isLongPressed）。
 */
class LongPressTouchListener implements View.OnTouchListener {
    final UdpDeviceActivityDual dual;
    LongPressTouchListener(UdpDeviceActivityDual dual) {
        this.dual = dual;
        // The runnable is created once, so removeCallbacks finds the same instance that was
        // posted.
        isLongPressed = false;
        longPressHandler = new Handler();
        longPressRunnable = new LongPressRunnable(this);
    }
    private boolean isLongPressed;
    private Handler longPressHandler;
    private Runnable longPressRunnable;

    static void setLongPressed(LongPressTouchListener listener, boolean isLongPressed) {
        listener.isLongPressed = isLongPressed;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isLongPressed = false;
                // 200 ms is the hold threshold: a tap released sooner removes the runnable before
                // it runs, so nothing is recorded.
                longPressHandler.postDelayed(longPressRunnable, 200);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                longPressHandler.removeCallbacks(longPressRunnable);
                if (isLongPressed) {
                    // 处理长按结束的逻辑
                    long startTime = System.currentTimeMillis();
                    UdpDeviceActivityDual.getIvStartMic(dual).setSelected(false);
                    UdpDeviceActivityDual.getIvStartMicEnd(dual).setSelected(false);
                    UdpDeviceActivityDual.getNaxAudioUtil(dual).stopRecord();
                    if(UdpDeviceActivityDual.getUdpVoiceState(dual) == 1) {
                        UdpDeviceActivityDual.getIvIcVoice(dual).setSelected(true);
                        UdpDeviceActivityDual.getIvIcVoiceEnd(dual).setSelected(true);
                        UdpDeviceActivityDual.setVoiceState(dual, 1);
                        UdpDeviceActivityDual.resumeVoicePlaybackIfNeededOf(dual, "resume_voice_after_talk");
                    }
                    long endTime = System.currentTimeMillis();
                    Log.d("----------", endTime-startTime+"");

                }
                return true;
        }
        // Moves and other actions are not consumed.
        return false;
    }
}
