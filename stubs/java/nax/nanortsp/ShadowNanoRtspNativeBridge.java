/*
 * Stand-in for the native library nax-nano-rtsp behind com.syrerix.webrtc.NanoRtspNativeBridge (its
 * 17 native methods), which isn't in the tree: a Robolectric shadow, registered in
 * robolectric.properties. Each session answers the remote offer with its own host candidate, runs
 * connectivity checks, and carries data channels and media over NanoRtspLink; it calls the
 * bridge's Java callbacks by name, as the library does.
 */
package nax.nanortsp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(className = "com.syrerix.webrtc.NanoRtspNativeBridge", isInAndroidSdk = false)
public class ShadowNanoRtspNativeBridge {
    private static final int CONNECTING = 0, CONNECTED = 1, FAILED = 2, DISCONNECTED = 3, CLOSED = 4;
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, Session> SESSIONS = new ConcurrentHashMap<>();

    @RealObject
    private Object bridge;

    private static final class Session {
        String localIp;
        String offer;
        InetSocketAddress remoteCandidate;
        NanoRtspLink link;
        int status = -1;
        long pliCount;
        long checkCount;
        final ArrayDeque<NanoRtspLink.Packet> media = new ArrayDeque<>();
        long mediaQueued;
        long mediaReleased;
    }

    /**
     * Robolectric runs this empty body in place of the bridge class's own static initializer, so
     * none of that initializer's work happens under this shadow, unlike on a device, where the
     * class's static initializer runs the first time the class is used.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected long nativeCreate(boolean enableKeepalive, String localIp, String[] urls, String[] usernames,
                                String[] credentials, int[] priorities) {
        Session s = new Session();
        s.localIp = localIp;
        long handle = NEXT_HANDLE.getAndIncrement();
        SESSIONS.put(handle, s);
        return handle;
    }

    @Implementation
    protected int nativeSetRemoteOffer(long handle, String sdp) {
        Session s = SESSIONS.get(handle);
        InetSocketAddress candidate = NanoRtspLink.candidate(sdp);
        if (s == null || !sdp.startsWith("v=0") || candidate == null) return -1;
        s.offer = sdp;
        s.remoteCandidate = candidate;
        return 0;
    }

    /** Binds where the remote candidate can be reached: loopback for a loopback camera. */
    @Implementation
    protected int nativeBindAndGather(long handle, String bindAddress, int port, int timeoutMs) {
        Session s = SESSIONS.get(handle);
        if (s == null || s.remoteCandidate == null) return -1;
        try {
            InetAddress remote = s.remoteCandidate.getAddress();
            InetAddress bind = remote.isLoopbackAddress() ? remote : InetAddress.getByName(bindAddress);
            s.link = new NanoRtspLink(bind);
            s.link.setRemote(s.remoteCandidate);
            if (remote.isLoopbackAddress()) s.localIp = remote.getHostAddress();
            return 0;
        } catch (IOException e) {
            return -2;
        }
    }

    /** The offer's media sections, answered with this session's host candidate. */
    @Implementation
    protected String nativeCreateAnswer(long handle) {
        Session s = SESSIONS.get(handle);
        if (s == null || s.link == null) return null;
        StringBuilder sb = new StringBuilder("v=0\r\no=- " + handle + " 1 IN IP4 " + s.localIp + "\r\n");
        for (String line : s.offer.split("\r?\n")) {
            if (line.isEmpty() || line.startsWith("v=") || line.startsWith("o=") || line.startsWith("a=candidate:")) continue;
            sb.append(line).append("\r\n");
        }
        return sb.append(NanoRtspLink.candidateLine(s.localIp, s.link.port())).toString();
    }

