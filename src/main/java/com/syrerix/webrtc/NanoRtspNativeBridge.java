/*
 * Wraps one native transport instance behind a long handle, and exposes ICE server setup, SDP
 * answer and offer handling, socket binding, connectivity checks, polling, media and data sending,
 * and stats as synchronized Java methods. create() must return true first. Until then, and after
 * destroy(), every other method checks the handle and returns false, null or -1, or does nothing.
 * close() calls into the native instance but keeps the handle, while destroy() releases it and
 * zeroes it so create() can build a new one. The private on* methods forward events to the
 * Callback given at construction and skip them when it is null.
 */
package com.syrerix.webrtc;

import android.util.Log;

import androidx.annotation.Nullable;

import org.webrtc.PeerConnection;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

final class NanoRtspNativeBridge {
    static final int STATUS_CONNECTING = 0;
    static final int STATUS_CONNECTED = 1;
    static final int STATUS_FAILED = 2;
    static final int STATUS_DISCONNECTED = 3;
    static final int STATUS_CLOSED = 4;
    static final int STATUS_PATH_CHANGED = 5;

    static final int CHANNEL_VIDEO = 1;
    static final int CHANNEL_AUDIO = 2;
    static final int CHANNEL_FILE = 3;
    static final int CHANNEL_COMMAND = 4;

    /**
     * Receiver for the events forwarded by the private on* methods below; data and media payloads
     * may arrive as null.
     */
    interface Callback {
        void onNativeStateChanged(int oldState);
        void onNativeConnectionStatusChanged(int status);
        void onNativeData(int channelNumber, @Nullable byte[] data);
        void onNativeMedia(
                int channelNumber,
                int frameType,
                boolean isKeyFrame,
                long timestampUs,
                int rtpTimestamp,
                @Nullable byte[] payload
        );
        void onNativeKeyframeRequest(int channel);
    }

    private static final String TAG = "NanoRtspBridge";

    private final Callback callback;
    /**
     * Handle returned by nativeCreate, where zero means no native instance exists; every method
     * that reads or writes it is synchronized on this object.
     */
    private long nativeHandle;

    NanoRtspNativeBridge(Callback callback) {
        this.callback = callback;
    }

    synchronized boolean create(List<PeerConnection.IceServer> iceServers, boolean enableKeepalive) {
        // A second create() keeps the existing instance and ignores the new server list and
        // keepalive flag.
        if (nativeHandle != 0L) {
            return true;
        }

        // Four parallel lists with one entry per accepted server, so index i in each list
        // describes the same server.
        List<String> urls = new ArrayList<>();
        List<String> usernames = new ArrayList<>();
        List<String> credentials = new ArrayList<>();
        List<Integer> priorities = new ArrayList<>();

        if (iceServers != null) {
            for (PeerConnection.IceServer iceServer : iceServers) {
                if (iceServer == null) {
                    continue;
                }
                List<String> iceUrls = iceServer.urls != null ? iceServer.urls : Collections.emptyList();
                if (iceUrls.isEmpty()) {
                    continue;
                }
                // Only the first URL of each server is passed on, and a null or empty first URL
                // skips the whole server even if later URLs exist.
                String iceUrl = iceUrls.get(0);
                if (iceUrl == null || iceUrl.isEmpty()) {
                    continue;
                }
                urls.add(iceUrl);
                // A missing username or password becomes an empty string, so the arrays handed to
                // native code hold no nulls.
                usernames.add(iceServer.username != null ? iceServer.username : "");
                credentials.add(iceServer.password != null ? iceServer.password : "");
                // Priorities rise by ten in list order: the first accepted server gets 10, the
                // second 20, the third 30. Skipped servers take no slot because size() counts only
                // accepted entries.
                priorities.add(10 + (priorities.size() * 10));
            }
        }

        // If nativeCreate returns zero, the bridge stays unready, create() reports false, and it
        // may be called again.
        nativeHandle = nativeCreate(
                enableKeepalive,
                resolveAdvertisedLocalIp(),
                urls.toArray(new String[0]),
                usernames.toArray(new String[0]),
                credentials.toArray(new String[0]),
                toIntArray(priorities)
        );
        return nativeHandle != 0L;
    }

