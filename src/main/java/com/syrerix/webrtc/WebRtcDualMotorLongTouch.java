/*
 * Runs 200 ms after a motor button press begins, as posted by WebRtcDualMotorTouchListener. It
 * first marks the touch as long, so the release calls micCancel instead of sending a motor move.
 * It then starts the activity's mic timer through runMicTime, but only when no timer exists yet
 * and the pressed view belongs to the layout matching the current orientation.
 */
package com.syrerix.webrtc;

class WebRtcDualMotorLongTouch implements Runnable {
   final WebRtcDualMotorTouchListener touchListener;

   WebRtcDualMotorLongTouch(WebRtcDualMotorTouchListener touchListener) {
      this.touchListener = touchListener;
   }

   public void run() {
      WebRtcDualMotorTouchListener.setLongTouchPressed(this.touchListener, true);
      boolean isPortraitView;
      // Views are compared by identity with the four portrait motor views; any other view, such as
      // a landscape one, counts as not portrait.
      if(this.touchListener.clickView != UdpDeviceActivityWebRtcDual.getMotorUpView(this.touchListener.activity) && this.touchListener.clickView != UdpDeviceActivityWebRtcDual.getMotorDownView(this.touchListener.activity) && this.touchListener.clickView != UdpDeviceActivityWebRtcDual.getMotorLeftView(this.touchListener.activity) && this.touchListener.clickView != UdpDeviceActivityWebRtcDual.getMotorRightView(this.touchListener.activity)) {
         isPortraitView = false;
      } else {
         isPortraitView = true;
      }

      // A timer starts for a portrait view in portrait mode or a non-portrait view in landscape
      // mode. On a mismatch, or when a timer already exists, only the flag changes.
      if(UdpDeviceActivityWebRtcDual.getMicTimer(this.touchListener.activity) == null && !UdpDeviceActivityWebRtcDual.isLandscape(this.touchListener.activity) && isPortraitView) {
         this.touchListener.activity.runMicTime(this.touchListener.clickView);
      } else if(UdpDeviceActivityWebRtcDual.getMicTimer(this.touchListener.activity) == null && UdpDeviceActivityWebRtcDual.isLandscape(this.touchListener.activity) && !isPortraitView) {
         this.touchListener.activity.runMicTime(this.touchListener.clickView);
      }
   }
}
