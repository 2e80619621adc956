/*
 * Declares an empty final type with no fields or methods.
 */
package com.syrerix.webrtc;

public final class AudioTrack {
}
