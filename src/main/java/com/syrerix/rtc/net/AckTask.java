/*
 * Self-rescheduling task that drives a LiveAckTracker's ACK loop on the live channel's event loop,
 * reading and writing the tracker's fields directly. Each run does one of three things: it ends
 * the loop because the tracker stopped or the channel is inactive, it waits until
 * nextScheduleTime, or it sends the ACK list once the resend interval has passed and schedules
 * itself again.
 */
package com.syrerix.rtc.net;

import io.netty.util.concurrent.Future;

// 循环定时向设备发送 ACK 列表
public final class AckTask implements Runnable {
    public final LiveAckTracker owner;

    public AckTask(LiveAckTracker owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (!owner.running) {
            Future future = owner.scheduled;
            if (future != null) {
                future.cancel(true);
                owner.scheduled = null;
            }
            return;
        }

        long currentTime = System.currentTimeMillis();
        long time = owner.nextScheduleTime;
        // Early wake-up: waits out the gap plus 1 ms, e.g. nextScheduleTime 1000 at time 990 gives
        // an 11 ms delay.
        if (currentTime < time) {
            owner.scheduled = owner.scheduleAck(time - currentTime + 1);
        } else {
            SyrerixLiveChannel channel = owner.session.liveChannel;
            if (channel == null || !channel.isActive()) {
                owner.scheduled = null;
                return;
            }
            long resendInterval = 200;
            if (3 == owner.session.retryCount) {
                resendInterval = (long) (owner.latencyFactor * resendInterval);
            }
            if (currentTime - owner.lastSendTime > resendInterval) {
                owner.sendAckList();
            }
            // The next run is 10 ms out, or later if nextScheduleTime is already further ahead.
            long nextSchedule = System.currentTimeMillis() + 10;
            if (nextSchedule < owner.nextScheduleTime) {
                nextSchedule = owner.nextScheduleTime;
            }
            owner.nextScheduleTime = nextSchedule;
            owner.scheduled = owner.scheduleAck(nextSchedule - System.currentTimeMillis());
        }
    }
}
