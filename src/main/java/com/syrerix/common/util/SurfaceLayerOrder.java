/*
 * Reorders two SurfaceViews through reflection on SurfaceControl.Transaction so that the camera
 * surface is composited directly above the controller surface. Both surfaces first get the same
 * negative z, and then the camera is placed one step above the controller, relative to it. If the
 * relative call cannot be used, fixed z values of -2 for the controller and -1 for the camera are
 * set instead. Every change goes into one transaction that is applied at the end, so a reflection
 * failure before apply leaves both surfaces as they were.
 */
package com.syrerix.common.util;

import android.os.Build;
import android.view.SurfaceView;

import androidx.annotation.Nullable;

/**
 * 通过反射调用 SurfaceControl.Transaction 调整两个 SurfaceView 的层级，使第二个叠在第一个之上。
 * <p>
 * 仅在 {@link Build.VERSION_CODES#Q API 29+} 执行。
 */
public final class SurfaceLayerOrder {

    private SurfaceLayerOrder() {
    }

    private static final int MEDIA_SUB_LAYER = -2;
    private static final int MEDIA_OVERLAY_SUB_LAYER = -1;

    public static void setLayerOrder(@Nullable SurfaceView controller, @Nullable SurfaceView camera) {
        // Null or identical views leave nothing to reorder.
        if (controller == null || camera == null || controller == camera) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        try {
            Class<?> surfaceControlCls = Class.forName("android.view.SurfaceControl");
            Class<?> transactionCls = Class.forName("android.view.SurfaceControl$Transaction");
            java.lang.reflect.Method getSc = SurfaceView.class.getMethod("getSurfaceControl");
            Object ctrlSc = getSc.invoke(controller);
            Object camSc = getSc.invoke(camera);
            // getSurfaceControl can return null while a surface has not been created, and in that
            // case this method returns without changing anything.
            if (ctrlSc == null || camSc == null) {
                return;
            }
            Object tx = transactionCls.getConstructor().newInstance();
            java.lang.reflect.Method setLayer = transactionCls.getMethod("setLayer", surfaceControlCls, int.class);
            try {
                java.lang.reflect.Method setRelativeLayer = transactionCls
                        .getMethod("setRelativeLayer", surfaceControlCls, surfaceControlCls, int.class);
                setLayer.invoke(tx, camSc, MEDIA_SUB_LAYER);
                setLayer.invoke(tx, ctrlSc, MEDIA_SUB_LAYER);
                // A z of 1 relative to the controller puts the camera just above it, inside the
                // controller's negative layer.
                setRelativeLayer.invoke(tx, camSc, ctrlSc, 1);
            } catch (Throwable ignored) {
                // setRelativeLayer 不可用时，分别设置两者的层级
                setLayer.invoke(tx, ctrlSc, MEDIA_SUB_LAYER);
                setLayer.invoke(tx, camSc, MEDIA_OVERLAY_SUB_LAYER);
            }
            transactionCls.getMethod("apply").invoke(tx);
        } catch (Throwable ignored) {
        }
    }
}
