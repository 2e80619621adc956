/*
 * Receives MJPEG data per path; onMjpegFrame drops type by default.
 */
package com.syrerix.rtc;

public interface ISyrerixVideoData {
    void onMjpegPacket(String path, byte[] data);

    default void onMjpegFrame(String path, int type, byte[] data) {
        onMjpegPacket(path, data);
    }
}
