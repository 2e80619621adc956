/*
 * Callback reporting a transcoding path together with an integer status.
 */
package com.syrerix.webrtc;

public interface INaxTranscodingListener {

    public void onTranscoding(String path, int status);
}
