/*
 * Runnable that, when run, stores an audio data listener on the cached session of one device,
 * doing nothing if that device id has no entry in the engine's deviceCaches.
 */
package app.rtc.task;

import app.p2p.LiveSession;
import com.syrerix.rtc.ISyrerixAudioData;
import com.syrerix.rtc.SyrerixRtcEngine;

public final class AudioDataBindTask implements Runnable {
    public final ISyrerixAudioData audioData;
    public final String deviceId;
    public final SyrerixRtcEngine rtcEngine;

    public AudioDataBindTask(SyrerixRtcEngine rtcEngine, String deviceId, ISyrerixAudioData audioData) {
        this.rtcEngine = rtcEngine;
        this.deviceId = deviceId;
        this.audioData = audioData;
    }

    public final void run() {
        SyrerixRtcEngine engine = this.rtcEngine;
        if (!engine.deviceCaches.containsKey(deviceId)) return;
        LiveSession session = engine.deviceCaches.get(deviceId);
        assert session != null;
        // Overwrites any listener set earlier for this session; a null argument clears it.
        session.audioListener = this.audioData;
    }
}
