/*
 * Hands images, videos and text to other apps through the system share sheet, and also converts
 * Bitmaps to bytes and files to Base64. Image sharing writes the Bitmap to a temp file, turns that
 * File into a content Uri through a FileProvider with a fixed authority, and passes it to share.
 * share builds an ACTION_SEND chooser that grants read permission on the Uri. The File-based
 * variants skip the temp step, so their File must lie under a path that FileProvider serves, or
 * getUriForFile throws before share is reached. Failures inside share only show a toast.
 */
package com.syrerix.common.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareUtil {

    /**
     * bitmap转byte流
     *
     * @param bit
     * @param needrecycle
     * @return
     */
    public static byte[] bmpToByteArray(Bitmap bit, boolean needrecycle) {
        // Encodes as lossless PNG, where the quality value is ignored. Recycling afterwards is
        // allowed because compress has already read every pixel into the stream.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bit.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needrecycle) {
            bit.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String buildTransaction(final String type) {
        // Appends the current time in milliseconds to type, so calls made in different
        // milliseconds get different strings. A null type yields only the timestamp.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }


    /**
     * 将文件转为Base64
     *
     * @param imgFile
     * @return
     */
    public static String encodeImageToBase64(File imgFile) {
        // The buffer is sized from File.length cast to int. Returns null if opening or reading
        // throws. Base64.DEFAULT output includes line breaks.
        byte[] data = new byte[(int) imgFile.length()];
        try (FileInputStream inputFile = new FileInputStream(imgFile)) {
            inputFile.read(data);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return Base64.encodeToString(data, Base64.DEFAULT);
    }


    /**
     * 保存bitmap到临时文件
     */
    public static File saveBitmapToTempFile(Bitmap bitmap) {
        File file = null;
        try {
            // The file goes to the default temp directory. Its content is JPEG, matching the
            // image/jpeg type used when sharing; .png appears only in the name. Returns null if
            // the file cannot be created or written.
            file = File.createTempFile("share_image", ".png"); // 创建临时文件
            FileOutputStream fos = new FileOutputStream(file);
            // compress reports a failed write by returning false, not by throwing.
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos); // 将Bitmap压缩并写入文件
            fos.close();
            if (!written) throw new IOException("bitmap not written");
        } catch (IOException e) {
            e.printStackTrace();
            // Deletes the partly written file, so a failed save leaves nothing behind in the temp
            // directory.
            if (file != null) {
                file.delete();
            }
            return null;
        }
        return file;
    }


    /**
     * 调系统分享
     */
    private static void share(String title, Context context, Uri fileUri,String type) {
        try {
            Intent share = new Intent();
            // The title travels in EXTRA_TEXT next to the stream, so a receiver that reads both
            // gets a caption with the file.
            share.putExtra(Intent.EXTRA_TEXT, title);
            share.setAction("android.intent.action.SEND");
            share.putExtra(Intent.EXTRA_STREAM, fileUri);
            // 设置分享的类型
            share.setType(type);
            // 添加标志，授予目标应用程序读取URI的权限
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // 调用系统分享选择器
            context.startActivity(Intent.createChooser(share, "Share image using"));
        } catch (Exception e) {
            ToaskUtil.show(context, "Share failed");
        }
    }


    public static void shareBitmapBySystem(String title, Bitmap bitmap, Context context) {
        // 将Bitmap保存为临时文件
        File tempFile = saveBitmapToTempFile(bitmap);
        // A null file means the Bitmap could not be saved, so the user sees the same toast as when
        // the chooser fails to start.
        if (tempFile == null) {
            ToaskUtil.show(context, "Share failed");
            return;
        }

        // 获取文件的Uri
        Uri fileUri = FileProvider.getUriForFile(context, "com.syrerix.common.util.MyFileProvider", tempFile);
        share(title,context,fileUri,"image/jpeg");
    }

    public static void shareVideoBySystem(String title, File filePath, Context context) {
        Uri fileUri = FileProvider.getUriForFile(context, "com.syrerix.common.util.MyFileProvider", filePath);
        share(title,context,fileUri,"video/*");
    }

    /**
     * Overload for an image already on disk. The type is always image/jpeg, whatever the file
     * holds.
     */
    public static void shareBitmapBySystem(String title, File filePath, Context context) {
        Uri fileUri = FileProvider.getUriForFile(context, "com.syrerix.common.util.MyFileProvider", filePath);
        share(title,context,fileUri,"image/jpeg");
    }


    public static void shareTextBySystem(Context context, String text) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            // Unlike share, this method catches the failure itself and shows its own toast text.
            context.startActivity(Intent.createChooser(shareIntent, "分享到"));
        } catch (Exception e) {
            Toast.makeText(context, "没有找到可用的分享应用", Toast.LENGTH_SHORT).show();
        }
    }



}
