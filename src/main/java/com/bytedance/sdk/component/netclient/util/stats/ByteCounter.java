/*
 * Adds a byte count to a shared counter only for responses whose body is streaming.
 */
package com.bytedance.sdk.component.netclient.util.stats;

import com.bytedance.sdk.component.netclient.http.ResponseBody;
import com.bytedance.sdk.component.netclient.http.Response2;

import java.util.concurrent.atomic.AtomicLong;

/*
 * Bytes counter
 *
 * */
public class ByteCounter {

    public static void addBytes(AtomicLong atomicLong, int bytes, Response2 response2) {
        ResponseBody rb = response2.body();
        // A null body, non-streaming body or null counter leaves the counter unchanged; response2
        // itself is dereferenced first, so it must be non-null.
        if(rb == null || !rb.isStreaming() || atomicLong == null) {
            return;
        }

        // The atomic add lets concurrent callers share one counter.
        atomicLong.getAndAdd(bytes);
    }
}
