/*
 * Part of the stand-in for the native library libnaxplayer (see ShadowNaxPlayer): the work that
 * both of its Java faces share, done plainly: JPEG to RGBA, the named FIFO, the pitch changer, and
 * AVI to MP4.
 */
package naxplayer;

import android.graphics.Bitmap;

import com.syrerix.audio.G711Codec;
import com.syrerix.common.sdk.RtspVideoView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class NativeMedia {
    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, PitchShifter> pitchShifters = new ConcurrentHashMap<>();
    private static RandomAccessFile fifoHolder;

    private NativeMedia() {
    }

    static long newHandle() {
        return handles.incrementAndGet();
    }

    static long newPitchShifter(int sampleRate, int channels, double semitones) {
        long handle = newHandle();
        pitchShifters.put(handle, new PitchShifter(sampleRate, channels, semitones));
        return handle;
    }

    static void deletePitchShifter(long handle) {
        pitchShifters.remove(handle);
    }

    static void pushPitchShifter(long handle, byte[] pcm) {
        PitchShifter shifter = pitchShifters.get(handle);
        if (shifter != null && pcm != null) shifter.push(pcm);
    }

    static byte[] pullPitchShifter(long handle) {
        PitchShifter shifter = pitchShifters.get(handle);
        return shifter == null ? null : shifter.pull();
    }

    /** The frame's pixels as RGBA bytes, the layout the GL renderer uploads. */
    static byte[] rgba(Bitmap bitmap) {
        int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        ByteBuffer pixels = ByteBuffer.allocate(argb.length * 4);
        for (int pixel : argb) {
            pixels.putInt(pixel << 8 | pixel >>> 24);
        }
        return pixels.array();
    }

    /**
     * Makes the named pipe and keeps one read-write end open until closeFifo, so that the app's
     * reader and writer streams open without waiting for each other.
     */
    static synchronized boolean openFifo(String path) {
        closeFifo();
        try {
            Process mkfifo = new ProcessBuilder("mkfifo", path).redirectErrorStream(true).start();
            if (mkfifo.waitFor() != 0) {
                return false;
            }
            fifoHolder = new RandomAccessFile(path, "rw");
            return true;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    static synchronized void closeFifo() {
        if (fifoHolder != null) {
            try {
                fifoHolder.close();
            } catch (IOException ignored) {
            }
            fifoHolder = null;
        }
    }

    /** AVI (MJPEG with PCM or A-law) to MP4; 0 on success, -1 when the input can't be read. */
    static int transcode(String input, String output) {
        try (FileInputStream in = new FileInputStream(input)) {
            RtspVideoView.AviReader avi = new RtspVideoView.AviReader(in);
            double fps = avi.microSecPerFrame > 0 ? 1_000_000.0 / avi.microSecPerFrame : 15;
            Mp4Writer mp4 = new Mp4Writer(output, avi.width, avi.height, fps, avi.audioSampleRate, avi.audioChannels);
            RtspVideoView.AviReader.Chunk chunk;
            while ((chunk = avi.next()) != null) {
                if (chunk.isVideo()) {
                    mp4.writeVideo(chunk.data);
                } else if (chunk.isAudio()) {
                    mp4.writeAudio(avi.audioFormat == RtspVideoView.AviReader.WAVE_FORMAT_ALAW
                            ? G711Codec.G711aDecoder(chunk.data, 0, chunk.data.length) : chunk.data);
                }
            }
            mp4.close();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Pitch changer: each 20 ms grain of 16-bit PCM is read back at the pitch ratio, so the voice
     * moves by the given semitones and the length stays the same.
     */
    private static final class PitchShifter {
        private final double ratio;
        private final int grain;
        private final int channels;
        private final ByteArrayOutputStream output = new ByteArrayOutputStream();

        PitchShifter(int sampleRate, int channels, double semitones) {
            this.ratio = Math.pow(2, semitones / 12.0);
            this.channels = Math.max(1, channels);
            this.grain = Math.max(1, sampleRate / 50);
        }

        void push(byte[] pcm) {
            short[] in = new short[pcm.length / 2];
            ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(in);
            short[] out = new short[in.length];
            int frames = in.length / channels;
            for (int start = 0; start < frames; start += grain) {
                int end = Math.min(frames, start + grain);
                for (int i = start; i < end; i++) {
                    int src = start + (int) (((i - start) * ratio) % (end - start));
                    for (int c = 0; c < channels; c++) {
                        out[i * channels + c] = in[src * channels + c];
                    }
                }
            }
            ByteBuffer b = ByteBuffer.allocate(out.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            b.asShortBuffer().put(out);
            synchronized (output) {
                output.write(b.array(), 0, out.length * 2);
            }
        }

        /** Everything pushed since the last pull, or null when nothing is waiting. */
        byte[] pull() {
            synchronized (output) {
                byte[] data = output.toByteArray();
                output.reset();
                return data.length == 0 ? null : data;
            }
        }
    }
}
