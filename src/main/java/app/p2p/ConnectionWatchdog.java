/*
 * Paces calls to DeviceListSender.sendDeviceList on the video channel's event loop by reading and
 * rewriting the sender's deadline, last-send time and scheduled-task fields. Each run does one of
 * four things: it cancels the pending task, waits out the deadline, sends once the pacing interval
 * has passed, or moves the deadline forward and schedules sendTask again.
 */
package app.p2p;

import java.util.concurrent.TimeUnit;

//状态监听者 将task调度给定时器
public final class ConnectionWatchdog implements Runnable {
    public final DeviceListSender connection;

    public ConnectionWatchdog(DeviceListSender connection) {
        super();
        this.connection = connection;
    }

    @Override
    public final void run() {
        // If no refresh is wanted, any pending task is cancelled and dropped, which ends the loop.
        if (!connection.needsRefresh) {
            if (null != connection.scheduledTask) {
                connection.scheduledTask.cancel(true);
                connection.scheduledTask = null;
            }
            return;
        }

        long millis = System.currentTimeMillis();
        // The extra 1 ms makes the rerun land strictly after the deadline.
        if (millis < connection.timeoutMillis) {
            //未到发送时间，延迟调度
            connection.scheduledTask = connection.context.videoChannel.eventLoopGroup.schedule(connection.sendTask,
                    connection.timeoutMillis - millis + 1L, TimeUnit.MILLISECONDS);
        } else {
            if (!connection.context.videoChannel.isActive()) {
                connection.scheduledTask = null;
                return;
            }

            //发送间隔
            long interval = 200L;
            if (3 == connection.context.streamType) {
                // Stream type 3 scales the interval. For example, a scale of 1.5 gives 300 ms.
                interval = (long) (connection.scale * 200f);
            }

            if (millis - connection.lastSendTime > interval) {
                //经过一段时间后，就不判断条件立即发送
                connection.sendDeviceList();
            }

            //刷新下一次发送时间（必须确保大于发送时间并且确保刷新发送时间比动作早）
            millis = System.currentTimeMillis() + 10L;
            // The next deadline is the later of now+10 ms and the current deadline, so it never
            // moves backwards.
            if (millis < connection.timeoutMillis) {
                millis = connection.timeoutMillis;
            }

            connection.timeoutMillis = millis;
            connection.scheduledTask = connection.context.videoChannel.eventLoopGroup.schedule(connection.sendTask,
                    connection.timeoutMillis - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }
    }
}
