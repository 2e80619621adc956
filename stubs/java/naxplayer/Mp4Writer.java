/*
 * Part of the stand-in for the native library libnaxplayer (see ShadowNaxPlayer): a plain MP4
 * writer, MJPEG video ('jpeg' samples) and 16-bit little-endian PCM audio ('sowt').
 */
package naxplayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Mp4Writer {
    private static final int MDAT_START = 24;

    private final RandomAccessFile file;
    private final int width;
    private final int height;
    private final int fps;
    private final int sampleRate;
    private final int channels;
    private final List<Long> videoOffsets = new ArrayList<>();
    private final List<Integer> videoSizes = new ArrayList<>();
    private final List<Long> audioOffsets = new ArrayList<>();
    private final List<Integer> audioFrames = new ArrayList<>();
    private long audioFrameCount;

    /** sampleRate 0: no audio track */
    Mp4Writer(String path, int width, int height, double fps, int sampleRate, int channels) throws IOException {
        file = new RandomAccessFile(path, "rw");
        file.setLength(0);
        this.width = width;
        this.height = height;
        this.fps = Math.max(1, (int) Math.round(fps));
        this.sampleRate = sampleRate;
        this.channels = Math.max(1, channels);
        file.write(box("ftyp", str("isom"), ints(0x200), str("isom"), str("mp41")));
        file.write(ints(0));
        file.write(str("mdat"));
    }

    synchronized void writeVideo(byte[] jpeg) throws IOException {
        videoOffsets.add(file.getFilePointer());
        videoSizes.add(jpeg.length);
        file.write(jpeg);
    }

    synchronized void writeAudio(byte[] pcm) throws IOException {
        int frames = pcm.length / (2 * channels);
        if (sampleRate <= 0 || frames == 0) {
            return;
        }
        audioOffsets.add(file.getFilePointer());
        audioFrames.add(frames);
        audioFrameCount += frames;
        file.write(pcm, 0, frames * 2 * channels);
    }

    synchronized void close() throws IOException {
        long end = file.getFilePointer();
        file.seek(MDAT_START);
        file.write(ints((int) (end - MDAT_START)));
        file.seek(end);
        long videoMs = videoSizes.size() * 1000L / fps;
        long audioMs = sampleRate > 0 ? audioFrameCount * 1000L / sampleRate : 0;
        ByteArrayOutputStream moov = new ByteArrayOutputStream();
        moov.write(full("mvhd", 0, ints(0, 0, 1000, (int) Math.max(videoMs, audioMs), 0x10000),
                new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0}, matrix(), new byte[24], ints(3)));
        moov.write(videoTrack(videoMs));
        if (sampleRate > 0 && audioFrameCount > 0) {
            moov.write(audioTrack(audioMs));
        }
        file.write(box("moov", moov.toByteArray()));
        file.close();
    }

    private byte[] videoTrack(long durationMs) throws IOException {
        byte[] entry = box("jpeg", new byte[6], shorts(1, 0, 0), new byte[12], shorts(width, height),
                ints(0x480000, 0x480000, 0), shorts(1), new byte[32], shorts(0x18, -1));
        byte[] stbl = box("stbl", full("stsd", 0, ints(1), entry),
                full("stts", 0, ints(1, videoSizes.size(), 1000)),
                full("stsc", 0, ints(1, 1, 1, 1)),
                full("stsz", 0, ints(0, videoSizes.size()), intList(videoSizes)),
                full("stco", 0, ints(videoOffsets.size()), offsets(videoOffsets)));
        return track(1, durationMs, 0, width, height, fps * 1000, videoSizes.size() * 1000L, "vide",
                full("vmhd", 1, new byte[8]), stbl);
    }

    private byte[] audioTrack(long durationMs) throws IOException {
        byte[] entry = box("sowt", new byte[6], shorts(1), new byte[8], shorts(channels, 16, 0, 0),
                ints(Math.min(sampleRate, 0xFFFF) << 16));
        ByteArrayOutputStream stsc = new ByteArrayOutputStream();
        for (int i = 0; i < audioFrames.size(); i++) {
            stsc.write(ints(i + 1, audioFrames.get(i), 1));
        }
        byte[] stbl = box("stbl", full("stsd", 0, ints(1), entry),
                full("stts", 0, ints(1, (int) audioFrameCount, 1)),
                full("stsc", 0, ints(audioFrames.size()), stsc.toByteArray()),
                full("stsz", 0, ints(2 * channels, (int) audioFrameCount)),
                full("stco", 0, ints(audioOffsets.size()), offsets(audioOffsets)));
        return track(2, durationMs, 0x100, 0, 0, sampleRate, audioFrameCount, "soun",
                full("smhd", 0, new byte[4]), stbl);
    }

    private static byte[] track(int id, long durationMs, int volume, int width, int height, int timescale,
                                long mediaDuration, String handler, byte[] mediaHeader, byte[] stbl) throws IOException {
        byte[] tkhd = full("tkhd", 3, ints(0, 0, id, 0, (int) durationMs), new byte[8], shorts(0, 0, volume, 0),
                matrix(), ints(width << 16, height << 16));
        byte[] mdhd = full("mdhd", 0, ints(0, 0, timescale, (int) mediaDuration), shorts(0x55c4, 0));
        byte[] hdlr = full("hdlr", 0, ints(0), str(handler), new byte[13]);
        byte[] dinf = box("dinf", full("dref", 0, ints(1), full("url ", 1)));
        return box("trak", tkhd, box("mdia", mdhd, hdlr, box("minf", mediaHeader, dinf, stbl)));
    }

    private static byte[] matrix() {
        return ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
    }

    private static byte[] offsets(List<Long> offsets) {
        ByteBuffer b = ByteBuffer.allocate(offsets.size() * 4);
        for (long offset : offsets) b.putInt((int) offset);
        return b.array();
    }

    private static byte[] intList(List<Integer> values) {
        ByteBuffer b = ByteBuffer.allocate(values.size() * 4);
        for (int value : values) b.putInt(value);
        return b.array();
    }

    private static byte[] full(String type, int versionAndFlags, byte[]... parts) throws IOException {
        byte[][] all = new byte[parts.length + 1][];
        all[0] = ints(versionAndFlags);
        System.arraycopy(parts, 0, all, 1, parts.length);
        return box(type, all);
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = 8;
        for (byte[] part : parts) size += part.length;
        out.write(ints(size));
        out.write(str(type));
        for (byte[] part : parts) out.write(part);
        return out.toByteArray();
    }

    private static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4);
        for (int v : values) b.putInt(v);
        return b.array();
    }

    private static byte[] shorts(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 2);
        for (int v : values) b.putShort((short) v);
        return b.array();
    }

    private static byte[] str(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
