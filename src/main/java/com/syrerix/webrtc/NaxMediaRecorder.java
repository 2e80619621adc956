/*
 * Writes an MP4 file from two kinds of video input and from PCM audio. Ready H.264 access units go
 * through recordVideoAccessUnit; decoded frames go through recordVideoData and a MediaCodec
 * encoder. PCM goes through an AAC encoder. Either video path calls startMuxer once, which adds
 * the video track and also the audio track if the audio encoder has already reported its output
 * format. All state is guarded by one lock. The call order is startRecording, then any of the
 * record methods, then stopRecording or abortRecording.
 */
package com.syrerix.webrtc;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import org.webrtc.VideoFrame;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records the WebRTC stream into an MP4: H.264 access units as they arrive (or decoded frames,
 * encoded here), and PCM audio encoded to AAC. The muxer starts with the first key frame; audio
 * that arrives before it only sets up the audio track.
 */
public class NaxMediaRecorder {
    private static final String TAG = "NaxMediaRecorder";
    /**
     * Sample rate used by recordAudioData(byte[]) until a call with an explicit rate configures
     * the audio encoder.
     */
    private static final int DEFAULT_SAMPLE_RATE = 8000;

    /**
     * Guards every field below, so the record methods can be called from different threads against
     * the one muxer.
     */
    private final Object lock = new Object();
    private MediaMuxer muxer;
    private File outputFile;
    /**
     * Frame size written into the access-unit track format; recordVideoData overwrites it with the
     * even-rounded decoded size.
     */
    private int width;
    private int height;
    /**
     * -1 means the track is not added yet; the muxer only starts once videoTrack is set.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxerStarted;
    /**
     * Timestamp of the first video sample written; later samples are rebased against it so the
     * file starts at 0.
     */
    private long firstVideoUs = -1;
    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    /**
     * Set from the audio encoder's format-changed event; it stays null until the encoder has
     * produced its config.
     */
    private MediaFormat audioFormat;
    /**
     * Running presentation time of queued PCM, derived from the byte count rather than from the
     * caller's clock.
     */
    private long audioPtsUs;
    /**
     * First audio output timestamp written to the muxer; audio is rebased independently of video.
     */
    private long audioStartUs = -1;
    private int audioSampleRate = DEFAULT_SAMPLE_RATE;
    private int audioChannels = 1;

