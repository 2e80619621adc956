/*
 * A SurfaceView acting as an IMediaPlayer: setVideoFd starts a daemon reader that parses the
 * stream with AviReader, paces MJPEG frames against a wall clock, draws them scaled onto the
 * surface and feeds audio to a lazily built AudioTrack. The generation counter ties each reader
 * and each posted callback to one stream; any bump from a new stream, switch, stop or release
 * makes the old reader stop showing frames and drain its input, and drops its pending callbacks.
 * start and pause only set a flag the reader polls, and seekTo sets a forward target it skips
 * toward.
 */
package com.syrerix.common.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.syrerix.audio.G711Codec;
import com.syrerix.media.player.IMediaPlayer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 回放视频视图: 从输入流 (FIFO / 管道) 读取 AVI (MJPEG 视频, PCM 或 G.711 A-law 音频), 按帧率显示并播放声音。
 * 回调在主线程执行。
 */
public class RtspVideoView extends SurfaceView implements SurfaceHolder.Callback, IMediaPlayer {
    /**
     * Passed as what and extra to the error listener when reading the stream throws IOException.
     */
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int MEDIA_ERROR_IO = -1004;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;
    /**
     * Run each time the surface is created, on the thread that delivers surfaceCreated.
     */
    private Runnable onRenderSurfaceCreated;
    private volatile boolean surfaceReady;
    /**
     * Set by start and cleared by pause; while false the reader holds its current frame and drops
     * audio.
     */
    private volatile boolean playbackRequested;
    private volatile boolean muted;
    private volatile boolean keepAspect = true;
    /** 每次换流或停止加一, 旧的读线程见到后退出 */
    private volatile int generation;
    /**
     * -1 means no seek; otherwise a target in ms that the reader clears once it reaches a frame at
     * or past it.
     */
    private volatile int seekTargetMs = -1;
    private volatile int positionMs;
    /**
     * Taken from the AVI header; when the header gives 0 frames it is set to the last shown
     * position at end of stream.
     */
    private volatile int durationMs;
    private volatile int bufferPercent;
    /** 最后显示的一帧 (JPEG) */
    protected volatile byte[] lastJpeg;
    private AudioTrack audioTrack;

    public RtspVideoView(Context context) {
        this(context, null);
    }

    public RtspVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnRenderSurfaceCreated(Runnable callback) {
        onRenderSurfaceCreated = callback;
    }

    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    public void setMediaLayerAbove(boolean above) {
        setZOrderMediaOverlay(above);
    }

    /** 在保持宽高比与铺满之间切换 */
    public void toggleAspectRatio() {
        keepAspect = !keepAspect;
    }

    public void setPlaybackMuted(boolean muted) {
        this.muted = muted;
    }

    /** 开始读取新的输入流; null 只停止旧流 */
    public void setVideoFd(FileInputStream input) {
        // Bumping the generation retires any running reader, which returns at its next generation
        // check.
        final int myGeneration = ++generation;
        positionMs = 0;
        durationMs = 0;
        bufferPercent = 0;
        seekTargetMs = -1;
        if (input == null) {
            return;
        }
        // Each stream gets its own thread capturing its generation, reading until end, error or
        // retirement.
        Thread reader = new Thread(() -> readStream(input, myGeneration), "RtspVideoView-reader");
        reader.setDaemon(true);
        reader.start();
    }

    public void start() {
        playbackRequested = true;
    }

    public void pause() {
        playbackRequested = false;
    }

    public boolean isPlaybackRequested() {
        return playbackRequested;
    }

    /** 不再显示旧流 (其余数据读出丢弃), 画面保留到新流的第一帧 */
    public void prepareForStreamSwitch() {
        // Leaves playbackRequested and the positions as they are, unlike stopPlayback.
        generation++;
    }

    public void stopPlayback() {
        generation++;
        playbackRequested = false;
        positionMs = 0;
    }

    public void release(boolean clearTargetState) {
        generation++;
        if (clearTargetState) {
            playbackRequested = false;
        }
        // Synchronized with playAudio, so the track is not released while a reader is writing to
        // it.
        synchronized (this) {
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
        }
    }

    public void seekTo(int msec) {
        // Negative values become 0; the reader can only act on targets at or ahead of the current
        // frame.
        seekTargetMs = Math.max(0, msec);
    }

