/*
 * Opens a direct Netty socket connection to a given host and port in one of two framed wire
 * formats, sends the peer a request with command code 114, and hands the matching reply to a
 * DirectConnectCallback as a string. startConnect picks the format by type, the connect methods
 * retry failed connects, and each pipeline splits frames by a little-endian length prefix and
 * decodes them into protocol objects for its handler. Handlers post decoded messages to a
 * HandlerThread that starts when the channel becomes active and stops when it goes inactive, and
 * ParserThreadHandler invokes the callback there. Both formats share the event loop group,
 * channel, retry counter and parser thread fields.
 */
package com.syrerix.net;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.SyrerixLog;
import com.syrerix.rtc.SyrerixRtcEngine;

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
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.util.List;

public class SyrerixClientDirect {

  private static final String TAG = "Syrerix";

  private static final int TCP_NET_CONNECT_TIMEOUT = 3000;
  /**
   * Each failure increments connectCount before this check, so failures 1 to 4 retry and the fifth
   * stops, giving at most five connect attempts per startConnect.
   */
  private static final int TCP_MAX_CONNECT = 5;
  private static final String PROCESSOR_DIRECT_CHANNEL = "DirectChannel";
  private static final String PARSER_THREAD = "ParserThread";

  private EventLoopGroup eventLoopGroup;
  /**
   * Set only after a successful connect; startConnect skips connecting while it is active, and
   * disconnect closes and clears it.
   */
  private Channel channel;
  /**
   * Replaced on every startConnect call, even when that call returns early, and invoked on the
   * parser thread rather than the caller's thread.
   */
  private SyrerixRtcEngine.DirectConnectCallback connectCallback;

  private HandlerThread parserThread;
  /**
   * Recreated by startParseThread on each channel activation; channelRead0 posts here, which works
   * because activation precedes the first read.
   */
  private ParserThreadHandler threadHandler;

  /**
   * Shared by both connect paths; reset to zero on success or after the last allowed failure.
   */
  private int connectCount;

