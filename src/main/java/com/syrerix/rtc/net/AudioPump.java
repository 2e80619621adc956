/*
 * Drains the client's audio packet queue in a polling loop, waiting 5 ms whenever it is empty, and
 * hands each packet to the audio listener according to its command code.
 */
package com.syrerix.rtc.net;

import com.syrerix.rtc.ISyrerixAudioData;

/** Dispatches queued audio packets on a daemon thread. */
public final class AudioPump implements Runnable {

  public final ApDeviceClient session;

  public AudioPump(final ApDeviceClient session) {
    this.session = session;
  }

  @Override
  public final void run() {
    try {
      while (true) {
        if (session.packetQueue.isEmpty()) {
          Thread.sleep(5L);
          continue;
        }
        // Packets are removed even when no listener is set, so audio that arrives without a
        // listener is dropped rather than kept.
        final ProtocolPacket frame = (ProtocolPacket) session.packetQueue.remove(0);
        if (frame == null) {
          continue;
        }
        final ISyrerixAudioData listener = session.audioListener;
        if (null != listener) {
          // Code 4 goes to the G.711 callback and code 6 to the PCM callback; packets with any
          // other code are discarded.
          switch (frame.cmd) {
            case 4 -> listener.onAudioG711(session.deviceName, frame.payload);
            case 6 -> listener.onAudioPcm(session.deviceName, frame.payload);
            default -> {
              // ignored
            }
          }
        }
      }
    } catch (final InterruptedException e) {
      SyrerixLog.logger.warn("音频包线程异常:" + e.getLocalizedMessage());
    }
  }
}
