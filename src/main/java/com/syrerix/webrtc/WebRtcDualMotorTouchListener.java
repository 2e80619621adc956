/*
 * Handles touches on one motor direction view of UdpDeviceActivityWebRtcDual. DOWN shows the
 * pressed image and schedules WebRtcDualMotorLongTouch 200 ms later. UP or CANCEL restores the
 * image and removes the pending runnable. If the runnable already ran, the release calls
 * micCancel; otherwise it sends the view's direction code through RtcData.SetMotorMove. The
 * runnable sets the shared longTouchPressed flag through setLongTouchPressed, and every DOWN
 * clears it.
 */
package com.syrerix.webrtc;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.syrerix.common.view.CustomView;

class WebRtcDualMotorTouchListener implements View.OnTouchListener {
   private boolean longTouchPressed;
   private Handler longTouchHandler;
   private Runnable longTouchRunnable;
   final CustomView clickView;
   final UdpDeviceActivityWebRtcDual activity;

   WebRtcDualMotorTouchListener(UdpDeviceActivityWebRtcDual activity, CustomView view) {
      this.activity = activity;
      this.clickView = view;
      this.longTouchPressed = false;
      // A Handler built without arguments uses the constructing thread's looper, so that thread
      // needs a looper, and the runnable runs on it.
      this.longTouchHandler = new Handler();
      this.longTouchRunnable = new WebRtcDualMotorLongTouch(this);
   }

   public boolean onTouch(View view, MotionEvent event) {
      switch(event.getAction()) {
         // ACTION_UP and ACTION_CANCEL are handled alike.
         case MotionEvent.ACTION_DOWN:
            // Cleared before scheduling, so an earlier long touch cannot turn this tap into
            // micCancel.
            this.longTouchPressed = false;
            this.clickView.setPressedImage();
            this.longTouchHandler.postDelayed(this.longTouchRunnable, 200L);
            return true;
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_CANCEL:
            this.clickView.setDefaultImage();
            // A release within 200 ms removes the runnable before it runs, so the flag stays
            // false. After the runnable has run, the removal does nothing and the flag is true.
            this.longTouchHandler.removeCallbacks(this.longTouchRunnable);
            if(this.longTouchPressed) {
               this.activity.micCancel();
            } else if(this.clickView == UdpDeviceActivityWebRtcDual.getMotorUpView(this.activity) || this.clickView == UdpDeviceActivityWebRtcDual.getLandscapeMotorUpView(this.activity)) {
               RtcData.SetMotorMove(0);
            } else if(this.clickView != UdpDeviceActivityWebRtcDual.getMotorDownView(this.activity) && this.clickView != UdpDeviceActivityWebRtcDual.getLandscapeMotorDownView(this.activity)) {
               if(this.clickView != UdpDeviceActivityWebRtcDual.getMotorLeftView(this.activity) && this.clickView != UdpDeviceActivityWebRtcDual.getLandscapeMotorLeftView(this.activity)) {
                  if(this.clickView == UdpDeviceActivityWebRtcDual.getMotorRightView(this.activity) || this.clickView == UdpDeviceActivityWebRtcDual.getLandscapeMotorRightView(this.activity)) {
                     RtcData.SetMotorMove(3);
                  }
               } else {
                  RtcData.SetMotorMove(2);
               }
            } else {
               RtcData.SetMotorMove(1);
            }

            return true;
         // Moves and other actions are not consumed.
         case MotionEvent.ACTION_MOVE:
         default:
            return false;
      }
   }

   // Lets the delayed runnable mark the current touch as a long touch.
   static void setLongTouchPressed(WebRtcDualMotorTouchListener touchListener, boolean pressed) {
      touchListener.longTouchPressed = pressed;
   }
}
