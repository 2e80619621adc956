/*
 * Runs SDK initialization: it resolves the country through CountryResolver, then records success
 * or failure in the shared AdManager flags and wakes threads waiting for the result.
 * SplashWaitTask polls those flags, and a non-null listener is called back through the main
 * handler in either case.
 */
package com.welnolor.sdk.adx.internal;

import com.welnolor.sdk.adx.AdError;
import com.welnolor.sdk.adx.AdSdkInitListener;
import com.welnolor.sdk.adx.internal.util.CountryResolver;

public final class SdkInitTask implements Runnable {
    public final AdManager manager;
    public final AdSdkInitListener listener;

    public SdkInitTask(AdManager manager, AdSdkInitListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void run() {
        try {
            CountryResolver.detectCountry(manager.appContext, manager.httpClient);

            // The flags are set before waiters are woken, so a woken thread finds initialization
            // already marked done.
            manager.initialized = true;
            manager.initFailed = false;

            // notifyAll must be called while holding manager.lock, or it throws
            // IllegalMonitorStateException.
            synchronized (manager.lock) {
                manager.lock.notifyAll();
            }

            if (listener != null) {
                manager.mainHandler.post(new InitSuccessNotifier(listener));
            }
        } catch (final Exception e) {
            // SplashWaitTask treats initFailed being true while not initialized as a finished failure
            // with this code.
            manager.initialized = false;
            manager.initFailed = true;
            manager.errorCode = AdError.INIT_FAILED;
            // A null exception message falls back to a fixed text, so errorMessage is set to a
            // non-null value on every failure.
            manager.errorMessage = e.getMessage() == null
                    ? "init failed" : e.getMessage();
            AdManager.notifyWaiters(manager);

            if (e.getMessage() != null) {}

            if (listener != null) {
                manager.mainHandler.post(new InitFailureNotifier(listener));
            }
        }
    }
}
