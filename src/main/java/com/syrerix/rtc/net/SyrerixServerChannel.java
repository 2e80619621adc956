/*
 * Keeps a TCP command connection to a signalling server open with Netty, framing each message as a
 * little-endian binary packet whose payload is JSON. connect builds a Bootstrap that installs this
 * initializer, which adds a length-based frame splitter, a packet decoder and encoder, a
 * writer-idle keepalive and the inner ChannelHandler. When a channel becomes active, the handler
 * stores its context and registers the client; every req and send method needs that context before
 * it writes anything. Incoming JSON replies are sorted by their code field into state changes on
 * the P2pClient passed in as the callback, and into calls on its live listener.
 */
package com.syrerix.rtc.net;

import android.os.HandlerThread;
import android.util.Log;

import com.syrerix.rtc.ISyrerixLiveListener;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This object is the ChannelInitializer given to the Bootstrap and is reused for every connection
 * attempt, so each new channel gets its own pipeline handlers while sharing the context and
 * channel fields below.
 */
public class SyrerixServerChannel extends ChannelInitializer<SocketChannel> {
    private static final String TAG = "ExampleRtc";
    private static final boolean FLAG_LIVE = false;
    private static final String P2P_UDP_HEART_BEAT = "P2pUdpHeartBeat";
    private static final String P2P_UDP_PROTOCOL = "P2pUdpProtocol";

    /**
     * Milliseconds with no outbound write before the idle handler fires a writer-idle event and a
     * keepalive packet is sent.
     */
    private static final int SERVER_WRITE_TIMEOUT = 10000;
    /**
     * Used as CONNECT_TIMEOUT_MILLIS, so a connect that has not completed within 6 seconds fails
     * its future.
     */
    private static final int TCP_NET_CONNECT_TIMEOUT = 6000;
    private static final int TCP_MAX_CONNECT = 5;

    int connectCount;

    /**
     * Typed as the interface, but the handler casts it to P2pClient on every event, so the object
     * given here must be a P2pClient.
     */
    final ServerStateCallback callback;
    private Bootstrap bootstrap;
    private EventLoopGroup eventLoopGroup;
    /**
     * Set only in channelActive and cleared by close or by channelInactive of the latest channel;
     * while it is null every request method returns without sending.
     */
    private ChannelHandlerContext channelHandlerContext;
    /**
     * Holds the channel of the most recent connect call. It is set as soon as the connect starts,
     * so an inactive event from an older channel can be told apart and ignored.
     */
    private Channel latestChannel;

    public SyrerixServerChannel(ServerStateCallback callback) {
        this.callback = callback;
    }

    /**
     * Closes the current connection first, then shuts down the event loops; a later connect
     * creates a new group because the field is null.
     */
    public void close() {
        if (channelHandlerContext != null) {
            channelHandlerContext.close();
            channelHandlerContext = null;
        }

        if (eventLoopGroup != null) {
            eventLoopGroup.shutdownGracefully();
            eventLoopGroup = null;
        }
    }

