/*
 * Groups the listener types a player calls for prepared, completed, error and info events; onError
 * and onInfo carry what and extra codes, such as 701, and return a boolean.
 */
package com.syrerix.media.player;

/**
 * 播放器回调接口
 */
public interface IMediaPlayer {
    int MEDIA_INFO_BUFFERING_START = 701;

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }
}
