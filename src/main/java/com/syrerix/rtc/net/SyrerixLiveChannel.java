/*
 * Runs a Netty UDP channel that carries live stream data between this client and a peer reached
 * through `destAddress`. `open` binds an ephemeral local port, and activation of that channel does
 * several things: it stores the context used by every sender, starts a periodic heartbeat, resets
 * the `P2pSession` queues and starts its workers. Each incoming datagram is decoded into a
 * `ProtocolPacket`. Packets with cmd 1, 4 or 7 pass through the session's reorder buffer, which
 * reassembles fragmented frames before queueing them; all others go straight to
 * `pendingStreamQueue`. Read timeout, exceptions and channel closure each stop the session
 * executor and reorder controller.
 */
package com.syrerix.rtc.net;

import android.util.Log;

import com.syrerix.rtc.ISyrerixLiveListener;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelOutboundInvoker;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Acts as the channel initializer passed to its own `Bootstrap`, so each bound datagram channel
 * gets a fresh `ChannelHandler`.
 */
public class SyrerixLiveChannel extends ChannelInitializer<NioDatagramChannel> {
    private static final String TAG = "Syrerix";
    private static final String HANDLER_LIVE_CHANNEL = "HandlerLiveChannel";
    private static final String HANDLER_LIVE_READ_TIMEOUT = "HandlerLiveReadTimeout";
    /**
     * Reader-idle limit in milliseconds for the `IdleStateHandler` installed by `addReadTimeout`.
     */
    private static final long LIVE_READ_TIMEOUT = 12 * 1000;
    /**
     * Delay and period in milliseconds of the heartbeat task scheduled on activation.
     */
    private static final long LIVE_WRITE_TIMEOUT = 2 * 1000;
    private static final boolean FLAG_LIVE = false;
    private int pingCount;

    /**
     * Every handler method casts this to `P2pSession`, so any other implementation fails with a
     * `ClassCastException` once the channel is used.
     */
    private final SdcardCallback callback;

    /**
     * Null until `channelActive` and again after `close`; each sender checks it and silently drops
     * the packet while it is null.
     */
    private ChannelHandlerContext channelHandlerContext;
    /**
     * Recipient for `sendLive`, `sendPing` and `sendRecordData`; it must be set through
     * `setDestAddress` before those are called.
     */
    private InetSocketAddress destAddress;
    /**
     * Id carried in every live, ping and raw packet; `channelInactive` clears it.
     */
    private String forwardId;
    private EventLoopGroup eventLoopGroup;
    private Bootstrap udpClient;

    public class ChannelHandler extends SimpleChannelInboundHandler<DatagramPacket> {
        private ChannelHandler() {
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            SyrerixLog.logger.info("UDP通道激活");
            super.channelActive(ctx);
            channelHandlerContext = ctx;
            // First run after 2000 ms, then 2000 ms after each run ends; the task lives on this
            // event loop group, so `close` shutting the group down also ends it.
            eventLoopGroup.scheduleWithFixedDelay(new LiveHeartbeatTask(this), LIVE_WRITE_TIMEOUT, LIVE_WRITE_TIMEOUT, TimeUnit.MILLISECONDS);
            // Session state and all three queues are reset before the workers are submitted, so
            // they start from sequence 0 with no packets left from an earlier activation.
            P2pSession sdcardSession = (P2pSession) callback;
            sdcardSession.streamStarted = false;
            sdcardSession.lastCommand = "";
            sdcardSession.frameSeq = 0;
            sdcardSession.pendingStreamQueue.clear();
            sdcardSession.commandQueue.clear();
            sdcardSession.videoQueue.clear();
            sdcardSession.executor.submit(sdcardSession.dataHandler);
            sdcardSession.executor.submit(sdcardSession.controlHandler);
            sdcardSession.executor.submit(sdcardSession.packetHandler);
            // The live handler's retry count is zeroed before message 1 is posted to it, with the
            // server channel's remote address as its target.
            sdcardSession.liveHandler.target = sdcardSession.serverChannel.remoteAddress();
            sdcardSession.liveHandler.retryCount = 0;
            sdcardSession.liveHandler.sendEmptyMessage(1);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            SyrerixLog.logger.info("p2p-udp直播数据通道已关闭");
            super.channelInactive(ctx);
            ctx.close();
            removeReadTimeout();
            forwardId = null;
            P2pSession sdcardSession = (P2pSession) callback;
            // `shutdownNow` interrupts the three workers submitted in `channelActive`.
            sdcardSession.executor.shutdownNow();
            sdcardSession.adaptiveController.stop();
            sdcardSession.releaseSdcard();
            SyrerixServerChannel serverChannel = sdcardSession.serverChannel;
            if (serverChannel != null) {
                serverChannel.close();
                sdcardSession.serverChannel = null;
            }
        }

