/*
 * Runs once a talk press on UdpDeviceActivityWebRtc has lasted 200 ms. It marks the press as long
 * and selects the talk button and icon. It records the speaker as 1 if on or 0 if off, deselecting
 * the speaker button if it was on. It then sets audio to setAudioIOStatus(true, false).
 * WebRtcTalkTouchListener uses the recorded state on release.
 */
package com.syrerix.webrtc;

class WebRtcTalkLongPress implements Runnable {
   final WebRtcTalkTouchListener touchListener;

   WebRtcTalkLongPress(WebRtcTalkTouchListener touchListener) {
      this.touchListener = touchListener;
   }

   public void run() {
      WebRtcTalkTouchListener.setLongPressed(this.touchListener, true);
      UdpDeviceActivityWebRtc.getTalkButton(this.touchListener.activity).setSelected(true);
      UdpDeviceActivityWebRtc.getTalkIcon(this.touchListener.activity).setSelected(true);
      // A speaker button that is not selected is left unchanged.
      if(UdpDeviceActivityWebRtc.getSpeakerButton(this.touchListener.activity).isSelected()) {
         UdpDeviceActivityWebRtc.getSpeakerButton(this.touchListener.activity).setSelected(false);
         UdpDeviceActivityWebRtc.setSpeakerStateBeforeTalk(this.touchListener.activity, 1);
      } else {
         UdpDeviceActivityWebRtc.setSpeakerStateBeforeTalk(this.touchListener.activity, 0);
      }

      UdpDeviceActivityWebRtc.getRtcClient(this.touchListener.activity).setAudioIOStatus(true, false);
   }
}
