/*
 * Provides one shared download-confirmation listener that answers each confirmation request by
 * showing a web-view dialog.
 */
package com.syrerix.common.adp;

import android.app.Activity;

import com.welnolor.sdk.listener.ADPDownloadConfirmCallBack;
import com.welnolor.sdk.listener.ADPDownloadConfirmListener;

public class DownloadConfirmHelper {

    public static final ADPDownloadConfirmListener DOWNLOAD_CONFIRM_LISTENER = new ADPDownloadConfirmListener() {
        @Override
        public void onDownloadConfirm(Activity activity, int networkType, String miniCardContent, ADPDownloadConfirmCallBack callBack) {
            // Ignores networkType and passes the callback to a fresh dialog instead of invoking it
            // here.
            new DownloadApkConfirmDialogWebView(activity, miniCardContent, callBack).show();
        }
    };

}
