/* Stand-in for CameraX (androidx.camera), which no registry serves: the members ScanActivity calls. */
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The phone's camera: what it sees is the image file (JPEG or PNG) that the system property
 * {@value #IMAGE_PROPERTY} names, handed to the bound analyzer as one JPEG frame after another,
 * the next one 100 ms after the previous frame is closed. Without the property it sees nothing.
 */
public final class ProcessCameraProvider {
    public static final String IMAGE_PROPERTY = "standin.camera.image";
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private static final Timer TIMER = new Timer("camera-stand-in", true);

    private volatile BoundCamera bound;

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    /**
     * Ignores the owner and the selector and drops earlier bindings, whereas CameraX adds these
     * use cases to those already bound. An analyzer set after this call gets no frames.
     */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        unbindAll();
        BoundCamera camera = new BoundCamera();
        bound = camera;
        String path = System.getProperty(IMAGE_PROPERTY);
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis && ((ImageAnalysis) useCase).analyzer != null && path != null) {
                camera.feed((ImageAnalysis) useCase, path, 0);
            }
        }
        return camera;
    }

    public void unbindAll() {
        BoundCamera camera = bound;
        bound = null;
        if (camera != null) {
            camera.open = false;
        }
    }

    private static final class BoundCamera implements Camera, CameraControl, CameraInfo {
        volatile boolean open = true;
        boolean torch;

        void feed(ImageAnalysis analysis, String path, long delay) {
            TIMER.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!open) return;
                    byte[] bytes;
                    try {
                        bytes = Files.readAllBytes(Paths.get(path));
                    } catch (IOException e) {
                        return;
                    }
                    analysis.executor.execute(() -> analysis.analyzer.analyze(new Frame(bytes, () -> feed(analysis, path, 100))));
                }
            }, delay);
        }

        @Override
        public CameraControl getCameraControl() {
            return this;
        }

        @Override
        public CameraInfo getCameraInfo() {
            return this;
        }

        @Override
        public ListenableFuture<Void> enableTorch(boolean torch) {
            this.torch = torch;
            return Futures.immediateFuture(null);
        }

        @Override
        public ListenableFuture<Void> startFocusAndMetering(FocusMeteringAction action) {
            return Futures.immediateFuture(null);
        }
    }

    private static final class Frame implements ImageProxy, ImageInfo {
        private final JpegImage image;
        private final Runnable onClose;
        private boolean closed;

        Frame(byte[] bytes, Runnable onClose) {
            image = new JpegImage(bytes);
            this.onClose = onClose;
        }

        @Override
        public Image getImage() {
            return image;
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public int getRotationDegrees() {
            return 0;
        }

        @Override
        public synchronized void close() {
            if (closed) return;
            closed = true;
            onClose.run();
        }
    }

    private static final class JpegImage extends Image {
        private final ByteBuffer data;
        private final int width;
        private final int height;

        JpegImage(byte[] bytes) {
            data = ByteBuffer.wrap(bytes);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            width = bounds.outWidth;
            height = bounds.outHeight;
        }

        /**
         * CameraX's ImageAnalysis gives YUV_420_888 frames with three planes by default; here each
         * frame is one JPEG plane whose strides are zero.
         */
        @Override
        public int getFormat() {
            return ImageFormat.JPEG;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Rect getCropRect() {
            return new Rect(0, 0, width, height);
        }

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return data.duplicate();
                }
            }};
        }

        @Override
        public void close() {
        }
    }
}
