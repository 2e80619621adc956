/*
 * Adapts OkHttp3Manager's download callback to OnDownloadListener. Progress passes straight
 * through, success hands on the saved File, and an error becomes an IOException carrying the
 * message, with the code dropped. The singleton holds no state, so each call keeps its own
 * listener.
 */
package com.syrerix.common.util;

import com.syrerix.base.OkHttp3Manager;

import java.io.File;
import java.io.IOException;

/**
 * Downloads a file into a folder with progress, through OkHttp3Manager's download.
 */
public class DownloadUtil {
    private static DownloadUtil instance;

    public static synchronized DownloadUtil get() {
        if (instance == null) {
            instance = new DownloadUtil();
        }
        return instance;
    }

    /**
     * listener must be non-null, since every callback calls it with no check.
     */
    public void download(String url, String saveDir, String fileName, final OnDownloadListener listener) {
        OkHttp3Manager.getInstance().download(url, 0, saveDir, fileName, new OkHttp3Manager.OnHttpCallback<File>() {
            @Override
            public void onError(int code, String msg) {
                listener.onDownloadFailed(new IOException(msg));
            }

            @Override
            public void onSuccess(int code, File file) {
                listener.onDownloadSuccess(file);
            }

            @Override
            public void onProgress(int progress) {
                listener.onDownloading(progress);
            }
        });
    }

    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloading(int progress);

        void onDownloadFailed(Exception e);
    }
}
