package com.syrerix.media.player.misc;

import java.io.IOException;

/**
 * For MediaPlayer to play a custom data source
 * return size, -1 if size is unknown
 * readAt internally implements a protocol of offset and size.
 * offset is the position to start to read at.
 * size is how many bytes that you want to read.
 * return actual bytes read.
 * return -1 if offset is EOF.
 * close() to close the source.
 */
@SuppressWarnings("unused")
public interface IMediaDataSource {
    /**
     * offset indexes into buffer, while position is where reading starts in the source. The two
     * are independent.
     */
    int readAt(long position, byte[] buffer, int offset, int size) throws IOException;
    long getSize() throws IOException;
    void close() throws IOException;
}
