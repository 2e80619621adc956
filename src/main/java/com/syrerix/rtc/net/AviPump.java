/*
 * Drains the client's secondary queue in a polling loop, waiting 5 ms whenever it is empty, and
 * forwards each packet's payload to the playback listener with a channel number and the client's
 * last status.
 */
package com.syrerix.rtc.net;

/** Dispatches queued AVI playback packets on a daemon thread. */
public final class AviPump implements Runnable {

  public final ApDeviceClient session;

  public AviPump(final ApDeviceClient session) {
    this.session = session;
  }

  @Override
  public final void run() {
    try {
      while (true) {
        if (session.otherQueue.isEmpty()) {
          Thread.sleep(5L);
          continue;
        }
        final ProtocolPacket frame = (ProtocolPacket) session.otherQueue.remove(0);
        if (frame == null) {
          continue;
        }
        if (session.playbackListener == null) {
          continue;
        }
        Integer ch = session.lastErrorCode;
        // In dual-stream mode a packet flag of 0 or 1 replaces the stored code as the channel:
        // flag 1 gives channel 1, while flag 2 keeps lastErrorCode.
        if (session.dualStream && (frame.dealFlag == 0 || frame.dealFlag == 1)) {
          ch = (int) frame.dealFlag;
        }
        session.playbackListener.onDevicePlaybackMediaStreamData(
            session.deviceName, frame.payload, (short) -1, ch, session.lastStatus);
      }
    } catch (final InterruptedException e) {
      SyrerixLog.logger.warn("AVI包线程异常:" + e.getLocalizedMessage());
    }
  }
}
