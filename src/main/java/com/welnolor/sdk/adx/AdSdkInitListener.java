/*
 * Result callback for init; argument errors found by AdSdk.init arrive through onFailed.
 */
package com.welnolor.sdk.adx;

public interface AdSdkInitListener {
    void onSuccess();

    void onFailed(int errorCode, String errorMessage);
}