    synchronized @Nullable String createAnswer() {
        if (nativeHandle == 0L) {
            return null;
        }
        return nativeCreateAnswer(nativeHandle);
    }

    synchronized boolean bindAndGather(String bindAddress, int port, int timeoutMs) {
        if (nativeHandle == 0L) {
            return false;
        }
        // Any nonzero rc is logged together with the bind address, and only zero counts as
        // success.
        int rc = nativeBindAndGather(nativeHandle, bindAddress, port, timeoutMs);
        if (rc != 0) {
            Log.w(TAG, "bindAndGather failed rc=" + rc + " bindIp=" + bindAddress);
        }
        return rc == 0;
    }

    synchronized boolean setRemoteOffer(String sdp) {
        if (nativeHandle == 0L) {
            return false;
        }
        // A null offer is sent as an empty string rather than null.
        return nativeSetRemoteOffer(nativeHandle, sdp != null ? sdp : "") == 0;
    }

    synchronized boolean start() {
        if (nativeHandle == 0L) {
            return false;
        }
        return nativeStart(nativeHandle) == 0;
    }

    synchronized boolean runConnectivityChecks(int timeoutMs) {
        if (nativeHandle == 0L) {
            return false;
        }
        return nativeRunConnectivityChecks(nativeHandle, timeoutMs) == 0;
    }

    /**
     * Returns true only when nativeTick returns 0; a missing handle also yields false, so callers
     * can't tell the two cases apart from the result.
     */
    synchronized boolean tick(int pollTimeoutMs) {
        if (nativeHandle == 0L) {
            return false;
        }
        return nativeTick(nativeHandle, pollTimeoutMs) == 0;
    }

    /**
     * Returns the native result unchanged, or -1 when no instance exists.
     */
    synchronized int drainMedia() {
        if (nativeHandle == 0L) {
            return -1;
        }
        return nativeDrainMedia(nativeHandle);
    }

    synchronized boolean queueAudio(@Nullable byte[] payload, int offset, int len, int timestamp, boolean keyFrame, int channel) {
        // Range check before the JNI call rejects a null array, non-positive len, negative offset
        // and ranges past the end; for example offset 8 with len 4 on a 10-byte array fails
        // because 12 > 10.
        if (nativeHandle == 0L || payload == null || len <= 0 || offset < 0 || offset + len > payload.length) {
            return false;
        }
        return nativeQueueAudio(nativeHandle, payload, offset, len, timestamp, keyFrame, channel) == 0;
    }

    synchronized boolean sendData(int channel, @Nullable byte[] payload, int offset, int len) {
        // Same range rule as queueAudio, applied before the payload reaches native code.
        if (nativeHandle == 0L || payload == null || len <= 0 || offset < 0 || offset + len > payload.length) {
            return false;
        }
        return nativeSendData(nativeHandle, channel, payload, offset, len) == 0;
    }

    synchronized boolean sendRtcpPli(int mediaSsrc) {
        if (nativeHandle == 0L) {
            return false;
        }
        return nativeSendRtcpPli(nativeHandle, mediaSsrc) == 0;
    }

    synchronized boolean releaseChannelResources(int channel) {
        if (nativeHandle == 0L) {
            return false;
        }
        return nativeReleaseChannelResources(nativeHandle, channel) == 0;
    }

    synchronized @Nullable NanoRtspStats getTransportStats() {
        if (nativeHandle == 0L) {
            return null;
        }
        // Three separate native calls feed one snapshot, and fromRaw returns null if the stats
        // array is missing or too short.
        return NanoRtspStats.fromRaw(
                nativeGetStats(nativeHandle),
                nativeGetSelectedLocalCandidateType(nativeHandle),
                nativeGetSelectedRemoteCandidateType(nativeHandle)
        );
    }

    synchronized void close() {
        if (nativeHandle == 0L) {
            return;
        }
        // The handle is kept after close, so the other methods still reach the native instance
        // until destroy() runs.
        nativeClose(nativeHandle);
    }

    synchronized void destroy() {
        if (nativeHandle == 0L) {
            return;
        }
        nativeDestroy(nativeHandle);
        // Zeroing the handle makes later calls return early and lets create() build a fresh
        // instance.
        nativeHandle = 0L;
    }

