/*
 * Decodes and plays a device's audio and video through a native library held by one process-wide
 * instance, and captures microphone audio to send back to the device. Incoming packets from
 * SyrerixRtcEngine and the MJPEG hooks are queued on one single-thread executor that calls the
 * native decoder; the native side calls back with decoded audio, which goes to an AudioTrack, and
 * with video frames, which are stored per track and passed to registered callbacks, optionally
 * after AI super-resolution on a second executor. A generation counter, bumped by
 * resetVideoTrackState, makes queued packets and late frames from before a reset drop silently.
 * Capture runs on two threads sharing one ByteBuffer: one reads AudioRecord, optionally through
 * SoundTouch, and the other takes fixed chunks, encodes them and sends them. openAudioGraph must
 * run before startRecord, because both capture threads read audioParams and the AudioRecord it
 * creates.
 */
package com.syrerix.media;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.syrerix.audio.G711Codec;
import com.syrerix.rtc.ISyrerixAudioData;
import com.syrerix.rtc.ISyrerixVideoData;
import com.syrerix.rtc.SyrerixRtcEngine;
import com.syrerix.video.NaxVideoFrame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 推流,本地音视频播放,音视频录制
 *
 */
public class NaxPlayer implements ISyrerixVideoData, ISyrerixAudioData {
    private static final String TAG = "NaxPlayer";
    private static final int SAMPLE_RATE = 8000;
    /**
     * Size in bytes of every AudioRecord read, of every chunk the pull thread sends, and the lower
     * bound given for the AudioRecord buffer.
     */
    private static final int SAMPLE_BUF_SIZE = 1280;
    /** 缺省视频轨 */
    private static final int DEFAULT_VIDEO_TRACK_ID = 0x0000;
    // 媒体类型
    public static final int NAX_MEDIA_TYPE_VIDEO = 0;
    /**
     * Passed to the native push as mediaType; doPcmData uses 1 for audio, and onMjpegPacket passes
     * the literal 0 for video.
     */
    public static final int NAX_MEDIA_TYPE_AUDIO = 1;

    public static final String JPG_FILE_SUFFIX = ".jpg";
    public static final String MP4_FILE_SUFFIX = ".mp4";
    public static final String AVI_FILE_SUFFIX = ".avi";
    //=================================================CMD:Audio=====================================================
    public static class NaxAudioParams {
        /**
         * RecordPullThread sends G711a for 1002 and PCM for 1000 and ends on any other value; the
         * value is also passed on to sendLiveRecord.
         */
        public int audioRecordType;//录音编码方式
        public int audioRecordFrames;//录音帧数
        public int audioRecordSampleRate;//录音采样率
        /**
         * openAudioGraph turns 1 or 2 into CHANNEL_IN_MONO or CHANNEL_IN_STEREO; any other value
         * aborts the whole setup, playback included.
         */
        public int audioRecordChannel;//录音通道数（1：单声道，2：双声道）
        /**
         * Selects the AudioRecord encoding, and in the PCM send path selects which deReverb
         * variant runs.
         */
        public int audioRecordBits;//录音音频采样位深(只能取：8/16, 其他值无效)
        public boolean audioRecordEnable;//录音

        /**
         * Only forwarded to the native audio decoder when the player is created.
         */
        public int audioPlayType;//播放音频编码
        public int audioPlayFrames;//播放帧数
        /**
         * Used both to open the native decoder and to size and configure the AudioTrack, so
         * decoder output must match this rate.
         */
        public int audioPlaySampleRate;//输出音频频率
        public int audioPlayChannel;//播放音频通道数（1：单声道，2：双声道）
        public int audioPlayBits;//播放音频采样位深(只能取：8/16, 其他值无效)
        public boolean audioPlayEnable;//播放
    }

    /**
     * Created once by createPlayer and reused while non-null; written from the native audio
     * callback and released only by deletePlayer.
     */
    private AudioTrack audioTrack;
    /**
     * Replaced by createRecorder and released by destroyRecorder, in both cases after the capture
     * threads are stopped; RecordPushThread reads from it.
     */
    private AudioRecord audioRecord; /** 录音对象 */

    /**
     * Bounds used by amplifyPCMData to clamp amplified 16-bit samples.
     */
    private final short SHORT_MAX = 32512;
    private final short SHORT_MIN = -32512;
    /**
     * Set by openAudioGraph; takeVideoFrameShot checks its prefix to decide whether to upscale
     * screenshots.
     */
    private String devid;
    /**
     * When true, RecordPushThread routes each captured chunk through the SoundTouch handle before
     * buffering it; every open and close of the audio graph resets it to false.
     */
    private boolean pitchSemiTone;//是否开启了变声
    /**
     * Zero means no SoundTouch instance exists; openSoundTouchHandle creates one only then and
     * closeSoundTouchHandle sets it back to zero.
     */
    private long stHandle = 0; /** 音频变声对象 */
    /**
     * While false, doPcmData still pushes audio but replaces it with a zero-filled array of the
     * same length, so the decoder keeps receiving packets.
     */
    private volatile boolean playing;/** 是否分发数据 */
    /**
     * Written on the executor thread by openAudioGraph and nulled by closeAudioGraph; the capture
     * thread and the audio callback read it and stop or drop data when it is null.
     */
    private NaxAudioParams audioParams;
    /**
     * Loop conditions of the two capture threads; clearing them is how the destroy methods ask the
     * threads to end.
     */
    private volatile boolean recordPullFlag, recordPushFlag;
    private NoiseSuppressor noiseSuppressor;
    private AcousticEchoCanceler echoCanceler;
    /**
     * Null means no pull thread is running; createRecordPullThread does nothing while it is set,
     * and destroyRecordPullThread nulls it even if the join times out.
     */
    private RecordPullThread recordPullThread;
    private RecordPushThread recordPushThread;
    /**
     * 4096 * 256 = 1,048,576 bytes shared by RecordPushThread, which appends, and
     * RecordPullThread, which drains; both synchronize on the buffer itself, and between calls it
     * stays in write mode, so position() is the byte count buffered.
     */
    private final ByteBuffer recordBuf = ByteBuffer.allocate(4096*256);/** 录制音频buf */
    /**
     * Guards startRecord and stopRecord so repeated calls do not start or stop the threads twice.
     */
    private boolean recording;
    /**
     * The channel mask and encoding are derived in openAudioGraph; sessionId comes from the
     * AudioRecord and is reused for both audio effects and for the AudioTrack, and stays 0 until a
     * recorder has been created.
     */
    private int iChannelMode, iSampleFormat, sessionId;
    private int oChannelMode, oSampleFormat; // 播放
    private static final int defaultSampleBits = 8;
    /**
     * At most one callback per normalized track id; adding another for the same id replaces the
     * earlier one.
     */
    private final Map<Integer, INaxVideoFrameCallback> jniMjpegCallbacks = new ConcurrentHashMap<>();
    /*===============================CMD:Video=============================*/
    public interface INaxVideoFrameCallback {
        void onVideoFrame(int width, int height, byte[] data);

