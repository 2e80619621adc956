/*
 * Retries a failed connect to the same host and port until five straight failures, then gives up
 * and resets the count. A success resets the count and stores the channel in the client.
 */
package app.p2p;

import ApLog.Logger;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

public final class ReconnectListener implements ChannelFutureListener {

    public final ApClient client;
    public final String host;
    public final int port;

    public ReconnectListener(ApClient client, String host, int port) {
        this.client = client;
        this.host = host;
        this.port = port;
    }

    @Override
    public final void operationComplete(ChannelFuture f) {
        if (!f.isSuccess()) {
            f.channel().close();
            Logger.info("AP\u670d\u52a1\u8fde\u63a5\u5931\u8d25\uff0c\u6b63\u5728\u91cd\u65b0\u8fde\u63a5");
            client.reconnectCount++;
            // The first attempt plus four retries make five failures, at which point retrying
            // stops with the count back at 0.
            if (5 == client.reconnectCount) {
                Logger.error("p2p-udp AP\u91cd\u8fde\u6b21\u6570\u5df2\u8fbe\u5230\u6700\u5927");
                client.reconnectCount = 0;
            } else {
                final String host = this.host;
                final int port = this.port;
                client.bootstrap.connect(host, port).addListener(new ReconnectListener(client, host, port));
            }
        } else {
            client.reconnectCount = 0;
            client.channel = f.channel();
        }
    }
}
