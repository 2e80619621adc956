package com.syrerix.webrtc;

class UdpDeviceActivityWebRtc$4$1 implements Runnable {
   final UdpDeviceActivityWebRtc$4 this$1;

   UdpDeviceActivityWebRtc$4$1(UdpDeviceActivityWebRtc$4 touchListener) {
      this.this$1 = touchListener;
   }

   /**
    * Runs 200 ms after the talk button goes down. It records whether the speaker was selected (1)
    * or not (0) so release can restore it, then changes the audio status.
    */
   public void run() {
      UdpDeviceActivityWebRtc$4.setLongPressed(this.this$1, true);
      UdpDeviceActivityWebRtc.getTalkButton(this.this$1.this$0).setSelected(true);
      UdpDeviceActivityWebRtc.getTalkIcon(this.this$1.this$0).setSelected(true);
      if(UdpDeviceActivityWebRtc.getSpeakerButton(this.this$1.this$0).isSelected()) {
         UdpDeviceActivityWebRtc.getSpeakerButton(this.this$1.this$0).setSelected(false);
         UdpDeviceActivityWebRtc.setSpeakerStateBeforeTalk(this.this$1.this$0, 1);
      } else {
         UdpDeviceActivityWebRtc.setSpeakerStateBeforeTalk(this.this$1.this$0, 0);
      }

      UdpDeviceActivityWebRtc.getRtcClient(this.this$1.this$0).setAudioIOStatus(true, false);
   }
}
