/*
 * Turns text into a black-and-white QR code Bitmap with ZXing, and decodes an image file on disk
 * into a Bitmap. Both methods return null instead of throwing when ZXing reports an encoding error
 * or the file cannot be decoded.
 */
package com.syrerix.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;
import java.util.Map;

public class QRCodeGenerator {


    /**
     * Returns the decoded Bitmap unchanged, or null when BitmapFactory cannot decode the path or
     * any exception is thrown.
     */
    public static Bitmap recognizeFromFilePath(String filePath) {
        try {
            Bitmap originalBitmap = BitmapFactory.decodeFile(filePath);
            if (originalBitmap == null) return null;


            return originalBitmap;
        } catch (Exception e) {
            return null;
        }
    }



    public static Bitmap generateQRCode(String content, int width, int height) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8"); // 强制使用 UTF-8
            hints.put(EncodeHintType.MARGIN, 1); // 可选：设置边距
            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height,hints);
            // Pixels are filled row by row. With width 200, module (x=3, y=2) lands at index
            // 2*200+3 = 403, which matches the stride of width passed to setPixels below.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            Log.e("QRCodeGenerator", "Error generating QR code", e);
            return null;
        }
    }
}
