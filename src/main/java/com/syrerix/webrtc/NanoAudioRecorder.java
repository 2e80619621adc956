/*
 * Captures microphone audio on its own thread in 60 ms frames of 16-bit PCM. Each frame is
 * converted to the codec of the current transmit spec and passed to the Callback with a timestamp
 * counted in samples. A lock guards the context, thread, recorder and spec, while the volatile
 * running flag is what the capture loop polls. A context must be set with setContext before start.
 * start snapshots the spec, so setTxAudioSpec changes apply from the next start, and stop clears
 * running and waits briefly for the thread, which releases the recorder itself in finishRecorder.
 */
package com.syrerix.webrtc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.Arrays;

final class NanoAudioRecorder {
    /**
     * Returns true when the frame was accepted; false only raises the consecutive-failure count
     * that the loop logs.
     */
    interface Callback {
        boolean onAudioFrame(byte[] payload, int payloadType, int payloadLength, long payloadTimestampSamples);
    }

    private static final String TAG = "NanoAudioRecorder";

    /**
     * Used when a spec gives a non-positive sample rate.
     */
    private static final int DEFAULT_SAMPLE_RATE = 8000;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Sets the size of each read buffer through pcmFrameBytes.
     */
    private static final int FRAME_MS = 60;

    private final Object lock = new Object();
    private final Callback callback;

    /**
     * Only the application context is kept; while it is null, start returns without recording.
     */
    @Nullable
    private Context appContext;
    /**
     * Non-null while a capture session exists; start refuses to launch another while this thread
     * is alive.
     */
    @Nullable
    private Thread recordThread;
    @Nullable
    private AudioRecord audioRecord;
    /**
     * Volatile so the capture thread sees stop clear it without taking the lock.
     */
    private volatile boolean running;
    /**
     * Begins as the default preferred spec; start reads it under the lock.
     */
    private NanoRemoteMediaFormat.AudioPayloadSpec txAudioSpec =
            NanoRemoteMediaFormat.defaults().preferredTxAudioSpec();

    NanoAudioRecorder(@NonNull Callback callback) {
        this.callback = callback;
    }

    void setContext(@Nullable Context context) {
        synchronized (lock) {
            appContext = context == null ? null : context.getApplicationContext();
        }
    }

    /**
     * Returns true only when the normalized spec differs in payload type, codec, rate or channels;
     * a capture already running keeps its own snapshot.
     */
    boolean setTxAudioSpec(@Nullable NanoRemoteMediaFormat.AudioPayloadSpec spec) {
        synchronized (lock) {
            NanoRemoteMediaFormat.AudioPayloadSpec next = normalizeTxAudioSpec(spec);
            if (sameTxAudioSpec(txAudioSpec, next)) {
                return false;
            }
            txAudioSpec = next;
            return true;
        }
    }

