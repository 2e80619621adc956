/*
 * Lets a JS page act as the answering side of a WebRTC session by forwarding its calls to
 * PeerConnectionClient.instance(). JS creates the connection with optional ICE servers, sets the
 * remote offer and asks for an answer. The answer SDP then comes back on the callback stored by
 * bindOnAnswer, once per ICE gathering round. When gathering starts, a one-second timer is armed;
 * whichever runs first, the timer or the COMPLETE event, sets isAnswerCallback and sends the local
 * description. The other bind methods store keep-alive callbacks that the event methods use for
 * data-channel traffic, connection state, added video tracks and media-file progress, while the JS
 * methods reply with a code and msg object.
 */
package com.syrerix.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrerix.webrtc.PeerConnectionClient;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.SessionDescription;

/**
 * Each module instance keeps its own set of JS callbacks, but all connection work goes through the
 * static PeerConnectionClient.instance() accessor. This object is both the client's event listener
 * and its data-channel listener.
 */
@SuppressWarnings("unused")
public class NaxWebRTCModule extends UniDestroyableModule implements
    PeerConnectionClient.INaxRtcCtrlDataChannel,
    PeerConnectionClient.PeerConnectionEvents {

    /**
     * Ice server entry parsed from the JS parameters.
     */
    private static final class NaxIceServer {
        /**
         * Filled by fastjson from each element of the iceServers array, matched by field name. An
         * entry without uri is skipped, and username and password are applied only when present.
         */
        public String uri;
        public String username;
        public String password;
    }

    private static final String TAG = "jsLog";

    private static final String KEY_CODE = "code";
    private static final String KEY_MSG = "msg";

    private static final String KEY_IDX = "idx";

    private static final String KEY_SDP = "sdp";
    private static final String KEY_STATE = "state";
    private static final String KEY_DATA = "data";

    private static final String KEY_MEDIA_ID = "mediaId";

    private static final String KEY_PATH = "path";

    private static final String KEY_AUDIO_ROUTER = "router";

    private static final int AUDIO_ROUTER_EARPHONE = 0; // 听筒
    private static final int AUDIO_ROUTER_SPEAKER = 1; // 扬声器
    private static final int AUDIO_ROUTER_HEADSET = 2; // 耳机

    private static final String KEY_AUDIO_IO_STATUS_INPUT = "input";
    private static final String KEY_AUDIO_IO_STATUS_OUTPUT = "output";

    /**
     * Random for each instance. The same key is passed to addCtrlDataCallback and to
     * removeCtrlDataCallback, so destroy removes exactly the registration that
     * bindOnJsonDataChannel made.
     */
    private final String uuid = UUID.randomUUID().toString();

    /**
     * These values travel in the code field. Negative values mean a bad request or a missing
     * object, 2 means media-file registration failed, and 1 marks a remote video-track event on
     * the media-stream callback rather than an error.
     */
    private static final int CODE_NO_ERROR = 0; // success status
    private static final int CODE_INVALID_PARAMS = -1; // 参数异常
    private static final int CODE_NULL_ERROR = -2; // 对象异常
    private static final int CODE_REGISTER_MEDIA_FILE_ERROR = 2; // 注册媒体文件失败
    private static final int CODE_REMOTE_MEDIA_STREAM_ADDED = 1; // 远端媒体流加入事件

    /**
     * One Timer for the module's whole lifetime; each gathering round replaces the pending task,
     * not the timer.
     */
    private Timer iceGenerateTimer = new Timer();

    /**
     * The pending fallback task, null until the first GATHERING event; it is cancelled when
     * gathering reports COMPLETE.
     */
    private TimerTask iceGenerateTimerTask;

    /**
     * TimerTask.cancel has no effect on a task that has already run, so calling this on COMPLETE
     * is harmless after the fallback has fired.
     */
    private void cancelIceTimer(){
        if (iceGenerateTimerTask != null){
            iceGenerateTimerTask.cancel();
        }
    }

    private synchronized boolean claimAnswer(){
        if (isAnswerCallback){
            return false;
        }
        isAnswerCallback = true;
        return true;
    }

    /**
     * Cancels any pending fallback first, so at most one is queued. If GATHERING is reported
     * twice, the second report restarts the one-second wait.
     */
    private void scheduleIceTimer()
    {
        if (iceGenerateTimerTask != null){
            iceGenerateTimerTask.cancel();
        }
        // Deliver the local description after 1s even if ICE gathering has not completed yet
        iceGenerateTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The check and set of isAnswerCallback share the flag with the COMPLETE branch of
                // onIceGatheringChange, so only the first of the two delivers the answer. The flag
                // is set before the null-connection check, so a missing connection also ends this
                // round.
                if (onAnswerCallback != null && claimAnswer()){
                    PeerConnection connection = PeerConnectionClient.instance().getPeerConnection();
                    if (connection == null){
                        return;
                    }
                    // Reads whatever local description the connection holds after one second,
                    // which may carry fewer candidates than the one sent on COMPLETE.
                    SessionDescription localDescription = connection.getLocalDescription();
                    JSONObject result = new JSONObject();
                    result.put(KEY_DATA, localDescription.description);
                    // invokeAndKeepAlive keeps the JS callback usable for later rounds and for
                    // onSdpSetFailure.
                    onAnswerCallback.invokeAndKeepAlive(result);
                    UniLogUtils.d(TAG, "--------------回调 :onAnswerCallback 22");
                }
            }
        };
        iceGenerateTimer.schedule(iceGenerateTimerTask,1000);
    }

    @UniJSMethod(uiThread = false)
    public void initialize(JSONObject params, UniJSCallback callback) {
        mUniSDKInstance.getContext().getApplicationContext();
    }

    /**
     * Only checks that idx is present; its value is never read. Builds libwebrtc IceServer objects
     * from the optional iceServers array and creates the connection with this module as its event
     * listener. It then posts the audio manager start to the UI thread and reports success without
     * waiting for that start.
     */
    @UniJSMethod(uiThread = false)
    public void createPeerConnection(JSONObject params, UniJSCallback callback) {
        UniLogUtils.d(TAG, "创建对等连接对象");
        Context context = mUniSDKInstance.getContext();
        // The cast assumes the instance context is an Activity, which runOnUiThread below needs.
        Activity activity = (Activity) context;
        if (params == null || !params.containsKey(KEY_IDX)) {
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put(KEY_CODE, CODE_INVALID_PARAMS);
                result.put(KEY_MSG, "invalid parameters");
                callback.invoke(result);
            }
            return;
        }
        List<NaxIceServer> iceServers = new ArrayList<>();
        if (params.containsKey("iceServers")) {
            JSONArray array = params.getJSONArray("iceServers");
            // A missing, null or empty array leaves the list empty, so the connection is created
            // with no ICE servers.
            if (!(array == null || array.isEmpty())) {
                // Round-tripping through a JSON string lets fastjson map each element onto
                // NaxIceServer by field name.
                iceServers = JSON.parseArray(array.toJSONString(), NaxIceServer.class);
            }
        }
        List<PeerConnection.IceServer> peerIceServers = new ArrayList<>();
        for (NaxIceServer item : iceServers ) {
            if (item.uri == null){
                continue;
            }
            PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(item.uri);
            if (item.username != null){
                builder.setUsername(item.username);
            }
            if (item.password != null){
                builder.setPassword(item.password);
            }
            peerIceServers.add(builder.createIceServer());
        }
        PeerConnectionClient.instance().createPeerConnection(context, peerIceServers, this);
        // Posted rather than run inline, because this method is declared with uiThread = false;
        // the success callback can therefore fire before the audio manager has started.
        activity.runOnUiThread(() -> {
            PeerConnectionClient.instance().startAudioManager(context);
        });

        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put(KEY_CODE, CODE_NO_ERROR);
            result.put(KEY_MSG, "");
            callback.invoke(result);
        }
    }

    /**
     * Only starts answer creation, and call it after setRemoteDescription has applied the offer.
     * Success here means the request was issued. The SDP arrives later: onSdpCreateSuccess sets it
     * as local description, and the gathering events then deliver it to the bindOnAnswer callback.
     */
    @UniJSMethod(uiThread = false)
    public void createAnswer(JSONObject params, UniJSCallback callback) {
        UniLogUtils.d(TAG, "创建answer(应答)");
        if (params == null || !params.containsKey(KEY_IDX)) {
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put(KEY_CODE, CODE_INVALID_PARAMS);
                result.put(KEY_MSG, "invalid parameters");
                callback.invoke(result);
            }
            return;
        }
        PeerConnectionClient.instance().createAnswer();
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put(KEY_CODE, CODE_NO_ERROR);
            result.put(KEY_MSG, "");
            callback.invoke(result);
        }
    }

    /**
     * Needs the idx and sdp keys and a non-empty sdp string, which is passed on unchanged and
     * logged as the remote offer. Success means only that the call was made. A failure to apply
     * the description arrives later through onSdpSetFailure on the answer callback.
     */
    @UniJSMethod(uiThread = false)
    public void setRemoteDescription(JSONObject params, UniJSCallback callback) {
        UniLogUtils.d(TAG, "设置远程sdp");
        if (params == null || !params.containsKey(KEY_IDX) || !params.containsKey(KEY_SDP)) {
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put(KEY_CODE, CODE_INVALID_PARAMS);
                result.put(KEY_MSG, "invalid parameters");
                callback.invoke(result);
            }
            return;
        }
        String text = params.getString(KEY_SDP);
        if (TextUtils.isEmpty(text)){
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put(KEY_CODE, CODE_INVALID_PARAMS);
                result.put(KEY_MSG, "sdp empty");
                callback.invoke(result);
            }
            return;
        }

        UniLogUtils.d(TAG, "Remote OFFER sdp : \n" + text);
        PeerConnectionClient.instance().setRemoteDescription(text);
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put(KEY_CODE, CODE_NO_ERROR);
            result.put(KEY_MSG, "");
            callback.invoke(result);
        }
    }

    /**
     * Closes the connection on the calling thread and posts stopAudioManager to the UI thread,
     * mirroring createPeerConnection. The bound JS callbacks stay stored, so a later
     * createPeerConnection reports through them again.
     */
    @UniJSMethod(uiThread = false)
    public void closePeerConnection(JSONObject params, UniJSCallback callback) {
        UniLogUtils.d(TAG, "关闭对等连接对象");
        Activity activity = (Activity) mUniSDKInstance.getContext();
        if (params == null || !params.containsKey(KEY_IDX)) {
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put(KEY_CODE, CODE_INVALID_PARAMS);
                result.put(KEY_MSG, "invalid parameters");
                callback.invoke(result);
            }
            return;
        }
        PeerConnectionClient.instance().close();
        activity.runOnUiThread(() -> {
            PeerConnectionClient.instance().stopAudioManager();
        });
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put(KEY_CODE, CODE_NO_ERROR);
            result.put(KEY_MSG, "");
            callback.invoke(result);
        }
    }

    /**
     * Runs on the UI thread and needs both keys to be present. getBooleanValue turns a null value
     * into false, so {input: null, output: true} disables input and enables output.
     */
    @UniJSMethod(uiThread = true)
    public void setAudioIOStatus(JSONObject params, UniJSCallback callback) {
        UniLogUtils.d(TAG, "设置音频IO状态");
        if (params == null || !params.containsKey(KEY_AUDIO_IO_STATUS_INPUT) || !params.containsKey(KEY_AUDIO_IO_STATUS_OUTPUT)) {
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put(KEY_CODE, CODE_INVALID_PARAMS);
                result.put(KEY_MSG, "invalid parameters");
                callback.invoke(result);
            }
            return;
        }
        boolean input = params.getBooleanValue(KEY_AUDIO_IO_STATUS_INPUT);
        boolean output = params.getBooleanValue(KEY_AUDIO_IO_STATUS_OUTPUT);
        PeerConnectionClient.instance().setAudioIOStatus(input, output);
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put(KEY_CODE, CODE_NO_ERROR);
            result.put(KEY_MSG, "");
            callback.invoke(result);
        }
    }

    /**
     * Stores the callback as the target of onReceivingMediaError and onReceivingMediaFileInfo
     * before registering path and mediaId, so events go to the most recent valid request. Invalid
     * parameters clear the stored callback. The success reply uses invokeAndKeepAlive because the
     * same callback later receives file info and error codes.
     */
    @UniJSMethod(uiThread = false)
    public void getMediaFile(JSONObject params, UniJSCallback callback) {
        UniLogUtils.d(TAG, "获取媒体文件: "+params);

        if (params == null || !params.containsKey(KEY_IDX) || !params.containsKey(KEY_PATH) || !params.containsKey(KEY_MEDIA_ID)) {
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put(KEY_CODE, CODE_INVALID_PARAMS);
                result.put(KEY_MSG, "invalid parameters");
                callback.invoke(result);
            }
            getMediaFileCallback = null;
            return;
        }
        getMediaFileCallback = callback;

        String path = params.getString(KEY_PATH);
        Integer mediaId = params.getInteger(KEY_MEDIA_ID);
        UniLogUtils.d(TAG, "Path: "+path+" mediaId: "+mediaId);
        if (!PeerConnectionClient.instance().setStoreMediaFileInfo(path, mediaId)){
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put(KEY_CODE, CODE_REGISTER_MEDIA_FILE_ERROR);
                result.put(KEY_MSG, "set media file info failure");
                callback.invoke(result);
            }
            return;
        }
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put(KEY_CODE, CODE_NO_ERROR);
            result.put(KEY_MSG, "");
            callback.invokeAndKeepAlive(result);
        }
    }

    /**
     * The msg value is read as a JSON object, serialized back to a string and handed to
     * sendJsonMessage for the data channel. Success means the send was requested.
     */
    @UniJSMethod(uiThread = false)
    public void sendMessage(JSONObject params, UniJSCallback callback) {
        UniLogUtils.d(TAG, "发送dc消息");
        if (params == null || !params.containsKey(KEY_IDX) || !params.containsKey(KEY_MSG)) {
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put(KEY_CODE, CODE_INVALID_PARAMS);
                result.put(KEY_MSG, "invalid parameters");
                callback.invoke(result);
            }
            return;
        }
        JSON message = params.getJSONObject(KEY_MSG);
        PeerConnectionClient.instance().sendJsonMessage(message.toJSONString());
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put(KEY_CODE, CODE_NO_ERROR);
            result.put(KEY_MSG, "");
            callback.invoke(result);
        }
    }

    /**
     * A false return from getStatistics means the request could not be made, and is answered with
     * -2. Otherwise stats arrive asynchronously, and the callback is invoked once per entry of the
     * report's stats map, each time with one RTCStats object under data.
     */
    @UniJSMethod(uiThread = false)
    public void getStatistics(JSONObject params, UniJSCallback callback) {
        boolean ret = PeerConnectionClient.instance().getStatistics(new RTCStatsCollectorCallback() {
            @Override
            public void onStatsDelivered(RTCStatsReport report) {
                Map<String, RTCStats> map = report.getStatsMap();
                for (Map.Entry<String, RTCStats> stats : map.entrySet()) {
                    String type = stats.getKey();
                    RTCStats stat = stats.getValue();
                    if (callback != null) {
                        JSONObject result = new JSONObject();
                        result.put(KEY_CODE, CODE_NO_ERROR);
                        result.put(KEY_DATA, stat);
                        callback.invokeAndKeepAlive(result);
                    }
                }
            }
        });
        if (!ret) {
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put(KEY_CODE, CODE_NULL_ERROR);
                result.put(KEY_MSG, "check parameter maybe NULL");
                callback.invoke(result);
            }
        }
    }

    /**
     * Data-channel events reach this method only after bindOnJsonDataChannel has registered the
     * module. The state is sent as its enum name, for example OPEN.
     */
    @Override
    public void onStateChange(DataChannel.State state) {
        if (onDataChannelCallback != null) {
            JSONObject result = new JSONObject();
            result.put(KEY_STATE, state.toString());
            onDataChannelCallback.invokeAndKeepAlive(result);
        }
    }

    /**
     * fastjson's JSON.toJSON returns a String unchanged, so data carries the raw message text, not
     * a parsed object.
     */
    @Override
    public void onMessage(String message) {
        if (onDataChannelCallback != null) {
            JSONObject result = new JSONObject();
            result.put(KEY_DATA, JSON.toJSON(message));
            onDataChannelCallback.invokeAndKeepAlive(result);
        }
    }

    /**
     * GATHERING starts a new round: it clears the delivered flag and arms the one-second fallback.
     * COMPLETE cancels the fallback and, unless the fallback has already fired, sends the full
     * local description. Any other gathering state is only logged.
     */
    @Override
    public void onIceGatheringChange(PeerConnectionClient client, PeerConnection.IceGatheringState newState) {
        UniLogUtils.d(TAG,"搜集候选地址状态: " + newState);
        if (PeerConnection.IceGatheringState.GATHERING == newState){
            // Resetting the flag here lets each renegotiation deliver its own answer through the
            // same kept-alive callback.
            synchronized (this) {
                isAnswerCallback = false;
            }
            scheduleIceTimer();
        } else if (newState == PeerConnection.IceGatheringState.COMPLETE ){

            cancelIceTimer();
            if (onAnswerCallback != null && claimAnswer()){
                PeerConnection connection = client.getPeerConnection();
                if (connection == null){
                    return;
                }
                SessionDescription localDescription = connection.getLocalDescription();
                JSONObject result = new JSONObject();
                result.put(KEY_DATA, localDescription.description);
                onAnswerCallback.invokeAndKeepAlive(result);
            }
        }
    }

    /**
     * Forwards every PeerConnectionState as its enum name under data, for example CONNECTED or
     * FAILED. Nothing is sent if bindOnStateChange has not been called.
     */
    @Override
    public void onConnectionChange(PeerConnectionClient client, PeerConnection.PeerConnectionState newState) {
        UniLogUtils.d(TAG,"onConnectionChange " + newState);
        String state = newState.toString();
        if (onStateChangeCallback != null) {
            JSONObject result = new JSONObject();
            result.put(KEY_DATA, state);
            onStateChangeCallback.invokeAndKeepAlive(result);
        }
    }

    /**
     * Only logs; the answer reaches JS through the gathering path, not from here.
     */
    @Override
    public void onSdpSetSuccess(PeerConnectionClient client) {
        UniLogUtils.d(TAG,"onSdpSetSuccess");
    }

    /**
     * Sends the failure reason under data on the answer callback, with no code field, and leaves
     * isAnswerCallback unchanged.
     */
    @Override
    public void onSdpSetFailure(PeerConnectionClient client, String reason) {
        UniLogUtils.w(TAG,"onSdpSetFailure: "+reason);
        if (onAnswerCallback != null) {
            JSONObject result = new JSONObject();
            result.put(KEY_DATA, reason);
            onAnswerCallback.invokeAndKeepAlive(result);
        }
    }

    /**
     * Only an ANSWER is applied as the local description, with the client passed as the
     * SdpObserver. Applying it starts ICE gathering, which drives onIceGatheringChange and so the
     * delivery to JS.
     */
    @Override
    public void onSdpCreateSuccess(PeerConnectionClient client, SessionDescription sessionDescription) {
        if (SessionDescription.Type.ANSWER == sessionDescription.type) {
            UniLogUtils.d(TAG,"Local ANSWER sdp : \n" + sessionDescription.description);
            PeerConnection connection = client.getPeerConnection();
            if (connection == null) return;
            connection.setLocalDescription(client, sessionDescription);
        }else if(SessionDescription.Type.PRANSWER == sessionDescription.type){
            UniLogUtils.i(TAG,"PRANSWER sdp : \n" +sessionDescription.description);
        } else {
            UniLogUtils.w(TAG,"未知的SDP类型");
        }
    }

    /**
     * Sends code 1 with the track ids as an array; the ids [a, b] produce {code: 1, data: [a, b]}.
     * Nothing is sent before bindOnMediaStreamOp.
     */
    @Override
    public void onMediaStreamVideoTrackAdded(PeerConnectionClient client, List<String> videoTrackIds) {
        if (onMediaStreamOpCallback != null) {
            JSONArray array = new JSONArray();
            array.addAll(videoTrackIds);
            JSONObject result = new JSONObject();
            result.put(KEY_CODE, CODE_REMOTE_MEDIA_STREAM_ADDED);
            result.put(KEY_DATA, array);
            onMediaStreamOpCallback.invokeAndKeepAlive(result);
        }
    }

    /**
     * Passes the client's error code through unchanged in the code field, with no msg.
     */
    @Override
    public void onReceivingMediaError(int errorCode) {
        if (getMediaFileCallback != null) {
            JSONObject result = new JSONObject();
            result.put(KEY_CODE, errorCode);
            getMediaFileCallback.invokeAndKeepAlive(result);
        }
    }

    /**
     * The file index travels in the state field and the info text in the data field.
     */
    @Override
    public void onReceivingMediaFileInfo(int index, String fileInfo) {
        if (getMediaFileCallback != null) {
            JSONObject result = new JSONObject();
            result.put(KEY_STATE, index);
            result.put(KEY_DATA, fileInfo);
            getMediaFileCallback.invokeAndKeepAlive(result);
        }
    }

    /**
     * Receives both the local answer SDP and SDP-apply failure reasons; it is kept alive across
     * gathering rounds.
     */
    private UniJSCallback onAnswerCallback;

    /**
     * True once the current round's answer has been sent. Both the Timer thread and the thread
     * that reports gathering changes read and set it.
     */
    private boolean isAnswerCallback = false;

    @UniJSMethod(uiThread = false)
    public void bindOnAnswer(JSONObject params, UniJSCallback callback) {
        onAnswerCallback = callback;
    }

    private UniJSCallback onDataChannelCallback;

    /**
     * Registers this module under uuid on every call; only the most recently bound callback
     * receives data-channel events.
     */
    @UniJSMethod(uiThread = false)
    public void bindOnJsonDataChannel(JSONObject params, UniJSCallback callback) {
        PeerConnectionClient.instance().addCtrlDataCallback(uuid, this);
        onDataChannelCallback = callback;
    }

    private UniJSCallback onMediaStreamOpCallback;

    @UniJSMethod(uiThread = false)
    public void bindOnMediaStreamOp(JSONObject params, UniJSCallback callback) {
        onMediaStreamOpCallback = callback;
    }

    private UniJSCallback onStateChangeCallback;

    private BroadcastReceiver headSetReceiver;

    @UniJSMethod(uiThread = false)
    public void bindOnStateChange(JSONObject params, UniJSCallback callback) {
        onStateChangeCallback = callback;
    }

    /**
     * Replies -2 when the device has no Bluetooth adapter, and returns without a reply when
     * BLUETOOTH_CONNECT is not granted. Otherwise it logs whether a headset is connected and
     * registers a receiver for A2DP connection changes that logs the new state. The JS callback
     * gets no reply on these later paths.
     */
    @UniJSMethod(uiThread = false)
    public void bindOnHeadSetState(JSONObject params, UniJSCallback callback) {
        UniLogUtils.d(TAG,"获取并监听耳机插拔状态");
        Context context = mUniSDKInstance.getContext();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter == null){
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put(KEY_CODE, CODE_NULL_ERROR);
                result.put(KEY_MSG, "BluetoothAdapter == null");
                callback.invoke(result);
            }
            return;
        }
        int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            UniLogUtils.d(TAG,"Api33没有蓝牙连接权限");
            return;
        }
        int isConnected = bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);

        if(bluetoothAdapter.isEnabled() && (BluetoothHeadset.STATE_CONNECTED == isConnected)){
            UniLogUtils.d(TAG,"蓝牙耳机设备已连接");
        }

        IntentFilter intentFilter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        if (headSetReceiver != null) {
            context.unregisterReceiver(headSetReceiver);
        }
        headSetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context1, Intent intent1)
            {
                if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(intent1.getAction()))
                {
                    // EXTRA_STATE is read with 0 as the default when the extra is absent.
                    UniLogUtils.d(TAG,"耳机插拔状态已变化 : "+ intent1.getIntExtra(BluetoothHeadset.EXTRA_STATE, 0));
                }
            }
        };
        context.registerReceiver(headSetReceiver, intentFilter);
    }

    /**
     * Runs on the UI thread. It replies -1 when devId or path is missing or empty, and 0
     * otherwise.
     */
    @UniJSMethod(uiThread = true)
    public void startRemux(JSONObject params, UniJSCallback callback) {
        String devId = params.getString("devId");
        String path = params.getString("path");

        if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(path)){

            UniLogUtils.d(TAG,"非法参数");
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put(KEY_CODE, CODE_INVALID_PARAMS);
                result.put(KEY_MSG, "非法参数");
                callback.invoke(result);
            }
            return;
        }
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put(KEY_CODE, CODE_NO_ERROR);
            result.put(KEY_MSG, "");
            callback.invoke(result);
        }
    }

    /**
     * Target for media-file events. getMediaFile sets it, and an invalid getMediaFile call clears
     * it.
     */
    private UniJSCallback getMediaFileCallback;

    /**
     * Runs when the module is destroyed: it closes the shared connection and removes the
     * data-channel registration made under this instance's uuid.
     */
    @Override
    public void destroy() {
        PeerConnectionClient.instance().close();
        PeerConnectionClient.instance().removeCtrlDataCallback(uuid);
        if (headSetReceiver != null) {
            mUniSDKInstance.getContext().unregisterReceiver(headSetReceiver);
            headSetReceiver = null;
        }
    }

}
