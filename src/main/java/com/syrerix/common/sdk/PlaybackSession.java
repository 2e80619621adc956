/*
 * One playback contract for the playback page, whether one stream or two; callers forward
 * lifecycle, play controls and the SDK's stream data, errors and messages to it.
 */
package com.syrerix.common.sdk;

import java.util.Map;

/**
 * 回放页的一次播放: 单路 (NaxMediaView2) 或双路 (DualPlaybackSession)
 */
public interface PlaybackSession {
    boolean isDual();

    void selectFile(String fileName);

    void setMuted(boolean muted);

    void start();

    void pause();

    void onResume();

    void onPause();

    boolean isPlaying();

    void onPlaybackError(int errorCode);

    void onPlaybackMediaStreamData(String source, byte[] data, short dataType, Integer param1, Integer param2);

    void onPlaybackMessage(Map<String, Object> message, String source);

    void release();

    void cancel();
}
