/*
 * Holds one stream's video and audio tracks in two mutable lists.
 */
package com.syrerix.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * 媒体流对象。
 */
public final class MediaStream {
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    public final List<AudioTrack>  audioTracks = new ArrayList<>();
}