    /**
     * Each call makes a fresh Bootstrap but reuses the event loop group while it is still running;
     * the outcome of the attempt goes to the listener registered on the connect future.
     */
    public void connect(final String serverHost, final int serverPort) {
        // A group that is shut down, shutting down or terminated cannot take new channels, so it
        // is replaced rather than reused.
        if (eventLoopGroup == null || eventLoopGroup.isShutdown() || eventLoopGroup.isShuttingDown() || eventLoopGroup.isTerminated()) {
            eventLoopGroup = new NioEventLoopGroup();
        }
        bootstrap = new Bootstrap();
        bootstrap.group(eventLoopGroup)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.SO_KEEPALIVE, Boolean.TRUE)
                .option(ChannelOption.TCP_NODELAY, Boolean.TRUE)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, TCP_NET_CONNECT_TIMEOUT)
                .handler(this);

        // The connect is asynchronous: this returns at once, and channelActive runs later on an
        // event loop thread once the socket is up.
        ChannelFuture channelFuture = bootstrap.connect(serverHost, serverPort);
        latestChannel = channelFuture.channel();
        // The listener gets this instance plus host and port, so it has everything needed to call
        // connect again.
        channelFuture.addListener(new ServerReconnectListener(this, serverHost, serverPort));
    }

    /**
     * True only after channelActive has run, and only while that channel is still open.
     */
    public boolean isActive() {
        return channelHandlerContext != null && channelHandlerContext.channel().isActive();
    }

    /**
     * Returns null before the first channelActive or after the latest channel has gone inactive;
     * channelRead0 passes the result into the repeat handler and the live channel.
     */
    public InetSocketAddress remoteAddress() {
        if (channelHandlerContext == null) {
            RtcLog.logger.info("shit");
            return null;
        }
        return (InetSocketAddress) channelHandlerContext.channel().remoteAddress();
    }

    /**
     * Sends code 10 with the client's public and NAT endpoints plus the device target and token.
     * Both addresses must be resolved InetSocketAddress values, or the casts and getAddress calls
     * throw.
     */
    public void reqConnect(SocketAddress cliPubAddr, SocketAddress cliNatAddr,String devTarget, String devToken) {
        if (channelHandlerContext == null) {
            return;
        }
        Map<String, Object> json_root = new HashMap<>();
        json_root.put("code", 10);

        InetSocketAddress cliPubInetAddr = (InetSocketAddress) cliPubAddr;
        InetSocketAddress cliNatInetAddr = (InetSocketAddress) cliNatAddr;

        json_root.put("cliIp", cliPubInetAddr.getAddress().getHostAddress());
        json_root.put("cliPort", cliPubInetAddr.getPort());
        json_root.put("cliNatIp", cliNatInetAddr.getAddress().getHostAddress());
        json_root.put("cliNatPort", cliNatInetAddr.getPort());
        json_root.put("devTarget", devTarget);
        json_root.put("devToken", devToken);

        // The HashMap becomes a JSONObject so that its toString gives the wire text, which is the
        // payload of a data packet built with a null second argument.
        JSONObject js_root = new JSONObject(json_root);
        String jsLog = js_root.toString();
        ProtocolPacket protocolPacket = ProtocolPacket.ofDataPacket(jsLog, null);
        // The context is checked again because channelInactive on the event loop can clear it
        // between the first check and this write.
        if (channelHandlerContext != null) {
            channelHandlerContext.writeAndFlush(protocolPacket);
        }

        // The request is logged after the write is queued, so the log line does not show that the
        // server received it.
        String format = String.format(Locale.getDefault(), "SS-->%s", jsLog);
        RtcLog.logger.debug(format);
    }

    /**
     * Sends code 30 with the client and device endpoints, target and token; the same
     * resolved-address rule as in reqConnect applies.
     */
    public void reqForwardId(SocketAddress cliAddress, SocketAddress devAddress,String devTarget, String devToken) {
        if (channelHandlerContext == null) {
            return;
        }
        Map<String, Object> json_root = new HashMap<>();
        json_root.put("code", 30);

        InetSocketAddress cliInetAddr = (InetSocketAddress) cliAddress;
        InetSocketAddress devInetAddr = (InetSocketAddress) devAddress;
        json_root.put("cliIp", cliInetAddr.getAddress().getHostAddress());
        json_root.put("cliPort", cliInetAddr.getPort());
        json_root.put("devIp", devInetAddr.getAddress().getHostAddress());
        json_root.put("devPort", devInetAddr.getPort());
        json_root.put("devTarget", devTarget);
        json_root.put("devToken", devToken);

        JSONObject js_root = new JSONObject(json_root);
        String jsLog = js_root.toString();
        ProtocolPacket protocolPacket = ProtocolPacket.ofDataPacket(jsLog, null);
        if (channelHandlerContext != null) {
            channelHandlerContext.writeAndFlush(protocolPacket);
        }

        String format = String.format(Locale.getDefault(), "SS-->%s", jsLog);
        RtcLog.logger.debug(format);
    }

    /**
     * Sends code 36 carrying only the device target.
     */
    public void reqPlaybackId(String devTarget) {
        if (channelHandlerContext == null) {
            return;
        }
        Map<String, Object> json_root = new HashMap<>();
        json_root.put("code", 36);
        json_root.put("devTarget", devTarget);

        JSONObject js_root = new JSONObject(json_root);
        String jsLog = js_root.toString();
        ProtocolPacket protocolPacket = ProtocolPacket.ofDataPacket(jsLog, null);
        if (channelHandlerContext != null) {
            channelHandlerContext.writeAndFlush(protocolPacket);
        }

        String format = String.format(Locale.getDefault(), "SS-->%s", jsLog);
        RtcLog.logger.debug(format);
    }

    /**
     * Sends the registration (code 100) that channelActive issues on every new connection. The
     * helper receives the code value and the client id together with their keys; token and domain
     * are added after it.
     */
    public void reqRegister(String clientId, String token, String izone) {
        if (channelHandlerContext == null) {
            return;
        }
        Map<String, Object> json_root = new HashMap<>();
        MapPutMixedUtil.putIntAndString(100, json_root, "code", "uid", clientId);
        json_root.put("token", token);
        json_root.put("domain", izone);

        JSONObject js_root = new JSONObject(json_root);
        String jsLog = js_root.toString();
        ProtocolPacket protocolPacket = ProtocolPacket.ofDataPacket(jsLog, null);
        if (channelHandlerContext != null) {
            channelHandlerContext.writeAndFlush(protocolPacket);
        }

        String format = String.format(Locale.getDefault(), "SS-->%s", jsLog);
        RtcLog.logger.debug(format);
    }

    /**
     * Sends code 52 with the device target, token and an integer status, using the same helper for
     * the code and target pair.
     */
    public void reqSendDeviceStatus(String deviceTarget, String deviceToken, int status) {
        if (channelHandlerContext == null) {
            return;
        }
        Map<String, Object> json_root = new HashMap<>();
        MapPutMixedUtil.putIntAndString(52, json_root, "code", "devTarget", deviceTarget);
        json_root.put("devToken", deviceToken);
        json_root.put("status", status);

        JSONObject js_root = new JSONObject(json_root);
        String jsLog = js_root.toString();
        ProtocolPacket protocolPacket = ProtocolPacket.ofDataPacket(jsLog, null);
        if (channelHandlerContext != null) {
            channelHandlerContext.writeAndFlush(protocolPacket);
        }

        String format = String.format(Locale.getDefault(), "SS-->%s", jsLog);
        RtcLog.logger.debug(format);
    }

    /**
     * Wraps a command for a device in a code 301 envelope, with the caller's map nested under
     * content. For example, params {code:4, unixTimer:29800} go out as {code:301, target:device,
     * content:{code:4, unixTimer:29800}}.
     */
    public void sendForwardCommand( String deviceTarget, Map<String, Object> params) {
        if (channelHandlerContext == null) {
            return;
        }
        // The inner code must be stored as an Integer. A missing code drops the command with a
        // warning, and a value of any other type throws on this cast.
        Integer forwardCode = (Integer) params.get("code");
        if (forwardCode == null) {
            Log.w(TAG, "转发的code为null");
            return;
        }

        Map<String, Object> json_root = new HashMap<>();
        MapPutMixedUtil.putIntAndString(301, json_root, "code", "target", deviceTarget);
        json_root.put("content", params);

        JSONObject js_root = new JSONObject(json_root);
        String jsLog = js_root.toString();
        ProtocolPacket protocolPacket = ProtocolPacket.ofDataPacket(jsLog, null);
        if (channelHandlerContext != null) {
            channelHandlerContext.writeAndFlush(protocolPacket);
        }

        String format = String.format(Locale.getDefault(), "SS-->%s", jsLog);
        RtcLog.logger.debug(format);
    }

    /**
     * Sends a JSON string built by the caller, unchanged, as a data packet; the second argument is
     * not read.
     */
    public void sendProtoJsonString(String jsLog, String jsonKey) {
        if (channelHandlerContext == null) {
            return;
        }

        ProtocolPacket protocolPacket = ProtocolPacket.ofDataPacket(jsLog, null);
        if (channelHandlerContext != null) {
            channelHandlerContext.writeAndFlush(protocolPacket);
        }

        String format = String.format(Locale.getDefault(), "SS-->%s", jsLog);
        RtcLog.logger.debug(format);
    }

    /**
     * Called once for each new socket channel. The frame decoder reads a 4-byte little-endian
     * length at offset 0 and adds 16 for the header bytes that follow the length field, so a frame
     * is 20 header bytes plus the payload; a payload length of 100 gives a 120-byte frame. A frame
     * longer than 8092 bytes in total fails as soon as its length is read. Handler order matters:
     * inbound bytes are framed before they are decoded, and outbound packets pass through the
     * encoder.
     */
    @Override
    public void initChannel(SocketChannel ch) {
        ChannelPipeline pipeline = ch.pipeline();
        pipeline.addLast(new LengthFieldBasedFrameDecoder(
                ByteOrder.LITTLE_ENDIAN,
                8092,
                0,
                4,
                16,
                0,
                true
        ));

        pipeline.addLast(new ByteToMessageDecoder() {
            // Runs only on whole frames from the decoder above. It reads the 20-byte header in the
            // same order and byte order the encoder writes it, then reads exactly payloadLen bytes
            // of payload.
            @Override
            protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
                try {
                    ProtocolPacket packet = new ProtocolPacket();
                    packet.payloadLen = in.readIntLE();
                    packet.cmd = in.readShortLE();
                    packet.msgFlag = in.readByte();
                    packet.dealFlag = in.readByte();
                    byte[] byuf8 = new byte[8];
                    in.readBytes(byuf8);
                    packet.forwardId = byuf8;
                    packet.pkgId = in.readIntLE();
                    byte[] payload = new byte[packet.payloadLen];
                    in.readBytes(payload);
                    packet.payload = payload;
                    out.add(packet);
                } catch (IndexOutOfBoundsException e) {
                    RtcLog.logger.error("tcp protocol decoder: " + e.getMessage());
                    in.clear();
                }
            }
        });
        // Writes the header fields in the order the decoder reads them. The frame stays consistent
        // only if forwardId is exactly 8 bytes and payloadLen equals payload.length, since neither
        // is checked here.
        pipeline.addLast(new MessageToByteEncoder<ProtocolPacket>() {
            @Override
            protected void encode(ChannelHandlerContext ctx, ProtocolPacket msg, ByteBuf out) {
                out.writeIntLE(msg.payloadLen);
                out.writeShortLE(msg.cmd);
                out.writeByte(msg.msgFlag);
                out.writeByte(msg.dealFlag);
                out.writeBytes(msg.forwardId);
                out.writeIntLE(msg.pkgId);
                out.writeBytes(msg.payload);
            }
        });

        // With 0 for the reader and all-idle times, only writer-idle events are produced, after 10
        // seconds with no outbound write; userEventTriggered answers each one with a keepalive
        // packet.
        pipeline.addLast(P2P_UDP_HEART_BEAT, new IdleStateHandler(0L, (long)SERVER_WRITE_TIMEOUT, 0, TimeUnit.MILLISECONDS));
        pipeline.addLast(P2P_UDP_PROTOCOL, new ChannelHandler());
    }


    /**
     * Receives decoded packets and connection events for the command channel. As an inner class it
     * reads and updates the outer context and latestChannel fields directly.
     */
    public class ChannelHandler extends SimpleChannelInboundHandler<ProtocolPacket> {

        private ChannelHandler() {
        }

        /**
         * The context is published first because the register request at the end returns early
         * when the context is null. The client's reconnect counter is then reset and its server
         * addresses recorded. The repeat thread and handler are created only once and reused
         * across later reconnects.
         */
        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            RtcLog.logger.info("服务端指令通道已激活");
            super.channelActive(ctx);

            channelHandlerContext = ctx;
            // A default-constructed packet is written as the first frame on every new connection,
            // before registration.
            ctx.writeAndFlush(new ProtocolPacket());
            Channel channel = ctx.channel();
            SocketAddress remote = channel.remoteAddress();
            SocketAddress local = channel.localAddress();
            P2pClient client = (P2pClient) callback;
            client.serverConnectCount = 0;
            client.serverRemoteAddress = remote;
            client.serverLocalAddress = local;
            if (client.repeatThread == null) {
                client.repeatThread = new HandlerThread("ExampleRtcRepeatThread");
                client.repeatThread.start();
            }
            if (client.repeatHandler == null) {
                // The handler is bound to the repeat thread's looper, so messages this class sends
                // to it later run on that thread rather than on the Netty event loop.
                client.repeatHandler = new RepeatHandler(client, client.repeatThread.getLooper());
            }
            client.serverChannel.reqRegister(client.clientId, client.clientToken, client.domain);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            RtcLog.logger.info("p2p-udp指令通道已关闭");
            super.channelInactive(ctx);

            ctx.close();
            // When an older channel closes, for example after connect has been called again, it
            // must not clear the context of the newer one or report a disconnect for it; hence the
            // comparison with latestChannel.
            if (ctx.channel() != latestChannel) {
                return;
            }

            channelHandlerContext = null;
            ((P2pClient) callback).onServerDisconnected("");
        }

        /**
         * Closes the channel and reports the exception message to the client as the reason for a
         * disconnect; unlike channelInactive, it does not compare the channel with latestChannel.
         */
        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            RtcLog.logger.error("捕捉到服务端指令通道异常:" + cause.toString());
            ctx.close();
            ((P2pClient) callback).onServerDisconnected(cause.getLocalizedMessage());
        }

        /**
         * Events that are not idle events are passed on, so later handlers still receive them.
         */
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof IdleStateEvent) {
                IdleState state = ((IdleStateEvent) evt).state();
                if (IdleState.WRITER_IDLE == state) {
                    ctx.writeAndFlush(ProtocolPacket.ofLive());
                } else if (IdleState.READER_IDLE == state) {
                    RtcLog.logger.error("请求p2p服务器超时");
                }
            } else {
                super.userEventTriggered(ctx, evt);
            }
        }

        /**
         * Only cmd 0 carries JSON; any other command is logged and dropped. The payload is decoded
         * with the platform default charset, and its top-level keys are copied into a map, with
         * nested objects left as JSONObject values. Each reply must hold an integer code, which
         * selects the branch below; a missing code or invalid JSON drops the message.
         */
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ProtocolPacket msg) {
            msg.remoteAddress = (InetSocketAddress) ctx.channel().remoteAddress();
            P2pClient client = (P2pClient) callback;
            short cmd = msg.cmd;
            byte[] payload = msg.payload;
            if (cmd != 0) {
                Log.w("jsLog", "tcp unknown cmd type:" + (int) cmd);
                return;
            }

            // parse the JSON payload into a flat map
            Map<String, Object> jsonMap = new HashMap<>();
            try {
                String json = new String(payload);
                JSONObject jsonObject = new JSONObject(json);
                Log.i("jsLog", String.format(Locale.getDefault(), "json<--%s", json));
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    jsonMap.put(key, jsonObject.get(key));
                }
            } catch (JSONException e) {
                Log.w("jsLog", "解析json出错:" + e.getLocalizedMessage());
                return;
            }

            if (!jsonMap.containsKey("code")) {
                Log.w("jsLog", "!!!必须携带code字段!!!");
                return;
            }
            // org.json returns an Integer for whole numbers in int range, so this cast holds for a
            // numeric code; a string code would throw a ClassCastException here.
            Integer code = (Integer) jsonMap.get("code");
            assert code != null;
            int jsonCode = code;

            switch (jsonCode) {
                case 13: {
                    // device address info response
                    if (!jsonMap.containsKey("status")) {
                        Log.w("jsLog", "没有status字段");
                        break;
                    }
                    Integer status = (Integer) jsonMap.get("status");
                    assert status != null;
                    int statusValue = status;
                    // On success the listener receives client.deviceAddress, which this reply does
                    // not set, before the device endpoints are read from the reply.
                    if (200 == statusValue) {
                        ISyrerixLiveListener listener = client.liveListener;
                        if (listener != null) {
                            listener.onDeviceAddress(client.deviceAddress);
                        }
                        // All four endpoint keys are needed. A reply with only some of them sets
                        // neither address and only logs a warning.
                        if (jsonMap.containsKey("devIp") && jsonMap.containsKey("devPort") && jsonMap.containsKey("devNatIp")
                                && jsonMap.containsKey("devNatPort")) {
                            String devIp = (String) jsonMap.get("devIp");
                            Integer devPort = (Integer) jsonMap.get("devPort");
                            assert devPort != null;
                            String devNatIp = (String) jsonMap.get("devNatIp");
                            Integer devNatPort = (Integer) jsonMap.get("devNatPort");
                            assert devNatPort != null;
                            // Building these InetSocketAddress values from host strings resolves
                            // the names on the event loop thread.
                            client.devicePublicAddress = new InetSocketAddress(devIp, devPort.intValue());
                            client.deviceNatAddress = new InetSocketAddress(devNatIp, devNatPort.intValue());
                            // serverAddress is refreshed from the live connection, and repeatCount
                            // is set to 0 before message 3 is queued, so the repeat handler starts
                            // its attempts for this device from zero.
                            RepeatHandler handler = client.repeatHandler;
                            if (handler != null) {
                                handler.serverAddress = client.serverChannel.remoteAddress();
                                RepeatHandler repeatHandler = client.repeatHandler;
                                repeatHandler.repeatCount = 0;
                                repeatHandler.sendEmptyMessage(3);
                            }
                        } else {
                            Log.w("jsLog", "设备ICE信息不足");
                        }
                    } else {
                        Log.w("jsLog", "CODE_S2C_DEV_INFO_RSP" + statusValue);
                        // The status is mapped to an error code for the listener: 500 gives 8, 400
                        // keeps the default 4, and any other non-200 status gives 0.
                        int errorCode = 4;
                        if (500 == statusValue) {
                            Log.w("jsLog", "<--服务端: 设备连接数已满");
                            errorCode = 8;
                        } else if (400 == statusValue) {
                            Log.w("jsLog", "<--服务端: 设备不在线");
                        } else {
                            errorCode = 0;
                        }
                        ISyrerixLiveListener listener = client.liveListener;
                        if (listener != null) {
                            listener.onError(errorCode);
                        }
                    }
                    break;
                }
                // On 200 the forward id is stored on both the client and its live channel, which
                // must already be set. Message 4 is then queued on the repeat handler with its
                // counter reset.
                case 31: {
                    // live forward id response
                    String target = (String) jsonMap.get("target");
                    if (!jsonMap.containsKey("status")) {
                        Log.w("jsLog", "没有status字段");
                        break;
                    }
                    Integer status = (Integer) jsonMap.get("status");
                    assert status != null;
                    if (200 == status.intValue()) {
                        String forwardId = client.forwardId = (String) jsonMap.get("forwardId");
                        client.liveChannel.setForwardId(forwardId);
                        RepeatHandler handler = client.repeatHandler;
                        if (handler != null) {
                            handler.serverAddress = client.serverChannel.remoteAddress();
                            RepeatHandler repeatHandler = client.repeatHandler;
                            repeatHandler.repeatCount = 0;
                            repeatHandler.sendEmptyMessage(4);
                        }
                    } else {
                        Log.e("jsLog", "服务端：生成转发ID失败 devId:" + target);
                    }
                    break;
                }
                // On 200 the playback forward id is stored and the stop and pause flags are
                // cleared. An SD-card channel is then opened only if none is connecting or active,
                // and the listener is told the playback channel is registered either way.
                case 37: {
                    // playback forward id response
                    String target = (String) jsonMap.get("target");
                    if (!jsonMap.containsKey("status")) {
                        Log.w("jsLog", "没有status字段");
                        break;
                    }
                    Integer status = (Integer) jsonMap.get("status");
                    assert status != null;
                    if (200 == status.intValue()) {
                        client.playbackForwardId = (String) jsonMap.get("forwardId");
                        client.sdcardStopRequested = false;
                        client.sdcardPaused = false;
                        boolean sdcardBusy = false;
                        // The connecting flag and the active check are read together under
                        // sdcardLock, so they give one consistent answer to whether an SD-card
                        // channel is busy.
                        synchronized (client.sdcardLock) {
                            if (!client.sdcardConnecting) {
                                SyrerixSdcardChannel sdcardChannel = client.sdcardChannel;
                                if (sdcardChannel != null && sdcardChannel.isActive()) {
                                    sdcardBusy = true;
                                }
                            } else {
                                sdcardBusy = true;
                            }
                        }
                        if (!sdcardBusy) {
                            client.openSdcardChannel(target);
                        }
                        ISyrerixLiveListener listener = client.liveListener;
                        if (listener != null) {
                            listener.onDevicePlaybackChannelRegister();
                        }
                    } else {
                        // A failed playback id closes the live channel and clears it on the client
                        // before the listener receives error 10.
                        SyrerixLiveChannel liveChannel = client.liveChannel;
                        if (liveChannel != null) {
                            liveChannel.close();
                            client.liveChannel = null;
                        }
                        Log.e("jsLog", "服务端：生成SD卡转发ID失败 devId:" + target);
                        ISyrerixLiveListener listener = client.liveListener;
                        if (listener != null) {
                            listener.onError(10);
                        }
                    }
                    break;
                }
                case 44:
                    Log.w("jsLog", "转发ID已失效");
                    break;
                case 53: {
                    // device online status
                    String target = (String) jsonMap.get("target");
                    if (!jsonMap.containsKey("status")) {
                        Log.w("jsLog", "没有status字段");
                        break;
                    }
                    Integer status = (Integer) jsonMap.get("status");
                    assert status != null;
                    int statusValue = status;
                    // Any pending message 2 on the repeat handler is cancelled once a status
                    // arrives, whatever the status is; this needs the handler created in
                    // channelActive.
                    client.repeatHandler.removeMessages(2);
                    // Status 0 means the device is offline: the live channel is closed and the
                    // listener gets error 4. Any other value is taken to mean online.
                    if (statusValue == 0) {
                        SyrerixLiveChannel liveChannel = client.liveChannel;
                        if (liveChannel != null) {
                            liveChannel.close();
                            client.liveChannel = null;
                        }
                        Log.w("jsLog", "<--服务端：设备已下线 devId:" + target);
                        ISyrerixLiveListener listener = client.liveListener;
                        if (listener != null) {
                            listener.onError(4);
                        }
                    } else {
                        Log.i("jsLog", "<--服务端：设备已上线 devId:" + target);
                        // In work mode 0 the device is sent command 298 and then the local time;
                        // in any other mode the listener is told, with a null message map.
                        if (client.workMode == 0) {
                            HashMap<String, Object> firstCommand = new HashMap<>();
                            firstCommand.put("code", 298);
                            client.serverChannel.sendForwardCommand(target, firstCommand);
                            // send local time (UTC seconds plus the current zone offset) to the device
                            int offsetSeconds = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
                            long nowSeconds = System.currentTimeMillis() / 1000L;
                            HashMap<String, Object> timeCommand = new HashMap<>();
                            timeCommand.put("code", 4);
                            timeCommand.put("unixTimer", nowSeconds + offsetSeconds);
                            client.serverChannel.sendForwardCommand(target, timeCommand);
                        } else {
                            ISyrerixLiveListener listener = client.liveListener;
                            if (listener != null) {
                                listener.onDeviceMessage(null, target);
                            }
                        }
                    }
                    break;
                }
                // On 200 the UDP live channel is pointed at the same remote address as this TCP
                // connection and opened, unless it is already active. A 500 reports error 3, and
                // other statuses are only logged. The live channel must already exist here.
                case 101: {
                    // register response
                    if (!jsonMap.containsKey("status")) {
                        Log.w("jsLog", "没有status字段");
                        break;
                    }
                    Integer status = (Integer) jsonMap.get("status");
                    assert status != null;
                    int statusValue = status;
                    if (200 == statusValue) {
                        if (client.liveChannel.isActive()) {
                            Log.w("jsLog", "直播通道已经打开");
                        } else {
                            client.liveChannel.setDestAddress(client.serverChannel.remoteAddress());
                            client.liveChannel.open();
                        }
                    } else if (500 == statusValue) {
                        Log.w("jsLog", "p2p-udp服务注册失败");
                        ISyrerixLiveListener listener = client.liveListener;
                        if (listener != null) {
                            listener.onError(3);
                        }
                    } else {
                        Log.w("jsLog", "未知的p2p注册状态");
                    }
                    break;
                }
                // The content value must be a JSONObject, which the flattening of the outer
                // message leaves in place; its top-level keys are copied into a map that is handed
                // to the listener.
                case 301: {
                    // command forwarded from the device
                    String target = (String) jsonMap.get("target");
                    if (!jsonMap.containsKey("content")) {
                        Log.w("jsLog", "没有content字段");
                        break;
                    }
                    JSONObject content = (JSONObject) jsonMap.get("content");
                    assert content != null;
                    HashMap<String, Object> contentMap = new HashMap<>();
                    try {
                        Iterator<String> keys = content.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            contentMap.put(key, content.get(key));
                        }
                    } catch (JSONException e) {
                        Log.w("jsLog", "解析content json出错:" + e.getLocalizedMessage());
                        // A malformed content object ends the whole read, not just this branch.
                        return;
                    }
                    if (!contentMap.containsKey("code")) {
                        Log.w("jsLog", "!!!必须携带code字段!!!");
                        break;
                    }
                    Integer contentCode = (Integer) contentMap.get("code");
                    assert contentCode != null;
                    int forwardCode = contentCode;
                    // Codes 4 and 201 through 300 are device messages passed on unchanged. For
                    // example, 298 goes to the listener, while 301 falls through to the unknown
                    // branch.
                    if (4 == forwardCode || (200 < forwardCode && forwardCode < 301)) {
                        ISyrerixLiveListener listener = client.liveListener;
                        if (listener != null) {
                            listener.onDeviceMessage(contentMap, target);
                        }
                    } else if (forwardCode == 0) {
                        client.liveChannel.removeReadTimeout();
                        ISyrerixLiveListener listener = client.liveListener;
                        if (listener != null) {
                            listener.onLiveStreamStop(target);
                        }
                    } else if (forwardCode == 1) {
                        Log.d("jsLog", "open audio not video");
                        client.frameCount = 0;
                        client.lostFrameCount = 0;
                        client.liveChannel.addReadTimeout();
                        ISyrerixLiveListener listener = client.liveListener;
                        if (listener != null) {
                            listener.onLiveStreamStart(target);
                        }
                    } else if (forwardCode == 2) {
                        Log.d("jsLog", "open video not audio");
                        client.frameCount = 0;
                        client.lostFrameCount = 0;
                        client.liveChannel.addReadTimeout();
                        client.videoDecoder.reset();
                        ISyrerixLiveListener listener = client.liveListener;
                        if (listener != null) {
                            listener.onLiveStreamStart(target);
                        }
                    } else if (forwardCode == 3) {
                        client.frameCount = 0;
                        client.lostFrameCount = 0;
                        client.liveChannel.addReadTimeout();
                        client.videoDecoder.reset();
                        ISyrerixLiveListener listener = client.liveListener;
                        if (listener != null) {
                            listener.onLiveStreamStart(target);
                        }
                    } else {
                        Log.w("jsLog", "未知的服务端转发指令:" + forwardCode);
                    }
                    break;
                }
                // Reply codes that are not recognised are logged and ignored.
                default:
                    Log.w("jsLog", "tcp unknown json code:" + jsonCode);
                    break;
            }
        }
    }
}
