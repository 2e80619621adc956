/*
 * An empty final type with only a no-argument constructor, holding no state or behavior.
 */
package com.syrerix.webrtc;

public final class VideoTrack {
    public VideoTrack() {
    }
}
