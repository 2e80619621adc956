/*
 * Runs the app's single WebRTC-style session over a native bridge instead of libwebrtc.
 * createPeerConnection builds the bridge, the data channel wrapper and the audio renderer and
 * recorder. setRemoteDescription applies the camera's offer. createAnswer starts a session thread
 * that answers and then loops on tick and drainMedia. Native callbacks arrive on that loop:
 * onNativeData feeds the command data channel, and onNativeMedia sends audio to the renderer and
 * playout callbacks and video to access-unit callbacks and to per-output MediaCodec decoders. The
 * videoOutputs map has its own lock, session fields use the instance monitor, and close tears
 * everything down so the sequence can be run again.
 */
package com.syrerix.webrtc;

import android.app.Application;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import org.webrtc.DataChannel;
import org.webrtc.JavaI420Buffer;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one WebRTC session of the app: answers a camera's offer through the nano-rtsp native stack
 * (NanoRtspNativeBridge), routes the command and file channels through NaxDataChannelDefault to the
 * ctrl callbacks, the video channel to the bound surfaces and access-unit callbacks, and the audio
 * channel to NanoAudioRenderer. Callbacks are kept by the caller's uuid.
 */
public class PeerConnectionClient implements NanoRtspNativeBridge.Callback, NaxDataChannelDefault.Callback, SdpObserver {
    private static final String TAG = "PeerConnectionClient";
    /**
     * Passed to bindAndGather as the limit for candidate gathering.
     */
    private static final int GATHER_TIMEOUT_MS = 3000;
    private static final int CHECK_TIMEOUT_MS = 5000;
    /**
     * How long each tick may wait for network input before the loop drains media and sleeps.
     */
    private static final int TICK_POLL_MS = 10;

    public interface PeerConnectionEvents {
        void onSdpCreateSuccess(PeerConnectionClient client, SessionDescription sessionDescription);

        void onSdpSetSuccess(PeerConnectionClient client);

        void onSdpSetFailure(PeerConnectionClient client, String reason);

        void onConnectionChange(PeerConnectionClient client, PeerConnection.PeerConnectionState newState);

        void onIceGatheringChange(PeerConnectionClient client, PeerConnection.IceGatheringState newState);

        void onMediaStreamVideoTrackAdded(PeerConnectionClient client, List<String> videoTrackIds);
    }

    public interface INaxRtcCtrlDataChannel {
        void onMessage(String message);

        void onStateChange(DataChannel.State state);

        void onReceivingMediaError(int code);

        void onReceivingMediaFileInfo(int state, String progress);
    }

    public interface INaxRtcRoiDataChannel {
        void onRoiData(int w, int h, int x1, int y1, int x2, int y2);
    }

    public interface INaxRtcPlayoutData {
        void onPlayoutData(int sampleRate, int channelCount, int bitPerSample, byte[] data);
    }

    public interface INaxRtcVideoAccessUnitData {
        void onVideoAccessUnit(long timestampUs, byte[] accessUnit);
    }

    public interface INaxRtcEncodedAudioData {
        void onEncodedAudio(int payloadType, int frameDuration, long timestampMs, byte[] payload);
    }

    /**
     * Created eagerly, so instance() always returns the same object for the life of the process.
     */
    private static final PeerConnectionClient INSTANCE = new PeerConnectionClient();

    public static PeerConnectionClient instance() {
        return INSTANCE;
    }

    /**
     * Concurrent maps let callers register and remove callbacks while the session thread iterates
     * them.
     */
    private final Map<String, INaxRtcCtrlDataChannel> ctrlCallbacks = new ConcurrentHashMap<>();
    private final Map<String, INaxRtcRoiDataChannel> roiCallbacks = new ConcurrentHashMap<>();
    private final Map<String, INaxRtcPlayoutData> playoutCallbacks = new ConcurrentHashMap<>();
    private final Map<String, INaxRtcVideoAccessUnitData> videoAccessUnitCallbacks = new ConcurrentHashMap<>();
    /**
     * Plain HashMap; every access goes through synchronized (videoOutputs).
     */
    private final Map<String, VideoOutput> videoOutputs = new HashMap<>();
    private final RemoteVideoTrack remoteVideoTrack = new RemoteVideoTrack();

