/*
 * Polls the client's ackPackets list and reads a little-endian index and a second short from each
 * payload. It then passes the remaining bytes to the playback listener with that index. The loop
 * ends only when interrupted while sleeping.
 */
package app.p2p;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class PlaybackDispatchThread implements Runnable {

    public final P2pLiveClient client;

    public PlaybackDispatchThread(P2pLiveClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        try {
            while (true) {
                if (client.ackPackets.isEmpty()) {
                    Thread.sleep(5);
                    continue;
                }

                Packet packet = (Packet) client.ackPackets.remove(0);
                if (null == packet) {
                    continue;
                }

                byte[] payload = packet.payload;
                ByteBuffer buffer = ByteBuffer.wrap(payload);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                short index = buffer.getShort();
                // The second short is skipped, so the media data begins at byte 4 of the payload.
                buffer.getShort();
                // 丢弃小于playbackIndex的数据
                if (client.playbackSeq > index || null == client.playbackListener) {
                    continue;
                }
                // Reaching here means index is at least playbackSeq. For example, with playbackSeq
                // 6, a payload starting 05 00 (index 5) was dropped above, while one starting 06
                // 00 is delivered.
                byte[] data = new byte[buffer.remaining()];
                buffer.get(data);
                client.playbackListener.onDevicePlaybackMediaStreamData(client.sessionId, data, index);
            }
        } catch (InterruptedException e) {
            Log.w("jsLog", "AVI包线程异常:" + e.getLocalizedMessage());
        }
    }
}
