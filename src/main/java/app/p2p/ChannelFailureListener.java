package app.p2p;

import app.rtc.task.SdkLog;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.util.concurrent.Future;

/**
 * Only logs a failed operation. It does not retry or close anything.
 */
public final class ChannelFailureListener implements ChannelFutureListener
{
    public void operationComplete( ChannelFuture future )
    {
        final ChannelFuture cf = future;
        if( !cf.isSuccess() )
        {
            SdkLog.log.info("live channel not success");
        }
    }
}
