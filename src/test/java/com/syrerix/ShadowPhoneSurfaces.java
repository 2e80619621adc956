package com.syrerix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import gpu.ShadowEglRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The phone's surface views, for the start command: each holder has its surface (an image reader's, which is valid in
 * both graphics modes) framed by the view, whose canvas draws the picture on it (a playback's frames), and tells its
 * callbacks so once the view is in a window, as on a phone.
 */
public final class ShadowPhoneSurfaces {
    private ShadowPhoneSurfaces() {
    }

    @Implements(SurfaceView.class)
    public static class Plain extends ShadowSurfaceView {
        private final ImageReader reader = ImageReader.newInstance(1, 1, PixelFormat.RGBA_8888, 1);
        private final Surface surface = reader.getSurface();
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }

            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, realView.getWidth(), realView.getHeight());
            }

            @Override
            public Canvas lockCanvas() {
                drawing = Bitmap.createBitmap(Math.max(1, realView.getWidth()), Math.max(1, realView.getHeight()), Bitmap.Config.ARGB_8888);
                return new Canvas(drawing);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                ShadowEglRenderer.draw(surface, drawing);
            }
        };
        private volatile Bitmap drawing;

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Implementation
        @Override
        protected void onAttachedToWindow() {
            for (SurfaceHolder.Callback callback : new java.util.ArrayList<>(holder.getCallbacks())) {
                if (!(callback instanceof GLSurfaceView)) callback.surfaceCreated(holder); // its GL thread doesn't run here
            }
        }
    }

    /** An OpenGL one, whose pause and resume don't wait for a GL thread (as Robolectric's own shadow). */
    @Implements(GLSurfaceView.class)
    public static class OpenGl extends Plain {
        @Implementation
        protected void onPause() {
        }

        @Implementation
        protected void onResume() {
        }
    }
}
