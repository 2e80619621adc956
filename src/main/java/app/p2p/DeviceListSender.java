/*
 * Keeps a client's device IDs and sends them, sorted, as one UDP packet to the video channel's
 * relay address. A send is skipped when nothing changed within a short interval. scheduleSend
 * starts sendTask once on the channel's event loop group. stop cancels that task and resets all
 * state, so scheduleSend can start it again. clearState resets the lists and counters but leaves
 * the task and pendingIndex alone. The ID sets are copy-on-write, so they can be iterated while
 * other threads change them.
 */
package app.p2p;

import io.netty.channel.ChannelOutboundInvoker;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.concurrent.ScheduledFuture;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

public final class DeviceListSender {

    /**
     * Task scheduled by scheduleSend; it is built with a reference back to this sender.
     */
    public final ConnectionWatchdog sendTask;

    /**
     * Client supplying the video channel, its event loop group and the stream type that sets the
     * send interval.
     */
    public final P2pLiveClient context;

    /**
     * 记录当前设备ID表
     */
    public final CopyOnWriteArraySet<Integer> deviceIds = new CopyOnWriteArraySet<>();

    /**
     * 记录需要处理的设备id
     */
    public final CopyOnWriteArraySet<Integer> pendingIds = new CopyOnWriteArraySet<>();

    /**
     * 记录当前包下的所有设备列表
     */
    public final ArrayList<Packet> entries = new ArrayList<>();

    /**
     * 上一次发送的事件戳
     */
    public long lastSendTime;

    /**
     * 最低ID
     */
    public int firstId;

    /**
     * 最大ID
     */
    public int lastId;

    /**
     * 设备数量
     */
    public int deviceCount;

    /**
     * 当前调度的轮询任务
     */
    public ScheduledFuture scheduledTask;

    public long timeoutMillis;

    public float scale;

    public boolean ready;

    public boolean needsRefresh;

    public boolean listening;

    public boolean active;

    /**
     * Starts at -1 and is set back to -1 by stop; clearState leaves it unchanged.
     */
    public long pendingIndex;

    public DeviceListSender(final P2pLiveClient ctx) {
        this.context = ctx;
        this.needsRefresh = true;
        this.pendingIndex = -1;
        sendTask = new ConnectionWatchdog(this);
    }

    /**
     * 发送当前设备ID列表,列表未变化且间隔未到时跳过
     */
    public final void sendDeviceList() {
        final long ts = System.currentTimeMillis();

        final UdpChannelManager channel = context.videoChannel;
        if(channel == null) {
            return;
        }

        final InetSocketAddress relayAddr = channel.relayAddress;
        final String fid = channel.forwardId;
        // An inactive channel, or a relay address not yet known, stops the send.
        if(!channel.isActive()) {
            if(relayAddr != null) {
                return;
            }
        }
        if(relayAddr == null) {
            return;
        }

        // IDs present in both sets are added twice, so the list size can exceed the number of
        // distinct IDs.
        final ArrayList<Integer> list = new ArrayList<>();
        for (final Integer id1 : deviceIds) {
            list.add(id1);
        }

        for(final Integer id2 : pendingIds) {
            list.add(id2);
        }

        Collections.sort(list);

        // Minimum gap between identical sends is 200 ms, or 200 times scale for stream type 3; for
        // example, scale 1.5 gives 300 ms, and the cast drops any fraction.
        long msec = 200;
        if(3 == context.streamType) {
            msec = (long) (this.scale * 200);
        }

        // A send is skipped only when the count, lowest ID and highest ID all match the last send
        // and the gap is still short. A change inside the range that keeps the same ends and count
        // goes out only once the interval passes.
        if(list.size() == deviceCount) {
            if(ts - lastSendTime < msec) {
                if(list.size() == 0) {
                    return;
                }else if(list.size() > 0 && firstId == list.get(0) && lastId == list.get(list.size()-1)) {
                    return;
                }
            }
        }

        // An empty list leaves the recorded bounds and count as they were.
        if(list.size() > 0) {
            firstId = list.get(0);
            lastId = list.get(list.size()-1);
            deviceCount = list.size();
        }

        final Packet packet = Packet.ofIntList(fid, list);
        // lastSendTime is set before the write, so it advances even when the channel has no
        // context and nothing is written.
        this.lastSendTime = ts;

        final DatagramPacket outPkt = new DatagramPacket(Packet.toBuffer(packet), relayAddr);
        final ChannelOutboundInvoker ctx = context.videoChannel.context;
        if (ctx != null) {
            ctx.writeAndFlush(outPkt);
        }
    }

    /**
     * 清空设备列表并重置发送状态
     */
    public final synchronized void clearState() {
        deviceIds.clear();
        pendingIds.clear();
        entries.clear();

        lastSendTime = 0;
        firstId = 0;
        lastId = 0;
        deviceCount = 0;

        ready = false;
        listening = false;
        active = false;
        needsRefresh = true;
    }

    /**
     * 尚未调度时立即调度发送任务
     */
    public final synchronized void scheduleSend() {
        // Only the first call schedules, with zero delay; later calls do nothing until stop clears
        // scheduledTask.
        if(this.scheduledTask == null) {
            scheduledTask = context.videoChannel.eventLoopGroup.schedule(sendTask, 0, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * 重置全部状态并取消发送任务
     */
    public final void stop() {
        needsRefresh = true;
        deviceIds.clear();
        pendingIds.clear();
        entries.clear();

        lastSendTime = 0;
        firstId = 0;
        lastId = 0;
        deviceCount = 0;

        ready = false;
        listening = false;
        active = false;
        pendingIndex = -1;

        // cancel(true) may interrupt a running send task; nulling the field lets scheduleSend
        // schedule again.
        if(scheduledTask != null) {
            scheduledTask.cancel(true);
            scheduledTask = null;
        }
    }

    /**
     * 从指定位置起查找标记为 -6 的条目下标,未找到时返回 -1
     */
    public final int findIndexFrom(final int fromIndex) {
        // fromIndex must not be negative, because ArrayList.get throws for a negative index inside
        // the loop.
        final int len = this.entries.size();
        if(fromIndex >= len) {
            return -1;
        }

        int result = -1;
        for(int i = fromIndex; i < this.entries.size(); i++) {
            if(-6 == this.entries.get(i).msgFlag) {
                result = i;
                break;
            }
        }

        return result;
    }
}