        @Override
        public void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) {
            P2pSession sdcardSession = (P2pSession) callback;
            ByteBuf content =  msg.content();
            // Counts every received byte, including datagrams that later fail to decode.
            sdcardSession.liveGenerator += content.readableBytes();
            ProtocolPacket decode = new ProtocolPacket();
            try {
                decode.length = content.readIntLE();
                decode.cmd = content.readShortLE();
                decode.flag = content.readByte();
                decode.subType = content.readByte();
                byte[] idBytes = new byte[8];
                content.readBytes(idBytes);
                decode.idBytes = idBytes;
                decode.seq = content.readIntLE();
                // Example: a 30-byte datagram leaves 10 bytes after the header. A length of 10
                // decodes, while 11 or any negative value is rejected. Datagrams shorter than the
                // header also throw from the reads above, and all of these cases are dropped.
                if (decode.length < 0 || decode.length > content.readableBytes()) {
                    throw new IndexOutOfBoundsException("payload length " + decode.length
                            + " exceeds readable bytes " + content.readableBytes());
                }
                byte[] payload = new byte[decode.length];
                content.readBytes(payload);
                decode.payload = payload;
            } catch (IndexOutOfBoundsException e) {
                SyrerixLog.logger.error("ByteBuf2Proto error:" + e.getMessage());
                decode = null;
            }
            if (decode == null) {
                Log.e("jsLog", "udp proto decode error");
                return;
            }
            decode.remoteAddress = msg.sender();
            short cmd = decode.cmd;
            if (1 == cmd || 7 == cmd || 4 == cmd) {
                FrameReorderBuffer reorder = sdcardSession.adaptiveController;
                boolean reorderEnabled;
                // All reorder fields are read and changed only under the controller's monitor.
                synchronized (reorder) {
                    // The first packet decides whether fragmented frames are reordered
                    if (0L > reorder.firstPacketTime) {
                        byte firstFlag = decode.flag;
                        // A first flag of -6, -5, -4 or -1 enables reassembly through
                        // `initReorder`; any other flag turns it off. Because `firstPacketTime` is
                        // then set, this decision is made only once.
                        if (-6 != firstFlag && -5 != firstFlag && -4 != firstFlag && -1 != firstFlag) {
                            reorder.reorderEnabled = false;
                        } else {
                            reorder.initReorder();
                        }
                        reorder.firstPacketTime = System.currentTimeMillis();
                    }
                    // Packets with flag 0, and every packet when reordering is off, bypass
                    // reassembly.
                    if (reorder.reorderEnabled && decode.flag != 0) {
                        // A seq already present in either set is dropped silently, whatever this
                        // packet's cmd is.
                        if (!reorder.cmd1Seqs.contains(decode.seq) && !reorder.cmd47Seqs.contains(decode.seq)) {
                            reorder.pendingPackets.add(decode);
                            boolean sorted = true;
                            try {
                                // If sorting fails, the packet stays in the pending list but is
                                // not recorded in a seq set and triggers no assembly attempt.
                                Collections.sort(reorder.pendingPackets);
                            } catch (UnsupportedOperationException e) {
                                Log.w(TAG, "该机型不支持CopyOnWriteArrayList的通用排序");
                                sorted = false;
                            }
                            if (sorted) {
                                short packetCmd = decode.cmd;
                                if (packetCmd == 1) {
                                    // Each set is cleared lazily, on the first packet of its cmd
                                    // after a frame of that cmd was delivered.
                                    if (reorder.clearCmd1Seqs) {
                                        reorder.cmd1Seqs.clear();
                                        reorder.clearCmd1Seqs = false;
                                    }
                                    reorder.cmd1Seqs.add(decode.seq);
                                } else if (packetCmd == 4 || packetCmd == 7) {
                                    if (reorder.clearCmd47Seqs) {
                                        reorder.cmd47Seqs.clear();
                                        reorder.clearCmd47Seqs = false;
                                    }
                                    reorder.cmd47Seqs.add(decode.seq);
                                }
                                reorder.flushDeadline = System.currentTimeMillis() + 100L;
                                byte packetFlag = decode.flag;
                                // Assembly is attempted only after a -4 tail has been seen, or
                                // when this packet is a -1 or -4.
                                if (reorder.tailReceived || packetFlag == -1 || packetFlag == -4) {
                                    if (packetFlag == -4) {
                                        reorder.tailReceived = true;
                                    }
                                    if (reorder.pendingPackets.size() != 0) {
                                        scan:
                                        {
                                            int start = reorder.findFrameStart(0);
                                            // The last pending packet is never used as a frame
                                            // start.
                                            while (start >= 0 && start < reorder.pendingPackets.size() - 1) {
                                                ProtocolPacket first = reorder.pendingPackets.get(start);
                                                // A frame is complete when consecutive sequence numbers of one cmd end with flag -4
                                                int end = -1;
                                                // Example: pending seqs 10, 11 and 12 of one cmd
                                                // with flags -6, -5 and -4, starting at index 0,
                                                // give end = 2. With seqs 10 and 12 only, the gap
                                                // breaks the scan at offset 1 and end stays -1.
                                                for (int offset = 0; offset < reorder.pendingPackets.size() - start; offset++) {
                                                    ProtocolPacket current = reorder.pendingPackets.get(start + offset);
                                                    if (first.seq + offset != current.seq || current.cmd != first.cmd) {
                                                        break;
                                                    }
                                                    if (-4 == current.flag) {
                                                        end = start + offset;
                                                        break;
                                                    }
                                                }
                                                // End must be above zero, so a tail found at index 0
                                                // does not count as a complete frame.
                                                if (end > 0) {
                                                    short frameCmd = first.cmd;
                                                    for (int i = start; i <= end; i++) {
                                                        // The element at `start` is removed on every pass
                                                        // because the list shifts left, which moves the
                                                        // whole frame in order.
                                                        reorder.session.pendingStreamQueue.add(reorder.pendingPackets.remove(start));
                                                    }
                                                    if (frameCmd == 1) {
                                                        reorder.clearCmd1Seqs = true;
                                                    } else if (frameCmd == 4 || frameCmd == 7) {
                                                        reorder.clearCmd47Seqs = true;
                                                    }
                                                    reorder.tailReceived = false;
                                                    reorder.onFrameDelivered();
                                                    // At most one frame is delivered per datagram;
                                                    // leaving the labelled block also skips the
                                                    // single-packet pass below.
                                                    break scan;
                                                }
                                                int next = reorder.findFrameStart(start + 1);
                                                if (next > start) {
                                                    // Remove fragment packets lying before the next frame start
                                                    for (int i = 0; i < next; i++) {
                                                        byte fragmentFlag = reorder.pendingPackets.get(i).flag;
                                                        // This loop scans from index 0, so -6, -5 and -4
                                                        // packets before `start` are discarded as well. `i`
                                                        // and `next` step back so they stay aligned after
                                                        // each removal. For example, with `next` = 2 and two
                                                        // fragments at indexes 0 and 1, both are removed and
                                                        // `next` ends at 0.
                                                        if (-6 == fragmentFlag || -5 == fragmentFlag || -4 == fragmentFlag) {
                                                            reorder.pendingPackets.remove(i);
                                                            i--;
                                                            next--;
                                                        }
                                                    }
                                                    start = reorder.findFrameStart(0);
                                                } else {
                                                    // The loop continues only while `start` is
                                                    // non-negative and below the last index.
                                                    start = next;
                                                }
                                            }
                                            // No multi-packet frame completed, so the first
                                            // pending -1 packet is delivered alone as a whole
                                            // frame.
                                            for (int i = 0; i < reorder.pendingPackets.size(); i++) {
                                                ProtocolPacket single = reorder.pendingPackets.get(i);
                                                if (-1 == single.flag) {
                                                    short singleCmd = single.cmd;
                                                    if (singleCmd == 1) {
                                                        reorder.clearCmd1Seqs = true;
                                                    } else if (singleCmd == 4 || singleCmd == 7) {
                                                        reorder.clearCmd47Seqs = true;
                                                    }
                                                    reorder.session.pendingStreamQueue.add(reorder.pendingPackets.remove(i));
                                                    reorder.onFrameDelivered();
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        reorder.session.pendingStreamQueue.add(decode);
                    }
                    // Copied under the lock so the branch below reads a consistent value.
                    reorderEnabled = reorder.reorderEnabled;
                }
                if (reorderEnabled) {
                    sdcardSession.port = 1;
                } else {
                    sdcardSession.port = 0;
                }
            } else {
                // Commands other than 1, 4 and 7 are queued in arrival order.
                sdcardSession.pendingStreamQueue.add(decode);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            SyrerixLog.logger.info("捕捉到live通道异常:" + cause.getLocalizedMessage());
            ctx.close();
            SdcardCallback sdcardCallback = callback;
            cause.getLocalizedMessage();
            P2pSession sdcardSession = (P2pSession) sdcardCallback;
            sdcardSession.executor.shutdownNow();
            sdcardSession.adaptiveController.stop();
            ISyrerixLiveListener sdcardLiveListener = sdcardSession.liveListener;
            if (sdcardLiveListener != null) {
                // Error code 2 is the same code reported on read timeout.
                sdcardLiveListener.onError(2);
            }
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
            IdleState state = ((IdleStateEvent) evt).state();
            if (IdleState.READER_IDLE == state) {
                SyrerixLog.logger.info("p2p-udp直播通道读超时");
                // No datagram arrived for 12000 ms: the channel is closed and the listener is told
                // with error 2.
                ctx.close();
                P2pSession sdcardSession = (P2pSession) callback;
                sdcardSession.executor.shutdownNow();
                sdcardSession.adaptiveController.stop();
                ISyrerixLiveListener sdcardLiveListener = sdcardSession.liveListener;
                if (sdcardLiveListener != null) {
                    sdcardLiveListener.onError(2);
                }
            } else if (IdleState.WRITER_IDLE == state) {
                // On writer idle, a live keep-alive and a ping are both sent to `destAddress`.
                sendLive();
                sendPing();
            }
        }
    }

    public void sendInstruction(InetSocketAddress address, String json, String payload) {
        // The packet is dropped when the channel has not become active or has been closed.
        if (channelHandlerContext == null) {
            return;
        }
        // Unlike the other senders, this one goes to the caller's address rather than
        // `destAddress`.
        ProtocolPacket protocolPacket = ProtocolPacket.ofDataPacket(json, payload);
        ByteBuf encode = ProtocolPacket.encode(protocolPacket);
        DatagramPacket datagramPacket = new DatagramPacket(encode, address);
        channelHandlerContext.writeAndFlush(datagramPacket);
    }

    public void resetPingCount() {
        this.pingCount = 0;
    }

    public void writeData(DatagramPacket datagramPacket) {
        // The field is read once, so the null check and the write use the same context even if
        // `close` clears it concurrently.
        ChannelHandlerContext ctx = channelHandlerContext;
        if (ctx != null) {
            ctx.writeAndFlush(datagramPacket);
        }
    }

    /**
     * Reports false before activation and after `close`.
     */
    public boolean isActive() {
        ChannelHandlerContext ctx = channelHandlerContext;
        if (ctx != null) {
            return ctx.channel().isActive();
        }
        return false;
    }

    public String getForwardId() {
        return forwardId;
    }

    public void setForwardId(String forwardId) {
        this.forwardId = forwardId;
    }

    public SyrerixLiveChannel(SdcardCallback callback) {
        this.callback = callback;
        // The group is created here and is also used to schedule the heartbeat; `close` shuts it
        // down.
        this.eventLoopGroup = new NioEventLoopGroup();
        Bootstrap bootstrap = new Bootstrap()
                .group(eventLoopGroup)
                .channel(NioDatagramChannel.class)
                .option(ChannelOption.SO_BROADCAST, true)
                .option(ChannelOption.SO_RCVBUF, 8 * 1024 * 1024)
                .option(ChannelOption.SO_SNDBUF, 8 * 1024 * 1024)
                .handler(this);
        udpClient = bootstrap;
    }

    @Override
    public void initChannel(NioDatagramChannel nioDatagramChannel) {
        // The handler is registered under a fixed name so `addReadTimeout` can insert the idle
        // handler in front of it.
        nioDatagramChannel.pipeline().addLast(
                HANDLER_LIVE_CHANNEL,
                new ChannelHandler()
        );
    }

    public void open() {
        // Port 0 lets the OS pick a free local port. The bind is asynchronous, and
        // `LiveChannelListener` receives its outcome.
        udpClient.bind(0)
                .addListener(new LiveChannelListener());
    }

    public void addReadTimeout() {
        ChannelHandlerContext ctx = channelHandlerContext;
        if (ctx == null) {
            return;
        }

        ChannelPipeline pipeline = ctx.pipeline();
        // The name check keeps repeated calls from adding a second handler under the same name,
        // which Netty would reject.
        if (!pipeline.toMap().containsKey(HANDLER_LIVE_READ_TIMEOUT)) {
            // Placed before the main handler so its idle events reach `userEventTriggered`; writer
            // and all-idle timeouts are disabled by the zeros.
            pipeline.addBefore(HANDLER_LIVE_CHANNEL, HANDLER_LIVE_READ_TIMEOUT,
                    new IdleStateHandler(LIVE_READ_TIMEOUT, 0, 0, TimeUnit.MILLISECONDS));
        }
    }

    public void removeReadTimeout() {
        ChannelHandlerContext ctx = channelHandlerContext;
        if (ctx == null) {
            return;
        }
        ChannelPipeline pipeline = ctx.pipeline();
        // Removing a name that is absent would throw in Netty, so the name is checked first.
        if (pipeline.toMap().containsKey(HANDLER_LIVE_READ_TIMEOUT)) {
            pipeline.remove(HANDLER_LIVE_READ_TIMEOUT);
        }
    }

    public void close() {
        // Both resources are nulled after release, so a second call does nothing.
        ChannelOutboundInvoker ctx = channelHandlerContext;
        if (ctx != null) {
            ctx.close();
            channelHandlerContext = null;
        }
        if (eventLoopGroup != null) {
            eventLoopGroup.shutdownGracefully();
            eventLoopGroup = null;
        }
    }

    void sendLive() {
        if (channelHandlerContext == null) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        // The body is a JSON object with code 0x36 (54) and the current time in milliseconds as a
        // string.
        params.put("code", 0x36);
        params.put("timerStamp", Long.toString(System.currentTimeMillis()));
        JSONObject obj = new JSONObject(params);
        ProtocolPacket protocolPacket = ProtocolPacket.ofDataPacket(obj.toString(), forwardId);
        ByteBuf encode = ProtocolPacket.encode(protocolPacket);
        channelHandlerContext.writeAndFlush(new DatagramPacket(encode, destAddress));
    }

    void sendPing() {
        if (channelHandlerContext == null) {
            return;
        }
        // The ping carries only `forwardId`; `ProtocolPacket.ofPing` defines its layout.
        ProtocolPacket protocolPacket = ProtocolPacket.ofPing(forwardId);
        ByteBuf encode = ProtocolPacket.encode(protocolPacket);
        channelHandlerContext.writeAndFlush(new DatagramPacket(encode, destAddress));
    }

    public void sendRecordData(byte[] data, int packs, short outOfOrder) {
        if (channelHandlerContext == null) {
            return;
        }
        // `packs` and `outOfOrder` are passed through unchanged to `ProtocolPacket.ofRaw`.
        ProtocolPacket protocolPacket = ProtocolPacket.ofRaw(data, forwardId, packs, outOfOrder);
        ByteBuf encode = ProtocolPacket.encode(protocolPacket);
        channelHandlerContext.writeAndFlush(new DatagramPacket(encode, destAddress));
    }

    /**
     * Returns null after `close`.
     */
    public EventLoopGroup getEventLoopGroup() {
        return this.eventLoopGroup;
    }

    public InetSocketAddress getDestAddress() {
        return destAddress;
    }

    public void setDestAddress(InetSocketAddress destAddress) {
        this.destAddress = destAddress;
    }
}
