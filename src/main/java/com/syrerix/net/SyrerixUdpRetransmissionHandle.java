/*
 * Buffers incoming UDP protocol packets, reorders them by id, and passes only complete runs to the
 * shared cache list. It also periodically sends the peer the list of ids it has received. The
 * first packet's flag decides the mode: in pass-through mode every packet goes straight to the
 * cache. In retransmission mode, addPak stores packets in pakList and work moves a run from a -6
 * head to a -4 tail, or a single -1 packet, into the cache. A timer loop on the event loop sends
 * the id list through sendPakId, and all shared state is guarded by the instance monitor.
 */
package com.syrerix.net;

import android.util.Log;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.concurrent.ScheduledFuture;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

public class SyrerixUdpRetransmissionHandle {

    private final static String TAG = "Syrerix";
    private final static long timeoutOldVersion = 0;
    /**
     * Delay between timer checks once the quiet period after the last received packet has passed.
     */
    private final static long timeoutStepTask = 10;
    /**
     * The timer sends an id list only when more than this many milliseconds have passed since the
     * previous one.
     */
    private final static long timeoutStepSendPak = 200;
    /**
     * Each accepted packet pushes the next timer check this far into the future.
     */
    private final static long timeoutStepRecvPak = 100;

    /**
     * Ids of cmd 1 packets seen for the group now being assembled; used to drop duplicates and
     * reported in each id list.
     */
    private final CopyOnWriteArraySet<Integer> VPakId = new CopyOnWriteArraySet<>();
    /**
     * Same as VPakId but for cmd 4 and cmd 7 packets.
     */
    private final CopyOnWriteArraySet<Integer> APakId = new CopyOnWriteArraySet<>();
    private final List<SyrerixProtocol> pakList = new ArrayList<>();
    private long timeoutMillis;
    private boolean isRetransmission;   // 确定是否使用该机制
    private long lastSendTime;
    private int firstId;
    private int endId;
    private int pakIdSize;  // 上一次发送的id数组长度
    private boolean isStartWork; // pakList进行处理的状态
    private boolean isVPakDone;
    private boolean isAPakDone;
    /**
     * -1 means the mode has not been chosen yet; otherwise it holds the time of the first packet.
     */
    private long isSetup;

    private final Runnable timeoutHandleRunnable;
    private final SyrerixLiveChannel channelRef;
    private final List<SyrerixProtocol> udpCacheRef;
    private ScheduledFuture<?> timeoutFuture;

    private final EventLoopGroup eventLoopGroup;

    public SyrerixUdpRetransmissionHandle(EventLoopGroup _eventLoopGroup ,SyrerixLiveChannel _channelRef, List<SyrerixProtocol> _udpCache){
        this.eventLoopGroup = _eventLoopGroup;
        this.channelRef = _channelRef;
        this.udpCacheRef = _udpCache;
        isRetransmission = true;
        isSetup = -1;
        timeoutHandleRunnable = new TimeoutHandleRunnable();
    }

    public synchronized void setupTimeoutHandle(){
        // Zero delay runs the first check at once; after that the runnable keeps rescheduling
        // itself.
        timeoutFuture = eventLoopGroup.schedule(timeoutHandleRunnable, 0, TimeUnit.MILLISECONDS);
    }

    private synchronized void setupRetransmission(){
        VPakId.clear();
        APakId.clear();
        pakList.clear();
        lastSendTime = 0;
        firstId = 0;
        endId = 0;
        pakIdSize = 0;
        isStartWork = false;
        isVPakDone = false;
        isAPakDone = false;
        isRetransmission = true;
    }

    private class TimeoutHandleRunnable implements Runnable {
        @Override
        public void run() {
          synchronized (SyrerixUdpRetransmissionHandle.this) {
            // In pass-through mode the loop ends here and cancels any pending run.
            if (!isRetransmission) {
                if(timeoutFuture != null) {
                    timeoutFuture.cancel(true);
                    timeoutFuture = null;
                }
                return;
            }

            long currentTimeMillis = System.currentTimeMillis();

            // 未到超时时间，延后再检查
            if (currentTimeMillis < timeoutMillis) {
                // The extra millisecond makes the next run land at or after timeoutMillis, not
                // just before it.
                timeoutFuture = eventLoopGroup.schedule(this, timeoutMillis - currentTimeMillis + 1, TimeUnit.MILLISECONDS);
                return;
            }

            // 检查通道
            if(!channelRef.isActive()){
                // Returns without rescheduling, so the loop stops until setupTimeoutHandle is
                // called again.
                return;
            }

            // 发送一个id
            if(currentTimeMillis - lastSendTime > timeoutStepSendPak) {
                sendPakId();
            }

            // The next check is at least 10 ms away, but never earlier than a deadline already
            // pushed forward by addPak.
            long _newTimeoutMillis = System.currentTimeMillis() + timeoutStepTask;
            if( _newTimeoutMillis < timeoutMillis){
                _newTimeoutMillis = timeoutMillis;
            }
            timeoutMillis = _newTimeoutMillis;
            timeoutFuture = eventLoopGroup.schedule(timeoutHandleRunnable, timeoutMillis - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
          }
        }
    }

