package com.syrerix;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** Frames and recordings for the media tests. */
public final class MediaTestData {
    private MediaTestData() {
    }

    /** A JPEG of one colour. */
    public static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** An AVI as the local recording writes it: frames at the given rate, 20 ms of silence per frame. */
    public static File avi(File dir, int frames, int fps) {
        File file = new File(dir, "rec.avi");
        SyrerixJni jni = SyrerixJni.instance();
        jni.openAviOutputFile(file.getPath());
        jni.setAviVideoParams(64, 48, fps);
        jni.setAviAudioParams(1, 8000, 16);
        for (int i = 0; i < frames; i++) {
            jni.writeMjpegData(jpeg(64, 48, i % 2 == 0 ? Color.RED : Color.BLUE));
            jni.writePcmData(new byte[320]);
        }
        jni.closeAviOutputFile();
        return file;
    }

    /** Waits for a condition that another thread makes true, running the main looper meanwhile. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }
}
