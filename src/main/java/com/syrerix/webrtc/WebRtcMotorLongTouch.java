/*
 * Runs 200 ms after a motor button press begins, as posted by WebRtcMotorTouchListener for
 * UdpDeviceActivityWebRtc. It marks the touch as long, so the release calls micCancel instead of
 * sending a motor move. It starts the mic timer through runMicTime only when no timer exists and
 * the pressed view matches the current orientation's layout.
 */
package com.syrerix.webrtc;

class WebRtcMotorLongTouch implements Runnable {
   final WebRtcMotorTouchListener touchListener;

   WebRtcMotorLongTouch(WebRtcMotorTouchListener touchListener) {
      this.touchListener = touchListener;
   }

   public void run() {
      WebRtcMotorTouchListener.setLongTouchPressed(this.touchListener, true);
      boolean isPortraitView;
      // Views are compared by identity with the four portrait motor views; any other view counts
      // as not portrait.
      if(this.touchListener.clickView != UdpDeviceActivityWebRtc.getMotorUpView(this.touchListener.activity) && this.touchListener.clickView != UdpDeviceActivityWebRtc.getMotorDownView(this.touchListener.activity) && this.touchListener.clickView != UdpDeviceActivityWebRtc.getMotorLeftView(this.touchListener.activity) && this.touchListener.clickView != UdpDeviceActivityWebRtc.getMotorRightView(this.touchListener.activity)) {
         isPortraitView = false;
      } else {
         isPortraitView = true;
      }

      // A timer starts for a portrait view in portrait mode or a non-portrait view in landscape
      // mode; otherwise only the flag changes.
      if(UdpDeviceActivityWebRtc.getMicTimer(this.touchListener.activity) == null && !UdpDeviceActivityWebRtc.isLandscape(this.touchListener.activity) && isPortraitView) {
         this.touchListener.activity.runMicTime(this.touchListener.clickView);
      } else if(UdpDeviceActivityWebRtc.getMicTimer(this.touchListener.activity) == null && UdpDeviceActivityWebRtc.isLandscape(this.touchListener.activity) && !isPortraitView) {
         this.touchListener.activity.runMicTime(this.touchListener.clickView);
      }
   }
}