    private Context appContext;
    private volatile NanoRtspNativeBridge bridge;
    private volatile PeerConnectionEvents events;
    /**
     * Written by the connection-status callback and read by NanoDataChannel.state() on other
     * threads.
     */
    private volatile boolean connected;
    private volatile Thread sessionThread;
    private NaxDataChannelDefault dataChannel;
    private NanoRemoteMediaFormat remoteFormat = NanoRemoteMediaFormat.defaults();
    private NanoAudioRenderer audioRenderer;
    private NanoAudioRecorder audioRecorder;
    private SessionDescription localAnswer;
    private boolean suspendAudio;
    private boolean videoTrackAnnounced;
    /**
     * Set by source switches on caller threads and cleared on the session thread when a key frame
     * arrives, hence volatile.
     */
    private volatile boolean awaitingKeyframe;
    /**
     * Counts payload bytes of every native data and media callback, not only those that get
     * delivered.
     */
    private long totalReceivedBytes;
    private long videoMediaGeneration;
    private int videoSource;
    private String videoAccessUnitOwner;
    private String videoSurfaceOwner;

    /** One bound render surface, or a sink of decoded frames, and the decoder that draws into it. */
    private static final class VideoOutput {
        Surface surface;
        VideoSink sink;
        /**
         * Kept per output; the decoding code does not read order or the crop fields.
         */
        int order;
        int cropTop;
        int cropHeight;
        MediaCodec decoder;
        String mime;
    }

    public void initialize(Application application) {
        appContext = application;
    }

    public void createPeerConnection(Context context, List<PeerConnection.IceServer> iceServers, PeerConnectionEvents events) {
        createPeerConnection(context, iceServers, events, false, false);
    }

    public synchronized void createPeerConnection(Context context, List<PeerConnection.IceServer> iceServers,
                                                  PeerConnectionEvents events, boolean suspendDc, boolean suspendAudio) {
        // Tears down any previous session first, so a second call replaces the old bridge instead
        // of leaking it.
        close();
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        this.events = events;
        this.suspendAudio = suspendAudio;
        NanoRtspNativeBridge nativeBridge = new NanoRtspNativeBridge(this);
        // If native creation fails, bridge stays null and the later session calls become no-ops or
        // report failure.
        if (!nativeBridge.create(iceServers, true)) {
            Log.w(TAG, "native session create failed");
            return;
        }
        bridge = nativeBridge;
        if (!suspendDc) {
            dataChannel = new NaxDataChannelDefault(this);
            dataChannel.setDataChannel(new NanoDataChannel());
        }
        audioRenderer = new NanoAudioRenderer();
        // Reads bridge on each send, so after close or a new session the recorder's packets go
        // nowhere and the call returns false.
        audioRecorder = new NanoAudioRecorder((payload, payloadType, payloadLength, timestampSamples) -> {
            NanoRtspNativeBridge b = bridge;
            return b != null && b.queueAudio(payload, 0, payloadLength, (int) timestampSamples, false, NanoRtspNativeBridge.CHANNEL_AUDIO);
        });
        audioRecorder.setContext(appContext);
    }

    public void setRemoteDescription(String sdp) {
        NanoRtspNativeBridge b = bridge;
        // The bridge must accept the offer before it is parsed, so a rejected offer leaves the
        // previous remote format in place.
        if (b == null || !b.setRemoteOffer(sdp)) {
            onSetFailure("set remote offer failed");
            return;
        }
        // The parsed payload types decide which decoder videoMime picks, and which audio format
        // the renderer and recorder use.
        remoteFormat = NanoRemoteMediaFormat.parse(sdp);
        audioRenderer.applyRemoteFormat(remoteFormat);
        audioRecorder.setTxAudioSpec(remoteFormat.preferredTxAudioSpec());
        onSetSuccess();
    }

    /**
     * Gathers, creates the answer and hands it on, then runs the connectivity checks and the
     * tick/drain loop on the session thread until close.
     */
    public void createAnswer() {
        final NanoRtspNativeBridge b = bridge;
        if (b == null) return;
        // Everything after this call, including the answer callback, happens on the new thread, so
        // the caller is not blocked by the gather and check timeouts.
        Thread thread = new Thread(() -> runSession(b), "NanoRtspSession");
        sessionThread = thread;
        thread.start();
    }

