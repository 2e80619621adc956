/*
 * Stand-in: the WebRTC side of a camera, for the camera stand-in and the tests. It offers video
 * (H.264), audio (PCMA) and the data channels on a loopback host candidate, answers connectivity
 * checks, keeps the device's data points (201 reads them, 202 writes them; dp_list is one of them),
 * and sends video, audio and files in the framing of the app's protocol parser.
 */
package nax.nanortsp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

public class CameraWebRtcPeer {
    public static final int CHANNEL_VIDEO = 1, CHANNEL_AUDIO = 2, CHANNEL_FILE = 3, CHANNEL_COMMAND = 4;
    public static final int PT_H264 = 96, PT_PCMA = 8;
    private static final int FILE_SLICE = 8 * 1024;

    private final JSONObject dataPoints;
    private final NanoRtspLink link;
    private final Thread thread;
    private volatile boolean running = true;
    public volatile long audioBytesReceived;
    public volatile int keyframeRequests;

    public CameraWebRtcPeer(JSONObject dataPoints) throws IOException {
        this.dataPoints = dataPoints;
        link = new NanoRtspLink(InetAddress.getLoopbackAddress());
        thread = new Thread(this::loop, "CameraWebRtcPeer");
        thread.setDaemon(true);
        thread.start();
    }

    public String createOffer() {
        String ip = InetAddress.getLoopbackAddress().getHostAddress();
        return "v=0\r\no=- " + link.port() + " 1 IN IP4 " + ip + "\r\ns=-\r\nt=0 0\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF " + PT_H264 + "\r\na=rtpmap:" + PT_H264 + " H264/90000\r\na=sendonly\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF " + PT_PCMA + "\r\na=rtpmap:" + PT_PCMA + " PCMA/8000\r\na=sendrecv\r\n"
                + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n"
                + NanoRtspLink.candidateLine(ip, link.port());
    }

    public void setAnswer(String sdp) {
        link.setRemote(NanoRtspLink.candidate(sdp));
    }

    public synchronized JSONObject dataPoints() {
        return dataPoints;
    }

    public void sendVideo(byte[] accessUnit, boolean keyFrame, long timestampUs) throws IOException {
        link.sendMedia(CHANNEL_VIDEO, PT_H264, keyFrame, timestampUs, (int) (timestampUs * 90 / 1000), accessUnit, 0, accessUnit.length);
    }

    public void sendAudio(byte[] pcma, long timestampUs) throws IOException {
        link.sendMedia(CHANNEL_AUDIO, PT_PCMA, false, timestampUs, (int) (timestampUs * 8 / 1000), pcma, 0, pcma.length);
    }

    /** The file in slices: first (-6), middle (-5), last (-4), or one packet (0) when it fits. */
    public void sendFile(int mediaId, byte[] content) throws IOException {
        int offset = 0;
        do {
            int len = Math.min(FILE_SLICE, content.length - offset);
            boolean first = offset == 0, last = offset + len == content.length;
            int flag = first && last ? 0 : first ? -6 : last ? -4 : -5;
            byte[] packet = frame(52, flag, mediaId, content.length, content, offset, len);
            link.sendData(CHANNEL_FILE, packet, 0, packet.length);
            offset += len;
        } while (offset < content.length);
    }

    public void close() {
        running = false;
        thread.interrupt();
        link.close();
    }

    private void loop() {
        while (running) {
            try {
                NanoRtspLink.Packet p = link.receive(200);
                if (p == null) continue;
                if (p.kind == NanoRtspLink.CHECK) {
                    if (link.remote() == null) link.setRemote(p.source);
                    link.send(NanoRtspLink.CHECK_REPLY);
                } else if (p.kind == NanoRtspLink.DATA && p.channel == CHANNEL_COMMAND) {
                    onCommand(p.payload);
                } else if (p.kind == NanoRtspLink.MEDIA && p.channel == CHANNEL_AUDIO) {
                    audioBytesReceived += p.payload.length;
                } else if (p.kind == NanoRtspLink.PLI) {
                    keyframeRequests++;
                }
            } catch (IOException | JSONException e) {
                if (!running) return;
            }
        }
    }

    /** A 16-byte header (version, hType, flag, mediaId, frameLen, dataLen) and the JSON command. */
    private void onCommand(byte[] packet) throws IOException, JSONException {
        ByteBuffer in = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        if (packet.length < 16 || in.getShort(1) != 0) return;
        String json = new String(packet, 16, in.getInt(12), StandardCharsets.UTF_8);
        JSONObject command = new JSONObject(json);
        int type = command.optInt("type");
        JSONObject reply = new JSONObject().put("type", type);
        synchronized (this) {
            for (Iterator<String> keys = command.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (key.equals("type")) continue;
                if (type == 202) dataPoints.put(key, command.get(key));
                if (dataPoints.has(key)) reply.put(key, dataPoints.get(key));
            }
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        byte[] out = frame(0, 0, 0, body.length, body, 0, body.length);
        link.sendData(CHANNEL_COMMAND, out, 0, out.length);
    }

    private static byte[] frame(int hType, int flag, int mediaId, int frameLen, byte[] data, int offset, int len) {
        ByteBuffer out = ByteBuffer.allocate(16 + len).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) 0).putShort((short) hType).put((byte) flag).putInt(mediaId).putInt(frameLen).putInt(len);
        return out.put(data, offset, len).array();
    }
}
