/* Stand-in for XQRCode (com.xuexiang.xqrcode), which no registry serves: the members CustomCaptureActivity calls. */
package com.xuexiang.xqrcode.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/**
 * The capture screen. Its camera sees the image file that the system property
 * "standin.camera.image" names (the same as the CameraX stand-in's); each frame is decoded with
 * ZXing, and the first code found goes to {@link #handleAnalyzeSuccess}. Without the property the
 * camera fails to start.
 */
public abstract class CaptureActivity extends AppCompatActivity {
    public static final String KEY_CAPTURE_THEME = "com.xuexiang.xqrcode.ui.KEY_CAPTURE_THEME";

    private volatile boolean capturing;

    protected abstract int getCaptureLayoutId();

    protected void beforeCapture() {
    }

    protected abstract void handleAnalyzeSuccess(Bitmap bitmap, String result);

    protected void onCameraInitFailed() {
    }

    protected void onCameraInitSuccess() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(KEY_CAPTURE_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        setContentView(getCaptureLayoutId());
        beforeCapture();
        String path = System.getProperty("standin.camera.image");
        if (path == null || !new java.io.File(path).canRead()) {
            onCameraInitFailed();
            return;
        }
        onCameraInitSuccess();
        capturing = true;
        new Thread(() -> capture(path), "capture").start();
    }

    private void capture(String path) {
        while (capturing) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                try {
                    String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                            new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
                    capturing = false;
                    runOnUiThread(() -> handleAnalyzeSuccess(bitmap, text));
                    return;
                } catch (Exception ignored) {
                    // no code in this frame
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        capturing = false;
        super.onDestroy();
    }
}
