/*
 * Holds an immutable snapshot of transport counters, built only through fromRaw from a native long
 * array plus the selected local and remote candidate type strings. The first nineteen array slots
 * are required. The five after them are optional and default to zero, so arrays of 19 to 23
 * elements still parse. summaryString and toString format a subset of the fields for logging.
 */
package com.syrerix.webrtc;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Snapshot of native NanoRTSP stats.
 */
public final class NanoRtspStats {
    /**
     * Minimum array length fromRaw accepts; it covers slots 0 to 18, not all 24 long fields.
     */
    static final int RAW_SIZE = 19;

    public final long lastRxActivityMs;
    public final long packetsSent;
    public final long packetsReceived;
    public final long packetsLost;
    public final long nackCount;
    public final long pliCount;
    public final long retransmitCount;
    public final long estimatedBitrateBps;
    public final long rttMs;
    public final long turnRefreshCount;
    public final long permissionCount;
    public final long channelBindCount;
    public final long connectivityCheckCount;
    public final long hostProbeCount;
    public final long srflxProbeCount;
    public final long relayProbeCount;
    public final long pathSwitchCount;
    public final long mediaPacketsQueued;
    public final long mediaPacketsReleased;
    public final long receivedRetransmitCount;
    public final long rawPacketsReceived;
    public final long rawCommandPacketsReceived;
    public final long rawCommandDataPacketsReceived;
    public final long rawCommandAckPacketsReceived;
    /**
     * Never null, because fromRaw maps a null type to an empty string.
     */
    @NonNull
    public final String localCandidateType;
    @NonNull
    public final String remoteCandidateType;

    /**
     * Private, so fromRaw is the only way to build an instance and the non-null candidate type
     * rule always holds.
     */
    private NanoRtspStats(
            long lastRxActivityMs,
            long packetsSent,
            long packetsReceived,
            long packetsLost,
            long nackCount,
            long pliCount,
            long retransmitCount,
            long estimatedBitrateBps,
            long rttMs,
            long turnRefreshCount,
            long permissionCount,
            long channelBindCount,
            long connectivityCheckCount,
            long hostProbeCount,
            long srflxProbeCount,
            long relayProbeCount,
            long pathSwitchCount,
            long mediaPacketsQueued,
            long mediaPacketsReleased,
            long receivedRetransmitCount,
            long rawPacketsReceived,
            long rawCommandPacketsReceived,
            long rawCommandDataPacketsReceived,
            long rawCommandAckPacketsReceived,
            @NonNull String localCandidateType,
            @NonNull String remoteCandidateType
    ) {
        this.lastRxActivityMs = lastRxActivityMs;
        this.packetsSent = packetsSent;
        this.packetsReceived = packetsReceived;
        this.packetsLost = packetsLost;
        this.nackCount = nackCount;
        this.pliCount = pliCount;
        this.retransmitCount = retransmitCount;
        this.estimatedBitrateBps = estimatedBitrateBps;
        this.rttMs = rttMs;
        this.turnRefreshCount = turnRefreshCount;
        this.permissionCount = permissionCount;
        this.channelBindCount = channelBindCount;
        this.connectivityCheckCount = connectivityCheckCount;
        this.hostProbeCount = hostProbeCount;
        this.srflxProbeCount = srflxProbeCount;
        this.relayProbeCount = relayProbeCount;
        this.pathSwitchCount = pathSwitchCount;
        this.mediaPacketsQueued = mediaPacketsQueued;
        this.mediaPacketsReleased = mediaPacketsReleased;
        this.receivedRetransmitCount = receivedRetransmitCount;
        this.rawPacketsReceived = rawPacketsReceived;
        this.rawCommandPacketsReceived = rawCommandPacketsReceived;
        this.rawCommandDataPacketsReceived = rawCommandDataPacketsReceived;
        this.rawCommandAckPacketsReceived = rawCommandAckPacketsReceived;
        this.localCandidateType = localCandidateType;
        this.remoteCandidateType = remoteCandidateType;
    }

    @Nullable
    static NanoRtspStats fromRaw(
            @Nullable long[] raw,
            @Nullable String localCandidateType,
            @Nullable String remoteCandidateType
    ) {
        // A null or too-short array yields null rather than a partly filled object; for example,
        // an 18-element array returns null.
        if (raw == null || raw.length < RAW_SIZE) {
            return null;
        }
        // Array slots map to fields in declaration order. Slots 19 to 23 fill
        // receivedRetransmitCount through rawCommandAckPacketsReceived when present. For example,
        // a 21-element array sets receivedRetransmitCount and rawPacketsReceived and leaves the
        // three raw command counters at 0. Elements past index 23 are ignored.
        return new NanoRtspStats(
                raw[0], raw[1], raw[2], raw[3],
                raw[4], raw[5], raw[6], raw[7], raw[8],
                raw[9], raw[10], raw[11], raw[12], raw[13], raw[14],
                raw[15], raw[16], raw[17], raw[18], raw.length > 19 ? raw[19] : 0L,
                raw.length > 20 ? raw[20] : 0L, raw.length > 21 ? raw[21] : 0L, raw.length > 22 ? raw[22] : 0L,
                raw.length > 23 ? raw[23] : 0L, normalizeType(localCandidateType), normalizeType(remoteCandidateType)
        );
    }

    @NonNull
    private static String normalizeType(@Nullable String type) {
        return type == null ? "" : type;
    }

    @NonNull
    public String summaryString() {
        // Reports only the candidate types, RTT, and the loss and recovery counters; the probe,
        // TURN and queue counters are left out.
        return "local=" + localCandidateType
                + " remote=" + remoteCandidateType
                + " rtt=" + rttMs + "ms"
                + " nack=" + nackCount
                + " pli=" + pliCount
                + " lost=" + packetsLost
                + " retransmit=" + retransmitCount
                + " receivedRetransmit=" + receivedRetransmitCount
                + " pathSwitch=" + pathSwitchCount;
    }

    @NonNull
    @Override
    public String toString() {
        // Wraps summaryString in the class name, so both outputs share one field list.
        return "NanoRtspStats{" + summaryString() + "}";
    }
}
