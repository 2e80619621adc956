/*
 * Converts every pixel to one grey byte in the constructor, then serves single rows and the whole
 * matrix from that flat array.
 */
package com.syrerix.common.util;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * ZXing's luminance source over a Bitmap's pixels, for decoding a picked image.
 */
public class RGBLuminanceSource extends LuminanceSource {

    private final byte[] luminances;

    public RGBLuminanceSource(Bitmap bitmap) {
        super(bitmap.getWidth(), bitmap.getHeight());
        int[] pixels = new int[getWidth() * getHeight()];
        bitmap.getPixels(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
        luminances = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int r = (pixels[i] >> 16) & 0xff;
            int g = (pixels[i] >> 8) & 0xff;
            int b = pixels[i] & 0xff;
            // Green counts twice and alpha is ignored: white gives (255+510+255)/4 = 255, pure red
            // gives 255/4 = 63.
            luminances[i] = (byte) ((r + 2 * g + b) / 4);
        }
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        if (row == null || row.length < getWidth()) {
            row = new byte[getWidth()];
        }
        // Row y starts at y times the width in the flat array; a passed row long enough is filled
        // and returned.
        System.arraycopy(luminances, y * getWidth(), row, 0, getWidth());
        return row;
    }

    @Override
    public byte[] getMatrix() {
        // The internal array itself is returned, not a copy, so writes into it change this source.
        return luminances;
    }
}
