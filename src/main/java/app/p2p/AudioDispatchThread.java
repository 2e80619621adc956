/*
 * Drains the client's videoPackets list in a polling loop and hands each audio packet, with the
 * client's sessionId, to the audioListener as G.711 or PCM depending on its cmd. Packets are taken
 * from the head of the list, so arrival order is kept. The loop ends only when the thread is
 * interrupted while sleeping.
 */
package app.p2p;

import android.util.Log;

import com.syrerix.rtc.ISyrerixAudioData;

public final class AudioDispatchThread implements Runnable {

    public final P2pLiveClient client;

    public AudioDispatchThread(P2pLiveClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        try {
            while (true) {
                // When nothing is queued, the loop sleeps 5 ms before checking again.
                if (client.videoPackets.isEmpty()) {
                    Thread.sleep(5);
                    continue;
                }

                Packet packet = (Packet) client.videoPackets.remove(0);
                if (null == packet) {
                    continue;
                }

                ISyrerixAudioData listener = client.audioListener;
                // The packet has already been removed by this point, so without a listener it is
                // dropped, not retried.
                if (null == listener) {
                    Log.w("jsLog", "音频包线程异常----------");
                    continue;
                }
                short cmd = packet.cmd;
                byte[] payload = packet.payload;
                switch (cmd) {
                    case 4:
                        listener.onAudioG711(client.sessionId, payload);
                        break;
                    case 6:
                        listener.onAudioPcm(client.sessionId, payload);
                        break;
                    default:
                        break;
                }
            }
        } catch (InterruptedException e) {
            Log.w("jsLog", "音频包线程异常:" + e.getLocalizedMessage());
        }
    }
}
