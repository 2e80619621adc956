/*
 * Downloads recorded files from a device's SD card, one stream at a time, using a request/response
 * protocol whose replies arrive through handleMessage. In a probe phase, one media-info request is
 * sent per file, and each reply (405) or timeout is stored as a ProbeResult keyed by file name.
 * begin then builds upper/lower Task entries from those results, and processNext walks them in
 * list order. Each task goes through open, a start request with resends, 407, progress, a 411 byte
 * check, close and caller transcoding. Stop requests wait for a 409 or a timeout before running a
 * stored continuation, and timers and state changes run on one main-looper Handler.
 */
package com.syrerix.common.sdk;

import android.os.Handler;
import android.os.Looper;

import com.syrerix.common.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 双摄(上/下摄)文件下载控制器。
 * <p>
 * 先逐个探测文件媒体信息(405)，再按文件顺序生成上摄/下摄任务逐路下载：上摄保存为同名，
 * 下摄保存为 fileName+"_2"。传输期间下发单路标记（{@code setPlaybackSingleLane}），一次只传一路。
 * <p>
 * 单路流程：
 * <pre>
 * 开文件 → 406(seq) → [5s重发] → 407(status, size) → 接收数据(进度回调)
 *       → 411(size) → 校验字节数 → 关文件 → 转码
 * 停止传输：停流请求 → 等待 409(超时按已停止处理)
 * </pre>
 */
public final class DualDownloadController {

    /**
     * Task status values. processNext starts any task that is not DONE, CANCELED or FAILED, so
     * only WAITING tasks, or ones put back to WAITING by retryTask or cancel, get started.
     */
    public static final int STATUS_WAITING = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_DONE = 2;
    public static final int STATUS_FAILED = 3;
    public static final int STATUS_CANCELED = 4;

    /**
     * Channel indexes. They are compared with the ch field of 407/411 in matchesTransfer and sent
     * in dual-firmware stop requests. CHANNEL_LOWER also selects the extra argument of the lower
     * start request.
     */
    public static final int CHANNEL_UPPER = 0;
    public static final int CHANNEL_LOWER = 1;

    /** 失败原因：连接断开/超时。 */
    public static final String REASON_DISCONNECT = "disconnect";
    /** 失败原因：通道不在线。 */
    public static final String REASON_NO_CHANNEL = "no_channel";
    /** 失败原因：录像不存在。 */
    public static final String REASON_NO_RECORD = "no_record";
    /** 失败原因：设备忙(503)。 */
    public static final String REASON_BUSY = "busy";
    /** 失败原因：稍后重试。 */
    public static final String REASON_RETRY_LATER = "retry_later";
    /** 失败原因：转码失败。 */
    public static final String REASON_TRANSCODE = "transcode";

    private static final String TAG = "FileDownload";

    /**
     * Values of the payload's code field dispatched by handleMessageOnMain; any other code is
     * ignored.
     */
    private static final int CODE_RSP_MEDIA_INFO = 405;
    private static final int CODE_RSP_STREAM_START = 407;
    private static final int CODE_RSP_STREAM_STOP = 409;
    private static final int CODE_RSP_STREAM_END = 411;

    /**
     * Status values read from 405 and 407 payloads; a missing status counts as success.
     * handleStreamStart maps each non-200 status to a failure reason, and any unlisted status
     * becomes retry_later.
     */
    private static final int STATUS_SUCCESS = 200;
    private static final int STATUS_NO_RECORD = 400;
    private static final int STATUS_NO_CHANNEL = 404;
    private static final int STATUS_BAD_REQUEST = 422;
    private static final int STATUS_DEVICE_BUSY = 503;

    /** 406 之后多久没收到 407 就重发一次。 */
    private static final long START_RESEND_MS = 5_000L;
    /** 等待 407 的总超时。 */
    private static final long START_TIMEOUT_MS = 60_000L;
    /** 媒体信息探测(405)单个文件的等待超时。 */
    private static final long PROBE_TIMEOUT_MS = 5_000L;
    /** 停止传输后等待 409 的超时。 */
    private static final long STOP_ACK_TIMEOUT_MS = 3_000L;
    /** 传输失败后最多重试次数。 */
    private static final int MAX_RETRY = 1;

    /** 407 之后超过这么久没有新的数据进度，视为设备沉默。 */
    private static final long DATA_IDLE_TIMEOUT_MS = 30_000L;

    /**
     * 411 到达时若累计字节未达到总大小，稍等补尾字节再校验。
     */
    private static final int END_GRACE_CHECKS = 4;
    /**
     * Together with END_GRACE_CHECKS, a short 411 is rechecked up to 4 times, 300 ms apart, so the
     * wait is at most about 1.2 s before a retry.
     */
    private static final long END_GRACE_MS = 300L;

    private static final String LOWER_SUFFIX = "_2";

    /**
     * 406 的 seq：单调递增，截到 14 bit 并固定置 0x4000 位，保证不为 0。
     */
    private static final int SEQ_BASE = 0x4000;
    /**
     * Example: a counter value of 1 gives (1 & 0x3FFF) | 0x4000 = 0x4001. At 0x4000 the masked
     * part wraps to 0 and the seq is 0x4000, so values stay within 0x4000..0x7FFF. That matters
     * because transferSeq uses 0 to mean no transfer in flight.
     */
    private static final int SEQ_MASK = 0x3FFF;
    /**
     * Static, so the counter is shared by every controller instance in the process.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    /**
     * onTaskChanged is always queued with mainHandler.post, so it arrives after the step that
     * changed the task. The other callbacks are invoked from the step that triggers them, either
     * directly or through post.
     */
    public interface Callback {
        /**
         * Called once per probed file, after its 405 or after the probe timeout. On a timeout the
         * sizes and dualFirmware are zeroed first.
         */
        void onProbeResult(String fileName, ProbeResult result);