        /**
         * 带轨号的单帧；{@code subString} 为轨号，缺省转发到不带轨号的回调。
         */
        default void onVideoFrame(
                int subString, boolean multiTrackDualTrackEnabled, int width, int height, byte[] data) {
            // Drops the track id and the dual-track flag, so an implementer of only the
            // three-argument method receives frames from every track alike.
            onVideoFrame(width, height, data);
        }
    }
    // 本地文件下载进度回调接口
    public interface INaxPlayerMediaFileDownloadCallback {
        void onDownloadProgress(String fileName, int downLoadedSize, int totalSize);
    }
    // 文件下载回调
    private INaxPlayerMediaFileDownloadCallback mediaFileDownloadCallback;

    /**
     * Holder-class idiom: the instance is built on first access, and class initialization makes
     * that construction happen once even with concurrent callers.
     */
    public static NaxPlayer getInstance() {
        return NaxPlayerHolder.instance;
    }

    private NaxPlayer() {
        // The library must be loaded before nativeInitialize can be bound; a load failure throws
        // out of the constructor.
        ensureNativeLoaded();
        if (0 == handle) {
            handle = nativeInitialize();
        }
        // A single worker thread, so decoder open and close calls and packet pushes run one at a
        // time in the order they were submitted.
        playerTaskExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Loads the native library and builds the singleton on a background thread, so the first
     * getInstance on another thread does not pay that cost; any failure is only logged.
     */
    public static void preloadAsync() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ensureNativeLoaded();
                    NaxPlayer.getInstance();
                } catch (Throwable e) {
                    Log.e(TAG, "preload native failed", e);
                }
            }
        }, "NaxPlayer-Preload");
        // A daemon thread, so an unfinished preload does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    private static final Object NATIVE_LOAD_LOCK = new Object();
    private static volatile boolean nativeLoaded;

    /**
     * Double-checked locking on a volatile flag; the flag is set only after loadLibrary returns,
     * so if loading throws it stays false and the next call tries again.
     */
    private static void ensureNativeLoaded() {
        if (nativeLoaded) {
            return;
        }
        synchronized (NATIVE_LOAD_LOCK) {
            if (!nativeLoaded) {
                long t0 = System.currentTimeMillis();
                System.loadLibrary("naxplayer");
                nativeLoaded = true;
                long t1 = System.currentTimeMillis();
                Log.i(TAG, "loadLibrary(naxplayer) costMs=" + (t1 - t0));
            }
        }
    }

    /**
     * Native decoder context; 0 means not initialized, and it is passed to every decoder, push and
     * mux call.
     */
    private long handle = 0;/** 编解码handle */
    /**
     * The model file name is appended to this string directly, so it must already end with a path
     * separator.
     */
    private String nativeLibPath;/** AI SR 运行库文件根路径 */
    /**
     * Together with an arm64-v8a ABI, switches decoded video frames onto the super-resolution
     * path.
     */
    private boolean libOpen = false;/** 是否打开AI超分 */
    /**
     * Passed to nativeAiSrData; set true when frame size, model or stream type changes and cleared
     * after a successful enhancement, so the model is reloaded only after a change.
     */
    private boolean reLoad = true;/** 是否重新加载模型 */
    /**
     * With localStreamType, localW and localH, records the settings of the last SR run; each new
     * frame is compared against them to decide on a reload.
     */
    public int localModelType;/** 当前模型类型 */
    public int localStreamType;/** 当前码流类型 */
    public int localW;/** 当前宽度 */
    public int localH;/** 当前高度 */
    public int modelType = 8;/** 模型类型 */
    public int streamType = 0x0;/** 码流类型 */
    /** AI SR 单线程执行器 */
    private final ExecutorService srExecutor = Executors.newSingleThreadExecutor();
    /**
     * When 1440, takeVideoFrameShot scales every screenshot to 2560x1440.
     */
    private int virtualInfo;// 为 1440 时截图放大到 2560x1440
    private final NaxVideoFrame videoFrame = new NaxVideoFrame();
    /** 多路视频轨：key 为轨号 */
    private final Map<Integer, NaxVideoFrame> videoFrames = new ConcurrentHashMap<>();
    /**
     * Set on the executor thread just before a video push and reset just after, so a frame called
     * back during that push can learn which track it belongs to.
     */
    private volatile int currentDecodingVideoTrackId = DEFAULT_VIDEO_TRACK_ID;
    private volatile boolean currentPacketTrackSpecific;
    /**
     * Incremented by resetVideoTrackState; packets and frames that carry an older value are
     * discarded.
     */
    private final AtomicInteger videoPacketGeneration = new AtomicInteger();
    private final Object videoTrackStateLock = new Object();
    /**
     * True while the most recent frame was dispatched as a track-specific MJPEG frame, false after
     * any untracked frame.
     */
    private volatile boolean dualTrackMode;
    private volatile int currentDecodingVideoGeneration;

    /**
     * Returns the live main-track object, whose fields are overwritten in place by each new frame.
     */
    public NaxVideoFrame getVideoFrame() {
        return videoFrame;
    }

    /** 负数轨号视为主轨 {@link #DEFAULT_VIDEO_TRACK_ID} */
    public NaxVideoFrame getVideoFrame(int trackId) {
        int key = normalizeTrackId(trackId);
        if (key == DEFAULT_VIDEO_TRACK_ID) {
            return videoFrame;
        }
        // Creates an empty frame for an unknown track, so merely asking for a track registers it
        // until clearVideoFrame or a reset removes it.
        return videoFrames.computeIfAbsent(key, k -> new NaxVideoFrame());
    }

    /**
     * The main track is emptied in place; any other track is also removed from the map, and the
     * removed object is emptied so anyone still holding it sees no frame.
     */
    public void clearVideoFrame(int trackId) {
        synchronized (videoTrackStateLock) {
            int key = normalizeTrackId(trackId);
            NaxVideoFrame v = key == DEFAULT_VIDEO_TRACK_ID ? videoFrame : videoFrames.remove(key);
            clearFrame(v);
        }
    }

    /**
     * Bumping the generation first means that packets still queued on the executor and SR results
     * still running for the old generation are dropped when they arrive.
     */
    public void resetVideoTrackState() {
        synchronized (videoTrackStateLock) {
            videoPacketGeneration.incrementAndGet();
            dualTrackMode = false;
            clearFrame(videoFrame);
            for (NaxVideoFrame frame : videoFrames.values()) {
                clearFrame(frame);
            }
            videoFrames.clear();
        }
    }

    /**
     * Null arguments are ignored; a negative trackId registers the callback for the main track.
     */
    public void addMjpegFrameCallback(Integer trackId, INaxVideoFrameCallback callback) {
        if (null == trackId || null == callback) {
            return;
        }
        jniMjpegCallbacks.put(normalizeTrackId(trackId), callback);
    }

    public void removeMjpegFrameCallback(Integer trackId) {
        if (null == trackId) {
            return;
        }
        jniMjpegCallbacks.remove(normalizeTrackId(trackId));
    }

    /**
     * Removes the entry only if it is still mapped to this exact callback, so a newer registration
     * for the same track survives.
     */
    public void removeMjpegFrameCallback(Integer trackId, INaxVideoFrameCallback callback) {
        if (null == trackId || null == callback) {
            return;
        }
        jniMjpegCallbacks.remove(normalizeTrackId(trackId), callback);
    }

    /**
     * For example -1 becomes 0, and 3 stays 3.
     */
    private static int normalizeTrackId(int trackId) {
        return trackId < 0 ? DEFAULT_VIDEO_TRACK_ID : trackId;
    }

    public boolean isDualTrackMode() {
        return dualTrackMode;
    }

    public int startTranscoding(String inputPath, String outputPath) {
        return nativeStartTranscoding(inputPath, outputPath);
    }

    public int startTranscoding(String inputPath, String outputPath, int mediaFileType) {
        return nativeStartTranscodingGl(inputPath, outputPath, mediaFileType);
    }

    /**
     * Returns false without a native call unless the device lists arm64-v8a; otherwise asks native
     * code using the given path and the current modelType and streamType.
     */
    public boolean isNativeAiSr(int width, int height, String nativeLibPath) {
        boolean nativeEnv = false;
        String[] nativeSupportArray = Build.SUPPORTED_ABIS;
        for (String env : nativeSupportArray) {
            if ("arm64-v8a".equals(env)) {
                nativeEnv = true;
                break;
            }
        }
        return nativeEnv ? nativeAiSr(width, height, modelType, streamType, nativeLibPath + "qiangui_v1_801.enc", nativeLibPath) : nativeEnv;
    }

    /**
     * A new modelType or streamType differs from localModelType or localStreamType, so the next SR
     * frame sets reLoad.
     */
    public void setNativeLibPath(String nativeLibPath, boolean libOpen, int modelType, int streamType) {
        this.nativeLibPath = nativeLibPath;
        this.libOpen = libOpen;
        this.modelType = modelType;
        this.streamType = streamType;
    }

    public void setShotIsBig(int virtualInfo) {
        this.virtualInfo = virtualInfo;
    }

    /**
     * Every decoded or raw PCM chunk from the RTC listener passes through here to the native audio
     * decoder.
     */
    private void doPcmData(byte[] data) {
        if (!playing) {
            data = new byte[data.length];
        }
        pushPacketData(data,1);
    }
    /**
     * 负责管理音视频打开关闭和数据分发
     *
     */
    private final ExecutorService playerTaskExecutor;

    /**
     * 开始播放
     */
    public void startPlay() {
        playing = true;
    }

    /**
     * 结束播放
     */
    public void stopPlay() {
        playing = false;
    }

    /**
     * Runs inside the openAudioGraph task on the executor, so the decoder open it queues runs only
     * after that task ends; the AudioTrack is built only when none exists.
     */
    private void createPlayer(String devid) {
        SyrerixRtcEngine.instance().setAudioPacketListener(devid,this);
        openAudioDecoder(audioParams.audioPlayType, audioParams.audioPlaySampleRate, audioParams.audioPlayBits,audioParams.audioPlayChannel);
        Log.d(TAG, "创建音频解码器");
        if (audioTrack != null) {
            return;
        }
        // A newly created track starts muted: incoming audio is zero-filled until startPlay is
        // called.
        playing = false;
        int bufferSize = AudioTrack.getMinBufferSize(audioParams.audioPlaySampleRate, oChannelMode, oSampleFormat);
        // getMinBufferSize returns these error codes for unsupported parameters; then no
        // AudioTrack is made and playWithData logs and drops every frame.
        if (bufferSize != AudioTrack.ERROR_BAD_VALUE && bufferSize != AudioTrack.ERROR) {
            // Four times the minimum buffer, streaming mode, and the recorder's session id, which
            // is 0 when no recorder was created.
            audioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(audioParams.audioPlaySampleRate).setEncoding(oSampleFormat).setChannelMask(oChannelMode).build())
                    .setBufferSizeInBytes(bufferSize * 4)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setSessionId(sessionId)
                    .build();
            audioTrack.play();
        }
    }
    /**
     * The flag is raised before start so the new thread's loop does not see it false and exit at
     * once.
     */
    private void createRecordPullThread(String devid) {
        if (recordPullThread != null) {
            return;
        }
        recordPullThread = new RecordPullThread(devid);
        recordPullFlag = true;
        recordPullThread.start();
    }

    private void createRecordPushThread() {
        if (recordPushThread != null) {
            return;
        }
        recordPushThread = new RecordPushThread();
        recordPushThread.start();
    }

    /**
     * flush drops audio not yet played before the track is stopped and released; the native
     * decoder close is only queued on the executor.
     */
    private void deletePlayer() {
        if (audioTrack != null) {
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
        closeAudioDecoder();
        Log.e(TAG, "释放音频解码器");
    }

    /**
     * Clearing the flag first lets the loop end; the join waits at most 500 ms and the reference
     * is dropped either way.
     */
    private void destroyRecordPullThread() {
        recordPullFlag = false;
        if (recordPullThread == null) {
            return;
        }
        try {
            recordPullThread.join(500);
        } catch (Exception e) {
            Log.e(TAG, "录音数据拉取线程退出失败:" + e.getLocalizedMessage());
        } finally {
            recordPullThread = null;
        }
    }

    private void destroyRecordPushThread() {
        recordPushFlag = false;
        if (recordPushThread == null) {
            return;
        }
        try {
            // 通知AudioRecord停止录音，确保read方法能返回
            if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            // 先尝试正常退出
            recordPushThread.join(500);
            // 如果线程仍然存活，尝试中断
            if (recordPushThread.isAlive()) {
                // If the thread is still alive after stop and the first join, it is interrupted
                // and given another 200 ms.
                recordPushThread.interrupt();
                recordPushThread.join(200);
            }
        } catch (Exception e) {
            Log.e(TAG, "录音数据缓冲线程退出失败:" + e.getLocalizedMessage());
            // Restores the interrupt status on the calling thread after an interrupted join.
            Thread.currentThread().interrupt();
        } finally {
            recordPushThread = null;
        }
    }

    private void closeSoundTouchHandle() {
        if (0 == stHandle) {
            return;
        }
        deleteSoundTouchInstance(stHandle);
        stHandle = 0;
    }

    /**
     * Returns silently without RECORD_AUDIO permission, leaving any previous recorder in place; it
     * needs audioParams, iChannelMode and iSampleFormat set beforehand, as openAudioGraph does.
     */
    public void createRecorder(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        openSoundTouchHandle();
        int minBufSize = AudioRecord.getMinBufferSize(audioParams.audioRecordSampleRate, iChannelMode, iSampleFormat);
        // The record buffer is at least SAMPLE_BUF_SIZE, 1280 bytes; at 8000 Hz, 16-bit mono that
        // holds 80 ms.
        if (audioRecord != null) {
            // Both capture threads are stopped before the old recorder is released, so neither
            // reads from a released AudioRecord.
            destroyRecordPullThread();
            destroyRecordPushThread();
            audioRecord.release();
        }
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, audioParams.audioRecordSampleRate, iChannelMode, iSampleFormat, Math.max(minBufSize, SAMPLE_BUF_SIZE));
        // Taken from the new recorder so the effects below and a later AudioTrack attach to the
        // same session.
        sessionId = audioRecord.getAudioSessionId();
        init3A();
        // Bytes left from an earlier capture must not be sent with the new one.
        recordBuf.clear();
        recording = false;
    }

    /**
     * Threads first, then the recorder, effects and SoundTouch instance, so nothing running still
     * uses the resources being freed.
     */
    public void destroyRecorder() {
        destroyRecordPullThread();
        destroyRecordPushThread();
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        release3A();
        closeSoundTouchHandle();
        recordBuf.clear();
    }

    /**
     * The push thread starts first so the buffer begins filling; the pull thread then waits until
     * a full chunk is buffered before sending.
     */
    public void startRecord(String devid) {
        if (recording) {
            return;
        }
        recordBuf.clear();
        createRecordPushThread();
        createRecordPullThread(devid);
        recording = true;
    }

    public void stopRecord() {
        if (!recording) {
            return;
        }
        destroyRecordPullThread();
        destroyRecordPushThread();
        recordBuf.clear();
        recording = false;
    }

    private void release3A() {
        if (noiseSuppressor != null) {
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
        if (echoCanceler != null) {
            echoCanceler.release();
            echoCanceler = null;
        }
    }

    /**
     * Any earlier effects are released first; each effect is created only if the device reports it
     * available, and a null result from create is logged and left null.
     */
    private void init3A() {
        release3A();
        if (NoiseSuppressor.isAvailable()) {
            NoiseSuppressor nc = NoiseSuppressor.create(sessionId);
            noiseSuppressor = nc;
            if (null != nc) nc.setEnabled(true);
            else
                Log.e(TAG, "audio 创建噪声消除器失败");
        }
        if (AcousticEchoCanceler.isAvailable()) {
            AcousticEchoCanceler aec = AcousticEchoCanceler.create(sessionId);
            echoCanceler = aec;
            if (null != aec) aec.setEnabled(true);
            else
                Log.e(TAG, "audio 创建回声消除器失败");
        }
    }

    /**
     * Creates the instance only once per handle, using the record sample rate and channel count
     * with fixed pitch, rate and tempo arguments.
     */
    private void openSoundTouchHandle() {
        if (0 != stHandle) {
            return;
        }
        stHandle = newSoundTouchInstance(audioParams.audioRecordSampleRate, audioParams.audioRecordChannel, -6.5F, 1.0, 1.0);
    }

    /**
     * Returns at once; setup runs later on the executor, so decoder opens and packet pushes
     * submitted after this call run after it.
     */
    public void openAudioGraph(Context context,String devid, NaxAudioParams audioParams) {
        playerTaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                pitchSemiTone = false;
                // When both directions are disabled, nothing changes, and audioParams keeps
                // whatever value it had before.
                if (!audioParams.audioRecordEnable && !audioParams.audioPlayEnable) {
                    return;
                }
                // Stored before validation, so an invalid channel or bit count below still leaves
                // these parameters in place.
                NaxPlayer.this.audioParams = audioParams;
                NaxPlayer.this.devid = devid;

                if (NaxPlayer.this.audioParams.audioRecordEnable) {
                    if (1 == NaxPlayer.this.audioParams.audioRecordChannel) {
                        iChannelMode = AudioFormat.CHANNEL_IN_MONO;
                    } else if (2 == NaxPlayer.this.audioParams.audioRecordChannel) {
                        iChannelMode = AudioFormat.CHANNEL_IN_STEREO;
                    } else {
                        Log.w(TAG, "未知的音频输入通道数:" + NaxPlayer.this.audioParams.audioRecordChannel);
                        return;
                    }
                    if (8 == NaxPlayer.this.audioParams.audioRecordBits) {
                        iSampleFormat = AudioFormat.ENCODING_PCM_8BIT;
                    } else if (16 == NaxPlayer.this.audioParams.audioRecordBits) {
                        iSampleFormat = AudioFormat.ENCODING_PCM_16BIT;
                    } else {
                        Log.w(TAG, "未知的音频输入样本数据位:" + NaxPlayer.this.audioParams.audioRecordBits);
                        return;
                    }
                    createRecorder(context);
                }
                if (NaxPlayer.this.audioParams.audioPlayEnable) {
                    if (1 == NaxPlayer.this.audioParams.audioPlayChannel) {
                        oChannelMode = AudioFormat.CHANNEL_OUT_MONO;
                    } else if (2 == NaxPlayer.this.audioParams.audioPlayChannel) {
                        oChannelMode = AudioFormat.CHANNEL_OUT_STEREO;
                    } else {
                        Log.w(TAG, "未知的音频输出通道数:" + NaxPlayer.this.audioParams.audioPlayChannel);
                        return;
                    }
                    if (8 == NaxPlayer.this.audioParams.audioPlayBits) {
                        oSampleFormat = AudioFormat.ENCODING_PCM_8BIT;
                    } else if (16 == NaxPlayer.this.audioParams.audioPlayBits) {
                        oSampleFormat = AudioFormat.ENCODING_PCM_16BIT;
                    } else {
                        Log.w(TAG, "未知的音频输出样本数据位:" + NaxPlayer.this.audioParams.audioPlayBits);
                        return;
                    }
                    createPlayer(devid);
                }
            }
        });
    }
    /**
     * Queued behind any pending tasks; capture is torn down before playback, and nulling
     * audioParams makes later decoded audio be ignored.
     */
    public void closeAudioGraph() {
        playerTaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                destroyRecorder();
                deletePlayer();
                pitchSemiTone = false;
                NaxPlayer.this.audioParams = null;
            }
        });
    }

    // 打开音频解码器
    public void openAudioDecoder(int audioType, int audioSampleRate, int bits, int channel) {
        playerTaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                nativeOpenAudioDecoder(handle, audioType, audioSampleRate, bits, channel);
            }
        });
    }
    // 关闭音频解码器
    public void closeAudioDecoder() {
        playerTaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                nativeCloseAudioDecoder(handle);
            }
        });
    }
    // 打开视频解码器
    public void openVideoDecoder(int width, int height, int fps, double angle) {
        playerTaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                nativeOpenVideoDecoder(handle, width, height, fps, angle);
            }
        });
    }
    // 关闭视频解码器
    public void closeVideoDecoder() {
        playerTaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                nativeCloseVideoDecoder(handle);
            }
        });
    }
    @Override
    protected void finalize() throws Throwable {
        // Stops the executor from taking new tasks before freeing the native context.
        playerTaskExecutor.shutdown();
        if (0 != handle) {
            nativeRelease(handle);
            handle = 0;
        }
        super.finalize();
    }

    /**
     * Records the main video track.
     */
    public void startMux(String path, String fileName, long duration, double audioSampleRate, int audioBits, int audioChannel, int frameCount, int width, int height, double fps, boolean isEndoscope) {
        startMux(path, fileName, duration, audioSampleRate, audioBits, audioChannel, frameCount, width, height, fps, isEndoscope, DEFAULT_VIDEO_TRACK_ID);
    }

    // 内窥镜没有声音, 录像不含音轨
    public void startMux(String path, String fileName, long duration, double audioSampleRate, int audioBits, int audioChannel, int frameCount, int width, int height, double fps, boolean isEndoscope, int videoTrackId) {
        // Start time is taken now, fps and sample rate are truncated to int (29.97 fps becomes
        // 29), volume is fixed at 1.0, frameCount goes in the maxVideoRate slot, and the audio
        // track is left out for endoscope devices.
        nativeStartMux(handle, path, fileName, System.currentTimeMillis(), duration, width, height, (int) fps, frameCount, (int) audioSampleRate, 1.0, !isEndoscope, normalizeTrackId(videoTrackId));
    }

    public void stopMux() {
        nativeStopMux(handle);
    }

    /**
     * Packets sent this way are decoded as the main track and are never treated as track-specific
     * MJPEG.
     */
    public void pushPacketData(byte[] data, int mediaType) {
        submitPacketData(data, mediaType, DEFAULT_VIDEO_TRACK_ID, false);
    }

    /**
     * Null or empty data is dropped. For video the generation is read on the calling thread, so a
     * reset between this submit and its run discards the packet.
     */
    private void submitPacketData(byte[] data, int mediaType, int trackId, boolean trackSpecificMjpeg) {
        if (null == data || 0 == data.length) {
            return;
        }
        final int finalMediaType = mediaType;
        final int finalTrackId = trackId;
        final boolean finalTrackSpecificMjpeg = trackSpecificMjpeg;
        final int submittedVideoGeneration =
                finalMediaType == NAX_MEDIA_TYPE_VIDEO ? videoPacketGeneration.get() : 0;
        playerTaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (finalMediaType == NAX_MEDIA_TYPE_VIDEO) {
                    if (submittedVideoGeneration != videoPacketGeneration.get()) {
                        return;
                    }
                    // Published before the native push so that jniCallbackVideoFrameData, when
                    // called during that push, can read the track, the MJPEG flag and the
                    // generation.
                    currentDecodingVideoTrackId = finalTrackId;
                    currentPacketTrackSpecific = finalTrackSpecificMjpeg;
                    currentDecodingVideoGeneration = submittedVideoGeneration;
                }
                try {
                    nativePushPacketData(handle, data, finalMediaType, finalTrackId);
                } finally {
                    // Reset after each video push, so a frame called back outside a push is
                    // labelled main track with generation 0, which matches the counter only until
                    // the first reset.
                    if (finalMediaType == NAX_MEDIA_TYPE_VIDEO) {
                        currentDecodingVideoTrackId = DEFAULT_VIDEO_TRACK_ID;
                        currentPacketTrackSpecific = false;
                        currentDecodingVideoGeneration = 0;
                    }
                }
            }
        });
    }

    /**
     * Attenuates quiet samples with factor 0.5 before a blocking write; 16-bit is assumed when
     * audioParams is null.
     */
    private void playWithData(byte[] data, int offset, int length) {
        if (audioTrack == null) {
            Log.d(TAG, "audio AudioTrack instance null");
            return;
        }
        final int bits = audioParams == null ? 16 : audioParams.audioPlayBits;
        data = deReverb(data, bits, 0.5f);
        int result = audioTrack.write(data, offset, length);
        if (result < 0) {
            Log.w(TAG, "AudioTrack未正确初始化");
        }
    }

    public byte[] takeVideoFrameShot() {
        return takeVideoFrameShot(DEFAULT_VIDEO_TRACK_ID);
    }

    /** 与 {@link #getVideoFrame(int)} 对应 */
    public byte[] takeVideoFrameShot(int trackId) {
        NaxVideoFrame frame = getVideoFrame(trackId);
        if (null == frame.data || 0 == frame.width || 0 == frame.height) {
            return null;
        }
        Bitmap bitmap = null;
        Bitmap scaled = null;
        ByteArrayOutputStream outStream = null;
        try {
            bitmap = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(frame.data));
            outStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            // The JPEG is decoded again, scaled to 2560x1440 and re-encoded; if decoding returns
            // null the unscaled JPEG is returned.
            if ((devid != null && devid.startsWith("28")) || virtualInfo == 1440) {
                byte[] bys = outStream.toByteArray();
                Bitmap temp = BitmapFactory.decodeByteArray(bys, 0, bys.length);
                if (null != temp) {
                    scaled = Bitmap.createScaledBitmap(temp, 2560, 1440, true);
                    temp.recycle();
                    outStream.reset();
                    scaled.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                }
            }
            return outStream.toByteArray();
        } catch (Exception ignore) {
            return null;
        } finally {
            if (null != bitmap && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            if (null != scaled && !scaled.isRecycled()) {
                scaled.recycle();
            }
            if (null != outStream) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    Log.w(TAG, "压缩截图失败");
                }
            }
        }
    }

    // 在 JPEG 后追加 1 字节 0 和 4 字节小端长度
    private static byte[] appendLegacyMjpegPadding(byte[] jpegPayload) {
        if (null == jpegPayload || 0 == jpegPayload.length) {
            return jpegPayload;
        }
        ByteBuffer buffer = ByteBuffer.allocate(jpegPayload.length + LEGACY_MJPEG_PADDING_SIZE)
                .order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(jpegPayload);
        buffer.put((byte) 0x00);
        buffer.putInt(jpegPayload.length);
        return buffer.array();
    }

    private static final int LEGACY_MJPEG_PADDING_SIZE = 5;

    /**
     * The padded frame is queued as video for the normalized track and marked track-specific,
     * which later routes it only to that track's callback.
     */
    private void pushTrackedMjpegFrame(byte[] jpegPayload, int trackId) {
        final byte[] withPad = appendLegacyMjpegPadding(jpegPayload);
        submitPacketData(withPad, NAX_MEDIA_TYPE_VIDEO, normalizeTrackId(trackId), true);
    }
    /*====================================jni回调==========================================*/

    /**
     * 收到了一帧音频数据(native端回调)
     */
    public void jniCallbackAudioFrameData(byte[] data) {
        // Decoded audio arriving after closeAudioGraph, or empty data, is discarded.
        if (null != audioParams && null != data && 0 != data.length) {
            playWithData(data, 0, data.length);
        }
    }

    /**
     * 收到了一帧视频数据(native端回调)
     */
    public void jniCallbackVideoFrameData(final int width, final int height, final byte[] data) {
        // The three volatile fields are copied once at entry, because the executor resets them as
        // soon as the native push returns.
        final int trackId = currentDecodingVideoTrackId;
        final boolean trackSpecificMjpeg = currentPacketTrackSpecific;
        final int decodingVideoGeneration = currentDecodingVideoGeneration;
        if (decodingVideoGeneration != videoPacketGeneration.get()) {
            return;
        }
        boolean nativeEnv = false;
        String[] nativeSupportArray = Build.SUPPORTED_ABIS;
        for (String env : nativeSupportArray) {
            if ("arm64-v8a".equals(env)) {
                nativeEnv = true;
                break;
            }
        }
        // Without SR, or off arm64-v8a, the frame is dispatched on the calling thread; otherwise
        // it is queued on the SR executor.
        if (!libOpen || !nativeEnv) {
            dispatchVideoFrame(decodingVideoGeneration, trackId, trackSpecificMjpeg, width, height, data);
        } else {
            Log.e("------------","超分开启");
            srExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    // Any change in frame size, model or stream type marks the model for reload
                    // and records the new settings.
                    if(localW != width || localH != height || modelType != localModelType || streamType != localStreamType) {
                        reLoad = true;
                        localModelType = modelType;
                        localStreamType = streamType;
                        localW = width;
                        localH = height;
                    }
                    try {
                        byte[] enhanced = nativeAiSrData(width, height, data, modelType, streamType, nativeLibPath + "qiangui_v1_801.enc", nativeLibPath, reLoad);
                        // With no SR result the original frame is used; untracked frames then only
                        // update the stored main frame, and no callback is called on this path.
                        if (null == enhanced) {
                            if (trackSpecificMjpeg) {
                                dispatchVideoFrame(decodingVideoGeneration, trackId, true, width, height, data);
                            } else {
                                updateVideoFrameIfCurrent(decodingVideoGeneration, DEFAULT_VIDEO_TRACK_ID, width, height, data);
                            }
                            Log.e("------------","超分开启失败");
                        } else {
                            reLoad = false;
                            // The enhanced frame is taken as three times larger per side, for
                            // example 640x360 becomes 1920x1080.
                            int scaledW = width * 3;
                            int scaledH = height * 3;
                            if (trackSpecificMjpeg) {
                                dispatchVideoFrame(decodingVideoGeneration, trackId, true, scaledW, scaledH, enhanced);
                            } else {
                                updateVideoFrameIfCurrent(decodingVideoGeneration, DEFAULT_VIDEO_TRACK_ID, scaledW, scaledH, enhanced);
                            }
                        }
                    } catch (Exception e) {
                        // An exception in SR falls back to the original frame, routed in the same
                        // way as a null result.
                        if (trackSpecificMjpeg) {
                            dispatchVideoFrame(decodingVideoGeneration, trackId, true, width, height, data);
                        } else {
                            updateVideoFrameIfCurrent(decodingVideoGeneration, DEFAULT_VIDEO_TRACK_ID, width, height, data);
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs under the track lock, so a reset cannot interleave; callbacks also run while it is
     * held, so a reset from another thread waits until they return.
     */
    private void dispatchVideoFrame(
            int generation, int trackId, boolean trackSpecificMjpeg, int width, int height, byte[] data) {
        synchronized (videoTrackStateLock) {
            if (generation != videoPacketGeneration.get()) {
                return;
            }
            dualTrackMode = trackSpecificMjpeg;
            updateVideoFrame(trackId, width, height, data);
            if (trackSpecificMjpeg) {
                // A track-specific frame goes only to the callback registered for its own track,
                // if any.
                INaxVideoFrameCallback callback = jniMjpegCallbacks.get(normalizeTrackId(trackId));
                if (null != callback) {
                    callback.onVideoFrame(normalizeTrackId(trackId), true, width, height, data);
                }
                return;
            }
            // An untracked frame goes to every registered callback, labelled as the main track
            // with the dual-track flag false.
            for (INaxVideoFrameCallback callback : jniMjpegCallbacks.values()) {
                if (null != callback) {
                    callback.onVideoFrame(DEFAULT_VIDEO_TRACK_ID, false, width, height, data);
                }
            }
        }
    }

    /**
     * Used on the SR path for untracked frames: it stores the frame and clears dual-track mode but
     * calls no callback.
     */
    private void updateVideoFrameIfCurrent(
            int generation, int trackId, int width, int height, byte[] data) {
        synchronized (videoTrackStateLock) {
            if (generation != videoPacketGeneration.get()) {
                return;
            }
            dualTrackMode = false;
            updateVideoFrame(trackId, width, height, data);
        }
    }

    /**
     * Stores the array reference, so the caller's array becomes the frame data and a later change
     * to that array shows through.
     */
    private void updateVideoFrame(int trackId, int width, int height, byte[] data) {
        NaxVideoFrame frame = getVideoFrame(trackId);
        frame.width = width;
        frame.height = height;
        frame.data = data;
    }

    private static void clearFrame(NaxVideoFrame frame) {
        if (frame == null) {
            return;
        }
        frame.width = 0;
        frame.height = 0;
        frame.data = null;
    }

    @Override
    public void onAudioG711(String deviceId, byte[] data) {

        // G711a input is decoded to PCM here, then follows the same path as raw PCM.
        byte[] audio = G711Codec.G711aDecoder(data,0,data.length);

        doPcmData(audio);
    }

    @Override
    public void onAudioPcm(String deviceId, byte[] data) {
        doPcmData(data);
    }

    @Override
    public void onMjpegFrame(String deviceId, int trackId, byte[] frameBytes) {
        // Track-specific MJPEG: the padding is appended and the frame is marked for per-track
        // routing.
        pushTrackedMjpegFrame(frameBytes, trackId);
    }

    // 不带轨号的 MJPEG 包按主轨解码
    @Override
    public void onMjpegPacket(String deviceId, byte[] jpegData) {
        // 0 is NAX_MEDIA_TYPE_VIDEO; these packets are sent without the five-byte padding and go
        // to the main track.
        pushPacketData(jpegData, 0);
    }

    //========================SoundTouch変音処理===============================

    /**
     * 开启或关闭录音变声
     */
    public void setPitchSemiTones(boolean pitchSemiTone) {
        // Read by the push thread on each loop, so it takes effect with the next captured chunk;
        // it relies on the SoundTouch handle opened by createRecorder.
        this.pitchSemiTone = pitchSemiTone;
    }

    /**
     * Drains recordBuf in SAMPLE_BUF_SIZE chunks, encodes each according to audioRecordType, and
     * sends it to the device captured at creation.
     */
    private class RecordPullThread extends Thread {
        private final String devId;

        public RecordPullThread(String devId){
            this.devId = devId;
        }
        @Override
        public void run() {
            while (recordPullFlag) {
                // If the graph was closed or never opened, the thread ends.
                if (null == audioParams) {
                    Log.w(TAG, "录音线程:音频参数为空");
                    break;
                }
                final byte[] buf = new byte[SAMPLE_BUF_SIZE];
                synchronized (recordBuf) {
                    // 够SAMPLE_BUF_SIZE进行发送
                    if (SAMPLE_BUF_SIZE > recordBuf.position()) {
                        continue;
                    }
                    // For example with 3000 bytes buffered, flip and get take the first 1280, and
                    // compact moves the remaining 1720 to the front, leaving position at 1720 for
                    // the writer.
                    recordBuf.flip();
                    recordBuf.get(buf);
                    recordBuf.compact();
                }
                byte[] recordData;
                if (1002 == audioParams.audioRecordType) {
                    // G711a 编码
                    recordData = G711Codec.G711aEncoder(buf, 0, buf.length);
                } else if (1000 == audioParams.audioRecordType) {
                    // PCM
                    recordData = deReverb(buf, audioParams.audioRecordBits, 0.8f);
                } else {
                    // Any record type other than the two handled ends the thread.
                    break;
                }
                if (recordData != null) {
                    SyrerixRtcEngine.instance().sendLiveRecord(recordData,devId,audioParams.audioRecordType);
                }
            }
            // Marks the thread as finished even when it left the loop by itself.
            recordPullFlag = false;
        }
    }

    /**
     * Flushes and closes the open AVI stream and clears it, so the next openAviRecordFile opens a
     * new stream.
     */
    public void closeAviRecordFile() {
        try {
            if (null != aviFileOutputStream) {
                aviFileOutputStream.flush();
                aviFileOutputStream.close();
                aviFileOutputStream = null;
            }
        } catch (SecurityException | IOException e) {
            Log.e(TAG, "AVI录制任务异常结束 " + e.getLocalizedMessage());
        }
    }

    private String fileName;
    private FileOutputStream aviFileOutputStream;
    /**
     * Byte total announced by the caller and bytes written so far; both are reported in each
     * progress callback.
     */
    private int localFileTotalSize, localFileOffset;// 本地文件大小和偏移
    /**
     * Resets progress and builds the path as filePath + separator + fileName + ".avi", deleting
     * any existing file; a new stream is opened only when none is open.
     */
    public void openAviRecordFile(String filePath, String fileName, int fileTotalSize,INaxPlayerMediaFileDownloadCallback mediaFileDownloadCallback) {
        // 回调
        this.mediaFileDownloadCallback = mediaFileDownloadCallback;
        try {
            this.fileName = fileName;
            localFileTotalSize = fileTotalSize;
            localFileOffset = 0;
            boolean flag;
            File folder = new File(filePath);
            if (!(flag = folder.exists())) {
                flag = folder.mkdirs();
                if (!flag) Log.w(TAG, "mkdirs() fail");
            }

            String path = filePath + File.separator + this.fileName + AVI_FILE_SUFFIX;
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                Log.e("main", "删除MP4失败");
            }
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.e("main", "创建MP4失败");
            }
            flag = file.createNewFile();
            if (!flag) {
                Log.w(TAG, "createNewFile() fail");
            }
            if (aviFileOutputStream == null) {
                aviFileOutputStream = new FileOutputStream(path);
            }
        } catch (SecurityException | IOException e) {
            Log.e(TAG, "AVI录制任务异常开始 " + e.getLocalizedMessage());
        }
    }

    /**
     * Does nothing unless a stream is open; for example with a total of 10000 and two writes of
     * 4096 bytes, progress is reported as 4096 and then 8192.
     */
    public void writeAviRecordData(byte[] data) {
        try {
            if (null != aviFileOutputStream){
                aviFileOutputStream.write(data);
                localFileOffset += data.length;
                if (null != mediaFileDownloadCallback){
                    mediaFileDownloadCallback.onDownloadProgress(fileName, localFileOffset,localFileTotalSize);
                }
            }
        } catch (SecurityException | IOException e) {
            Log.e(TAG, "AVI录制任务数据 " + e.getLocalizedMessage());
        }
    }
    /*============================================JNI===========================================*/
    private native long newSoundTouchInstance(int samplingRate, int channels, float pitch, double rate, double tempo);

    private native void deleteSoundTouchInstance(long handle);

    /**
     * Used with pullSoundTouchData by the push thread: one chunk goes in, then whatever processed
     * output is ready comes out.
     */
    private native void pushSoundTouchData(long handle, byte[] data);

    private native byte[] pullSoundTouchData(long handle);

    public native boolean nativeOpenFiFo(String path);

    public native void nativeCloseFiFo();

    private native long nativeInitialize();

    private native int nativeStartTranscoding(String path, String output);

    private native int nativeStartTranscodingGl(String path, String output, int audioFormat);

    private native void nativeRelease(long handle);

    private native void nativeOpenAudioDecoder(long handle, int audioType, int audioSampleRate, int bits, int channel);

    private native void nativeCloseAudioDecoder(long handle);

    private native void nativeOpenVideoDecoder(long handle, int width, int height, int fps, double angle);

    private native void nativeCloseVideoDecoder(long handle);

    private native void nativeStartMux(long handle, String path, String fileName, long startTimestamp, double duration, int width, int height, int frameRate, int maxVideoRate, int sampleRate, double volume, boolean audioEnable, int videoTrackId);

    private native void nativeStopMux(long handle);

    /**
     * Runs only on playerTaskExecutor; decoded output comes back through jniCallbackAudioFrameData
     * and jniCallbackVideoFrameData.
     */
    private native void nativePushPacketData(long handle, byte[] data, int mediaType, int videoTrackId);

    private native boolean nativeAiSr(int width, int height, int type, int streamType, String modelPath, String btPath);

    /**
     * A null result is treated by the caller as failure, and the original frame is used instead.
     */
    private native byte[] nativeAiSrData(int width, int height, byte[] data, int modelType, int streamType, String modelPath, String libPath, boolean reload);

    /*=====================================降噪=====================================*/
    private byte[] deReverb(byte[] data, int bits, float intensity) {
        if (data == null || data.length == 0) {
            return data;
        }
        try {
            double threshold = 0.01f;

            // 确保阈值在有效范围内
            threshold = Math.max(0.001f, Math.min(0.1f, threshold));
            switch (bits) {
                case 8:
                    return deReverb8Bit(data, (float) threshold, intensity);
                case 16:
                    return deReverb16Bit(data, (float) threshold, intensity);
                default:
                    Log.w(TAG, "不支持的 PCM 格式，返回原始数据");
                    return data;
            }
        } catch (Exception ignore) {
        }
        return data;
    }
    /**
     * Reads little-endian 16-bit samples; any sample with |s| / 32767 < 0.01, so |s| up to 327, is
     * scaled, e.g. 200 becomes 100 at factor 0.5 while 1000 is left as it is. An odd trailing byte
     * is not carried into the result.
     */
    private byte[] deReverb16Bit(byte[] pcmData, float threshold, float attenuation) {
        int length = pcmData.length / 2;
        short[] samples = new short[length];
        ByteBuffer.wrap(pcmData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        // 处理每个样本
        for (int i = 0; i < length; i++) {
            float normalized = Math.abs(samples[i]) / 32767.0f;
            // 如果样本幅度低于阈值，认为是尾音，进行衰减
            if (normalized < threshold) {
                samples[i] = (short) (samples[i] * attenuation);
            }
        }
        ByteBuffer buffer = ByteBuffer.allocate(length * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asShortBuffer().put(samples);

        return buffer.array();
    }

    /**
     * Works on a copy of unsigned 8-bit samples centred at 128; since |signed| / 127 must be below
     * 0.01, only 127, 128 and 129 qualify, and at factor 0.5 both 127 and 129 become 128.
     */
    private byte[] deReverb8Bit(byte[] pcmData, float threshold, float attenuation) {
        byte[] samples = new byte[pcmData.length];
        System.arraycopy(pcmData, 0, samples, 0, pcmData.length);

        // 8位PCM使用无符号表示 (0-255)
        for (int i = 0; i < samples.length; i++) {
            // 转换为有符号 (-128 to 127)
            int signed = (samples[i] & 0xFF) - 128;

            float normalized = Math.abs(signed) / 127.0f;

            if (normalized < threshold) {
                signed = (int) (signed * attenuation);
                // 重新转换为无符号
                samples[i] = (byte) Math.max(0, Math.min(255, signed + 128));
            }
        }
        return samples;
    }
    // 音量放大1.5倍，并限制在 SHORT_MIN..SHORT_MAX 之间
    private void amplifyPCMData(byte[] pcmData) {
        for (int i = 0; i < pcmData.length; i += 2) {
            short sample = getShort(pcmData, i);
            sample *= 1.5;
            if (sample < SHORT_MIN) sample = SHORT_MIN;
            else if (sample > SHORT_MAX) sample = SHORT_MAX;
            pcmData[i] = (byte) (sample & 0x00FF);
            pcmData[i + 1] = (byte) ((sample & 0xFF00) >> 8);
        }
    }

    /**
     * The low byte is masked and the high byte keeps its sign, so bytes 0x34, 0x12 give 0x1234,
     * and 0x00, 0x80 give -32768.
     */
    private short getShort(byte[] data, int i) {
        return (short) ((data[i] & 0xff) | (data[i + 1] << 8));
    }

    /**
     * Loaded on first use of getInstance, which builds the one instance.
     */
    private static class NaxPlayerHolder {
        static NaxPlayer instance = new NaxPlayer();
    }

    /**
     * Starts recording, then repeatedly reads up to SAMPLE_BUF_SIZE bytes, optionally passes them
     * through SoundTouch, and appends them to recordBuf for RecordPullThread.
     */
    private class RecordPushThread extends Thread {
        @Override
        public void run() {
            if (null == audioRecord) {
                Log.w(TAG, "录音线程中录音器未创建");
                return;
            }
            try {
                audioRecord.startRecording();
                recordPushFlag = true;
                while (recordPushFlag && null != audioRecord && !Thread.currentThread().isInterrupted()) {
                    // While the recorder is not recording, the loop checks again without reading.
                    if (AudioRecord.RECORDSTATE_RECORDING != audioRecord.getRecordingState()) {
                        Log.w(TAG, "录音线程中录音器未在录音状态");
                        continue;
                    }
                    byte[] tempBuf = new byte[SAMPLE_BUF_SIZE];
                    int size = 0;
                    // 检查录音状态，避免在资源释放后继续访问
                    try {
                        size = audioRecord.read(tempBuf, 0, tempBuf.length);
                        // 检查是否在读取过程中被中断
                        if (Thread.currentThread().isInterrupted()) {
                            Log.w(TAG, "录音线程被中断，退出");
                            break;
                        }
                    } catch (IllegalStateException e) {
                        Log.w(TAG, "录音器状态异常，退出线程", e);
                        break;
                    }

                    // Negative read results are error codes and end the capture.
                    if (size < 0) {
                        break;
                    }
                    // Only the bytes actually read are kept; a zero-byte read gives an empty chunk
                    // that is not buffered.
                    byte[] finalData = Arrays.copyOf(tempBuf, size);
                    int finalSize = size;

                    //音频变声处理
                    if (pitchSemiTone) {
                        // SoundTouch may return fewer bytes or null, so the size used below
                        // follows its output.
                        pushSoundTouchData(stHandle, finalData);
                        finalData = pullSoundTouchData(stHandle);
                        finalSize = 0;
                        if (null != finalData) finalSize += finalData.length;
                    }
                    synchronized (recordBuf) {
                        if (0 == finalSize) {
                            Log.v(TAG, "audio record data length 0");
                        } else if (finalSize < recordBuf.remaining()) {
                            recordBuf.put(finalData);
                        } else {
                            Log.w(TAG, "录音缓冲剩余空间不足");
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // The recorder is stopped whichever way the loop ends, unless another thread has
                // already stopped it.
                if (null != audioRecord && AudioRecord.RECORDSTATE_RECORDING == audioRecord.getRecordingState()) {
                    audioRecord.stop();
                }
            }
        }
    }
}
