/*
 * Builds a read-only table of RTP payload numbers that records which numbers carry H.264, H.265 or
 * MJPEG video, which audio format each audio number uses, and one audio format chosen for sending.
 * parse starts from the defaults() table, walks the SDP line by line while tracking the current m=
 * section, applies a=rtpmap entries, and then picks the send format by the order of the m=audio
 * line. withMediaProfile derives a new instance from an existing one, narrowing video and
 * overriding the send audio from a NaxMediaProfile. Every instance copies its collections on
 * construction, so an instance never changes afterwards.
 */
package com.syrerix.webrtc;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Packet-level media format description parsed from remote SDP.
 */
final class NanoRemoteMediaFormat {
    /**
     * Matches a whole trimmed line of the form a=rtpmap:<pt> <encoding>/<clock>[/<channels>],
     * ignoring case. Group 4 is null when channels are omitted, so "a=rtpmap:8 PCMA/8000" yields
     * pt 8, encoding PCMA, clock 8000 and no channel count.
     */
    private static final Pattern RTPMAP_PATTERN = Pattern.compile(
        "^a=rtpmap:(\\d+)\\s+([^/\\s]+)/(\\d+)(?:/(\\d+))?\\s*$",
        Pattern.CASE_INSENSITIVE);

    /**
     * PCM16_LE and PCM16_BE are 16-bit linear PCM that differ only in byte order. UNKNOWN marks
     * encodings that parse does not store and that withMediaProfile cannot resolve.
     */
    enum AudioCodec {
        PCMA,
        PCMU,
        PCM16_LE,
        PCM16_BE,
        AAC,
        UNKNOWN
    }

    /**
     * The constructor replaces a null codec with UNKNOWN, a non-positive rate with 8000 and a
     * non-positive channel count with 1. A constructed spec therefore never holds a zero rate or
     * channel count.
     */
    static final class AudioPayloadSpec {
        final int payloadType;
        final AudioCodec codec;
        final int sampleRate;
        final int channels;

        AudioPayloadSpec(int payloadType, AudioCodec codec, int sampleRate, int channels) {
            this.payloadType = payloadType;
            this.codec = codec != null ? codec : AudioCodec.UNKNOWN;
            this.sampleRate = sampleRate > 0 ? sampleRate : 8000;
            this.channels = channels > 0 ? channels : 1;
        }

        /**
         * AAC and UNKNOWN return false. parse skips them when it walks the m=audio order for a
         * send format.
         */
        boolean isSendSupported() {
            return codec == AudioCodec.PCMA
                || codec == AudioCodec.PCMU
                || codec == AudioCodec.PCM16_LE
                || codec == AudioCodec.PCM16_BE;
        }

        @Override
        public String toString() {
            return "pt=" + payloadType
                + " codec=" + codec
                + " rate=" + sampleRate
                + " ch=" + channels;
        }
    }

    /**
     * The section is NONE until the first m=audio or m=video line. While it is NONE, rtpmap lines
     * in the session header are ignored.
     */
    private enum MediaSection {
        NONE,
        AUDIO,
        VIDEO
    }

    /**
     * parse removes a number from the other two video sets whenever it adds it to one set, so each
     * video number sits in at most one of these sets.
     */
    private final Set<Integer> h264PayloadTypes;
    private final Set<Integer> h265PayloadTypes;
    private final Set<Integer> mjpegPayloadTypes;
    private final Map<Integer, AudioPayloadSpec> audioPayloadSpecs;
    /**
     * Never null on instances built here. parse falls back to the payload 8 entry or the default
     * spec, and withMediaProfile only replaces it with a non-null spec.
     */
    private final AudioPayloadSpec preferredTxAudioSpec;

