/*
 * Copies one lane file into the write end of a pipe on its own daemon thread, reading only as far
 * as the Host reports bytes written, so it can follow a file that is still being filled. The loop
 * polls every 20 ms while no new bytes exist, and ends once the host reports completion with
 * everything fed, on abort, on stop, or at end of file.
 */
package com.syrerix.common.sdk;

import android.os.ParcelFileDescriptor;

import com.syrerix.common.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 双路回放的一路: 把边下载边写的通道文件, 按已落盘的字节数读出并写入播放器的管道
 */
public final class PlaybackPipeFeeder implements Runnable {
    private static final String TAG = "PlaybackPipeFeeder";

    public interface Host {
        /** 通道文件中已可读的字节数 */
        long availableBytes();

        boolean isAborted();

        /** 通道已接收完毕 */
        boolean isComplete();
    }

    private final int lane;
    private final File laneFile;
    private final ParcelFileDescriptor writeEnd;
    private final Host host;
    /**
     * Volatile so a stop from another thread is seen by the loop; the interrupt in stop also wakes
     * the sleep.
     */
    private volatile boolean stopped;
    private Thread thread;

    public PlaybackPipeFeeder(int lane, File laneFile, ParcelFileDescriptor writeEnd, Host host) {
        this.lane = lane;
        this.laneFile = laneFile;
        this.writeEnd = writeEnd;
        this.host = host;
    }

    public void start() {
        thread = new Thread(this, "PlaybackPipeFeeder-" + lane);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        stopped = true;
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public void run() {
        byte[] buf = new byte[64 * 1024];
        long fed = 0;
        // Both streams close on exit, and closing the write end lets the pipe's reader see end of
        // stream.
        try (FileInputStream in = new FileInputStream(laneFile);
             OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(writeEnd)) {
            while (!stopped && !host.isAborted()) {
                // isComplete 先读: 完成后 availableBytes 不再增长, 读完即结束
                boolean complete = host.isComplete();
                long available = host.availableBytes() - fed;
                if (available <= 0) {
                    if (complete) break;
                    Thread.sleep(20);
                    continue;
                }
                // Caps each read at the bytes still unfed, e.g. 100 KB available reads 64 KB, then
                // 36 KB.
                int n = in.read(buf, 0, (int) Math.min(buf.length, available));
                if (n < 0) break;
                out.write(buf, 0, n);
                fed += n;
            }
        } catch (IOException e) {
            LogUtil.w(TAG, "通道" + lane + " 管道写入结束: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
