/*
 * Owns the UDP bootstrap and its event loop group for the live video channel and acts as its
 * initializer, giving each new channel a LiveChannelHandler. relayAddress and forwardId are set
 * from outside, and the read timeout is added on demand once context holds a channel.
 */
package app.p2p;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

public final class UdpChannelManager extends ChannelInitializer<NioDatagramChannel> {
	/**
	 * 服务中继通道
	 */
	public final Bootstrap bootstrap;

	/**
	 * 服务中继地址(服务端地址)
	 */
	public InetSocketAddress relayAddress;
	/**
	 * Null until a live channel is set. addReadTimeoutHandler and isActive both treat null as no
	 * channel.
	 */
	public ChannelHandlerContext context;
	public NioEventLoopGroup eventLoopGroup;
	public final P2pLiveClient manager;

	public String forwardId;

	/**
	 * p2p直连服务构造函数
	 */
	public UdpChannelManager(P2pLiveClient liveClient) {
		manager = liveClient;
		//group传入工作线程组
		eventLoopGroup = new NioEventLoopGroup();
		// Send and receive buffers are 8 << 20 = 8,388,608 bytes; handler(this) makes initChannel
		// run for each channel this bootstrap binds.
		bootstrap = new Bootstrap()
				.group(eventLoopGroup)
				.channel(NioDatagramChannel.class)
				.option(ChannelOption.SO_BROADCAST, true)
				.option(ChannelOption.SO_RCVBUF, 8 << 20)
				.option(ChannelOption.SO_SNDBUF, 8 << 20)
				.handler(this);
	}

	@Override
	public final void initChannel(NioDatagramChannel channel) {
		ChannelPipeline pipeline = channel.pipeline();
		pipeline.addLast("HandlerLiveChannel", new LiveChannelHandler(this));
	}

	/**
	 * 添加读超时处理器
	 */
	public final void addReadTimeoutHandler() {
		if (null == context) return;
		ChannelPipeline pipeline = context.pipeline();
		// Inserted before HandlerLiveChannel so its idle events reach that handler; 12000 ms sets
		// only reader idle, with writer and all-idle off. The name check matters because addBefore
		// rejects a duplicate name.
		if (!pipeline.toMap().containsKey("HandlerLiveReadTimeout"))         // 防止重复调用
			pipeline.addBefore(
					"HandlerLiveChannel",
					"HandlerLiveReadTimeout",
					new IdleStateHandler(12000, 0, 0, TimeUnit.MILLISECONDS)
			);
	}

	/**
	 * 获取通道激活标志
	 */
	public final boolean isActive() {
		return null != context && context.channel().isActive();
	}
}