    /**
     * Copying into new collections before wrapping them means the builder maps and sets that
     * callers keep mutating do not leak in. The accessors hand out only read-only views.
     */
    private NanoRemoteMediaFormat(Set<Integer> h264PayloadTypes,
                                  Set<Integer> h265PayloadTypes,
                                  Set<Integer> mjpegPayloadTypes,
                                  Map<Integer, AudioPayloadSpec> audioPayloadSpecs,
                                  AudioPayloadSpec preferredTxAudioSpec) {
        this.h264PayloadTypes = Collections.unmodifiableSet(new HashSet<>(h264PayloadTypes));
        this.h265PayloadTypes = Collections.unmodifiableSet(new HashSet<>(h265PayloadTypes));
        this.mjpegPayloadTypes = Collections.unmodifiableSet(new HashSet<>(mjpegPayloadTypes));
        this.audioPayloadSpecs = Collections.unmodifiableMap(new HashMap<>(audioPayloadSpecs));
        this.preferredTxAudioSpec = preferredTxAudioSpec;
    }

    /**
     * Video defaults are 96 for H.264, 97 for H.265 and 26 for MJPEG. The audio entries mirror
     * defaultAudioSpecForPayload exactly, so the two must be edited together.
     */
    static NanoRemoteMediaFormat defaults() {
        Set<Integer> h264 = new HashSet<>();
        Set<Integer> h265 = new HashSet<>();
        Set<Integer> mjpeg = new HashSet<>();
        Map<Integer, AudioPayloadSpec> audio = new HashMap<>();

        h264.add(96);
        h265.add(97);
        mjpeg.add(26);

        // G.711A on payload type 8 is the default send format.
        audio.put(0, new AudioPayloadSpec(0, AudioCodec.PCMU, 8000, 1));
        audio.put(8, new AudioPayloadSpec(8, AudioCodec.PCMA, 8000, 1));
        audio.put(110, new AudioPayloadSpec(110, AudioCodec.PCM16_BE, 8000, 1));
        audio.put(10, new AudioPayloadSpec(10, AudioCodec.PCM16_BE, 44100, 2));
        audio.put(11, new AudioPayloadSpec(11, AudioCodec.PCM16_BE, 44100, 1));
        audio.put(111, new AudioPayloadSpec(111, AudioCodec.AAC, 48000, 2));

        return new NanoRemoteMediaFormat(
            h264,
            h265,
            mjpeg,
            audio,
            audio.get(8));
    }

    /**
     * Returns a fresh spec for the six numbers in the default table and null for any other number.
     * Callers treat null as "no built-in format" and skip the entry.
     */
    @Nullable
    private static AudioPayloadSpec defaultAudioSpecForPayload(int payloadType) {
        switch (payloadType) {
            case 0:
                return new AudioPayloadSpec(0, AudioCodec.PCMU, 8000, 1);
            case 8:
                return new AudioPayloadSpec(8, AudioCodec.PCMA, 8000, 1);
            case 10:
                return new AudioPayloadSpec(10, AudioCodec.PCM16_BE, 44100, 2);
            case 11:
                return new AudioPayloadSpec(11, AudioCodec.PCM16_BE, 44100, 1);
            case 110:
                return new AudioPayloadSpec(110, AudioCodec.PCM16_BE, 8000, 1);
            case 111:
                return new AudioPayloadSpec(111, AudioCodec.AAC, 48000, 2);
            default:
                return null;
        }
    }

    /**
     * Applies the same 8000 Hz and mono fallbacks as the constructor before building the spec.
     */
    @NonNull
    private static AudioPayloadSpec normalizeAudioPayloadSpec(
        int payloadType,
        AudioCodec codec,
        int sampleRate,
        int channels) {
        int normalizedSampleRate = sampleRate > 0 ? sampleRate : 8000;
        int normalizedChannels = channels > 0 ? channels : 1;
        return new AudioPayloadSpec(payloadType, codec, normalizedSampleRate, normalizedChannels);
    }

