/*
 * Runs once a talk press has lasted 200 ms. It marks the press as long and selects the talk button
 * and icon. It records the speaker state as 1 if the speaker was on or 0 if off, deselecting the
 * speaker button if it was on. Finally it sets the RTC client's audio to setAudioIOStatus(true,
 * false). WebRtcDualTalkTouchListener reads the recorded state on release.
 */
package com.syrerix.webrtc;

class WebRtcDualTalkLongPress implements Runnable {
   final WebRtcDualTalkTouchListener touchListener;

   WebRtcDualTalkLongPress(WebRtcDualTalkTouchListener touchListener) {
      this.touchListener = touchListener;
   }

   public void run() {
      WebRtcDualTalkTouchListener.setLongPressed(this.touchListener, true);
      UdpDeviceActivityWebRtcDual.getTalkButton(this.touchListener.activity).setSelected(true);
      UdpDeviceActivityWebRtcDual.getTalkIcon(this.touchListener.activity).setSelected(true);
      // Only a selected speaker button is changed; an unselected one is left as it is.
      if(UdpDeviceActivityWebRtcDual.getSpeakerButton(this.touchListener.activity).isSelected()) {
         UdpDeviceActivityWebRtcDual.getSpeakerButton(this.touchListener.activity).setSelected(false);
         UdpDeviceActivityWebRtcDual.setSpeakerStateBeforeTalk(this.touchListener.activity, 1);
      } else {
         UdpDeviceActivityWebRtcDual.setSpeakerStateBeforeTalk(this.touchListener.activity, 0);
      }

      UdpDeviceActivityWebRtcDual.getRtcClient(this.touchListener.activity).setAudioIOStatus(true, false);
   }
}
