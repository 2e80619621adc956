/*
 * Saves bitmaps as PNG files in a syrerix/pics folder, named by the current time, and makes
 * thumbnails from bitmaps.
 */
package com.syrerix.widget.aviplayer.tool;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class MyFileTool {
    //图片保存目录，不存在则创建，供内部自行调用。
    private static String getPicDir() {
        // Uses the external storage root when mounted and the data directory otherwise. Pictures
        // go under syrerix/pics there.
        String destDirPath = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Environment
                .getExternalStorageDirectory().getAbsolutePath() : Environment.getDataDirectory()
                .getAbsolutePath();
        destDirPath += File.separator + "syrerix" + File.separator + "pics";
        final File destDir = new File(destDirPath);
        // A failed mkdirs is only logged. The path is still returned, and a write to it then fails
        // inside saveBitmap2Pic's catch.
        if (!destDir.exists()) {
            final boolean mkdirsOk = destDir.mkdirs();
            WkLog.showLog("mkdir=" + mkdirsOk + " " + destDirPath);
        }
        return destDir.getAbsolutePath();
    }

    //以时间命名，保存到默认位置。供外部调用
    public static void saveBitmap2Pic(final Bitmap bitmap) {
        try {
            // The name uses pattern 4 of MyTimeTool, yyyy_MM_dd_HH_mm_ss. Two saves in the same
            // second therefore use the same file, and the later one replaces the earlier.
            String path = getPicDir() +
                    File.separator + MyTimeTool.getCurrentDataStr(4
                    , new Date()) + ".png";
            //创建文件
            File file = new File(path);
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
            WkLog.showLog("保存ok=" + file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            WkLog.showErrorLog("保存失败=" + e.getMessage());
        }

    }

    public static Bitmap getImageThumbnail(Bitmap bitmap, int width, int height) {
        Bitmap bitmapt;
        // OPTIONS_RECYCLE_INPUT lets ThumbnailUtils recycle the source bitmap, so the caller must
        // not use it after this call.
        bitmapt = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        //返回缩略图
        return bitmapt;
    }
}
