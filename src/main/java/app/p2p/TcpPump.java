/*
 * Drains listenerList, which ApChannelHandler fills with each received packet, passing each one to
 * ApClient2.handlePacket away from the Netty I/O thread.
 */
package app.p2p;

import ApLog.Logger;

public final class TcpPump implements Runnable {

    public final ApClient2 session;

    public TcpPump(ApClient2 session) {
        this.session = session;
    }

    @SuppressWarnings("InfiniteLoopStatement")
    @Override
    public final void run() {
        try {
            while (true) {
                // Sleeps 5 ms when idle; an interrupt from pool shutdown ends the loop.
                if (session.listenerList.isEmpty()) {
                    Thread.sleep(5);
                } else {
                    // Oldest first, so packets are handled in arrival order.
                    final Packet packet = (Packet) session.listenerList.remove(0);
                    if (null == packet) {
                        continue;
                    }
                    ApClient2.handlePacket(session, packet);
                }
            }
        } catch (InterruptedException e) {
            Logger.info("TCP\u5305\u7ebf\u7a0b\u5f02\u5e38:" + e.getLocalizedMessage());
        }
    }
}
