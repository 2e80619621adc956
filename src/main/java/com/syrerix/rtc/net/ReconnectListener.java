package com.syrerix.rtc.net;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.util.concurrent.TimeUnit;

/** Retries the connection of {@code apChannel} when a connect attempt fails. */
public final class ReconnectListener implements ChannelFutureListener {
  public final SyrerixApChannel apChannel;
  public final String host;
  public final int port;

  /**
   * @param ch the AP channel to reconnect
   * @param host the ip
   * @param port the port
   */
  public ReconnectListener(final SyrerixApChannel ch, final String host, final int port) {
    apChannel = ch;
    this.host = host;
    this.port = port;
  }

  @Override
  public final void operationComplete(final ChannelFuture future) {
    if (future.isSuccess()) {
      // A success clears the failure count, so the next failure run starts from one.
      apChannel.connectCount = 0;
      apChannel.channel = future.channel();
    } else {
      future.channel().close();
      SyrerixLog.logger.warn("AP服务连接失败，正在重新连接");
      apChannel.connectCount++;
      // After five failures in a row retrying stops, and the count resets for later connects.
      if (apChannel.connectCount >= 5) {
        SyrerixLog.logger.error("p2p-udp AP重连次数已达到最大");
        apChannel.connectCount = 0;
      } else {
        // Retry after two seconds on the channel's event loop rather than this callback thread.
        apChannel.eventLoopGroup.schedule(
            () -> {
              SyrerixLog.logger.warn("正在重连AP，第 " + apChannel.connectCount + " 次");
              apChannel.connect(host, port);
            },
            2000L,
            TimeUnit.MILLISECONDS);
      }
    }
  }
}