        /**
         * Called when the probe queue runs empty, or at the next probe step after the controller
         * is cancelled or released.
         */
        void onProbeFinished();

        /**
         * Called after the single-lane flag is sent and before the start request, both on the
         * first attempt and on each retry.
         */
        void onOpenFile(Task task);

        /**
         * Called when a task is canceled, failed, restarted for a retry, or completed before
         * transcoding.
         */
        void onCloseFile(Task task);

        /** 任务状态或进度变化。 */
        void onTaskChanged(Task task);

        /**
         * 下载完成时回调；转码结束后调用方需调
         * {@link #handleTranscodeResult(String, boolean)}。
         */
        void onTranscode(Task task);

        /**
         * Queued once processNext finds no further startable task and the single-lane flag has
         * been cleared.
         */
        void onAllFinished();
    }

    /** 一次探测结果。 */
    public static final class ProbeResult {
        public final String fileName;
        /**
         * Defaults to success, so a result created by probeFor before any 405 arrives, or on a
         * timeout, reports 200.
         */
        public int status = STATUS_SUCCESS;
        public String reason;
        /** 上摄/单摄主码流字节数。 */
        public long upperBytes;
        /** 下摄主码流字节数，0 表示无下摄文件。 */
        public long lowerBytes;
        /** 405 中是否带有 dualPlaybackVersion(双摄固件)。 */
        public boolean dualFirmware;
        /** 405 的 udpPlayBack 标记，发 406 时透传。 */
        public Integer playbackFlag;

        ProbeResult(String fileName) {
            this.fileName = fileName;
        }
    }

    /** 一路传输任务。 */
    public static final class Task {
        public final String fileName;
        /** 0 上摄/单摄，1 下摄。 */
        public final int channel;
        /** 保存名：下摄追加 "_2"。 */
        public final String outputName;
        public int status = STATUS_WAITING;
        public String reason;
        /** 下载进度 0..99，完成时为 100。 */
        public int percent;
        /** 已收字节数(来自 SDK 进度)。 */
        public long receivedBytes;
        /** 目标字节数(来自探测结果或 407/411)。 */
        public long expectedBytes;
        /** 实时速度 KB/s。 */
        public int speedKbs;
        /** 最后一次 406 使用的 seq(收尾时补发 409)。 */
        public int lastSeq;

        /**
         * Start time and byte count of the current speed window. handleProgressOnMain recomputes
         * speedKbs once at least 500 ms have passed since kbsTime.
         */
        long kbsTime;
        long kbsBytes;

        Task(String fileName, int channel) {
            this.fileName = fileName;
            this.channel = channel;
            // Example: file "A" yields outputName "A" for the upper channel and "A_2" for the
            // lower one. outputName is the key used by the progress, cancel, retry and transcode
            // lookups.
            this.outputName = channel == CHANNEL_LOWER ? fileName + LOWER_SUFFIX : fileName;
        }

        public boolean isLower() {
            return channel == CHANNEL_LOWER;
        }
    }

    private final SyrerixSdkUtil sdk;
    private final String devId;
    private final Callback callback;

    /**
     * All timers and deferred steps run on this main-thread Handler. start and cancel wipe it with
     * removeCallbacksAndMessages(null), which also drops queued onTaskChanged posts.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Probe results by file name, kept across begin calls so task sizes and start flags can be
     * looked up later.
     */
    private final Map<String, ProbeResult> probes = new HashMap<>();
    private final List<String> probeQueue = new ArrayList<>();
    /**
     * Name whose 405 is awaited. While it is set, a 405 naming a different file is ignored.
     */
    private String probingFile;

    private final List<Task> tasks = new ArrayList<>();
    /**
     * Index of the last task processNext visited, with -1 meaning none. processNext increments it
     * before reading, so setting it to index - 1 makes that task the next one examined.
     */
    private int taskIndex = -1;

    private Task activeTask;
    /**
     * Seq of the start request in flight, with 0 meaning none. It is zeroed as soon as a stop is
     * sent, so late 407/411 replies for the old seq are dropped.
     */
    private int transferSeq;
    /** 是否曾发出过 406(决定收尾时是否补发 409)。 */
    private boolean everStarted;
    /**
     * Whether the single-lane flag call reported success; cancel and finishAll clear the flag only
     * when this is true.
     */
    private boolean singleLaneSet;
    private int retryCount;
    /**
     * True between a stop request and its 409 or timeout. While true, the resend, start-timeout,
     * idle and end checks do nothing.
     */
    private boolean waitingStop;
    /**
     * Step to run once the pending stop completes; each new stop with a transfer in flight
     * replaces it.
     */
    private Runnable stopContinuation;
    /**
     * cancelled and released stop processNext, probing and the timers from acting; start clears
     * both.
     */
    private boolean cancelled;
    private boolean released;
    /**
     * Byte count captured when the idle timer was last armed, used to detect whether data arrived
     * since.
     */
    private long idleSnapshotBytes;
    /**
     * Number of grace rechecks already spent on the current 411.
     */
    private int endGraceChecks;
    /** SDK 进度回调上报的已收字节数。 */
    private volatile long reportedBytes;

    /**
     * callback may be null; every callback use checks it first.
     */
    public DualDownloadController(SyrerixSdkUtil sdk, String devId, Callback callback) {
        this.sdk = sdk;
        this.devId = devId;
        this.callback = callback;
    }

