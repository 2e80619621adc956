/*
 * Helpers for keeping images sharp. One method gives a Glide option set that loads images at full
 * size as ARGB_8888 software bitmaps. Two others resize a Bitmap with filtering, one by a uniform
 * factor and one to exact dimensions in the source's color space.
 */
package com.syrerix.common.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

public class BitmapFactoryUtil {

    public static RequestOptions getGlideOptions(){
        // SIZE_ORIGINAL stops Glide from downsampling to the view's size, and RESOURCE caches the
        // decoded, transformed result on disk.
        return new RequestOptions()
                .override(Target.SIZE_ORIGINAL)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .disallowHardwareConfig() // 禁用硬件位图
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE); // 磁盘缓存
    }

    /**
     * 使用 Matrix 进行高质量缩放
     * @param bitmap 原始Bitmap
     * @param scale 缩放比例
     * @return 缩放后的高质量Bitmap
     */
    public static  Bitmap highQualityScale(Bitmap bitmap, float scale) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        // 设置抗锯齿和滤波器
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setFilterBitmap(true);

        // The final true turns on filtering. With scale 0.5, a 200x100 bitmap comes back as
        // 100x50.
        return Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
    }

    /**
     * 高画质缩放（Android 8.0+ 支持缩放时保持原始颜色空间）
     * @param source 原始Bitmap
     * @param targetWidth 目标宽度
     * @param targetHeight 目标高度
     * @return 高质量缩放后的Bitmap
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static Bitmap scaleWithColorSpace(Bitmap source, int targetWidth, int targetHeight) {
        // 保持原始颜色空间，提高色彩精度
        Bitmap result = Bitmap.createBitmap(targetWidth, targetHeight,
                Bitmap.Config.ARGB_8888, true, source.getColorSpace());

        Canvas canvas = new Canvas(result);
        Matrix matrix = new Matrix();
        // Separate factors per axis let the aspect ratio change. For example, a 400x300 source
        // drawn into 200x200 is scaled 0.5 horizontally and about 0.667 vertically, so it fills
        // the whole target.
        matrix.postScale((float) targetWidth / source.getWidth(),
                (float) targetHeight / source.getHeight());

        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);

        canvas.drawBitmap(source, matrix, paint);

        return result;
    }

}
