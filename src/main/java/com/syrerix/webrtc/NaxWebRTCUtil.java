/*
 * Connects app listeners to the shared PeerConnectionClient for a session in which the remote side
 * sends the SDP offer and this side answers. Callers create the connection from a list of ICE
 * servers, pass the offer to setRemoteDescription (which turns URL-encoded or escaped payloads
 * into CRLF-terminated SDP), then call createAnswer. The local answer reaches the
 * INaxWebrtcListener at most once per connection: when it is created, one second after ICE
 * gathering starts, or when gathering completes. The listener fields, the answer flag and the
 * cached answer SDP are shared under answerCallbackLock, and after destroy every callback is
 * dropped. Control data-channel messages, connection-state codes, video track ids and media-file
 * download results are forwarded to the matching listener.
 */
package com.syrerix.webrtc;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Receives both peer-connection events and control data-channel callbacks from
 * PeerConnectionClient; the control callback is registered under this instance's uuid.
 */
public class NaxWebRTCUtil implements PeerConnectionClient.PeerConnectionEvents, PeerConnectionClient.INaxRtcCtrlDataChannel {
    private static final String TAG = "NaxWebRTCUtil";
    private static final String KEY_CODE = "code";
    private static final String KEY_DATA = "data";
    private static final String KEY_MSG = "msg";
    /**
     * Result codes passed to listeners; of these, only CODE_NO_ERROR, CODE_INVALID_PARAMS and
     * CODE_NULL_ERROR are sent by the methods below.
     */
    private static final int CODE_NO_ERROR = 0;
    private static final int CODE_REMOTE_MEDIA_STREAM_ADDED = 1;
    private static final int CODE_REGISTER_MEDIA_FILE_ERROR = 2;
    private static final int CODE_INVALID_PARAMS = -1;
    private static final int CODE_NULL_ERROR = -2;
    private static final String KEY_PATH = "path";
    private static final String KEY_MEDIA_ID = "mediaId";
    private static final String KEY_AUDIO_IO_STATUS_INPUT = "input";
    private static final String KEY_AUDIO_IO_STATUS_OUTPUT = "output";
    private static final String KEY_AUDIO_ROUTER = "router";

    private static final String KEY_SDP = "sdp";
    private static final String KEY_STATE = "state";
    private static final String KEY_IDX = "idx";
    /**
     * 耳机
     */
    private static final int AUDIO_ROUTER_EARPHONE = 0;
    /**
     * 扬声器
     */
    private static final int AUDIO_ROUTER_SPEAKER = 1;
    /**
     * 蓝牙headset
     */
    private static final int AUDIO_ROUTER_HEADSET = 2;


    /**
     * Guards both listener fields, isAnswerCallback and latestAnswerSdp, which are read and
     * written from the ICE timer's thread as well as from callers.
     */
    private final Object answerCallbackLock = new Object();
    /**
     * Daemon timer, so a pending answer fallback does not keep the process alive; destroy cancels
     * it for good, after which schedule throws IllegalStateException.
     */
    private final Timer iceGenerateTimer = new Timer("NaxWebRTC-IceTimer", true);

    private INaxWebrtcListener iNaxWebrtcListener;
    private INaxWebrtcDownListener iNaxWebrtcDownListener;
    private TimerTask iceGenerateTimerTask;
    /**
     * Set when the answer has been handed to the listener; resetAnswerState and destroy clear it
     * so the next connection can deliver again.
     */
    private boolean isAnswerCallback = false;
    /**
     * Last local ANSWER SDP from onSdpCreateSuccess; cleared when a new remote offer is set so an
     * answer from an earlier negotiation is not resent.
     */
    private String latestAnswerSdp = "";
    /**
     * Volatile so every thread sees destroy at once; nothing in this class sets it back to false.
     */
    private volatile boolean destroyed = false;
    /**
     * Cumulative received byte count seen by the previous getStatistics call, used to report
     * per-call deltas.
     */
    private long oldBytes = 0;

    /**
     * Key for this instance's control data-channel callback in PeerConnectionClient; destroy
     * removes the callback by the same key.
     */
    private final String uuid = UUID.randomUUID().toString();


    DataChannel dc, autoRoi;
    PeerConnection pc;
    MediaStream remoteMediaStream;

    /**
     * Closes pc only when it has been set.
     */
    public void CloseWebrtc() {
        if (pc != null) pc.close();
    }

