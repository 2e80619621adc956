package com.welnolor.sdk.tool;

/**
 * The result of loading the remote ad config.
 */
public interface AdInfoListener {
    void error(String code, String message);

    void onAdLoadOk();
}
