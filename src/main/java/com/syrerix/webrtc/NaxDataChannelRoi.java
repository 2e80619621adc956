/*
 * Receives region-of-interest rectangles over a WebRTC data channel. Each message is read as six
 * little-endian 16-bit values (x, y, width, height, then source width and height) and passed
 * straight to the Callback. setDataChannel keeps the channel only so the previous one can be
 * disposed when it is replaced.
 */
package com.syrerix.webrtc;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.webrtc.DataChannel;

public class NaxDataChannelRoi implements DataChannel.Observer {
    private final static String TAG = "Syrerix";
    private final Callback callback;
    private DataChannel dataChannel;

    public interface Callback {
        void onData(int x, int y, int w, int h, int srcw, int srch);
    }

    public NaxDataChannelRoi(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onBufferedAmountChange(long previousAmount) {
        Log.d(TAG, "Function onBufferedAmountChange.");
    }

    @Override
    public void onStateChange() {
        Log.d(TAG, "Function onStateChange.");
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        // 6个short, 12 byte
        ByteBuffer data = buffer.data;
        data.order(ByteOrder.LITTLE_ENDIAN);
        // getShort sign-extends, so a stored value above 32767 arrives negative. A message shorter
        // than 12 bytes throws BufferUnderflowException.
        int x = data.getShort();
        int y = data.getShort();
        int w = data.getShort();
        int h = data.getShort();
        int sw = data.getShort();
        int sh = data.getShort();

        callback.onData(x, y, w, h, sw, sh);
    }

    public void setDataChannel(DataChannel dataChannel) {
        // Disposes the old channel before storing the new one, so only one channel is ever held.
        if (this.dataChannel != null) {
            this.dataChannel.dispose();
        }
        this.dataChannel = dataChannel;
    }
}
