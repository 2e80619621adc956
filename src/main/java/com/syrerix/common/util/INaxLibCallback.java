package com.syrerix.common.util;

/**
 * End of deploying the native libraries: whether all succeeded, and a message.
 */
public interface INaxLibCallback {
    void onAllCompleted(boolean success, String msg);
}
