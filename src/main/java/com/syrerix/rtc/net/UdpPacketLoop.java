/*
 * Drains the session's pending stream queue on its own thread and passes each non-null packet to
 * P2pSession.dispatchPacket. It sleeps 5 ms when the queue is empty and stops when the thread is
 * interrupted.
 */
package com.syrerix.rtc.net;

import android.util.Log;

/**
 * UDP 包处理循环，持续从 {@link P2pSession#pendingStreamQueue} 轮询数据包并分发处理。
 *
 * <p>队列为空时休眠 5 毫秒。
 */
public final class UdpPacketLoop implements Runnable {

    public final P2pSession session;

    public UdpPacketLoop(final P2pSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        while (true) {
            try {
                if (session.pendingStreamQueue.isEmpty()) {
                    Thread.sleep(5);
                    continue;
                }
                // Packets are always taken from index 0, so they are dispatched in queue order.
                final ProtocolPacket packet = session.pendingStreamQueue.remove(0);
                if (packet == null) continue;
                P2pSession.dispatchPacket(session,packet);
            } catch (InterruptedException e) {
                Log.w("jsLog", "UDP包线程异常:" + e.getLocalizedMessage());
                break;
            }
        }
    }
}
