package com.syrerix.media.player.misc;

/**
 * An interface to get media meta data
 */

public interface IMediaFormat
{
    /**
     * These key strings match those used by android.media.MediaFormat.
     */
    String KEY_MIME = "mime";
    String KEY_WIDTH = "width";
    String KEY_HEIGHT = "height";

    int getInteger(String name);
    String getString(String name);
}
