/*
 * Downloads one file from a device's SD card as two channel files and hands each channel to the
 * caller through a pipe while it is still arriving. start either probes the named file with a
 * media-info request or first asks for the device's file list and picks the first entry.
 * handleMediaInfo checks the 405 reply for dual playback support, enables dual stream in the SDK
 * and calls beginDualStreamLocked, which opens a file, a pipe and a feeder per lane and starts the
 * stream. Data packets are written per lane on a single-thread executor, 411 messages end lanes,
 * and onCompleted fires once both lanes have ended. All transfer state is shared under lock, every
 * callback is posted to the main thread, and one timeout runnable covers both the probe wait and
 * the idle wait.
 */
package com.syrerix.common.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.syrerix.common.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public final class DualPlaybackController {

    /**
     * Every method here is called on the main thread, because each notify method posts through
     * mainHandler. onCapability reports the probe outcome, onProgress reports per-channel byte
     * counts, and onCompleted follows the onChannelReady of both lanes.
     */
    public interface Callback {
        void onCapability(boolean supported, String reason);

        void onProgress(int channel, long received, long expected);

        void onCompleted(File channel0File, File channel1File);

        void onError(String message);

        /**
         * Posted for each lane as soon as its file is closed, so it can arrive well before the
         * other lane finishes.
         */
        default void onChannelReady(int channel, File file) {
        }

        /** 通道数据的管道读端。每条通道一个。 */
        default void onStreamReady(int channel, ParcelFileDescriptor readEnd) {
        }
    }

    private static final String TAG = "DualPlaybackController";
    /**
     * How long a file-info request may go unanswered before timeoutRunnable reports capability as
     * unsupported.
     */
    private static final long PROBE_TIMEOUT_MS = 5000;
    /**
     * Idle limit during a transfer. It is re-armed on every accepted packet and on each lane end,
     * so it measures silence rather than total duration.
     */
    private static final long TRANSFER_IDLE_TIMEOUT_MS = 10000;
    private static final int DUAL_STREAM_MIN_VERSION = 2;
    /**
     * Callers can compare these reason strings against what they receive. REASON_V2_ENABLE_FAILED
     * arrives through onError, and the other two arrive through onCapability(false, ...).
     */
    public static final String REASON_NO_DUAL_VERSION = "设备未声明 dualPlaybackVersion";
    public static final String REASON_NEED_V2 = "需要 dualPlaybackVersion>=2";
    public static final String REASON_V2_ENABLE_FAILED = "无法启用 V2 流式回放";
    /**
     * Values of the "code" key in device playback messages: 405 carries media info, 407
     * acknowledges a stream start, 409 acknowledges a stop, and 411 ends a channel's stream.
     */
    private static final int CODE_MEDIA_INFO = 405;
    private static final int CODE_STREAM_START = 407;
    private static final int CODE_STREAM_STOP = 409;
    private static final int CODE_STREAM_END = 411;
    /**
     * Shared by all instances. incrementAndGet gives each transfer a fresh sequence, the first
     * being 1001, so transferSeq 0 can mean that no stream was started.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger(1000);

    private final Context context;
    private final SyrerixSdkUtil sdk;
    private final String devId;
    private final Callback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Not final because start replaces it after shutdownNow, which runs on cancel, on errors and
     * on probe failures.
     */
    private volatile ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Guards all mutable transfer state below. Listener callbacks, executor tasks and the
     * main-thread timeout all synchronize on it.
     */
    private final Object lock = new Object();

    /**
     * Name sent in every SDK request. It stays null until start supplies a name or one is taken
     * from the device's file list.
     */
    private String requestedFileName;
    /**
     * Channel that message filters compare against. Dual transfers set it to 0.
     */
    private int channel;
    /**
     * udpPlayback value from the media info, or null when the key is absent. It is passed as-is to
     * startSdcardMediaStream.
     */
    private Integer playbackFlag;
    /**
     * Single-file output. Non-dual data is dropped while it is null.
     */
    private FileOutputStream output;
    private File channel0File;
    private File channel1File;
    /**
     * 0 means no stream has been started. Non-zero values come from SEQUENCE and are compared with
     * the seq of incoming data and of end messages.
     */
    private int transferSeq;
    private long expectedBytes;
    /**
     * fileSizeB from the probe reply. beginDualStreamLocked later uses it as lane 1's expected
     * size.
     */
    private long channel1ExpectedBytes;
    private long receivedBytes;
    private long transferStartAtMs;
    private long lastProgressLogAtMs;
    private boolean firstDataLogged;
    /**
     * These are volatile because isActive and the feeder host's isAborted read them without taking
     * the lock.
     */
    private volatile boolean active;
    private volatile boolean cancelled;
    /**
     * True from start until handleMediaInfo accepts capability. It decides which branch the
     * timeout takes.
     */
    private boolean probingCapability;
    /**
     * Set only after setPlaybackDualStream(devId, true) returned true. resetDualStreamFlag checks
     * it, so the SDK flag is switched off once per enable.
     */
    private boolean dualStreamRequested;
    /**
     * Read before any lock is taken to route data to onDualStreamData. Feeder hosts also read it
     * to detect an abort.
     */
    private volatile boolean dualStreamActive;

    /**
     * Per-lane state indexed by channel 0 or 1. laneAccepted counts bytes written and flushed to
     * laneFile, and the feeder host reports that count as available. laneEnded flips once per
     * lane, in finishLaneLocked.
     */
    private final FileOutputStream[] laneOutput = new FileOutputStream[2];
    private final File[] laneFile = new File[2];
    private final long[] laneExpected = new long[2];
    private final long[] laneAccepted = new long[2];
    private final boolean[] laneEnded = new boolean[2];
    private final PlaybackPipeFeeder[] laneFeeder = new PlaybackPipeFeeder[2];

    /**
     * One shared task, posted with either PROBE_TIMEOUT_MS or TRANSFER_IDLE_TIMEOUT_MS. Every
     * arming removes the previous post first, so at most one is pending.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                // A late timeout arriving after cancel, completion or an error does nothing.
                if (!active || cancelled) {
                    return;
                }
                // During the probe a timeout ends the run with onCapability(false) instead of
                // onError.
                if (probingCapability) {
                    active = false;
                    closeOutputLocked();
                    ioExecutor.shutdownNow();
                    notifyCapability(false, "能力探测超时");
                } else {
                    // During a transfer the idle timeout ends everything through
                    // notifyErrorLocked, which also sends the stop request.
                    notifyErrorLocked("通道" + channel + " 回放数据超时");
                }
            }
        }
    };

    /**
     * Receives SDK events. It is either registered in start or fed by the public onPlayback*
     * forwarders.
     */
    private final INaxPlaybackListener playbackListener = new INaxPlaybackListener() {
        @Override
        public void onDevicePlaybackError(int error) {
            // notifyError has no effect unless a transfer is active.
            notifyError("设备回放错误: " + error);
        }

        @Override
        public void onDevicePlaybackFileNameList(String uid, List<String> fileNames) {
            if (fileNames == null || fileNames.isEmpty()) {
                return;
            }
            synchronized (lock) {
                if (!active || requestedFileName != null) {
                    return;
                }
                requestedFileName = fileNames.get(0);
                channel = 0;
                requestProbe();
            }
        }

        @Override
        public void onDevicePlaybackMediaStreamData(
                String uid, byte[] data, short dataType, Integer ch, Integer seq) {
            if (data == null || data.length == 0) {
                return;
            }
            // This check runs without the lock as a fast path. Dual-mode data never reaches the
            // single-file branch below.
            if (dualStreamActive) {
                onDualStreamData(data, ch, seq);
                return;
            }
            final byte[] payload = data;
            final int expectedChannel;
            final int expectedSequence;
            // The channel and sequence are captured under the lock so the queued write can confirm
            // they still match. A packet queued for an older transfer is dropped rather than
            // appended.
            synchronized (lock) {
                if (!active || cancelled || output == null) {
                    return;
                }
                expectedChannel = channel;
                expectedSequence = transferSeq;
                // A null ch or seq from the SDK disables the filter on that field.
                if (ch != null && ch != expectedChannel) {
                    return;
                }
                if (seq != null && seq != expectedSequence) {
                    return;
                }
                if (!firstDataLogged) {
                    firstDataLogged = true;
                    LogUtil.d(TAG, "通道" + expectedChannel + " 首包到达, 距起播 "
                            + (System.currentTimeMillis() - transferStartAtMs) + "ms, len=" + payload.length);
                }
            }
            // An accepted packet pushes the idle timeout back 10 s before it is even written.
            armTransferTimeout();
            try {
                // Writes run on the single-thread executor, so packets are appended in arrival
                // order and off the SDK thread.
                ioExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            if (!active || cancelled || output == null
                                    || channel != expectedChannel || transferSeq != expectedSequence) {
                                return;
                            }
                            try {
                                output.write(payload);
                                receivedBytes += payload.length;
                                notifyProgress(expectedChannel, receivedBytes, expectedBytes);
                                long now = System.currentTimeMillis();
                                if (now - lastProgressLogAtMs >= 1000) {
                                    lastProgressLogAtMs = now;
                                    long elapsed = now - transferStartAtMs;
                                    // Example: 2048000 bytes after 4000 ms gives 2048000*1000/4000
                                    // = 512000 B/s, and dividing by 1024 gives 500 KB/s.
                                    long kbps = elapsed > 0 ? (receivedBytes * 1000 / elapsed) / 1024 : 0;
                                    LogUtil.d(TAG, "通道" + expectedChannel + " 进度 "
                                            + receivedBytes + "/" + expectedBytes + " " + elapsed + "ms " + kbps + "KB/s");
                                }
                            } catch (IOException e) {
                                notifyErrorLocked("写入通道" + expectedChannel + "文件失败: " + e.getMessage());
                            }
                        }
                    }
                });
            } catch (RejectedExecutionException ignored) {
            }
        }

        @Override
        public void onDevicePlaybackMessage(Map<String, Object> message, String uid) {
            // Messages without a code are ignored. asInt accepts both numbers and numeric strings.
            if (message == null || message.get("code") == null) {
                return;
            }
            int code = asInt(message.get("code"), -1);
            if (code == CODE_MEDIA_INFO) {
                handleMediaInfo(message);
            } else if (code == CODE_STREAM_START) {
                // A 407 counts only for the running, started transfer. ch, sequence and file name
                // must also match when those keys are present.
                synchronized (lock) {
                    if (!matchesCurrentTransferLocked(message)) {
                        return;
                    }
                }
                // A missing status is treated as 200.
                int status = asInt(message.get("status"), 200);
                if (status != 200) {
                    notifyError("通道" + channel + " 放流启动失败: status=" + status);
                    return;
                }
                // An absent dual key, or a value of 1, keeps both lanes. Any other value ends lane
                // 1 at once with size 0, which skips the byte check and marks lane 1 ready with
                // whatever it has received.
                if (message.containsKey("dual") && asInt(message.get("dual"), 1) != 1) {
                    synchronized (lock) {
                        if (dualStreamActive && !laneEnded[1]) {
                            LogUtil.w(TAG, "设备降级为单路(407 dual=0)，结束通道1");
                            finishLaneLocked(1, 0);
                        }
                    }
                }
                LogUtil.d(TAG, "通道" + channel + " 407 放流开始");
            } else if (code == CODE_STREAM_STOP) {
                LogUtil.d(TAG, "通道" + channel + " 409 停流完成");
            } else if (code == CODE_STREAM_END) {
                handleStreamEnd(message);
            }
        }
    };

    /**
     * Only the application context is kept, and it is used only to locate the files directory.
     */
    public DualPlaybackController(Context context, SyrerixSdkUtil sdk, String devId, Callback callback) {
        this.context = context.getApplicationContext();
        this.sdk = sdk;
        this.devId = devId;
        this.callback = callback;
    }

    public void start(String requestFileName) {
        start(requestFileName, true);
    }

    /**
     * With a file name, the probe is sent at once. With null, the device is asked for its media
     * list and the flow continues in onDevicePlaybackFileNameList. A non-null name shorter than 12
     * characters is turned away before any state changes.
     */
    public void start(String requestFileName, boolean registerListener) {
        if (requestFileName != null && requestFileName.length() < 12) {
            notifyError("回放文件名无效: " + requestFileName);
            return;
        }
        synchronized (lock) {
            if (active) {
                notifyError("双路回放正在下载");
                return;
            }
            cancelled = false;
            active = true;
            // The executor is shut down by cancel, by errors and by probe failures, so a restart
            // needs a new one.
            if (ioExecutor.isShutdown()) {
                ioExecutor = Executors.newSingleThreadExecutor();
            }
            requestedFileName = requestFileName;
            channel = 0;
            transferSeq = 0;
            expectedBytes = 0;
            channel1ExpectedBytes = 0;
            receivedBytes = 0;
            playbackFlag = null;
            probingCapability = true;
            dualStreamRequested = false;
            dualStreamActive = false;
            // Resets the per-transfer counters so nothing carries over from a previous run. The
            // lane arrays are reset in beginDualStreamLocked instead.
            closeOutputLocked();
        }
        // Passing false lets a caller that owns the SDK listener feed events through the
        // onPlayback* methods below.
        if (registerListener) {
            sdk.setPlaybackListener(devId, playbackListener);
        }
        if (requestFileName != null) {
            requestProbe();
        } else {
            sdk.getSdcardMediaDateList(devId);
        }
    }

    /**
     * The forwarders behave exactly like the registered listener, for callers that receive SDK
     * events themselves.
     */
    public void onPlaybackFileNameList(String uid, List<String> fileNames) {
        playbackListener.onDevicePlaybackFileNameList(uid, fileNames);
    }

    public void onPlaybackMessage(Map<String, Object> message, String uid) {
        playbackListener.onDevicePlaybackMessage(message, uid);
    }

    public void onPlaybackError(int error) {
        playbackListener.onDevicePlaybackError(error);
    }

    public void onPlaybackMediaStreamData(String uid, byte[] data, short dataType, Integer ch, Integer seq) {
        playbackListener.onDevicePlaybackMediaStreamData(uid, data, dataType, ch, seq);
    }

    /**
     * cancelled is set first so queued writes and feeders see it. If a stream was started, a stop
     * is sent for the current channel and sequence, and runtime errors from that request are only
     * logged so teardown continues. Callbacks that were already posted still run.
     */
    public void cancel() {
        synchronized (lock) {
            cancelled = true;
            active = false;
            if (transferSeq != 0 && requestedFileName != null) {
                try {
                    sdk.stopSdcardMediaStream(devId, requestedFileName, channel, transferSeq);
                } catch (RuntimeException e) {
                    LogUtil.w(TAG, "发送匹配停流请求失败: " + e.getMessage());
                }
            }
            // Once transferSeq is cleared, hasPendingStop returns false.
            transferSeq = 0;
            stopFeedersLocked();
            closeOutputLocked();
            resetDualStreamFlag();
        }
        // These run outside the lock. After shutdownNow, later submits throw
        // RejectedExecutionException, which every submit site ignores.
        mainHandler.removeCallbacks(timeoutRunnable);
        ioExecutor.shutdownNow();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * True exactly when cancel or an error would send stopSdcardMediaStream.
     */
    public boolean hasPendingStop() {
        synchronized (lock) {
            return transferSeq != 0 && requestedFileName != null;
        }
    }

    /**
     * Handles a 405 reply. Replies for another file or channel are dropped, and so are replies
     * that arrive after the stream has started. During the channel 0 probe, the checks run in this
     * order: version key present, fileSizeB > 0, version >= 2, then the SDK enable. fileSize then
     * becomes lane 0's size.
     */
    private void handleMediaInfo(Map<String, Object> message) {
        Object responseFileName = message.get("fileName");
        if (responseFileName != null && requestedFileName != null) {
            if (!requestedFileName.equals(String.valueOf(responseFileName))) {
                LogUtil.w(TAG, "忽略旧文件媒体信息: " + responseFileName + ", 当前请求: " + requestedFileName);
                return;
            }
        }
        // A missing or unparsable ch falls back to the current channel, so a reply without ch
        // always matches.
        int responseChannel = message.containsKey("ch")
                ? asInt(message.get("ch"), channel) : channel;
        synchronized (lock) {
            if (!active || cancelled || responseChannel != channel) {
                return;
            }
            // Once a stream is running, a repeated 405 must not start another one.
            if (!probingCapability && transferSeq != 0) {
                return;
            }
            int status = asInt(message.get("status"), 200);
            if (status != 200) {
                notifyErrorLocked("通道" + channel + " 媒体信息失败: status=" + status);
                return;
            }
            if (channel == 0 && probingCapability) {
                // Example: dualPlaybackVersion=2 with fileSizeB=1048576 passes every check.
                // version=1 gives REASON_NEED_V2. A missing key gives REASON_NO_DUAL_VERSION even
                // when the sizes are valid.
                boolean versionKnown = message.containsKey("dualPlaybackVersion");
                int version = asInt(message.get("dualPlaybackVersion"), 0);
                long fileSizeB = asLong(message.get("fileSizeB"), 0);
                if (!versionKnown) {
                    // Probe failures tear down directly rather than through notifyErrorLocked, so
                    // the caller receives onCapability(false) and no onError.
                    active = false;
                    closeOutputLocked();
                    mainHandler.removeCallbacks(timeoutRunnable);
                    ioExecutor.shutdownNow();
                    notifyCapability(false, REASON_NO_DUAL_VERSION);
                    return;
                }
                if (fileSizeB <= 0) {
                    active = false;
                    closeOutputLocked();
                    mainHandler.removeCallbacks(timeoutRunnable);
                    ioExecutor.shutdownNow();
                    notifyCapability(false, "fileSizeB=0");
                    return;
                }
                if (version < DUAL_STREAM_MIN_VERSION) {
                    active = false;
                    closeOutputLocked();
                    mainHandler.removeCallbacks(timeoutRunnable);
                    ioExecutor.shutdownNow();
                    notifyCapability(false, REASON_NEED_V2);
                    return;
                }
                // Unlike the checks above, a failed enable reaches the caller as onError, not as
                // onCapability.
                if (!sdk.setPlaybackDualStream(devId, true)) {
                    active = false;
                    closeOutputLocked();
                    mainHandler.removeCallbacks(timeoutRunnable);
                    ioExecutor.shutdownNow();
                    notifyErrorLocked(REASON_V2_ENABLE_FAILED);
                    return;
                }
                dualStreamRequested = true;
                channel1ExpectedBytes = fileSizeB;
                probingCapability = false;
                // This is posted before beginDualStreamLocked runs, so on the main thread it
                // arrives ahead of any onStreamReady or onProgress for the transfer.
                notifyCapability(true, "dualPlaybackVersion");
                LogUtil.d(TAG, "双路回放能力 version=" + version + " 流式=true sizeB=" + fileSizeB);
            }
            // fileSize is lane 0's expected size. It is checked only after capability has already
            // been reported as true.
            long fileSize = asLong(message.get("fileSize"), 0);
            if (fileSize <= 0) {
                notifyErrorLocked("通道" + channel + " fileSize 无效");
                return;
            }
            playbackFlag = message.containsKey("udpPlayback") ? asInt(message.get("udpPlayback"), 0) : null;
            // Streaming needs the SDK dual flag to have been enabled during the probe. Without it
            // the request fails with REASON_V2_ENABLE_FAILED.
            if (!dualStreamRequested) {
                notifyErrorLocked(REASON_V2_ENABLE_FAILED);
                return;
            }
            beginDualStreamLocked(fileSize, channel1ExpectedBytes);
        }
    }

    /**
     * Handles a 411. Missing ch or udpPlayBackSeq become -1, which never matches a lane or a
     * sequence from SEQUENCE. The decision runs on the executor after every write queued earlier,
     * so a lane is closed only once the bytes that arrived before its end message are on disk.
     */
    private void handleStreamEnd(Map<String, Object> message) {
        Object responseFileName = message.get("fileName");
        synchronized (lock) {
            if (responseFileName != null && requestedFileName != null) {
                if (!requestedFileName.equals(String.valueOf(responseFileName))) {
                    LogUtil.w(TAG, "忽略旧文件结束消息: " + responseFileName + ", 当前请求: " + requestedFileName);
                    return;
                }
            }
        }

        final int endChannel = message.containsKey("ch") ? asInt(message.get("ch"), -1) : -1;
        final int endSeq = message.containsKey("udpPlayBackSeq") ? asInt(message.get("udpPlayBackSeq"), -1) : -1;
        // Without fileSize, the end size defaults to lane 0's expected size.
        final long endSize = asLong(message.get("fileSize"), expectedBytes);

        synchronized (lock) {
            if (!active || cancelled) {
                return;
            }
        }

        try {
            ioExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        if (!active || cancelled) {
                            return;
                        }
                        // In dual mode only the sequence must match. The lane comes from ch, and
                        // finishLaneLocked ignores -1 and lanes that already ended. The idle
                        // timeout is re-armed while the other lane is still open.
                        if (dualStreamActive) {
                            if (endSeq != transferSeq) {
                                return;
                            }
                            mainHandler.removeCallbacks(timeoutRunnable);
                            finishLaneLocked(endChannel, endSize);
                            if (!laneEnded[0] || !laneEnded[1]) {
                                armTransferTimeout();
                            }
                            return;
                        }
                        // Outside dual mode, an end message for another channel or sequence only
                        // re-arms the timeout.
                        if (endChannel != channel || endSeq != transferSeq) {
                            armTransferTimeout();
                            return;
                        }
                        mainHandler.removeCallbacks(timeoutRunnable);
                        // Example: 500000 bytes received against fileSize 500000 passes. 499000
                        // received, or a size of 0 or less, fails, and the message carries the
                        // counts.
                        if (endSize <= 0 || receivedBytes != endSize) {
                            notifyErrorLocked("通道" + channel + " 完成校验失败: ch=" + endChannel
                                    + ", seq=" + endSeq + ", bytes=" + receivedBytes + "/" + endSize);
                            return;
                        }
                        closeOutputLocked();
                        // Outside dual mode even a verified end finishes as an error. Result files
                        // are produced only by the dual flow.
                        notifyErrorLocked("收到非 V2 的 411，已不再走 CAM1 后再 CAM2");
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Order matters here. A new sequence is taken first so that data and end messages from earlier
     * transfers are rejected. Both lane files are opened before dualStreamActive is set. Feeders
     * exist before the start request is sent, and the idle timeout is armed last. Any failure goes
     * through notifyErrorLocked, which closes whatever was opened.
     */
    private void beginDualStreamLocked(long size0, long size1) {
        expectedBytes = size0;
        receivedBytes = 0;
        transferStartAtMs = System.currentTimeMillis();
        lastProgressLogAtMs = 0;
        firstDataLogged = false;
        transferSeq = SEQUENCE.incrementAndGet();
        channel = 0;
        // Files go into the app-private files directory under dual_playback, named after
        // requestedFileName with _ch0.avi or _ch1.avi. Each run truncates them, because append is
        // false.
        File dualDir = new File(context.getFilesDir(), "dual_playback");
        if (!dualDir.exists() && !dualDir.mkdirs()) {
            notifyErrorLocked("无法创建双路回放目录");
            return;
        }
        closeOutputLocked();
        for (int ch = 0; ch < 2; ch++) {
            laneExpected[ch] = ch == 0 ? size0 : size1;
            laneAccepted[ch] = 0;
            laneEnded[ch] = false;
            laneFile[ch] = new File(dualDir, requestedFileName + "_ch" + ch + ".avi");
            try {
                laneOutput[ch] = new FileOutputStream(laneFile[ch], false);
            } catch (IOException e) {
                notifyErrorLocked("打开通道" + ch + "文件失败: " + e.getMessage());
                return;
            }
        }
        channel0File = laneFile[0];
        channel1File = laneFile[1];
        // Set before the feeders start, because their isAborted reports true while it is false.
        dualStreamActive = true;
        for (int ch = 0; ch < 2; ch++) {
            final int lane = ch;
            ParcelFileDescriptor[] pipe;
            try {
                pipe = ParcelFileDescriptor.createPipe();
            } catch (IOException e) {
                notifyErrorLocked("创建通道" + ch + "管道失败: " + e.getMessage());
                return;
            }
            // Each feeder receives the lane file, the pipe's write end and a host reporting
            // flushed bytes, abort state and whether the lane has ended. The read end reaches the
            // caller through onStreamReady.
            laneFeeder[ch] = new PlaybackPipeFeeder(ch, laneFile[ch], pipe[1],
                    new com.syrerix.common.sdk.PlaybackPipeFeeder.Host() {
                        @Override
                        public long availableBytes() {
                            synchronized (lock) {
                                return laneAccepted[lane];
                            }
                        }

                        @Override
                        public boolean isAborted() {
                            // Read without the lock; both fields are volatile.
                            return cancelled || !dualStreamActive;
                        }

                        @Override
                        public boolean isComplete() {
                            synchronized (lock) {
                                return laneEnded[lane];
                            }
                        }
                    });
            laneFeeder[ch].start();
            notifyStreamReady(ch, pipe[0]);
        }
        // One request covers both lanes, using channel argument 0 and the fresh sequence.
        sdk.startSdcardMediaStream(devId, requestedFileName, playbackFlag, transferSeq, 0);
        armTransferTimeout();
        // Zero progress is posted for both lanes so the caller knows both totals before any data
        // arrives.
        notifyProgress(0, 0, expectedBytes);
        notifyProgress(1, 0, size1);
        LogUtil.d(TAG, "双路流式开始 seq=" + transferSeq + " size0=" + expectedBytes + " size1=" + size1);
    }

    /**
     * A packet is accepted only while the transfer is active and in dual mode. Its seq must match
     * or be null, its lane must be 0 or 1, and that lane's file must still be open. A null ch
     * counts as lane 0.
     */
    private void onDualStreamData(byte[] data, Integer ch, Integer seq) {
        final int lane;
        synchronized (lock) {
            if (!active || cancelled || !dualStreamActive) {
                return;
            }
            if (seq != null && seq != transferSeq) {
                return;
            }
            lane = ch != null ? ch.intValue() : 0;
            if (lane < 0 || lane > 1) {
                return;
            }
            if (laneOutput[lane] == null) {
                return;
            }
            if (!firstDataLogged) {
                firstDataLogged = true;
                LogUtil.d(TAG, "双路流式首包到达 L" + lane + ", 距起播 "
                        + (System.currentTimeMillis() - transferStartAtMs) + "ms, len=" + data.length);
            }
        }
        armTransferTimeout();
        final byte[] payload = data;
        try {
            ioExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        // Checked again because the lane may have ended, or the transfer been
                        // cancelled, between queueing and running.
                        if (!active || cancelled || !dualStreamActive || laneOutput[lane] == null) {
                            return;
                        }
                        try {
                            laneOutput[lane].write(payload);
                            // The flush comes before laneAccepted grows, so availableBytes never
                            // reports more than has been flushed to the lane file.
                            laneOutput[lane].flush();
                            laneAccepted[lane] += payload.length;
                            notifyProgress(lane, laneAccepted[lane], laneExpected[lane]);
                            long now = System.currentTimeMillis();
                            if (now - lastProgressLogAtMs >= 1000) {
                                lastProgressLogAtMs = now;
                                long elapsed = now - transferStartAtMs;
                                LogUtil.d(TAG, "双路进度 L0 " + laneAccepted[0] + "/" + laneExpected[0]
                                        + " L1 " + laneAccepted[1] + "/" + laneExpected[1] + " " + elapsed + "ms");
                            }
                        } catch (IOException e) {
                            notifyErrorLocked("写入通道" + lane + "文件失败: " + e.getMessage());
                        }
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * dualStreamActive is cleared first, so feeder hosts report an abort before each feeder is
     * stopped. Close errors are ignored so teardown always finishes both lanes.
     */
    private void stopFeedersLocked() {
        dualStreamActive = false;
        for (int i = 0; i < 2; i++) {
            if (laneFeeder[i] != null) {
                laneFeeder[i].stop();
                laneFeeder[i] = null;
            }
            if (laneOutput[i] != null) {
                try {
                    laneOutput[i].close();
                } catch (IOException ignored) {
                }
                laneOutput[i] = null;
            }
        }
    }

    /**
     * Each lane ends at most once: out-of-range lanes and repeat calls do nothing. A byte mismatch
     * is only logged, never treated as an error. When the second lane ends, the transfer goes
     * inactive, the SDK dual flag is reset and onCompleted is posted after both onChannelReady
     * posts.
     */
    private void finishLaneLocked(int lane, long sizeFromEnd) {
        if (lane < 0 || lane > 1 || laneEnded[lane]) {
            return;
        }
        // A sizeFromEnd of 0, as passed for a 407 with dual=0, skips the comparison.
        if (sizeFromEnd > 0 && laneAccepted[lane] != sizeFromEnd) {
            LogUtil.w(TAG, "通道" + lane + " 字节不符 " + laneAccepted[lane] + "/" + sizeFromEnd);
        }
        try {
            if (laneOutput[lane] != null) {
                laneOutput[lane].close();
            }
        } catch (IOException ignored) {
        }
        laneOutput[lane] = null;
        laneEnded[lane] = true;
        notifyChannelReady(lane, laneFile[lane]);
        LogUtil.d(TAG, "通道" + lane + " 接收完成 " + laneAccepted[lane]
                + " 字节, 距起播 " + (System.currentTimeMillis() - transferStartAtMs) + "ms");
        if (laneEnded[0] && laneEnded[1]) {
            active = false;
            mainHandler.removeCallbacks(timeoutRunnable);
            resetDualStreamFlag();
            notifyCompleted(laneFile[0], laneFile[1]);
        }
    }

    /**
     * Switches the SDK dual flag off only if this controller switched it on. Clearing the mark
     * means repeated teardown sends the request only once.
     */
    private void resetDualStreamFlag() {
        if (!dualStreamRequested) {
            return;
        }
        dualStreamRequested = false;
        sdk.setPlaybackDualStream(devId, false);
    }

    /**
     * Returns false unless a started transfer is active. ch, udpPlayBackSeq and fileName are
     * compared only when they are present.
     */
    private boolean matchesCurrentTransferLocked(Map<String, Object> message) {
        if (!active || cancelled || transferSeq == 0) {
            return false;
        }
        if (message.containsKey("ch") && asInt(message.get("ch"), -1) != channel) {
            return false;
        }
        if (message.containsKey("udpPlayBackSeq") && asInt(message.get("udpPlayBackSeq"), -1) != transferSeq) {
            return false;
        }
        Object fn = message.get("fileName");
        return fn == null || requestedFileName == null || requestedFileName.equals(String.valueOf(fn));
    }

    /**
     * Requests file info for channel 0 under the shorter probe timeout. The 405 reply is handled
     * by handleMediaInfo.
     */
    private void requestProbe() {
        synchronized (lock) {
            if (!active || cancelled) {
                return;
            }
            probingCapability = true;
            channel = 0;
        }
        mainHandler.removeCallbacks(timeoutRunnable);
        mainHandler.postDelayed(timeoutRunnable, PROBE_TIMEOUT_MS);
        sdk.getSdcardMediaFileInfo(devId, requestedFileName);
    }

    private void requestInfo(int requestChannel) {
        synchronized (lock) {
            if (!active || cancelled) {
                return;
            }
            channel = requestChannel;
        }
        mainHandler.removeCallbacks(timeoutRunnable);
        mainHandler.postDelayed(timeoutRunnable, PROBE_TIMEOUT_MS);
        sdk.getSdcardMediaFileInfo(devId, requestedFileName, requestChannel);
    }

    /**
     * Restarts the 10 s idle window. It is called from SDK, executor and main threads alike.
     */
    private void armTransferTimeout() {
        mainHandler.removeCallbacks(timeoutRunnable);
        mainHandler.postDelayed(timeoutRunnable, TRANSFER_IDLE_TIMEOUT_MS);
    }

    /**
     * Closes only the single-file output. Lane files are closed by stopFeedersLocked and
     * finishLaneLocked.
     */
    private void closeOutputLocked() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException ignored) {
            }
            output = null;
        }
    }

    /**
     * Accepts a Number or numeric text; null and unparsable values give the default. Example:
     * "405" gives 405, a Double 405.9 truncates to 405, and "abc" gives defaultValue.
     */
    private static int asInt(Object v, int defaultValue) {
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(String.valueOf(v));
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /**
     * Same rules as asInt, for long. For example, "12.5" fails parseLong and gives the default.
     */
    private static long asLong(Object v, long defaultValue) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(String.valueOf(v));
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /**
     * Posts to the main thread, and does nothing when there is no callback.
     */
    private void notifyCapability(final boolean supported, final String reason) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCapability(supported, reason);
            }
        });
    }

    private void notifyProgress(final int ch, final long received, final long expected) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(ch, received, expected);
            }
        });
    }

    private void notifyChannelReady(final int ch, final File file) {
        if (callback == null || file == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onChannelReady(ch, file);
            }
        });
    }

    private void notifyCompleted(final File file0, final File file1) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(file0, file1);
            }
        });
    }

    /**
     * With no callback, the read end is closed at once so the pipe is not left open with no
     * reader.
     */
    private void notifyStreamReady(final int ch, final ParcelFileDescriptor readEnd) {
        if (callback == null) {
            try {
                readEnd.close();
            } catch (IOException ignored) {
            }
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onStreamReady(ch, readEnd);
            }
        });
    }

    /**
     * Takes the lock for callers that do not already hold it.
     */
    private void notifyError(final String message) {
        synchronized (lock) {
            notifyErrorLocked(message);
        }
    }

    /**
     * Ends a transfer at most once, since it returns early when active is already false. If a
     * stream was started it sends a stop, then resets the SDK dual flag, stops the feeders, closes
     * files, clears the timeout and shuts down the executor before posting onError.
     */
    private void notifyErrorLocked(final String message) {
        if (!active) {
            return;
        }
        if (transferSeq != 0 && requestedFileName != null) {
            try {
                sdk.stopSdcardMediaStream(devId, requestedFileName, channel, transferSeq);
            } catch (RuntimeException e) {
                LogUtil.w(TAG, "发送错误停流请求失败: " + e.getMessage());
            }
        }
        active = false;
        resetDualStreamFlag();
        stopFeedersLocked();
        closeOutputLocked();
        mainHandler.removeCallbacks(timeoutRunnable);
        ioExecutor.shutdownNow();
        LogUtil.e(TAG, message);
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(message);
                }
            });
        }
    }

    /**
     * Set when both lane files of the last dual start were opened. cancel does not clear them, so
     * the files may be only partly written.
     */
    public File getChannel0File() {
        return channel0File;
    }

    public File getChannel1File() {
        return channel1File;
    }
}
