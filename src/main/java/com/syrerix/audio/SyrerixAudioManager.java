/*
 * Moves call audio between the phone and a remote device through one shared singleton. Capture
 * goes from AudioRecord through an optional native SoundTouch pass into a shared byte buffer. A
 * second thread drains that buffer in 1280-byte chunks, optionally A-law encodes each chunk, and
 * sends it through a client or the RTC engine. Device audio goes from the RTC frame listener into
 * a native decoder, and comes back through onJniPcmData. It is then written to the AudioTrack and
 * grouped into fixed frames for the media recorder. openAudioGraph must run first, because every
 * later step reads the stored audioParams and the session id it sets.
 */
package com.syrerix.audio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.syrerix.SyrerixJni;
import com.syrerix.SyrerixSdk;
import com.syrerix.SyrerixMediaRecorder;
import com.syrerix.SyrerixLog;
import com.syrerix.net.SyrerixClient;
import com.syrerix.rtc.ISyrerixAudioData;
import com.syrerix.rtc.SyrerixRtcEngine;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Recording runs from the push thread into recordBuf, then from the pull thread to sendLiveRecord.
 * Playback runs from the device frame listener into the native decoder, then back through
 * onJniPcmData to the AudioTrack and SyrerixMediaRecorder.
 */
public class SyrerixAudioManager implements SyrerixJni.INaxJniPcmDataCallback {
    private static final String TAG = "Syrerix";
    /** 向JNI注册PCM回调时使用的key */
    private static final String JNI_CALLBACK_KEY = "SYRERIX";

    /**
     * Plain settings holder for openAudioGraph. Channels are expected to be 1 or 2 and bits 8 or
     * 16. The pull thread sends record type 1002 as A-law and 1000 as raw PCM, and stops on any
     * other value.
     */
    public static class NaxAudioParams {
        public int audioRecordType;
        public int audioRecordChannel;
        public int audioRecordBits;
        public int audioRecordSampleRate;
        public int audioPlayType;
        public int audioPlayChannel;
        public int audioPlayBits;
        public int audioPlaySampleRate;
        public boolean audioPlayEnable;
        public boolean audioRecordEnable;
    }

    /**
     * Null until a graph opens, and null again after closeAudioGraph; the pull thread and
     * onJniPcmData stop work while it is null.
     */
    private NaxAudioParams audioParams;
    /** 最近一次打开音频图的设备 */
    private String deviceId;
    /**
     * Zero means the native noise suppressor has not been created yet; suppressNoise fills it in
     * on first use.
     */
    private long noiseSuppressHandle;
    /** 旧版设备的客户端(SyrerixDevice), 有它时送话经它发出 */
    private SyrerixClient recordClient;
    private static final int NOISE_SUPPRESS_MAX_PROBABILITY = 90;
    /**
     * AudioTrack管理类
     */
    private AudioTrack audioTrack;
    /**
     * AudioRecord管理类
     */
    private AudioRecord audioRecord;
    /**
     * Taken from the AudioRecord in createRecorder and reused as the AudioTrack session, so both
     * share one audio session.
     */
    private int sessionId = 0;
    /**
     * Native SoundTouch handle; zero means none exists, and destroyRecorder resets it to zero
     * after deleting it.
     */
    private long stHandle = 0;
    private boolean pitchSemiTone;

    private static final int BIT_DEPTH_8 = 8;
    /** 录制音频时的通道模式 */
    private int iChannelMode;
    /**
     *  ENCODING_PCM_16BIT  16bit音频.
     *  ENCODING_PCM_8BIT 8bit音频.
     *  */
    private int iSampleFormat;
    /**
     * Bytes per capture read and per sent chunk: 1280 bytes is 640 16-bit samples, which is 80 ms
     * of mono audio at 8000 Hz.
     */
    private static final int SAMPLE_BUF_SIZE = 1280;
    /**
     * 播放线程名称
     */
    private static final String THREAD_PLAY = "PlayThread";
    /**
     * 播放线程
     */
    private HandlerThread playThread;
    /**
     * 播放Handle，用于向播放线程发送消息
     */
    private PlayThreadHandler playThreadHandler;

    /**
     * Clamp bounds used by amplifyPCMData: 0x7F00 is 32512 and (short) 0x8100 is -32512, slightly
     * inside the full short range.
     */
    private final short SHORT_MAX = 0x7F00;
    private final short SHORT_MIN = (short) 0x8100;

