/*
 * Decodes incoming RTP audio payloads to 16-bit little-endian PCM and plays them through one
 * streaming AudioTrack fed by a background playout thread. onRtpPayload is the producer: it
 * resolves the payload type to a codec spec, decodes, hands the PCM to an optional callback, then
 * appends a copy to a byte-capped queue. playoutLoop is the consumer: it waits until enough audio
 * is queued, then writes packets to the track one at a time. Both sides share the queue, its byte
 * count and the track state under one lock. A sample rate or channel change recreates the track
 * and the thread.
 */
package com.syrerix.webrtc;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

final class NanoAudioRenderer {

    interface Callback {

        void onPcmData(@NonNull byte[] pcm, int sampleRate, int channels);
    }

    private static final String TAG = "NanoAudioRenderer";
    private static final int DEFAULT_SAMPLE_RATE = 8000;
    private static final int DEFAULT_CHANNELS = 1;
    private static final int PCM_BYTES_PER_SAMPLE = 2;
    /**
     * Packet length assumed for sizing; at 8000 Hz mono this is 8000 * 60 / 1000 * 1 * 2 = 960
     * bytes, which matches UNKNOWN_PACKET_SIZE.
     */
    private static final int DEFAULT_FRAME_MS = 60;
    private static final int UNKNOWN_PACKET_SIZE = 960;
    /**
     * Counts are scaled by expectedPacketBytes, so they are in packets of at least 60 ms each, not
     * in raw received packets.
     */
    private static final int PREBUFFER_PACKETS = 4;
    private static final int MAX_QUEUE_PACKETS = 16;

    private final Object lock = new Object();
    /**
     * Guarded by lock; queuedPcmBytes must always equal the summed lengths of these arrays, so
     * every add, poll and clear also adjusts it.
     */
    private final Deque<byte[]> pendingPcmQueue = new ArrayDeque<>();
    /**
     * Per-payload-type codec specs from the negotiated remote format; decodeToPcm16 uses
     * defaultPayloadSpec for any type missing here.
     */
    private final Map<Integer, NanoRemoteMediaFormat.AudioPayloadSpec> payloadSpecs = new HashMap<>();
    @Nullable
    private AudioTrack audioTrack;
    @Nullable
    private Thread playoutThread;
    /**
     * Starts true so nothing is queued or played until ensureAudioTrackLocked builds a track.
     */
    private boolean released = true;
    private boolean outputEnabled;
    private int configuredSampleRate = DEFAULT_SAMPLE_RATE;
    private int configuredChannels = DEFAULT_CHANNELS;
    private int lastPacketBytes = UNKNOWN_PACKET_SIZE;
    private int queuedPcmBytes;
    /**
     * False means playout holds back until PREBUFFER_PACKETS worth of bytes are queued; an
     * underrun clears it again.
     */
    private boolean prebufferReady;
    private boolean underrunLogged;
    private long underrunCount;
    private long staleDropCount;

    NanoAudioRenderer() {
        applyRemoteFormat(NanoRemoteMediaFormat.defaults());
    }

    /**
     * A null format falls back to the defaults, and the map is fully replaced, so types absent
     * from the new format lose their old specs.
     */
    void applyRemoteFormat(@Nullable NanoRemoteMediaFormat remoteFormat) {
        synchronized (lock) {
            payloadSpecs.clear();
            NanoRemoteMediaFormat format = remoteFormat != null ? remoteFormat : NanoRemoteMediaFormat.defaults();
            payloadSpecs.putAll(format.audioPayloadSpecs());
        }
    }

