package com.syrerix.common.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.syrerix.common.config.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes album pictures and video covers kept as base64, and copies picked files to the cache.
 */
public class FileTools {

    /**
     * An album picture, to Config.CACHE_IMG_PATH under fileName. Returns its path, or null.
     */
    public static String savePic(Context context, String base64, String fileName) {
        return save(base64, new File(Config.CACHE_IMG_PATH, fileName));
    }

    /**
     * A video's cover, to Config.VideoThumbnailPath as fileName.jpg. Returns its path, or null.
     */
    public static String savePicV(Context context, String base64, String fileName) {
        return save(base64, new File(Config.VideoThumbnailPath, fileName + ".jpg"));
    }

    private static String save(String base64, File file) {
        if (StringUtil.isEmpty(base64)) {
            return null;
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(base64, Base64.DEFAULT));
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The app's cache folder on shared storage.
     */
    public static String getCacheFile() {
        return Config.SdRootPath + "/cache";
    }

    /**
     * Copies the content behind uri into the activity's cache folder; null when it can't be read.
     */
    public static File uriToFile(Activity activity, Uri uri) {
        String name = uri.getLastPathSegment() == null ? "file" : new File(uri.getLastPathSegment()).getName();
        File file = new File(activity.getCacheDir(), System.currentTimeMillis() + "_" + name);
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return file;
        } catch (Exception e) {
            return null;
        }
    }
}