    public void beginVideoSourceSwitch(int source) {
        PeerConnectionClient.instance().beginVideoSourceSwitch(source);
    }

    public long beginVideoMediaGeneration() {
        return PeerConnectionClient.instance().beginVideoMediaGeneration();
    }

    public void beginVideoReplaySwitch() {
        PeerConnectionClient.instance().beginVideoReplaySwitch();
    }

    public void confirmVideoSource(int source) {
        PeerConnectionClient.instance().confirmVideoSource(source);
    }

    public void confirmVideoReplay() {
        PeerConnectionClient.instance().confirmVideoReplay();
    }

    public void swapVideoSurfaceOutputs(String currentOutputId, String nextOutputId) {
        PeerConnectionClient.instance().swapVideoSurfaceOutputs(currentOutputId, nextOutputId);
    }

    public void swapVideoSurfaceOutputs(
            String currentOutputId,
            String nextOutputId,
            Runnable confirmSurfaceRunnable
    ) {
        PeerConnectionClient.instance().swapVideoSurfaceOutputs(currentOutputId, nextOutputId, confirmSurfaceRunnable);
    }

    public void swapVideoSurfaceOutputs(
            String currentOutputId,
            String nextOutputId,
            Runnable confirmSurfaceRunnable,
            Runnable beginReplayRunnable
    ) {
        PeerConnectionClient.instance().swapVideoSurfaceOutputs(
                currentOutputId,
                nextOutputId,
                confirmSurfaceRunnable,
                beginReplayRunnable
        );
    }

    /**
     * 新增onAnswer回调监听
     */
    public void bindOnAnswer(INaxWebrtcListener iNaxWebrtcListener) {
        Log.i(TAG, "bindOnAnswer listener=" + (iNaxWebrtcListener != null));
        // Ignored after destroy, so a released instance cannot be given a listener again.
        if (destroyed) {
            return;
        }
        synchronized (answerCallbackLock) {
            this.iNaxWebrtcListener = iNaxWebrtcListener;
        }
    }

    //region 控制通道
    public void bindOnJsonDataChannel() {
        Log.i(TAG, "bindOnJsonDataChannel register ctrl callback uuid=" + uuid);
        // Registered under uuid, the same key destroy uses to remove it.
        PeerConnectionClient.instance().addCtrlDataCallback(uuid, this);
    }

    @Override
    public void onMessage(String message) {
        INaxWebrtcListener iNaxWebrtcListener = getActiveWebrtcListener();
        if (iNaxWebrtcListener != null) {
            iNaxWebrtcListener.onDeviceDCMsgData(message);
        }
    }


    @Override
    public void onStateChange(DataChannel.State state) {
        INaxWebrtcListener iNaxWebrtcListener = getActiveWebrtcListener();
        Log.i(TAG, "onStateChange state=" + state + " listener=" + (iNaxWebrtcListener != null));
        if (iNaxWebrtcListener != null) {
            iNaxWebrtcListener.onDeviceDcState(state.toString());
        }
    }

    public void sendMessage(String message) {
        Log.d(TAG, "发送dc消息" + message);
        // Null messages are logged and then dropped without reaching PeerConnectionClient.
        if (message == null) return;
        PeerConnectionClient.instance().sendJsonMessage(message);
    }
    //endregion

    //region 设置音频IO状态
    public void setAudioIOStatus(boolean isInput, boolean isOutput) {
        Log.d(TAG, "设置音频IO状态" + isInput + " " + isOutput);
        PeerConnectionClient.instance().setAudioIOStatus(isInput, isOutput);
    }

    //endregion

    public void createPeerConnection(Context context, List<NaxIceServer> naxIceServers) {
        createPeerConnection(context, naxIceServers, false);
    }

    public void createPeerConnection(Context context, List<NaxIceServer> naxIceServers, boolean suspendWebrtcDc) {
        createPeerConnection(context, naxIceServers, suspendWebrtcDc, false);
    }