    public synchronized boolean addPak(SyrerixProtocol protocol){
        // Only the first packet after construction or shutdown picks the mode, and only the four
        // marker flags turn retransmission on.
        if(isSetup < 0){
            if(-6 == protocol.getMsgFlag() ||
                    -5 == protocol.getMsgFlag() ||
                    -4 == protocol.getMsgFlag() ||
                    -1 == protocol.getMsgFlag()){
                setupRetransmission();
            }else{
                isRetransmission = false;
            }
            isSetup = System.currentTimeMillis();
        }


        if(!isRetransmission){
            udpCacheRef.add(protocol);
            return isRetransmission;
        }

        // Flag 0 packets skip reordering and go to the cache in arrival order.
        if(protocol.getMsgFlag() == 0){
            udpCacheRef.add(protocol);
            return isRetransmission;
        }

        // A repeat of an id already held for the current group is dropped.
        if(VPakId.contains(protocol.getPkgId()) || APakId.contains(protocol.getPkgId())){
            return isRetransmission;
        }

        pakList.add(protocol);
        try {
            // Keeps pakList in ascending order, which work relies on when it checks for
            // consecutive ids.
            Collections.sort(pakList);
        }catch (UnsupportedOperationException e){
            Log.w(TAG, "该机型不支持CopyOnWriteArrayList的通用排序");
            // The packet stays in pakList but its id is not recorded and work is not run.
            return isRetransmission;
        }

        switch (protocol.getCmd()){
            case 1:
                // After a group finishes, the next packet of that kind starts a fresh id set.
                if(isVPakDone) {
                    VPakId.clear();
                    isVPakDone = false;
                }
                VPakId.add(protocol.getPkgId());
                break;
            case 4:
            case 7:
                if(isAPakDone) {
                    APakId.clear();
                    isAPakDone = false;
                }
                APakId.add(protocol.getPkgId());
                break;
        }


        // Each packet delays the timer by 100 ms, so id lists go out mostly while packets are not
        // arriving.
        timeoutMillis = System.currentTimeMillis() + timeoutStepRecvPak;
        // A -4 tail starts assembly, and later packets keep calling work until one run completes;
        // a -1 packet triggers a single pass.
        if(isStartWork || protocol.getMsgFlag() == -1 || protocol.getMsgFlag() == -4) {
            if(protocol.getMsgFlag() == -4){
                isStartWork = true;
            }
            work();
        }
        return isRetransmission;
    }

    /* 释放 */
    public synchronized void shutdown(){
        isRetransmission = true;
        VPakId.clear();
        APakId.clear();
        pakList.clear();
        lastSendTime = 0;
        firstId = 0;
        endId = 0;
        pakIdSize = 0;
        isStartWork = false;
        isVPakDone = false;
        isAPakDone = false;
        isSetup = -1;
    }

    // 发送已收到的包id列表
    private void sendPakId() {
        long currentTimeMillis = System.currentTimeMillis();
        if(channelRef == null){
            return;
        }
        InetSocketAddress remoteAddress = channelRef.getDestAddress();
        String flag = channelRef.getForwardId();
        if(!channelRef.isActive() || remoteAddress == null){
            return ;
        }
        List<Integer> pakId = new ArrayList<>();
        for(Integer t: VPakId){
            pakId.add(t);
        }
        for(Integer t: APakId){
            pakId.add(t);
        }
        // Sorted so that the first and last entries are the lowest and highest ids.
        Collections.sort(pakId);

        // 频率及头和尾id 比较
        if(pakId.size() == pakIdSize && (currentTimeMillis - lastSendTime < timeoutStepSendPak) && (
                (pakId.size() == 0) ||
        (pakId.size() > 0 && (firstId == pakId.get(0)) && (endId == pakId.get(pakId.size() - 1))
                ))){
            // Skips a send if the size and both end ids match the last send and less than 200 ms
            // have passed; from the timer this never applies because the timer already waited over
            // 200 ms.
            return;
        }

        // An empty list keeps the previous first, end and size values.
        if(pakId.size() > 0) {
            firstId = pakId.get(0);
            endId = pakId.get(pakId.size() - 1);
            pakIdSize = pakId.size();
        }

        SyrerixProtocol protocol = SyrerixProtocol.NewRetransmissionProtoObj(
                flag, pakId);
        lastSendTime = currentTimeMillis;
        DatagramPacket packet = new DatagramPacket(SyrerixProtocol.Proto2ByteBuf(protocol),
                remoteAddress);

        channelRef.writeData(packet);
    }


