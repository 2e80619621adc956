package com.syrerix.common.listener;

/**
 * Result of a file written by a screenshot, recording or image compression: the File on success,
 * the reason on failure.
 */
public interface NaxFileToolsListener {
    void onNaxFileSuccess(Object file);

    void onNaxFileFailure(Object reason);
}
