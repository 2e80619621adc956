/*
 * Wraps a Netty UDP datagram channel that exchanges live data with one destination address and
 * reports open, data, close and error events to an ILiveChannel callback. The object is its own
 * channel initializer: open binds a local port and stores the channel, and the handler installed
 * in initChannel schedules keep-alive live and ping packets while the channel is active. Outgoing
 * packets are built from SyrerixProtocol objects addressed to destAddress with the stored
 * forwardId, and a read-idle handler can be added or removed to report silence as an error. close
 * blocks until the channel has closed.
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
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SyrerixLiveChannel extends ChannelInitializer<NioDatagramChannel> {

  private static final String TAG = "Syrerix";

  private static final String HANDLER_LIVE_READ_TIMEOUT = "HandlerLiveReadTimeout";
  private static final String HANDLER_LIVE_CHANNEL = "HandlerLiveChannel";
  /**
   * Keep-alive period: live and ping packets go out every 2000 ms, the first 2000 ms after
   * activation.
   */
  private static final long LIVE_WRITE_TIMEOUT = 2000L;
  /**
   * Reader idle time used by addReadTimeout: 12000 ms without an inbound datagram reports an
   * error.
   */
  private static final long LIVE_READ_TIMEOUT = 12000L;
  private static final boolean FLAG_LIVE = false;

  private final Bootstrap udpClient;
  /**
   * Senders read it into a local first, so a concurrent close that sets it to null cannot land
   * between their null check and their use.
   */
  private volatile Channel channel;
  private final ILiveChannel callback;
  private InetSocketAddress destAddress;
  /**
   * Cleared when the channel goes inactive; each send uses whatever value it holds at that moment.
   */
  private String forwardId;
  private int pingCount;  // 保活次数
  /**
   * Supplied by the caller; the keep-alive task is scheduled on this group, not on the channel.
   */
  private final EventLoopGroup eventLoopGroup;

  public SyrerixLiveChannel(EventLoopGroup eventLoopGroup, ILiveChannel callback) {
    super();
    this.callback = callback;
    this.eventLoopGroup = eventLoopGroup;
    udpClient = new Bootstrap();
    // Receive and send buffers are 8 MiB each (8 * 1024 * 1024 bytes).
    udpClient
        .group(eventLoopGroup)
        .channel(NioDatagramChannel.class)
        .option(ChannelOption.SO_BROADCAST, true)
        .option(ChannelOption.SO_RCVBUF, 8 * 1024 * 1024)
        .option(ChannelOption.SO_SNDBUF, 8 * 1024 * 1024)
        .handler(this)
    ;
  }

  @Override
  protected void initChannel(NioDatagramChannel ch) throws Exception {
    ChannelPipeline pipeline = ch.pipeline();
    pipeline.addLast(HANDLER_LIVE_CHANNEL, new ChannelHandler());
  }

  private class ChannelHandler extends SimpleChannelInboundHandler<DatagramPacket> {

    private ScheduledFuture<?> keepAliveFuture;

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
      // Every user event is cast to IdleStateEvent, so only idle events are expected in this
      // pipeline.
      IdleState state = ((IdleStateEvent) evt).state();
      if (IdleState.READER_IDLE == state) { // 读超时
        SyrerixLog.w(TAG, "p2p-udp直播通道读超时");
        callback.onLiveChannelError();
      } else if (IdleState.WRITER_IDLE == state) { // 写超时

        sendLive();
      }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
      SyrerixLog.w(TAG, "UDP通道激活");
      super.channelActive(ctx);
      // 定时发送live和ping保活
      keepAliveFuture = eventLoopGroup
          .scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
              sendLive();
              sendPing();
            }
          }, LIVE_WRITE_TIMEOUT, LIVE_WRITE_TIMEOUT, TimeUnit.MILLISECONDS);
      callback.onLiveChannelOpened();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
      SyrerixLog.w(TAG, "p2p-udp直播数据通道已关闭");
      if (null != keepAliveFuture) keepAliveFuture.cancel(false);
      super.channelInactive(ctx);
      ctx.close();
      // The forward id is dropped when the channel closes and must be set again before the next
      // session sends.
      forwardId = null;
      callback.onLiveChannelClosed();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {
      // SimpleChannelInboundHandler releases the packet after this returns, so the callback must
      // copy or retain anything it keeps.
      callback.onLiveChannelData(msg);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
      SyrerixLog.w(TAG, "捕捉到live通道异常:" + cause.getLocalizedMessage());
      callback.onLiveChannelError();
    }
  }

  public InetSocketAddress getDestAddress() {
    return destAddress;
  }

  public String getForwardId() {
    return forwardId;
  }

  public boolean isActive() {
    Channel ch = channel;
    return null != ch && ch.isActive();
  }

  public void open() {
    // Port 0 lets the system choose a free local port; channel is set only when the bind succeeds,
    // and a failure only logs.
    udpClient.bind(0).addListener(new ChannelFutureListener() {
      @Override
      public void operationComplete(ChannelFuture future) throws Exception {
        if (!future.isSuccess()) {
          SyrerixLog.w(TAG, "live channel not success");
        } else { // 创建udp通道成功
          channel = future.channel();
        }
      }
    });
  }

  public synchronized void close() {
    if (null == channel) return;

    try {
      channel.close().await();
    } catch (InterruptedException e) {
      e.printStackTrace();
      // Restores the interrupt flag cleared by the caught exception; channel is still set to null.
      Thread.currentThread().interrupt();
    } finally {
      channel = null;
    }
  }

  public void writeData(DatagramPacket datagramPacket) {
    Channel ch = channel;
    if (null == ch) return;

    ch.writeAndFlush(datagramPacket);
  }

  public void resetPingCount() {
    pingCount = 0;
  }

  public void setDestAddress(InetSocketAddress destAddress) {
    this.destAddress = destAddress;
  }

  public void setForwardId(String forwardId) {
    this.forwardId = forwardId;
  }

  public void sendInstruction(InetSocketAddress destAddress, String instruction, String forwardId) {
    Channel ch = channel;
    if (null == ch) return;

    SyrerixProtocol liveProtocol = SyrerixProtocol.NewControlProtoObj(instruction, forwardId);
    ByteBuf byteBuf = SyrerixProtocol.Proto2ByteBuf(liveProtocol);
    // Uses the address and forward id passed in, not the stored fields.
    DatagramPacket datagramPacket = new DatagramPacket(byteBuf, destAddress);
    ch.writeAndFlush(datagramPacket);
  }

  public void sendRecordData(byte[] audioAmrData, int audioAmrType, short streamFlag) {
    Channel ch = channel;
    if (null == ch) return;

    SyrerixProtocol audioProtocol =
        SyrerixProtocol.NewAudioProtoObj(audioAmrData, forwardId, audioAmrType, streamFlag);
    ByteBuf byteBuf = SyrerixProtocol.Proto2ByteBuf(audioProtocol);
    DatagramPacket datagramPacket = new DatagramPacket(byteBuf, destAddress);
    ch.writeAndFlush(datagramPacket);
  }

  public void addReadTimeout() {
    if (null == channel) return;

    // Returns when the handler is already installed, so repeated calls add at most one.
    if (channel.pipeline().toMap().containsKey(HANDLER_LIVE_READ_TIMEOUT)) return;

    // Placed before the channel handler so its READER_IDLE event reaches userEventTriggered;
    // writer and all-idle times are 0, so only the reader timeout is active.
    channel.pipeline().addBefore(HANDLER_LIVE_CHANNEL, HANDLER_LIVE_READ_TIMEOUT,
        new IdleStateHandler(LIVE_READ_TIMEOUT, 0, 0, TimeUnit.MILLISECONDS));
  }

  public void removeReadTimeout() {
    if (null == channel) return;

    if (!channel.pipeline().toMap().containsKey(HANDLER_LIVE_READ_TIMEOUT)) return;

    channel.pipeline().remove(HANDLER_LIVE_READ_TIMEOUT);
  }

  private void sendLive() {
    Channel ch = channel;
    if (null == ch) return;

    JSONObject object = new JSONObject();
    object.put("code", 54);
    // The body is JSON with code 54 and the current time in milliseconds as a string.
    object.put("timerStamp", Long.toString(System.currentTimeMillis()));
    SyrerixProtocol liveProtocol = SyrerixProtocol.NewControlProtoObj(JSONObject.toJSONString(object), forwardId);
    ByteBuf byteBuf = SyrerixProtocol.Proto2ByteBuf(liveProtocol);
    DatagramPacket datagramPacket = new DatagramPacket(byteBuf, destAddress);
    ch.writeAndFlush(datagramPacket);
  }

  private void sendPing() {
    Channel ch = channel;
    if (null == ch) return;

    SyrerixProtocol pingProtocol = SyrerixProtocol.NewPingProtoObj(forwardId);
    ByteBuf byteBuf = SyrerixProtocol.Proto2ByteBuf(pingProtocol);
    DatagramPacket datagramPacket = new DatagramPacket(byteBuf, destAddress);
    ch.writeAndFlush(datagramPacket);
  }

  public interface ILiveChannel {
    void onLiveChannelOpened();
    void onLiveChannelData(DatagramPacket msg);
    void onLiveChannelClosed();
    void onLiveChannelError();
  }
}
