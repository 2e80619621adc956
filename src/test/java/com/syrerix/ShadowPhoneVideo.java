/*
 * Routes the app's video work under Robolectric through external ffmpeg and ffprobe processes.
 * Codec hands each H.264 codec to Robolectric's ShadowMediaCodec with an Ffmpeg config, which
 * starts one ffmpeg when the codec is configured, writes input buffers to its stdin and reads its
 * stdout on a daemon thread. Decoded pictures either go onto the codec's surface through
 * ShadowEglRenderer or come back through process. Muxer lets Robolectric write the H.264 samples
 * raw, tracked by native handle in a shared map, and remuxes that file into an MP4 on stop.
 * Retriever probes a file once with ffprobe and grabs frames with ffmpeg, and Copy answers
 * PixelCopy from the picture ShadowEglRenderer kept for the surface.
 */
package com.syrerix;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowPixelCopy;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import gpu.ShadowEglRenderer;

/**
 * The phone's video hardware where Robolectric's own shadows stop short (registered in robolectric.properties): its
 * H.264 codec behind MediaCodec, its MP4 muxer behind MediaMuxer and its frame retriever behind MediaMetadataRetriever
 * hand the work to Debian's ffmpeg, and the copy of a surface view (PixelCopy) is the picture last drawn on its surface
 * (gpu.ShadowEglRenderer keeps those).
 */
public final class ShadowPhoneVideo {
    private static final String AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
    /** the largest picture the app asks for (the dual camera's 1280x1440), in I420 */
    private static final int BUFFER_SIZE = 1280 * 1440 * 3 / 2;

    /** The name of the H.264 decoder in the phone's codec list, where players such as ExoPlayer pick theirs by name. */
    static final String DECODER = "phone.avc.decoder";

    /**
     * Only static members and nested shadows live here, so nothing creates an instance.
     */
    private ShadowPhoneVideo() {
    }