    /**
     * 创建对等连接对象
     */
    public void createPeerConnection(
            Context context,
            List<NaxIceServer> naxIceServers,
            boolean suspendWebrtcDc,
            boolean suspendAudio
    ) {
        if (destroyed) {
            Log.w(TAG, "ignore createPeerConnection after destroy");
            return;
        }
        Log.d(TAG, "创建对等连接对象");
        // Clears any answer state from a previous connection so the answer for this one can be
        // dispatched.
        resetAnswerState();
        // The context must be an Activity; the cast happens before the ICE check, so any other
        // context throws ClassCastException even with an empty server list.
        Activity activity = (Activity) context;
        // With no ICE servers the connection is not created and the audio manager is not started.
        if (naxIceServers == null || naxIceServers.isEmpty()) {
            return;
        }

        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        for (NaxIceServer naxIceServer : naxIceServers) {
            // Null entries and URIs that are empty after trimming are skipped; for example "
            // stun:host " becomes "stun:host".
            if (naxIceServer == null) {
                continue;
            }
            String uri = naxIceServer.uri == null ? null : naxIceServer.uri.trim();
            if (TextUtils.isEmpty(uri)) {
                continue;
            }
            PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(uri);
            // Credentials are set only when present.
            if (naxIceServer.username != null) {
                builder.setUsername(naxIceServer.username);
            }
            if (naxIceServer.password != null) {
                builder.setPassword(naxIceServer.password);
            }
            iceServers.add(builder.createIceServer());
        }

        // Create peer connection client.
        PeerConnectionClient.instance().createPeerConnection(context, iceServers, this, suspendWebrtcDc, suspendAudio);
        // The audio manager is started on the UI thread; the destroyed check covers a destroy that
        // happens before the posted task runs.
        activity.runOnUiThread(() -> {
            if (destroyed) {
                return;
            }
            PeerConnectionClient.instance().startAudioManager(context);
        });
    }


    public void createAnswer() {
        if (destroyed) {
            Log.w(TAG, "ignore createAnswer after destroy");
            return;
        }
        Log.d(TAG, "创建answer(应答)");
        PeerConnectionClient.instance().createAnswer();
    }

    public void closePeerConnection(Context context) {
        Log.d(TAG, "关闭对等连接对象");
        // The fallback timer is cancelled and answer state reset before closing, so a pending
        // fallback does not deliver an answer for the closed connection.
        cancelIceTimer();
        resetAnswerState();
        Activity activity = (Activity) context;
        PeerConnectionClient.instance().close();
        // The audio manager is stopped on the UI thread, the same thread that started it.
        activity.runOnUiThread(() -> {
            PeerConnectionClient.instance().stopAudioManager();
        });
    }

    public void destroy() {
        // Set first so callbacks racing with teardown see it and return early.
        destroyed = true;
        cancelIceTimer();
        // Cancels the Timer itself; later scheduleIceTimer calls return early or catch the
        // IllegalStateException.
        iceGenerateTimer.cancel();
        synchronized (answerCallbackLock) {
            iNaxWebrtcListener = null;
            iNaxWebrtcDownListener = null;
            isAnswerCallback = false;
            latestAnswerSdp = "";
        }
        PeerConnectionClient.instance().removeCtrlDataCallback(uuid);
    }

    /**
     * 设置远程sdp
     */
    public void setRemoteDescription(String sdp) {
        if (destroyed) {
            Log.w(TAG, "ignore setRemoteDescription after destroy");
            return;
        }
        Log.d(TAG, "设置远程sdp");
        String normalizedSdp;
        // An empty SDP leaves the cached answer untouched and sends nothing.
        if (TextUtils.isEmpty(sdp)) return;
        // Drops the cached answer so resolveLocalAnswerSdp cannot return one from an earlier
        // negotiation; isAnswerCallback is left as it is.
        synchronized (answerCallbackLock) {
            latestAnswerSdp = "";
        }
        normalizedSdp = normalizeRemoteSdp(sdp);
        Log.d(TAG, "Remote OFFER sdp : \n" + normalizedSdp);
        PeerConnectionClient.instance().setRemoteDescription(normalizedSdp);
    }

    private void resetAnswerState() {
        synchronized (answerCallbackLock) {
            isAnswerCallback = false;
            latestAnswerSdp = "";
        }
    }

    /**
     * Returns null after destroy; callers copy the listener under the lock and call it outside, so
     * listener code never runs while the lock is held.
     */
    private INaxWebrtcListener getActiveWebrtcListener() {
        synchronized (answerCallbackLock) {
            if (destroyed) {
                return null;
            }
            return iNaxWebrtcListener;
        }
    }

