/*
 * Keeps one process-wide SharedEglBase whose context implements WebRTC's EglBase14.Context
 * interface. It is created on the first request, and callers get that same instance until
 * releaseSharedEglBase clears it; the next request then builds a fresh one.
 */
package com.syrerix.webrtc;

/**
 * EGL 共享工具（最小占位实现）
 * getSharedEglBase() 返回一个带 getEglBaseContext() 的对象，这里仅返回一个不透明上下文。
 */
public final class EglBaseHelper {
    private EglBaseHelper() {}

    // small opaque context placeholder
    public static final class Context implements org.webrtc.EglBase14.Context {
        private Context() {}

        /** Shares no context: each renderer that inits with it makes its own. */
        @Override
        public android.opengl.EGLContext getRawContext() {
            return android.opengl.EGL14.EGL_NO_CONTEXT;
        }

        @Override
        public long getNativeEglContext() {
            // A zero native handle, matching the absent raw context above.
            return 0L;
        }
    }

    public static final class SharedEglBase {
        private final Context eglBaseContext = new Context();

        public Context getEglBaseContext() {
            return eglBaseContext;
        }

        public void release() {
            // no-op placeholder
        }
    }

    /**
     * volatile so the unlocked first read in getSharedEglBase sees a fully built instance
     * published by another thread.
     */
    private static volatile SharedEglBase sharedEglBase;

    public static SharedEglBase getSharedEglBase() {
        SharedEglBase sb = sharedEglBase;
        // Double-checked locking: the lock is taken only while no instance exists, and the field
        // is re-read under it so racing callers share one object.
        if (sb == null) {
            synchronized (EglBaseHelper.class) {
                if (sharedEglBase == null) {
                    sharedEglBase = new SharedEglBase();
                }
                sb = sharedEglBase;
            }
        }
        return sb;
    }

    public static void releaseSharedEglBase() {
        // Uses the same lock as creation; a second call finds null and does nothing.
        synchronized (EglBaseHelper.class) {
            if (sharedEglBase != null) {
                sharedEglBase.release();
                sharedEglBase = null;
            }
        }
    }
}
