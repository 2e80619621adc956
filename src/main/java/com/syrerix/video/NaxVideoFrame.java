package com.syrerix.video;

/**
 * 一帧解码后的视频: RGBA 像素, 宽 x 高 x 4 字节
 */
public class NaxVideoFrame {
    public int width;
    public int height;
    public byte[] data;
}
