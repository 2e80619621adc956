/*
 * A process-wide map from session id strings to SplashSession objects, which SplashAdActivity
 * removes by id.
 */
package com.welnolor.sdk.adx.internal.view;

import java.util.concurrent.ConcurrentHashMap;

public abstract class SessionRegistry {
    public static final ConcurrentHashMap sessions = new ConcurrentHashMap();
}