  /**
   * Handles the SyrerixProtocol format: on activation it sends command 114, on writer idle it
   * sends a heartbeat, and it moves decoded frames to the parser thread.
   */
  private class P2pUdpChannelHandler
      extends SimpleChannelInboundHandler<SyrerixProtocol> {

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
      if (evt instanceof IdleStateEvent) {
        IdleState state = ((IdleStateEvent) evt).state();
        if (IdleState.WRITER_IDLE == state) { // 写超时
          // 发送心跳
          Channel channel = ctx.channel();
          channel.writeAndFlush(SyrerixProtocol.NewHeartBeatProtoObj(null));
        } else if (IdleState.READER_IDLE == state) { // 读超时
          // Throwing routes the read timeout to exceptionCaught, which closes the channel.
          throw new Exception("reader_idle exception");
        }
      } else {
        super.userEventTriggered(ctx, evt);
      }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
      SyrerixLog.w(TAG, "p2p-udp直连通道激活");
      super.channelActive(ctx);

      // 开启解析线程
      startParseThread();

      // The request carries only command 114, the same command handleMessage accepts as the reply
      // for the callback.
      SyrerixProtocol protocol = new SyrerixProtocol();
      protocol.setCmd((short) 114);
      ctx.writeAndFlush(protocol);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
      SyrerixLog.w(TAG, "p2p-udp直连通道已关闭");

      // 关闭解析线程
      stopParseThread();

      super.channelInactive(ctx);
      ctx.close();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, SyrerixProtocol protocol) {
      // Records the peer address on the message before it leaves the event loop.
      protocol.setSender((InetSocketAddress) ctx.channel().remoteAddress());
      // 启动工作线程进行解析处理
      Message message = Message.obtain();
      // what 0 selects the SyrerixProtocol branch in handleMessage. Parsing and the callback run
      // off the event loop.
      message.what = 0;
      message.obj = protocol;
      threadHandler.sendMessage(message);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
      SyrerixLog.e(TAG, "捕捉到p2p-udp直连通道异常:" + cause.getLocalizedMessage());
      // Any pipeline error, including the thrown read-idle exception and decoder failures, closes
      // the channel, which leads to channelInactive and stops the parser thread.
      ctx.close();
    }
  }

  private class P2pUdpChannel extends ChannelInitializer<SocketChannel> {

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
      ChannelPipeline pipeline = ch.pipeline();
      // Frame length is the 4-byte length field plus its value plus 16, the header bytes after it
      // (cmd 2, two flag bytes, forward id 8, package id 4); a length of 10 gives a 30-byte frame.
      // Frames over 8092 bytes fail fast, and nothing is stripped, so the decoder sees the full
      // header.
      pipeline.addLast(new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN,
          8092, 0, 4, 16, 0, true));
      pipeline.addLast(new ByteToMessageDecoder() {
        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out)
            throws Exception {
          SyrerixProtocol protocol = new SyrerixProtocol();
          try {
            // Reads the fields in the order the encoder below writes them, all multi-byte values
            // little-endian; the payload size comes from the header.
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
          } catch (IndexOutOfBoundsException e) {
            SyrerixLog.e(TAG, "tcp protocol decoder: " + e.getMessage());
            // A short frame is dropped: clearing the buffer discards its remaining bytes, and
            // nothing is added to out.
            in.clear();
          }
        }
      });
      pipeline.addLast(new MessageToByteEncoder<SyrerixProtocol>() {
        @Override
        protected void encode(ChannelHandlerContext ctx, SyrerixProtocol msg, ByteBuf out)
            throws Exception {
          // The length written comes from the object, so it must match the payload array or the
          // peer's framer will split the stream at the wrong place.
          out.writeIntLE(msg.getPayloadLen());
          out.writeShortLE(msg.getCmd());
          out.writeByte(msg.getMsgFlag());
          out.writeByte(msg.getDealFlag());
          out.writeBytes(msg.getForwardId());
          out.writeIntLE(msg.getPkgId());
          out.writeBytes(msg.getPayload());
        }
      });
      pipeline.addLast(PROCESSOR_DIRECT_CHANNEL, new P2pUdpChannelHandler());
    }
  }

  /**
   * Handles the SyrerixPPProtocol format; unlike the other handler it sends nothing on writer idle
   * and sends its request as a JSON body.
   */
  private class P2pTcpChannelHandler
      extends SimpleChannelInboundHandler<SyrerixPPProtocol> {

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
      if (evt instanceof IdleStateEvent) {
        IdleState state = ((IdleStateEvent) evt).state();
        if (IdleState.WRITER_IDLE == state) { // 写超时

        } else if (IdleState.READER_IDLE == state) { // 读超时
          throw new Exception("reader_idle exception");
        }
      } else {
        super.userEventTriggered(ctx, evt);
      }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
      SyrerixLog.w(TAG, "p2p-tcp直连通道激活");
      super.channelActive(ctx);

      // 开启解析线程
      startParseThread();

      // The request body is the JSON {"code":114}; the reply that handleMessage passes on arrives
      // as command 8.
      JSONObject object = new JSONObject();
      object.put("code", 114);
      ctx.writeAndFlush(SyrerixPPProtocol.NewProtoObj(JSONObject.toJSONString(object)));
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
      SyrerixLog.w(TAG, "p2p-tcp直连通道已关闭");

      // 关闭解析线程
      stopParseThread();

      super.channelInactive(ctx);
      ctx.close();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, SyrerixPPProtocol protocol) {
      protocol.setSender((InetSocketAddress) ctx.channel().remoteAddress());
      // 启动工作线程进行解析处理
      Message message = Message.obtain();
      // what 1 selects the SyrerixPPProtocol branch in handleMessage.
      message.what = 1;
      message.obj = protocol;
      threadHandler.sendMessage(message);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
      SyrerixLog.e(TAG, "捕捉到p2p-tcp直连通道异常:" + cause.getLocalizedMessage());
      ctx.close();
    }
  }

  private class P2pTcpChannel extends ChannelInitializer<SocketChannel> {

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
      ChannelPipeline pipeline = ch.pipeline();
      // Header is 20 bytes: length, cmd and data id at 4 bytes each plus 8 reserved bytes; the
      // adjustment of 16 covers everything after the length field, so a length of 100 gives a
      // 120-byte frame, at most 65535.
      pipeline.addLast(new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN,
          65535, 0, 4, 16, 0, true));
      pipeline.addLast(new ByteToMessageDecoder() {
        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out)
            throws Exception {
          SyrerixPPProtocol protocol = new SyrerixPPProtocol();
          try {
            protocol.setDataLen(in.readIntLE());
            protocol.setCmd(in.readIntLE());
            protocol.setDataId(in.readIntLE());
            byte[] reserved = new byte[8];
            in.readBytes(reserved);
            protocol.setReserved(reserved);
            byte[] data = new byte[protocol.getDataLen()];
            in.readBytes(data);
            protocol.setData(data);
            out.add(protocol);
          } catch (IndexOutOfBoundsException e) {
            SyrerixLog.e(TAG, "PPP decoder: " + e.getMessage());
            in.clear();
          }
        }
      });
      pipeline.addLast(new MessageToByteEncoder<SyrerixPPProtocol>() {
        @Override
        protected void encode(ChannelHandlerContext ctx, SyrerixPPProtocol msg, ByteBuf out)
            throws Exception {
          out.writeIntLE(msg.getDataLen());
          out.writeIntLE(msg.getCmd());
          out.writeIntLE(msg.getDataId());
          out.writeBytes(msg.getReserved());
          byte[] data = msg.getData();
          // A null or empty body writes only the 20-byte header, carrying whatever data length the
          // object holds.
          if (null == data || 0 == data.length) return;
          out.writeBytes(data);
        }
      });
      pipeline.addLast(PROCESSOR_DIRECT_CHANNEL, new P2pTcpChannelHandler());
    }
  }

  /**
   * Runs on the parser thread; what values 0 and 1 come from the two channelRead0 methods.
   */
  private class ParserThreadHandler extends Handler {
    public ParserThreadHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 0: { // p2p-udp
          SyrerixProtocol recvProto = (SyrerixProtocol) msg.obj;
          SyrerixLog.i(TAG, recvProto.toString());
          short cmd = recvProto.getCmd();
          byte[] payload = recvProto.getPayload();
          // Decodes with the platform default charset.
          String iep = new String(payload);
          if (114 == cmd) { // iep
            if (null != connectCallback) connectCallback.onSuccess(iep);
          }
          break;
        }
        case 1: { // p2p-tcp
          SyrerixPPProtocol ppProtocol = (SyrerixPPProtocol) msg.obj;
          // Only command 8 counts as the reply on this format; other commands are ignored.
          if (8 == ppProtocol.getCmd()) {
            byte[] data = ppProtocol.getData();
            String iep = new String(data);
            SyrerixLog.i(TAG, iep);
            if (null != connectCallback) connectCallback.onSuccess(iep);
          }
          break;
        }
      }
    }
  }

  /**
   * getLooper waits until the new thread's looper is ready, so threadHandler can be used as soon
   * as this returns.
   */
  private void startParseThread() {
    parserThread = new HandlerThread(PARSER_THREAD);
    parserThread.start();
    threadHandler = new ParserThreadHandler(parserThread.getLooper());
  }

  private void stopParseThread() {
    // Queued frames are discarded first, so quitSafely has nothing left to deliver once the
    // current message finishes.
    threadHandler.removeCallbacksAndMessages(null);
    parserThread.quitSafely();
  }

  private void connectP2pUdp(String ip, int port) {
    // Reuses the group unless it is absent or disconnect has shut it down.
    if (null == eventLoopGroup || eventLoopGroup.isShuttingDown()) {
      eventLoopGroup = new NioEventLoopGroup();
    }
    Bootstrap client = new Bootstrap();
    client
        .group(eventLoopGroup)
        .channel(NioSocketChannel.class)
        .option(ChannelOption.TCP_NODELAY, true)
        .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, TCP_NET_CONNECT_TIMEOUT)
        .handler(new P2pUdpChannel());

    // The listener runs on the event loop; a failed attempt closes its channel and calls this
    // method again with the same address. Five straight failures raise connectCount from 1 to 5,
    // and the fifth logs the limit and resets it to 0.
    client.connect(ip, port).addListener(new ChannelFutureListener() {
      @Override
      public void operationComplete(ChannelFuture future) {
        if (!future.isSuccess()) { // 连接服务失败
          future.channel().close();
          SyrerixLog.w(TAG, "p2p-udp直连服务失败");
          if (TCP_MAX_CONNECT == ++connectCount) {
            SyrerixLog.w(TAG, "p2p-udp直连重试次数已达到最大");
            connectCount = 0;
          } else {
            SyrerixLog.w(TAG, "正在重新连接p2p-udp");
            connectP2pUdp(ip, port);
          }
        } else { // 连接服务成功
          connectCount = 0;
          // Stored so startConnect and disconnect see the live connection.
          channel = future.channel();
        }
      }
    });
  }

  /**
   * Same group reuse and retry rules as connectP2pUdp but with the other pipeline, and the same
   * connectCount.
   */
  private void connectP2pTcp(String ip, int port) {
    if (null == eventLoopGroup || eventLoopGroup.isShuttingDown()) {
      eventLoopGroup = new NioEventLoopGroup();
    }
    Bootstrap client = new Bootstrap();
    client
        .group(eventLoopGroup)
        .channel(NioSocketChannel.class)
        .option(ChannelOption.TCP_NODELAY, true)
        .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, TCP_NET_CONNECT_TIMEOUT)
        .handler(new P2pTcpChannel());

    client.connect(ip, port).addListener(new ChannelFutureListener() {
      @Override
      public void operationComplete(ChannelFuture future) {
        if (!future.isSuccess()) { // 连接服务失败
          future.channel().close();
          SyrerixLog.w(TAG, "p2p-tcp直连服务失败");
          if (TCP_MAX_CONNECT == ++connectCount) {
            SyrerixLog.w(TAG, "p2p-tcp直连重试次数已达到最大");
            connectCount = 0;
          } else {
            SyrerixLog.w(TAG, "正在重新连接p2p-tcp");
            connectP2pTcp(ip, port);
          }
        } else { // 连接服务成功
          connectCount = 0;
          channel = future.channel();
        }
      }
    });
  }

  /**
   * type 0 uses the SyrerixProtocol pipeline and type 1 the SyrerixPPProtocol one; any other value
   * only logs.
   */
  public void startConnect(String ip, int port, int type, SyrerixRtcEngine.DirectConnectCallback callback) {
    this.connectCallback = callback;
    if (null != channel && channel.isActive()) { // 直连通道还在线
      SyrerixLog.w(TAG, "channel handler context not null");
      return;
    }
    // 连接服务
    if (0 == type) {
      connectP2pUdp(ip, port);
    } else if (1 == type) {
      connectP2pTcp(ip, port);
    } else {
      SyrerixLog.w(TAG, "未知p2p类型" + type);
    }
  }

  /**
   * This blocks until the close completes, so it must not run on a channel's event loop thread,
   * where Netty rejects await. channel is cleared even if the wait is interrupted. With no channel
   * it only shuts down the group.
   */
  public void disconnect() {
    if (null == channel) {
      // Shutting the group down makes the next connect build a new one, because both connect
      // methods check isShuttingDown.
      if (null != eventLoopGroup) eventLoopGroup.shutdownGracefully();
      return;
    }

    try {
      channel.close().await();
    } catch (InterruptedException e) {
      e.printStackTrace();
    } finally {
      channel = null;
    }

    eventLoopGroup.shutdownGracefully();
  }
}
