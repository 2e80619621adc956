/*
 * Delivers queued audio packets to the session's audio listener on a pool thread. It polls
 * frameQueue, sleeping 5 ms whenever it is empty, and takes the oldest packet. It passes the
 * payload with the session id to the G711 or PCM callback according to the command. It runs until
 * its thread is interrupted, as when the session's pool is shut down.
 */
package app.p2p;

import ApLog.Logger;

import com.syrerix.rtc.ISyrerixAudioData;

public final class AudioPump implements Runnable {

    public final ApClient2 session;

    public AudioPump(ApClient2 session) {
        this.session = session;
    }

    @SuppressWarnings("InfiniteLoopStatement")
    @Override
    public final void run() {
        try {
            while (true) {
                if (session.frameQueue.isEmpty()) {
                    Thread.sleep(5);
                } else {
                    final Packet packet = (Packet) session.frameQueue.remove(0);
                    if (null == packet) {
                        continue;
                    }
                    final ISyrerixAudioData client = session.audioListener;
                    // With no audio listener set, packets are still taken off the queue and so
                    // discarded.
                    if (null == client) {
                        continue;
                    }
                    final short cmd = packet.cmd;
                    final byte[] payload = packet.payload;
                    switch (cmd) {
                        case 4: // G711音频 //
                            client.onAudioG711(session.sessionId, payload);
                            break;
                        case 6: // PCM音频 //
                            client.onAudioPcm(session.sessionId, payload);
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (InterruptedException e) {
            Logger.info("\u97f3\u9891\u5305\u7ebf\u7a0b\u5f02\u5e38:" + e.getLocalizedMessage());
        }
    }
}
