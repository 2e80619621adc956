/*
 * Push-to-talk handling for UdpDeviceActivityWebRtc. DOWN posts WebRtcTalkLongPress on the
 * activity's handler with a 200 ms delay. CANCEL or UP removes it and, only when it already ran,
 * deselects the talk UI and restores audio from the speaker state saved at talk start. Presses
 * shorter than 200 ms have no effect. isLongPressed is shared with the runnable through
 * setLongPressed.
 */
package com.syrerix.webrtc;

import android.view.MotionEvent;
import android.view.View;

class WebRtcTalkTouchListener implements View.OnTouchListener {
    private boolean isLongPressed;
    private Runnable longPressRunnable;
    final UdpDeviceActivityWebRtc activity;

    WebRtcTalkTouchListener(UdpDeviceActivityWebRtc activity) {
        this.activity = activity;
        this.isLongPressed = false;
        this.longPressRunnable = new WebRtcTalkLongPress(this);
    }

    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Cleared on every DOWN, so an earlier long press cannot carry into this press.
                this.isLongPressed = false;
                UdpDeviceActivityWebRtc.getHandler(this.activity).postDelayed(this.longPressRunnable, 200L);
                return true;
            // Placing default ahead of the CANCEL and UP labels does not change dispatch: those
            // actions still reach their own case, and only other actions return false.
            default:
                return false;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                UdpDeviceActivityWebRtc.getHandler(this.activity).removeCallbacks(this.longPressRunnable);
                if (this.isLongPressed) {
                    UdpDeviceActivityWebRtc.getTalkButton(this.activity).setSelected(false);
                    UdpDeviceActivityWebRtc.getTalkIcon(this.activity).setSelected(false);
                    // A state of 1 means the speaker was on at talk start, so the speaker button
                    // and icon are reselected with audio (false, true). Any other state gives
                    // (false, false).
                    if (UdpDeviceActivityWebRtc.getSpeakerStateBeforeTalk(this.activity) == 1) {
                        UdpDeviceActivityWebRtc.getSpeakerButton(this.activity).setSelected(true);
                        UdpDeviceActivityWebRtc.getSpeakerIcon(this.activity).setSelected(true);
                        UdpDeviceActivityWebRtc.getRtcClient(this.activity).setAudioIOStatus(false, true);
                    } else {
                        UdpDeviceActivityWebRtc.getRtcClient(this.activity).setAudioIOStatus(false, false);
                    }
                }

                return true;
        }
    }

    // Lets the delayed runnable mark the current press as a long press.
    static void setLongPressed(WebRtcTalkTouchListener touchListener, boolean longPressed) {
        touchListener.isLongPressed = longPressed;
    }
}
