/*
 * Does the work off the calling thread. It reads only the picture's bounds, picks a power-of-two
 * sample size, decodes at that size and writes JPEG. The listener is called on the executor's
 * thread, not the main thread.
 */
package com.syrerix.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syrerix.common.listener.NaxFileToolsListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Shrinks a picture for upload: at most 1280 pixels a side, JPEG quality 80, written to the cache
 * folder. Runs on the shared executor and reports the new File, or the error.
 */
public class ImageCompressor {
    private static final int MAX_SIDE = 1280;

    public static void compressToCacheFile(Context context, File source, NaxFileToolsListener listener) {
        ExecutorManager.getInstance().request(() -> {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(source.getPath(), bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // For a 4000 by 3000 photo the sample goes 1 (4000), 2 (2000), then 4 (1000, not over
            // 1280), so the decode is about 1000 by 750. When the bounds cannot be read, they come
            // back negative and the loop does not run.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize = Math.max(1, options.inSampleSize) * 2;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), options);
            // decodeFile gives null for a missing or non-image file, which ends here without
            // writing anything.
            if (bitmap == null) {
                listener.onNaxFileFailure("not a picture");
                return;
            }
            // The same source name always gives the same target, so compressing it again
            // overwrites the earlier result; the name keeps the source's extension though the
            // content is JPEG.
            File target = new File(context.getCacheDir(), "compressed_" + source.getName());
            try (OutputStream out = new FileOutputStream(target)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                listener.onNaxFileSuccess(target);
            } catch (Exception e) {
                listener.onNaxFileFailure(e.getMessage());
            } finally {
                // The pixels are freed whether writing worked or not; the File already handed to
                // the listener is unaffected.
                bitmap.recycle();
            }
        });
    }
}
