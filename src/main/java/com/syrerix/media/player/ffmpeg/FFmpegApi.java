/*
 * Declares one native call that Base64-encodes a byte array into a string.
 */
package com.syrerix.media.player.ffmpeg;

public class FFmpegApi
{
    public static native String av_base64_encode(byte[] encode_buffer);
}
