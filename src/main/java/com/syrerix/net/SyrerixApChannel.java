/*
 * Keeps one Netty TCP connection to an AP device and exchanges SyrerixProtocol messages framed as
 * a 20-byte little-endian header followed by a payload. connect retries failed attempts and stores
 * the connected channel, which every request and send method then writes to; with no channel they
 * return without sending. JSON requests carry a numeric "code" and are wrapped as control
 * messages, while audio frames carry a per-connection pkgId. Decoded inbound messages, open and
 * close events go to the IP2pUdpApChannel callback, and a heartbeat is sent when nothing has been
 * written for 10 seconds.
 */
package com.syrerix.net;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.SyrerixLog;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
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
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class SyrerixApChannel extends ChannelInitializer<SocketChannel> {
    private static final String TAG = "Syrerix";
    private static final int DEVICE_WRITE_TIMEOUT = 10000;
    private static final String P2P_UDP_AP_HEART_BEAT = "P2pUdpApHeartBeat";
    private static final String P2P_UDP_AP_PROTOCOL = "P2pUdpApProtocol";
    private static final boolean FLAG_LIVE = false;
    private static final int TCP_NET_CONNECT_TIMEOUT = 6000;
    private static final int TCP_MAX_CONNECT = 5;
    private final Bootstrap bootstrap;
    private final IP2pUdpApChannel callback;
    /**
     * Consecutive failed attempts in the current retry chain; reset to 0 on success or once the
     * limit is hit.
     */
    private int connectCount;
    /**
     * Set only by a successful connect and cleared by disconnect; all send methods read it.
     */
    private Channel channel;
    private int pkgId;
    public SyrerixApChannel(EventLoopGroup eventLoopGroup,IP2pUdpApChannel callback){
        this.callback = callback;
        this.bootstrap = new Bootstrap();
        // Passing this object as the handler makes Netty call initChannel once for each new
        // connection, building a fresh pipeline each time.
        this.bootstrap
                .group(eventLoopGroup)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.SO_KEEPALIVE,true)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, TCP_NET_CONNECT_TIMEOUT)
                .handler(this);
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        // Inbound bytes pass the frame decoder, the header decoder, the idle handler and then
        // ChannelHandler; outbound SyrerixProtocol objects are turned into bytes by the encoder.
        ChannelPipeline p = ch.pipeline();
        // Length field is the first 4 bytes; adding 16 covers the rest of the header, so a
        // payloadLen of 100 gives a 120-byte frame. Frames over 8092 bytes fail fast with an
        // exception that closes the channel.
        p.addLast(new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN,8092,0,4,16,0,true));
        p.addLast(new ByteToMessageDecoder(){
            @Override
            protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
                // The frame decoder above hands over exactly one whole frame, so the fields are
                // read in wire order: length, cmd, two flag bytes, an 8-byte forward id, pkgId,
                // then payloadLen bytes.
                SyrerixProtocol protocol = new SyrerixProtocol();
                try{
                    protocol.setPayloadLen(in.readIntLE());
                    protocol.setCmd(in.readShortLE());
                    protocol.setMsgFlag(in.readByte());
                    protocol.setDealFlag(in.readByte());
                    byte[] forwardId = new byte[8];
                    in.readBytes(forwardId);
                    protocol.setForwardId(forwardId);
                    protocol.setPkgId(in.readIntLE());
                    byte[] payload = new byte[protocol.getPayloadLen()];
                    in.readBytes(payload);
                    protocol.setPayload(payload);
                    out.add(protocol);
                } catch (IndexOutOfBoundsException outOfBoundsException){
                    SyrerixLog.e(TAG,"tcp protocol decoder: "+outOfBoundsException.getMessage());
                    // On a short read the rest of the buffer is discarded and that frame yields no
                    // message.
                    in.clear();
                }
            }
        });
        p.addLast(new MessageToByteEncoder<SyrerixProtocol>(){
            @Override
            protected void encode(ChannelHandlerContext ctx, SyrerixProtocol msg, ByteBuf out) throws Exception {
                // The length is written as stored, not measured, so getPayloadLen must equal the
                // payload's size. The header stays 20 bytes only if the forward id is exactly 8
                // bytes, which is what the decoder reads back.
                out.writeIntLE(msg.getPayloadLen());
                out.writeShortLE(msg.getCmd());
                out.writeByte(msg.getMsgFlag());
                out.writeByte(msg.getDealFlag());
                out.writeBytes(msg.getForwardId());
                out.writeIntLE(msg.getPkgId());
                out.writeBytes(msg.getPayload());
            }
        });
        // Reader and all-idle times are 0, so only WRITER_IDLE fires, after 10000 ms with no
        // writes.
        p.addLast(P2P_UDP_AP_HEART_BEAT,new IdleStateHandler(0,DEVICE_WRITE_TIMEOUT,0, TimeUnit.MILLISECONDS));
        p.addLast(P2P_UDP_AP_PROTOCOL,new ChannelHandler());
    }

    private void sendProtoBeanWithTimeout(JSONObject jObject) {
        if (null == channel) {
            SyrerixLog.w(TAG,"send fail cause channel null");
            return;
        }
        // The write is not awaited, and only the copy made by maskSecrets is logged.
        String message = JSONObject.toJSONString(jObject);
        SyrerixProtocol protocol = SyrerixProtocol.NewControlProtoObj(message,null);
        channel.writeAndFlush(protocol);
        SyrerixLog.d(TAG,String.format(Locale.getDefault(),"p2p-udp Ap-->%s",maskSecrets(jObject)));
    }

    // Copy of the message for logging, with the key and token hidden
    private static String maskSecrets(JSONObject jObject) {
        // Copying the top-level entries into a new map leaves the caller's object unchanged. Only
        // top-level "sk" and "token" values are replaced.
        JSONObject masked = new JSONObject(new HashMap<String, Object>(jObject));
        if (masked.containsKey("sk")) {
            masked.put("sk", "***");
        }
        if (masked.containsKey("token")) {
            masked.put("token", "***");
        }
        return masked.toJSONString();
    }

    public boolean isActive() {
        return null == channel ? false : channel.isActive();
    }

    public void connect(final String host,final int port){
        // The listener runs on the event loop. Each failure closes that channel and retries, and
        // each attempt is bounded by the 6000 ms connect timeout. After the fifth failure in a row
        // it logs, resets the counter and stops. Until success stores the channel, sends are
        // dropped.
        bootstrap.connect(host,port).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) {
                if (!future.isSuccess()){
                    future.channel().close();
                    SyrerixLog.w(TAG,"AP服务连接失败，正在重新连接");
                    connectCount++;
                    if(TCP_MAX_CONNECT == connectCount){
                        SyrerixLog.e(TAG,"p2p-udp AP重连次数已达到最大");
                        connectCount = 0;
                    }else{
                        connect(host,port);
                    }
                }else{
                    connectCount = 0;
                    channel = future.channel();
                }
            }
        });
    }

    public void disconnect(){
        if (channel == null)
            return;
        try {
            // Blocks until the close completes, so it must not be called on this channel's event
            // loop thread, where Netty rejects a blocking await. The field is nulled even when the
            // wait is interrupted.
            channel.close().await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }finally {
            channel = null;
        }
    }

    public void rspPong(){
        //回复乒乓
        if (null == this.channel){
            return;
        }
        SyrerixProtocol protocol = SyrerixProtocol.NewPongProtoObj(null);
        channel.writeAndFlush(protocol);
    }

    public void reqLiveMotion(){
        if (null == this.channel){
            return;
        }
        // Carries no JSON body; only the command number is set on a fresh protocol object.
        SyrerixProtocol protocol = new SyrerixProtocol();
        protocol.setCmd((short) 115);
        channel.writeAndFlush(protocol);
        SyrerixLog.d(TAG,"p2p-udp AP-->115");
    }

    public void reqAuthorize(String sk){
        JSONObject ApJsonObject = new JSONObject();
        // Code 500 authorises with the device key; the key is masked in the log line.
        ApJsonObject.put("code", 500);
        ApJsonObject.put("sk", sk);
        sendProtoBeanWithTimeout(ApJsonObject);
    }

    public void reqConnect(String sk,String token){
        // The offset is in seconds, so in UTC+8 it is 28800. At a current time of 1000 seconds,
        // unixTimer becomes 29800, which is the local wall-clock time rather than UTC.
        int timeZone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        long unixTIme = System.currentTimeMillis() / 1000;
        JSONObject ApJsonObject= new JSONObject();
        ApJsonObject.put("code", 501);
        ApJsonObject.put("target", sk);
        ApJsonObject.put("token", token);
        ApJsonObject.put("unixTimer", unixTIme + timeZone);
        sendProtoBeanWithTimeout(ApJsonObject);
        SyrerixLog.d(TAG,"p2p-udp AP-->"+maskSecrets(ApJsonObject));
    }

    public void sendApCommand(JSONObject content){
        JSONObject ApJsonObject = new JSONObject();
        ApJsonObject.put("code", 502);
        // Code 502 nests the caller's object under "content"; maskSecrets does not look inside it.
        ApJsonObject.put("content", content);
        sendProtoBeanWithTimeout(ApJsonObject);
    }

    public void reqSdcardDateList(String sk) {
        JSONObject ApJsonObject = new JSONObject();
        // Code 400 sends only the target key.
        ApJsonObject.put("code", 400);
        ApJsonObject.put("target", sk);
        sendProtoBeanWithTimeout(ApJsonObject);
    }

    public void reqFileNameList(String sk, int date) {
        JSONObject ApJsonObject = new JSONObject();
        // Code 402 adds the date to the target key.
        ApJsonObject.put("code", 402);
        ApJsonObject.put("target", sk);
        ApJsonObject.put("date", date);
        sendProtoBeanWithTimeout(ApJsonObject);
    }

    public void reqAviFileInfo(int date, int hours,int minute, String sk) {
        JSONObject ApJsonObject = new JSONObject();
        // Codes 404, 406 and 412 share this body shape: target, date, hours and minute.
        ApJsonObject.put("code", 404);
        ApJsonObject.put("target", sk);
        ApJsonObject.put("date", date);
        ApJsonObject.put("hours", hours);
        ApJsonObject.put("minute", minute);
        sendProtoBeanWithTimeout(ApJsonObject);
    }

    public void reqAviFileStreamStart(int date, int hours, int minute, String sk) {
        JSONObject ApJsonObject = new JSONObject();
        ApJsonObject.put("code", 406);
        ApJsonObject.put("target", sk);
        ApJsonObject.put("date", date);
        ApJsonObject.put("hours", hours);
        ApJsonObject.put("minute", minute);
        sendProtoBeanWithTimeout(ApJsonObject);
    }

    public void reqAviFileStreamStop(String sk) {
        JSONObject ApJsonObject = new JSONObject();
        // Code 408 sends only the target key.
        ApJsonObject.put("code", 408);
        ApJsonObject.put("target", sk);
        sendProtoBeanWithTimeout(ApJsonObject);
    }

    public void reqDeleteMediaFile(String sk, int date, int hours, int minute) {
        JSONObject ApJsonObject = new JSONObject();
        ApJsonObject.put("code", 412);
        ApJsonObject.put("target", sk);
        ApJsonObject.put("date", date);
        ApJsonObject.put("hours", hours);
        ApJsonObject.put("minute", minute);
        sendProtoBeanWithTimeout(ApJsonObject);
    }

    public void sendRecordData(byte[] stream, short msgFlag){
        //Ap发送音频数据
        if (null == this.channel){
            return;
        }
        // Audio frames carry an increasing pkgId, which starts again at 0 on each connection.
        SyrerixProtocol protocol = SyrerixProtocol.NewAudioProtoObj(stream,"",pkgId++,msgFlag);
        channel.writeAndFlush(protocol);
    }

    /**
     * Runs on the channel's event loop and passes events to the callback on that thread.
     */
    private class ChannelHandler extends  SimpleChannelInboundHandler<SyrerixProtocol>{
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof IdleStateEvent){
                IdleState state = ((IdleStateEvent) evt).state();
                if (IdleState.WRITER_IDLE == state){
                    // Writing the heartbeat through the channel restarts the writer-idle timer, so
                    // one heartbeat goes out per quiet 10-second period.
                    ctx.channel().writeAndFlush(SyrerixProtocol.NewHeartBeatProtoObj(null));
                }else if(state == IdleState.READER_IDLE){
                    SyrerixLog.w(TAG, "请求AP设备超时");
                }
            }else{
                super.userEventTriggered(ctx,evt);
            }
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            SyrerixLog.w(TAG,"p2p-udp AP通道已激活");
            super.channelActive(ctx);
            Channel channel = ctx.channel();
            // The reset happens before the callback, so a frame sent from onApChannelOpened gets
            // id 0.
            pkgId = 0;
            callback.onApChannelOpened(channel.remoteAddress(),channel.localAddress());
        }


        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            SyrerixLog.w(TAG,"p2p-udp AP通道已关闭");
            super.channelInactive(ctx);
            // The stored channel field is left as it is; isActive then reports false through the
            // closed channel.
            ctx.close();
            callback.onApChannelClosed();
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, SyrerixProtocol msg) {
            // A NioSocketChannel's remote address is an InetSocketAddress, so the sender is
            // stamped before the message reaches the callback.
            msg.setSender((InetSocketAddress) ctx.channel().remoteAddress());
            callback.onApChannelData(msg);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            SyrerixLog.e(TAG,"p2p-udp AP通道异常:"+cause.getLocalizedMessage());
            // Closing leads to channelInactive, so the callback still receives onApChannelClosed
            // after any error, including an oversized frame.
            ctx.close();
        }
    }

    /**
     * Implemented by the owner of this channel; every method is called from the Netty event loop
     * thread.
     */
    public interface IP2pUdpApChannel{
        void onApChannelOpened(SocketAddress remoteAddress,SocketAddress localAddress);
        void onApChannelClosed();
        void onApChannelData(SyrerixProtocol protocol);
    }
}
