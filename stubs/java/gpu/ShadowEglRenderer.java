/*
 * Stand-in for the phone's GPU behind libwebrtc's EglRenderer (the renderer of SurfaceViewRenderer), which draws
 * video frames through EGL, which Robolectric lacks: a Robolectric shadow, registered in robolectric.properties.
 * Each frame it gets while it has a surface becomes the picture on that surface, and each frame listener gets it
 * once as a bitmap, as EglRenderer hands them on; without a surface the frame is dropped, as there. The pictures on
 * the phone's surfaces are kept here: the phone's video decoder draws its pictures here too, PixelCopy reads them,
 * and the start command shows them.
 */
package gpu;

import android.graphics.Bitmap;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(className = "org.webrtc.EglRenderer", isInAndroidSdk = false)
public class ShadowEglRenderer {
    private static final Map<Surface, Bitmap> PICTURES = Collections.synchronizedMap(new WeakHashMap<>());

    private final Map<EglRenderer.FrameListener, Float> listeners = new LinkedHashMap<>();
    private volatile Surface surface;

    /** The picture now on the surface. */
    public static void draw(Surface surface, Bitmap picture) {
        PICTURES.put(surface, picture);
    }

    /** The picture last drawn on the surface, or null. */
    public static Bitmap picture(Surface surface) {
        return surface == null ? null : PICTURES.get(surface);
    }

    @Implementation
    protected void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer,
                        boolean usePresentationTimeStamp) {
    }

    @Implementation
    protected void createEglSurface(Surface surface) {
        this.surface = surface;
    }

    @Implementation
    protected void releaseEglSurface(Runnable completionCallback) {
        surface = null;
        completionCallback.run();
    }

    @Implementation
    protected void release() {
        surface = null;
        synchronized (listeners) {
            listeners.clear();
        }
    }

    @Implementation
    protected void addFrameListener(EglRenderer.FrameListener listener, float scale, RendererCommon.GlDrawer drawer,
                                    boolean applyFpsReduction) {
        synchronized (listeners) {
            listeners.put(listener, scale);
        }
    }

    @Implementation
    protected void removeFrameListener(EglRenderer.FrameListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Implementation
    protected void onFrame(VideoFrame frame) {
        Surface target = surface;
        if (target == null || !target.isValid()) {
            return;
        }
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        Bitmap picture;
        try {
            picture = argb(i420);
        } finally {
            i420.release();
        }
        draw(target, picture);
        Map<EglRenderer.FrameListener, Float> called;
        synchronized (listeners) {
            called = new LinkedHashMap<>(listeners);
            listeners.clear();
        }
        called.forEach((listener, scale) -> listener.onFrame(scale == 1f ? picture.copy(Bitmap.Config.ARGB_8888, false)
                : Bitmap.createScaledBitmap(picture, Math.max(1, Math.round(picture.getWidth() * scale)),
                Math.max(1, Math.round(picture.getHeight() * scale)), true)));
    }

    /** BT.601 video-range YUV to ARGB. */
    private static Bitmap argb(VideoFrame.I420Buffer b) {
        int w = b.getWidth(), h = b.getHeight();
        ByteBuffer y = b.getDataY(), u = b.getDataU(), v = b.getDataV();
        int[] colors = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                float l = 1.164f * ((y.get(row * b.getStrideY() + col) & 0xff) - 16);
                int cb = (u.get(row / 2 * b.getStrideU() + col / 2) & 0xff) - 128;
                int cr = (v.get(row / 2 * b.getStrideV() + col / 2) & 0xff) - 128;
                colors[row * w + col] = 0xff000000 | clamp(l + 1.596f * cr) << 16 | clamp(l - 0.813f * cr - 0.391f * cb) << 8
                        | clamp(l + 2.018f * cb);
            }
        }
        return Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
