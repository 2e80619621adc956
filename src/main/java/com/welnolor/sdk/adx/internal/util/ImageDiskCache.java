/*
 * Downloads images by URL into a private folder under the app's files directory and returns the
 * local File. getCachedImage names each file by a SHA-256 hex of its URL, returns an existing
 * non-empty file after touching its timestamp, and otherwise streams the response into a ".tmp"
 * file and renames it into place. trimDirToLimit runs before every lookup and again after every
 * new file, and because hits refresh their modification time, eviction removes the least recently
 * used files first.
 */
package com.welnolor.sdk.adx.internal.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class ImageDiskCache {

    // Deletes the oldest files until the directory holds at most 100 MB.
    public static void trimDirToLimit(File dir) {
        // listFiles gives null when the path is not a readable directory, and then nothing is
        // deleted.
        File[] files = dir.listFiles();
        if (files != null && files.length != 0) {
            long total = 0;
            for (File file : files) {
                if (file.isFile()) {
                    total += file.length();
                }
            }
            // 104857600 bytes is 100 × 1024 × 1024.
            if (total <= 104857600L) {
                return;
            }
            // Oldest first; for example, with 120 MB stored and a 30 MB oldest file, that file is
            // deleted, the total drops to 90 MB, and the loop stops at the next file.
            Arrays.sort(files, new FileAgeComparator());
            for (File file : files) {
                if (total <= 104857600L) {
                    return;
                }
                if (file.isFile()) {
                    long len = file.length();
                    if (file.delete()) {
                        // A file that fails to delete keeps counting toward the total, so the loop
                        // can end with the folder still over the limit.
                        total -= len;
                    }
                }
            }
        }
    }

    /**
     * Swallows close failures so cleanup in a finally block cannot replace the method's result
     * with an exception.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            // Ignored.
        }
    }

    /**
     * Blocking; returns null for missing arguments, an uncreatable folder, a failed or empty
     * download, or a failed rename.
     */
    public static File getCachedImage(Context context, OkHttpClient client, String url) {
        if (context == null || client == null || TextUtils.isEmpty(url)) {
            return null;
        }
        File cacheDir = new File(context.getFilesDir(), "adp_adx_image_cache");
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            return null;
        }
        trimDirToLimit(cacheDir);
        String key;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            int length = digest.length;
            int i = 0;
            while (i < length) {
                // Masking with 255 turns the signed byte into 0..255, and one-digit values get a
                // leading zero, so byte 10 becomes "0a" and the key is always 64 characters.
                String hex = Integer.toHexString(digest[i] & 255);
                if (hex.length() == 1) {
                    builder.append('0');
                }
                builder.append(hex);
                i++;
            }
            key = builder.toString();
        } catch (Exception e) {
            // Fallback key is the URL's decimal hashCode, which may begin with "-".
            key = String.valueOf(url.hashCode());
        }
        final File target = new File(cacheDir, key + ".img");
        // A zero-length file counts as missing and is downloaded again.
        if (target.exists() && target.length() > 0) {
            target.setLastModified(System.currentTimeMillis());
            return target;
        }
        // Writing to a temporary file first means the target name only ever holds a complete
        // download.
        File temp = new File(cacheDir, target.getName() + ".tmp");
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        Response response = null;
        boolean completed = false;
        try {
            response = client.newCall(new Request.Builder().url(url).get().build()).execute();
            if (response.isSuccessful() && response.body() != null) {
                inputStream = response.body().byteStream();
                fileOutputStream = new FileOutputStream(temp);
                byte[] buffer = new byte[8192];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, read);
                }
                fileOutputStream.flush();
                // An empty body counts as a failed download.
                completed = temp.length() > 0;
            }
        } catch (Exception e) {
            // Download failed; the temporary file is removed below.
            completed = false;
        } finally {
            // Streams are closed before the rename so all written bytes are in the file when it
            // moves.
            closeQuietly(fileOutputStream);
            closeQuietly(inputStream);
            if (response != null) {
                response.close();
            }
        }
        if (completed && temp.renameTo(target)) {
            target.setLastModified(System.currentTimeMillis());
            trimDirToLimit(cacheDir);
            return target;
        }
        // Removes a partial, empty or unrenamed temporary file so it is not left in the folder.
        if (temp.exists()) {
            temp.delete();
        }
        return null;
    }
}
