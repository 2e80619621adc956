/*
 * Records incoming audio payload bytes to one file per session and, on release, turns G.711
 * recordings into a WAV file. start() sets the output directory and resets session state, and
 * recordAudioPayload() queues each payload onto a single worker thread. The worker opens the file
 * lazily, under a name built from a timestamp and the first payload type, then appends to it.
 * release() runs on that same worker so earlier queued appends finish first, then closes the
 * stream and either converts PCMA or PCMU data to WAV or deletes a file that got no bytes. Every
 * file field is read and changed only while holding lock.
 */
package com.syrerix.webrtc;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class NaxAudioPayloadRecorder {
    private static final String TAG = "NaxAudioPayloadRecorder";
    private static final String FMT_DATE_TIME = "yyyyMMddHHmmss";

    /**
     * The format written into every WAV header: 8000 samples per second, one channel, 16-bit
     * samples.
     */
    private static final int AUDIO_SAMPLE_RATE = 8000;
    private static final int AUDIO_CHANNEL_COUNT = 1;
    private static final int AUDIO_BITS_PER_SAMPLE = 16;

    /**
     * Guards all session state; the worker thread and callers of start() both take it.
     */
    private final Object lock = new Object();
    /**
     * One worker runs tasks one at a time in submission order, which release() relies on to drain
     * queued appends before closing.
     */
    private final ExecutorService recorderExecutor = Executors.newSingleThreadExecutor();
    /**
     * running gates appends without taking the lock; released makes release() run only once and
     * turns start() and later appends into no-ops.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean released = new AtomicBoolean(false);

    @Nullable private String outputDirectory;
    /**
     * Timestamp base name, made on the first open and cleared by start(), so each session gets its
     * own name.
     */
    @Nullable private String outputBaseName;

    @Nullable private File rawAudioPayloadFile;
    @Nullable private File rawAudioWavFile;
    @Nullable private FileOutputStream rawAudioPayloadStream;
    /**
     * Payload type the file was first opened with, or -1 before any open; it picks the file
     * extension and whether WAV conversion runs.
     */
    private int rawAudioPayloadType = -1;
    /**
     * Counts only bytes whose write succeeded; zero at release means the file is deleted rather
     * than converted.
     */
    private long rawAudioPayloadBytesWritten;
    /**
     * Each flag limits its log message to once per session.
     */
    private boolean rawAudioPayloadPathLogged;
    private boolean rawAudioPayloadTypeMismatchLogged;

    /**
     * Starts a new session: the previous stream is closed, and the next payload opens a fresh file
     * under a new timestamp name.
     */
    public void start(String outputDir) {
        synchronized (lock) {
            if (released.get()) {
                return;
            }

            // Without an output directory recording stays stopped.
            if (TextUtils.isEmpty(outputDir)) {
                running.set(false);
                outputDirectory = null;
                Log.w(TAG, "start ignored: empty outputDir");
                return;
            }

            outputDirectory = outputDir;
            outputBaseName = null;
            rawAudioPayloadFile = null;
            rawAudioWavFile = null;

            closeRawAudioPayloadLocked();

            rawAudioPayloadPathLogged = false;
            rawAudioPayloadTypeMismatchLogged = false;
            // Reset so the new session's release sees only its own bytes and type.
            rawAudioPayloadBytesWritten = 0L;
            rawAudioPayloadType = -1;
            running.set(true);
        }
    }

    /**
     * These lock-free checks drop empty payloads and anything arriving while not running. The
     * worker checks running again under the lock, since start() or release() may run between
     * queueing and writing. The array is read when the task runs, not copied here.
     */
    public void recordAudioPayload(final int payloadType, final byte[] payload) {
        if (payload == null || payload.length == 0 || !running.get() || released.get()) {
            return;
        }
        try {
            // execute throws RejectedExecutionException once release() has shut the executor down.
            recorderExecutor.execute(() -> recordAudioPayloadInternal(payloadType, payload));
        } catch (RejectedExecutionException ignore) {
            // Release path should have shut this down, ignore this late append.
        }
    }

    /**
     * Only the first call does work. It blocks the caller until the worker has finished every
     * append queued before it and then the release task, and then shuts the executor down so later
     * appends are rejected.
     */
    public void release() {
        if (!released.compareAndSet(false, true)) {
            return;
        }

        // Release must be executed inside recorderExecutor so all append tasks are drained first.
        Future<?> releaseFuture = null;
        try {
            releaseFuture = recorderExecutor.submit(() -> {
                synchronized (lock) {
                    running.set(false);
                    releaseLocked();
                }
            });
            // An interrupt ends this wait early, but shutdown() does not cancel queued tasks, so
            // the release task still runs on the worker.
            releaseFuture.get();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            Log.w(TAG, "release interrupted: " + ex.getMessage());
        } catch (Exception ex) {
            Log.w(TAG, "release failed: " + ex.getMessage());
        } finally {
            // Null only when submit itself threw; a failure inside the task or during get() leaves
            // it set, so the release work does not run twice.
            if (releaseFuture == null) {
                // Fallback path avoids leaving resources open if executor submit is rejected.
                synchronized (lock) {
                    running.set(false);
                    releaseLocked();
                }
            }
            recorderExecutor.shutdown();
        }
    }

    /**
     * Runs on the worker. It opens the file on first use and then appends the whole payload; a
     * payload whose type differs from the file's is still appended to the same file, with one
     * warning per session.
     */
    private void recordAudioPayloadInternal(int payloadType, byte[] payload) {
        synchronized (lock) {
            if (!running.get()) {
                return;
            }
            if (!ensureRawAudioPayloadFileLocked(payloadType)) {
                return;
            }
            if (rawAudioPayloadStream == null) {
                return;
            }

            if (rawAudioPayloadType >= 0 && rawAudioPayloadType != payloadType && !rawAudioPayloadTypeMismatchLogged) {
                rawAudioPayloadTypeMismatchLogged = true;
                Log.w(TAG, "raw audio payload type changed from pt=" + rawAudioPayloadType + " to pt=" + payloadType);
            }

            try {
                rawAudioPayloadStream.write(payload);
                rawAudioPayloadBytesWritten += payload.length;
            } catch (IOException ex) {
                Log.w(TAG, "write raw audio payload failed: " + ex.getMessage());
                // Best effort: close broken stream so file handle does not keep failing.
                closeRawAudioPayloadLocked();
            }
        }
    }

    /**
     * Ends the session; the caller must hold lock. It closes the stream, converts or deletes the
     * file, then clears the file state so a second call finds nothing to do. outputDirectory and
     * outputBaseName are left as they are.
     */
    private void releaseLocked() {
        closeRawAudioPayloadLocked();

        // Example: 16000 bytes of PCMA keep the .pcma file and add a .wav with 32000 PCM bytes,
        // while 500 bytes of type 96 keep only the .pt96.bin file because conversion returns null.
        if (rawAudioPayloadBytesWritten > 0 && rawAudioPayloadFile != null) {
            Log.i(TAG, "raw audio payload saved path=" + rawAudioPayloadFile.getAbsolutePath() +
                    " bytes=" + rawAudioPayloadBytesWritten +
                    " pt=" + rawAudioPayloadType);
            File wavFile = convertRawAudioPayloadToWavLocked();
            if (wavFile != null) {
                Log.i(TAG, "raw audio wav saved path=" + wavFile.getAbsolutePath() +
                        " fileBytes=" + wavFile.length() +
                        " pt=" + rawAudioPayloadType);
            }
        } else if (rawAudioPayloadFile != null && rawAudioPayloadFile.exists()) {
            // Keep output directory free from empty placeholder files when no valid audio payload
            // arrives in this session.
            if (!rawAudioPayloadFile.delete()) {
                Log.w(TAG, "delete empty raw audio payload failed: " + rawAudioPayloadFile.getAbsolutePath());
            }
        }

        rawAudioPayloadFile = null;
        rawAudioWavFile = null;
        rawAudioPayloadBytesWritten = 0L;
        rawAudioPayloadType = -1;
    }

    /**
     * Flush and close failures are ignored; the stream is dropped either way, so the next write
     * opens it again through ensureRawAudioPayloadFileLocked.
     */
    private void closeRawAudioPayloadLocked() {
        if (rawAudioPayloadStream == null) {
            return;
        }
        try {
            rawAudioPayloadStream.flush();
        } catch (IOException ignore) {
        }
        try {
            rawAudioPayloadStream.close();
        } catch (IOException ignore) {
        }
        rawAudioPayloadStream = null;
    }

    /**
     * Returns true once a stream is open. The first open of a session builds the path from the
     * directory, base name and this payload type, deletes any file already there, and records the
     * type. Reopening after a failed write appends to the same file and keeps the original type.
     * Returns false when there is no directory or the open fails.
     */
    private boolean ensureRawAudioPayloadFileLocked(int payloadType) {
        if (rawAudioPayloadStream != null) {
            return true;
        }
        if (TextUtils.isEmpty(outputDirectory)) {
            return false;
        }

        if (TextUtils.isEmpty(outputBaseName)) {
            // Lazily generate one timestamp base name for this session.
            String timeStamp = new SimpleDateFormat(FMT_DATE_TIME, Locale.getDefault()).format(new Date(System.currentTimeMillis()));
            outputBaseName = timeStamp;
        }
        // A file already opened in this session is reopened for appending after a failed write.
        boolean reopen = rawAudioPayloadFile != null;
        File file = reopen ? rawAudioPayloadFile : buildRawAudioPayloadFile(outputDirectory, outputBaseName, payloadType);
        try {
            // Create the parent directory if needed and replace any previous file at the same path.
            File parent = file.getParentFile();
            // A failed mkdirs is only logged; the FileOutputStream constructor then throws and
            // ends in the catch below.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                Log.w(TAG, "create raw audio payload path fail");
            }
            if (!reopen && file.exists() && !file.delete()) {
                Log.w(TAG, "delete old raw audio payload file fail");
            }
            rawAudioPayloadStream = new FileOutputStream(file, reopen);
            rawAudioPayloadFile = file;
            if (!reopen) {
                rawAudioPayloadType = payloadType;
            }
            // Logs the path on the session's first open only, not on reopens.
            if (!rawAudioPayloadPathLogged) {
                rawAudioPayloadPathLogged = true;
                Log.i(TAG, "raw audio payload path=" + file.getAbsolutePath() + " pt=" + payloadType);
            }
            return true;
        } catch (IOException ex) {
            Log.w(TAG, "open raw audio payload file failed: " + ex.getMessage());
            closeRawAudioPayloadLocked();
            // Clearing the file and type makes the next payload try a first open again, with a
            // path built from that payload's own type.
            rawAudioPayloadFile = null;
            rawAudioPayloadType = -1;
            return false;
        }
    }

    /**
     * Example: base name B and payload type 8 give B.audio_payload.pcma inside outputDir.
     */
    private File buildRawAudioPayloadFile(String outputDir, String baseName, int payloadType) {
        // Store a raw copy of the RTP audio payload.
        return new File(outputDir, baseName + rawAudioPayloadSuffix(payloadType));
    }

    /**
     * Replaces everything from the first ".audio_payload." marker with the WAV suffix, so
     * B.audio_payload.pcmu becomes B.audio_payload.wav in the same directory. A name without the
     * marker, or one starting with it, keeps the whole name in front of the new suffix.
     */
    private File buildRawAudioWavFile(File payloadFile) {
        File parent = payloadFile.getParentFile();
        String payloadName = payloadFile.getName();
        String baseName = payloadName;
        int suffixIndex = payloadName.indexOf(".audio_payload.");
        if (suffixIndex > 0) {
            baseName = payloadName.substring(0, suffixIndex);
        }
        return new File(parent, baseName + ".audio_payload.wav");
    }

    private String rawAudioPayloadSuffix(int payloadType) {
        // Static payload types 8 (PCMA) and 0 (PCMU) get their own extensions.
        if (payloadType == 8) {
            return ".audio_payload.pcma";
        }
        if (payloadType == 0) {
            return ".audio_payload.pcmu";
        }
        // Any other type, such as 96, gives ".audio_payload.pt96.bin".
        return ".audio_payload.pt" + payloadType + ".bin";
    }

    @Nullable
    private File convertRawAudioPayloadToWavLocked() {
        if (rawAudioPayloadFile == null || !rawAudioPayloadFile.exists()) {
            return null;
        }
        // PCM conversion is only done for G.711 alaw/ulaw payloads.
        if (rawAudioPayloadType != 8 && rawAudioPayloadType != 0) {
            return null;
        }

        long payloadBytes = rawAudioPayloadFile.length();
        // Each G.711 byte decodes to one 16-bit sample, so the PCM size is twice the payload size:
        // 8000 payload bytes, one second at 8 kHz, give 16000 PCM bytes. The upper bound keeps the
        // size inside the header's unsigned 32-bit field.
        long wavPcmBytes = payloadBytes * 2L;
        if (wavPcmBytes <= 0 || wavPcmBytes > 0xFFFFFFFFL) {
            Log.w(TAG, "skip raw audio wav convert, invalid pcmBytes=" + wavPcmBytes);
            return null;
        }

        File wavFile = buildRawAudioWavFile(rawAudioPayloadFile);
        if (wavFile.exists() && !wavFile.delete()) {
            Log.w(TAG, "delete old raw audio wav file fail");
        }

        // Reads 4096-byte chunks and decodes each one on its own, which works because every G.711
        // byte decodes independently.
        byte[] in = new byte[4096];
        // append=false overwrites any previous output.
        try (FileInputStream fis = new FileInputStream(rawAudioPayloadFile);
             FileOutputStream fos = new FileOutputStream(wavFile, false)) {
            writeWaveHeader(fos, wavPcmBytes,
                    AUDIO_SAMPLE_RATE,
                    AUDIO_CHANNEL_COUNT,
                    AUDIO_BITS_PER_SAMPLE);

            int read;
            while ((read = fis.read(in)) >= 0) {
                if (read == 0) {
                    continue;
                }
                byte[] out;
                if (rawAudioPayloadType == 8) {
                    // Decode only the bytes actually read, not the full buffer.
                    out = NanoG711Codec.decodeAlaw(in, 0, read);
                } else {
                    out = NanoG711Codec.decodeUlaw(in, 0, read);
                }
                if (out.length == 0) {
                    continue;
                }
                fos.write(out);
            }
            fos.flush();
            rawAudioWavFile = wavFile;
            return wavFile;
        } catch (IOException ex) {
            Log.w(TAG, "convert raw audio wav failed: " + ex.getMessage());
            // A partly written WAV is deleted, so only finished conversions remain.
            if (wavFile.exists() && !wavFile.delete()) {
                // Keep the original error visible and only note delete failure.
                Log.w(TAG, "delete broken raw audio wav failed: " + wavFile.getAbsolutePath());
            }
            return null;
        }
    }

    /**
     * Writes the 44-byte RIFF/WAVE header for uncompressed PCM, with a fmt chunk size of 16 and
     * format tag 1. With the fixed format, byteRate = 8000 * 1 * 16 / 8 = 16000 and blockAlign =
     * 2. The RIFF size is pcmDataSize + 36, the count of bytes after the first 8.
     */
    private void writeWaveHeader(FileOutputStream fos,
                                 long pcmDataSize,
                                 int sampleRate,
                                 int channelCount,
                                 int bitsPerSample) throws IOException {
        long byteRate = (long) sampleRate * channelCount * bitsPerSample / 8;
        int blockAlign = channelCount * bitsPerSample / 8;
        long totalDataLen = pcmDataSize + 36;
        byte[] header = new byte[44];

        header[0] = 'R';
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        writeLittleEndianInt(header, 4, totalDataLen);
        header[8] = 'W';
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f';
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        writeLittleEndianInt(header, 16, 16);
        writeLittleEndianShort(header, 20, 1);
        writeLittleEndianShort(header, 22, channelCount);
        writeLittleEndianInt(header, 24, sampleRate);
        writeLittleEndianInt(header, 28, byteRate);
        writeLittleEndianShort(header, 32, blockAlign);
        writeLittleEndianShort(header, 34, bitsPerSample);
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        writeLittleEndianInt(header, 40, pcmDataSize);

        fos.write(header);
    }

    /**
     * Stores the low 32 bits least significant byte first; for example, 16000 (0x3E80) becomes 80
     * 3E 00 00.
     */
    private void writeLittleEndianInt(byte[] buffer, int offset, long value) {
        buffer[offset] = (byte) (value & 0xff);
        buffer[offset + 1] = (byte) ((value >> 8) & 0xff);
        buffer[offset + 2] = (byte) ((value >> 16) & 0xff);
        buffer[offset + 3] = (byte) ((value >> 24) & 0xff);
    }

    /**
     * Stores the low 16 bits least significant byte first.
     */
    private void writeLittleEndianShort(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value & 0xff);
        buffer[offset + 1] = (byte) ((value >> 8) & 0xff);
    }
}
