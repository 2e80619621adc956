/*
 * Gives a SurfaceView a renderer-style API in which many video calls are accepted but change
 * nothing, while stretch measuring, surface cropping, ordering two surfaces' layers and one-shot
 * frame capture do real work. A crop is first normalized and stored under the view's lock by
 * updateSurfaceCropState. It is then pushed on the main thread through a reflective
 * SurfaceControl.Transaction on API 29 and later, or through View clip bounds when that path is
 * missing. The surface callbacks push the stored crop again whenever the surface is created or
 * resized. Frame capture posts to the UI thread and copies pixels with PixelCopy, handing the
 * listener a bitmap or null.
 */
package com.syrerix.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.Nullable;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class SurfaceViewWeb extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "SurfaceViewWeb";
    /**
     * Layer numbers used by setSurfaceLayerOrder; in its fallback path the overlay value is one
     * higher, so the camera surface ends above the video surface.
     */
    private static final int MEDIA_SUB_LAYER = -2;
    private static final int MEDIA_OVERLAY_SUB_LAYER = -1;
    /**
     * Delivers PixelCopy results on the main thread; since captureFrame itself is posted, its own
     * early onFrame calls also run on the UI thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL
    }

    /**
     * Called from the SurfaceHolder callbacks: onFirstFrameRendered when the surface is created,
     * and onFrameResolutionChanged on each surface change.
     */
    public interface RendererEvents {
        void onFirstFrameRendered();
        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    public interface FrameListener {
        void onFrame(Bitmap bitmap);
    }

    @Nullable
    private RendererEvents rendererEvents;

    /**
     * Written only under the view's lock by updateSurfaceCropState, but volatile so setSurfaceCrop
     * and applySurfaceCropCompat can read it without locking from any thread.
     */
    private volatile boolean surfaceCropEnabled;
    /**
     * Set once per view after reflection fails; later crop calls on this view then go straight to
     * View clipping.
     */
    private boolean surfaceCropApiUnavailable;
    private boolean forceStretch = false;
    /**
     * Guarded by this view's monitor; readers take a copy through copySurfaceCrop.
     */
    private final Rect surfaceCrop = new Rect();

    public SurfaceViewWeb(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public SurfaceViewWeb(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * Only the event callback is kept; the surface callbacks read it.
     */
    public void init(EglBaseHelper.Context sharedContext, @Nullable RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
    }

    public void init(EglBaseHelper.Context sharedContext, @Nullable RendererEvents rendererEvents, int[] configAttributes, @Nullable Object nativeSurfaceView) {
        this.rendererEvents = rendererEvents;
    }

    public void release() {
        this.rendererEvents = null;
    }

    public void clearImage() {
    }

    public void addFrameListener(@Nullable FrameListener frameListener, float scale) {
        addFrameListener(frameListener, scale, null);
    }

    /**
     * Each call schedules a single capture on the UI thread rather than registering the listener;
     * a null listener returns without scheduling anything.
     */
    public void addFrameListener(@Nullable FrameListener frameListener, float scale, @Nullable Object drawerParam) {
        if (frameListener == null) {
            return;
        }
        post(() -> captureFrame(frameListener, scale));
    }

    public void removeFrameListener(@Nullable FrameListener frameListener) {
        // Pending PixelCopy captures are not cancelled.
    }

    public void setForceStretch(boolean forceStretch) {
        this.forceStretch = forceStretch;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The spec sizes are taken whatever their mode, so under AT_MOST 1080x1920 the view takes
        // the full 1080x1920 rather than the size measured by the superclass.
        if (forceStretch) {
            int widthSpec = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpec = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(widthSpec, heightSpec);
        }
    }

    public void setScalingType(ScalingType scalingType) {
        requestLayout();
    }

    public void setScalingType(ScalingType scalingTypeMatchOrientation, ScalingType scalingTypeMismatchOrientation) {
        requestLayout();
    }

    public void setMirror(boolean mirrorAlongYAxis) {
    }

    public void setFpsReduction(float targetFps) {
    }

    public void disableFpsReduction() {
    }

    public void pauseVideo() {
    }

    public void setEnableHardwareScaler(boolean enableHardwareScaler) {
    }

    /**
     * Coordinates are normalized first, and a rect with no area disables cropping; the apply step
     * must run on the main thread, so calls from other threads are posted.
     */
    public void setSurfaceCrop(int left, int top, int right, int bottom) {
        updateSurfaceCropState(new Rect(left, top, right, bottom));
        // A disabled crop also clears the View clip here; the surface crop is then removed below.
        if (!surfaceCropEnabled) {
            setClipBounds(null);
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            applySurfaceCropsCompat(this, null);
        } else {
            post(() -> applySurfaceCropsCompat(this, null));
        }
    }

    /**
     * Reapplies the stored crop after the surface is created or resized; with cropping disabled it
     * returns without touching the surface.
     */
    private void applySurfaceCropCompat() {
        if (!surfaceCropEnabled) {
            return;
        }
        applySurfaceCropsCompat(this, null);
    }

    /**
     * Crops two views in one transaction so they change together. Returns true only when called on
     * the main thread and the transaction was applied; off the main thread the work is posted and
     * false is returned at once. The same view passed twice is updated with firstRect only.
     */
    static boolean setSurfaceCrops(
            @Nullable SurfaceViewWeb first,
            @Nullable Rect firstRect,
            @Nullable SurfaceViewWeb second,
            @Nullable Rect secondRect) {
        if (first == null && second == null) {
            return false;
        }
        if (first != null) {
            first.updateSurfaceCropState(firstRect);
        }
        if (second != null && second != first) {
            second.updateSurfaceCropState(secondRect);
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return applySurfaceCropsCompat(first, second);
        }
        // Cannot be null here, since the both-null case returned above.
        View target = second != null ? second : first;
        target.post(() -> applySurfaceCropsCompat(first, second));
        return false;
    }

    /**
     * Returns a copy so callers on other threads never see the rect change under them; null means
     * cropping is off.
     */
    private synchronized Rect copySurfaceCrop() {
        return surfaceCropEnabled ? new Rect(surfaceCrop) : null;
    }

    private synchronized void updateSurfaceCropState(@Nullable Rect crop) {
        if (crop == null) {
            surfaceCrop.setEmpty();
            surfaceCropEnabled = false;
            return;
        }
        // Negative edges clamp to 0 and right/bottom never fall below left/top. Example: (-10, 5,
        // 100, 3) becomes left 0, top 5, right 100, bottom max(5, 3) = 5, so the height is 0 and
        // cropping is disabled.
        int left = Math.max(0, crop.left);
        int top = Math.max(0, crop.top);
        surfaceCrop.set(left, top, Math.max(left, crop.right), Math.max(top, crop.bottom));
        surfaceCropEnabled = surfaceCrop.width() > 0 && surfaceCrop.height() > 0;
    }

    /**
     * Returns true only when a transaction was built and applied. Missing classes or methods
     * switch both views to View clipping from then on, while any other failure is swallowed and
     * leaves the views as they were.
     */
    private static boolean applySurfaceCropsCompat(@Nullable SurfaceViewWeb first, @Nullable SurfaceViewWeb second) {
        if (isSurfaceCropApiUnavailable(first, second)) {
            applySurfaceCropFallback(first);
            if (second != null && second != first) {
                applySurfaceCropFallback(second);
            }
            return false;
        }
        try {
            // Class lookups run on every call; the version check above keeps them from running
            // below API 29.
            Class<?> surfaceControlClass = Class.forName("android.view.SurfaceControl");
            Class<?> transactionClass = Class.forName("android.view.SurfaceControl$Transaction");
            Constructor<?> constructor = transactionClass.getConstructor();
            Method setWindowCrop = transactionClass.getMethod("setWindowCrop", surfaceControlClass, Rect.class);
            Method apply = transactionClass.getMethod("apply");
            Method setPosition = null;
            try {
                // Optional; without setPosition the crop is set without moving the surface.
                setPosition = transactionClass.getMethod("setPosition", surfaceControlClass, float.class, float.class);
            } catch (NoSuchMethodException ignored) {
            }
            Object transaction = constructor.newInstance();
            // With first null, this true seed lets the second view's result alone decide whether
            // the transaction is applied.
            boolean applied = first != null || second != null;
            if (first != null) {
                applied = applySurfaceCropToTransaction(first, transaction, setWindowCrop, setPosition);
            }
            if (second != null && second != first) {
                // The second view is added to the transaction even if the first one failed.
                applied = applied & applySurfaceCropToTransaction(second, transaction, setWindowCrop, setPosition);
            }
            if (applied) {
                apply.invoke(transaction);
                return true;
            }
        } catch (NoSuchMethodException | ClassNotFoundException ignored) {
            markSurfaceCropApiUnavailable(first);
            markSurfaceCropApiUnavailable(second);
            applySurfaceCropFallback(first);
            if (second != null && second != first) {
                applySurfaceCropFallback(second);
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static boolean isSurfaceCropApiUnavailable(@Nullable SurfaceViewWeb first, @Nullable SurfaceViewWeb second) {
        return Build.VERSION.SDK_INT < 29
                || (first != null && first.surfaceCropApiUnavailable)
                || (second != null && second != first && second.surfaceCropApiUnavailable);
    }

    private static void markSurfaceCropApiUnavailable(@Nullable SurfaceViewWeb view) {
        if (view == null || view.surfaceCropApiUnavailable) {
            return;
        }
        view.surfaceCropApiUnavailable = true;
        Log.w(TAG, "SurfaceControl window crop unavailable on this framework; falling back to View clipping, which may not clip the SurfaceView layer correctly");
    }

    private static boolean applySurfaceCropToTransaction(
            @Nullable SurfaceViewWeb view,
            Object transaction,
            Method setWindowCrop,
            @Nullable Method setPosition) throws Exception {
        if (view == null) {
            return false;
        }
        // Throws NoSuchMethodException if SurfaceView lacks getSurfaceControl, which sends the
        // caller into its fallback branch.
        Method getSurfaceControl = SurfaceView.class.getMethod("getSurfaceControl");
        Object surfaceControl = getSurfaceControl.invoke(view);
        // No SurfaceControl yet: this view reports false, and through the AND in the caller the
        // whole transaction is then not applied.
        if (surfaceControl == null) {
            return false;
        }
        Rect crop = view.copySurfaceCrop();
        if (setPosition != null) {
            int[] offset = new int[2];
            // Places the surface at the view's position in the window so the crop lines up with
            // the view.
            view.getLocationInWindow(offset);
            setPosition.invoke(transaction, surfaceControl, (float) offset[0], (float) offset[1]);
        }
        setWindowCrop.invoke(transaction, surfaceControl, crop);
        return true;
    }

    private static void applySurfaceCropFallback(@Nullable SurfaceViewWeb view) {
        if (view == null) {
            return;
        }
        // Falls back to clipping the View instead of the surface layer.
        Rect crop = view.copySurfaceCrop();
        if (crop == null) {
            view.setClipBounds(null);
        } else {
            view.setClipBounds(crop);
        }
    }

    /**
     * Puts the camera surface above the video surface. Needs two distinct views and API 29 or
     * later; every failure, including a surface not yet created, is ignored silently.
     */
    static void setSurfaceLayerOrder(@Nullable SurfaceViewWeb video, @Nullable SurfaceViewWeb camera) {
        if (video == null || camera == null || video == camera || Build.VERSION.SDK_INT < 29) {
            return;
        }
        try {
            Class<?> surfaceControlClass = Class.forName("android.view.SurfaceControl");
            Class<?> transactionClass = Class.forName("android.view.SurfaceControl$Transaction");
            Method getSurfaceControl = SurfaceView.class.getMethod("getSurfaceControl");
            Object videoSurface = getSurfaceControl.invoke(video);
            Object cameraSurface = getSurfaceControl.invoke(camera);
            if (videoSurface == null || cameraSurface == null) {
                return;
            }

            Constructor<?> constructor = transactionClass.getConstructor();
            Object transaction = constructor.newInstance();
            Method setLayer = transactionClass.getMethod("setLayer", surfaceControlClass, int.class);
            try {
                // Preferred path: both surfaces on the same base layer, then the camera placed one
                // step above the video relative to it.
                Method setRelativeLayer = transactionClass.getMethod("setRelativeLayer", surfaceControlClass, surfaceControlClass, int.class);
                setLayer.invoke(transaction, cameraSurface, MEDIA_SUB_LAYER);
                setLayer.invoke(transaction, videoSurface, MEDIA_SUB_LAYER);
                setRelativeLayer.invoke(transaction, cameraSurface, videoSurface, 1);
            } catch (Throwable ignored) {
                // Reached when setRelativeLayer is missing or fails: absolute layers with the
                // camera one higher. The transaction may already hold the earlier setLayer calls,
                // which these overwrite.
                setLayer.invoke(transaction, videoSurface, MEDIA_SUB_LAYER);
                setLayer.invoke(transaction, cameraSurface, MEDIA_OVERLAY_SUB_LAYER);
            }
            Method apply = transactionClass.getMethod("apply");
            apply.invoke(transaction);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The crop belongs to the surface, so a newly created surface needs it set again.
        applySurfaceCropCompat();
        RendererEvents events = this.rendererEvents;
        if (events != null) {
            // Fires on surface creation, before any frame is known to have been drawn.
            events.onFirstFrameRendered();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        applySurfaceCropCompat();
        RendererEvents events = this.rendererEvents;
        if (events != null) {
            // Reports the surface size rather than a decoded video size, with rotation fixed at 0.
            events.onFrameResolutionChanged(width, height, 0);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * On success the bitmap passes to the listener, which then owns it; on each failure path here
     * it is recycled and null is sent instead.
     */
    private void captureFrame(FrameListener frameListener, float scale) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            Log.w(TAG, "captureFrame skipped, view has no size");
            frameListener.onFrame(null);
            return;
        }

        // Example: a 1080x1920 view at scale 0.5 gives 540x960; a scale of 0 or below falls back
        // to 1, and a result under one pixel is raised to 1.
        float safeScale = scale > 0 ? scale : 1f;
        int bitmapWidth = Math.max(1, Math.round(getWidth() * safeScale));
        int bitmapHeight = Math.max(1, Math.round(getHeight() * safeScale));
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

        // The bitmap already exists at this point, so this path recycles it before reporting null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !getHolder().getSurface().isValid()) {
            Log.w(TAG, "captureFrame skipped, surface unavailable");
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            frameListener.onFrame(null);
            return;
        }

        // PixelCopy scales the surface content to the bitmap's size, so the scale chosen above
        // sets the output resolution.
        PixelCopy.request(this, bitmap, result -> {
            if (result == PixelCopy.SUCCESS) {
                frameListener.onFrame(bitmap);
                return;
            }
            Log.w(TAG, "PixelCopy failed, result=" + result);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            frameListener.onFrame(null);
        }, MAIN_HANDLER);
    }
}
