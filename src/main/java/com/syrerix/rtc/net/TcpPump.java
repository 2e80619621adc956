/*
 * Polls the client's protocol packet queue, sleeping 5 ms while it is empty, and passes each
 * packet to the client's static dispatch together with the client itself.
 */
package com.syrerix.rtc.net;

/** Dispatches queued TCP protocol packets on a daemon thread. */
public final class TcpPump implements Runnable {

  public final ApDeviceClient session;

  public TcpPump(final ApDeviceClient session) {
    this.session = session;
  }

  @Override
  public final void run() {
    try {
      while (true) {
        if (session.listeners.isEmpty()) {
          Thread.sleep(5L);
          continue;
        }
        final ProtocolPacket frame = (ProtocolPacket) session.listeners.remove(0);
        if (frame == null) {
          continue;
        }
        ApDeviceClient.dispatch(session, frame);
      }
    } catch (final InterruptedException e) {
      // An interrupt during the sleep ends the loop and leaves a log entry.
      SyrerixLog.logger.warn("TCP包线程异常:" + e.getLocalizedMessage());
    }
  }
}