    // region 对外入口

    /**
     * 按顺序逐个探测文件媒体信息。逐个回调 {@link Callback#onProbeResult}，
     * 全部返回(或超时)后回调 {@link Callback#onProbeFinished}。
     */
    public void probe(List<String> fileNames) {
        // Replaces any pending queue. continueProbe removes the current probe timeout and moves
        // probingFile to the new head, so a late 405 that names the old file is ignored.
        probeQueue.clear();
        if (fileNames != null) {
            probeQueue.addAll(fileNames);
        }
        continueProbe();
    }

    /**
     * 按勾选结果编排任务(文件顺序为主、上摄在前下摄在后)并立即开始传输。
     *
     * @param selected 待下载文件名
     * @param upper    是否勾选上摄
     * @param lower    是否勾选下摄(没有下摄文件的自动忽略)
     */
    public void begin(List<String> selected, boolean upper, boolean lower) {
        // Example: selected [A, B] with both boxes checked, where only B's probe has lowerBytes >
        // 0, yields the tasks A, B, B_2. A file without a ProbeResult counts as single-camera.
        tasks.clear();
        taskIndex = -1;
        if (selected != null) {
            for (String fileName : selected) {
                ProbeResult probe = probes.get(fileName);
                boolean dual = probe != null && probe.lowerBytes > 0;
                if (upper) {
                    tasks.add(new Task(fileName, CHANNEL_UPPER));
                }
                if (lower && dual) {
                    tasks.add(new Task(fileName, CHANNEL_LOWER));
                }
            }
        }
        start();
    }

    public void start() {
        // Resets the flags, drops every pending timer and queued message, then continues from
        // taskIndex. After cancel, which rewinds the index, the interrupted task is resumed rather
        // than the whole list.
        cancelled = false;
        released = false;
        // nextSeq sets this again, so finishAll's extra stop only happens when this run sent a
        // start request.
        everStarted = false;
        mainHandler.removeCallbacksAndMessages(null);
        processNext();
    }

    /** 把设备协议消息(405/407/409/411)转发进来。 */
    public void handleMessage(Map<String, Object> payload) {
        // May be called from any thread. The payload is handled on the main looper, inline when
        // the caller is already there.
        post(() -> handleMessageOnMain(payload));
    }

    /** SDK 下载进度回调。 */
    public void handleProgress(String outputName, long downloadBytes) {
        // This can run on the SDK's thread, so the work is handed to the main looper.
        post(() -> handleProgressOnMain(outputName, downloadBytes));
    }

    /**
     * Only progress for the active task's outputName counts; an update for any other name is
     * dropped.
     */
    private void handleProgressOnMain(String outputName, long downloadBytes) {
        Task task = activeTask;
        if (task == null || outputName == null || !outputName.equals(task.outputName)) {
            return;
        }
        // 过滤重复或乱序的旧进度值。
        if (downloadBytes <= reportedBytes) {
            return;
        }
        long now = System.currentTimeMillis();
        // Speed is recomputed at most every 500 ms over the bytes since the previous window. For
        // example, 512000 bytes in 1000 ms gives 512000*1000/1000/1024 = 500 KB/s. Math.max(1,
        // ...) keeps the divisor above zero.
        if (now - task.kbsTime >= 500) {
            long seconds = Math.max(1, now - task.kbsTime);
            task.speedKbs = (int) Math.max(0,
                    (downloadBytes - task.kbsBytes) * 1000 / seconds / 1024);
            task.kbsTime = now;
            task.kbsBytes = downloadBytes;
        }
        // Stored before the percent check, so verifyTransferEnd and the idle check see the latest
        // count even when the percent did not change.
        reportedBytes = downloadBytes;
        long expected = task.expectedBytes;
        // Capped at 99 so that only completion sets 100. For example, 995 of 1000 bytes gives 99,
        // and an unknown size (0) keeps 0.
        int newPercent = expected > 0 ? (int) Math.min(99, downloadBytes * 100 / expected) : 0;
        // Task fields and the idle timer are only touched when the percent changes. A size-less
        // task therefore relies on the idle runnable comparing reportedBytes with its snapshot.
        if (newPercent == task.percent) {
            return;
        }
        int percent = newPercent;
        post(() -> {
            // Rechecks activeTask because the block may run after the task was replaced.
            if (activeTask != task) {
                return;
            }
            task.receivedBytes = Math.max(task.receivedBytes, reportedBytes);
            task.percent = percent;
            armDataIdle();
            notifyTask(task);
        });
    }

    /** 转码完成通知：成功继续下一路，失败走重试。 */
    public void handleTranscodeResult(String outputName, boolean success) {
        // Finds the task by outputName and makes it active again, because completeActiveTask
        // already cleared activeTask. Success marks the task done and advances the queue. Failure
        // hands it to retryActiveTask with the transcode reason, which redownloads it or fails it
        // once retries are used up.
        post(() -> {
            Task target = null;
            for (Task task : tasks) {
                if (task.outputName.equals(outputName)) {
                    target = task;
                    break;
                }
            }
            if (target == null) {
                return;
            }
            activeTask = target;
            if (success) {
                target.status = STATUS_DONE;
                target.percent = 100;
                activeTask = null;
                notifyTask(target);
                processNext();
            } else {
                retryActiveTask(REASON_TRANSCODE);
            }
        });
    }

