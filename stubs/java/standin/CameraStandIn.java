/*
 * Stand-in for the Wi-Fi camera (a device, not rebuilt). It speaks the camera's wire protocol as
 * the app's code writes it, on loopback only: every frame is a 20-byte little-endian header
 * (int32 payload length, int16 cmd, int8 msgFlag, int8 dealFlag, 8-byte forwardId, int32 pkgId)
 * followed by the payload. It serves the AP-mode TCP link (discovery cmd 114, hello cmd 115 and the
 * code 501 handshake, 502-wrapped settings, the 4xx SD-card album and recording requests, live
 * JPEG / G.711 / G-sensor frames, talkback), sends the UDP 11400-style LAN broadcast to a given
 * port, and acts as the P2P server: TCP signalling plus a UDP relay on the same port, with the
 * camera answering the relay probe itself. Toward the backend it does what a camera does: it binds
 * itself to the user whose Wi-Fi it was written, and reports motion alerts (with a clip of its
 * picture while its cloud storage is on) and its online state.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CameraStandIn {
    public final String deviceId;
    /** Settings as the app last set them, by the name of the field it sent. */
    public final Map<String, Object> settings = new ConcurrentHashMap<>();
    /** Every JSON request the app sent, in order (AP link, P2P forward and SD channel). */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    /** Talkback bytes received from the app (cmd 4 G.711 and cmd 6 PCM). */
    public final ByteArrayOutputStream talkback = new ByteArrayOutputStream();
    /** SD-card recordings: date YYYYMMDD to "hhmm" to AVI bytes. */
    public final Map<Integer, TreeMap<String, byte[]>> recordings = new ConcurrentHashMap<>();
    /** SD-card album: page id to picture names. */
    public final Map<Integer, List<String>> album = new ConcurrentHashMap<>();
    public int battery = 87;
    /** The model it reports (a model with "S8" in it is a rotating lens). */
    public String model = "A9";
    /** Whether it streams its live view over WebRTC, as its state tells the backend. */
    public boolean webRtcLive;
    /** The data points the camera's WebRTC side starts with; that side is made at each offer request (229). */
    public final JSONObject webRtcData = new JSONObject();
    public volatile nax.nanortsp.CameraWebRtcPeer webRtc;

    private ServerSocket server;
    private DatagramSocket relay;
    private final List<Socket> links = new CopyOnWriteArrayList<>();
    private volatile boolean running;
    private volatile Thread streamer;
    /** Where the app's UDP media socket was last seen (from its relay probes). */
    private volatile SocketAddress appUdp;

    public CameraStandIn(String deviceId) {
        this.deviceId = deviceId;
        TreeMap<String, byte[]> day = new TreeMap<>();
        day.put("0930", avi("0930"));
        day.put("1405", avi("1405"));
        recordings.put(20240501, day);
        album.put(0, new ArrayList<>(List.of("IMG_0001.jpg", "IMG_0002.jpg")));
        album.put(1, new ArrayList<>(List.of("IMG_0003.jpg")));
    }

    /** Binds TCP (and the UDP relay) on 127.0.0.1; port 0 takes any free port. Returns the port. */
    public int start(int port) throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        relay = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()));
        running = true;
        daemon("camera-accept", () -> {
            while (running) {
                try {
                    Socket socket = server.accept();
                    links.add(socket);
                    daemon("camera-link", () -> serve(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
        daemon("camera-relay", this::serveRelay);
        return server.getLocalPort();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        if (webRtc != null) webRtc.close();
        running = false;
        streamer = null;
        for (Socket s : links) s.close();
        server.close();
        relay.close();
    }

    /** The device's description, as its discovery reply and its LAN broadcast carry it. */
    public JSONObject info() {
        return json("devId", deviceId, "p2p", 0, "ip", "127.0.0.1", "port", port(), "version", "standin-1",
                "devModel", model, "devName", deviceId, "battery", battery);
    }

    /**
     * What the camera does with the Wi-Fi details the app writes to it over Bluetooth ({s, p, u}):
     * it joins that network, which its state then names, and binds itself to user u at the backend,
     * with its port. Returns the SSID.
     */
    public String joinWifi(byte[] written, String backendUrl) throws Exception {
        JSONObject credentials = new JSONObject(new String(written, StandardCharsets.UTF_8));
        settings.put("wifiName", credentials.getString("s"));
        java.net.HttpURLConnection bind = (java.net.HttpURLConnection) new java.net.URL(backendUrl + "/dev/bind?devicesCode="
                + deviceId + "&devicesType=monitor2&devicesName=" + deviceId + "&userId=" + credentials.getString("u")
                + "&port=" + port())
                .openConnection();
        bind.setRequestMethod("POST");
        bind.getInputStream().close();
        return credentials.getString("s");
    }

    /**
     * Reports a motion alert to the backend, as the camera does, with its snapshot as the uploaded file;
     * while its cloud storage is on (setting 221), also a 3-second MP4 of its picture from then on.
     */
    public void alert(String backendUrl) throws IOException {
        int frame = (int) (System.currentTimeMillis() / 40);
        okhttp3.RequestBody snapshot = okhttp3.RequestBody.create(jpeg(frame), okhttp3.MediaType.get("image/jpeg"));
        okhttp3.MultipartBody.Builder body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("file", "snapshot.jpg", snapshot);
        boolean cloud = "1".equals(String.valueOf(settings.get("cloudStorage")));
        if (cloud) body.addFormDataPart("video", "clip.mp4", okhttp3.RequestBody.create(clip(frame), okhttp3.MediaType.get("video/mp4")));
        report(backendUrl + "/dev/alert?devicesCode=" + deviceId + "&recordType=alert&alertType=1&title=Motion" + (cloud ? "&videoLong=3000" : ""), body.build());
    }

    /** 3 s of its picture at 25 fps from that frame on, as an H.264 MP4 that Debian's ffmpeg makes. */
    static byte[] clip(int frame) throws IOException {
        java.io.File mp4 = java.io.File.createTempFile("clip", ".mp4");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "image2pipe", "-c:v", "mjpeg", "-framerate", "25", "-i", "-",
                "-vf", "scale=320:240:flags=neighbor", "-c:v", "libx264", "-pix_fmt", "yuv420p", mp4.getPath()).start();
        try (OutputStream in = ffmpeg.getOutputStream()) {
            for (int i = 0; i < 75; i++) in.write(jpeg(frame + i));
        }
        try {
            ffmpeg.waitFor();
            return java.nio.file.Files.readAllBytes(mp4.toPath());
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            mp4.delete();
        }
    }

    /** Reports to the backend that it went offline or came back online. */
    public void reportOnline(String backendUrl, boolean online) throws IOException {
        report(backendUrl + "/dev/status?devicesCode=" + deviceId + "&status=" + (online ? 1 : 0), okhttp3.RequestBody.create(new byte[0]));
    }

    private static void report(String url, okhttp3.RequestBody body) throws IOException {
        new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).post(body).build()).execute().close();
    }

    /**
     * Puts what a folder holds on its SD card instead: recordings as yyyyMMdd/hhmm.avi, and album
     * pictures as album/N/*.jpg, one folder for each album page N.
     */
    public void loadSdcard(java.io.File folder) throws IOException {
        recordings.clear();
        album.clear();
        java.io.File[] days = folder.listFiles((dir, name) -> name.matches("\\d{8}"));
        for (java.io.File day : days == null ? new java.io.File[0] : days) {
            TreeMap<String, byte[]> files = new TreeMap<>();
            for (java.io.File avi : day.listFiles((dir, name) -> name.matches("\\d{4}\\.avi"))) {
                files.put(avi.getName().substring(0, 4), java.nio.file.Files.readAllBytes(avi.toPath()));
            }
            recordings.put(Integer.parseInt(day.getName()), files);
        }
        java.io.File[] pages = new java.io.File(folder, "album").listFiles((dir, name) -> name.matches("\\d+"));
        for (java.io.File page : pages == null ? new java.io.File[0] : pages) {
            List<String> pictures = new ArrayList<>();
            for (java.io.File jpg : page.listFiles((dir, name) -> name.toLowerCase().endsWith(".jpg"))) pictures.add(jpg.getName());
            Collections.sort(pictures);
            album.put(Integer.parseInt(page.getName()), pictures);
        }
    }

    /** Sends one LAN broadcast datagram (the device's JSON description) to 127.0.0.1:port. */
    public void broadcast(int port) throws IOException {
        byte[] data = info().toString().getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
        }
    }

    // ---- TCP links: the AP link, P2P signalling and the SD channel all arrive here ----

    private void serve(Socket socket) {
        try {
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // A discovery link opens with cmd 114 and a P2P link with JSON; an AP client sends
            // cmd 115 or nothing, and the camera greets it with its own cmd 115.
            socket.setSoTimeout(300);
            Frame f;
            try {
                f = Frame.read(in);
            } catch (java.net.SocketTimeoutException e) {
                f = new Frame();
                f.cmd = 115;
            }
            socket.setSoTimeout(0);
            if (f != null && f.cmd == 115) {
                send(out, 115, new byte[0]);
                f = Frame.read(in);
            }
            for (; running && f != null; f = Frame.read(in)) {
                switch (f.cmd) {
                    case 114:
                        send(out, 114, info().toString().getBytes(StandardCharsets.UTF_8));
                        break;
                    case 0:
                        if (f.payload.length > 0) onJson(out, new JSONObject(new String(f.payload, StandardCharsets.UTF_8)));
                        break;
                    case 4:
                    case 6:
                        talkback.write(f.payload, 0, f.payload.length);
                        break;
                    case 101:
                        send(out, 102, new byte[0]);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ignored) {
            // link closed
        } finally {
            links.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void onJson(OutputStream out, JSONObject req) throws Exception {
        requests.add(req);
        int code = req.optInt("code", -1);
        switch (code) {
            case 100: // P2P server: register the app
                sendJson(out, json("code", 101, "status", 200));
                break;
            case 10: // P2P server: the app asks for the device's addresses
                String ip = InetAddress.getLoopbackAddress().getHostAddress();
                sendJson(out, json("code", 13, "status", 200, "devIp", ip, "devPort", port(), "devNatIp", ip, "devNatPort", port()));
                break;
            case 52: // P2P server: the app reached the device, which is online
                sendJson(out, json("code", 53, "target", deviceId, "status", 1));
                break;
            case 30: // P2P server: relay through the server
                sendJson(out, json("code", 31, "status", 200, "forwardId", forwardId()));
                break;
            case 36: // P2P server: register the SD channel
                sendJson(out, json("code", 37, "status", 200, "forwardId", forwardId()));
                break;
            case 110: // SD channel registration
                sendJson(out, json("code", 111, "status", 200));
                break;
            case 301: { // P2P server: a command forwarded to the device
                JSONObject content = req.getJSONObject("content");
                JSONObject reply = onSetting(out, content, true);
                if (reply != null) sendJson(out, json("code", 301, "target", deviceId, "content", reply));
                break;
            }
            case 230: // the app's WebRTC answer
                if (webRtc != null) webRtc.setAnswer(req.getString("sdp"));
                break;
            case 501: // AP hello answered by the app: accept it
                sendJson(out, json("code", 501, "status", 200, "target", deviceId));
                break;
            case 502: {
                JSONObject reply = onSetting(out, req.getJSONObject("content"), false);
                if (reply != null) sendJson(out, json("code", 502, "content", reply));
                break;
            }
            default:
                if (code >= 400 && code < 500) onSdcard(out, req);
                break;
        }
    }

    /** Applies a 2xx setting or live-stream mode and returns the device's answer (null: none). */
    private JSONObject onSetting(OutputStream out, JSONObject content, boolean p2p) throws Exception {
        if (!content.has("devTarget")) content.put("devTarget", deviceId);
        requests.add(content);
        int code = content.optInt("code", -1);
        JSONObject reply = json("code", code, "devTarget", deviceId, "status", 200);
        for (Iterator<String> it = content.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!key.equals("code") && !key.equals("devTarget")) {
                settings.put(key, content.get(key));
                reply.put(key, content.get(key));
            }
        }
        if (settings.containsKey("sdCardReco")) reply.put("sdCardReco", settings.get("sdCardReco")); // its recording quality goes with each answer, as the app reads it from every update
        switch (code) {
            case 0: // stop the live stream
                streamer = null;
                return reply;
            case 1:
            case 2:
            case 3: // audio, video, or both
                startStream(out, code, p2p);
                return reply;
            case 4: // time sync: the camera answers with its state, its SD card's and firmware version and its battery as well
                for (Map.Entry<String, Object> setting : settings.entrySet()) reply.put(setting.getKey(), setting.getValue());
                reply.put("sdDevStatus", 1).put("version", info().get("version")).put("battery", battery);
                if (webRtcLive) reply.put("liveStrInterType", "webrtc");
                return reply;
            case 298:
                return null;
            case 229: // the WebRTC offer
                if (webRtc != null) webRtc.close();
                if (settings.get("roi_info") != null && !webRtcData.has("roi_info")) webRtcData.put("roi_info", json("success", true, "data", settings.get("roi_info")));
                webRtc = new nax.nanortsp.CameraWebRtcPeer(webRtcData, recordings, requests, talkback);
                reply.put("sdp", webRtc.createOffer());
                if (webRtcLive) streamWebRtc(webRtc);
                return reply;
            case 207: // format the SD card
                recordings.clear();
                album.clear();
                return reply;
            case 218: // SD card status
                reply.put("sdDevStatus", 1).put("total", 30000).put("free", 29000 - recordings.size());
                return reply;
            case 247: // detection model: it infers with the new type (the stand-in fetches no model from url:urlPort/fileName) and reports it in place
                settings.put("inferModuType", String.valueOf(content.getInt("moduType")));
                settings.put("aiModuDownStat", "0");
                reply.put("inferModuType", settings.get("inferModuType")).put("aiModuDownStat", "0");
                return reply;
            case 223: // battery
                reply.put("battery", battery);
                return reply;
            case 204: // Wi-Fi: it joins network s and reports that network's name, which its state then holds
                settings.put("wifiName", content.getString("s"));
                reply.put("wifiName", content.getString("s"));
                return reply;
            default:
                return reply;
        }
    }

    private void startStream(OutputStream out, int mode, boolean p2p) {
        Thread t = new Thread(() -> {
            int frame = 0;
            try {
                while (running && streamer == Thread.currentThread()) {
                    if ((mode & 2) != 0) media(out, p2p, 1, jpeg(frame));
                    if ((mode & 1) != 0) media(out, p2p, 4, alaw(frame));
                    ByteBuffer g = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
                    g.putShort((short) 0).putShort((short) (frame % 100)).putShort((short) 100);
                    media(out, p2p, 10, g.array());
                    frame++;
                    Thread.sleep(40);
                }
            } catch (Exception ignored) {
                // link gone
            }
        }, "camera-stream");
        t.setDaemon(true);
        streamer = t;
        t.start();
    }

    /**
     * A camera that streams over WebRTC sends its picture (10 fps H.264, made by Debian's ffmpeg from a
     * test pattern) and its sound (the live stream's G.711 A-law tone, 40 ms a packet) to the app once
     * the app's answer has given it the way there.
     */
    private void streamWebRtc(nax.nanortsp.CameraWebRtcPeer peer) {
        daemon("camera-webrtc", () -> {
            try {
                List<byte[]> units = nax.nanortsp.CameraWebRtcPeer.h264("-f", "lavfi", "-i", "testsrc=size=320x180:rate=10", "-frames:v", "20");
                for (int frame = 0; running && webRtc == peer && !units.isEmpty(); frame++) {
                    byte[] unit = units.get(frame % units.size());
                    boolean key = nax.nanortsp.CameraWebRtcPeer.isKey(unit);
                    try {
                        if (peer.live()) peer.sendVideo(unit, key, frame * 100_000L);
                        for (int sound = (frame * 5 + 1) / 2; sound < (frame * 5 + 6) / 2 && peer.live(); sound++) peer.sendAudio(alaw(sound), sound * 40_000L);
                    } catch (IOException notYetConnected) {
                        // no answer yet
                    }
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                // no ffmpeg, or the camera stopped
            }
        });
    }

    /** Live media goes on the AP link, or in P2P mode as UDP datagrams to the app's media socket. */
    private void media(OutputStream out, boolean p2p, int cmd, byte[] payload) throws IOException {
        if (!p2p) {
            send(out, cmd, payload);
        } else if (appUdp != null) {
            byte[] frame = Frame.encode(cmd, payload);
            relay.send(new DatagramPacket(frame, frame.length, appUdp));
        }
    }

    private void onSdcard(OutputStream out, JSONObject req) throws Exception {
        int code = req.getInt("code");
        String target = req.optString("target", deviceId);
        switch (code) {
            case 400: { // dates with recordings, newest first
                List<Integer> dates = new ArrayList<>(recordings.keySet());
                dates.sort(Collections.reverseOrder());
                sendJson(out, json("code", 401, "status", 200, "target", target, "dates", new JSONArray(dates)));
                break;
            }
            case 402: { // file list of one date: 403 then the XML catalogue as cmd 8 chunks
                int date = req.getInt("date");
                byte[] xml = catalogue(date).getBytes(StandardCharsets.UTF_8);
                sendJson(out, json("code", 403, "status", 200, "date", date, "fileSize", xml.length));
                for (int off = 0; off < xml.length; off += 64) {
                    byte[] chunk = new byte[Math.min(64, xml.length - off)];
                    System.arraycopy(xml, off, chunk, 0, chunk.length);
                    send(out, 8, chunk);
                }
                break;
            }
            case 404: { // file info
                byte[] file = recording(req);
                if (file == null) sendJson(out, json("code", 405, "status", 404, "target", target));
                else sendJson(out, json("code", 405, "status", 200, "target", target, "fileName", name(req),
                        "fileSize", file.length, "date", req.getInt("date"), "hours", req.getInt("hours"), "minute", req.getInt("minute"))
                        // through the P2P server it offers to stream over UDP
                        .put("udpPlayBack", req.has("forwardId") && appUdp != null ? 1 : null));
                break;
            }
            case 406: { // stream the file as cmd 7 chunks, then report it finished
                byte[] file = recording(req);
                if (file == null) {
                    sendJson(out, json("code", 407, "status", 404, "target", target));
                    break;
                }
                sendJson(out, json("code", 407, "status", 200, "target", target));
                boolean udp = req.has("udpPlayback") && appUdp != null;
                int size = udp ? 1024 : 4096;
                // over UDP it opens the file first: the app takes 407, which empties its stream queue, before the data
                if (udp) pause(100);
                for (int off = 0; off < file.length; off += size) {
                    byte[] chunk = new byte[Math.min(size, file.length - off)];
                    System.arraycopy(file, off, chunk, 0, chunk.length);
                    if (!udp) {
                        send(out, 7, chunk);
                        continue;
                    }
                    // a datagram the app reads whole: the app's sequence and the chunk's number lead it
                    ByteBuffer tagged = ByteBuffer.allocate(4 + chunk.length).order(ByteOrder.LITTLE_ENDIAN);
                    tagged.putShort((short) req.optInt("udpPlayBackSeq", -1)).putShort((short) (off / size)).put(chunk);
                    media(out, true, 7, tagged.array());
                    if (off / size % 8 == 7) Thread.sleep(1); // a camera's uplink paces its datagrams
                }
                // the end is reported once the datagrams have had time to arrive: the app drops what it
                // still holds of the stream when the report comes
                if (udp) pause(200);
                sendJson(out, json("code", 411, "status", 200, "target", target, "fileName", name(req), "fileSize", file.length));
                break;
            }
            case 408:
                sendJson(out, json("code", 409, "status", 200, "target", target));
                break;
            case 412: { // delete a recording
                TreeMap<String, byte[]> day = recordings.get(req.getInt("date"));
                boolean removed = day != null && day.remove(String.format("%02d%02d", req.getInt("hours"), req.getInt("minute"))) != null;
                sendJson(out, json("code", 413, "status", removed ? 200 : 404, "target", target, "fileName", name(req)));
                break;
            }
            case 414: { // album info
                int pictures = 0;
                for (List<String> page : album.values()) pictures += page.size();
                sendJson(out, json("code", 415, "status", 200, "target", target, "albumPageNum", album.size(), "albumJpegNum", pictures));
                break;
            }
            case 416: { // the pictures of one page
                List<String> page = album.get(req.getInt("albumPageId"));
                sendJson(out, json("code", 417, "status", page == null ? 404 : 200, "target", target,
                        "albumPageId", req.getInt("albumPageId"), "albumJpegNum", page == null ? 0 : page.size()));
                break;
            }
            case 418:
                sendJson(out, json("code", 419, "status", 200, "target", target));
                break;
            case 420: { // delete one picture of a page
                List<String> page = album.get(req.getInt("albumPageId"));
                int index = req.getInt("albumJpegId");
                boolean removed = page != null && index >= 0 && index < page.size() && page.remove(index) != null;
                sendJson(out, json("code", 421, "status", removed ? 200 : 404, "target", target));
                break;
            }
            case 422: { // delete a whole page
                boolean removed = album.remove(req.getInt("albumPageId")) != null;
                sendJson(out, json("code", 423, "status", removed ? 200 : 404, "target", target));
                break;
            }
            default:
                sendJson(out, json("code", code + 1, "status", 400, "target", target));
        }
    }

    private byte[] recording(JSONObject req) throws Exception {
        TreeMap<String, byte[]> day = recordings.get(req.getInt("date"));
        return day == null ? null : day.get(String.format("%02d%02d", req.getInt("hours"), req.getInt("minute")));
    }

    private static String name(JSONObject req) throws Exception {
        return String.format("%08d%02d%02d", req.getInt("date"), req.getInt("hours"), req.getInt("minute"));
    }

    /** The recordings of one date in the camera's catalogue XML (a 64-bit minute mask per hour). */
    private String catalogue(int date) {
        TreeMap<String, Long> hours = new TreeMap<>();
        TreeMap<String, byte[]> day = recordings.getOrDefault(date, new TreeMap<>());
        for (String hhmm : day.keySet()) {
            String hour = String.valueOf(Integer.parseInt(hhmm.substring(0, 2)));
            hours.merge(hour, 1L << Integer.parseInt(hhmm.substring(2)), (a, b) -> a | b);
        }
        StringBuilder xml = new StringBuilder("<video><catalogue date=\"" + date + "\" hNumb=\"" + hours.size() + "\">");
        for (Map.Entry<String, Long> e : hours.entrySet()) {
            xml.append("<option hours=\"").append(e.getKey()).append("\" minBin=\"").append(e.getValue()).append("\"/>");
        }
        return xml.append("</catalogue></video>").toString();
    }

    // ---- UDP: the P2P server's relay, with the camera answering through it ----

    private void serveRelay() {
        byte[] buf = new byte[8192];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                relay.receive(p);
                Frame f = Frame.read(new DataInputStream(new java.io.ByteArrayInputStream(p.getData(), 0, p.getLength())));
                if (f != null && (f.cmd == 4 || f.cmd == 6)) { // talkback to the camera
                    talkback.write(f.payload, 0, f.payload.length);
                    continue;
                }
                if (f == null || f.cmd != 0 || f.payload.length == 0) continue;
                JSONObject req = new JSONObject(new String(f.payload, StandardCharsets.UTF_8));
                requests.add(req);
                SocketAddress from = p.getSocketAddress();
                appUdp = from;
                int code = req.optInt("code", -1);
                if (code == 20) { // the app asks how the server sees it
                    InetSocketAddress a = (InetSocketAddress) from;
                    sendUdp(from, json("code", 21, "ip", a.getAddress().getHostAddress(), "port", a.getPort()));
                } else if (code == 50) { // probe to the device: the device answers
                    sendUdp(from, json("code", 51, "status", 200));
                }
            } catch (Exception e) {
                if (!running) return;
            }
        }
    }

    private void sendUdp(SocketAddress to, JSONObject body) throws IOException {
        byte[] frame = Frame.encode(0, body.toString().getBytes(StandardCharsets.UTF_8));
        relay.send(new DatagramPacket(frame, frame.length, to));
    }

    // ---- media the camera makes ----

    /** A small baseline JPEG (one solid 8x8 picture whose grey level follows the frame number). */
    static byte[] jpeg(int frame) {
        try {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
            // a picture, not a flat colour: a grey ramp that moves with each frame
            for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) {
                int grey = (frame * 16 + x * 24 + y * 4) & 0xff;
                img.setRGB(x, y, grey << 16 | grey << 8 | grey);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "jpg", bos);
            return bos.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 40 ms of an 8 kHz 440 Hz tone, A-law coded. */
    static byte[] alaw(int frame) {
        byte[] out = new byte[320];
        for (int i = 0; i < out.length; i++) {
            int pcm = (int) (8000 * Math.sin(2 * Math.PI * 440 * (frame * out.length + i) / 8000.0));
            int sign = pcm >= 0 ? 0x80 : 0;
            int mag = Math.min(Math.abs(pcm), 32635) >> 3;
            int seg = 0;
            while (seg < 7 && mag >= (32 << seg)) seg++;
            int mant = seg == 0 ? mag >> 1 : (mag >> seg) & 0x0f;
            out[i] = (byte) ((sign | (seg << 4) | mant) ^ 0x55);
        }
        return out;
    }

    /** A recording: two seconds of 10 fps 8x8 MJPEG with 8 kHz 16-bit silence, starting at a grey level of its own. */
    private static byte[] avi(String hhmm) {
        try {
            java.io.File file = java.io.File.createTempFile("standin", ".avi");
            naxplayer.AviWriter writer = new naxplayer.AviWriter(file.getPath());
            for (int i = 0; i < 20; i++) {
                writer.add("00dc", jpeg(Integer.parseInt(hhmm) + i));
                writer.add("01wb", new byte[1600]);
            }
            writer.close(8, 8, 10, 1, 8000, 16);
            byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
            file.delete();
            return data;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private String forwardId() {
        String id = (deviceId + "00000000").substring(0, 8);
        return id;
    }

    // ---- framing ----

    private static void sendJson(OutputStream out, JSONObject body) throws IOException {
        send(out, 0, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, int cmd, byte[] payload) throws IOException {
        byte[] frame = Frame.encode(cmd, payload);
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }

    private static JSONObject json(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o;
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Waits that long in 10 ms steps: a stall of the whole process (a busy machine, a collection) uses up one step, not the wait. */
    private static void pause(int ms) throws InterruptedException {
        for (int waited = 0; waited < ms; waited += 10) Thread.sleep(10);
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** One protocol frame. */
    public static final class Frame {
        public int cmd;
        public byte[] payload;

        public static byte[] encode(int cmd, byte[] payload) {
            ByteBuffer b = ByteBuffer.allocate(20 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(payload.length).putShort((short) cmd).put((byte) 0).put((byte) 0)
                    .put("00000000".getBytes(StandardCharsets.US_ASCII)).putInt(0).put(payload);
            return b.array();
        }

        public static Frame read(DataInputStream in) throws IOException {
            byte[] head = new byte[20];
            try {
                in.readFully(head);
            } catch (java.io.EOFException e) {
                return null;
            }
            ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            Frame f = new Frame();
            int len = b.getInt();
            f.cmd = b.getShort();
            f.payload = new byte[len];
            in.readFully(f.payload);
            return f;
        }
    }

    /** Runs the camera on loopback: java standin.CameraStandIn [port] [deviceId]. */
    public static void main(String[] args) throws Exception {
        CameraStandIn camera = new CameraStandIn(args.length > 1 ? args[1] : "standin-cam");
        int port = camera.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("camera stand-in on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
