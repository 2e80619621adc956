/*
 * Stand-in: the WebRTC side of a camera, for the camera stand-in and the tests. It offers video
 * (H.264), audio (PCMA) and the data channels on a loopback host candidate, answers connectivity
 * checks, keeps the device's data points (201 reads them, 202 writes them; dp_list is one of them),
 * and sends video, audio and files in the framing of the app's protocol parser. Given an SD card, it is
 * a camera's: it reports the data points of the WebRTC screens, lists its recordings' dates (replay_idx)
 * and a date's minutes (replay_vlist), plays one (replay: its picture in H.264 through Debian's ffmpeg
 * and its replay_time each second; replay_pause; play_src 2 holds the live picture), sends one (file_download),
 * keeps its saved areas (roi_info, roi_add, roi_edit, roi_del), pans (motor_move) and turns to an area
 * (motor_position); each command it gets goes on the list it is given.
 */
package nax.nanortsp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CameraWebRtcPeer {
    public static final int CHANNEL_VIDEO = 1, CHANNEL_AUDIO = 2, CHANNEL_FILE = 3, CHANNEL_COMMAND = 4;
    public static final int PT_H264 = 96, PT_PCMA = 8;
    private static final int FILE_SLICE = 8 * 1024;

    private final JSONObject dataPoints;
    private final NanoRtspLink link;
    private final Thread thread;
    private volatile boolean running = true;
    public volatile int keyframeRequests;
    private static final String[] SCREENS_DATA_POINTS = {"motor_move", "motor_position", "roi_info", "roi_add", "roi_del", "roi_edit",
            "play_src", "replay_idx", "replay_vlist", "replay", "replay_pause", "file_download"};
    /** The SD card's recordings (date yyyyMMdd to "hhmm" to the AVI), or null; what it got; where it looks; the replay playing. */
    private final Map<Integer, ? extends Map<String, byte[]>> sdcard;
    private final List<JSONObject> got;
    private final java.io.ByteArrayOutputStream heard;
    private int hor, ver;
    private volatile int replays;
    private volatile boolean paused;

    public CameraWebRtcPeer(JSONObject dataPoints) throws IOException, JSONException {
        this(dataPoints, null, new ArrayList<>(), new java.io.ByteArrayOutputStream());
    }

    /** heard: where the audio that it receives (the phone's talk) goes. */
    public CameraWebRtcPeer(JSONObject dataPoints, Map<Integer, ? extends Map<String, byte[]>> sdcard, List<JSONObject> got,
                            java.io.ByteArrayOutputStream heard) throws IOException, JSONException {
        this.dataPoints = dataPoints;
        this.sdcard = sdcard;
        this.got = got;
        this.heard = heard;
        if (sdcard != null) {
            JSONObject dps = new JSONObject();
            for (String dp : SCREENS_DATA_POINTS) dps.put(dp, new org.json.JSONArray());
            if (!dataPoints.has("dp_list")) dataPoints.put("dp_list", new org.json.JSONArray().put(dps));
            if (!dataPoints.has("roi_info")) dataPoints.put("roi_info", new JSONObject().put("success", true).put("data", new org.json.JSONArray()));
            dataPoints.remove("play_src"); // a new session starts on its live picture
        }
        link = new NanoRtspLink(InetAddress.getLoopbackAddress());
        thread = new Thread(this::loop, "CameraWebRtcPeer");
        thread.setDaemon(true);
        thread.start();
    }

    public int audioBytesReceived() {
        return heard.size();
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

    /** Whether it sends its live picture: not while the app has it play from its card (play_src 2). */
    public synchronized boolean live() {
        return dataPoints.optInt("play_src") != 2;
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
            java.util.concurrent.locks.LockSupport.parkNanos(1_000_000); // as its uplink paces them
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
                    heard.write(p.payload, 0, p.payload.length);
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
        got.add(new JSONObject(json));
        int type = command.optInt("type");
        JSONObject reply = new JSONObject().put("type", type);
        synchronized (this) {
            for (Iterator<String> keys = command.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (key.equals("type")) continue;
                if (sdcard != null) act(type, key, command.get(key));
                if (type == 202) dataPoints.put(key, command.get(key));
                if (dataPoints.has(key)) reply.put(key, dataPoints.get(key));
            }
        }
        sendJson(reply);
    }

    /** What the camera does with a command of the WebRTC screens, before it keeps and answers it. */
    private void act(int type, String key, Object value) throws JSONException {
        JSONObject body = value instanceof JSONObject ? (JSONObject) value : new JSONObject();
        org.json.JSONArray areas = dataPoints.getJSONObject("roi_info").getJSONArray("data");
        int idx = body.optInt("idx", -1);
        switch (type + key) {
            case "201replay_idx": { // the dates that hold recordings, newest first
                List<Integer> dates = new ArrayList<>(sdcard.keySet());
                dates.sort(java.util.Collections.reverseOrder());
                org.json.JSONArray axis = new org.json.JSONArray();
                for (int date : dates) if (!sdcard.get(date).isEmpty()) axis.put(String.valueOf(date));
                dataPoints.put(key, new JSONObject().put("success", true).put("timeAxis", axis));
                break;
            }
            case "201replay_vlist": { // a date's recordings: each hour with a bit for each minute that starts one
                Map<Integer, Long> hours = new java.util.TreeMap<>();
                Map<String, byte[]> day = sdcard.get(body.optInt("date"));
                for (String hhmm : day == null ? List.<String>of() : day.keySet()) {
                    hours.merge(Integer.parseInt(hhmm.substring(0, 2)), 1L << Integer.parseInt(hhmm.substring(2)), (a, b) -> a | b);
                }
                org.json.JSONArray links = new org.json.JSONArray();
                for (Map.Entry<Integer, Long> h : hours.entrySet()) links.put(new JSONObject().put("hour", h.getKey()).put("minSeg", h.getValue()).put("reminder", 0));
                dataPoints.put(key, new JSONObject().put("date", body.optInt("date")).put("success", true).put("hourCount", hours.size()).put("dateHourLink", links));
                break;
            }
            case "202replay":
                body.put("success", recording(body) != null);
                paused = false;
                replay(body, ++replays);
                break;
            case "202replay_pause":
                paused = Boolean.TRUE.equals(value);
                break;
            case "202play_src":
                if (!Integer.valueOf(2).equals(value)) replays++; // back to the live picture
                break;
            case "202file_download":
                sendRecording(body);
                break;
            case "202motor_move": // 0 up, 1 down, 2 left, 3 right
                int move = (Integer) value;
                hor += move == 2 ? -1 : move == 3 ? 1 : 0;
                ver += move == 0 ? 1 : move == 1 ? -1 : 0;
                break;
            case "202motor_position": // it turns to a saved area
                if (idx >= 0 && idx < areas.length()) {
                    hor = areas.getJSONObject(idx).optInt("hor");
                    ver = areas.getJSONObject(idx).optInt("ver");
                }
                body.put("hor", hor).put("ver", ver).put("success", idx >= 0 && idx < areas.length());
                break;
            case "202roi_add": // an area where it looks now
                areas.put(new JSONObject().put("name", body.optString("name")).put("hor", hor).put("ver", ver));
                break;
            case "202roi_edit":
                if (idx >= 0 && idx < areas.length()) areas.getJSONObject(idx).put("name", body.optString("name"));
                break;
            case "202roi_del":
                if (idx >= 0 && idx < areas.length()) areas.remove(idx);
                break;
            default:
                break;
        }
    }

    private byte[] recording(JSONObject at) {
        Map<String, byte[]> day = sdcard.get(at.optInt("date"));
        return day == null ? null : day.get(String.format("%02d%02d", at.optInt("hour"), at.optInt("min")));
    }

    /**
     * Plays a recording from its offset: its picture at 10 fps and, each second, where it is (replay_time,
     * in seconds, with the recording's date, hour and minute), until another replay or the live picture.
     */
    private void replay(JSONObject at, int replay) {
        byte[] avi = recording(at);
        if (avi == null) return;
        daemon(() -> {
            java.io.File file = java.io.File.createTempFile("replay", ".avi");
            java.nio.file.Files.write(file.toPath(), avi);
            List<byte[]> all = h264("-i", file.getPath()), units = all.subList(Math.min(all.size(), at.optInt("playOffset") * 10), all.size());
            file.delete();
            JSONObject time = new JSONObject().put("date", String.valueOf(at.optInt("date"))).put("hour", String.valueOf(at.optInt("hour")))
                    .put("min", String.valueOf(at.optInt("min"))).put("durationTime", (all.size() + 9) / 10).put("success", true);
            for (int frame = 0; running && replays == replay && frame < units.size(); ) {
                if (!paused) {
                    if (frame % 10 == 0) sendJson(new JSONObject().put("type", 201).put("replay_time", time.put("nowTime", at.optInt("playOffset") + frame / 10)));
                    sendVideo(units.get(frame), isKey(units.get(frame)), frame * 100_000L);
                    frame++;
                }
                Thread.sleep(100);
            }
        });
    }

    /** Answers the download with its media id (as 202 does), then sends the recording as that file. */
    private void sendRecording(JSONObject at) {
        byte[] avi = recording(at);
        if (avi == null) return;
        daemon(() -> {
            Thread.sleep(500); // once the app has made the file that it stores it in
            sendFile(at.optInt("mediaId"), avi);
        });
    }

    /** The access units (from one access unit delimiter to the next) of H.264 that Debian's ffmpeg makes at 10 fps from its input. */
    public static List<byte[]> h264(String... input) throws IOException {
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-loglevel", "error"));
        command.addAll(List.of(input));
        command.addAll(List.of("-an", "-r", "10", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-g", "10", "-x264-params", "aud=1", "-f", "h264", "-"));
        byte[] stream = new ProcessBuilder(command).start().getInputStream().readAllBytes();
        List<byte[]> units = new ArrayList<>();
        for (int at = 0, next; at < stream.length; at = next) {
            for (next = at + 5; next + 4 < stream.length && !(stream[next] == 0 && stream[next + 1] == 0 && stream[next + 2] == 0
                    && stream[next + 3] == 1 && (stream[next + 4] & 0x1f) == 9); next++) { }
            if (next + 4 >= stream.length) next = stream.length;
            units.add(java.util.Arrays.copyOfRange(stream, at, next));
        }
        return units;
    }

    /** Whether an access unit holds a key frame (an IDR slice). */
    public static boolean isKey(byte[] unit) {
        boolean key = false;
        for (int i = 0; i + 4 < unit.length; i++) key |= unit[i] == 0 && unit[i + 1] == 0 && unit[i + 2] == 1 && (unit[i + 3] & 0x1f) == 5;
        return key;
    }

    private void sendJson(JSONObject reply) throws IOException {
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        byte[] out = frame(0, 0, 0, body.length, body, 0, body.length);
        link.sendData(CHANNEL_COMMAND, out, 0, out.length);
    }

    private interface Work {
        void run() throws Exception;
    }

    private void daemon(Work work) {
        Thread t = new Thread(() -> {
            try {
                work.run();
            } catch (Exception e) {
                // no ffmpeg, or the session closed
            }
        }, "CameraWebRtcPeer-sd");
        t.setDaemon(true);
        t.start();
    }

    private static byte[] frame(int hType, int flag, int mediaId, int frameLen, byte[] data, int offset, int len) {
        ByteBuffer out = ByteBuffer.allocate(16 + len).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) 0).putShort((short) hType).put((byte) flag).putInt(mediaId).putInt(frameLen).putInt(len);
        return out.put(data, offset, len).array();
    }
}