    public int getCurrentPosition() {
        return positionMs;
    }

    public int getDuration() {
        return durationMs;
    }

    public int getBufferPercentage() {
        return bufferPercent;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (onRenderSurfaceCreated != null) {
            onRenderSurfaceCreated.run();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    private void readStream(InputStream input, int myGeneration) {
        try {
            AviReader avi = new AviReader(input);
            if (myGeneration != generation) return;
            // Duration is frames times microseconds per frame over 1000, e.g. 300 frames at 40000
            // us gives 12000 ms.
            durationMs = (int) (avi.totalFrames * avi.microSecPerFrame / 1000);
            // Goes through post, so it runs on the main thread and is dropped if the stream was
            // replaced meanwhile.
            post(myGeneration, () -> {
                if (onPreparedListener != null) onPreparedListener.onPrepared(this);
                // 开始缓冲帧: 页面据此收起加载框
                if (onInfoListener != null) onInfoListener.onInfo(this, MEDIA_INFO_BUFFERING_START, 0);
            });
            // Falls back to 66666 us per frame, about 15 frames a second, when the header gives
            // none.
            long usPerFrame = avi.microSecPerFrame > 0 ? avi.microSecPerFrame : 66666;
            int frameIndex = 0;
            // Frame k is due at clockStart plus k frame durations; pauses and seeks move
            // clockStart, not the frame times.
            long clockStart = System.nanoTime();
            AviReader.Chunk chunk;
            while ((chunk = avi.next()) != null) {
                if (myGeneration != generation) return;
                if (chunk.isAudio()) {
                    // 跳转中被跳过的帧的声音不播放
                    int seekTarget = seekTargetMs;
                    // Audio chunks do not advance frameIndex, so they are timed by the video
                    // frames read so far; at 40000 us and a 5000 ms target, audio plays from frame
                    // 125.
                    if (seekTarget < 0 || frameIndex * usPerFrame / 1000 >= seekTarget) {
                        playAudio(avi, chunk.data);
                    }
                    continue;
                }
                // Chunks that are neither audio nor video are ignored.
                if (!chunk.isVideo()) continue;
                long frameMs = frameIndex * usPerFrame / 1000;
                frameIndex++;
                if (avi.totalFrames > 0) {
                    // Frames read over the header's total, capped at 100, e.g. 150 of 300 gives
                    // 50; it stays 0 when the total is unknown.
                    bufferPercent = (int) Math.min(100, frameIndex * 100L / avi.totalFrames);
                }
                // 跳到目标位置: 之前的帧只计数不显示 (流不能倒退, 向前的目标才有效)
                int target = seekTargetMs;
                // positionMs still advances so the seek position moves while frames are skipped.
                if (target >= 0 && frameMs < target) {
                    positionMs = (int) frameMs;
                    continue;
                }
                if (target >= 0) {
                    seekTargetMs = -1;
                    // Rebases the clock so the target frame is due now and later frames keep their
                    // spacing, e.g. a frame at 5000 ms sets clockStart 5 s back.
                    clockStart = System.nanoTime() - frameMs * 1_000_000L;
                }
                // 暂停时等待, 再按帧时间显示
                while (!playbackRequested || System.nanoTime() - clockStart < frameMs * 1_000_000L) {
                    if (myGeneration != generation) return;
                    long before = System.nanoTime();
                    Thread.sleep(10);
                    // Time spent paused is added to clockStart, so playback resumes at the paused
                    // frame instead of racing to catch up.
                    if (!playbackRequested) clockStart += System.nanoTime() - before;
                }
                positionMs = (int) frameMs;
                // Keeps the raw JPEG bytes of the shown frame for other code to read.
                lastJpeg = chunk.data;
                drawFrame(BitmapFactory.decodeByteArray(chunk.data, 0, chunk.data.length));
            }
            // Only a still-current stream fills in a missing duration.
            if (myGeneration == generation && durationMs == 0) durationMs = positionMs;
            post(myGeneration, () -> {
                if (onCompletionListener != null) onCompletionListener.onCompletion(this);
            });
        } catch (IOException e) {
            post(myGeneration, () -> {
                if (onErrorListener != null) onErrorListener.onError(this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // 切走的旧流仍读到结束或关闭, 写入方 (回放数据线程) 才不会阻塞在满的 FIFO 上
            byte[] skipped = new byte[8192];
            try {
                // Drains only while retired; a stream that ended or failed while still current
                // leaves the loop at once.
                while (myGeneration != generation && input.read(skipped) >= 0) {
                    // 丢弃
                }
            } catch (IOException closed) {
                // 新流的 reset 关闭了它
            }
        }
    }

    /**
     * Checks the generation again on the main thread, since the stream can be replaced between
     * posting and running.
     */
    private void post(int myGeneration, Runnable callback) {
        mainHandler.post(() -> {
            if (myGeneration == generation) callback.run();
        });
    }

    private void drawFrame(Bitmap frame) {
        // Frames are dropped silently when decoding failed or the surface is gone.
        if (frame == null || !surfaceReady) return;
        SurfaceHolder holder = getHolder();
        Canvas canvas = holder.lockCanvas();
        // lockCanvas can return null when the surface is not available, and the frame is then
        // skipped.
        if (canvas == null) return;
        try {
            canvas.drawColor(Color.BLACK);
            Rect dst = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
            if (keepAspect) {
                // Fit-inside scaling takes the smaller ratio and centres the image, e.g. a 640x480
                // frame on a 1080x1920 canvas scales by 1.6875 to 1080x810 from top 555; without
                // keepAspect it stretches to the whole canvas.
                float scale = Math.min((float) dst.width() / frame.getWidth(), (float) dst.height() / frame.getHeight());
                int w = Math.round(frame.getWidth() * scale);
                int h = Math.round(frame.getHeight() * scale);
                dst.set((dst.width() - w) / 2, (dst.height() - h) / 2, (dst.width() + w) / 2, (dst.height() + h) / 2);
            }
            canvas.drawBitmap(frame, null, dst, null);
        } finally {
            holder.unlockCanvasAndPost(canvas);
            // Each decoded bitmap is drawn once, so it is recycled right after posting.
            frame.recycle();
        }
    }

    /**
     * Synchronized on the view, shared with release, so audioTrack is created, written and
     * released by one thread at a time.
     */
    private synchronized void playAudio(AviReader avi, byte[] data) {
        // Audio is dropped, not queued, while muted or paused, or when the header gave no sample
        // rate.
        if (muted || !playbackRequested || avi.audioSampleRate <= 0) return;
        // A-law chunks are decoded with G711Codec and played as 16-bit PCM; other data passes
        // through as it is.
        byte[] pcm = avi.audioFormat == AviReader.WAVE_FORMAT_ALAW ? G711Codec.G711aDecoder(data, 0, data.length) : data;
        if (audioTrack == null) {
            int channelMask = avi.audioChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
            // 8-bit output only for 8-bit non-A-law data; everything else, decoded A-law included,
            // is 16-bit.
            int encoding = avi.audioFormat != AviReader.WAVE_FORMAT_ALAW && avi.audioBits == 8
                    ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
            int bufferSize = AudioTrack.getMinBufferSize(avi.audioSampleRate, channelMask, encoding);
            // getMinBufferSize returns a negative error for unsupported settings; audio is then
            // skipped and creation is tried again on the next chunk.
            if (bufferSize <= 0) return;
            // Sized to four times the minimum buffer and built once, until release sets it back to
            // null.
            audioTrack = new AudioTrack.Builder()
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(avi.audioSampleRate)
                            .setEncoding(encoding).setChannelMask(channelMask).build())
                    .setBufferSizeInBytes(bufferSize * 4)
                    .build();
            audioTrack.play();
        }
        // In streaming mode write blocks while the buffer is full, which also holds back the
        // reader thread.
        audioTrack.write(pcm, 0, pcm.length);
    }

    /**
     * AVI (RIFF) 读取: hdrl 中的 avih 与各流的 strh/strf, 然后逐个返回 movi 中的数据块
     */
    public static class AviReader {
        public static final int WAVE_FORMAT_PCM = 1;
        public static final int WAVE_FORMAT_ALAW = 6;

        /**
         * Filled from the headers as the constructor reads them; fields with no matching header
         * stay 0.
         */
        public long microSecPerFrame;
        public long totalFrames;
        public int width;
        public int height;
        public int audioFormat;
        public int audioChannels;
        public int audioSampleRate;
        public int audioBits;

        private final DataInputStream in;
        /**
         * fourCC of the last strh seen, so a strf is decoded as an audio format only inside an
         * auds stream.
         */
        private String streamType = "";

        public static class Chunk {
            public final String id;
            public final byte[] data;

            Chunk(String id, byte[] data) {
                this.id = id;
                this.data = data;
            }

            /** 00dc / 00db: 视频帧 */
            public boolean isVideo() {
                // Matches on the last two letters only, so the stream number in the first two is
                // ignored.
                return id.endsWith("dc") || id.endsWith("db");
            }

            /** 01wb: 音频 */
            public boolean isAudio() {
                return id.endsWith("wb");
            }
        }

        /** 读到 movi 列表的开头为止 */
        public AviReader(InputStream input) throws IOException {
            in = new DataInputStream(input);
            if (!"RIFF".equals(fourCc())) throw new IOException("not a RIFF file");
            // The RIFF size is read and ignored; parsing relies on the sub-chunk sizes instead.
            readIntLe();
            if (!"AVI ".equals(fourCc())) throw new IOException("not an AVI file");
            // Walks the chunks: hdrl and strl lists are entered by reading on into them, other
            // lists are skipped whole, and plain chunks are parsed as headers.
            while (true) {
                String id = fourCc();
                int size = readIntLe();
                if ("LIST".equals(id)) {
                    String type = fourCc();
                    if ("movi".equals(type)) return;
                    // size includes the 4-byte list type already read, hence size - 4.
                    if (!"hdrl".equals(type) && !"strl".equals(type)) skip(size - 4);
                } else {
                    readHeader(id, readData(size));
                }
            }
        }

        /** 下一个数据块; 到 movi 结束 (idx1) 或流结束时为 null */
        public Chunk next() throws IOException {
            while (true) {
                String id;
                try {
                    id = fourCc();
                } catch (EOFException e) {
                    return null;
                }
                int size = readIntLe();
                if ("LIST".equals(id)) {
                    fourCc(); // rec 列表: 继续读其中的块
                    continue;
                }
                // An idx1 chunk ends the movi data, so the index is never read.
                if ("idx1".equals(id)) return null;
                byte[] data = readData(size);
                // JUNK padding is read and discarded, and the loop moves to the next chunk.
                if (!"JUNK".equals(id)) return new Chunk(id, data);
            }
        }

        private void readHeader(String id, byte[] data) {
            if ("avih".equals(id) && data.length >= 40) {
                // Masked to unsigned so values above Integer.MAX_VALUE stay positive; offsets 0,
                // 16, 32 and 36 are the AVI main header's frame time, total frames, width and
                // height.
                microSecPerFrame = intLe(data, 0) & 0xFFFFFFFFL;
                totalFrames = intLe(data, 16) & 0xFFFFFFFFL;
                width = intLe(data, 32);
                height = intLe(data, 36);
            } else if ("strh".equals(id) && data.length >= 4) {
                streamType = new String(data, 0, 4, java.nio.charset.StandardCharsets.US_ASCII);
            } else if ("strf".equals(id) && "auds".equals(streamType) && data.length >= 16) {
                // WAVEFORMATEX fields: format tag and channels as 16-bit little-endian at 0 and 2,
                // sample rate at 4, bits per sample at 14.
                audioFormat = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
                audioChannels = (data[2] & 0xFF) | (data[3] & 0xFF) << 8;
                audioSampleRate = intLe(data, 4);
                audioBits = (data[14] & 0xFF) | (data[15] & 0xFF) << 8;
            }
        }

        private byte[] readData(int size) throws IOException {
            byte[] data = new byte[size];
            in.readFully(data);
            // 块按 2 字节对齐
            if ((size & 1) != 0) in.readFully(new byte[1]);
            return data;
        }

        private void skip(int size) throws IOException {
            // A negative size, e.g. a list declaring less than 4, skips nothing.
            readData(Math.max(0, size));
        }

        private String fourCc() throws IOException {
            byte[] b = new byte[4];
            in.readFully(b);
            return new String(b, java.nio.charset.StandardCharsets.US_ASCII);
        }

        private int readIntLe() throws IOException {
            // readInt is big-endian, so reversing the bytes gives the little-endian value RIFF
            // uses.
            return Integer.reverseBytes(in.readInt());
        }

        private static int intLe(byte[] b, int off) {
            // Assembles four little-endian bytes, e.g. 40 9C 00 00 gives 40000.
            return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
        }
    }
}
