/*
 * Attaches the sensor listener to the session registered for deviceId in the engine's
 * deviceCaches, replacing any listener set earlier. If no session is registered yet, the listener
 * is dropped, so this must run after the device's session exists.
 */
package core;

import app.p2p.LiveSession;
import com.syrerix.rtc.SyrerixRtcEngine;
import com.syrerix.rtc.INaxGSensorListener;

public final class CommandBuilder implements Runnable {
    public final SyrerixRtcEngine engine;
    public final String deviceId;
    public final INaxGSensorListener listener;

    public CommandBuilder(SyrerixRtcEngine engine, String deviceId, INaxGSensorListener listener) {
        this.engine = engine;
        this.deviceId = deviceId;
        this.listener = listener;
    }

    @Override
    public final void run() {
        LiveSession session = engine.deviceCaches.get(deviceId);
        if (session == null) return;
        session.sensorListener = listener;
    }
}
