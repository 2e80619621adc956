package com.syrerix.rtc.net;

import java.util.HashMap;

import org.json.JSONObject;

/** Send a JSONObject representation over the AP endpoint. */
public abstract class ApCommandSender {
    /**
     * Each call wraps the map in a new JSONObject before sending.
     */
    public static void sendMap(final HashMap m, final SyrerixApChannel proxy) {
        proxy.sendApCommand(new JSONObject(m));
    }
}
