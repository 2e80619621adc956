package com.welnolor.sdk.listener;

/**
 * The user's answer to a download confirmation.
 */
public interface ADPDownloadConfirmCallBack {
    void onConfirm();

    void onCancel();
}