    @Implementation
    protected int nativeRunConnectivityChecks(long handle, int timeoutMs) {
        Session s = SESSIONS.get(handle);
        if (s == null || s.link == null) return -1;
        setStatus(s, CONNECTING);
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (System.currentTimeMillis() < end) {
                s.link.send(NanoRtspLink.CHECK);
                s.checkCount++;
                NanoRtspLink.Packet p = s.link.receive(100);
                if (p != null && p.kind == NanoRtspLink.CHECK_REPLY) {
                    setStatus(s, CONNECTED);
                    return 0;
                }
                if (p != null) handle(s, p);
            }
        } catch (IOException ignored) {
        }
        setStatus(s, FAILED);
        return -1;
    }

    @Implementation
    protected int nativeStart(long handle) {
        Session s = SESSIONS.get(handle);
        return s != null && s.status == CONNECTED ? 0 : -1;
    }

    @Implementation
    protected int nativeTick(long handle, int pollTimeoutMs) {
        Session s = SESSIONS.get(handle);
        if (s == null || s.link == null || s.status != CONNECTED) return -1;
        try {
            NanoRtspLink.Packet p = s.link.receive(pollTimeoutMs);
            if (p != null) handle(s, p);
            return 0;
        } catch (IOException e) {
            setStatus(s, FAILED);
            return -1;
        }
    }

    @Implementation
    protected int nativeDrainMedia(long handle) {
        Session s = SESSIONS.get(handle);
        if (s == null) return -1;
        int count = 0;
        NanoRtspLink.Packet p;
        while ((p = s.media.poll()) != null) {
            s.mediaReleased++;
            count++;
            call("onNativeMedia", new Class<?>[]{int.class, int.class, boolean.class, long.class, int.class, byte[].class},
                    p.channel, p.frameType, p.keyFrame, p.timestampUs, p.rtpTimestamp, p.payload);
        }
        return count;
    }

    @Implementation
    protected int nativeQueueAudio(long handle, byte[] payload, int offset, int len, int timestamp, boolean keyFrame, int channel) {
        Session s = SESSIONS.get(handle);
        if (s == null || s.link == null) return -1;
        try {
            s.link.sendMedia(channel, 0, keyFrame, timestamp, timestamp, payload, offset, len);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected int nativeSendData(long handle, int channel, byte[] payload, int offset, int len) {
        Session s = SESSIONS.get(handle);
        if (s == null || s.link == null) return -1;
        try {
            s.link.sendData(channel, payload, offset, len);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected int nativeSendRtcpPli(long handle, int mediaSsrc) {
        Session s = SESSIONS.get(handle);
        if (s == null || s.link == null || s.status != CONNECTED) return -1;
        try {
            s.link.send(NanoRtspLink.PLI);
            s.pliCount++;
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected int nativeReleaseChannelResources(long handle, int channel) {
        Session s = SESSIONS.get(handle);
        if (s == null) return -1;
        s.media.removeIf(p -> p.channel == channel);
        return 0;
    }

    @Implementation
    protected long[] nativeGetStats(long handle) {
        Session s = SESSIONS.get(handle);
        if (s == null) return null;
        long[] raw = new long[19];
        if (s.link != null) {
            raw[0] = s.link.lastRxMs;
            raw[1] = s.link.packetsSent;
            raw[2] = s.link.packetsReceived;
        }
        raw[5] = s.pliCount;
        raw[12] = s.checkCount;
        raw[13] = s.checkCount;
        raw[17] = s.mediaQueued;
        raw[18] = s.mediaReleased;
        return raw;
    }

    @Implementation
    protected String nativeGetSelectedLocalCandidateType(long handle) {
        return "host";
    }

    @Implementation
    protected String nativeGetSelectedRemoteCandidateType(long handle) {
        return "host";
    }

    @Implementation
    protected int nativeClose(long handle) {
        Session s = SESSIONS.get(handle);
        if (s == null) return -1;
        if (s.link != null && s.status == CONNECTED) {
            try {
                s.link.send(NanoRtspLink.BYE);
            } catch (IOException ignored) {
            }
        }
        setStatus(s, CLOSED);
        return 0;
    }

    @Implementation
    protected void nativeDestroy(long handle) {
        Session s = SESSIONS.remove(handle);
        if (s != null && s.link != null) s.link.close();
    }

    private void handle(Session s, NanoRtspLink.Packet p) throws IOException {
        switch (p.kind) {
            case NanoRtspLink.CHECK:
                s.link.send(NanoRtspLink.CHECK_REPLY);
                break;
            case NanoRtspLink.DATA:
                call("onNativeData", new Class<?>[]{int.class, byte[].class}, p.channel, p.payload);
                break;
            case NanoRtspLink.MEDIA:
                s.media.add(p);
                s.mediaQueued++;
                break;
            case NanoRtspLink.PLI:
                call("onNativeKeyframeRequest", new Class<?>[]{int.class}, 1);
                break;
            case NanoRtspLink.BYE:
                setStatus(s, DISCONNECTED);
                break;
            default:
                break;
        }
    }

    private void setStatus(Session s, int status) {
        if (s.status == status) return;
        int old = s.status;
        s.status = status;
        call("onNativeStateChanged", new Class<?>[]{int.class}, old);
        call("onNativeConnectionStatusChanged", new Class<?>[]{int.class}, status);
    }

    private void call(String name, Class<?>[] types, Object... args) {
        try {
            Method method = bridge.getClass().getDeclaredMethod(name, types);
            method.setAccessible(true);
            method.invoke(bridge, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }
}
