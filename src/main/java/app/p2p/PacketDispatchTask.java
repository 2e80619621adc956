/*
 * Worker loop that drains the client's pendingCommands from the front and passes each packet to
 * P2pLiveClient.dispatchPacket. While the list is empty it polls every 5 ms.
 */
package app.p2p;

import android.util.Log;

public final class PacketDispatchTask implements Runnable
{
    public final P2pLiveClient client;

    public PacketDispatchTask(P2pLiveClient client) {
        this.client = client;
    }

    public void run() {
        try {
            while (true) {
                if (this.client.pendingCommands.isEmpty()) {
                    Thread.sleep(5L);
                    continue;
                }

                Packet packet = (Packet) this.client.pendingCommands.remove(0);
                // Null entries are skipped rather than dispatched.
                if (packet == null) {
                    continue;
                }

                P2pLiveClient.dispatchPacket(this.client, packet);
            }
        } catch (InterruptedException e) {
            Log.w("jsLog", "UDP包线程异常:" + e.getLocalizedMessage());
        }
    }
}
