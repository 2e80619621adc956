/*
 * Stand-in: the wire of the nax-nano-rtsp native library (its ICE/RTP transport), which isn't in the
 * tree. One UDP socket per side carries connectivity checks, data-channel bytes and media frames
 * between the app's session (ShadowNanoRtspNativeBridge) and a camera (CameraWebRtcPeer), each
 * datagram tagged with its kind. Used on loopback only. As a data channel does, it delivers each data
 * message once and in order: messages are numbered, the receiver acknowledges the next number it
 * expects and drops any other, and the sender keeps at most WINDOW unacknowledged messages and sends
 * them again until they are acknowledged.
 */
package nax.nanortsp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

public final class NanoRtspLink {
    public static final byte CHECK = 'C';
    public static final byte CHECK_REPLY = 'K';
    public static final byte DATA = 'D';
    public static final byte MEDIA = 'M';
    public static final byte PLI = 'P';
    public static final byte BYE = 'B';
    public static final byte ACK = 'A';
    private static final int MEDIA_HEADER = 16;
    private static final int WINDOW = 16, RESEND_MS = 100, GIVE_UP_MS = 10_000;

    /** One received datagram. */
    public static final class Packet {
        public byte kind;
        public int channel;
        public int frameType;
        public boolean keyFrame;
        public long timestampUs;
        public int rtpTimestamp;
        public byte[] payload;
        public InetSocketAddress source;
    }

    private final DatagramSocket socket;
    private volatile InetSocketAddress remote;
    public long packetsSent;
    public long packetsReceived;
    public long lastRxMs;
    /** the data messages sent and not yet acknowledged, by number (guarded by this), and the numbers sent and expected next */
    private final java.util.TreeMap<Integer, byte[]> unacked = new java.util.TreeMap<>();
    private int nextSeq, expectedSeq;
    /** when the oldest unacknowledged message was last sent, or became the oldest */
    private long resentAt;
    /** the thread taking in datagrams, which gets the acknowledgments and so never waits for them */
    private volatile Thread receiver;

    public NanoRtspLink(InetAddress bindAddress) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(bindAddress, 0));
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void setRemote(InetSocketAddress remote) {
        this.remote = remote;
    }

    public InetSocketAddress remote() {
        return remote;
    }

    public void send(byte kind) throws IOException {
        sendRaw(new byte[]{kind});
    }

    /** Sends a data message, once the window has room (a peer that acknowledges nothing for GIVE_UP_MS is gone). */
    public synchronized void sendData(int channel, byte[] data, int offset, int len) throws IOException {
        long since = System.currentTimeMillis();
        while (unacked.size() >= WINDOW && Thread.currentThread() != receiver) {
            if (socket.isClosed()) throw new IOException("link closed");
            if (System.currentTimeMillis() - since > GIVE_UP_MS) { // any acknowledgment would have made room
                unacked.clear();
                throw new IOException("no acknowledgment");
            }
            try {
                wait(RESEND_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new java.io.InterruptedIOException();
            }
            resendDue();
        }
        byte[] out = ByteBuffer.allocate(6 + len).put(DATA).put((byte) channel).putInt(nextSeq).put(data, offset, len).array();
        if (unacked.isEmpty()) resentAt = System.currentTimeMillis();
        unacked.put(nextSeq++, out);
        sendRaw(out);
    }

    /** Sends the unacknowledged messages again, in order, once the oldest has waited RESEND_MS. */
    private synchronized void resendDue() throws IOException {
        if (unacked.isEmpty() || System.currentTimeMillis() - resentAt < RESEND_MS) return;
        resentAt = System.currentTimeMillis();
        for (byte[] out : unacked.values()) sendRaw(out);
    }

    public void sendMedia(int channel, int frameType, boolean keyFrame, long timestampUs, int rtpTimestamp,
                          byte[] payload, int offset, int len) throws IOException {
        ByteBuffer out = ByteBuffer.allocate(MEDIA_HEADER + len);
        out.put(MEDIA).put((byte) channel).put((byte) frameType).put((byte) (keyFrame ? 1 : 0))
                .putLong(timestampUs).putInt(rtpTimestamp).put(payload, offset, len);
        sendRaw(out.array());
    }

    private void sendRaw(byte[] bytes) throws IOException {
        InetSocketAddress to = remote;
        if (to == null) throw new IOException("no remote candidate");
        socket.send(new DatagramPacket(bytes, bytes.length, to));
        packetsSent++;
    }

    /**
     * Waits up to timeoutMs for one datagram; null on timeout, and for an acknowledgment or a data
     * message out of order (dropped: its sender sends it again).
     */
    public Packet receive(int timeoutMs) throws IOException {
        receiver = Thread.currentThread();
        resendDue();
        byte[] buf = new byte[65536];
        DatagramPacket dp = new DatagramPacket(buf, buf.length);
        socket.setSoTimeout(Math.max(1, timeoutMs));
        try {
            socket.receive(dp);
        } catch (SocketTimeoutException e) {
            return null;
        }
        packetsReceived++;
        lastRxMs = System.currentTimeMillis();
        ByteBuffer in = ByteBuffer.wrap(buf, 0, dp.getLength());
        Packet p = new Packet();
        p.source = (InetSocketAddress) dp.getSocketAddress();
        p.kind = in.get();
        if (p.kind == ACK && in.remaining() >= 4) {
            synchronized (this) {
                java.util.Map<Integer, byte[]> acknowledged = unacked.headMap(in.getInt());
                if (!acknowledged.isEmpty()) resentAt = System.currentTimeMillis();
                acknowledged.clear();
                notifyAll();
            }
            return null;
        } else if (p.kind == DATA && in.remaining() >= 5) {
            p.channel = in.get();
            boolean next = in.getInt() == expectedSeq;
            if (next) expectedSeq++;
            sendRaw(ByteBuffer.allocate(5).put(ACK).putInt(expectedSeq).array());
            if (!next) return null;
        } else if (p.kind == MEDIA && in.remaining() >= MEDIA_HEADER - 1) {
            p.channel = in.get();
            p.frameType = in.get() & 0xff;
            p.keyFrame = in.get() != 0;
            p.timestampUs = in.getLong();
            p.rtpTimestamp = in.getInt();
        }
        p.payload = new byte[in.remaining()];
        in.get(p.payload);
        return p;
    }

    public void close() {
        socket.close();
    }

    /** The address and port of the first host candidate of an SDP, or null. */
    public static InetSocketAddress candidate(String sdp) {
        if (sdp == null) return null;
        for (String line : sdp.split("\r?\n")) {
            // a=candidate:<foundation> <component> udp <priority> <ip> <port> typ <type>
            if (line.startsWith("a=candidate:")) {
                String[] f = line.split(" ");
                if (f.length >= 6) {
                    return new InetSocketAddress(f[4], Integer.parseInt(f[5].trim()));
                }
            }
        }
        return null;
    }

    public static String candidateLine(String ip, int port) {
        return "a=candidate:1 1 udp 2130706431 " + ip + " " + port + " typ host\r\n";
    }
}
