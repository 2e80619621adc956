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

    /** Debian's ffmpeg's test picture as a camera streams it: 320x180 H.264 at 10 fps, a key frame a second, one access unit each. */
    public static java.util.List<byte[]> h264(int frames) throws java.io.IOException {
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=320x180:rate=10",
                "-frames:v", String.valueOf(frames), "-c:v", "libx264", "-g", "10", "-x264-params", "aud=1", "-f", "h264", "-").start();
        byte[] stream = ffmpeg.getInputStream().readAllBytes();
        java.util.List<byte[]> units = new java.util.ArrayList<>();
        for (int at = 0, next; at < stream.length; at = next) { // each from its delimiter, 00 00 00 01 09
            for (next = at + 5; next + 4 < stream.length
                    && !(stream[next] == 0 && stream[next + 1] == 0 && stream[next + 2] == 0 && stream[next + 3] == 1 && stream[next + 4] == 9); next++) {
            }
            if (next + 4 >= stream.length) next = stream.length;
            units.add(java.util.Arrays.copyOfRange(stream, at, next));
        }
        return units;
    }

    /** What ffprobe finds in a file: its streams' codecs and its container's formats. */
    public static String probe(File file) throws Exception {
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name:format=format_name",
                "-of", "csv=p=0", file.getPath()).start();
        return new String(ffprobe.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.US_ASCII);
    }

    /** How many colours (in steps of 32) a picture file has: the camera's test picture has its bars, a blank one one. */
    public static int colours(File picture) throws java.io.IOException {
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(picture);
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (int y = 0; y < image.getHeight(); y += 4) {
            for (int x = 0; x < image.getWidth(); x += 4) seen.add(image.getRGB(x, y) & 0xe0e0e0);
        }
        return seen.size();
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

    /** Waits until the player's own thread has run the tasks handed to it so far (it opens the audio graph there). */
    public static void waitForPlayerTasks() throws Exception {
        java.lang.reflect.Field tasks = com.syrerix.media.NaxPlayer.class.getDeclaredField("playerTaskExecutor");
        tasks.setAccessible(true);
        ((java.util.concurrent.ExecutorService) tasks.get(com.syrerix.media.NaxPlayer.getInstance()))
                .submit(() -> { }).get(30, java.util.concurrent.TimeUnit.SECONDS);
    }
}
