/*
 * Callback that delivers a single bit-rate reading as a long bps value.
 */
package com.syrerix.webrtc;

public interface INaxWebrtcBpsListener {

    public void onSuccess(long bps);
}