    /** 取消一路任务：进行中的先停流。 */
    public void cancelTask(String outputName) {
        post(() -> {
            Task target = findTask(outputName);
            if (target == null) {
                return;
            }
            // A task that is not active is only changed when WAITING or FAILED; other statuses are
            // left as they are.
            if (target != activeTask) {
                if (target.status == STATUS_WAITING || target.status == STATUS_FAILED) {
                    target.status = STATUS_CANCELED;
                    notifyTask(target);
                }
                return;
            }
            // The active task's timers are cleared. Its continuation runs after the 409 or the 3 s
            // stop timeout, then closes the file and moves on.
            mainHandler.removeCallbacks(resendRunnable);
            mainHandler.removeCallbacks(startTimeoutRunnable);
            mainHandler.removeCallbacks(dataIdleRunnable);
            stopActiveTransfer(() -> {
                target.status = STATUS_CANCELED;
                activeTask = null;
                LogUtil.d(TAG, "取消下载 " + target.outputName);
                notifyTask(target);
                if (callback != null) {
                    callback.onCloseFile(target);
                }
                processNext();
            });
        });
    }

    /** 全部取消并标记为已释放。 */
    public void release() {
        // released stays set until start is called, and handleMessageOnMain drops every payload
        // while it is set.
        cancel();
        released = true;
        everStarted = false;
    }

    /** 全部取消：当前任务停流并关文件，恢复单路标记，可 {@link #start} 重新开始。 */
    public void cancel() {
        // Runs directly on the calling thread, not through post. Since every queued timer is
        // dropped, no 409 is awaited: the stop request is sent and the task goes straight back to
        // WAITING.
        cancelled = true;
        mainHandler.removeCallbacksAndMessages(null);
        endGraceChecks = 0;
        waitingStop = false;
        stopContinuation = null;
        Task task = activeTask;
        if (task != null && transferSeq != 0) {
            sendStop(task, transferSeq);
            transferSeq = 0;
        }
        if (singleLaneSet) {
            sdk.setPlaybackSingleLane(devId, false);
            singleLaneSet = false;
        }
        if (task != null && callback != null) {
            callback.onCloseFile(task);
        }
        if (task != null) {
            task.status = STATUS_WAITING;
            // Rewinds taskIndex to just before the interrupted task so a later start resumes it;
            // Math.min keeps an index that is already smaller. For example, an active task at
            // index 2 gives taskIndex 1.
            taskIndex = Math.min(taskIndex, tasks.indexOf(task) - 1);
        }
        activeTask = null;
    }

    /** 重试一路失败任务。 */
    public void retryTask(String outputName) {
        post(() -> {
            Task target = findTask(outputName);
            if (target == null || target.status != STATUS_FAILED) {
                return;
            }
            int index = tasks.indexOf(target);
            // Progress fields are reset here; expectedBytes is taken from the probe again when
            // beginTask starts the task.
            target.status = STATUS_WAITING;
            target.reason = null;
            target.percent = 0;
            target.receivedBytes = 0;
            target.speedKbs = 0;
            notifyTask(target);
            // Rewinds when the index has already passed this task, and starts it only when idle.
            // Otherwise processNext reaches the now-waiting task on its own.
            if (taskIndex >= index) {
                taskIndex = index - 1;
                if (activeTask == null) {
                    processNext();
                }
            }
        });
    }

    // endregion

    // region 内部状态机

    private void continueProbe() {
        // Each step clears the previous probe timeout and then either reports completion or sends
        // the next media-info request with a fresh 5 s timeout.
        mainHandler.removeCallbacks(probeTimeoutRunnable);
        if (cancelled || released || probeQueue.isEmpty()) {
            probingFile = null;
            if (callback != null) {
                callback.onProbeFinished();
            }
            return;
        }
        probingFile = probeQueue.remove(0);
        LogUtil.d(TAG, "探测媒体信息 " + probingFile);
        sdk.getSdcardMediaFileInfo(devId, probingFile);
        mainHandler.postDelayed(probeTimeoutRunnable, PROBE_TIMEOUT_MS);
    }

