package com.syrerix.rtc;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.CameraStandIn;

/** An engine joined to the stand-in camera in AP mode, with listeners that record what arrives. */
final class CameraRig implements ISyrerixVideoData, ISyrerixAudioData, ISyrerixLiveListener, ISyrerixPlaybackListener, INaxGSensorListener {
    static final String DEV = "cam01";
    final CameraStandIn camera = new CameraStandIn(DEV);
    final SyrerixRtcEngine engine = new SyrerixRtcEngine();
    final AtomicInteger videoFrames = new AtomicInteger();
    final AtomicInteger g711Frames = new AtomicInteger();
    final AtomicInteger sensorReadings = new AtomicInteger();
    final List<byte[]> streamChunks = new CopyOnWriteArrayList<>();
    /**
     * Channel argument of the latest recording-stream chunk.
     */
    volatile int streamSeq;
    final List<String> events = new CopyOnWriteArrayList<>();
    final List<Map<String, Object>> messages = new CopyOnWriteArrayList<>();
    final List<Map<String, Object>> playback = new CopyOnWriteArrayList<>();
    /**
     * Null until the engine delivers a recording name list, so tests wait for it to become
     * non-null.
     */
    volatile List<String> fileNames;

    /** Starts the camera, registers it as an AP device, connects and waits for the handshake. */
    CameraRig connected() throws Exception {
        int port = camera.start(0);
        // The true flag with the loopback address registers the device for AP mode. SdkUtilTest
        // passes false for its P2P path.
        engine.registerDevice(Map.of("p2p", 0), "depm", "pbmk", DEV, "secret", true, "127.0.0.1");
        // Listeners are attached before connect so that callbacks during the handshake, such as
        // the camera's state message, are not missed.
        engine.setLiveListener(DEV, this);
        engine.setPlaybackListener(DEV, this);
        engine.setVideoPacketListener(DEV, this);
        engine.setAudioPacketListener(DEV, this);
        engine.setGSensorListener(DEV, this);
        engine.connect("127.0.0.1", port, DEV, 5000, 1f);
        await(() -> camera.requests.stream().anyMatch(r -> r.optInt("code") == 4));
        return this;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 30 seconds, then checks once more so that a condition that
        // turned true at the deadline still passes. Otherwise it fails with "timed out".
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The last 502 content the camera got with this code. */
    org.json.JSONObject lastSetting(int code) {
        // Walks from the newest request back, so with repeated codes the latest wins. Requests
        // without devTarget are skipped, and null means no match.
        for (int i = camera.requests.size() - 1; i >= 0; i--) {
            org.json.JSONObject r = camera.requests.get(i);
            if (r.has("devTarget") && r.optInt("code") == code) return r;
        }
        return null;
    }

    /** The bytes of the recording stream that have arrived. */
    int streamBytes() {
        // Sum of chunk lengths, 0 when nothing has arrived.
        return streamChunks.stream().mapToInt(chunk -> chunk.length).sum();
    }

    void close() throws Exception {
        engine.disconnect(DEV);
        camera.stop();
    }

    /**
     * Counts only frames for this device that start with the JPEG start-of-image marker FF D8.
     * Buffers of two bytes or fewer are ignored.
     */
    @Override public void onMjpegPacket(String id, byte[] data) { if (DEV.equals(id) && data.length > 2 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xD8) videoFrames.incrementAndGet(); }
    @Override public void onAudioPcm(String id, byte[] data) { }
    /**
     * Only 320-byte G.711 frames are counted.
     */
    @Override public void onAudioG711(String id, byte[] data) { if (data.length == 320) g711Frames.incrementAndGet(); }
    @Override public void onDataCallback(int x, int y, int z, double angle) { sensorReadings.incrementAndGet(); }
    @Override public void onDeviceMessage(Map<String, Object> map, String id) { messages.add(map); }
    @Override public void onDeviceAddress(String id) { }
    @Override public void onLiveStreamStart(String id) { events.add("start " + id); }
    @Override public void onLiveStreamStop(String id) { events.add("stop " + id); }
    @Override public void onDevicePlaybackChannelRegister() { }
    @Override public void onDevicePlaybackPhotoData(int result, String url, String id) { }
    @Override public void onError(int code) { events.add("error " + code); }
    /**
     * Keeps chunks in arrival order and stores the channel argument as streamSeq, which
     * SdkUtilTest compares with the sequence it asked for.
     */
    @Override public void onDevicePlaybackMediaStreamData(String id, byte[] data, short channel) { streamChunks.add(data); streamSeq = channel; }
    @Override public void onDevicePlaybackFileNameList(String date, List<String> names) { fileNames = names; }
    @Override public void onDevicePlaybackMessage(Map<String, Object> map, String id) { playback.add(map); }
    @Override public void onDevicePlaybackError(int code) { events.add("playback error " + code); }
}
