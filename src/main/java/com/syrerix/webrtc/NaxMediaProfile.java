/*
 * Describes a stream's video and audio codecs, their payload type numbers, and the audio sample
 * rate and channel count, built through the nested Builder. Each build() copies the builder's
 * current values into a new profile whose fields cannot change afterwards. Fields that were never
 * set keep the builder defaults: null codecs, payload type -1, and zero rate and channels. No
 * value is checked.
 */
package com.syrerix.webrtc;

import androidx.annotation.Nullable;

public final class NaxMediaProfile {
    /**
     * hasVideoProfile treats UNKNOWN the same as a null codec.
     */
    public enum VideoCodec {
        H264,
        H265,
        MJPEG,
        UNKNOWN
    }

    public enum AudioCodec {
        PCMA,
        PCMU,
        PCM16_LE,
        PCM16_BE,
        AAC,
        UNKNOWN
    }

    /**
     * Null when never set; null and UNKNOWN both count as having no video profile.
     */
    @Nullable
    private final VideoCodec videoCodec;
    private final int videoPayloadType;

    @Nullable
    private final AudioCodec audioCodec;
    private final int audioPayloadType;
    private final int audioSampleRate;
    private final int audioChannels;

    private NaxMediaProfile(Builder builder) {
        videoCodec = builder.videoCodec;
        videoPayloadType = builder.videoPayloadType;

        audioCodec = builder.audioCodec;
        audioPayloadType = builder.audioPayloadType;
        audioSampleRate = builder.audioSampleRate;
        audioChannels = builder.audioChannels;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    @Nullable
    public AudioCodec getAudioCodec() {
        return audioCodec;
    }

    public int getAudioPayloadType() {
        return audioPayloadType;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    @Nullable
    public VideoCodec getVideoCodec() {
        return videoCodec;
    }

    public int getVideoPayloadType() {
        return videoPayloadType;
    }

    /**
     * True only for a known codec; a profile with UNKNOWN or no codec reports false even when
     * payload type, rate or channels were set.
     */
    public boolean hasAudioProfile() {
        return audioCodec != null && audioCodec != AudioCodec.UNKNOWN;
    }

    public boolean hasVideoProfile() {
        return videoCodec != null && videoCodec != VideoCodec.UNKNOWN;
    }

    @Override
    public String toString() {
        // Codecs that were never set print as "null".
        return "videoCodec=" + videoCodec + " videoPt=" + videoPayloadType
                + " audioCodec=" + audioCodec + " audioPt=" + audioPayloadType
                + " audioRate=" + audioSampleRate + " audioCh=" + audioChannels;
    }

    /**
     * A mutable builder whose setters return this for chaining; one builder can produce several
     * profiles.
     */
    public static final class Builder {
        @Nullable
        private VideoCodec videoCodec;
        /**
         * The defaults -1 for payload types and 0 for rate and channels remain when a setter is
         * never called.
         */
        private int videoPayloadType = -1;
        @Nullable
        private AudioCodec audioCodec;
        private int audioPayloadType = -1;
        private int audioSampleRate = 0;
        private int audioChannels = 0;

        /**
         * Later setter calls do not affect profiles that were already built, since the constructor
         * copies each field.
         */
        public NaxMediaProfile build() {
            return new NaxMediaProfile(this);
        }

        public Builder setAudioChannels(int audioChannels) {
            this.audioChannels = audioChannels;
            return this;
        }

        public Builder setAudioCodec(@Nullable AudioCodec audioCodec) {
            this.audioCodec = audioCodec;
            return this;
        }

        public Builder setAudioPayloadType(int audioPayloadType) {
            this.audioPayloadType = audioPayloadType;
            return this;
        }

        public Builder setAudioSampleRate(int audioSampleRate) {
            this.audioSampleRate = audioSampleRate;
            return this;
        }

        public Builder setVideoCodec(@Nullable VideoCodec videoCodec) {
            this.videoCodec = videoCodec;
            return this;
        }

        public Builder setVideoPayloadType(int videoPayloadType) {
            this.videoPayloadType = videoPayloadType;
            return this;
        }
    }
}