    private void runSession(NanoRtspNativeBridge b) {
        PeerConnectionEvents e = events;
        if (e != null) e.onIceGatheringChange(this, PeerConnection.IceGatheringState.GATHERING);
        // The answer is only created once gathering succeeds; either step failing ends the thread
        // with a failure event.
        String answer = b.bindAndGather("0.0.0.0", 0, GATHER_TIMEOUT_MS) ? b.createAnswer() : null;
        if (answer == null) {
            onCreateFailure("create answer failed");
            return;
        }
        localAnswer = new SessionDescription(SessionDescription.Type.ANSWER, answer);
        onCreateSuccess(localAnswer);
        if (e != null) e.onIceGatheringChange(this, PeerConnection.IceGatheringState.COMPLETE);
        // If the connectivity checks or the start fail, the thread ends without an event.
        if (!b.runConnectivityChecks(CHECK_TIMEOUT_MS) || !b.start()) {
            return;
        }
        // Ends when close nulls bridge or a new session replaces it, when the thread is
        // interrupted, or when tick reports the session is over.
        while (bridge == b && !Thread.currentThread().isInterrupted()) {
            if (!b.tick(TICK_POLL_MS)) break;
            b.drainMedia();
            // The bridge's lock is not fair: a pause outside it lets the other threads' calls, such
            // as the data channel's commands, take it between ticks.
            try {
                Thread.sleep(1);
            } catch (InterruptedException interrupted) {
                break;
            }
        }
    }

    public String getLocalAnswerSdp() {
        SessionDescription answer = localAnswer;
        return answer == null ? null : answer.description;
    }

