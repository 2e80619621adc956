/*
 * Re-encodes a finished MP4 recording to 2560x1440 in the background and swaps the result over the
 * original, only when resolution is 1440. FFmpeg writes to a _1440_tmp.mp4 sibling; on success the
 * original is renamed to .bak, the temp file takes the original name, and the backup is deleted.
 */
package com.syrerix.common.sdk;

import android.text.TextUtils;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;
import com.syrerix.common.util.LogUtil;

import java.io.File;

public final class NaxMediaTranscodeHelper {

    private static final String TAG = "jsLog";

    private NaxMediaTranscodeHelper() {
    }

    /**
     * 仅当分辨率为 1440 时，将已录制完成的 mp4 再压缩，覆盖同名文件（全程后台，不回调 App）。
     */
    public static void transcodeRecordTo1440IfNeed(String productDir, String fileName, int resolution) {
        // Any resolution other than 1440, or an empty directory or file name, returns at once.
        if (resolution != 1440 || TextUtils.isEmpty(productDir) || TextUtils.isEmpty(fileName)) {
            return;
        }
        String srcPath = productDir + File.separator + fileName + ".mp4";
        String dstPath = productDir + File.separator + fileName + "_1440_tmp.mp4";
        File srcFile = new File(srcPath);
        if (!srcFile.exists()) {
            return;
        }
        File dstFile = new File(dstPath);
        // A leftover temp file that cannot be deleted aborts the run before encoding.
        if (dstFile.exists() && !dstFile.delete()) {
            LogUtil.w(TAG, "delete old tmp file fail:" + dstPath);
            return;
        }

        String[] cmd = new String[]{"-i", srcPath, "-s", "2560x1440", "-c:v", "libx264", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-b:a", "128k", "-y", dstPath};
        FFmpegKit.executeWithArgumentsAsync(cmd, session -> {
            if (!ReturnCode.isSuccess(session.getReturnCode())) {
                if (dstFile.exists() && !dstFile.delete()) {
                    LogUtil.w(TAG, "delete tmp file fail:" + dstPath);
                }
                return;
            }
            // If either file has vanished while FFmpeg ran, the swap is skipped and the temp file
            // is left in place.
            if (!srcFile.exists() || !dstFile.exists()) {
                return;
            }
            File bakFile = new File(srcPath + ".bak");
            if (bakFile.exists() && !bakFile.delete()) {
                LogUtil.w(TAG, "delete old bak fail:" + bakFile.getAbsolutePath());
            }
            // If this rename fails the original stays untouched and the temp file is removed; if
            // the next one fails the backup is renamed back, so the original name holds either the
            // old or the new recording.
            if (!srcFile.renameTo(bakFile)) {
                LogUtil.w(TAG, "rename src to bak fail:" + srcPath);
                if (dstFile.exists() && !dstFile.delete()) {
                    LogUtil.w(TAG, "delete tmp file fail:" + dstPath);
                }
                return;
            }
            if (!dstFile.renameTo(srcFile)) {
                LogUtil.w(TAG, "replace record file fail:" + srcPath);
                if (!bakFile.renameTo(srcFile)) {
                    LogUtil.w(TAG, "rollback record file fail:" + srcPath);
                }
                return;
            }
            if (bakFile.exists() && !bakFile.delete()) {
                LogUtil.w(TAG, "delete bak fail:" + bakFile.getAbsolutePath());
            }
        });
    }
}
