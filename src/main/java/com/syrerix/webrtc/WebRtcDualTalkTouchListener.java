/*
 * Push-to-talk handling for UdpDeviceActivityWebRtcDual. DOWN posts WebRtcDualTalkLongPress on the
 * activity's handler with a 200 ms delay. UP or CANCEL removes it and, only if it already ran,
 * deselects the talk UI and restores audio from the speaker state saved when talk began. A tap
 * shorter than 200 ms changes nothing. The runnable sets the shared isLongPressed flag through
 * setLongPressed.
 */
package com.syrerix.webrtc;

import android.view.MotionEvent;
import android.view.View;

class WebRtcDualTalkTouchListener implements View.OnTouchListener {
   private boolean isLongPressed;
   private Runnable longPressRunnable;
   final UdpDeviceActivityWebRtcDual activity;

   WebRtcDualTalkTouchListener(UdpDeviceActivityWebRtcDual activity) {
      this.activity = activity;
      this.isLongPressed = false;
      this.longPressRunnable = new WebRtcDualTalkLongPress(this);
   }

   public boolean onTouch(View view, MotionEvent event) {
      switch(event.getAction()) {
         case MotionEvent.ACTION_DOWN:
            // Cleared on every DOWN, so an earlier long press cannot carry over into this one.
            this.isLongPressed = false;
            UdpDeviceActivityWebRtcDual.getHandler(this.activity).postDelayed(this.longPressRunnable, 200L);
            return true;
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_CANCEL:
            UdpDeviceActivityWebRtcDual.getHandler(this.activity).removeCallbacks(this.longPressRunnable);
            if(this.isLongPressed) {
               UdpDeviceActivityWebRtcDual.getTalkButton(this.activity).setSelected(false);
               UdpDeviceActivityWebRtcDual.getTalkIcon(this.activity).setSelected(false);
               // A state of 1 means the speaker was on when talk began, so the speaker button and
               // icon are reselected and audio goes to (false, true). Otherwise audio goes to
               // (false, false).
               if(UdpDeviceActivityWebRtcDual.getSpeakerStateBeforeTalk(this.activity) == 1) {
                  UdpDeviceActivityWebRtcDual.getSpeakerButton(this.activity).setSelected(true);
                  UdpDeviceActivityWebRtcDual.getSpeakerIcon(this.activity).setSelected(true);
                  UdpDeviceActivityWebRtcDual.getRtcClient(this.activity).setAudioIOStatus(false, true);
               } else {
                  UdpDeviceActivityWebRtcDual.getRtcClient(this.activity).setAudioIOStatus(false, false);
               }
            }

            return true;
         // Moves and other actions are not consumed.
         case MotionEvent.ACTION_MOVE:
         default:
            return false;
      }
   }

   // Lets the delayed runnable mark the current press as a long press.
   static void setLongPressed(WebRtcDualTalkTouchListener touchListener, boolean longPressed) {
      touchListener.isLongPressed = longPressed;
   }
}
