/*
 * Passes queued playback packets from sdQueue to the playback listener on a pool thread. It polls
 * every 5 ms while the queue is empty and stops when the thread is interrupted.
 */
package app.p2p;

import ApLog.Logger;

import com.syrerix.rtc.ISyrerixPlaybackListener;

public final class PlaybackPump implements Runnable {

    public final ApClient2 session;

    public PlaybackPump(ApClient2 session) {
        this.session = session;
    }

    @SuppressWarnings("InfiniteLoopStatement")
    @Override
    public final void run() {
        try {
            while (true) {
                if (session.sdQueue.isEmpty()) {
                    Thread.sleep(5);
                } else {
                    // Takes the oldest packet first, so delivery keeps arrival order.
                    final Packet packet = (Packet) session.sdQueue.remove(0);
                    if (null == packet) {
                        continue;
                    }
                    final byte[] bytes = packet.payload;
                    final ISyrerixPlaybackListener sdClient = session.playbackListener;
                    // Without a listener the packet has already been removed, so it is dropped.
                    if (null != sdClient) {
                        sdClient.onDevicePlaybackMediaStreamData(session.sessionId,
                                bytes,
                                (short) -1 // -1: AVI文件 //
                        );
                    }
                }
            }
        } catch (InterruptedException e) {
            Logger.info("AVI\u5305\u7ebf\u7a0b\u5f02\u5e38:" + e.getLocalizedMessage());
        }
    }
}