    /**
     * A null or blank SDP returns the defaults unchanged. Otherwise the SDP is split on LF or CRLF
     * and each trimmed line is examined.
     */
    static NanoRemoteMediaFormat parse(@Nullable String remoteSdp) {
        NanoRemoteMediaFormat defaults = defaults();
        if (remoteSdp == null || remoteSdp.trim().isEmpty()) {
            return defaults;
        }

        // Starting from copies of the defaults means rtpmap lines only add or overwrite entries.
        // Default numbers stay present even if the SDP never mentions them.
        Set<Integer> h264 = new HashSet<>(defaults.h264PayloadTypes);
        Set<Integer> h265 = new HashSet<>(defaults.h265PayloadTypes);
        Set<Integer> mjpeg = new HashSet<>(defaults.mjpegPayloadTypes);
        Map<Integer, AudioPayloadSpec> audio = new HashMap<>(defaults.audioPayloadSpecs);
        // Collects payload numbers from every m=audio line in order, so several audio sections can
        // append the same number twice.
        List<Integer> audioPayloadOrder = new ArrayList<>();
        MediaSection currentSection = MediaSection.NONE;

        String[] lines = remoteSdp.split("\\r?\\n");
        for (String line : lines) {
            if (line == null) {
                continue;
            }
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            // A case-insensitive prefix test such as "m=audio 5000 RTP/AVP 8 0" switches the
            // section and records its payload list. The m= line itself is never tested as an
            // rtpmap line.
            if (trimmed.regionMatches(true, 0, "m=audio", 0, 7)) {
                currentSection = MediaSection.AUDIO;
                parseMediaPayloadOrder(trimmed, audioPayloadOrder);
                continue;
            }
            if (trimmed.regionMatches(true, 0, "m=video", 0, 7)) {
                currentSection = MediaSection.VIDEO;
                continue;
            }

            Matcher matcher = RTPMAP_PATTERN.matcher(trimmed);
            if (!matcher.matches()) {
                continue;
            }

            // The regex allows only digits here, so the fallback matters only for overflow. A
            // payload number too large for an int becomes -1 and the line is skipped.
            int payloadType = parseIntSafely(matcher.group(1), -1);
            String encodingName = matcher.group(2);
            int clockRate = parseIntSafely(matcher.group(3), 8000);
            int channels = parseIntSafely(matcher.group(4), 1);
            if (payloadType < 0 || encodingName == null) {
                continue;
            }

            // Uppercasing with Locale.US keeps the comparisons below independent of the device
            // locale's case rules.
            String normalizedEncoding = encodingName.trim().toUpperCase(Locale.US);
            // Inside a video section a number moves to the set of the codec named last for it. For
            // example, "a=rtpmap:97 H264/90000" takes 97 out of H.265 and puts it in H.264.
            if (currentSection == MediaSection.VIDEO) {
                if ("H264".equals(normalizedEncoding)) {
                    h265.remove(payloadType);
                    mjpeg.remove(payloadType);
                    h264.add(payloadType);
                } else if ("H265".equals(normalizedEncoding) || "HEVC".equals(normalizedEncoding)) {
                    h264.remove(payloadType);
                    mjpeg.remove(payloadType);
                    h265.add(payloadType);
                } else if ("JPEG".equals(normalizedEncoding) || "MJPEG".equals(normalizedEncoding)) {
                    h264.remove(payloadType);
                    h265.remove(payloadType);
                    mjpeg.add(payloadType);
                }
                continue;
            }

            // An rtpmap line seen before any m=audio or m=video line is skipped here.
            if (currentSection != MediaSection.AUDIO) {
                continue;
            }

            // Known codecs overwrite the table entry, using the rtpmap clock rate as the sample
            // rate and 1 as the channel count when it is omitted. An UNKNOWN result leaves any
            // default entry for that number untouched.
            AudioCodec codec = parseAudioCodec(normalizedEncoding, payloadType);
            if (codec != AudioCodec.UNKNOWN) {
                audio.put(payloadType, new AudioPayloadSpec(payloadType, codec, clockRate, channels));
            }
        }

        // Keep known runtime payload types available even when peer SDP omitted them.
        for (Integer payloadType : audioPayloadOrder) {
            if (payloadType == null || audio.containsKey(payloadType)) {
                continue;
            }
            AudioPayloadSpec fallbackSpec = defaultAudioSpecForPayload(payloadType);
            if (fallbackSpec != null) {
                audio.put(payloadType, fallbackSpec);
            }
        }

        // Takes the first number in m=audio order whose spec is sendable. For "m=audio 5000
        // RTP/AVP 111 0 8", 111 maps to AAC and is passed over, so 0 (PCMU) is chosen.
        AudioPayloadSpec preferredTxAudioSpec = null;
        for (Integer payloadType : audioPayloadOrder) {
            if (payloadType == null) {
                continue;
            }
            AudioPayloadSpec candidate = audio.get(payloadType);
            if (candidate != null && candidate.isSendSupported()) {
                preferredTxAudioSpec = candidate;
                break;
            }
        }

        // Fall back to payload type 8, then to the default spec.
        if (preferredTxAudioSpec == null) {
            // Uses whatever the table now holds for 8, which may be an entry an rtpmap line
            // replaced.
            AudioPayloadSpec pt8 = audio.get(8);
            preferredTxAudioSpec = pt8 != null ? pt8 : defaults.preferredTxAudioSpec;
        }

        return new NanoRemoteMediaFormat(
            h264,
            h265,
            mjpeg,
            audio,
            preferredTxAudioSpec);
    }

