/*
 * Holds the creative, listener, log sink and log event that reach SplashAdActivity through
 * SessionRegistry. The activity finishes at once if creative or pageLogger is null, while listener
 * and impressionLogger may be null.
 */
package com.welnolor.sdk.adx.internal.view;

import com.welnolor.sdk.adx.SplashAdListener;
import com.welnolor.sdk.adx.internal.log.LogEvent;
import com.welnolor.sdk.adx.internal.log.LogSink;
import com.welnolor.sdk.adx.internal.model.SplashCreative;

public final class SplashSession {
    public final LogSink impressionLogger;
    public final SplashCreative creative;
    public final SplashAdListener listener;
    public final LogEvent pageLogger;

    public SplashSession(SplashCreative creative, SplashAdListener listener, LogSink impressionLogger, LogEvent pageLogger) {
        this.creative = creative;
        this.listener = listener;
        this.impressionLogger = impressionLogger;
        this.pageLogger = pageLogger;
    }
}