    void onRtpPayload(int payloadType, @Nullable byte[] payload, @Nullable Callback callback) {
        if (payload == null || payload.length == 0) {
            return;
        }
        DecodedAudio decoded = decodeToPcm16(payloadType, payload);
        if (decoded == null || decoded.pcm.length == 0) {
            return;
        }

        // The queue keeps its own copy, so anything the callback does with the array it receives
        // cannot change the audio that is played.
        byte[] queuedPcm = Arrays.copyOf(decoded.pcm, decoded.pcm.length);
        if (callback != null) {
            callback.onPcmData(decoded.pcm, decoded.sampleRate, decoded.channels);
        }

        synchronized (lock) {
            // Disabled output drops the packet rather than queuing it, though the callback has
            // already been given the PCM.
            if (!outputEnabled) {
                return;
            }
            // Builds or rebuilds the track when the decoded rate or channel count differs from the
            // configured ones; on failure the packet is discarded.
            if (!ensureAudioTrackLocked(decoded.sampleRate, decoded.channels) || released) {
                return;
            }
            lastPacketBytes = decoded.pcm.length;
            pendingPcmQueue.addLast(queuedPcm);
            queuedPcmBytes += decoded.pcm.length;
            // Caps the queue at 16 expected packets; for example 320-byte packets at 8000 Hz mono
            // give max(320, 960) * 16 = 15360 bytes.
            int maxQueuedBytes = expectedPacketBytes(decoded.pcm.length) * MAX_QUEUE_PACKETS;
            // Drops the oldest packets first but always keeps the newest, so a single oversized
            // packet is still queued.
            while (queuedPcmBytes > maxQueuedBytes && pendingPcmQueue.size() > 1) {
                byte[] dropped = pendingPcmQueue.pollFirst();
                if (dropped == null) {
                    break;
                }
                queuedPcmBytes -= dropped.length;
                // The queue is already over its cap, so playout need not wait for a prebuffer
                // before draining it.
                prebufferReady = true;
                staleDropCount++;
                Log.w(TAG, "drop stale audio pcm"
                        + " count=" + staleDropCount
                        + " size=" + dropped.length
                        + " queuedBytes=" + queuedPcmBytes
                        + " queuedPackets=" + pendingPcmQueue.size());
            }
            // Wakes the playout thread if it is waiting for data or for the prebuffer.
            lock.notifyAll();
        }
    }

    /**
     * Play or pause failures are ignored; the notify wakes a playout thread parked while output
     * was off.
     */
    void setOutputEnabled(boolean enabled) {
        synchronized (lock) {
            outputEnabled = enabled;
            if (audioTrack != null) {
                try {
                    if (enabled) {
                        audioTrack.play();
                    } else {
                        audioTrack.pause();
                    }
                } catch (Exception ignore) {
                }
            }
            lock.notifyAll();
        }
    }

    void release() {
        synchronized (lock) {
            releaseLocked();
        }
    }

    private int channelMaskForOutput(int channels) {
        return channels > 1 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
    }

