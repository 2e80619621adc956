/*
 * Holds the state of one direct TCP connection: the Netty event loop, the open channel, the parser
 * thread and its handler, the callback and a retry counter. connect builds the client, whose
 * pipeline and connect listener fill in the other fields, and release stops the parser thread.
 */
package app.p2p;

import android.os.HandlerThread;

import com.syrerix.rtc.SyrerixRtcEngine;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

public final class DirectConnection {

    public HandlerThread parserThread;

    public NioEventLoopGroup eventLoopGroup;

    public Channel channel;

    public DirectConnectHandler parserHandler;

    public SyrerixRtcEngine.DirectConnectCallback callback;

    public int retryCount;

    /**
     * 连接
     */
    public void connect(int port, String host) {
        // 配置IO线程
        eventLoopGroup = new NioEventLoopGroup();
        // 配置启动参数
        Bootstrap b = new Bootstrap();
        // Every call makes a new event loop group, including retries from ConnectListener, and
        // connect attempts time out after 6000 ms.
        b.group(eventLoopGroup)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 6000)
                .handler(new PipelineInitializer(this));
        b.connect(host, port).addListener(new ConnectListener(this, host, port));
    }

    public static void release(DirectConnection connection) {
        // 退出解析线程
        connection.parserHandler.removeCallbacksAndMessages(null);
        connection.parserThread.quitSafely();
    }
}
