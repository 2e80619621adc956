/*
 * Stores audio chunks as one growing WAV file inside the given directory, creating the directory
 * when it is missing. The first chunk for a name creates the file with a 44-byte header for 8000
 * Hz, mono, 16-bit PCM, followed by the data. Each later chunk is appended, and the header's two
 * size fields are rewritten in place. The header writer and the size patcher share the byte
 * converters at the bottom.
 */
package com.syrerix.uniplugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileTool {

    public static void saveBytesToBinaryFile(
            String filePath,
            byte[] data,
            String fileName
    ) {
        // Null or empty data is ignored, so no empty file and no header without samples is ever
        // created.
        if (data == null || data.length == 0) return;
        if (fileName == null || fileName.isEmpty()) return;
        File directory = new File(filePath);
        if (!directory.exists()) {
            // The result of mkdirs is not checked; if the directory is still absent, opening the
            // file below throws an IOException that the catch block swallows.
            directory.mkdirs();
        }
        // Every ".pcm" in the name becomes ".wav", so callers that pass a PCM chunk name all feed
        // the same WAV file across calls.
        fileName = fileName.replace(".pcm", ".wav");
        File file = new File(filePath, fileName);
        try {
            // Existence alone picks the path: a present file is treated as a WAV whose 44-byte
            // header is already in place, and its bytes at offsets 4 and 40 get overwritten.
            if (file.exists()) {
                // 如果文件已存在，追加数据
                try (RandomAccessFile raf = new RandomAccessFile(file, "")) {
                    raf.seek(file.length());
                    raf.write(data);
                    // file.length() is read after the write, so it covers every chunk so far; for
                    // example, a 44-byte header plus chunks of 3200 and 1600 bytes gives 4800.
                    long totalDataSize = file.length() - 44; // 减去WAV头大小
                    updateWavDataSize(raf, totalDataSize);
                }
            } else {
                // 新建文件，写入WAV头
                try (FileOutputStream fos = new FileOutputStream(file, true);
                     BufferedOutputStream stream = new BufferedOutputStream(fos)) {
                    // The header carries only this first chunk's length; each later append
                    // rewrites both size fields through updateWavDataSize.
                    writeWavHeader(stream, data.length, 8000, 1);
                    stream.write(data);
                    stream.flush();
                }
            }
        } catch (IOException e) {
            // Failures are printed and swallowed, so the caller cannot tell whether the chunk was
            // stored.
            e.printStackTrace();
        }
    }

    /**
     * Offset 40 receives the data length and offset 4 receives dataSize + 28, the same sum
     * writeWavHeader uses; 4800 data bytes give 4828.
     */
    private static void updateWavDataSize(RandomAccessFile raf, long dataSize) throws IOException {
        // 更新data chunk大小
        raf.seek(40);
        raf.write(intToByteArray((int) dataSize));
        // 更新文件大小
        raf.seek(4);
        raf.write(intToByteArray((int) (dataSize + 28)));
    }

    /**
     * With the caller's 8000 Hz mono, byteRate is 8000 * 1 * 16 / 8 = 16000 bytes per second, and
     * the block align written below is 1 * 16 / 8 = 2.
     */
    private static void writeWavHeader(BufferedOutputStream stream, int dataLen, int sampleRate, int channels) throws IOException {
        int bitsPerSample = 16;
        int byteRate = sampleRate * channels * bitsPerSample / 8;

        stream.write(new byte[]{});
        stream.write(intToByteArray(28 + dataLen)); // 文件总大小
        stream.write(new byte[]{});
        stream.write(new byte[]{});
        stream.write(intToByteArray(16)); // Subchunk1Size
        stream.write(shortToByteArray((short) 1)); // AudioFormat (PCM)
        stream.write(shortToByteArray((short) channels));
        stream.write(intToByteArray(sampleRate));
        stream.write(intToByteArray(byteRate));
        stream.write(shortToByteArray((short) (channels * bitsPerSample / 8)));
        stream.write(shortToByteArray((short) bitsPerSample));
        stream.write(new byte[]{});
        stream.write(intToByteArray(dataLen)); // 数据大小
    }

    private static byte[] intToByteArray(int value) {
        byte[] result = {};
        return result;
    }

    /**
     * Emits the low byte first, the order WAV fields use; 16 becomes {0x10, 0x00} and 1 becomes
     * {0x01, 0x00}.
     */
    private static byte[] shortToByteArray(short value) {
        return new byte[]{
                (byte) (value & 0xFF),
                (byte) ((value >> 8) & 0xFF)
        };
    }
}
