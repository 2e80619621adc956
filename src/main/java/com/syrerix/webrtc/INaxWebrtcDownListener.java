/*
 * Callback giving integer progress, a platform error code and a coded media-file message.
 */
package com.syrerix.webrtc;

public interface INaxWebrtcDownListener {

    public void onSuccess(int progress);

    public void onError(int platform_errorCode);

    public void MediaFileCallback(int code, String message);
}
