/*
 * Copies a list of asset files into the directory named by Config.NativeLibPath on one background
 * thread and reports one overall outcome to a callback. Each file is written to a ".tmp" name and
 * then renamed into place, and files ending in ".so" or ".enc" are made executable. Files that
 * already exist are skipped as successes. Deploy requests queue on a single shared executor, so
 * they run one at a time in the order submitted, until shutdown stops it.
 */
package com.syrerix.common.util;

import android.content.Context;
import android.os.Build;

import com.syrerix.common.config.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 将 assets 中的库文件复制到 Config.NativeLibPath 并设置可执行权限。
 */
public class NativeLibHelper {
    /**
     * Thread priority is MIN_PRIORITY + 3, which is 4, below the normal priority of 5.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "lib-deploy-thread");
        t.setPriority(Thread.MIN_PRIORITY + 3);
        return t;
    });

    /**
     * Copy errors propagate to the caller on all API levels.
     */
    private static void copyFromAssets(Context ctx, String assetName, File target) throws IOException {
        // Both branches copy through this 8 KB buffer. Each output stream creates the target or
        // truncates an existing one, so a leftover ".tmp" from an earlier failed run is
        // overwritten.
        byte[] buffer = new byte[8192];

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try (
                    InputStream in = ctx.getAssets().open(assetName);
                    OutputStream out = Files.newOutputStream(target.toPath())
            ) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            }
        } else {
            try (
                    InputStream in = ctx.getAssets().open(assetName);
                    FileOutputStream out = new FileOutputStream(target)
            ) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            }
        }
    }

    public static void deployLibsAsync(Context ctx, List<String> assetNames, String targetDir, INaxLibCallback callback) {
        // An empty or null list is reported as a failure with an empty message, synchronously on
        // the caller's thread; every other outcome is reported on the worker thread.
        if (assetNames == null || assetNames.isEmpty()) {
            callback.onAllCompleted(false, "");
            return;
        }
        // The queued task holds the application context rather than the passed one.
        Context appCtx = ctx.getApplicationContext();
        sExecutor.execute(() -> {
            try {
                String result = deployLibsInternal(appCtx, assetNames, targetDir);
                // On success the result is the absolute path of the deployment directory.
                callback.onAllCompleted(true, result);
            } catch (Exception e) {
                callback.onAllCompleted(false, e.getMessage());
            }
        });
    }

    private static String deployLibsInternal(Context ctx, List<String> assetNames, String targetDir) throws Exception {
        // Files are written to Config.NativeLibPath; the directory is created, with any parents,
        // on first use.
        File targetDirFile = new File(Config.NativeLibPath);
        String absPath = targetDirFile.getAbsolutePath();
        if (!targetDirFile.exists()) {
            if (!targetDirFile.mkdirs()) {
                throw new IOException("无法创建目标目录：" + absPath);
            }
        }
        boolean allSuccess = true;
        for (String assetName : assetNames) {
            File targetFile = new File(targetDirFile, assetName);
            try {
                // Existence alone counts as deployed; the content of an existing file is not
                // compared with the asset.
                if (targetFile.exists()) {
                    callbackOnFileSuccess(assetName);
                    continue;
                }
                // Copying under a temporary name means the final name appears only after a
                // complete copy. A failed copy or rename leaves the final name absent, so a later
                // run retries that file.
                File tmpFile = new File(targetDirFile, assetName + ".tmp");
                copyFromAssets(ctx, assetName, tmpFile);
                if (!tmpFile.renameTo(targetFile)) {
                    throw new IOException("无法重命名文件：" + targetFile.getAbsolutePath());
                }
                if (assetName.endsWith(".so") || assetName.endsWith(".enc")) {
                    setFileExecutable(targetFile);
                }
                callbackOnFileSuccess(assetName);
            } catch (Exception e) {
                allSuccess = false;
                callbackOnFileFailure(assetName);
            }
        }
        if (!allSuccess) {
            throw new Exception("部分文件处理失败，请查看日志");
        }
        return absPath;
    }


    private static void setFileExecutable(File file) throws IOException, InterruptedException {
        // 使用 Java API 设置可执行权限
        if (file.setExecutable(true, /* ownersOnly */ false)) {
            return; // 成功设置
        } else {
            // SecurityException is unchecked, but the per-file catch in deployLibsInternal catches
            // it and counts that file as failed.
            throw new SecurityException("无法设置文件权限：" + file.getAbsolutePath());
        }
    }

    /**
     * 在应用退出或不再需要动态加载功能时调用
     */
    public static void shutdown() {
        // A shut-down executor can't be restarted; afterwards, deployLibsAsync with a non-empty
        // list gets a RejectedExecutionException from execute on the calling thread.
        if (!sExecutor.isShutdown()) {
            sExecutor.shutdown();
        }
    }

    private static void callbackOnFileSuccess(String fileName) {
    }

    private static void callbackOnFileFailure(String fileName) {
    }
}