    /**
     * Type codes passed to nativePushLiveAudioData to tell the decoder how the pushed bytes are
     * encoded.
     */
    private static final int AUDIO_TYPE_PCM_S16 = 0;
    private static final int AUDIO_TYPE_PCM_ALAW = 1;

    private RecordPushThread recordPushThread;
    /** 录音标志位 */
    private volatile boolean recordPushFlag;
    /** 输出通道模式 */
    private int oChannelMode;
    /** 输出采样格式 8bit 16bit */
    private int oSampleFormat;
    /** 每个送录音频帧的采样数 */
    private static final int PCM_RECORD_FRAMES = 1024;
    /** 播放线程两次取数据之间的间隔(ms) */
    private long playDelay;


    private RecordPullThread recordPullThread;
    private volatile boolean recordPullFlag;
    private final static int MAX_PCM_RECORD_FRAME_COUNT = 1024;

    // 录音数据缓冲
    private final ByteBuffer recordBuf = ByteBuffer.allocate(MAX_PCM_RECORD_FRAME_COUNT * 2 * 512);
    /**
     * Set by startRecord and cleared by stopRecord and createRecorder, so repeated start or stop
     * calls do nothing.
     */
    private boolean recording;
    /**
     * Gates the AudioTrack writes and makes the frame listener feed zeroed buffers; startPlay and
     * stopPlay toggle it.
     */
    private boolean playing;

    /**
     * 播放数据缓冲器
     */
    private final List<byte[]> playListBuf = new ArrayList<>();

    private static SyrerixAudioManager mInstance;

    /**
     * Created lazily on first call. The public constructor still allows separate instances that
     * share no state with this one.
     */
    public static SyrerixAudioManager instance() {
        if (null == mInstance) {
            synchronized (SyrerixAudioManager.class) {
                if (null == mInstance) {
                    mInstance = new SyrerixAudioManager();
                }
            }
        }

        return mInstance;
    }

    public SyrerixAudioManager() {

    }

    /**
     * 按设备档案的播放/送话开关打开音频图: 8000Hz 单声道 16bit, 收发均为 G711 A-law
     */
    public void openAudioGraph(Context context, boolean playEnable, boolean recordEnable) {
        NaxAudioParams params = new NaxAudioParams();
        // Both directions use type 1002, which the pull thread treats as G711 A-law.
        params.audioRecordType = params.audioPlayType = 1002;
        params.audioRecordChannel = params.audioPlayChannel = 1;
        params.audioRecordBits = params.audioPlayBits = 16;
        params.audioRecordSampleRate = params.audioPlaySampleRate = 8000;
        params.audioPlayEnable = playEnable;
        params.audioRecordEnable = recordEnable;
        // Uses the deviceId stored by the last three-argument call; it is null if that overload
        // has never run.
        openAudioGraph(context, deviceId, params);
    }

    /**
     * Maps channel and bit counts to AudioFormat constants and then builds the recorder and
     * player. Any unsupported value logs a warning and returns at once, so a bad record setting
     * also prevents the player from being created.
     */
    public synchronized void openAudioGraph(Context context, String deviceId, NaxAudioParams src) {

        this.deviceId = deviceId;
        setPitchSemiTones(false);
        // With both directions off, the call returns before audioParams is replaced, so any
        // earlier parameters stay in place.
        if (!src.audioRecordEnable && !src.audioPlayEnable) {
            return;
        }

        audioParams = src;

        if (audioParams.audioRecordEnable) {
            if (1 == audioParams.audioRecordChannel) {
                iChannelMode = AudioFormat.CHANNEL_IN_MONO;
            } else if (2 == audioParams.audioRecordChannel) {
                iChannelMode = AudioFormat.CHANNEL_IN_STEREO;
            } else {
                Log.w(TAG, "\u672a\u77e5\u7684\u97f3\u9891\u8f93\u5165\u901a\u9053\u6570:" + audioParams.audioRecordChannel);
                return;
            }
            if (BIT_DEPTH_8 == audioParams.audioRecordBits) {
                iSampleFormat = AudioFormat.ENCODING_PCM_8BIT;
            } else if (16 == audioParams.audioRecordBits) {
                iSampleFormat = AudioFormat.ENCODING_PCM_16BIT;
            } else {
                Log.w(TAG, "\u672a\u77e5\u7684\u97f3\u9891\u8f93\u5165\u6837\u672c\u6570\u636e\u4f4d:" + audioParams.audioRecordBits);
                return;
            }
            // The recorder is built before the player so that sessionId already holds the new
            // AudioRecord session when the AudioTrack is constructed.
            createRecorder(context);
        }
        if (audioParams.audioPlayEnable) {
            if (1 == audioParams.audioPlayChannel) {
                oChannelMode = AudioFormat.CHANNEL_OUT_MONO;
            } else if (2 == audioParams.audioPlayChannel) {
                oChannelMode = AudioFormat.CHANNEL_OUT_STEREO;
            } else {
                Log.w(TAG, "\u672a\u77e5\u7684\u97f3\u9891\u8f93\u51fa\u901a\u9053\u6570:" + audioParams.audioPlayChannel);
                return;
            }
            if (BIT_DEPTH_8 == audioParams.audioPlayBits) {
                oSampleFormat = AudioFormat.ENCODING_PCM_8BIT;
            } else if (16 == audioParams.audioPlayBits) {
                oSampleFormat = AudioFormat.ENCODING_PCM_16BIT;
            } else {
                Log.w(TAG, "\u672a\u77e5\u7684\u97f3\u9891\u8f93\u51fa\u6837\u672c\u6570\u636e\u4f4d:" + audioParams.audioPlayBits);
                return;
            }
            createPlayer(deviceId);
        }
    }

