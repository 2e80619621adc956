/*
 * Handles the result of each DirectConnection connect attempt: on success it stores the channel,
 * and otherwise it retries with the same host and port.
 */
package app.p2p;

import app.rtc.task.SdkLog;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.util.concurrent.Future;

public final class ConnectListener implements ChannelFutureListener {

    public final DirectConnection connection;

    public final String host;

    public final int port;

    public ConnectListener(DirectConnection connection, String host, int port) {
        this.connection = connection;
        this.host = host;
        this.port = port;
    }

    @Override
    public void operationComplete(ChannelFuture future) {
        ChannelFuture connectFuture = future;
        if (connectFuture.isSuccess()) {
            connection.retryCount = 0;
            connection.channel = connectFuture.channel();
            return;
        }
        // retryCount counts failures since the last success. Failures one to four trigger another
        // connect, and the fifth stops retrying and resets the count, so at most five attempts run
        // in a row.
        connectFuture.channel().close();
        SdkLog.instance.info("p2p-udp直连服务失败");

        // 重试控制
        if (5 == ++connection.retryCount) {
            SdkLog.instance.info("p2p-udp直连重试次数已达到最大");
            connection.retryCount = 0;
            return;
        }

        SdkLog.instance.info("正在重新连接p2p-udp");
        connection.connect(port, host);
    }
}
