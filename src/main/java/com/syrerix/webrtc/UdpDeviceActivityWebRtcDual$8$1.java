package com.syrerix.webrtc;

class UdpDeviceActivityWebRtcDual$8$1 implements Runnable {
   final UdpDeviceActivityWebRtcDual$8 this$1;

   UdpDeviceActivityWebRtcDual$8$1(UdpDeviceActivityWebRtcDual$8 touchListener) {
      this.this$1 = touchListener;
   }

   /**
    * Fires after a 200 ms hold on a motor view. It starts the mic timer only if none exists and
    * the view suits the orientation: portrait motor views when not in landscape, other views when
    * in landscape.
    */
   public void run() {
      UdpDeviceActivityWebRtcDual$8.setLongTouchPressed(this.this$1, true);
      boolean isPortraitView;
      if(this.this$1.clickView != UdpDeviceActivityWebRtcDual.getMotorUpView(this.this$1.this$0) && this.this$1.clickView != UdpDeviceActivityWebRtcDual.getMotorDownView(this.this$1.this$0) && this.this$1.clickView != UdpDeviceActivityWebRtcDual.getMotorLeftView(this.this$1.this$0) && this.this$1.clickView != UdpDeviceActivityWebRtcDual.getMotorRightView(this.this$1.this$0)) {
         isPortraitView = false;
      } else {
         isPortraitView = true;
      }

      if(UdpDeviceActivityWebRtcDual.getMicTimer(this.this$1.this$0) == null && !UdpDeviceActivityWebRtcDual.isLandscape(this.this$1.this$0) && isPortraitView) {
         this.this$1.this$0.runMicTime(this.this$1.clickView);
      } else if(UdpDeviceActivityWebRtcDual.getMicTimer(this.this$1.this$0) == null && UdpDeviceActivityWebRtcDual.isLandscape(this.this$1.this$0) && !isPortraitView) {
         this.this$1.this$0.runMicTime(this.this$1.clickView);
      }
   }
}
