/*
 * Gives the SLS log producer a completion callback whose onCall does nothing, so send outcomes and
 * codes are not acted on.
 */
package com.welnolor.sdk.adx.internal.log;

import com.aliyun.sls.android.producer.LogProducerCallback;

/**
 * SLS producer callback.
 */
public final class SlsCallback implements LogProducerCallback {

    @Override
    public final void onCall( int code, String errorMessage, String requestId, int rawLogSize,
                              int compressedLogSize ) {
        // Send results are ignored.
    }
}