    /**
     * Stops both record threads and releases the recorder before the player. Clearing audioParams
     * makes a still-running pull loop or a late decoder callback exit early.
     */
    public synchronized void closeAudioGraph() {

        destroyRecorder();
        deletePlayer();
        pitchSemiTone = false;
        audioParams = null;
    }

    /**
     * A non-null client takes over sending from the RTC engine. The pull thread reads this field
     * once per chunk.
     */
    public void setRecordClient(SyrerixClient client) {
        recordClient = client;
    }

    /**
     * 免提(扬声器)或听筒放音
     */
    public void setSpeakerPhoneOn(boolean on) {
        AudioManager audioManager = (AudioManager) SyrerixSdk.instance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Switches the device to communication mode before routing the output to the loudspeaker
        // or the earpiece.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(on);
    }

    /**
     * 设备送来的PCM降噪
     */
    public synchronized byte[] suppressNoise(byte[] pcm) {
        // Synchronized, so concurrent callers create the native handle only once and then share
        // it.
        if (0 == noiseSuppressHandle) {
            noiseSuppressHandle = SyrerixJni.instance().createNoiseSuppressHandle(NOISE_SUPPRESS_MAX_PROBABILITY);
        }
        return SyrerixJni.instance().noiseSuppress(noiseSuppressHandle, pcm);
    }

    /**
     * 设置录音数据是否经过变调处理
     *
     * @param pitchSemiTones
     */
    public void setPitchSemiTones(boolean pitchSemiTones) {
        this.pitchSemiTone = pitchSemiTones;
    }

    /**
     * 每次采集到的每次增加放大1.5倍
     */
    public void amplifyPCMData(byte[] bytes) {
        // Treats the array as little-endian 16-bit samples and needs an even length. For example,
        // 30000 × 1.5 = 45000 is clamped to 32512, while -1000 becomes -1500.
        for (int i = 0; i < bytes.length; i += 2) {
            // 先在int范围内限幅，避免转换为short时溢出回绕
            int s = (int) (getShort(bytes, i) * 1.5);
            if (s < SHORT_MIN) {
                s = SHORT_MIN;
            } else if (s > SHORT_MAX) {
                s = SHORT_MAX;
            }
            short temp = (short) s;
            // Writes the sample back in little-endian order, matching how getShort reads it.
            bytes[i] = (byte) (temp & 0xFF);
            bytes[i + 1] = (byte) (temp >> 8 & 0xFF);
        }
    }

    /**
     * Producer thread: it starts the recorder, reads fixed chunks and appends them to recordBuf
     * until recordPushFlag is cleared. It then stops the recorder itself.
     */
    private class RecordPushThread extends Thread {

        public RecordPushThread() {
        }

