/*
 * Logs an info message when the channel operation it listens to completes without success;
 * successful completions are ignored.
 */
package app.p2p;

import app.rtc.task.SdkLog;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.util.concurrent.Future;

public final class ChannelFailureListener implements ChannelFutureListener
{
    public void operationComplete( ChannelFuture future )
    {
        if( !future.isSuccess() )
        {
            SdkLog.log.info("live channel not success");
        }
    }
}
