/*
 * Runs once a press on the mic control has been held long enough, after LongPressTouchListener
 * posts it, and switches the screen into talk mode. It marks the press as long, selects both mic
 * icons, mutes incoming sound if it was on, and starts recording for the current device.
 */
package com.syrerix.activity;

class LongPressRunnable implements Runnable {
    final LongPressTouchListener listener;
    LongPressRunnable(LongPressTouchListener listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
        LongPressTouchListener.setLongPressed(listener, true);
        UdpDeviceActivityDual.getIvStartMic(listener.dual).setSelected(true);
        UdpDeviceActivityDual.getIvStartMicEnd(listener.dual).setSelected(true);
        if(UdpDeviceActivityDual.getIvIcVoice(listener.dual).isSelected()){//声音是否开启
            UdpDeviceActivityDual.getIvIcVoice(listener.dual).setSelected(false);
            UdpDeviceActivityDual.getIvIcVoiceEnd(listener.dual).setSelected(false);
            UdpDeviceActivityDual.stopVoicePlaybackOf(listener.dual, true);
            UdpDeviceActivityDual.getNaxAudioUtil(listener.dual).setPhoneSpeakerOff(listener.dual);
            // State 1 tells the touch-up path in LongPressTouchListener to reselect the voice
            // icons and resume playback once talking ends.
            UdpDeviceActivityDual.setUdpVoiceState(listener.dual, 1);//1关闭 0开启
        }else {
            UdpDeviceActivityDual.setUdpVoiceState(listener.dual, 0);
        }

        UdpDeviceActivityDual.getNaxAudioUtil(listener.dual).startRecord(UdpDeviceActivityDual.getDevId(listener.dual));//开始录制
    }
}
