package com.syrerix.common.listener;

import java.io.File;

/**
 * Result of a file written by a screenshot, recording or image compression.
 */
public interface NaxFileToolsListener {
    void onNaxFileSuccess(File file);

    void onNaxFileFailure(String msg);
}
