/*
 * Orders files by last-modified time, oldest first, so sorting with it puts the least recently
 * touched files at the front.
 */
package com.welnolor.sdk.adx.internal.util;

import java.io.File;
import java.util.Comparator;

public final class FileAgeComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        File l = (File) left;
        File r = (File) right;
        // Returning the sign rather than the long difference avoids overflow when the difference
        // is cast to int.
        long diff = l.lastModified() - r.lastModified();
        if (diff == 0L) {
            return 0;
        }
        if (diff < 0L) {
            return -1;
        }
        return 1;
    }
}
