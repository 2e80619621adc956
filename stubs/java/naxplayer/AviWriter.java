/*
 * Part of the stand-in for the native library libnaxplayer (see ShadowSyrerixJni): a plain AVI
 * writer, MJPEG video ('00dc') and PCM audio ('01wb'), headers written when it is closed. The
 * camera stand-in writes its SD-card recordings with it too.
 */
package naxplayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class AviWriter {
    /** RIFF + hdrl with avih and two strl, written again with the real values on close */
    private static final int HEADER_SIZE = 12 + 12 + 64 + (12 + 64 + 48) + (12 + 64 + 24) + 12;

    private final String path;
    private RandomAccessFile file;
    private final ByteArrayOutputStream index = new ByteArrayOutputStream();
    private int videoFrames;
    private long audioBytes;

    public AviWriter(String path) {
        this.path = path;
    }

    public void add(String id, byte[] data) {
        try {
            if (file == null) {
                file = new RandomAccessFile(path, "rw");
                file.setLength(0);
                file.seek(HEADER_SIZE);
            }
            long offset = file.getFilePointer() - (HEADER_SIZE - 4);
            file.write(le(id, data.length));
            file.write(data);
            if ((data.length & 1) != 0) file.write(0);
            index.write(le(id, 0x10, (int) offset, data.length));
            if (id.endsWith("dc")) videoFrames++;
            else audioBytes += data.length;
        } catch (IOException e) {
            file = null;
        }
    }

    public void close(int width, int height, int fps, int channels, int sampleRate, int bits) throws IOException {
        if (file == null) return;
        long moviEnd = file.getFilePointer();
        file.write(le("idx1", index.size()));
        file.write(index.toByteArray());
        long end = file.getFilePointer();
        int blockAlign = Math.max(1, channels * bits / 8);
        ByteBuffer h = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        h.put(le("RIFF", (int) (end - 8))).put(ascii("AVI ")).put(le("LIST", 4 + 64 + 116 + 92)).put(ascii("hdrl"));
        h.put(le("avih", 56, 1_000_000 / Math.max(1, fps), 0, 0, 0x10, videoFrames, 0, 2, 0, width, height, 0, 0, 0, 0));
        h.put(le("LIST", 116)).put(ascii("strl"));
        h.put(le("strh", 56)).put(ascii("vidsMJPG")).put(le("", 0, 0, 0, 1, fps, 0, videoFrames, 0, -1, 0, 0, 0));
        h.put(le("strf", 40, 40, width, height, 1 | 24 << 16)).put(ascii("MJPG")).put(le("", width * height * 3, 0, 0, 0, 0));
        h.put(le("LIST", 92)).put(ascii("strl"));
        h.put(le("strh", 56)).put(ascii("auds")).put(le("", 0, 0, 0, 0, blockAlign, sampleRate * blockAlign,
                0, (int) (audioBytes / blockAlign), 0, -1, blockAlign, 0, 0));
        h.put(le("strf", 16, 1 | channels << 16, sampleRate, sampleRate * blockAlign, blockAlign | bits << 16));
        h.put(le("LIST", (int) (moviEnd - (HEADER_SIZE - 4)))).put(ascii("movi"));
        file.seek(0);
        file.write(h.array());
        file.close();
        file = null;
    }

    /** A four-character code (or none) followed by little-endian ints. */
    private static byte[] le(String fourCc, int... values) {
        ByteBuffer b = ByteBuffer.allocate(fourCc.length() + values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.put(ascii(fourCc));
        for (int v : values) b.putInt(v);
        return b.array();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
