/*
 * Stand-in: the wire of the nax-nano-rtsp native library (its ICE/RTP transport), which isn't in the
 * tree. One UDP socket per side carries connectivity checks, data-channel bytes and media frames
 * between the app's session (ShadowNanoRtspNativeBridge) and a camera (CameraWebRtcPeer), each
 * datagram tagged with its kind. Used on loopback only.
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
    private static final int MEDIA_HEADER = 16;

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

    public void sendData(int channel, byte[] data, int offset, int len) throws IOException {
        byte[] out = new byte[2 + len];
        out[0] = DATA;
        out[1] = (byte) channel;
        System.arraycopy(data, offset, out, 2, len);
        sendRaw(out);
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

    /** Waits up to timeoutMs for one datagram; null on timeout. */
    public Packet receive(int timeoutMs) throws IOException {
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
        if (p.kind == DATA && in.hasRemaining()) {
            p.channel = in.get();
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
