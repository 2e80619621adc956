/*
 * Drains the session's video queue on its own thread and passes each payload to
 * P2pSession.dispatchVideo. It also logs throughput for each window of at least one second. It
 * sleeps 5 ms when the queue is empty, and an interrupt ends the loop.
 */
package com.syrerix.rtc.net;

import android.util.Log;

/**
 * AVI 回放包处理循环，持续从 {@link P2pSession#videoQueue} 轮询数据包并分发处理。
 *
 * <p>每秒输出一次接收统计。
 */
public final class AviPacketLoop implements Runnable {

    public final P2pSession session;

    public AviPacketLoop(final P2pSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        // The three counters form one window: they add up until at least 1000 ms have passed, are
        // logged, and are then reset together.
        long statWindowStart = System.currentTimeMillis();
        int statPacketsPerSec = 0;
        long statBytesPerSec = 0;
        while (true) {
            try {
                if (session.videoQueue.isEmpty()) {
                    Thread.sleep(5);
                    continue;
                }
                final ProtocolPacket packet = session.videoQueue.remove(0);
                if (packet == null) continue;
                final byte[] payload = packet.payload;
                statPacketsPerSec++;
                // A null payload still counts as a packet and is still passed to dispatchVideo,
                // but it adds no bytes.
                statBytesPerSec += payload == null ? 0 : payload.length;
                final long now = System.currentTimeMillis();
                if (now - statWindowStart >= 1000) {
                    // Example: 2,560,000 bytes in a window logs rx=2560000B/s(2500KB/s). A window
                    // can run past 1000 ms, so the figures cover the whole window.
                    Log.d("jsLog", "AVI回放统计 rx=" + statBytesPerSec + "B/s(" + (statBytesPerSec / 1024) + "KB/s)"
                            + " pkt=" + statPacketsPerSec + "/s"
                            + " queue=" + session.videoQueue.size());
                    statWindowStart = now;
                    statPacketsPerSec = 0;
                    statBytesPerSec = 0;
                }
                P2pSession.dispatchVideo(session,payload);
            } catch (InterruptedException e) {
                Log.w("jsLog", "AVI包线程异常:" + e.getLocalizedMessage());
                break;
            }
        }
    }
}
