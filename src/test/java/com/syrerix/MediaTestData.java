package com.syrerix;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** Frames and recordings for the media tests. */
public final class MediaTestData {
    private MediaTestData() {
    }

    /** A JPEG of the colour, with a white right half. */
    public static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        new android.graphics.Canvas(bitmap).drawRect(width / 2f, 0, width, height, white());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static android.graphics.Paint white() {
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(Color.WHITE);
        return paint;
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

    /** The audio graph's settings as the plug-in passes them: 8000 Hz mono 16-bit G.711 both ways. */
    public static java.util.Map<String, Object> audioArgs(boolean recordEnable, boolean playEnable) {
        java.util.Map<String, Object> args = new java.util.HashMap<>();
        for (String way : new String[]{"play", "send"}) {
            args.put("audio_" + way + "_type", 1002);
            args.put("audio_" + way + "_sample_rate", 8000);
            args.put("audio_" + way + "_channel", 1);
            args.put("audio_" + way + "_bits", 16);
        }
        args.put("is_audio_play_enable", recordEnable);
        args.put("is_audio_send_enable", playEnable);
        return args;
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