    private INaxWebrtcDownListener getActiveWebrtcDownListener() {
        synchronized (answerCallbackLock) {
            if (destroyed) {
                return null;
            }
            return iNaxWebrtcDownListener;
        }
    }

    /**
     * Prefers the answer cached by onSdpCreateSuccess, otherwise asks PeerConnectionClient, and
     * maps null to "" so dispatchAnswerIfReady treats it as not ready.
     */
    private String resolveLocalAnswerSdp() {
        synchronized (answerCallbackLock) {
            if (!TextUtils.isEmpty(latestAnswerSdp)) {
                return latestAnswerSdp;
            }
        }
        String localAnswerSdp = PeerConnectionClient.instance().getLocalAnswerSdp();
        return localAnswerSdp == null ? "" : localAnswerSdp;
    }

    /**
     * The check and set of isAnswerCallback happen together under the lock, so the answer is
     * delivered at most once even when the timer, onSdpCreateSuccess and gathering COMPLETE race;
     * the listener itself is called outside the lock.
     */
    private void dispatchAnswerIfReady(String answerSdp) {
        INaxWebrtcListener listener;
        synchronized (answerCallbackLock) {
            listener = iNaxWebrtcListener;
            if (destroyed || listener == null || isAnswerCallback || TextUtils.isEmpty(answerSdp)) {
                return;
            }
            isAnswerCallback = true;
        }
        listener.onDeviceAnswerData(answerSdp);
    }

    /**
     * Fallback: if gathering has not completed within 1000 ms, delivers whatever answer exists
     * then; a new call replaces any pending task. It synchronizes on this, not on
     * answerCallbackLock.
     */
    private synchronized void scheduleIceTimer() {
        if (destroyed) {
            return;
        }
        if (iceGenerateTimerTask != null) {
            iceGenerateTimerTask.cancel();
        }
        iceGenerateTimerTask = new TimerTask() {
            @Override
            public void run() {
                dispatchAnswerIfReady(resolveLocalAnswerSdp());
            }
        };
        try {
            iceGenerateTimer.schedule(iceGenerateTimerTask, 1000);
        } catch (IllegalStateException ignored) {
            iceGenerateTimerTask = null;
        }
    }

    private synchronized void cancelIceTimer() {
        if (iceGenerateTimerTask != null) {
            iceGenerateTimerTask.cancel();
            iceGenerateTimerTask = null;
        }
        // Removes cancelled tasks from the timer queue.
        iceGenerateTimer.purge();
    }

    /**
     * Plain SDP starts with the version line and has a media line after a newline, for example
     * "v=0\r\n...\r\nm=audio ...".
     */
    private boolean looksLikePlainSdp(String sdp) {
        if (TextUtils.isEmpty(sdp)) {
            return false;
        }
        return sdp.startsWith("v=0") &&
                (sdp.contains("\nm=") || sdp.contains("\r\nm="));
    }

    /**
     * Plain SDP is ruled out first; then an encoded version line "v%3D0" or an encoded CRLF, in
     * either hex case, marks the text as URL-encoded.
     */
    private boolean looksLikeUrlEncodedSdp(String sdp) {
        if (TextUtils.isEmpty(sdp)) {
            return false;
        }
        if (looksLikePlainSdp(sdp)) {
            return false;
        }

        return sdp.startsWith("v%3D0") ||
                sdp.startsWith("v%3d0") ||
                sdp.contains("%0D%0A") ||
                sdp.contains("%0d%0a");
    }

    /**
     * Trims, URL-decodes only when the text looks encoded and the decoded result is plain SDP, and
     * otherwise keeps the trimmed input; every path ends in normalizeSdpLineEndings.
     */
    private String normalizeRemoteSdp(String sdp) {
        if (TextUtils.isEmpty(sdp)) {
            return sdp;
        }
        String trimmed = sdp.trim();
        if (!looksLikeUrlEncodedSdp(trimmed)) {
            return normalizeSdpLineEndings(trimmed);
        }
        try {
            String decoded = URLDecoder.decode(trimmed, StandardCharsets.UTF_8.name());
            if (looksLikePlainSdp(decoded)) {
                Log.d(TAG, "remote sdp url-decoded");
                return normalizeSdpLineEndings(decoded);
            }
            Log.w(TAG, "remote sdp decode skipped: decoded content not valid sdp");
            return normalizeSdpLineEndings(trimmed);
        } catch (Exception e) {
            Log.w(TAG, "remote sdp decode failed, fallback raw: " + e.getMessage());
            return normalizeSdpLineEndings(trimmed);
        }
    }

