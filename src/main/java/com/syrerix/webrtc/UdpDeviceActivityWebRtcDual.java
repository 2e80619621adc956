package com.syrerix.webrtc;

import android.content.Intent;

import com.syrerix.common.view.CustomView;

/**
 * Live view of a dual-lens WebRTC camera (MainFragment and ApDeviceActivity open it; extras as for
 * UdpDeviceActivityWebRtc). It is that live view, with its own hold-to-talk
 * (WebRtcDualTalkTouchListener) and motor pad (WebRtcDualMotorTouchListener) listeners, and it
 * opens the dual playback screen.
 */
public class UdpDeviceActivityWebRtcDual extends UdpDeviceActivityWebRtc {

    @Override
    public void initListener() {
        super.initListener();
        getTalkButton(this).setOnTouchListener(new WebRtcDualTalkTouchListener(this));
        for (CustomView view : motorViews()) {
            view.setOnTouchListener(new WebRtcDualMotorTouchListener(this, view));
        }
    }

    @Override
    protected Intent playbackIntent() {
        return new Intent(this, VideoPlaybackWebRtcDualActivity.class)
                .putExtra("data", getIntent().getStringExtra("data")).putExtra("trackId", trackId);
    }
}