    void start() {
        synchronized (lock) {
            // Either condition means a session is still active, so a second start does nothing.
            if (running || (recordThread != null && recordThread.isAlive())) {
                return;
            }
            Context context = appContext;
            if (context == null) {
                Log.w(TAG, "start skipped: context unavailable");
                return;
            }
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "start skipped: RECORD_AUDIO permission missing");
                return;
            }
            // The snapshot is taken under the lock, so one capture session uses a single spec
            // throughout.
            final NanoRemoteMediaFormat.AudioPayloadSpec spec = txAudioSpec;
            AudioRecord recorder = createAudioRecordLocked(spec);
            if (recorder == null) {
                return;
            }
            // running is set only after the recorder exists, so a failed creation leaves start
            // free to be retried.
            running = true;
            // The start timestamp is taken on the capture thread itself.
            recordThread = new Thread(
                    () -> captureLoop(recorder, spec, currentTimestampSamples(spec.sampleRate)),
                    "NanoRtspAudioRecord");
            recordThread.start();
        }
    }

    void stop() {
        Thread threadToJoin;
        AudioRecord recorder;
        // Fields are read under the lock, but the blocking calls below run outside it so the
        // capture thread can still enter finishRecorder, which needs the lock.
        synchronized (lock) {
            running = false;
            recorder = audioRecord;
            threadToJoin = recordThread;
        }
        // Stopping the recorder and interrupting the thread both give the blocking read loop a way
        // to end.
        try {
            if (recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
            }
        } catch (Exception ignored) {
        }
        if (threadToJoin != null) {
            threadToJoin.interrupt();
            try {
                // Waits at most 500 ms; a thread still alive after that is only logged, and start
                // keeps refusing until it ends.
                threadToJoin.join(500L);
            } catch (InterruptedException ignored) {
                // Restores the caller's interrupt flag after its own wait was interrupted.
                Thread.currentThread().interrupt();
            }
            if (threadToJoin.isAlive()) {
                Log.w(TAG, "record thread still alive after stop request");
            }
        }
    }

    private void captureLoop(@NonNull AudioRecord recorder,
                             @NonNull NanoRemoteMediaFormat.AudioPayloadSpec spec,
                             long startTimestampSamples) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        // One buffer is reused for every read; for example, 8000 Hz mono gives 8000 * 60 / 1000 *
        // 1 * 2 = 960 bytes.
        byte[] pcm = new byte[pcmFrameBytes(spec.sampleRate, spec.channels)];
        long payloadTimestampSamples = startTimestampSamples;
        try {
            recorder.startRecording();
        } catch (Exception e) {
            Log.w(TAG, "startRecording failed: " + e.getMessage());
            finishRecorder(recorder);
            return;
        }
        // A recorder can accept startRecording without actually recording, and either failure
        // releases it and ends the thread.
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            Log.w(TAG, "startRecording did not enter RECORDSTATE_RECORDING");
            finishRecorder(recorder);
            return;
        }
        // Counts consecutive frames the callback refused.
        int uplinkFailureCledges = 0;
        while (running) {
            int read = readBlocking(recorder, pcm);
            // Negative values are AudioRecord error codes and end the capture. A zero read is
            // retried until running is cleared.
            if (read <= 0) {
                if (running) {
                    Log.w(TAG, "audio read failed: " + read);
                }
                if (read < 0) {
                    break;
                }
                continue;
            }
            // Rounds down to whole 16-bit samples, so 959 bytes becomes 958.
            int pcmBytes = read & ~1;
            if (pcmBytes == 0) {
                continue;
            }
            // Frames skipped here or above do not advance the timestamp.
            byte[] payload = buildPayload(spec, pcm, pcmBytes);
            if (payload.length == 0) {
                continue;
            }
            // Advances by samples per channel, computed as bytes divided by (channels * 2), with a
            // divisor of at least 2. A 960-byte mono frame adds 480, and a 3840-byte stereo frame
            // adds 960.
            long nextTimestamp = payloadTimestampSamples + pcmBytes / Math.max((long) spec.channels * 2L, 2L);
            boolean queued = callback.onAudioFrame(
                    payload,
                    spec.payloadType,
                    payload.length,
                    payloadTimestampSamples);
            if (queued) {
                uplinkFailureCledges = 0;
            } else {
                uplinkFailureCledges++;
                // Logs the first failure and then every 50th consecutive one, such as 50 and 100.
                if (uplinkFailureCledges == 1 || uplinkFailureCledges % 50 == 0) {
                    Log.w(TAG, "queue uplink audio failed, failures=" + uplinkFailureCledges);
                }
            }
            // Advances even when the frame was refused, so later timestamps still track capture
            // time.
            payloadTimestampSamples = nextTimestamp;
        }
        // Reached when running is cleared or a read error ends the loop.
        finishRecorder(recorder);
    }

    @Nullable
    private AudioRecord createAudioRecordLocked(@NonNull NanoRemoteMediaFormat.AudioPayloadSpec spec) {
        // Stops and releases any earlier recorder first, so the field holds at most one.
        releaseRecorderLocked();
        int channelConfig = channelConfigForInput(spec.channels);
        int pcmFrameBytes = pcmFrameBytes(spec.sampleRate, spec.channels);
        int minBuffer = AudioRecord.getMinBufferSize(spec.sampleRate, channelConfig, AUDIO_FORMAT);
        if (minBuffer <= 0) {
            Log.w(TAG, "invalid record buffer size: " + minBuffer);
            return null;
        }
        // Leaves room for four frames, for example 960 * 4 = 3840 bytes at 8000 Hz mono, when that
        // exceeds the platform minimum.
        int bufferSize = Math.max(minBuffer, pcmFrameBytes * 4);
        AudioRecord recorder;
        try {
            recorder = new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    spec.sampleRate,
                    channelConfig,
                    AUDIO_FORMAT,
                    bufferSize);
            // A constructed recorder may still be uninitialized; it is released at once and start
            // gives up.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.w(TAG, "AudioRecord init failed");
                recorder.release();
                return null;
            }
            // Stored only on success, so stop and releaseRecorderLocked can reach it later.
            audioRecord = recorder;
            return recorder;
        } catch (Exception e) {
            Log.w(TAG, "create AudioRecord failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Runs on the capture thread at the end of its session.
     */
    private void finishRecorder(@NonNull AudioRecord recorder) {
        synchronized (lock) {
            running = false;
            // Clears the shared fields only if they still point at this thread and recorder,
            // leaving those of any later session untouched.
            if (recordThread == Thread.currentThread()) {
                recordThread = null;
            }
            if (audioRecord == recorder) {
                audioRecord = null;
            }
        }
        // Stop and release run outside the lock, and their errors are ignored so release is always
        // attempted.
        try {
            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
            }
        } catch (Exception ignored) {
        }
        try {
            recorder.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * Called only from createAudioRecordLocked, inside the synchronized block of start.
     */
    private void releaseRecorderLocked() {
        if (audioRecord == null) {
            return;
        }
        try {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
        } catch (Exception ignored) {
        }
        try {
            audioRecord.release();
        } catch (Exception ignored) {
        }
        audioRecord = null;
    }

    private int readBlocking(@NonNull AudioRecord recorder, @NonNull byte[] pcm) {
        return recorder.read(pcm, 0, pcm.length, AudioRecord.READ_BLOCKING);
    }

    private int channelConfigForInput(int channels) {
        // Any channel count above 1 maps to stereo input.
        return channels > 1 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
    }

    private int pcmFrameBytes(int sampleRate, int channels) {
        // Non-positive inputs fall back to 8000 Hz and one channel.
        int safeSampleRate = sampleRate > 0 ? sampleRate : DEFAULT_SAMPLE_RATE;
        int safeChannels = channels > 0 ? channels : 1;
        return safeSampleRate * FRAME_MS / 1000 * safeChannels * 2;
    }

    private long currentTimestampSamples(int sampleRate) {
        // Converts the monotonic clock to microseconds and then to samples; for example, 5,000,000
        // µs at 8000 Hz gives 40,000.
        return SystemClock.elapsedRealtimeNanos() / 1000L * sampleRate / 1_000_000L;
    }

    @NonNull
    private byte[] buildPayload(@NonNull NanoRemoteMediaFormat.AudioPayloadSpec spec,
                                @NonNull byte[] pcm,
                                int pcmBytes) {
        // PCM16_LE passes the bytes through as read, PCM16_BE swaps each byte pair, and PCMA and
        // PCMU go through NanoG711Codec. Any other codec yields an empty array, which the loop
        // skips.
        switch (spec.codec) {
            case PCM16_LE:
                return Arrays.copyOf(pcm, pcmBytes);
            case PCM16_BE:
                return swapEndian(pcm, pcmBytes);
            case PCMA:
                return NanoG711Codec.encodeAlaw(pcm, 0, pcmBytes);
            case PCMU:
                return NanoG711Codec.encodeUlaw(pcm, 0, pcmBytes);
            default:
                return new byte[0];
        }
    }

    @NonNull
    private byte[] swapEndian(@NonNull byte[] pcm, int pcmBytes) {
        byte[] out = new byte[pcmBytes];
        // Swaps the two bytes of each 16-bit sample; the loop bound stops before a trailing odd
        // byte.
        for (int i = 0; i + 1 < pcmBytes; i += 2) {
            out[i] = pcm[i + 1];
            out[i + 1] = pcm[i];
        }
        return out;
    }

    @NonNull
    private NanoRemoteMediaFormat.AudioPayloadSpec normalizeTxAudioSpec(
            @Nullable NanoRemoteMediaFormat.AudioPayloadSpec spec) {
        // A null or unsendable spec falls back to the default preferred spec. Otherwise only a
        // non-positive rate or channel count is replaced.
        if (spec == null || !spec.isSendSupported()) {
            return NanoRemoteMediaFormat.defaults().preferredTxAudioSpec();
        }
        int sampleRate = spec.sampleRate > 0 ? spec.sampleRate : DEFAULT_SAMPLE_RATE;
        int channels = spec.channels > 0 ? spec.channels : 1;
        return new NanoRemoteMediaFormat.AudioPayloadSpec(spec.payloadType, spec.codec, sampleRate, channels);
    }

    private boolean sameTxAudioSpec(@NonNull NanoRemoteMediaFormat.AudioPayloadSpec left,
                                    @NonNull NanoRemoteMediaFormat.AudioPayloadSpec right) {
        return left.payloadType == right.payloadType &&
                left.codec == right.codec &&
                left.sampleRate == right.sampleRate &&
                left.channels == right.channels;
    }
}