    /**
     * The order of the checks decides ties, and the contains tests catch vendor spellings. "G711"
     * alone maps by number: 0 gives PCMU, 8 gives PCMA, and any other number gives PCMA, because
     * no other default entry is G.711. L16 is big-endian. A name containing PCM that reaches the
     * later branch, such as "PCM_S16LE", picks LE before BE; otherwise the default table is
     * consulted, and PCM16_BE is the final choice.
     */
    private static AudioCodec parseAudioCodec(String normalizedEncoding, int payloadType) {
        if ("PCMA".equals(normalizedEncoding)
            || "G711A".equals(normalizedEncoding)
            || normalizedEncoding.contains("ALAW")) {
            return AudioCodec.PCMA;
        }
        if ("PCMU".equals(normalizedEncoding)
            || "G711U".equals(normalizedEncoding)
            || normalizedEncoding.contains("ULAW")
            || normalizedEncoding.contains("MULAW")) {
            return AudioCodec.PCMU;
        }
        if ("G711".equals(normalizedEncoding) || normalizedEncoding.startsWith("G711/")) {
            if (payloadType == 0) {
                return AudioCodec.PCMU;
            }
            if (payloadType == 8) {
                return AudioCodec.PCMA;
            }
            AudioPayloadSpec fallbackSpec = defaultAudioSpecForPayload(payloadType);
            if (fallbackSpec != null
                && (fallbackSpec.codec == AudioCodec.PCMA
                || fallbackSpec.codec == AudioCodec.PCMU)) {
                return fallbackSpec.codec;
            }
            return AudioCodec.PCMA;
        }
        if ("L16".equals(normalizedEncoding)) {
            return AudioCodec.PCM16_BE;
        }
        if ("AAC".equals(normalizedEncoding)
            || "MPEG4-GENERIC".equals(normalizedEncoding)) {
            return AudioCodec.AAC;
        }
        if (normalizedEncoding.contains("PCM")) {
            if (normalizedEncoding.contains("LE")) {
                return AudioCodec.PCM16_LE;
            }
            if (normalizedEncoding.contains("BE")) {
                return AudioCodec.PCM16_BE;
            }
            AudioPayloadSpec fallbackSpec = defaultAudioSpecForPayload(payloadType);
            if (fallbackSpec != null
                && (fallbackSpec.codec == AudioCodec.PCM16_BE
                || fallbackSpec.codec == AudioCodec.PCM16_LE)) {
                return fallbackSpec.codec;
            }
            return AudioCodec.PCM16_BE;
        }
        return AudioCodec.UNKNOWN;
    }

