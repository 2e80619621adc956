package com.welnolor.sdk.listener;

import android.app.Activity;

/**
 * Asks the app to confirm an app download that an ad starts; the app answers through the callback.
 */
public interface ADPDownloadConfirmListener {
    void onDownloadConfirm(Activity activity, int networkType, String miniCardContent, ADPDownloadConfirmCallBack callBack);
}