    // 检查头位置，将头到尾连续的数据放入缓存
    private void work(){
        if(pakList.size() == 0){
            return;
        }
        // A head at the last index cannot have a tail after it, so the loop also ends there.
        int flag_head = findFlagHead(0);
        int flag_tail = -1;

        // 存在头
        while(flag_head >= 0 && flag_head < pakList.size() - 1) {
            // 查找头尾id
            flag_tail = -1;
            // Example: ids 10(-6), 11(-5), 12(-4), all cmd 1, reach i=2 with flag -4, so the tail
            // is 2.
            for (int i = 0; i < pakList.size() - flag_head; i++) {
                // 检查头尾是否连续
                if ((pakList.get(flag_head).getPkgId() + i) != pakList.get(flag_head + i).getPkgId() ||
                        (pakList.get(flag_head + i).getCmd() != pakList.get(flag_head).getCmd())) {
                    // A gap in ids or a change of cmd means this head has no reachable tail.
                    break;
                }
                if (-4 == pakList.get(flag_head + i).getMsgFlag()) {
                    flag_tail = flag_head + i;
                    break;
                }
            }

            // The tail is never 0 here, because index 0 with -4 cannot also be the -6 head.
            if (flag_tail > 0) {
                short cmd = pakList.get(flag_head).getCmd();
                for(int i = flag_head; i <= flag_tail; i++){
                    // Removes at flag_head each time because the list shifts left after every
                    // removal.
                    udpCacheRef.add(pakList.remove(flag_head));
                }

                switch (cmd){
                    case 1:
                        isVPakDone = true;
                        break;
                    case 4:
                    case 7:
                        isAPakDone = true;
                        break;
                }
                // Assembly stops after one run until another -4 or -1 packet arrives.
                isStartWork = false;
                sendPakId();
                return;
            } else // 融合不会成功
            {
                // 跳到第二个头重新处理
                int flag_head_new = findFlagHead(flag_head + 1);

                // Example: 10(-6), 11(-5), 20(-6), 21(-4): the scan breaks at 12≠20, so new head
                // is 2, 10 and 11 are removed, and the restart finds 20 to 21.
                if(flag_head_new > flag_head) {
                    // 移除新头之前的头、中间及尾标志包
                    for (int i = 0; i < flag_head_new; i++) {
                        SyrerixProtocol protocol = pakList.get(i);
                        if (-6 == protocol.getMsgFlag() ||
                                -5 == protocol.getMsgFlag() ||
                                -4 == protocol.getMsgFlag()) {
                            // Only -6, -5 and -4 packets before the new head are dropped; other
                            // flags stay.
                            pakList.remove(i);

                            flag_head_new--;
                            i--;
                        }
                    }

                    // Indexes changed during removal, so the search restarts from the front.
                    flag_head = findFlagHead(0);
                }else{
                    // No later head exists, so -1 ends the loop.
                    flag_head = flag_head_new;
                }

            }
        }

        // 无头情况下的尾处理
        for(int i = 0; i < pakList.size(); i++){
            // A -1 packet is handled alone; only the first one in the list is moved per call.
            if(-1 == pakList.get(i).getMsgFlag()){
                short cmd = pakList.get(i).getCmd();
                switch (cmd){
                    case 1:
                        isVPakDone = true;
                        break;
                    case 4:
                    case 7:
                        isAPakDone = true;
                        break;
                }
                udpCacheRef.add(pakList.remove(i));
                sendPakId();
                return;
            }
        }
    }

    // 从begin开始查找标志为-6的头位置
    private int findFlagHead(int begin){
        if(begin >= pakList.size())
            return -1;
        int flag_head = -1;
        for(int i = begin; i < pakList.size(); i++){
            if(-6 == pakList.get(i).getMsgFlag()){
                flag_head = i;break;
            }
        }
        return flag_head;
    }
}
