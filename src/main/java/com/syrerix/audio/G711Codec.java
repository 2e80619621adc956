/*
 * Static G.711 A-law helpers that pass each call and its byte range straight to NanoG711Codec.
 */
package com.syrerix.audio;

import com.syrerix.webrtc.NanoG711Codec;

/**
 * G.711 A-law 编解码, PCM 为 16 位小端
 */
public class G711Codec {

    public static byte[] G711aDecoder(byte[] data, int offset, int length) {
        return NanoG711Codec.decodeAlaw(data, offset, length);
    }

    public static byte[] G711aEncoder(byte[] pcm, int offset, int length) {
        return NanoG711Codec.encodeAlaw(pcm, offset, length);
    }
}