    /**
     * Resets every queue and playback field, then interrupts the playout thread so its waits end;
     * the thread also returns once it sees released set.
     */
    private void releaseLocked() {
        released = true;
        prebufferReady = false;
        underrunLogged = false;
        queuedPcmBytes = 0;
        lastPacketBytes = UNKNOWN_PACKET_SIZE;
        pendingPcmQueue.clear();
        Thread thread = playoutThread;
        // Cleared here so startPlayoutThreadLocked can start a fresh thread for the next track.
        playoutThread = null;
        lock.notifyAll();
        if (audioTrack == null) {
            configuredSampleRate = DEFAULT_SAMPLE_RATE;
            configuredChannels = DEFAULT_CHANNELS;
            if (thread != null) {
                thread.interrupt();
            }
            return;
        }
        try {
            // Pause, flush and release each have their own try so one failure does not skip the
            // later steps.
            audioTrack.pause();
        } catch (Exception ignore) {
        }
        try {
            audioTrack.flush();
        } catch (Exception ignore) {
        }
        try {
            audioTrack.release();
        } catch (Exception ignore) {
        }
        audioTrack = null;
        configuredSampleRate = DEFAULT_SAMPLE_RATE;
        configuredChannels = DEFAULT_CHANNELS;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Must be called holding lock; returns true when a track with the requested format exists
     * afterwards, treating a rate or channel count of zero or less as the defaults.
     */
    private boolean ensureAudioTrackLocked(int sampleRate, int channels) {
        int targetSampleRate = sampleRate > 0 ? sampleRate : DEFAULT_SAMPLE_RATE;
        int targetChannels = channels > 0 ? channels : DEFAULT_CHANNELS;
        if (audioTrack != null
                && configuredSampleRate == targetSampleRate
                && configuredChannels == targetChannels) {
            return true;
        }
        if (audioTrack != null) {
            // A format change discards the old track together with all queued audio and the old
            // playout thread.
            releaseLocked();
        }
        try {
            int minBufferBytes = AudioTrack.getMinBufferSize(
                    targetSampleRate,
                    channelMaskForOutput(targetChannels),
                    AudioFormat.ENCODING_PCM_16BIT
            );
            // A zero or negative minimum size falls back to one second of audio, e.g. 8000 * 1 * 2
            // = 16000 bytes at 8000 Hz mono.
            int bufferBytes = (minBufferBytes > 0)
                    ? minBufferBytes
                    : targetSampleRate * targetChannels * PCM_BYTES_PER_SAMPLE;
            audioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(targetSampleRate)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(channelMaskForOutput(targetChannels))
                            .build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(Math.max(bufferBytes * 4, 16 * 1024))
                    .build();
            released = false;
            prebufferReady = false;
            underrunLogged = false;
            configuredSampleRate = targetSampleRate;
            configuredChannels = targetChannels;
            // Keeps later size estimates from dropping below one default-length packet at the new
            // rate.
            lastPacketBytes = Math.max(lastPacketBytes, defaultPacketBytes());
            startPlayoutThreadLocked();
            return true;
        } catch (Exception e) {
            Log.w(TAG, "init audio track failed: " + e.getMessage());
            releaseLocked();
            return false;
        }
    }

    private void startPlayoutThreadLocked() {
        if (playoutThread != null) {
            return;
        }
        Thread thread = new Thread(this::playoutLoop, "NanoAudioPlayout");
        thread.setDaemon(true);
        playoutThread = thread;
        thread.start();
    }

    /**
     * Uses the given length, or lastPacketBytes when it is zero or less, never below
     * defaultPacketBytes; for example 48000 Hz stereo gives a floor of 48000 * 60 / 1000 * 2 * 2 =
     * 11520 bytes.
     */
    private int expectedPacketBytes(int currentPacketBytes) {
        int packetBytes = currentPacketBytes > 0 ? currentPacketBytes : lastPacketBytes;
        packetBytes = Math.max(packetBytes, defaultPacketBytes());
        return packetBytes;
    }

    private int defaultPacketBytes() {
        int sampleRate = configuredSampleRate > 0 ? configuredSampleRate : DEFAULT_SAMPLE_RATE;
        int channels = configuredChannels > 0 ? configuredChannels : DEFAULT_CHANNELS;
        // Division happens after multiplying by the frame length, so 44100 Hz yields 2646 samples
        // per channel rather than losing the fraction early.
        return sampleRate * DEFAULT_FRAME_MS / 1000 * channels * PCM_BYTES_PER_SAMPLE;
    }

    private void playoutLoop() {
        while (true) {
            byte[] pcm;
            AudioTrack track;
            synchronized (lock) {
                // Waits in 50 ms slices while output is off or no track exists; release ends the
                // loop.
                while (!released
                        && (!outputEnabled || audioTrack == null)) {
                    try {
                        lock.wait(50L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                if (released) {
                    return;
                }

                // With the 960-byte floor at 8000 Hz mono this gate is 3840 bytes, i.e. twelve
                // 320-byte packets.
                int prebufferBytes = expectedPacketBytes(0) * PREBUFFER_PACKETS;
                if (!prebufferReady) {
                    if (queuedPcmBytes < prebufferBytes) {
                        try {
                            lock.wait(50L);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                        continue;
                    }
                    prebufferReady = true;
                    Log.d(TAG, "audio prebuffer ready"
                            + " queuedBytes=" + queuedPcmBytes
                            + " queuedPackets=" + pendingPcmQueue.size()
                            + " underruns=" + underrunCount);
                    underrunLogged = false;
                }
                pcm = pendingPcmQueue.pollFirst();
                if (pcm == null) {
                    // Logs and counts an underrun only once per empty stretch; the flag clears
                    // when the prebuffer refills.
                    if (!underrunLogged) {
                        underrunLogged = true;
                        underrunCount++;
                        Log.w(TAG, "audio underrun"
                                + " count=" + underrunCount
                                + " queuedBytes=" + queuedPcmBytes
                                + " queuedPackets=" + pendingPcmQueue.size());
                    }
                    // After running dry, playback resumes only once a full prebuffer has built up
                    // again.
                    prebufferReady = false;
                    try {
                        lock.wait(20L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    continue;
                }
                queuedPcmBytes -= pcm.length;
                // The track is captured under the lock so the blocking write below can run without
                // holding it and stalling producers.
                track = audioTrack;
            }

            try {
                synchronized (lock) {
                    // Restarts the track only if it is still current and output is on, so a pause
                    // from setOutputEnabled is not undone.
                    if (track == audioTrack && outputEnabled
                            && track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                        track.play();
                    }
                }
                int written = track.write(pcm, 0, pcm.length, AudioTrack.WRITE_BLOCKING);
                if (written != pcm.length) {
                    Log.w(TAG, "audio partial write requested=" + pcm.length + " written=" + written);
                }
            } catch (Exception e) {
                Log.w(TAG, "audio write failed: " + e.getMessage());
                // A write failure on the current track tears it down and ends this thread. A later
                // packet recreates both.
                synchronized (lock) {
                    // A newer track may already have replaced this one; only the current track is
                    // torn down.
                    if (track == audioTrack) {
                        releaseLocked();
                    }
                }
                return;
            }
        }
    }

    @NonNull
    private byte[] copyEvenBytes(@NonNull byte[] source) {
        // Clearing the low bit drops a trailing odd byte, e.g. 7 bytes become 6.
        int evenLen = source.length & ~1;
        byte[] even = new byte[evenLen];
        System.arraycopy(source, 0, even, 0, evenLen);
        return even;
    }

    @NonNull
    private byte[] fromBigEndianPcm(@NonNull byte[] source) {
        int trimmedLen = source.length & ~1;
        byte[] pcm = new byte[trimmedLen];
        for (int i = 0; i + 1 < trimmedLen; i += 2) {
            pcm[i] = source[i + 1];
            pcm[i + 1] = source[i];
        }
        return pcm;
    }

    @Nullable
    private DecodedAudio decodeToPcm16(int payloadType, @NonNull byte[] payload) {
        NanoRemoteMediaFormat.AudioPayloadSpec spec;
        synchronized (lock) {
            // Only the lookup needs the lock; decoding runs outside it.
            spec = payloadSpecs.get(payloadType);
        }
        if (spec == null) {
            spec = defaultPayloadSpec(payloadType);
        }
        if (spec == null) {
            return null;
        }
        byte[] pcm;
        // Codecs other than the four handled here return null, so the packet is dropped.
        switch (spec.codec) {
            case PCM16_LE:
                pcm = copyEvenBytes(payload);
                break;
            case PCM16_BE:
                pcm = fromBigEndianPcm(payload);
                break;
            case PCMU:
                pcm = NanoG711Codec.decodeUlaw(payload, 0, payload.length);
                break;
            case PCMA:
                pcm = NanoG711Codec.decodeAlaw(payload, 0, payload.length);
                break;
            default:
                return null;
        }
        if (pcm.length == 0) {
            return null;
        }
        return new DecodedAudio(pcm, spec.sampleRate, spec.channels);
    }

    @Nullable
    private NanoRemoteMediaFormat.AudioPayloadSpec defaultPayloadSpec(int payloadType) {
        if (payloadType == 8) {
            return new NanoRemoteMediaFormat.AudioPayloadSpec(8, NanoRemoteMediaFormat.AudioCodec.PCMA, 8000, 1);
        }
        if (payloadType == 0) {
            return new NanoRemoteMediaFormat.AudioPayloadSpec(0, NanoRemoteMediaFormat.AudioCodec.PCMU, 8000, 1);
        }
        if (payloadType == 110) {
            return new NanoRemoteMediaFormat.AudioPayloadSpec(110, NanoRemoteMediaFormat.AudioCodec.PCM16_BE, 8000, 1);
        }
        if (payloadType == 10) {
            return new NanoRemoteMediaFormat.AudioPayloadSpec(10, NanoRemoteMediaFormat.AudioCodec.PCM16_BE, 44100, 2);
        }
        if (payloadType == 11) {
            return new NanoRemoteMediaFormat.AudioPayloadSpec(11, NanoRemoteMediaFormat.AudioCodec.PCM16_BE, 44100, 1);
        }
        if (payloadType == 111) {
            return new NanoRemoteMediaFormat.AudioPayloadSpec(111, NanoRemoteMediaFormat.AudioCodec.AAC, 48000, 2);
        }
        return null;
    }

    private static final class DecodedAudio {
        final byte[] pcm;
        final int sampleRate;
        final int channels;

        DecodedAudio(@NonNull byte[] pcm, int sampleRate, int channels) {
            this.pcm = pcm;
            this.sampleRate = sampleRate;
            this.channels = channels;
        }
    }
}
