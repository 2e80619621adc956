/*
 * Handles touches on one motor direction view of UdpDeviceActivityWebRtc. DOWN shows the pressed
 * image and schedules WebRtcMotorLongTouch 200 ms later. UP or CANCEL restores the image, removes
 * the pending runnable, and then either calls micCancel, if the runnable already ran, or sends the
 * direction code through RtcData.SetMotorMove. The longTouchPressed flag is shared with the
 * runnable through setLongTouchPressed and reset on every DOWN.
 */
package com.syrerix.webrtc;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.syrerix.common.view.CustomView;

class WebRtcMotorTouchListener implements View.OnTouchListener {
   private boolean longTouchPressed;
   private Handler longTouchHandler;
   private Runnable longTouchRunnable;
   final CustomView clickView;
   final UdpDeviceActivityWebRtc activity;

   WebRtcMotorTouchListener(UdpDeviceActivityWebRtc activity, CustomView view) {
      this.activity = activity;
      this.clickView = view;
      this.longTouchPressed = false;
      // A Handler built without arguments uses the constructing thread's looper, and the delayed
      // runnable runs on that thread.
      this.longTouchHandler = new Handler();
      this.longTouchRunnable = new WebRtcMotorLongTouch(this);
   }

   public boolean onTouch(View view, MotionEvent event) {
      switch(event.getAction()) {
         // Every action other than DOWN, UP and CANCEL returns false.
         case MotionEvent.ACTION_DOWN:
            // Cleared before scheduling, so an earlier long touch cannot make this tap call
            // micCancel.
            this.longTouchPressed = false;
            this.clickView.setPressedImage();
            this.longTouchHandler.postDelayed(this.longTouchRunnable, 200L);
            return true;
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_CANCEL:
            this.clickView.setDefaultImage();
            // A release within 200 ms removes the runnable before it runs and leaves the flag
            // false. After the runnable has run, the removal does nothing.
            this.longTouchHandler.removeCallbacks(this.longTouchRunnable);
            if(this.longTouchPressed) {
               this.activity.micCancel();
            } else if(this.clickView == UdpDeviceActivityWebRtc.getMotorUpView(this.activity) || this.clickView == UdpDeviceActivityWebRtc.getLandscapeMotorUpView(this.activity)) {
               RtcData.SetMotorMove(0);
            } else if(this.clickView != UdpDeviceActivityWebRtc.getMotorDownView(this.activity) && this.clickView != UdpDeviceActivityWebRtc.getLandscapeMotorDownView(this.activity)) {
               if(this.clickView != UdpDeviceActivityWebRtc.getMotorLeftView(this.activity) && this.clickView != UdpDeviceActivityWebRtc.getLandscapeMotorLeftView(this.activity)) {
                  if(this.clickView == UdpDeviceActivityWebRtc.getMotorRightView(this.activity) || this.clickView == UdpDeviceActivityWebRtc.getLandscapeMotorRightView(this.activity)) {
                     RtcData.SetMotorMove(3);
                  }
               } else {
                  RtcData.SetMotorMove(2);
               }
            } else {
               RtcData.SetMotorMove(1);
            }

            return true;
         default:
            return false;
      }
   }

   // Lets the delayed runnable mark the current touch as a long touch.
   static void setLongTouchPressed(WebRtcMotorTouchListener touchListener, boolean pressed) {
      touchListener.longTouchPressed = pressed;
   }
}
