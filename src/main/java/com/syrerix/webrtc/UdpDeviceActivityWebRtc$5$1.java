package com.syrerix.webrtc;

class UdpDeviceActivityWebRtc$5$1 implements Runnable {
   final UdpDeviceActivityWebRtc$5 this$1;

   UdpDeviceActivityWebRtc$5$1(UdpDeviceActivityWebRtc$5 touchListener) {
      this.this$1 = touchListener;
   }

   /**
    * Runs after a 200 ms hold on a motor view. The mic timer starts only when none is running and
    * the view matches the current orientation: portrait motor views in portrait, any other view in
    * landscape.
    */
   public void run() {
      UdpDeviceActivityWebRtc$5.setLongTouchPressed(this.this$1, true);
      boolean isPortraitView;
      if(this.this$1.clickView != UdpDeviceActivityWebRtc.getMotorUpView(this.this$1.this$0) && this.this$1.clickView != UdpDeviceActivityWebRtc.getMotorDownView(this.this$1.this$0) && this.this$1.clickView != UdpDeviceActivityWebRtc.getMotorLeftView(this.this$1.this$0) && this.this$1.clickView != UdpDeviceActivityWebRtc.getMotorRightView(this.this$1.this$0)) {
         isPortraitView = false;
      } else {
         isPortraitView = true;
      }

      if(UdpDeviceActivityWebRtc.getMicTimer(this.this$1.this$0) == null && !UdpDeviceActivityWebRtc.isLandscape(this.this$1.this$0) && isPortraitView) {
         this.this$1.this$0.runMicTime(this.this$1.clickView);
      } else if(UdpDeviceActivityWebRtc.getMicTimer(this.this$1.this$0) == null && UdpDeviceActivityWebRtc.isLandscape(this.this$1.this$0) && !isPortraitView) {
         this.this$1.this$0.runMicTime(this.this$1.clickView);
      }
   }
}
