/*
 * Collects received and lost packet ids for the live channel and reports them to the device as one
 * sorted ACK list packet, with AckTask repeating sendAckList on the channel's event loop. The last
 * list sent is summarised by firstPkgId, lastPkgId and ackCount, so an unchanged list is resent
 * only after the resend interval. start schedules the first AckTask run, and stop clears the
 * tracking state and cancels the pending run. reset clears the same state but leaves the schedule
 * and lastAckTime alone.
 */
package com.syrerix.rtc.net;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.concurrent.ScheduledFuture;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public final class LiveAckTracker {

    public final P2pSession session;
    public final AckTask pingTask;

    // 类成员变量 - ACK包列表和控制变量
    public boolean running;
    /**
     * Both id sets are CopyOnWriteArraySet, so sendAckList iterates a snapshot and never fails on
     * a concurrent add.
     */
    public final CopyOnWriteArraySet<Integer> receivedIds = new CopyOnWriteArraySet<>();
    public final CopyOnWriteArraySet<Integer> lostIds = new CopyOnWriteArraySet<>();
    public final ArrayList<ProtocolPacket> pendingFlags = new ArrayList<>();

    public long lastAckTime;
    public long lastSendTime; // 上次发送 ACK 的时间

    /**
     * firstPkgId, lastPkgId and ackCount describe the last non-empty list sent; sendAckList
     * compares the new list against them to skip repeats.
     */
    public int firstPkgId;
    public int lastPkgId;
    public int ackCount;
    public boolean flushPending;
    public boolean sendEnabled;
    public boolean listChanged;
    public long nextScheduleTime;
    public float latencyFactor;
    /**
     * Pending AckTask run. AckTask replaces it on each run and sets it to null when the loop ends,
     * which lets start schedule again.
     */
    public ScheduledFuture scheduled;

    public LiveAckTracker(P2pSession session) {
        this.session = session;
        this.running = true;
        this.lastAckTime = -1;
        this.pingTask = new AckTask(this);
    }

    // 返回延迟任务，失败返回 null
    public ScheduledFuture scheduleAck(long delay) {
        SyrerixLiveChannel ch = session.liveChannel;
        if (ch == null) {
            return null;
        }
        EventLoopGroup group = ch.getEventLoopGroup();
        if (group == null || group.isShuttingDown() || group.isShutdown() || group.isTerminated()) {
            return null;
        }
        try {
            return group.schedule(pingTask, delay, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            return null;
        }
    }

    // 重置 ACK 追踪器
    public synchronized void reset() {
        receivedIds.clear();
        lostIds.clear();
        pendingFlags.clear();
        lastSendTime = 0;
        firstPkgId = 0;
        lastPkgId = 0;
        ackCount = 0;
        flushPending = false;
        sendEnabled = false;
        listChanged = false;
        running = true;
    }

    // 启动 ACK 追踪
    public synchronized void start() {
        // Schedules only when no run is pending, so calling start twice never starts two loops.
        if (scheduled == null) {
            scheduled = scheduleAck(0);
        }
    }

    // 停止 ACK 追踪
    public synchronized void stop() {
        running = true;
        receivedIds.clear();
        lostIds.clear();
        pendingFlags.clear();
        lastSendTime = 0;
        firstPkgId = 0;
        lastPkgId = 0;
        ackCount = 0;
        flushPending = false;
        sendEnabled = false;
        listChanged = false;
        lastAckTime = -1;
        // Cancelling the pending run ends the loop, because AckTask only continues by rescheduling
        // itself.
        if (scheduled != null) {
            scheduled.cancel(true);
            scheduled = null;
        }
    }

    /**
     * 发送批量确认 ACK 列表包（CMD=605）
     * <p>
     * 条件检查防止重复发送相同的 ACK 集合。
     */
    public void sendAckList() {
        long now = System.currentTimeMillis();
        SyrerixLiveChannel ch = session.liveChannel;
        if (ch == null) {
            return;
        }
        InetSocketAddress remoteAddr = ch.getDestAddress();
        String forwardId = ch.getForwardId();
        if (ch.isActive() && remoteAddr != null) {
            ArrayList<Integer> ackIds = new ArrayList<>();
            for (Integer id : receivedIds) {
                ackIds.add(id);
            }
            for (Integer id : lostIds) {
                ackIds.add(id);
            }
            Collections.sort(ackIds);

            long resendInterval = 200;
            if (3 == session.retryCount) {
                resendInterval = (long) (latencyFactor * resendInterval);
            }

            // 列表未变化且未到重发间隔时不发送
            if (ackIds.size() == ackCount && now - lastSendTime < resendInterval
                    && (ackIds.size() == 0 || ackIds.size() > 0
                    && firstPkgId == ackIds.get(0) && lastPkgId == ackIds.get(ackIds.size() - 1))) {
                return;
            }

            // An empty list is still sent but leaves the stored summary unchanged.
            if (ackIds.size() > 0) {
                firstPkgId = ackIds.get(0);
                lastPkgId = ackIds.get(ackIds.size() - 1);
                ackCount = ackIds.size();
            }

            ProtocolPacket ackPkg = ProtocolPacket.ofAckList(forwardId, ackIds);
            lastSendTime = now;
            ch.writeData(new DatagramPacket(ProtocolPacket.encode(ackPkg), remoteAddr));
        }
    }

    // 从指定位置开始查找 msgFlag 为 -6 的包，返回索引或 -1
    public int findFlagIndex(int start) {
        // Returns the first index at or after start whose packet has msgFlag -6, or -1 when there
        // is none.
        if (start >= pendingFlags.size()) {
            return -1;
        }
        int idx = -1;
        for (int i = start; i < pendingFlags.size(); i++) {
            if (-6 == pendingFlags.get(i).msgFlag) {
                idx = i;
                break;
            }
        }
        return idx;
    }
}
