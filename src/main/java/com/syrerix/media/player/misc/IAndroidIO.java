package com.syrerix.media.player.misc;

import java.io.IOException;

/**
 *
 * use io callback like follow c code:
 * <p>
 * AVIOContext * avio = avio_alloc_context(...);
 * avio->read_packet = android_io_read;
 * avio->write_packet = android_io_write;
 * avio->seek = android_io_seek;
 * </p>
 */

public interface IAndroidIO
{
    /**
     * Each method backs one of the AVIOContext callbacks listed above, so return values follow
     * that callback's conventions.
     */
    int open(String url) throws IOException;
    int read(byte[] buffer, int size) throws IOException;
    long seek(long offset, int whence) throws IOException;
    int close() throws IOException;
}