    /**
     * Turns literal backslash escapes, CRLF and lone CR into LF, splits, drops empty lines and
     * rejoins with CRLF; for example "v=0\r\r\no=-" becomes "v=0\n\no=-", splits into "v=0", ""
     * and "o=-", and returns "v=0\r\no=-\r\n".
     */
    private String normalizeSdpLineEndings(String sdp) {
        if (TextUtils.isEmpty(sdp)) {
            return sdp;
        }
        String normalized = sdp;
        // 兼容设备端把 CRLF 二次转义后传来的 payload
        if (normalized.contains("\\r\\n") || normalized.contains("\\n")) {
            normalized = normalized.replace("\\r\\n", "\n").replace("\\n", "\n");
        }
        // 统一换行符，避免 \r\r\n 这类混合序列透传给 libwebrtc
        normalized = normalized.replace("\r\n", "\n").replace('\r', '\n');
        String[] lines = normalized.split("\n");
        // Each kept line ends with CRLF, so a non-empty result always ends in CRLF, and input with
        // only blank lines returns "".
        StringBuilder sb = new StringBuilder(normalized.length() + 16);
        for (String line : lines) {
            if (TextUtils.isEmpty(line)) {
                continue;
            }
            sb.append(line).append("\r\n");
        }
        return sb.toString();
    }


    @Override
    public void onSdpCreateSuccess(PeerConnectionClient peerConnectionClient, SessionDescription sessionDescription) {
        // Only ANSWER is cached and dispatched; PRANSWER and any other type are only logged.
        if (SessionDescription.Type.ANSWER == sessionDescription.type) {
            Log.d(TAG, "Local ANSWER sdp : \n" + sessionDescription.description);
            String answerSdp;
            synchronized (answerCallbackLock) {
                latestAnswerSdp = sessionDescription.description;
                answerSdp = latestAnswerSdp;
            }
            dispatchAnswerIfReady(answerSdp);
        } else if (SessionDescription.Type.PRANSWER == sessionDescription.type) {
            Log.i(TAG, "PRANSWER sdp : \n" + sessionDescription.description);
        } else {
            Log.w(TAG, "未知的SDP类型");
        }
    }

    @Override
    public void onSdpSetSuccess(PeerConnectionClient peerConnectionClient) {
        Log.d(TAG, "onSdpSetSuccess");
    }

    @Override
    public void onSdpSetFailure(PeerConnectionClient peerConnectionClient, String message) {
        Log.w(TAG, "onSdpSetFailure: " + message);
        INaxWebrtcListener iNaxWebrtcListener = getActiveWebrtcListener();
        if (iNaxWebrtcListener != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(KEY_DATA, message);
            // The listener receives CODE_NULL_ERROR; the failure text itself reaches only the log.
            iNaxWebrtcListener.onError(CODE_NULL_ERROR);
        }
    }

    @Override
    public void onConnectionChange(PeerConnectionClient peerConnectionClient, PeerConnection.PeerConnectionState newState) {
        INaxWebrtcListener iNaxWebrtcListener = getActiveWebrtcListener();
        Log.d(TAG, "onConnectionChange " + newState + " listener=" + (iNaxWebrtcListener != null));
        String message = newState.toString();

        if (iNaxWebrtcListener != null) {
            // Maps CONNECTING, CONNECTED, FAILED, DISCONNECTED and CLOSED to "1" to "5" in that
            // order; NEW sends nothing.
            switch (newState) {
                case NEW: {
                    return;
                }
                case CONNECTING: {
                    message = "1";
                    break;
                }
                case CONNECTED: {
                    message = "2";
                    break;
                }
                case FAILED: {
                    message = "3";
                    break;
                }
                case DISCONNECTED: {
                    message = "4";
                    break;
                }
                case CLOSED: {
                    message = "5";
                    break;
                }
            }
            iNaxWebrtcListener.onDevicePcState(message);
        }
    }

