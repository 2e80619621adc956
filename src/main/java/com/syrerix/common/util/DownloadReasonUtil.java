/*
 * Maps a download failure reason code to its localized message from the app's string resources,
 * with one fallback message for anything unrecognized.
 */
package com.syrerix.common.util;

import android.content.Context;

import com.syrerix.v720.R;

/**
 * The text shown for why an SD-card download failed (the reasons DualDownloadController gives).
 */
public class DownloadReasonUtil {
    public static String text(Context context, String reason) {
        // A null reason and any code not matched below both give the unknown-reason message.
        if (reason == null) {
            return context.getString(R.string.download_reason_unknown);
        }
        switch (reason) {
            case "disconnect":
                return context.getString(R.string.download_reason_disconnect);
            case "no_channel":
                return context.getString(R.string.download_reason_no_channel);
            case "no_record":
                return context.getString(R.string.download_reason_no_record);
            case "busy":
            // busy and retry_later share one message.
            case "retry_later":
                return context.getString(R.string.download_reason_busy);
            case "transcode":
                return context.getString(R.string.download_reason_transcode);
            default:
                return context.getString(R.string.download_reason_unknown);
        }
    }
}
