/*
 * Netty inbound handler for the live UDP channel that ties the channel's lifecycle to the owning
 * P2pLiveClient. On activation it stores the context in the UdpChannelManager, schedules
 * keep-alives, resets client state, starts the three worker tasks and starts ProbeHandler loop 1.
 * Deactivation, exceptions and read timeouts tear that work down again. Each received datagram is
 * decoded into a Packet. Commands 1, 4 and 7 go through the reordering state on
 * client.qualityScaler under its lock; every other command goes straight to
 * client.pendingCommands, which PacketDispatchTask drains.
 */
package app.p2p;

import app.rtc.task.SdkLog;

import android.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class LiveChannelHandler extends SimpleChannelInboundHandler<DatagramPacket> {
    public final UdpChannelManager session;

    public LiveChannelHandler(UdpChannelManager ch) {
        this.session = ch;
    }

    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        SdkLog.log.info("UDP通道激活");
        super.channelActive(ctx);
        UdpChannelManager ch = session;
        ch.context = ctx;
        // The first keep-alive runs 2 s after activation, and each later one runs 2 s after the
        // previous one finishes, on the manager's event loop group. These run in addition to the
        // keep-alives sent on writer-idle events.
        ch.eventLoopGroup.scheduleWithFixedDelay(new KeepAliveTask(this), 2000L, 2000L, TimeUnit.MILLISECONDS);
        // reset the client's live state and start its worker tasks
        P2pLiveClient client = ch.manager;
        // Client state is cleared before the worker tasks are submitted, so the new tasks start
        // from empty lists, a zero send sequence and an empty forward id.
        client.connected = false;
        client.liveForwardId = "";
        client.sendSeq = 0;
        client.pendingCommands.clear();
        client.videoPackets.clear();
        client.ackPackets.clear();
        client.executor.submit(client.jsonSender);
        client.executor.submit(client.udpReceiver);
        client.executor.submit(client.responseHandler);
        // start probing the control channel's remote address
        ProbeHandler connectHandler = client.connectHandler;
        ChannelHandlerContext controlContext = client.controlChannel.context;
        InetSocketAddress probeTarget = null;
        // Without a control channel context the probe target stays null, but loop 1 is still
        // started.
        if (controlContext == null) {
            SdkLog.log.info("shit");
        } else {
            probeTarget = (InetSocketAddress) controlContext.channel().remoteAddress();
        }
        connectHandler.targetAddress = probeTarget;
        // retryCount must be reset before message 1 is sent, because ProbeHandler ends loop 1 only
        // when the count equals 6.
        connectHandler.retryCount = 0;
        connectHandler.sendEmptyMessage(1);
    }

    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        SdkLog.log.info("p2p-udp直播数据通道已关闭");
        super.channelInactive(ctx);
        ctx.close();
        UdpChannelManager ch = session;
        ChannelHandlerContext context = ch.context;
        // The read-timeout handler is removed only if it is present, since removing an unknown
        // name from a Netty pipeline throws NoSuchElementException.
        if (context != null && context.pipeline().toMap().containsKey("HandlerLiveReadTimeout")) {
            ch.context.pipeline().remove("HandlerLiveReadTimeout");
        }
        session.forwardId = null;
        P2pLiveClient client = session.manager;
        // Teardown order: stop the client's workers and scaler, close the relay, then close and
        // release the control channel's context and event loop group, and finally drop the
        // client's reference to the control channel.
        client.executor.shutdown();
        client.qualityScaler.stop();
        client.closeRelayIfActive();
        P2pClient controlChannel = client.controlChannel;
        if (controlChannel != null) {
            if (controlChannel.context != null) {
                controlChannel.context.close();
                controlChannel.context = null;
            }
            if (controlChannel.eventLoopGroup != null) {
                controlChannel.eventLoopGroup.shutdownGracefully();
                controlChannel.eventLoopGroup = null;
            }

            client.controlChannel = null;
        }
    }

    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) {
        DatagramPacket udpPacket = msg;
        P2pLiveClient client = session.manager;
        ByteBuf buf = udpPacket.content();
        // Counts raw datagram bytes before decoding, so malformed datagrams are counted too.
        client.bufferSize = client.bufferSize + buf.readableBytes();
        Packet packet = new Packet();
        try {
            // Header layout, little-endian: 4-byte payload length, 2-byte command, two flag bytes,
            // 8-byte forward id and 4-byte packet id, 20 bytes in all, followed by the payload.
            packet.payloadLen = buf.readIntLE();
            packet.cmd = buf.readShortLE();
            packet.msgFlag = buf.readByte();
            packet.dealFlag = buf.readByte();
            byte[] forwardIdTmp = new byte[8];
            buf.readBytes(forwardIdTmp);
            packet.forwardId = forwardIdTmp;
            packet.pkgId = buf.readIntLE();
            // A negative or oversized length, or a datagram shorter than the header, throws
            // IndexOutOfBoundsException and the packet is dropped. Any bytes after the declared
            // payload are ignored.
            if (packet.payloadLen < 0 || packet.payloadLen > buf.readableBytes()) {
                throw new IndexOutOfBoundsException("payloadLen " + packet.payloadLen + " exceeds readable bytes " + buf.readableBytes());
            }
            byte[] payloadBuf = new byte[packet.payloadLen];
            buf.readBytes(payloadBuf);
            packet.payload = payloadBuf;
        } catch (IndexOutOfBoundsException e) {
            SdkLog.log.error("ByteBuf2Proto error:" + e.getMessage());
            packet = null;
        }
        if (packet == null) {
            Log.e("jsLog", "udp proto decode error");
            return;
        }

        packet.remoteAddress = udpPacket.sender();
        short cmd = packet.cmd;
        // Commands 1, 4 and 7 are held back for ordering by packet id; all other commands are
        // queued for dispatch at once.
        if (1 == cmd || 7 == cmd || 4 == cmd) {

            DeviceListSender scaler = client.qualityScaler;
            boolean flowControl = false;
            // The label lets the sort-failure path leave the synchronized block early after it has
            // recorded flowControl.
            process:
            synchronized (scaler) {
                boolean reset = false;
                // A negative pendingIndex means no packet has been seen yet. On the first packet,
                // flags -6, -5, -4 and -1 clear the scaler state; any other flag copies
                // flowControl, still false here, into needsRefresh. In both cases pendingIndex
                // then becomes the current time.
                if (0 > scaler.pendingIndex) {
                    byte msgFlag = packet.msgFlag;
                    if (-6 != msgFlag && -5 != msgFlag && -4 != msgFlag && -1 != msgFlag)
                        scaler.needsRefresh = flowControl;
                    else
                        scaler.clearState();
                    scaler.pendingIndex = System.currentTimeMillis();
                }
                // When needsRefresh is off, or the packet's msgFlag is 0, the packet skips
                // reordering and goes straight to the dispatch queue.
                if (!scaler.needsRefresh || 0 == packet.msgFlag) {
                    scaler.context.pendingCommands.add(packet);
                    flowControl = scaler.needsRefresh;
                } else {
                    // deviceIds collects ids of command 1 and pendingIds collects ids of commands
                    // 4 and 7. An id found in either set is dropped as already seen, whatever the
                    // packet's command.
                    if (scaler.deviceIds.contains(packet.pkgId) || scaler.pendingIds.contains(packet.pkgId)) {
                        // already seen, drop it
                        flowControl = scaler.needsRefresh;
                    } else {

                        scaler.entries.add(packet);

                        try {
                            // entries is re-sorted after each insert so that runs can be found by
                            // index; the order comes from Packet's Comparable implementation.
                            Collections.sort(scaler.entries);
                        } catch (UnsupportedOperationException e) {
                            Log.w("LiveSdk", "该机型不支持CopyOnWriteArrayList的通用排序");
                            flowControl = scaler.needsRefresh;
                            break process;
                        }
                        short tmpCmd = packet.cmd;
                        if (tmpCmd != 1) {
                            if (tmpCmd == 4 || tmpCmd == 7) {

                                // active is set when a 4/7 run is flushed and ready when a
                                // command-1 run is flushed. The next new id of that kind therefore
                                // clears the old set, so each set only holds the ids of the
                                // current run.
                                if (scaler.active) {
                                    scaler.pendingIds.clear();
                                    scaler.active = false;
                                }

                                scaler.pendingIds.add(packet.pkgId);
                            }

                        } else {
                            if (scaler.ready) {
                                scaler.deviceIds.clear();
                                scaler.ready = false;
                            }

                            scaler.deviceIds.add(packet.pkgId);
                        }

                        // timeoutMillis is pushed to 100 ms after the last accepted packet.
                        scaler.timeoutMillis = System.currentTimeMillis() + 100L;
                        int idx = 0;
                        // Flushing is tried only while listening is set, or when this packet's
                        // flag is -1 or -4. A -4 also sets listening, so later packets keep trying
                        // until a run is flushed.
                        if (scaler.listening || (idx = packet.msgFlag) == -1 || idx == -4) {

                            if (packet.msgFlag == -4)
                                scaler.listening = true;

                            if (scaler.entries.size() != 0) {
                                idx = scaler.findIndexFrom(0);
                                while (idx >= 0 && idx < scaler.entries.size() - 1) {
                                    // find where the run of consecutive ids starting at idx ends
                                    int end;
                                    int offset = 0;
                                    // Scans forward from idx while ids rise by one and the command
                                    // stays the same. end becomes the index of the first entry
                                    // flagged -4, or -1 if the sequence breaks or the list ends
                                    // first. For example, ids 10, 11, 12 with flags 0, 0, -4 at
                                    // idx 0 give end 2; ids 10, 11, 13 give -1.
                                    while (true) {
                                        if (offset < scaler.entries.size() - idx) {
                                            end = idx + offset;
                                            if (scaler.entries.get(idx).pkgId + offset == scaler.entries.get(end).pkgId && scaler.entries.get(end).cmd == scaler.entries.get(idx).cmd) {
                                                if (-4 != scaler.entries.get(end).msgFlag) {
                                                    ++offset;
                                                    continue;
                                                }
                                            } else {
                                                end = -1;
                                            }
                                        } else {
                                            end = -1;
                                        }
                                        break;
                                    }

                                    // The check is end > 0, so a lone -4 entry at index 0 is never
                                    // flushed as a run.
                                    if (end > 0) {
                                        short runCmd = scaler.entries.get(idx).cmd;

                                        // Each removal at idx shifts the next entry down into idx,
                                        // so end - idx + 1 entries move to the dispatch queue in
                                        // id order.
                                        for (int i = idx; i <= end; ++i) {
                                            scaler.context.pendingCommands.add(scaler.entries.remove(idx));
                                        }

                                        if (runCmd != 1) {
                                            if (runCmd == 4 || runCmd == 7)
                                                scaler.active = true;
                                        } else
                                            scaler.ready = true;
                                        reset = true;
                                        scaler.listening = false;
                                        // At most one complete run is flushed per incoming packet;
                                        // the while loop is left right after it.
                                        scaler.sendDeviceList();
                                        break;
                                    }

                                    // When no run completes at idx, entries before the next
                                    // candidate index that are flagged -6, -5 or -4 are discarded
                                    // and the search restarts from 0. next is decremented with
                                    // each removal so the loop bound keeps pointing at the same
                                    // entry.
                                    int next = scaler.findIndexFrom(idx + 1);
                                    if (next > idx) {
                                        for (int i = 0; i < next; ++i) {
                                            byte flag = scaler.entries.get(i).msgFlag;
                                            if (-6 == flag || -5 == flag || -4 == flag) {
                                                scaler.entries.remove(i);
                                                --i;
                                                --next;
                                            }
                                        }

                                        idx = scaler.findIndexFrom(0);
                                    } else {
                                        idx = next;
                                    }
                                }

                                // If no run was flushed, the first entry flagged -1 is sent on by
                                // itself, its command's flag is set and the device list is sent.
                                if (!reset) {
                                    for (int i = 0; i < scaler.entries.size(); ++i) {
                                        if (-1 == scaler.entries.get(i).msgFlag) {
                                            short flushCmd = scaler.entries.get(i).cmd;
                                            if (flushCmd != 1) {
                                                if (flushCmd == 4 || flushCmd == 7)
                                                    scaler.active = true;
                                            } else
                                                scaler.ready = true;

                                            scaler.context.pendingCommands.add(scaler.entries.remove(i));
                                            scaler.sendDeviceList();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        flowControl = scaler.needsRefresh;
                    }
                }
            }

            // needsRefresh is read under the lock, and client.retransmissionMode is then written outside
            // it as 1 or 0.
            if (flowControl) {
                client.retransmissionMode = 1;
            } else {
                client.retransmissionMode = 0;
            }

        } else {
            client.pendingCommands.add(packet);
        }
    }

    //--------------------------通道状态监控---------------------------

    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Closes the channel, stops the workers and scaler, and reports error 2 to the live
        // listener when one is set.
        SdkLog.log.info("捕捉到live通道异常:" + cause.getLocalizedMessage());
        ctx.close();
        P2pLiveClient client = session.manager;
        cause.getLocalizedMessage();
        client.executor.shutdown();
        client.qualityScaler.stop();

        if (null != client.liveListener)
            client.liveListener.onError(2);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        // Every user event reaching this handler is assumed to be an IdleStateEvent; any other
        // event type would throw ClassCastException here.
        IdleState state = ((IdleStateEvent) evt).state();
        // Reader idle is treated as a lost channel, as in exceptionCaught. Writer idle sends the
        // same two datagrams as KeepAliveTask.
        if (IdleState.READER_IDLE == state) {
            SdkLog.log.info("p2p-udp直播通道读超时");
            ctx.close();
            P2pLiveClient client = session.manager;
            client.executor.shutdown();
            client.qualityScaler.stop();
            if (null != client.liveListener)
                client.liveListener.onError(2);
        } else if (IdleState.WRITER_IDLE == state) {
            UdpChannelManager ch = session;
            // timestamped keep-alive (code 54)
            ChannelHandlerContext ctx2 = ch.context;
            if (ctx2 != null) {
                HashMap<String, Object> content = new HashMap<>();
                content.put("code", 54);
                content.put("timerStamp",Long.toString(System.currentTimeMillis()));
                ByteBuf buffer = Packet.toBuffer(Packet.ofString(new JSONObject(content).toString(), ch.forwardId));
                DatagramPacket datagramPacket = new DatagramPacket(buffer, ch.relayAddress);
                ctx2.writeAndFlush(datagramPacket);
            }

            // forward id packet
            ctx2 = ch.context;
            if (ctx2 != null) {
                ByteBuf buffer = Packet.toBuffer(Packet.ofMessage(ch.forwardId));
                DatagramPacket datagramPacket = new DatagramPacket(buffer,
                        ch.relayAddress);
                ctx2.writeAndFlush(datagramPacket);
            }
        }
    }
}
