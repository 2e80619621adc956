package com.syrerix.webrtc;

class UdpDeviceActivityWebRtcDual$8$1 implements Runnable {
   final UdpDeviceActivityWebRtcDual$8 touchListener;

   UdpDeviceActivityWebRtcDual$8$1(UdpDeviceActivityWebRtcDual$8 touchListener) {
      this.touchListener = touchListener;
   }

   /**
    * Fires after a 200 ms hold on a motor view. It starts the mic timer only if none exists and
    * the view suits the orientation: portrait motor views when not in landscape, other views when
    * in landscape.
    */
   public void run() {
      UdpDeviceActivityWebRtcDual$8.setLongTouchPressed(this.touchListener, true);
      boolean isPortraitView;
      if(this.touchListener.clickView != UdpDeviceActivityWebRtcDual.getMotorUpView(this.touchListener.activity) && this.touchListener.clickView != UdpDeviceActivityWebRtcDual.getMotorDownView(this.touchListener.activity) && this.touchListener.clickView != UdpDeviceActivityWebRtcDual.getMotorLeftView(this.touchListener.activity) && this.touchListener.clickView != UdpDeviceActivityWebRtcDual.getMotorRightView(this.touchListener.activity)) {
         isPortraitView = false;
      } else {
         isPortraitView = true;
      }

      if(UdpDeviceActivityWebRtcDual.getMicTimer(this.touchListener.activity) == null && !UdpDeviceActivityWebRtcDual.isLandscape(this.touchListener.activity) && isPortraitView) {
         this.touchListener.activity.runMicTime(this.touchListener.clickView);
      } else if(UdpDeviceActivityWebRtcDual.getMicTimer(this.touchListener.activity) == null && UdpDeviceActivityWebRtcDual.isLandscape(this.touchListener.activity) && !isPortraitView) {
         this.touchListener.activity.runMicTime(this.touchListener.clickView);
      }
   }
}