    private final Runnable probeTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // If no 405 arrived, probeFor creates an entry for the file, so a timed-out file still
            // gets a result with status 200 and zero sizes. When probingFile is null, nothing is
            // reported.
            finishProbe(probeFor(probingFile), true);
        }
    };

    /**
     * A timed-out result has its sizes cleared, so begin treats the file as single-camera and
     * beginTask gets expectedBytes 0. playbackFlag and status keep any earlier values.
     */
    private void finishProbe(ProbeResult result, boolean timeout) {
        mainHandler.removeCallbacks(probeTimeoutRunnable);
        if (result != null) {
            if (timeout) {
                result.upperBytes = 0;
                result.lowerBytes = 0;
                result.dualFirmware = false;
            }
            if (callback != null) {
                callback.onProbeResult(result.fileName, result);
            }
        }
        probingFile = null;
        continueProbe();
    }

    /**
     * Clears every timer before choosing a task, so no stale timeout from the previous task can
     * act on the next one.
     */
    private void processNext() {
        mainHandler.removeCallbacks(resendRunnable);
        mainHandler.removeCallbacks(startTimeoutRunnable);
        mainHandler.removeCallbacks(dataIdleRunnable);
        mainHandler.removeCallbacks(stopAckTimeoutRunnable);
        mainHandler.removeCallbacks(probeTimeoutRunnable);
        mainHandler.removeCallbacks(endGraceRunnable);
        if (cancelled || released) {
            return;
        }
        // Resumes after taskIndex and skips done, canceled and failed tasks. Failed tasks are only
        // revisited through retryTask.
        for (taskIndex++; taskIndex < tasks.size(); taskIndex++) {
            Task next = tasks.get(taskIndex);
            if (next.status == STATUS_DONE || next.status == STATUS_CANCELED
                    || next.status == STATUS_FAILED) {
                continue;
            }
            beginTask(next);
            return;
        }
        // Reached when no startable task remains after taskIndex.
        finishAll();
    }

    /**
     * Resets the per-transfer state, draws a fresh seq, and takes the expected size from the probe
     * for the task's channel. A later 407 or 411 with a positive fileSize replaces that size.
     */
    private void beginTask(Task task) {
        activeTask = task;
        reportedBytes = 0;
        idleSnapshotBytes = 0;
        endGraceChecks = 0;
        transferSeq = nextSeq();
        task.lastSeq = transferSeq;
        waitingStop = false;
        // Restarts at 0 for each task, so MAX_RETRY limits retries per task.
        retryCount = 0;
        task.status = STATUS_DOWNLOADING;
        task.receivedBytes = 0;
        task.percent = 0;
        task.reason = null;
        task.speedKbs = 0;
        task.kbsBytes = 0;
        // kbsTime starts now, so the first speed sample is measured from the start of the
        // transfer.
        task.kbsTime = System.currentTimeMillis();
        ProbeResult probe = probes.get(task.fileName);
        task.expectedBytes = probe == null ? 0 : (task.isLower() ? probe.lowerBytes : probe.upperBytes);
        LogUtil.d(TAG, "开始下载 " + task.outputName + " ch=" + task.channel
                + " seq=" + transferSeq);
        notifyTask(task);
        openAndStart(task);
    }

    private void openAndStart(Task task) {
        // 开文件之前先下发单路标记。
        singleLaneSet = sdk.setPlaybackSingleLane(devId, true);
        // A false return is only logged; the transfer still proceeds.
        if (!singleLaneSet) {
            LogUtil.w(TAG, "SDK 不支持单路标记，双摄设备可能回 422");
        }
        if (callback != null) {
            callback.onOpenFile(task);
        }
        sendStart(task);
        // Two timers race here. The resend repeats every 5 s until a matching 407 arrives, and
        // after 60 s without one the task fails with disconnect. A matching 407 or 411 removes
        // both.
        mainHandler.postDelayed(resendRunnable, START_RESEND_MS);
        mainHandler.postDelayed(startTimeoutRunnable, START_TIMEOUT_MS);
    }

    /**
     * The upper and lower requests differ only by a trailing argument of 1. Both carry the current
     * transferSeq and the probe's playbackFlag, which is null when there is no flag or no probe.
     */
    private void sendStart(Task task) {
        ProbeResult probe = probes.get(task.fileName);
        Integer flag = probe == null ? null : probe.playbackFlag;
        if (task.isLower()) {
            sdk.startSdcardMediaStream(devId, task.fileName, flag, transferSeq, 1);
        } else {
            sdk.startSdcardMediaStream(devId, task.fileName, flag, transferSeq);
        }
    }

    /** 406 未收到 407 → 重发(不换 seq)。 */
    private final Runnable resendRunnable = new Runnable() {
        @Override
        public void run() {
            Task task = activeTask;
            // Stops rescheduling once a stop is pending or transferSeq is 0. Each resend reuses
            // the same seq, so a 407 answering any earlier copy still matches.
            if (cancelled || released || task == null || transferSeq == 0 || waitingStop) {
                return;
            }
            LogUtil.d(TAG, "5 秒内没有匹配的 407，重发 406 ch=" + task.channel
                    + " seq=" + transferSeq);
            sendStart(task);
            mainHandler.postDelayed(this, START_RESEND_MS);
        }
    };

    private final Runnable startTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // After 60 s without a matching 407, the task fails as disconnect unless a stop is
            // already pending.
            if (cancelled || released || activeTask == null || waitingStop) {
                return;
            }
            failActiveTask(REASON_DISCONNECT);
        }
    };

    /** 收到 407 后长时间没有新进度：已收满总大小按完成处理，否则按断线失败。 */
    private final Runnable dataIdleRunnable = new Runnable() {
        @Override
        public void run() {
            Task task = activeTask;
            if (cancelled || released || task == null || waitingStop) {
                return;
            }
            // Combines both counters because receivedBytes is only refreshed when the percent
            // changes. Growth since the snapshot opens another 30 s window; for example, snapshot
            // 4000 and 6000 received reschedules with snapshot 6000.
            long received = Math.max(task.receivedBytes, reportedBytes);
            if (received > idleSnapshotBytes) {
                idleSnapshotBytes = received;
                mainHandler.postDelayed(this, DATA_IDLE_TIMEOUT_MS);
                return;
            }
            // With no growth, a task that already holds its full expected size is stopped and
            // completed without a 411. Otherwise it fails as disconnect.
            if (task.expectedBytes > 0 && received >= task.expectedBytes) {
                // 已收满总大小：停流后按完成处理。
                stopActiveTransfer(() -> completeActiveTask());
                return;
            }
            failActiveTask(REASON_DISCONNECT);
        }
    };

    /** 411 到达时若 SDK 回调还没追上总大小，短暂补尾后再校验。 */
    private final Runnable endGraceRunnable = new Runnable() {
        @Override
        public void run() {
            verifyTransferEnd();
        }
    };

    /** 等待 409 超时：按已停止处理。 */
    private final Runnable stopAckTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Treats a missing 409 as a stop, so the continuation still runs 3 s after the stop
            // request.
            if (cancelled || released) {
                return;
            }
            onTransferStopped();
        }
    };

    private void handleMessageOnMain(Map<String, Object> payload) {
        // Only released drops messages here. A cancelled controller still records 405s, and the
        // stream handlers rely on activeTask and transferSeq instead.
        if (payload == null || released) {
            return;
        }
        Object codeValue = payload.get("code");
        if (!(codeValue instanceof Number)) {
            return;
        }
        switch (((Number) codeValue).intValue()) {
            case CODE_RSP_MEDIA_INFO:
                handleMediaInfo(payload);
                break;
            case CODE_RSP_STREAM_START:
                handleStreamStart(payload);
                break;
            case CODE_RSP_STREAM_END:
                handleStreamEnd(payload);
                break;
            case CODE_RSP_STREAM_STOP:
                handleStreamStop(payload);
                break;
            default:
                break;
        }
    }

    /**
     * A 405 without fileName is attributed to the file being probed. One naming another file while
     * a probe is pending is ignored. With no probe pending, a named 405 is still stored, reported
     * and followed by continueProbe.
     */
    private void handleMediaInfo(Map<String, Object> payload) {
        String fileName = asString(payload.get("fileName"));
        if (fileName == null) {
            fileName = probingFile;
        } else if (probingFile != null && !probingFile.equals(fileName)) {
            LogUtil.w(TAG, "忽略旧文件媒体信息 " + fileName);
            return;
        }
        if (fileName == null) {
            return;
        }
        ProbeResult probe = probeFor(fileName);
        probe.status = asInt(payload.get("status"), STATUS_SUCCESS);
        // Missing sizes default to 0, so a 405 without fileSizeB marks the file as having no lower
        // stream.
        probe.upperBytes = asLong(payload.get("fileSize"), 0);
        probe.lowerBytes = asLong(payload.get("fileSizeB"), 0);
        probe.dualFirmware = payload.containsKey("dualPlaybackVersion");
        // Both spellings of the flag key are accepted, and the udpPlayBack form is checked first.
        if (payload.containsKey("udpPlayBack")) {
            probe.playbackFlag = asInt(payload.get("udpPlayBack"), 0);
        } else if (payload.containsKey("udpPlayback")) {
            probe.playbackFlag = asInt(payload.get("udpPlayback"), 0);
        }
        // Only 503 sets a reason; other non-200 statuses are stored without one.
        if (probe.status == STATUS_DEVICE_BUSY) {
            probe.reason = REASON_BUSY;
        }
        finishProbe(probe, false);
    }

    private void handleStreamStart(Map<String, Object> payload) {
        Task task = activeTask;
        // Ignored unless a transfer is in flight and no stop is pending.
        if (task == null || waitingStop || transferSeq == 0) {
            return;
        }
        if (!matchesTransfer(payload, task)) {
            LogUtil.w(TAG, "忽略不匹配的 407 ch=" + asInt(payload.get("ch"), -1)
                    + " seq=" + asInt(payload.get("udpPlayBackSeq"), -1));
            return;
        }
        int status = asInt(payload.get("status"), STATUS_SUCCESS);
        if (status != STATUS_SUCCESS) {
            if (status == STATUS_DEVICE_BUSY) {
                failActiveTask(REASON_BUSY);
            } else if (status == STATUS_NO_CHANNEL) {
                failActiveTask(REASON_NO_CHANNEL);
            } else if (status == STATUS_NO_RECORD) {
                failActiveTask(REASON_NO_RECORD);
            } else if (status == STATUS_BAD_REQUEST) {
                // 422：设备拒绝单路请求，单路标记可能没有生效。
                LogUtil.e(TAG, "设备拒绝单路请求(422)，single 标记可能没有生效");
                failActiveTask(REASON_RETRY_LATER);
            } else {
                failActiveTask(REASON_RETRY_LATER);
            }
            return;
        }
        // A positive fileSize replaces the probe's size, so percent and end checks use the
        // device's figure.
        long fileSize = asLong(payload.get("fileSize"), 0);
        if (fileSize > 0) {
            task.expectedBytes = fileSize;
        }
        // Stops the resend and start timeout, then leaves the transfer to the idle timer.
        mainHandler.removeCallbacks(resendRunnable);
        mainHandler.removeCallbacks(startTimeoutRunnable);
        // 开始监视数据空闲。
        armDataIdle();
        LogUtil.d(TAG, "407 匹配 ch=" + task.channel + " seq=" + transferSeq
                + " size=" + fileSize);
    }

    private void handleStreamEnd(Map<String, Object> payload) {
        Task task = activeTask;
        if (task == null || waitingStop || transferSeq == 0) {
            return;
        }
        if (!matchesTransfer(payload, task)) {
            LogUtil.w(TAG, "忽略不匹配的 411 ch=" + asInt(payload.get("ch"), -1)
                    + " seq=" + asInt(payload.get("udpPlayBackSeq"), -1));
            // 不匹配的 411 不作结束处理，继续以数据空闲兜底。
            armDataIdle();
            return;
        }
        long fileSize = asLong(payload.get("fileSize"), 0);
        if (fileSize > 0) {
            task.expectedBytes = fileSize;
        }
        mainHandler.removeCallbacks(resendRunnable);
        mainHandler.removeCallbacks(startTimeoutRunnable);
        mainHandler.removeCallbacks(dataIdleRunnable);
        // Resets the grace counter so this 411 gets its own full series of rechecks.
        endGraceChecks = 0;
        verifyTransferEnd();
    }

    private void handleStreamStop(Map<String, Object> payload) {
        // A 409 is acted on only while a stop is pending, and it is not matched against ch or seq,
        // so any 409 in that window completes the stop.
        if (waitingStop) {
            LogUtil.d(TAG, "收到 409 ch=" + asInt(payload.get("ch"), -1)
                    + " seq=" + asInt(payload.get("udpPlayBackSeq"), -1));
            onTransferStopped();
        }
    }

    /**
     * With no transfer in flight, the continuation is just posted. Otherwise transferSeq is
     * cleared at once so 407/411 for the old seq are ignored. The stop goes out with the saved
     * seq, and the continuation waits for a 409 or the 3 s timeout.
     */
    private void stopActiveTransfer(Runnable continuation) {
        Task task = activeTask;
        if (task == null || transferSeq == 0) {
            if (continuation != null) {
                mainHandler.post(continuation);
            }
            return;
        }
        mainHandler.removeCallbacks(resendRunnable);
        mainHandler.removeCallbacks(startTimeoutRunnable);
        mainHandler.removeCallbacks(dataIdleRunnable);
        waitingStop = true;
        int seq = transferSeq;
        transferSeq = 0;
        LogUtil.d(TAG, "停止传输 ch=" + task.channel + " seq=" + seq);
        sendStop(task, seq);
        stopContinuation = continuation;
        mainHandler.postDelayed(stopAckTimeoutRunnable, STOP_ACK_TIMEOUT_MS);
    }

    private void onTransferStopped() {
        mainHandler.removeCallbacks(stopAckTimeoutRunnable);
        waitingStop = false;
        Runnable continuation = stopContinuation;
        stopContinuation = null;
        if (continuation != null) {
            // Posted rather than run inline, so the continuation runs after the current message
            // has finished.
            mainHandler.post(continuation);
        }
    }

    /** 发停流请求；双摄固件带上 ch 与 seq。 */
    private void sendStop(Task task, int seq) {
        if (task == null) {
            return;
        }
        ProbeResult probe = probes.get(task.fileName);
        // The channel and seq are sent only when the probe reported dual firmware; otherwise the
        // stop names just the file.
        if (probe != null && probe.dualFirmware) {
            sdk.stopSdcardMediaStream(devId, task.fileName, task.channel, seq);
        } else {
            sdk.stopSdcardMediaStream(devId, task.fileName);
        }
    }

    /** 当前任务标记为完成，关文件并交给调用方转码。 */
    private void completeActiveTask() {
        // With no active task it only advances the queue.
        Task task = activeTask;
        if (task == null) {
            processNext();
            return;
        }
        task.receivedBytes = Math.max(task.receivedBytes, reportedBytes);
        task.status = STATUS_DONE;
        task.percent = 100;
        // With a known size, the received count is reported as exactly that size; for example,
        // 1010 received against 1000 expected shows 1000.
        if (task.expectedBytes > 0) {
            task.receivedBytes = task.expectedBytes;
        }
        // Clearing activeTask stops progress and timers from counting for this task. processNext
        // is not called here, so the queue waits for handleTranscodeResult.
        activeTask = null;
        LogUtil.d(TAG, "下载完成 " + task.outputName);
        notifyTask(task);
        if (callback != null) {
            post(() -> {
                callback.onCloseFile(task);
                callback.onTranscode(task);
            });
        }
    }

    /** 收到 411 后校验传输字节数是否达到总大小。 */
    private void verifyTransferEnd() {
        // Example: with 1000 expected and 900 received, the check reschedules itself every 300 ms
        // up to 4 times. If the count is still short, the task is retried with retry_later. With
        // expected 0 the task completes immediately.
        Task task = activeTask;
        if (task == null || waitingStop || cancelled || released) {
            return;
        }
        mainHandler.removeCallbacks(endGraceRunnable);
        task.receivedBytes = Math.max(task.receivedBytes, reportedBytes);
        if (task.expectedBytes > 0 && task.receivedBytes < task.expectedBytes
                && endGraceChecks < END_GRACE_CHECKS) {
            endGraceChecks++;
            mainHandler.postDelayed(endGraceRunnable, END_GRACE_MS);
            return;
        }
        if (task.expectedBytes > 0 && task.receivedBytes < task.expectedBytes) {
            LogUtil.w(TAG, "411 字节不符 " + task.receivedBytes + "/" + task.expectedBytes);
            retryActiveTask(REASON_RETRY_LATER);
            return;
        }
        completeActiveTask();
    }

    private void retryActiveTask(String reason) {
        Task task = activeTask;
        if (task == null) {
            processNext();
            return;
        }
        // Allows MAX_RETRY (one) extra attempt per task; after that the same reason fails the
        // task.
        if (retryCount >= MAX_RETRY) {
            failActiveTask(reason);
            return;
        }
        retryCount++;
        LogUtil.w(TAG, "重下 " + task.outputName + " 第 " + retryCount + " 次: " + reason);
        // The task is retried in place. Once the stop completes, the file is closed, a new seq is
        // drawn and the open/start sequence runs again, keeping the previous expectedBytes.
        stopActiveTransfer(() -> {
            if (callback != null) {
                callback.onCloseFile(task);
            }
            transferSeq = nextSeq();
            task.lastSeq = transferSeq;
            waitingStop = false;
            reportedBytes = 0;
            idleSnapshotBytes = 0;
            endGraceChecks = 0;
            task.receivedBytes = 0;
            task.percent = 0;
            task.speedKbs = 0;
            task.kbsBytes = 0;
            task.kbsTime = System.currentTimeMillis();
            notifyTask(task);
            openAndStart(task);
        });
    }

    /**
     * Stops the stream first. The status, the reason and the move to the next task are applied
     * only after the stop is acknowledged or times out.
     */
    private void failActiveTask(String reason) {
        Task task = activeTask;
        if (task == null) {
            processNext();
            return;
        }
        mainHandler.removeCallbacks(resendRunnable);
        mainHandler.removeCallbacks(startTimeoutRunnable);
        mainHandler.removeCallbacks(dataIdleRunnable);
        mainHandler.removeCallbacks(endGraceRunnable);
        stopActiveTransfer(() -> {
            task.status = STATUS_FAILED;
            task.reason = reason;
            activeTask = null;
            LogUtil.w(TAG, "下载失败 " + task.outputName + " : " + reason);
            notifyTask(task);
            if (callback != null) {
                callback.onCloseFile(task);
            }
            processNext();
        });
    }

    private void finishAll() {
        mainHandler.removeCallbacks(resendRunnable);
        mainHandler.removeCallbacks(startTimeoutRunnable);
        mainHandler.removeCallbacks(dataIdleRunnable);
        mainHandler.removeCallbacks(stopAckTimeoutRunnable);
        mainHandler.removeCallbacks(probeTimeoutRunnable);
        mainHandler.removeCallbacks(endGraceRunnable);
        activeTask = null;
        // The single-lane flag is cleared only if it was set.
        if (singleLaneSet) {
            sdk.setPlaybackSingleLane(devId, false);
            singleLaneSet = false;
        }
        // 曾发过 406 时，对最后一个已开始的任务按其 seq 补发一次停流。
        if (everStarted) {
            // The last task that is not WAITING is treated as the last one started; its lastSeq is
            // nonzero once it has run, since nextSeq never returns 0.
            Task endTask = null;
            for (int i = tasks.size() - 1; i >= 0; i--) {
                Task t = tasks.get(i);
                if (t.status != STATUS_WAITING) {
                    endTask = t;
                    break;
                }
            }
            if (endTask != null && endTask.lastSeq != 0) {
                sendStop(endTask, endTask.lastSeq);
            }
        }
        if (callback != null) {
            post(() -> callback.onAllFinished());
        }
    }

    /**
     * 按 ch、seq、文件名逐项匹配当前传输；消息中缺少的字段视为匹配。
     */
    private boolean matchesTransfer(Map<String, Object> payload, Task task) {
        // Example: the payload {ch: 1, udpPlayBackSeq: 16385} matches a lower task whose
        // transferSeq is 16385. A payload with neither field matches on fileName alone, and
        // matches anything when fileName is missing too.
        if (payload.containsKey("ch")
                && asInt(payload.get("ch"), -1) != task.channel) {
            return false;
        }
        if (payload.containsKey("udpPlayBackSeq")
                && asInt(payload.get("udpPlayBackSeq"), -1) != transferSeq) {
            return false;
        }
        String fileName = asString(payload.get("fileName"));
        return fileName == null || fileName.equals(task.fileName);
    }

    /**
     * Captures the byte count now so the idle runnable can tell whether data moved in the next 30
     * s; re-arming replaces any pending check.
     */
    private void armDataIdle() {
        mainHandler.removeCallbacks(dataIdleRunnable);
        Task task = activeTask;
        idleSnapshotBytes = task == null ? 0 : Math.max(task.receivedBytes, reportedBytes);
        mainHandler.postDelayed(dataIdleRunnable, DATA_IDLE_TIMEOUT_MS);
    }

    /**
     * Also marks that a start request has been issued, which finishAll checks.
     */
    private int nextSeq() {
        everStarted = true;
        return (SEQUENCE.incrementAndGet() & SEQ_MASK) | SEQ_BASE;
    }

    private Task findTask(String outputName) {
        if (outputName == null) {
            return null;
        }
        for (Task task : tasks) {
            if (outputName.equals(task.outputName)) {
                return task;
            }
        }
        return null;
    }

    private void notifyTask(Task task) {
        if (callback == null) {
            return;
        }
        // Always queued, even on the main thread, so listeners see the task after the current step
        // has finished.
        mainHandler.post(() -> callback.onTaskChanged(task));
    }

    /**
     * On the main thread the action runs before post returns; from any other thread it is queued
     * on the main looper.
     */
    private void post(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    // endregion

    // region 查询

    public ProbeResult probeFor(String fileName) {
        // Unknown names get a new success result that is stored in the map, so even a lookup adds
        // an entry that begin will see with zero sizes.
        if (fileName == null) {
            return null;
        }
        ProbeResult result = probes.get(fileName);
        if (result == null) {
            result = new ProbeResult(fileName);
            probes.put(fileName, result);
        }
        return result;
    }

    public Map<String, ProbeResult> getProbes() {
        // Returns the live map, which the controller keeps updating.
        return probes;
    }

    public List<Task> getTasks() {
        return tasks;
    }

    public boolean isRunning() {
        // Also true while taskIndex points at a task even when none is active, for example between
        // completion and the transcode result.
        return activeTask != null || (taskIndex >= 0 && taskIndex < tasks.size());
    }

    public boolean isFinished() {
        // An empty list does not count as finished; otherwise every task must be done, failed or
        // canceled.
        if (tasks.isEmpty()) {
            return false;
        }
        for (Task task : tasks) {
            if (task.status == STATUS_WAITING || task.status == STATUS_DOWNLOADING) {
                return false;
            }
        }
        return true;
    }

    // endregion

    private static int asInt(Object value, int defaultValue) {
        // Any value that is not a Number, including a numeric string, falls back to the default.
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    private static long asLong(Object value, long defaultValue) {
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }

    private static String asString(Object value) {
        // Any non-null value goes through String.valueOf, so a numeric file name is compared as
        // text.
        return value == null ? null : String.valueOf(value);
    }
}
