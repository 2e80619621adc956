package com.syrerix;

import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** The phone's surface views, for the start command: each holder has its surface, as on a phone. */
public final class ShadowPhoneSurfaces {
    private ShadowPhoneSurfaces() {
    }

    @Implements(SurfaceView.class)
    public static class Plain extends ShadowSurfaceView {
        private final Surface surface = new Surface();
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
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