    synchronized boolean isReady() {
        return nativeHandle != 0L;
    }

    private void onNativeStateChanged(int oldState) {
        if (callback != null) {
            callback.onNativeStateChanged(oldState);
        }
    }

    private void onNativeConnectionStatusChanged(int status) {
        if (callback != null) {
            callback.onNativeConnectionStatusChanged(status);
        }
    }

    private void onNativeData(int channelNumber, @Nullable byte[] data) {
        if (callback != null) {
            callback.onNativeData(channelNumber, data);
        }
    }

    private void onNativeMedia(
            int channelNumber,
            int frameType,
            boolean isKeyFrame,
            long timestampUs,
            int rtpTimestamp,
            @Nullable byte[] payload
    ) {
        if (callback != null) {
            callback.onNativeMedia(channelNumber, frameType, isKeyFrame, timestampUs, rtpTimestamp, payload);
        }
    }

    private void onNativeKeyframeRequest(int channel) {
        if (callback != null) {
            callback.onNativeKeyframeRequest(channel);
        }
    }

    /**
     * Unboxes the list into a primitive array for JNI, writing 0 for any null element.
     */
    private int[] toIntArray(List<Integer> values) {
        int[] out = new int[values.size()];
        for (int i = 0; i < values.size(); i++) {
            Integer value = values.get(i);
            out[i] = value != null ? value : 0;
        }
        return out;
    }

    private String resolveAdvertisedLocalIp() {
        String fallback = "0.0.0.0";
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return fallback;
            }
            String anyIpv4 = null;
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface == null || !networkInterface.isUp() || networkInterface.isLoopback() || networkInterface.isVirtual()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // IPv6 and loopback addresses are skipped, so an interface that has only IPv6
                    // addresses contributes nothing.
                    if (!(address instanceof Inet4Address) || address.isLoopbackAddress()) {
                        continue;
                    }
                    String host = address.getHostAddress();
                    if (host == null || host.isEmpty()) {
                        continue;
                    }
                    // A site-local address (10/8, 172.16/12, 192.168/16) returns immediately,
                    // ahead of any non-site-local address remembered from an earlier interface.
                    if (address.isSiteLocalAddress()) {
                        return host;
                    }
                    if (anyIpv4 == null) {
                        anyIpv4 = host;
                    }
                }
            }
            return anyIpv4 != null ? anyIpv4 : fallback;
        } catch (SocketException ignored) {
            return fallback;
        }
    }

    /**
     * Every int-returning native call uses 0 for success, which the wrappers above turn into a
     * boolean.
     */
    private native long nativeCreate(boolean enableKeepalive, String localIp, String[] urls, String[] usernames, String[] credentials, int[] priorities);
    private native String nativeCreateAnswer(long nativeHandle);
    private native int nativeBindAndGather(long nativeHandle, String bindAddress, int port, int timeoutMs);
    private native int nativeSetRemoteOffer(long nativeHandle, String sdp);
    private native int nativeStart(long nativeHandle);
    private native int nativeRunConnectivityChecks(long nativeHandle, int timeoutMs);
    private native int nativeTick(long nativeHandle, int pollTimeoutMs);
    private native int nativeDrainMedia(long nativeHandle);
    private native int nativeQueueAudio(long nativeHandle, byte[] payload, int offset, int len, int timestamp, boolean keyFrame, int channel);
    private native int nativeSendData(long nativeHandle, int channel, byte[] payload, int offset, int len);
    private native int nativeSendRtcpPli(long nativeHandle, int mediaSsrc);
    private native int nativeReleaseChannelResources(long nativeHandle, int channel);
    private native long[] nativeGetStats(long nativeHandle);
    private native String nativeGetSelectedLocalCandidateType(long nativeHandle);
    private native String nativeGetSelectedRemoteCandidateType(long nativeHandle);
    private native int nativeClose(long nativeHandle);
    private native void nativeDestroy(long nativeHandle);

    static {
        // Loads the JNI library when the class is first initialised, before any native method can
        // run.
        System.loadLibrary("nax-nano-rtsp");
    }
}
