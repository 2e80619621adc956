/*
 * Drains the session's command queue on its own polling thread and hands each audio payload,
 * tagged with the session's device name, to the session's audio listener. It sleeps 5 ms whenever
 * the queue is empty, and an InterruptedException ends the loop.
 */
package com.syrerix.rtc.net;

import android.util.Log;

import com.syrerix.rtc.ISyrerixAudioData;

/**
 * 音频包处理循环，持续从 {@link P2pSession#commandQueue} 轮询音频数据包并分发处理。
 *
 * <p>根据包命令类型将 G.711 或 PCM 格式的音频分发给对应的回调，
 * 若 {@link P2pSession#audioListener} 为空则打印警告日志。
 */
public final class AudioPacketLoop implements Runnable {

    public final P2pSession session;

    public AudioPacketLoop(final P2pSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        // The loop exits only through an InterruptedException, so interrupting this thread is how
        // it is stopped.
        while (true) {
            try {
                if (session.commandQueue.isEmpty()) {
                    Thread.sleep(5);
                    continue;
                }
                final ProtocolPacket packet = session.commandQueue.remove(0);
                if (packet == null) continue;
                // The listener is read once for each packet. With no listener, the packet has
                // already been removed, so it is dropped after the warning.
                final ISyrerixAudioData listener = session.audioListener;
                if (listener != null) {
                    final short cmd = packet.cmd;
                    final byte[] payload = packet.payload;
                    // Commands other than 4 and 6 match no case, so those packets are dropped
                    // without a log.
                    switch (cmd) {
                        case 4:
                            listener.onAudioG711(session.deviceName, payload);
                            break;
                        case 6:
                            listener.onAudioPcm(session.deviceName, payload);
                            break;
                    }
                } else {
                    Log.w("jsLog", "音频包线程异常----------");
                }
            } catch (InterruptedException e) {
                Log.w("jsLog", "音频包线程异常:" + e.getLocalizedMessage());
                break;
            }
        }
    }
}