    /**
     * Returns the fallback for null, empty, non-numeric or int-overflowing text. A signed value
     * such as "-5" still parses, so callers check for negatives themselves.
     */
    private static int parseIntSafely(@Nullable String value, int fallback) {
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignore) {
            return fallback;
        }
    }

    /**
     * For "m=audio 5000 RTP/AVP 8 0 101" the tokens from index 3 onward give 8, 0 and 101, which
     * are appended in that order.
     */
    private static void parseMediaPayloadOrder(String audioMediaLine, List<Integer> out) {
        if (audioMediaLine == null || out == null) {
            return;
        }
        String[] parts = audioMediaLine.split("\\s+");
        // Payload types follow the media, port and protocol fields.
        for (int i = 3; i < parts.length; i++) {
            // A non-numeric token becomes -1 and is dropped.
            int payloadType = parseIntSafely(parts[i], -1);
            if (payloadType >= 0) {
                out.add(payloadType);
            }
        }
    }

    /**
     * Returns null for a number with no known audio format.
     */
    @Nullable
    AudioPayloadSpec audioPayloadSpec(int payloadType) {
        return audioPayloadSpecs.get(payloadType);
    }

    /**
     * Each of these accessors returns the read-only view built in the constructor, so callers
     * cannot change the table through them.
     */
    Map<Integer, AudioPayloadSpec> audioPayloadSpecs() {
        return audioPayloadSpecs;
    }

    Set<Integer> h264PayloadTypes() {
        return h264PayloadTypes;
    }

    Set<Integer> h265PayloadTypes() {
        return h265PayloadTypes;
    }

    Set<Integer> mjpegPayloadTypes() {
        return mjpegPayloadTypes;
    }

    AudioPayloadSpec preferredTxAudioSpec() {
        return preferredTxAudioSpec;
    }

    /**
     * Audio is shown only by its payload numbers. The full detail is printed for the send spec
     * alone.
     */
    String toDebugString() {
        return "audioTx={" + preferredTxAudioSpec + "}"
            + " mjpegPts=" + mjpegPayloadTypes
            + " h264Pts=" + h264PayloadTypes
            + " h265Pts=" + h265PayloadTypes
            + " audioPts=" + audioPayloadSpecs.keySet();
    }

    /**
     * Returns this when there is no profile or when the profile has neither a video nor an audio
     * part. With a video part, all three video sets are cleared and only the profile's codec gets
     * numbers back, so a codec not handled in the switch leaves every video set empty.
     */
    NanoRemoteMediaFormat withMediaProfile(@Nullable NaxMediaProfile mediaProfile) {
        if (mediaProfile == null
            || (!mediaProfile.hasVideoProfile() && !mediaProfile.hasAudioProfile())) {
            return this;
        }

        Set<Integer> h264 = new HashSet<>(h264PayloadTypes);
        Set<Integer> h265 = new HashSet<>(h265PayloadTypes);
        Set<Integer> mjpeg = new HashSet<>(mjpegPayloadTypes);

        if (mediaProfile.hasVideoProfile()) {
            h264.clear();
            h265.clear();
            mjpeg.clear();
            switch (mediaProfile.getVideoCodec()) {
                case H264:
                    h264.addAll(resolveVideoPayloadTypes(mediaProfile.getVideoPayloadType(),
                        h264PayloadTypes,
                        defaults().h264PayloadTypes));
                    break;
                case H265:
                    h265.addAll(resolveVideoPayloadTypes(mediaProfile.getVideoPayloadType(),
                        h265PayloadTypes,
                        defaults().h265PayloadTypes));
                    break;
                case MJPEG:
                    mjpeg.addAll(resolveVideoPayloadTypes(mediaProfile.getVideoPayloadType(),
                        mjpegPayloadTypes,
                        defaults().mjpegPayloadTypes));
                    break;
                default:
                    break;
            }
        }

        // A resolved profile spec is written into the table under its own number, replacing any
        // entry there, and becomes the send spec even if it is AAC. When resolution yields null,
        // the previous send spec is kept.
        Map<Integer, AudioPayloadSpec> audio = new HashMap<>(audioPayloadSpecs);
        AudioPayloadSpec preferredTxAudioSpec = this.preferredTxAudioSpec;
        if (mediaProfile.hasAudioProfile()) {
            AudioPayloadSpec profileAudioSpec = resolveAudioPayloadSpec(mediaProfile, audioPayloadSpecs);
            if (profileAudioSpec != null) {
                audio.put(profileAudioSpec.payloadType, profileAudioSpec);
                preferredTxAudioSpec = profileAudioSpec;
            }
        }

        return new NanoRemoteMediaFormat(h264, h265, mjpeg, audio, preferredTxAudioSpec);
    }

    /**
     * When the profile names a payload number, that number is used: an existing entry supplies
     * missing rate or channels, but the codec always comes from the profile. Otherwise the first
     * entry matching codec, rate and channels wins; HashMap iteration order decides among several
     * matches. For PCMU with no number, rate or channels against the defaults, entry 0 matches and
     * gives (0, PCMU, 8000, 1). With no match, a built-in spec for the codec is used.
     */
    @Nullable
    private static AudioPayloadSpec resolveAudioPayloadSpec(
        @NonNull NaxMediaProfile mediaProfile,
        Map<Integer, AudioPayloadSpec> remoteAudioPayloadSpecs) {
        AudioCodec requestedCodec = toInternalAudioCodec(mediaProfile.getAudioCodec());
        if (requestedCodec == AudioCodec.UNKNOWN) {
            return null;
        }

        int requestedPayloadType = mediaProfile.getAudioPayloadType();
        int requestedSampleRate = mediaProfile.getAudioSampleRate();
        int requestedChannels = mediaProfile.getAudioChannels();

        if (requestedPayloadType >= 0) {
            AudioPayloadSpec existing = remoteAudioPayloadSpecs.get(requestedPayloadType);
            if (existing != null) {
                int sampleRate = requestedSampleRate > 0 ? requestedSampleRate : existing.sampleRate;
                int channels = requestedChannels > 0 ? requestedChannels : existing.channels;
                return normalizeAudioPayloadSpec(requestedPayloadType, requestedCodec, sampleRate, channels);
            }
            return defaultAudioSpecForCodec(requestedCodec,
                requestedPayloadType,
                requestedSampleRate,
                requestedChannels);
        }

        AudioPayloadSpec matched = null;
        for (AudioPayloadSpec candidate : remoteAudioPayloadSpecs.values()) {
            if (candidate == null || candidate.codec != requestedCodec) {
                continue;
            }
            if (requestedSampleRate > 0 && candidate.sampleRate != requestedSampleRate) {
                continue;
            }
            if (requestedChannels > 0 && candidate.channels != requestedChannels) {
                continue;
            }
            matched = candidate;
            break;
        }
        if (matched != null) {
            int sampleRate = requestedSampleRate > 0 ? requestedSampleRate : matched.sampleRate;
            int channels = requestedChannels > 0 ? requestedChannels : matched.channels;
            return normalizeAudioPayloadSpec(matched.payloadType, requestedCodec, sampleRate, channels);
        }
        return defaultAudioSpecForCodec(requestedCodec,
            -1,
            requestedSampleRate,
            requestedChannels);
    }

    /**
     * 44100 Hz stereo maps to 10 and 44100 Hz mono to 11. Any other rate maps to 110; for example,
     * 48000 Hz stereo gives 110.
     */
    private static int defaultPcmPayloadType(int sampleRate, int channels) {
        if (sampleRate == 44100 && channels > 1) {
            return 10;
        }
        if (sampleRate == 44100) {
            return 11;
        }
        return 110;
    }

    /**
     * A non-negative preferred number is kept. Otherwise the fallbacks are 8 for PCMA, 0 for PCMU,
     * 110 for PCM16_LE, the rate-based choice for PCM16_BE and 111 for AAC. Because PCM16_LE takes
     * 110, the number the default table gives big-endian PCM, storing it replaces that entry.
     */
    @Nullable
    private static AudioPayloadSpec defaultAudioSpecForCodec(
        AudioCodec codec,
        int preferredPayloadType,
        int sampleRate,
        int channels) {
        int normalizedSampleRate = sampleRate > 0 ? sampleRate : 8000;
        int normalizedChannels = channels > 0 ? channels : 1;
        switch (codec) {
            case PCMA:
                return new AudioPayloadSpec(
                    preferredPayloadType >= 0 ? preferredPayloadType : 8,
                    AudioCodec.PCMA,
                    normalizedSampleRate,
                    normalizedChannels);
            case PCMU:
                return new AudioPayloadSpec(
                    preferredPayloadType >= 0 ? preferredPayloadType : 0,
                    AudioCodec.PCMU,
                    normalizedSampleRate,
                    normalizedChannels);
            case PCM16_LE:
                return new AudioPayloadSpec(
                    preferredPayloadType >= 0 ? preferredPayloadType : 110,
                    AudioCodec.PCM16_LE,
                    normalizedSampleRate,
                    normalizedChannels);
            case PCM16_BE:
                return new AudioPayloadSpec(
                    preferredPayloadType >= 0 ? preferredPayloadType : defaultPcmPayloadType(normalizedSampleRate,
                        normalizedChannels),
                    AudioCodec.PCM16_BE,
                    normalizedSampleRate,
                    normalizedChannels);
            case AAC:
                return new AudioPayloadSpec(
                    preferredPayloadType >= 0 ? preferredPayloadType : 111,
                    AudioCodec.AAC,
                    normalizedSampleRate,
                    normalizedChannels);
            case UNKNOWN:
            default:
                return null;
        }
    }

    /**
     * Returns a new set holding only the explicit number when one is given, otherwise the current
     * numbers for that codec, otherwise the defaults. It is empty only when both of the latter
     * sets are empty.
     */
    private static Set<Integer> resolveVideoPayloadTypes(int preferredPayloadType,
                                                         Set<Integer> remotePayloadTypes,
                                                         Set<Integer> defaultPayloadTypes) {
        Set<Integer> resolved = new HashSet<>();
        if (preferredPayloadType >= 0) {
            resolved.add(preferredPayloadType);
            return resolved;
        }
        if (remotePayloadTypes != null && !remotePayloadTypes.isEmpty()) {
            resolved.addAll(remotePayloadTypes);
            return resolved;
        }
        if (defaultPayloadTypes != null && !defaultPayloadTypes.isEmpty()) {
            resolved.addAll(defaultPayloadTypes);
        }
        return resolved;
    }

    /**
     * Maps same-named constants. A null codec or any other constant gives UNKNOWN, which makes
     * resolveAudioPayloadSpec return null and leaves the send spec unchanged.
     */
    private static AudioCodec toInternalAudioCodec(@Nullable NaxMediaProfile.AudioCodec codec) {
        if (codec == null) {
            return AudioCodec.UNKNOWN;
        }
        switch (codec) {
            case PCMA:
                return AudioCodec.PCMA;
            case PCMU:
                return AudioCodec.PCMU;
            case PCM16_LE:
                return AudioCodec.PCM16_LE;
            case PCM16_BE:
                return AudioCodec.PCM16_BE;
            case AAC:
                return AudioCodec.AAC;
            default:
                return AudioCodec.UNKNOWN;
        }
    }
}