    /** Lists the H.264 decoder in the phone's codec list (Robolectric's lists none). */
    public static void listDecoder() {
        // One profile and level pair is advertised, High at level 5.1, next to a 1920x1080 H.264
        // format and the flexible YUV 4:2:0 colour format.
        MediaCodecInfo.CodecProfileLevel high = new MediaCodecInfo.CodecProfileLevel();
        high.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        high.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(DECODER).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat(AVC, 1920, 1080))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {high})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
    }

    /** The H.264 decoder (into its surface, or into its buffers as I420) and encoder (I420 in, access units out). */
    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        /**
         * Stays null for any codec this shadow does not take over, which native_release checks
         * before touching the process.
         */
        private Ffmpeg ffmpeg;

        @Implementation
        @Override
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            // The config is put into Robolectric's shared codec table just before the super
            // constructor looks it up. The lock keeps a second codec under construction from
            // replacing it in between.
            synchronized (Codec.class) {
                // Reads as (nameIsType && AVC) || DECODER. A codec created by type "video/avc" or
                // by the name DECODER is handled here. Any other name or type goes to Robolectric
                // unchanged.
                if (nameIsType && AVC.equals(name) || DECODER.equals(name)) {
                    ffmpeg = new Ffmpeg(encoder);
                    // Input and output buffers both get BUFFER_SIZE, so a raw I420 frame of the
                    // largest size fits either way.
                    CodecConfig config = new CodecConfig(BUFFER_SIZE, BUFFER_SIZE, ffmpeg);
                    // An encoder is registered by its type. A decoder is registered under the name
                    // it was created with, which is either the type or DECODER.
                    if (encoder) addEncoder(AVC, config);
                    else addDecoder(name, config);
                }
                super.__constructor__(name, nameIsType, encoder);
            }
        }

        @Implementation
        protected void native_release() {
            // Destroying the process closes its pipes, which ends the reader thread's blocking
            // read.
            if (ffmpeg != null && ffmpeg.process != null) ffmpeg.process.destroy();
        }
    }

    /**
     * One ffmpeg a codec. A decoder's pictures come out a few access units after theirs went in (its output then holds
     * the newest one, or nothing); an encoder's access unit goes out once the next one has begun.
     */
    private static final class Ffmpeg implements ShadowMediaCodec.CodecConfig.Codec {
        /**
         * Picks the ffmpeg command line and which branch read and process take.
         */
        private final boolean encoder;
        /**
         * Holds the encoder's H.264 bytes that have been read but not yet handed out. It is
         * guarded by this object's monitor: the reader appends to it, and process drains it up to
         * the last delimiter.
         */
        private final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        private Process process;
        /**
         * Non-null for a decoder that renders to a surface. Pictures are then drawn by the reader
         * thread, and process returns no output.
         */
        private Surface surface;
        /**
         * queued counts process calls. pictures counts I420 pictures decoded so far, and taken is
         * the value of pictures when one was last handed out, so pictures > taken means a new
         * picture is waiting.
         */
        private int width, height, queued, pictures, taken;
        /**
         * Holds only the newest decoded picture; one not taken before the next arrives is
         * overwritten.
         */
        private byte[] picture;

        Ffmpeg(boolean encoder) {
            this.encoder = encoder;
        }

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            // The format must carry a width and a height; both set the raw frame size on ffmpeg's
            // command line.
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
            this.surface = surface;
            String size = width + "x" + height;
            // Falls back to 15 when the format has no frame rate. For the encoder the rate also
            // becomes the keyframe interval, so at 10 fps there is a keyframe every 10 frames,
            // once a second.
            int rate = format.getNumber(MediaFormat.KEY_FRAME_RATE, 15).intValue();
            // With aud=1, x264 writes an access unit delimiter before each frame, which lastUnit
            // looks for, and flush_packets pushes each packet out at once. The decoder keeps
            // probing to 32 bytes with no analysis delay so output starts early. It emits bgra (4
            // bytes a pixel) for a surface, else yuv420p (1.5 bytes a pixel).
            List<String> command = encoder
                    ? Arrays.asList("ffmpeg", "-loglevel", "error", "-f", "rawvideo", "-pix_fmt", "yuv420p", "-s", size, "-r", "" + rate,
                    "-i", "-", "-c:v", "libx264", "-preset", "ultrafast", "-tune", "zerolatency", "-g", "" + rate, "-x264-params", "aud=1",
                    "-flush_packets", "1", "-f", "h264", "-")
                    : Arrays.asList("ffmpeg", "-loglevel", "error", "-probesize", "32", "-analyzeduration", "0", "-threads", "1",
                    "-f", "h264", "-i", "-", "-f", "rawvideo", "-pix_fmt", surface != null ? "bgra" : "yuv420p", "-s", size, "-");
            try {
                // Throws IOException when no ffmpeg can be started, and that becomes the
                // IllegalStateException below.
                process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
                // a decoder takes the stream's parameter sets (SPS, PPS) from its format, where an MP4's player puts them
                for (int i = 0; !encoder && format.containsKey("csd-" + i); i++) {
                    // duplicate gives its own position, so reading it leaves the format's buffer
                    // where it was.
                    ByteBuffer csd = format.getByteBuffer("csd-" + i).duplicate();
                    byte[] sets = new byte[csd.remaining()];
                    csd.get(sets);
                    process.getOutputStream().write(sets);
                }
            } catch (IOException e) {
                throw new IllegalStateException("no ffmpeg", e);
            }
            // The reader starts only after the process and its parameter sets, and as a daemon it
            // never keeps the JVM alive.
            Thread reader = new Thread(this::read, "phone-video-codec");
            reader.setDaemon(true);
            reader.start();
        }

        private void read() {
            try (InputStream out = process.getInputStream()) {
                if (encoder) {
                    // Copies ffmpeg's output in chunks and wakes any process call waiting for
                    // bytes. The loop ends when read returns -1 at end of stream.
                    byte[] chunk = new byte[1 << 16];
                    for (int n; (n = out.read(chunk)) > 0; ) {
                        synchronized (this) {
                            stream.write(chunk, 0, n);
                            notifyAll();
                        }
                    }
                    return;
                }
                DataInputStream frames = new DataInputStream(out);
                // Each read takes exactly one frame; for 32x24 that is 32*24*4 = 3072 bytes for a
                // surface, or 32*24*3/2 = 1152 bytes as I420.
                byte[] frame = new byte[surface != null ? width * height * 4 : width * height * 3 / 2];
                while (true) {
                    frames.readFully(frame);
                    if (surface != null) {
                        int[] colors = new int[width * height];
                        // Bytes B, G, R, A read as a little-endian int give 0xAARRGGBB, the
                        // ARGB_8888 layout createBitmap expects.
                        ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(colors);
                        ShadowEglRenderer.draw(surface, Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888));
                    } else {
                        synchronized (this) {
                            // The copy is needed because the next readFully overwrites frame in
                            // place.
                            picture = frame.clone();
                            pictures++;
                            notifyAll();
                        }
                    }
                }
            } catch (IOException ended) {
                // the codec was released
            }
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // Consumes the input buffer's remaining bytes and flushes them so ffmpeg sees them at
            // once. If the pipe is gone, out is left empty.
            byte[] input = new byte[in.remaining()];
            in.get(input);
            try {
                OutputStream stdin = process.getOutputStream();
                stdin.write(input);
                stdin.flush();
            } catch (IOException ended) {
                return;
            }
            if (surface != null) {
                return;
            }
            synchronized (this) {
                queued++;
                long end = System.currentTimeMillis() + (encoder ? 2000 : 40);
                try {
                    // The encoder waits up to 2000 ms. On the first call (queued == 1) it stops as
                    // soon as any bytes arrive. Later calls wait until a delimiter appears past
                    // index 0, meaning one whole unit precedes it. The decoder waits up to 40 ms
                    // for a new picture.
                    while ((encoder ? lastUnit(stream.toByteArray()) <= 0 && (queued > 1 || stream.size() == 0) : pictures == taken)
                            && System.currentTimeMillis() < end) {
                        wait(Math.max(1, end - System.currentTimeMillis()));
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                if (encoder) {
                    // With stream holding AUD(frame 1) data AUD(frame 2) data, frame 1 goes out
                    // and frame 2's part stays for next time. On the first call last is 0, so
                    // nothing goes out.
                    byte[] units = stream.toByteArray();
                    int last = Math.max(0, lastUnit(units));
                    out.put(units, 0, last);
                    stream.reset();
                    stream.write(units, last, units.length - last);
                } else if (pictures > taken) {
                    out.put(picture);
                    taken = pictures;
                }
            }
        }

        /** Where the last access unit (its delimiter, 00 00 00 01 09) begins, or -1. */
        private static int lastUnit(byte[] units) {
            // The scan starts at length - 5 so units[i + 4] stays in bounds, and an array shorter
            // than five bytes gives -1. The low five bits after the start code are the NAL unit
            // type, and 9 is the delimiter.
            for (int i = units.length - 5; i >= 0; i--) {
                if (units[i] == 0 && units[i + 1] == 0 && units[i + 2] == 0 && units[i + 3] == 1 && (units[i + 4] & 0x1f) == 9) return i;
            }
            return -1;
        }
    }

    /**
     * The MP4 muxer: the H.264 track's access units (Robolectric's muxer writes the samples as they come) become an
     * MP4 when it stops, at the rate they came; other tracks are left out.
     */
    @Implements(MediaMuxer.class)
    public static class Muxer extends ShadowMediaMuxer {
        /**
         * Keyed by native handle, because the static native methods get only the handle. An entry
         * lives from construction until nativeStop removes it.
         */
        private static final Map<Long, Recording> RECORDINGS = new ConcurrentHashMap<>();
        @RealObject
        private MediaMuxer muxer;

        /**
         * track stays -1 until an H.264 track is added, so samples before that are dropped.
         * firstUs and lastUs are the timestamps of the first and last kept samples.
         */
        private static final class Recording {
            String path;
            int track = -1, samples;
            long firstUs, lastUs;
        }

        @Implementation
        @Override
        protected void __constructor__(String path, int format) throws IOException {
            // The handle is read only after the super constructor has run.
            super.__constructor__(path, format);
            Recording recording = new Recording();
            recording.path = path;
            RECORDINGS.put(ReflectionHelpers.getField(muxer, "mNativeObject"), recording);
        }

        @Implementation
        protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
            int track = ShadowMediaMuxer.nativeAddTrack(handle, keys, values);
            // keys and values are parallel arrays, so the mime type sits at the index of KEY_MIME.
            // If there are several H.264 tracks, the last one added is kept.
            List<String> names = Arrays.asList(keys);
            Recording recording = RECORDINGS.get(handle);
            if (recording != null && AVC.equals(values[names.indexOf(MediaFormat.KEY_MIME)])) {
                recording.track = track;
            }
            return track;
        }

        @Implementation
        protected static void nativeWriteSampleData(long handle, int track, ByteBuffer data, int offset, int size, long timeUs, int flags) {
            Recording recording = RECORDINGS.get(handle);
            // Samples of other tracks never reach Robolectric's writer, so the file holds only
            // H.264 units back to back.
            if (recording == null || track != recording.track) return;
            ShadowMediaMuxer.nativeWriteSampleData(handle, track, data, offset, size, timeUs, flags);
            // The post-increment makes the first kept sample, when samples is still 0, set
            // firstUs.
            if (recording.samples++ == 0) recording.firstUs = timeUs;
            recording.lastUs = timeUs;
        }

        @Implementation
        protected static void nativeStop(long handle) {
            ShadowMediaMuxer.nativeStop(handle);
            Recording recording = RECORDINGS.remove(handle);
            // With no recording or no samples, the file stays as Robolectric wrote it.
            if (recording == null || recording.samples == 0) return;
            File mp4 = new File(recording.path), units = new File(recording.path + ".h264");
            // Three samples at 0, 100000 and 200000 us give 2 * 1e6 / 200000 = 10.0 fps. A single
            // sample, or equal timestamps, falls back to 10.
            double rate = recording.lastUs > recording.firstUs ? (recording.samples - 1) * 1e6 / (recording.lastUs - recording.firstUs) : 10;
            try {
                // The raw units move aside so ffmpeg can read them and write the MP4 at the
                // original path.
                if (!mp4.renameTo(units)) throw new IOException("can't move " + mp4);
                // Raw H.264 carries no timestamps, so +genpts builds them from -r. Locale.ROOT
                // keeps the decimal point a dot, and -c copy skips re-encoding.
                ffmpeg("-fflags", "+genpts", "-r", String.format(Locale.ROOT, "%.3f", rate), "-f", "h264", "-i", units.getPath(),
                        "-c", "copy", "-f", "mp4", mp4.getPath());
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("muxing " + mp4 + " failed", e);
            } finally {
                // The raw file is removed whether muxing succeeded or threw.
                units.delete();
            }
        }

        private static byte[] ffmpeg(String... args) throws IOException, InterruptedException {
            // The four fixed arguments come first. -y lets ffmpeg overwrite an existing output.
            String[] command = new String[args.length + 4];
            command[0] = "ffmpeg";
            command[1] = "-loglevel";
            command[2] = "error";
            command[3] = "-y";
            System.arraycopy(args, 0, command, 4, args.length);
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // All of stdout is read before waitFor, so a large output cannot fill the pipe and
            // stall ffmpeg. A non-zero exit throws with the full command line.
            byte[] out = process.getInputStream().readAllBytes();
            if (process.waitFor() != 0) throw new IOException("ffmpeg failed: " + String.join(" ", command));
            return out;
        }
    }

    /**
     * The frame retriever: the length, size and pictures of the file it is given, wherever it came from, as ffprobe and
     * ffmpeg read them; a file they can't read has none. A negative time asks for any picture, here the first.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        /**
         * Set only by the String overload; until then every call falls through to Robolectric.
         * Each new source also clears the cached probe.
         */
        private String path;
        private Map<String, String> probe;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            super.setDataSource(path);
            this.path = path;
            probe = null;
        }

        @Implementation
        @Override
        protected String extractMetadata(int keyCode) {
            if (path == null) return super.extractMetadata(keyCode);
            switch (keyCode) {
                case MediaMetadataRetriever.METADATA_KEY_DURATION:
                    String seconds = probe().get("duration");
                    // ffprobe gives seconds, for example "2.500000", which becomes "2500"
                    // milliseconds; an unknown duration gives null.
                    return seconds == null ? null : String.valueOf(Math.round(Double.parseDouble(seconds) * 1000));
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                    return probe().get("width");
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                    return probe().get("height");
                default:
                    return super.extractMetadata(keyCode);
            }
        }

        @Implementation
        @Override
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            if (path == null) return super.getFrameAtTime(timeUs, option);
            Map<String, String> probe = probe();
            // Without a probed size there is no frame.
            if (!probe.containsKey("width") || !probe.containsKey("height")) return null;
            int width = Integer.parseInt(probe.get("width")), height = Integer.parseInt(probe.get("height"));
            try {
                // The option is not used. Time 1500000 us is passed as "1.500000", and a negative
                // time becomes 0, the first picture. Output is scaled to the probed size as bgra.
                byte[] picture = Muxer.ffmpeg("-ss", String.format(Locale.ROOT, "%.6f", Math.max(0, timeUs) / 1e6), "-i", path,
                        "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "bgra", "-s", width + "x" + height, "-");
                int[] colors = new int[width * height];
                // For 32x18 the output must be 32*18*4 = 2304 bytes; an empty or short output, as
                // when no frame is decoded, gives null.
                if (picture.length != colors.length * 4) return null;
                ByteBuffer.wrap(picture).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(colors);
                return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
            } catch (IOException e) {
                // Also reached when ffmpeg exits non-zero.
                return null;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }

        /** The video's width and height and the file's duration in seconds, as ffprobe reads them (none it can't). */
        private Map<String, String> probe() {
            // The cache keeps even an empty map, so an unreadable file is not probed again until
            // the next setDataSource.
            if (probe != null) return probe;
            probe = new ConcurrentHashMap<>();
            try {
                // Prints the first video stream's size and the file's duration as bare key=value
                // lines, such as "width=32".
                Process process = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                        "stream=width,height:format=duration", "-of", "default=noprint_wrappers=1", path)
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                for (String line : new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    // Splits at the first '=' only, and an "N/A" value leaves its key absent
                    // rather than unparsable.
                    String[] pair = line.trim().split("=", 2);
                    if (pair.length == 2 && !pair[1].equals("N/A")) probe.put(pair[0], pair[1]);
                }
                // The exit code is not checked; a failed probe just yields fewer keys.
                process.waitFor();
            } catch (IOException e) {
                // no ffprobe: nothing is known of the file
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return probe;
        }
    }

    /** A surface view's copy: the picture last drawn on its surface, else no data. */
    @Implements(PixelCopy.class)
    public static class Copy extends ShadowPixelCopy {
        @Implementation
        protected static void request(SurfaceView source, Bitmap dest, PixelCopy.OnPixelCopyFinishedListener listener, Handler handler) {
            // The overload without a source rectangle passes null for it.
            request(source, null, dest, listener, handler);
        }

        @Implementation
        protected static void request(SurfaceView source, Rect srcRect, Bitmap dest, PixelCopy.OnPixelCopyFinishedListener listener,
                                      Handler handler) {
            // srcRect is not used: the whole last picture is scaled, with filtering, to dest's
            // size, so a 64x36 picture fills a 32x18 dest. Without a picture, dest is left as it
            // was.
            Bitmap picture = ShadowEglRenderer.picture(source.getHolder().getSurface());
            if (picture != null) {
                int w = dest.getWidth(), h = dest.getHeight();
                int[] pixels = new int[w * h];
                Bitmap.createScaledBitmap(picture, w, h, true).getPixels(pixels, 0, w, 0, 0, w, h);
                dest.setPixels(pixels, 0, w, 0, 0, w, h);
            }
            // The result reaches the listener only once the handler's looper runs the post.
            handler.post(() -> listener.onPixelCopyFinished(picture != null ? PixelCopy.SUCCESS : PixelCopy.ERROR_SOURCE_NO_DATA));
        }
    }
}
