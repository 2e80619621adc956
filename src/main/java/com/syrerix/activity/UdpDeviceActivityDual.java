package com.syrerix.activity;

/**
 * Live view of a dual-lens camera (MainFragment and ApDeviceActivity open it for 62… devices when
 * the player shows several tracks; extras data and apMode as for UdpDeviceActivity). It is that
 * live view, with hold-to-talk through LongPressTouchListener.
 */
public class UdpDeviceActivityDual extends UdpDeviceActivity {

    @Override
    public void initListener() {
        super.initListener();
        LongPressTouchListener talkListener = new LongPressTouchListener(this);
        getIvStartMic(this).setOnTouchListener(talkListener);
        getIvStartMicEnd(this).setOnTouchListener(talkListener);
    }
}
