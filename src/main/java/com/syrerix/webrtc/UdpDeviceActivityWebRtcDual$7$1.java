package com.syrerix.webrtc;

class UdpDeviceActivityWebRtcDual$7$1 implements Runnable {
   final UdpDeviceActivityWebRtcDual$7 this$1;

   UdpDeviceActivityWebRtcDual$7$1(UdpDeviceActivityWebRtcDual$7 touchListener) {
      this.this$1 = touchListener;
   }

   /**
    * Fires once the talk button has been held for 200 ms. The speaker's prior state is stored as 1
    * or 0 so release can put it back, then the audio status changes.
    */
   public void run() {
      UdpDeviceActivityWebRtcDual$7.setLongPressed(this.this$1, true);
      UdpDeviceActivityWebRtcDual.getTalkButton(this.this$1.this$0).setSelected(true);
      UdpDeviceActivityWebRtcDual.getTalkIcon(this.this$1.this$0).setSelected(true);
      if(UdpDeviceActivityWebRtcDual.getSpeakerButton(this.this$1.this$0).isSelected()) {
         UdpDeviceActivityWebRtcDual.getSpeakerButton(this.this$1.this$0).setSelected(false);
         UdpDeviceActivityWebRtcDual.setSpeakerStateBeforeTalk(this.this$1.this$0, 1);
      } else {
         UdpDeviceActivityWebRtcDual.setSpeakerStateBeforeTalk(this.this$1.this$0, 0);
      }

      UdpDeviceActivityWebRtcDual.getRtcClient(this.this$1.this$0).setAudioIOStatus(true, false);
   }
}