        @Override
        public void run() {
            byte[] temp1280;
            byte[] temp;
            int readLength;
            if (null == audioRecord) {
                Log.w(TAG, "\u5f55\u97f3\u7ebf\u7a0b\u4e2d\u5f55\u97f3\u5668\u672a\u521b\u5efa");
                return;
            }

            audioRecord.startRecording();
            while (recordPushFlag) {
                if (AudioRecord.RECORDSTATE_RECORDING != audioRecord.getRecordingState()) {
                    Log.w(TAG, "\u5f55\u97f3\u7ebf\u7a0b\u4e2d\u5f55\u97f3\u5668\u672a\u5728\u5f55\u97f3\u72b6\u6001");
                    continue;
                }
                // A new array on each pass, because a trimmed or SoundTouch-returned array is
                // stored by content and must not be overwritten.
                temp1280 = new byte[SAMPLE_BUF_SIZE];

                int len = audioRecord.read(temp1280, 0, SAMPLE_BUF_SIZE);
                // Negative values are AudioRecord error codes and end the capture.
                if (len < 0) {
                    break;
                }
                if (len <= 0) {
                    continue;
                }
                // A short read is trimmed so that only the bytes actually captured are processed
                // and buffered.
                if (len < SAMPLE_BUF_SIZE) {
                    temp1280 = Arrays.copyOf(temp1280, len);
                }
                // In pitch mode the chunk goes into SoundTouch, and whatever output is ready comes
                // back. That may be null or a different length, and a null or empty result buffers
                // nothing.
                if (pitchSemiTone) {
                    SyrerixJni.instance().pushSoundTouchData(stHandle, temp1280);
                    temp = SyrerixJni.instance().pullSoundTouchData(stHandle);
                    readLength = null == temp ? 0 : temp.length;
                } else {
                    temp = temp1280;
                    readLength = len;
                }
                // Shares its lock with the pull thread, which reads and compacts the same buffer.
                synchronized (recordBuf) {
                    if (0 != readLength) {
                        // A chunk that does not fit is dropped whole and logged, rather than being
                        // stored in part.
                        if (readLength < recordBuf.remaining()) {
                            recordBuf.put(temp);
                        } else {
                            Log.w(TAG, "\u5f55\u97f3\u7f13\u51b2\u5269\u4f59\u7a7a\u95f4\u4e0d\u8db3");
                        }
                    }
                }
            }
            audioRecord.stop();
        }
    }
    /**
     *
     * @param context
     */
    public void createRecorder(Context context) {
        // 若未获取到权限，则不创建任何录制缓冲区
        if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO)) {
            return;
        }
        // Recreating the recorder first stops both threads and releases the previous AudioRecord.
        if (null != audioRecord) {
            destroyRecorder();
        }
        // The SoundTouch instance is made once and kept until destroyRecorder deletes it.
        if (0 == stHandle) {
            stHandle = SyrerixJni.instance().newSoundTouchInstance(audioParams.audioRecordSampleRate, audioParams.audioRecordChannel, -6.5f, 1.0, 1.0);
        }

        // The AudioRecord buffer is the platform minimum or 1280 bytes, whichever is larger, so
        // one full read always fits.
        Log.d(TAG, "audio AudioRecorder buffer size:" + AudioRecord.getMinBufferSize(audioParams.audioRecordSampleRate, iChannelMode, iSampleFormat));
        // MediaRecorder.AudioSource.VOICE_COMMUNICATION -> 7
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, audioParams.audioRecordSampleRate, iChannelMode, iSampleFormat, Math.max(AudioRecord.getMinBufferSize(audioParams.audioRecordSampleRate, iChannelMode, iSampleFormat), SAMPLE_BUF_SIZE));
        sessionId = audioRecord.getAudioSessionId();
        // Drops stale capture data and resets recording so that a later startRecord can start the
        // threads again.
        recordBuf.clear();
        recording = false;
    }

    /**
     * Flushes, stops and releases the track, then closes the native decoder. Passing null under
     * the same key replaces this object's PCM callback registration.
     */
    public void deletePlayer() {
        if (null != audioTrack) {
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
        SyrerixJni.instance().nativeCloseLiveStreamAudioDecoder();
        SyrerixJni.instance().addJniPcmCallback(JNI_CALLBACK_KEY, null);
        Log.e(TAG, "\u91ca\u653e\u97f3\u9891\u89e3\u7801\u5668");
    }

    /**
     * Registers the PCM callback and reopens the decoder on every call, but builds a new
     * AudioTrack only when none exists.
     */
    public void createPlayer(String deviceId) {
        SyrerixJni.instance().addJniPcmCallback(JNI_CALLBACK_KEY, this);
        SyrerixJni.instance().nativeOpenLiveStreamAudioDecoder(audioParams.audioPlaySampleRate, audioParams.audioPlayBits, audioParams.audioPlayChannel);
        Log.e(TAG, "\u521b\u5efa\u97f3\u9891\u89e3\u7801\u5668");
        if (null != audioTrack) {
            return;
        }

        // Playback starts muted; device audio is zeroed until startPlay is called.
        playing = false;
        int bSize = AudioTrack.getMinBufferSize(audioParams.audioPlaySampleRate, oChannelMode, oSampleFormat);
        // The track buffer is four times the platform minimum and uses the recorder's session id.
        // It begins playing at once and waits for writes from onJniPcmData.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, audioParams.audioPlaySampleRate, oChannelMode, oSampleFormat, 4 * bSize, AudioTrack.MODE_STREAM, sessionId);
        audioTrack.play();
        // From here on, device frames for this deviceId go to audioFrameListener.
        SyrerixRtcEngine.instance().setAudioPacketListener(deviceId, audioFrameListener);
    }
    /**
     * 设备音频数据回调，未播放时送入静音数据
     */
    private final ISyrerixAudioData audioFrameListener = new ISyrerixAudioData() {
        @Override
        public void onAudioPcm(String s, byte[] bytes) {
            // When not playing, a zeroed array of the same length is pushed in place of the real
            // data, so the decoder still receives a steady stream.
            if (!playing) {
                bytes = new byte[bytes.length];
            }
            SyrerixJni.instance().nativePushLiveAudioData(bytes, AUDIO_TYPE_PCM_S16);
        }

        @Override
        public void onAudioG711(String s, byte[] bytes) {
            if (!playing) {
                bytes = new byte[bytes.length];
            }
            SyrerixJni.instance().nativePushLiveAudioData(bytes, AUDIO_TYPE_PCM_ALAW);
        }
    };

    /**
     * Consumer thread: it waits until 1280 bytes are buffered, takes them, converts them by record
     * type and sends them. It exits when the flag clears or audioParams is null.
     */
    private class RecordPullThread extends Thread {
        private String deviceId;

        public RecordPullThread(String deviceId) {
            this.deviceId = deviceId;
        }

        @Override
        public void run() {
            // 开始从缓冲区拉取数据发送
            while (recordPullFlag) {
                if (null == audioParams) {
                    Log.w(TAG, "\u5f55\u97f3\u7ebf\u7a0b:\u97f3\u9891\u53c2\u6570\u4e3a\u7a7a");
                    break;
                }

                // Allocated fresh on each pass because the encoder may return a different array,
                // and a sent array is not reused.
                byte[] frame = new byte[SAMPLE_BUF_SIZE];

                // 最少帧数到就开始拉数据
                synchronized (recordBuf) {
                    // When fewer than 1280 bytes are buffered, the loop retries at once without
                    // sleeping.
                    if (SAMPLE_BUF_SIZE <= recordBuf.position()) {
                        // flip, get and compact remove the first 1280 bytes and move any remainder
                        // to the front, so the push thread keeps appending after it.
                        recordBuf.flip();
                        recordBuf.get(frame);
                        recordBuf.compact();
                    } else {
                        continue;
                    }
                }

                // 根据类型进行转换：1002 G711 A-law，1000 PCM
                if (1002 == audioParams.audioRecordType) {
                    // Only type 1002 is encoded; type 1000 skips this step and sends raw PCM.
                    frame = G711Codec.G711aEncoder(frame, 0, SAMPLE_BUF_SIZE);
                } else if (1000 != audioParams.audioRecordType) {
                    break;
                }
                // Read once into a local, so a concurrent setRecordClient cannot change the client
                // between the null check and the send.
                SyrerixClient client = recordClient;
                if (null != frame && null != client) {
                    // The client path carries its own code: 4 for type 1002 and 6 for type 1000.
                    client.sendRecordData(frame, (short) (1002 == audioParams.audioRecordType ? 4 : 6));
                } else if (null != frame) {
                    SyrerixRtcEngine.instance().sendLiveRecord(frame, deviceId, audioParams.audioRecordType);
                }
            }

            // Cleared here as well, so an exit caused by null parameters or an unknown type leaves
            // the flag false.
            recordPullFlag = false;
        }
    }

    public void startRecord() {
        startRecord(deviceId);
    }

    /**
     * Idempotent while recording. Clearing the buffer first keeps leftover bytes from an earlier
     * session out of the new stream.
     */
    public void startRecord(String deviceId) {
        if (recording) {
            return;
        }
        // 清空缓冲，确保后续采集数据有序
        recordBuf.clear();

        // The producer starts before the consumer; each create call does nothing if its thread
        // already exists.
        createRecordPushThread();
        createRecordPullThread(deviceId);

        recording = true;
    }

    public void stopRecord() {
        if (!recording) {
            return;
        }
        // Stops the consumer before the producer. Each destroy call blocks until its thread has
        // left its loop.
        destroyRecordPullThread();
        destroyRecordPushThread();
        recordBuf.clear();
        recording = false;
    }

    private void createRecordPushThread() {
        if (null != recordPushThread) {
            return;
        }
        recordPushFlag = true;
        recordPushThread = new RecordPushThread();
        recordPushThread.start();
    }

    private void destroyRecordPushThread() {
        // The flag is cleared before the null check so that a running loop exits. join then waits
        // for the push thread to stop the recorder.
        recordPushFlag = false;
        if (null == recordPushThread) {
            return;
        }
        try {
            recordPushThread.join();
        } catch (InterruptedException e) {
            SyrerixLog.e(TAG, "\u5f55\u97f3\u6570\u636e\u7f13\u51b2\u7ebf\u7a0b\u9000\u51fa\u5931\u8d25:" + e.getLocalizedMessage());
        } finally {
            // Cleared even if join is interrupted, so a later create call can start a new thread.
            recordPushThread = null;
        }
    }

    private void createRecordPullThread(String deviceId) {
        if (null != recordPullThread) {
            return;
        }
        recordPullFlag = true;
        recordPullThread = new RecordPullThread(deviceId);
        recordPullThread.start();
    }

    /**
     * Same pattern as the push side: clear the flag, join, then clear the reference in finally.
     */
    private void destroyRecordPullThread() {
        recordPullFlag = false;
        if (null == recordPullThread) {
            return;
        }
        try {
            recordPullThread.join();
        } catch (InterruptedException e) {
            SyrerixLog.e(TAG, "\u5f55\u97f3\u6570\u636e\u62c9\u53d6\u7ebf\u7a0b\u9000\u51fa\u5931\u8d25:" + e.getLocalizedMessage());
        } finally {
            recordPullThread = null;
        }
    }

    /**
     * The threads are joined before release, so no thread is still reading from the AudioRecord
     * when it is freed.
     */
    public void destroyRecorder() {
        destroyRecordPullThread();
        destroyRecordPushThread();
        if (null != audioRecord) {
            audioRecord.release();
            audioRecord = null;
        }

        if (0 != stHandle) {
            SyrerixJni.instance().deleteSoundTouchInstance(stHandle);
            stHandle = 0;
        }

        recordBuf.clear();
    }

    /**
     * Discards any partial recorder frame left from an earlier playback before sound is enabled
     * again.
     */
    public void startPlay() {
        synchronized (pcmCache) {
            ((Buffer) pcmCache).clear();
        }
        playing = true;
    }

    public void stopPlay() {
        playing = false;
    }

    /**
     * 添加待播放的PCM数据
     *
     * @param data
     */
    public void pushPlayData(byte[] data) {
        // Data is queued only while playing; anything offered before startPlay is dropped.
        if (!playing) {
            return;
        }
        synchronized (playListBuf) {
            playListBuf.add(data);
        }
    }

    /**
     * 播放一帧pcm音频
     *
     * @param data
     * @param offset
     * @param len
     */
    public void playWithData(byte[] data, int offset, int len) {
        // 未开启放音(startPlay)时设备的声音不出声
        if (!playing) {
            return;
        }
        // Called from onJniPcmData and the play handler. Writes are skipped while muted or when no
        // track exists.
        if (null == audioTrack) {
            Log.d(TAG, "audio AudioTrack instance null");
            return;
        }

        // In stream mode, write blocks until the track accepts the bytes, which paces the calling
        // thread. IllegalStateException is logged instead of being passed to the caller.
        try {
            audioTrack.write(data, offset, len);
        } catch (IllegalStateException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Each message plays at most one queued buffer and then schedules the next message, so the
     * loop runs until its looper stops.
     */
    private class PlayThreadHandler extends Handler {

        public PlayThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            byte[] playData = null;
            int length;
            synchronized (playListBuf) {
                length = playListBuf.size();
                if (length > 0) {
                    // 根据缓存多少切换播放速率
                    if (5 < length) {
                        // More than five queued buffers shortens the interval from 80 ms to 78 ms,
                        // so the queue drains slightly faster than 80 ms chunks arrive.
                        playDelay = 78L;
                        Log.w(TAG, "\u5207\u6362\u9ad8\u901f\u7387\u64ad\u653epcm");
                    } else {
                        playDelay = 80L;
                        Log.w(TAG, "\u5207\u6362\u6b63\u5e38\u901f\u7387\u64ad\u653epcm");
                    }

                    // Removes the oldest buffer first, so buffers play in the order they were
                    // added.
                    playData = playListBuf.remove(0);
                }
            }

            if (null != playData) {
                playWithData(playData, 0, playData.length);
            }

            // 等待下次消息
            sendEmptyMessageDelayed(0, playDelay);
        }
    }

    /**
     * Enables the platform noise suppressor and echo canceler on the recorder's session, where the
     * device supports them. create may still return null, which is logged.
     */
    private void init3A() {
        if (NoiseSuppressor.isAvailable()) {
            NoiseSuppressor noiseSuppressor = NoiseSuppressor.create(sessionId);
            if (null == noiseSuppressor) {
                Log.e(TAG, "audio \u521b\u5efa\u566a\u58f0\u6d88\u9664\u5668\u5931\u8d25");
            } else {
                noiseSuppressor.setEnabled(true);
            }
        }
        if (AcousticEchoCanceler.isAvailable()) {
            AcousticEchoCanceler echoCancel = AcousticEchoCanceler.create(sessionId);
            if (null == echoCancel) {
                Log.e(TAG, "audio \u521b\u5efa\u56de\u58f0\u6d88\u9664\u5668\u5931\u8d25");
            } else {
                echoCancel.setEnabled(true);
            }
        }
    }

    /**
     * 获取一个16bit数据
     *
     * @param data
     * @param offset
     * @return
     */
    private short getShort(byte[] data, int offset) {
        // Little-endian read: bytes 0x34 then 0x12 give 0x1234.
        return (short) (
                (data[offset] & 0xFF)
                        | ((data[offset + 1] << 8) & 0xFF00)
        );
    }

    /**
     * Collects decoded PCM until a full recorder frame is ready. Its capacity is 1024 × 4 × 512 =
     * 2,097,152 bytes.
     */
    private final ByteBuffer pcmCache = ByteBuffer.allocate(MAX_PCM_RECORD_FRAME_COUNT * 4 * 512);
    /**
     * Decoder callback: it plays the PCM and then feeds the media recorder in fixed frames. Its
     * input must be 16-bit PCM as produced by the decoder.
     */
    @Override
    public void onJniPcmData(byte[] s16Bytes) {
        // Returns while no graph is open; closeAudioGraph sets audioParams to null.
        if (null == audioParams) {
            return;
        }
        if (null == s16Bytes || 0 == s16Bytes.length) {
            return;
        }
        playWithData(s16Bytes, 0, s16Bytes.length);

        // For 16-bit playback this is 2 bytes per sample, so a frame is 2 × 1024 = 2048 bytes.
        final int SHORTS_PER_FRAME_SIZE = audioParams.audioPlayBits / 8;
        final int PCM_RECORD_FRAME_SIZE = SHORTS_PER_FRAME_SIZE * PCM_RECORD_FRAMES;

        synchronized (pcmCache) {
            pcmCache.put(s16Bytes);
            // Data is still buffered when playback is muted, so the recorder receives what the
            // decoder produced even then.
            if (pcmCache.position() < PCM_RECORD_FRAME_SIZE) {
                return;
            }

            // 帧存储空间
            byte[] frame = new byte[PCM_RECORD_FRAME_SIZE];
            // 送录接口中是标准PCM数据PCM_16BIT | PCM_8BIT
            pcmCache.flip();
            // At most one frame leaves per callback; extra bytes stay at the front of pcmCache for
            // later calls.
            pcmCache.get(frame);
            pcmCache.compact();

            SyrerixMediaRecorder.instance().recordAudioData(frame);
        }
    }
}