    public boolean startRecording(String path, int width, int height) {
        synchronized (lock) {
            // Only one recording at a time: a second start returns false without touching the
            // running file.
            if (muxer != null) return false;
            try {
                outputFile = new File(path);
                muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "start recording failed: " + e.getMessage());
                return false;
            }
            this.width = width;
            this.height = height;
            // Resets the per-file state so that a previous recording's tracks and timestamps don't
            // leak into this one; the encoders were already nulled by release.
            videoTrack = audioTrack = -1;
            muxerStarted = false;
            firstVideoUs = -1;
            audioPtsUs = 0;
            audioStartUs = -1;
            audioFormat = null;
            return true;
        }
    }

    public boolean isRunning() {
        synchronized (lock) {
            return muxer != null;
        }
    }

    public File getOutputFile() {
        return outputFile;
    }

    /** One H.264 access unit in Annex-B form; the track starts with a key frame carrying SPS and PPS. */
    public void recordVideoAccessUnit(long timestampUs, byte[] accessUnit) {
        synchronized (lock) {
            if (muxer == null || accessUnit == null) return;
            // NAL type 5 marks an IDR slice, so this flags the unit as a key frame for the muxer.
            boolean keyFrame = hasNal(accessUnit, 5);
            if (videoTrack < 0) {
                byte[] sps = findNal(accessUnit, 7), pps = findNal(accessUnit, 8);
                // Units before the first key frame carrying SPS (type 7) and PPS (type 8) are
                // dropped, because the track format needs both as csd-0 and csd-1 and the file
                // must open on a decodable frame.
                if (!keyFrame || sps == null || pps == null) return;
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
                startMuxer(format);
            }
            // The whole access unit, start codes included, is written as one sample from position
            // 0.
            writeVideo(ByteBuffer.wrap(accessUnit), accessUnit.length, timestampUs, keyFrame);
        }
    }

    /** A decoded frame, encoded to H.264 here. */
    public void recordVideoData(VideoFrame frame) {
        synchronized (lock) {
            if (muxer == null || frame == null) return;
            VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
            try {
                if (videoEncoder == null) {
                    // Clearing the low bit rounds odd sizes down to even, e.g. 641 becomes 640, so
                    // the half-size chroma planes come out whole.
                    width = i420.getWidth() & ~1;
                    height = i420.getHeight() & ~1;
                    MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                    // Bit rate scales with area: 640x480 gives 640*480*4 = 1,228,800 bits per
                    // second.
                    format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
                    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                    videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    videoEncoder.start();
                }
                // Waits up to 10 ms for an input buffer; if none is free, this frame is skipped
                // but the encoder is still drained below.
                int index = videoEncoder.dequeueInputBuffer(10_000);
                if (index >= 0) {
                    ByteBuffer in = videoEncoder.getInputBuffer(index);
                    in.clear();
                    // The planes are packed back to back with no padding, as the planar YUV420
                    // colour format expects: at 640x480 that is 307,200 Y bytes, then 76,800 U
                    // bytes and 76,800 V bytes.
                    copyPlane(i420.getDataY(), i420.getStrideY(), width, height, in);
                    copyPlane(i420.getDataU(), i420.getStrideU(), width / 2, height / 2, in);
                    copyPlane(i420.getDataV(), i420.getStrideV(), width / 2, height / 2, in);
                    // Frame timestamps are in nanoseconds; dividing by 1000 gives the microseconds
                    // MediaCodec uses.
                    videoEncoder.queueInputBuffer(index, 0, in.position(), frame.getTimestampNs() / 1000, 0);
                }
                drainVideoEncoder();
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "video encode failed: " + e.getMessage());
            } finally {
                // toI420 hands back a buffer that must be released whether or not encoding
                // succeeded.
                i420.release();
            }
        }
    }

    public void recordAudioData(byte[] pcm) {
        // Reuses the rate and channel count from the last configured call, or 8000 Hz mono by
        // default, as 16-bit samples.
        recordAudioData(audioSampleRate, audioChannels, 16, pcm);
    }

    /** 16-bit PCM, encoded to AAC. */
    public void recordAudioData(int sampleRate, int channels, int bitsPerSample, byte[] pcm) {
        synchronized (lock) {
            // Only 16-bit PCM is accepted; other sample sizes are silently ignored.
            if (muxer == null || pcm == null || bitsPerSample != 16) return;
            try {
                if (audioEncoder == null) {
                    // The first call fixes the encoder's rate and channels; later calls with other
                    // values are still fed to the same encoder.
                    audioSampleRate = sampleRate;
                    audioChannels = channels;
                    MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
                    format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, 32000);
                    audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                    audioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    audioEncoder.start();
                }
                int index = audioEncoder.dequeueInputBuffer(10_000);
                if (index >= 0) {
                    ByteBuffer in = audioEncoder.getInputBuffer(index);
                    in.clear();
                    // At most one input buffer's worth is queued per call; any bytes of pcm past
                    // the buffer's capacity are not used.
                    int len = Math.min(in.remaining(), pcm.length);
                    in.put(pcm, 0, len);
                    audioEncoder.queueInputBuffer(index, 0, len, audioPtsUs, 0);
                    // Advances by the duration of the queued bytes at 2 bytes per sample: 320
                    // bytes, mono, 8000 Hz gives 320*1,000,000/(2*1*8000) = 20,000 us.
                    audioPtsUs += len * 1_000_000L / (2L * audioChannels * audioSampleRate);
                }
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                int out;
                // Drains without waiting; the format event records the AAC format that startMuxer
                // needs to add the audio track.
                while ((out = audioEncoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        audioFormat = audioEncoder.getOutputFormat();
                    } else if (out >= 0) {
                        // Output before the muxer starts, or when no audio track was added, is
                        // released unwritten; codec config is skipped because the track format
                        // already holds it.
                        if (muxerStarted && audioTrack >= 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                            if (audioStartUs < 0) audioStartUs = info.presentationTimeUs;
                            // Rebases to the first written audio buffer; max clamps any earlier
                            // timestamp to 0.
                            info.presentationTimeUs = Math.max(0, info.presentationTimeUs - audioStartUs);
                            muxer.writeSampleData(audioTrack, audioEncoder.getOutputBuffer(out), info);
                        }
                        audioEncoder.releaseOutputBuffer(out, false);
                    }
                }
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "audio encode failed: " + e.getMessage());
            }
        }
    }

    /** Finishes the file; false when nothing was written. */
    public boolean stopRecording() {
        synchronized (lock) {
            // The muxer can only be stopped once it has started, so a recording that never reached
            // a key frame is released without stop and reported as not written.
            boolean written = muxerStarted;
            release(written);
            return written;
        }
    }

    public void abortRecording() {
        synchronized (lock) {
            // Stops the muxer only if it started, releases everything, then deletes whatever file
            // was created.
            release(muxerStarted);
            if (outputFile != null) outputFile.delete();
        }
    }

    private void startMuxer(MediaFormat videoFormat) {
        videoTrack = muxer.addTrack(videoFormat);
        // Audio gets a track only if its format arrived before the first key frame; tracks must
        // all be added before start, so audio whose format comes later is not written.
        if (audioFormat != null) audioTrack = muxer.addTrack(audioFormat);
        muxer.start();
        muxerStarted = true;
    }

    private void writeVideo(ByteBuffer data, int size, long timestampUs, boolean keyFrame) {
        // The first video sample of either path sets the zero point for the video track.
        if (firstVideoUs < 0) firstVideoUs = timestampUs;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The offset is the buffer's current position, which drainVideoEncoder sets to the codec's
        // offset; key frames are flagged so the muxer can index them.
        info.set(data.position(), size, Math.max(0, timestampUs - firstVideoUs), keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        muxer.writeSampleData(videoTrack, data, info);
    }

    private void drainVideoEncoder() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int out;
        // Loops until the encoder has nothing ready; other negative status codes fall through both
        // branches and are ignored.
        while ((out = videoEncoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            // The encoder's output format carries its SPS and PPS, so the muxer starts on the
            // first format change while no video track exists.
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && videoTrack < 0) {
                startMuxer(videoEncoder.getOutputFormat());
            } else if (out >= 0) {
                // Codec config buffers are skipped because the track format already holds them;
                // output produced before the track exists is dropped.
                if (videoTrack >= 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    ByteBuffer buffer = videoEncoder.getOutputBuffer(out);
                    // Positions the buffer at the codec's data offset so writeVideo passes the
                    // right offset to the muxer.
                    buffer.position(info.offset);
                    writeVideo(buffer, info.size, info.presentationTimeUs, (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
                }
                videoEncoder.releaseOutputBuffer(out, false);
            }
        }
    }

    private void release(boolean stopMuxer) {
        // Each codec is stopped and released in separate try blocks, so a failure in one step does
        // not keep the other codec from being freed.
        for (MediaCodec codec : new MediaCodec[]{videoEncoder, audioEncoder}) {
            if (codec == null) continue;
            try {
                codec.stop();
            } catch (RuntimeException ignored) {
            }
            try {
                codec.release();
            } catch (RuntimeException ignored) {
            }
        }
        videoEncoder = audioEncoder = null;
        if (muxer != null) {
            try {
                // Stop finalises the MP4; it is only called when the muxer was started.
                if (stopMuxer) muxer.stop();
            } catch (RuntimeException e) {
                Log.w(TAG, "muxer stop failed: " + e.getMessage());
            }
            try {
                muxer.release();
            } catch (RuntimeException e) {
                Log.w(TAG, "muxer release failed: " + e.getMessage());
            }
        }
        // Clearing muxer makes isRunning false and lets startRecording begin a new file.
        muxer = null;
        muxerStarted = false;
    }

    private static void copyPlane(ByteBuffer src, int stride, int w, int h, ByteBuffer dst) {
        // Reads by absolute index, so rows of stride bytes are cut down to w bytes and the source
        // position never moves; the destination fills sequentially.
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                dst.put(src.get(row * stride + col));
            }
        }
    }

    /**
     * True when findNal finds a NAL unit of this type anywhere in the unit.
     */
    private static boolean hasNal(byte[] au, int type) {
        return findNal(au, type) != null;
    }

    /** The NAL unit of the given H.264 type, with its 4-byte start code, or null. */
    private static byte[] findNal(byte[] au, int type) {
        // Stops three bytes from the end, so a start code always has a header byte after it.
        for (int i = 0; i + 3 < au.length; i++) {
            // Matches the three-byte start code 00 00 01; a four-byte code 00 00 00 01 matches one
            // byte later.
            if (au[i] != 0 || au[i + 1] != 0 || au[i + 2] != 1) continue;
            int start = i + 3;
            // The NAL type is the low five bits of the header byte: 0x67 & 0x1f is 7, an SPS.
            if ((au[start] & 0x1f) != type) continue;
            int end = start;
            while (end + 2 < au.length && !(au[end] == 0 && au[end + 1] == 0 && (au[end + 2] == 1 || au[end + 2] == 0))) end++;
            // If no next start code was found, the NAL runs to the end of the array.
            if (end + 2 >= au.length) end = au.length;
            // The new array starts zeroed, so setting byte 3 alone yields the start code 00 00 00
            // 01 before the copied NAL.
            byte[] nal = new byte[4 + end - start];
            nal[3] = 1;
            System.arraycopy(au, start, nal, 4, end - start);
            return nal;
        }
        return null;
    }
}
