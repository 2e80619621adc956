/*
 * Pairs a byte array with a separately stored count; the constructor checks neither value.
 */
package com.syrerix.rtc.net;

public final class ByteBlock {
    public final int length;
    public final byte[] data;

    public ByteBlock(int length, byte[] data) {
        this.length = length;
        this.data = data;
    }
}