    @Override
    public void onIceGatheringChange(PeerConnectionClient peerConnectionClient, PeerConnection.IceGatheringState newState) {
        Log.d(TAG, "搜集候选地址状态: " + newState);
        // GATHERING starts the one-second fallback; COMPLETE cancels it and delivers at once. Both
        // paths go through dispatchAnswerIfReady, so the answer is still sent at most once.
        if (PeerConnection.IceGatheringState.GATHERING == newState) {
            scheduleIceTimer();
        } else if (newState == PeerConnection.IceGatheringState.COMPLETE) {
            cancelIceTimer();
            dispatchAnswerIfReady(resolveLocalAnswerSdp());
        }
    }

    @Override
    public void onMediaStreamVideoTrackAdded(PeerConnectionClient peerConnectionClient, List<String> trackIds) {
        INaxWebrtcListener iNaxWebrtcListener = getActiveWebrtcListener();
        if (iNaxWebrtcListener != null) {
            iNaxWebrtcListener.onDeviceVideoTrackIds(trackIds);
        }
    }

    /**
     * Reports bytes received since the previous call; a counter below the last value restarts from
     * 0, so a current 500 after 8000 reports 500 instead of -7500.
     */
    public void getStatistics(INaxWebrtcBpsListener naxWebrtcBpsListener) {
        if (naxWebrtcBpsListener == null) return;

        long currentBytes = PeerConnectionClient.instance().getTotalReceivedBytes();
        if (currentBytes < oldBytes) {
            oldBytes = 0;
        }
        long deltaBytes = currentBytes - oldBytes;
        Log.d(TAG, "nano byte stats current=" + currentBytes + " delta=" + deltaBytes + " previous=" + oldBytes);
        naxWebrtcBpsListener.onSuccess(deltaBytes);
        oldBytes = currentBytes;

        // Transport stats are only logged and not passed to the listener.
        NanoRtspStats stats = PeerConnectionClient.instance().getTransportStats();
        if (stats != null) {
            Log.d(TAG, "nano packet stats packetsReceived=" + stats.packetsReceived
                    + " lastRx=" + stats.lastRxActivityMs
                    + " mediaReleased=" + stats.mediaPacketsReleased);
            Log.d(TAG, "nano stats: " + stats.summaryString()
                    + " connectivity=" + stats.connectivityCheckCount
                    + " hostProbe=" + stats.hostProbeCount
                    + " srflxProbe=" + stats.srflxProbeCount
                    + " relayProbe=" + stats.relayProbeCount);
        }
    }

    public void getMediaFile(String path, Integer mediaId, INaxWebrtcDownListener in) {
        Log.d(TAG, "获取媒体文件: " + path);
        // A null path or mediaId clears the download listener and returns without any callback.
        if (null == path || null == mediaId) {
            synchronized (answerCallbackLock) {
                iNaxWebrtcDownListener = null;
            }
            return;
        }
        // The listener is stored before the request, so the later onReceivingMediaError and
        // onReceivingMediaFileInfo callbacks can find it; after destroy it is not stored.
        synchronized (answerCallbackLock) {
            if (destroyed) {
                return;
            }
            iNaxWebrtcDownListener = in;
        }
        Log.d(TAG, "Path: " + path + " mediaId: " + mediaId);
        // The result goes to the listener re-read under the lock, so a destroy during the call
        // suppresses it.
        if (PeerConnectionClient.instance().setStoreMediaFileInfo(path, mediaId)) {
            INaxWebrtcDownListener activeDownListener = getActiveWebrtcDownListener();
            if (activeDownListener != null) {
                activeDownListener.onSuccess(CODE_NO_ERROR);
            }
        } else {
            INaxWebrtcDownListener activeDownListener = getActiveWebrtcDownListener();
            if (activeDownListener != null) {
                activeDownListener.onError(CODE_INVALID_PARAMS);
            }
        }
    }

    @Override
    public void onReceivingMediaError(int code) {
        // Download errors and file info go to the listener set by getMediaFile and are dropped
        // when none is set or after destroy.
        INaxWebrtcDownListener activeDownListener = getActiveWebrtcDownListener();
        if (activeDownListener != null) {
            activeDownListener.onError(code);
        }
    }

    @Override
    public void onReceivingMediaFileInfo(int count, String size) {
        INaxWebrtcDownListener activeDownListener = getActiveWebrtcDownListener();
        if (activeDownListener != null) {
            activeDownListener.MediaFileCallback(count, size);
        }
    }
}