    /** A view of the session for callers that read its local description. */
    public PeerConnection getPeerConnection() {
        if (bridge == null) return null;
        // The native handle supplier returns 0; only these three methods are backed by this
        // session.
        return new PeerConnection(() -> 0L) {
            @Override
            public SessionDescription getLocalDescription() {
                return localAnswer;
            }

            @Override
            public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
                // Replaces the stored answer and reports success synchronously on the caller's
                // thread.
                localAnswer = sdp;
                observer.onSetSuccess();
            }

            @Override
            public void close() {
                PeerConnectionClient.this.close();
            }
        };
    }

    //region SdpObserver
    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        PeerConnectionEvents e = events;
        if (e != null) e.onSdpCreateSuccess(this, sessionDescription);
    }

    @Override
    public void onSetSuccess() {
        PeerConnectionEvents e = events;
        if (e != null) e.onSdpSetSuccess(this);
    }

    @Override
    public void onCreateFailure(String error) {
        // Create failures are reported the same way as set failures, through onSdpSetFailure.
        onSetFailure(error);
    }

    @Override
    public void onSetFailure(String error) {
        PeerConnectionEvents e = events;
        if (e != null) e.onSdpSetFailure(this, error);
    }
    //endregion

    public synchronized void close() {
        NanoRtspNativeBridge b = bridge;
        // Nulling bridge first ends the session loop and makes concurrent bridge users see no
        // session before teardown starts.
        bridge = null;
        connected = false;
        videoTrackAnnounced = false;
        videoSource = 0; // a new session starts on the live source
        localAnswer = null;
        if (sessionThread != null) {
            // The interrupt wakes the loop's sleep so the thread exits promptly.
            sessionThread.interrupt();
            sessionThread = null;
        }
        if (audioRecorder != null) audioRecorder.stop();
        if (audioRenderer != null) audioRenderer.release();
        if (dataChannel != null) dataChannel.setDataChannel(null);
        dataChannel = null;
        synchronized (videoOutputs) {
            for (VideoOutput output : videoOutputs.values()) {
                // Decoders are released, but the outputs stay bound so that the next session's key
                // frame builds new decoders for the same surfaces.
                releaseDecoder(output);
            }
        }
        if (b != null) {
            // close and then destroy are both called on the old bridge after everything that sends
            // through it has stopped.
            b.close();
            b.destroy();
        }
    }

    public void startAudioManager(Context context) {
        if (audioRecorder != null) audioRecorder.setContext(context);
    }

    public void stopAudioManager() {
        setAudioIOStatus(false, false);
    }

    /** input: the phone's microphone to the camera; output: the camera's audio to the speaker. */
    public void setAudioIOStatus(boolean input, boolean output) {
        if (audioRecorder != null) {
            // suspendAudio from createPeerConnection overrides both directions and keeps them off.
            if (input && !suspendAudio) audioRecorder.start();
            else audioRecorder.stop();
        }
        if (audioRenderer != null) audioRenderer.setOutputEnabled(output && !suspendAudio);
    }

    public void sendJsonMessage(String message) {
        NaxDataChannelDefault channel = dataChannel;
        if (channel != null && message != null) channel.sendJsonMessage(message);
    }

    public boolean setStoreMediaFileInfo(String path, Integer mediaId) {
        NaxDataChannelDefault channel = dataChannel;
        // Fails without a data channel or a media id; otherwise the data channel decides.
        return channel != null && mediaId != null && channel.createLocalMediaFile(path, mediaId);
    }

    /** Stops receiving a media file; its partial file is removed. */
    public boolean cancelMediaFileTransfer(Integer mediaId) {
        NaxDataChannelDefault channel = dataChannel;
        return channel != null && channel.cancelMediaFile(mediaId);
    }

    public long getTotalReceivedBytes() {
        return totalReceivedBytes;
    }

    public NanoRtspStats getTransportStats() {
        NanoRtspNativeBridge b = bridge;
        return b == null ? null : b.getTransportStats();
    }

    public boolean getStatistics(RTCStatsCollectorCallback callback) {
        NanoRtspStats stats = getTransportStats();
        if (callback == null || stats == null) return false;
        Map<String, Object> members = new HashMap<>();
        // bytesReceived comes from this client's own counter rather than from the native stats.
        members.put("bytesReceived", totalReceivedBytes);
        members.put("packetsReceived", stats.packetsReceived);
        members.put("packetsSent", stats.packetsSent);
        members.put("packetsLost", stats.packetsLost);
        members.put("localCandidateType", stats.localCandidateType);
        members.put("remoteCandidateType", stats.remoteCandidateType);
        // RTCStats timestamps are in microseconds, so the wall-clock milliseconds are multiplied
        // by 1000.
        long nowUs = System.currentTimeMillis() * 1000L;
        RTCStats transport = new RTCStats(nowUs, "transport", "T01", members);
        callback.onStatsDelivered(new RTCStatsReport(nowUs, Collections.singletonMap("T01", transport)));
        return true;
    }

    /** The camera's video as an org.webrtc track: its sinks get the frames decoded from the video channel. */
    public VideoTrack getRemoteVideoTrack(String trackId) {
        // Any non-null id returns the same shared track; the id is not checked against the
        // session.
        return trackId == null ? null : remoteVideoTrack;
    }

    //region callbacks
    public void addCtrlDataCallback(String uuid, INaxRtcCtrlDataChannel callback) {
        ctrlCallbacks.put(uuid, callback);
    }

    public void removeCtrlDataCallback(String uuid) {
        ctrlCallbacks.remove(uuid);
    }

    public void addRoiDataCallback(String uuid, INaxRtcRoiDataChannel callback) {
        roiCallbacks.put(uuid, callback);
    }

    public void removeRoiDataCallback(String uuid) {
        roiCallbacks.remove(uuid);
    }

    public void addPlayoutDataCallback(String uuid, INaxRtcPlayoutData callback) {
        playoutCallbacks.put(uuid, callback);
    }

    public void removePlayoutDataCallback(String uuid) {
        playoutCallbacks.remove(uuid);
    }

    public void addVideoAccessUnitCallback(String uuid, INaxRtcVideoAccessUnitData callback) {
        videoAccessUnitCallbacks.put(uuid, callback);
    }

    public void removeVideoAccessUnitCallback(String uuid) {
        videoAccessUnitCallbacks.remove(uuid);
    }

    public synchronized void setVideoAccessUnitOwner(String uuid) {
        videoAccessUnitOwner = uuid;
    }

    public synchronized void clearVideoAccessUnitOwner(String uuid) {
        // Clears only when the same uuid still owns it, so a late clear from an old owner leaves a
        // newer owner in place.
        if (uuid != null && uuid.equals(videoAccessUnitOwner)) videoAccessUnitOwner = null;
    }
    //endregion

    //region video surfaces and sources
    public void bindVideoSurface(String key, Surface surface, int order, int cropTop, int cropHeight) {
        synchronized (videoOutputs) {
            VideoOutput output = videoOutputs.get(key);
            if (output == null) {
                output = new VideoOutput();
                videoOutputs.put(key, output);
            } else if (output.surface != surface) {
                releaseDecoder(output);
            }
            output.surface = surface;
            output.order = order;
            output.cropTop = cropTop;
            output.cropHeight = cropHeight;
        }
        // decode only builds a decoder on a key frame, so one is requested for the new surface.
        requestVideoKeyframe();
    }

    public void unbindVideoSurface(String key) {
        synchronized (videoOutputs) {
            VideoOutput output = videoOutputs.remove(key);
            // Unknown keys are ignored.
            if (output != null) releaseDecoder(output);
        }
    }

    public synchronized void setVideoSurfaceOwner(String key) {
        videoSurfaceOwner = key;
    }

    public synchronized void clearVideoSurfaceOwner(String key) {
        // Clears only when the same key still owns it.
        if (key != null && key.equals(videoSurfaceOwner)) videoSurfaceOwner = null;
    }

    public void requestVideoKeyframe() {
        NanoRtspNativeBridge b = bridge;
        // A picture loss indication asks the camera for a new key frame.
        if (b != null) b.sendRtcpPli(0);
    }

    /** Frames are dropped from here until the new source's first key frame. */
    public void beginVideoSourceSwitch(int source) {
        synchronized (this) {
            videoSource = source;
            // Bumping the generation and setting awaitingKeyframe makes onNativeMedia drop frames
            // of the old source until a key frame arrives.
            videoMediaGeneration++;
        }
        awaitingKeyframe = true;
        requestVideoKeyframe();
    }

    public void beginDualVideoSourceSwitch(int source) {
        beginVideoSourceSwitch(source);
    }

    public synchronized long beginVideoMediaGeneration() {
        awaitingKeyframe = true;
        // Returns the new generation number, and drops video until the next key frame.
        return ++videoMediaGeneration;
    }

    public void beginVideoReplaySwitch() {
        // Reuses the current source number, so only the generation and key-frame wait change.
        beginVideoSourceSwitch(videoSource);
    }

    public synchronized void confirmVideoSource(int source) {
        videoSource = source;
    }

    public void confirmVideoReplay() {
        requestVideoKeyframe();
    }

    public void swapVideoSurfaceOutputs(String currentOutputId, String nextOutputId) {
        swapVideoSurfaceOutputs(currentOutputId, nextOutputId, null, null);
    }

    public void swapVideoSurfaceOutputs(String currentOutputId, String nextOutputId, Runnable confirmSurfaceRunnable) {
        swapVideoSurfaceOutputs(currentOutputId, nextOutputId, confirmSurfaceRunnable, null);
    }

    /** The two keys exchange their surfaces; then the replay begins and the surface is confirmed. */
    public void swapVideoSurfaceOutputs(String currentOutputId, String nextOutputId,
                                        Runnable confirmSurfaceRunnable, Runnable beginReplayRunnable) {
        synchronized (videoOutputs) {
            // Both entries are removed before re-adding, so a missing key leaves the other slot
            // empty: if only current exists, it moves to nextOutputId and currentOutputId becomes
            // unbound.
            VideoOutput current = videoOutputs.remove(currentOutputId);
            VideoOutput next = videoOutputs.remove(nextOutputId);
            // Decoders move with their outputs, so no decoder is rebuilt by the swap itself.
            if (current != null) videoOutputs.put(nextOutputId, current);
            if (next != null) videoOutputs.put(currentOutputId, next);
        }
        if (beginReplayRunnable != null) beginReplayRunnable.run();
        if (confirmSurfaceRunnable != null) confirmSurfaceRunnable.run();
        // The runnables run in this order: replay first, then surface confirmation, then the
        // key-frame request.
        requestVideoKeyframe();
    }
    //endregion

    //region native callbacks
    @Override
    public void onNativeStateChanged(int oldState) {
        Log.d(TAG, "native state changed from " + oldState);
    }

    @Override
    public void onNativeConnectionStatusChanged(int status) {
        PeerConnection.PeerConnectionState state;
        switch (status) {
            case NanoRtspNativeBridge.STATUS_CONNECTING: state = PeerConnection.PeerConnectionState.CONNECTING; break;
            case NanoRtspNativeBridge.STATUS_CONNECTED: state = PeerConnection.PeerConnectionState.CONNECTED; break;
            case NanoRtspNativeBridge.STATUS_FAILED: state = PeerConnection.PeerConnectionState.FAILED; break;
            case NanoRtspNativeBridge.STATUS_DISCONNECTED: state = PeerConnection.PeerConnectionState.DISCONNECTED; break;
            case NanoRtspNativeBridge.STATUS_CLOSED: state = PeerConnection.PeerConnectionState.CLOSED; break;
            // Statuses not listed are ignored and leave connected unchanged.
            default: return;
        }
        connected = status == NanoRtspNativeBridge.STATUS_CONNECTED;
        PeerConnectionEvents e = events;
        if (e != null) e.onConnectionChange(this, state);
        NaxDataChannelDefault channel = dataChannel;
        // Lets the data channel wrapper re-read state(), which follows connected.
        if (channel != null) channel.onStateChange();
    }

    @Override
    public void onNativeData(int channelNumber, byte[] data) {
        if (data == null) return;
        totalReceivedBytes += data.length;
        NaxDataChannelDefault channel = dataChannel;
        // Command and file payloads both go to the same data channel as binary buffers; data on
        // other channels is only counted.
        if (channel != null && (channelNumber == NanoRtspNativeBridge.CHANNEL_COMMAND || channelNumber == NanoRtspNativeBridge.CHANNEL_FILE)) {
            channel.onMessage(new DataChannel.Buffer(ByteBuffer.wrap(data), true));
        }
    }

    @Override
    public void onNativeMedia(int channelNumber, int frameType, boolean isKeyFrame, long timestampUs, int rtpTimestamp, byte[] payload) {
        if (payload == null) return;
        totalReceivedBytes += payload.length;
        if (channelNumber == NanoRtspNativeBridge.CHANNEL_AUDIO) {
            if (audioRenderer != null) {
                // The renderer decodes the RTP payload and hands back 16-bit PCM, which is copied
                // to every playout callback.
                audioRenderer.onRtpPayload(frameType, payload, (pcm, sampleRate, channels) -> {
                    for (INaxRtcPlayoutData callback : playoutCallbacks.values()) {
                        callback.onPlayoutData(sampleRate, channels, 16, pcm);
                    }
                });
            }
            return;
        }
        if (channelNumber != NanoRtspNativeBridge.CHANNEL_VIDEO) return;
        // While a switch is pending, every non-key frame is dropped, and the first key frame
        // clears the wait.
        if (awaitingKeyframe && !isKeyFrame) return;
        awaitingKeyframe = false;
        if (!videoTrackAnnounced) {
            videoTrackAnnounced = true;
            PeerConnectionEvents e = events;
            // The track is announced once per session; the id carries the current source, e.g.
            // "video0" after close resets the source.
            if (e != null) e.onMediaStreamVideoTrackAdded(this, Collections.singletonList("video" + videoSource));
        }
        for (INaxRtcVideoAccessUnitData callback : videoAccessUnitCallbacks.values()) {
            callback.onVideoAccessUnit(timestampUs, payload);
        }
        // The frame type is matched against the payload types parsed from the remote offer.
        String mime = videoMime(frameType);
        List<VideoOutput> outputs;
        synchronized (videoOutputs) {
            // A snapshot is taken so decoding runs without holding the lock, while outputs can
            // still be bound or unbound.
            outputs = new ArrayList<>(videoOutputs.values());
        }
        for (VideoOutput output : outputs) {
            decode(output, mime, isKeyFrame, timestampUs, payload);
        }
    }

    @Override
    public void onNativeKeyframeRequest(int channel) {
        Log.d(TAG, "keyframe request on channel " + channel);
    }
    //endregion

    //region data channel callbacks
    @Override
    public void onDataChannelStateChange(DataChannel.State state) {
        for (INaxRtcCtrlDataChannel callback : ctrlCallbacks.values()) {
            callback.onStateChange(state);
        }
    }

    @Override
    public void onDeviceRspMessage(String msg) {
        for (INaxRtcCtrlDataChannel callback : ctrlCallbacks.values()) {
            callback.onMessage(msg);
        }
    }

    @Override
    public void onReceivingDeviceMediaFile(int type, String fileName) {
        for (INaxRtcCtrlDataChannel callback : ctrlCallbacks.values()) {
            callback.onReceivingMediaFileInfo(type, fileName);
        }
    }

    @Override
    public void onReceivingDeviceMediaFileError(int code) {
        for (INaxRtcCtrlDataChannel callback : ctrlCallbacks.values()) {
            callback.onReceivingMediaError(code);
        }
    }
    //endregion

    private String videoMime(int payloadType) {
        // H.265 and MJPEG are chosen only if the offer listed the payload type; everything else
        // decodes as H.264.
        if (remoteFormat.h265PayloadTypes().contains(payloadType)) return MediaFormat.MIMETYPE_VIDEO_HEVC;
        if (remoteFormat.mjpegPayloadTypes().contains(payloadType)) return "video/mjpeg";
        return MediaFormat.MIMETYPE_VIDEO_AVC;
    }

    /** Feeds one access unit to the output's decoder, which renders into its surface. */
    private void decode(VideoOutput output, String mime, boolean isKeyFrame, long timestampUs, byte[] accessUnit) {
        try {
            if (output.decoder == null || !mime.equals(output.mime)) {
                // A decoder is only built on a key frame and only when there is a sink, or a
                // surface that is still valid; otherwise the unit is dropped.
                if (!isKeyFrame || output.sink == null && (output.surface == null || !output.surface.isValid())) return;
                releaseDecoder(output);
                MediaCodec decoder = MediaCodec.createDecoderByType(mime);
                output.decoder = decoder;
                // 1280x720 is the configured starting size; the decoder reports the actual size
                // through its output format.
                MediaFormat format = MediaFormat.createVideoFormat(mime, 1280, 720);
                // Sink outputs have no surface, so planar YUV is requested to make output buffers
                // readable by i420Frame.
                if (output.sink != null) format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                decoder.configure(format, output.surface, null, 0);
                decoder.start();
                output.mime = mime;
            }
            // Waits up to 10 ms for an input buffer; if none frees up, this access unit is not fed
            // to the decoder.
            int inIndex = output.decoder.dequeueInputBuffer(10_000);
            if (inIndex >= 0) {
                ByteBuffer in = output.decoder.getInputBuffer(inIndex);
                in.clear();
                in.put(accessUnit);
                output.decoder.queueInputBuffer(inIndex, 0, accessUnit.length, timestampUs, 0);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int outIndex;
            // Stops at any negative status, including format changes, and picks them up on the
            // next call.
            while ((outIndex = output.decoder.dequeueOutputBuffer(info, 0)) >= 0) {
                if (output.sink != null && info.size > 0) output.sink.onFrame(i420Frame(output.decoder, outIndex, info));
                // Surface outputs render on release, while sink outputs have already been copied
                // into a frame.
                output.decoder.releaseOutputBuffer(outIndex, output.sink == null);
            }
        } catch (Exception e) {
            Log.w(TAG, "video decode failed: " + e.getMessage());
            // Any failure drops the decoder, so the next key frame builds a fresh one.
            releaseDecoder(output);
        }
    }

    /** A picture decoded into an output buffer, in the planar YUV that the sink's decoder is asked for. */
    private static VideoFrame i420Frame(MediaCodec decoder, int index, MediaCodec.BufferInfo info) {
        MediaFormat format = decoder.getOutputFormat();
        int width = format.getInteger(MediaFormat.KEY_WIDTH), height = format.getInteger(MediaFormat.KEY_HEIGHT);
        int stride = format.containsKey(MediaFormat.KEY_STRIDE) ? format.getInteger(MediaFormat.KEY_STRIDE) : width;
        // Stride and slice height default to width and height when the decoder does not report
        // them.
        int sliceHeight = format.containsKey(MediaFormat.KEY_SLICE_HEIGHT) ? format.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : height;
        ByteBuffer out = decoder.getOutputBuffer(index);
        out.limit(info.offset + info.size);
        out.position(info.offset);
        // The Y plane is stride*sliceHeight and each chroma plane a quarter of that: stride 1280
        // and slice height 720 give 921,600 and 230,400 bytes.
        ByteBuffer[] planes = {ByteBuffer.allocateDirect(stride * sliceHeight),
                ByteBuffer.allocateDirect(stride / 2 * sliceHeight / 2), ByteBuffer.allocateDirect(stride / 2 * sliceHeight / 2)};
        for (ByteBuffer plane : planes) {
            ByteBuffer part = out.slice();
            // Each plane takes at most its capacity from the remaining output, and out advances by
            // what was taken, so the next plane starts after it.
            if (part.remaining() > plane.capacity()) part.limit(plane.capacity());
            out.position(out.position() + part.remaining());
            plane.put(part);
            plane.rewind();
        }
        // Chroma strides are half the luma stride; the timestamp goes from microseconds to
        // nanoseconds, with rotation 0 and no release callback.
        return new VideoFrame(JavaI420Buffer.wrap(width, height, planes[0], stride, planes[1], stride / 2, planes[2], stride / 2, null),
                0, info.presentationTimeUs * 1000);
    }

    private void releaseDecoder(VideoOutput output) {
        if (output.decoder == null) return;
        try {
            output.decoder.stop();
        } catch (Exception ignored) {
        }
        try {
            output.decoder.release();
        } catch (Exception ignored) {
        }
        output.decoder = null;
    }

    /** The video channel as an org.webrtc track, without libwebrtc's native part: one decoder output for all its sinks. */
    private final class RemoteVideoTrack extends VideoTrack implements VideoSink {
        private static final String OUTPUT_KEY = "remoteVideoTrack";
        private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();

        RemoteVideoTrack() {
            super(1L); // MediaStreamTrack refuses 0; none of the track's native methods is called
        }

        @Override
        public void addSink(VideoSink sink) {
            // Only the first sink creates the decoder output, with this track as its sink; later
            // sinks just join the fan-out list.
            if (!sinks.addIfAbsent(sink) || sinks.size() > 1) return;
            VideoOutput output = new VideoOutput();
            output.sink = this;
            synchronized (videoOutputs) {
                videoOutputs.put(OUTPUT_KEY, output);
            }
            requestVideoKeyframe();
        }

        @Override
        public void removeSink(VideoSink sink) {
            // The shared output and its decoder are released once the last sink leaves.
            if (sinks.remove(sink) && sinks.isEmpty()) unbindVideoSurface(OUTPUT_KEY);
        }

        @Override
        public void onFrame(VideoFrame frame) {
            for (VideoSink sink : sinks) sink.onFrame(frame); // the frame owns no native memory to release
        }
    }

    /** The command channel as an org.webrtc DataChannel, carried by the native session. */
    private final class NanoDataChannel extends DataChannel {
        NanoDataChannel() {
            super(0L);
        }

        @Override
        public State state() {
            // Reports OPEN only while the native status is CONNECTED.
            return connected ? State.OPEN : State.CONNECTING;
        }

        @Override
        public boolean send(Buffer buffer) {
            NanoRtspNativeBridge b = bridge;
            if (b == null || buffer == null || buffer.data == null) return false;
            // Copies the buffer's remaining bytes, consuming its position, and sends them on the
            // command channel whether the buffer is marked binary or not.
            byte[] bytes = new byte[buffer.data.remaining()];
            buffer.data.get(bytes);
            return b.sendData(NanoRtspNativeBridge.CHANNEL_COMMAND, bytes, 0, bytes.length);
        }

        @Override
        public void dispose() {
        }
    }
}
