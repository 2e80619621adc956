/*
 * Resets playback state only if sessionId still equals the session's sdcardGeneration. The check
 * and the reset happen under stateLock, so only the current playback clears the SD card fields. A
 * nonzero code also advances the generation, which disables other listeners holding the old value,
 * and reports error 11 to the playback listener.
 */
package com.syrerix.rtc.net;

import com.syrerix.rtc.ISyrerixPlaybackListener;

/**
 * 回放结束时重置会话的 SD 卡回放状态，出错时通知回放监听器。
 */
public final class PlaybackStopListener implements SdcardStateCallback {

    public final P2pSession session;
    /** 此监听器所属的会话 ID，用于验证会话是否仍为当前活动状态 */
    public final int sessionId;

    public PlaybackStopListener(final P2pSession session, final int sessionId) {
        this.session = session;
        this.sessionId = sessionId;
    }

    @Override
    public final void onPlaybackStopped(final int code) {
        final P2pSession s = session;
        final int sid = sessionId;
        int generation;
        synchronized (s.stateLock) {
            if (sid != s.sdcardGeneration) {
                // 不是当前回放会话，忽略
                return;
            }
            s.sdcardConnecting = false;
            s.sdcardReady = false;
            s.sdcardChannel = null;
            s.deviceUid = null;
            if (code != 0) {
                s.sdcardGeneration++;
            }
            generation = s.sdcardGeneration;
        }
        // This is called outside the lock, with the generation that was read inside it.
        s.releaseSdcardIfCurrent(generation);
        if (code != 0) {
            final ISyrerixPlaybackListener l = s.playbackListener;
            if (l != null) {
                l.onDevicePlaybackError(11);
            }
        }
    }
}
