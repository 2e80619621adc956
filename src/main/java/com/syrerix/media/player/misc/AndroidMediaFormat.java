/*
 * Adapts an Android MediaFormat to the IMediaFormat lookup interface. When the wrapped format is
 * null, it returns default values instead of calling through.
 */
package com.syrerix.media.player.misc;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.os.Build;

@SuppressWarnings("WeakerAccess")
public class AndroidMediaFormat implements IMediaFormat
{
    /**
     * May be null; each of the three accessors checks it before use.
     */
    private final MediaFormat mMediaFormat;

    public AndroidMediaFormat(MediaFormat mediaFormat) {
        mMediaFormat = mediaFormat;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public int getInteger(String name) {
        // With no wrapped format an integer lookup yields 0, which callers cannot tell apart from
        // a real zero.
        if (mMediaFormat == null)
            return 0;

        return mMediaFormat.getInteger(name);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public String getString(String name) {
        if (mMediaFormat == null)
            return null;

        return mMediaFormat.getString(name);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public String toString() {
        // The result is the full class name, then the wrapped format's text or null in braces, for
        // example ...AndroidMediaFormat{null}.
        StringBuilder out = new StringBuilder(128);
        out.append(getClass().getName());
        out.append('{');

        if (mMediaFormat != null)
            out.append(mMediaFormat.toString());
        else
            out.append("null");

        out.append('}');
        return out.toString();
    }
}
