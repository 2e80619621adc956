/*
 * Probes NaxPlayer, its frame callback interface and NaxGLRender once, at class load, for
 * track-aware members, and keeps each found Method in a static field that is null when the member
 * is absent. The public wrappers call a found method reflectively. Where a single-track call
 * exists, they fall back to it when the probe found nothing or the reflective call threw. Wrappers
 * with no single-track equivalent do nothing in that case. isMultiTrackSupported and
 * getMultiTrackSupportStatus combine the same probe results into one flag and a readable list of
 * what is missing.
 */
package com.syrerix.common.sdk;

import com.syrerix.common.util.LogUtil;
import com.syrerix.media.NaxPlayer;
import com.syrerix.video.NaxGLRender;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reflection-based access to optional multi-track NaxPlayer APIs, falling back to the
 * single-track calls where they are not available.
 */
public final class NaxPlayerCompat {
    private static final String TAG = "NaxPlayerCompat";
    /**
     * Tries the boxed Integer signature first, then the primitive int one, and the first match
     * wins; either works with invokeOptional, which passes the track id boxed.
     */
    private static final Method REMOVE_FRAME_CALLBACK = findFirstMethod(
            "removeMjpegFrameCallback",
            new Class<?>[]{Integer.class, NaxPlayer.INaxVideoFrameCallback.class},
            new Class<?>[]{int.class, NaxPlayer.INaxVideoFrameCallback.class});
    private static final Method CLEAR_VIDEO_FRAME =
            findMethod("clearVideoFrame", int.class);
    private static final Method TAKE_VIDEO_FRAME_SHOT_BY_TRACK =
            findMethod("takeVideoFrameShot", int.class);
    private static final Method GET_VIDEO_FRAME_BY_TRACK =
            findMethod("getVideoFrame", int.class);
    private static final Method START_MUX_BY_TRACK =
            findMethod("startMux", String.class, String.class, long.class, double.class,
                    int.class, int.class, int.class, int.class, int.class, double.class,
                    boolean.class, int.class);
    private static final Method RESET_VIDEO_TRACK_STATE =
            findMethod("resetVideoTrackState");
    private static final Method IS_DUAL_TRACK_MODE =
            findMethod("isDualTrackMode");
    /**
     * Looked up on the callback interface rather than on the player, and only its presence is
     * used, in the support check.
     */
    private static final Method TRACKED_FRAME_CALLBACK =
            findFrameCallbackMethod("onVideoFrame", int.class, boolean.class, int.class,
                    int.class, byte[].class);
    /**
     * Evaluated once at class load, like the Method lookups, so every later check reads a fixed
     * answer.
     */
    private static final boolean TRACK_RENDERER_SUPPORTED = hasPerTrackRenderer();

    /**
     * Set by the first isMultiTrackSupported call so that later calls skip the log line.
     */
    private static volatile boolean supportLogged;

    private NaxPlayerCompat() {
    }

    public static void clearVideoFrame(NaxPlayer player, int trackId) {
        invokeOptional(CLEAR_VIDEO_FRAME, player, trackId);
    }

    public static void startMux(NaxPlayer player, String filePath, String sn,
                                long startTime, double fps, int dualTrackMode, int width, int height,
                                int videoBitrate, int vbr, double playSpeed,
                                boolean autoStop, int trackType) {
        if (START_MUX_BY_TRACK != null) {
            try {
                // The primitive arguments are boxed into the varargs array and unboxed again by
                // Method.invoke to match the probed long, double, int and boolean parameters.
                START_MUX_BY_TRACK.invoke(player, filePath, sn, startTime, fps, dualTrackMode,
                        width, height, videoBitrate, vbr, playSpeed, autoStop, trackType);
                return;
            } catch (ReflectiveOperationException | RuntimeException e) {
                LogUtil.w("NaxPlayerCompat startMux(track) failed: " + e.getMessage());
            }
        }
        // Reached when the track-aware overload is absent or its call threw, including an
        // exception raised inside it; this overload takes no trackType, so that argument is
        // dropped.
        player.startMux(filePath, sn, startTime, fps, dualTrackMode, width, height,
                videoBitrate, vbr, playSpeed, autoStop);
    }

    public static void resetVideoTrackState(NaxPlayer player) {
        invokeOptional(RESET_VIDEO_TRACK_STATE, player);
    }

    public static boolean isDualTrackMode(NaxPlayer player) {
        // An absent method and a null player both read as single-track mode.
        if (IS_DUAL_TRACK_MODE == null || player == null) return false;
        try {
            Object result = IS_DUAL_TRACK_MODE.invoke(player);
            // Comparing against Boolean.TRUE turns a null or non-Boolean result into false instead
            // of throwing.
            return Boolean.TRUE.equals(result);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LogUtil.w("NaxPlayerCompat isDualTrackMode failed: " + e.getMessage());
            return false;
        }
    }

    public static byte[] takeVideoFrameShot(NaxPlayer player, int trackType) {
        if (TAKE_VIDEO_FRAME_SHOT_BY_TRACK != null) {
            try {
                // A result that is not a byte array throws ClassCastException, which is caught
                // below and leads to the single-track snapshot.
                return (byte[]) TAKE_VIDEO_FRAME_SHOT_BY_TRACK.invoke(player, trackType);
            } catch (ReflectiveOperationException | RuntimeException e) {
                LogUtil.w("NaxPlayerCompat takeVideoFrameShot(track) failed: " + e.getMessage());
            }
        }
        return player.takeVideoFrameShot();
    }

    public static boolean isMultiTrackSupported() {
        // Every probe must have succeeded; one missing piece, such as the renderer check, makes
        // the whole answer false.
        boolean supported = REMOVE_FRAME_CALLBACK != null
                && CLEAR_VIDEO_FRAME != null
                && TAKE_VIDEO_FRAME_SHOT_BY_TRACK != null
                && GET_VIDEO_FRAME_BY_TRACK != null
                && START_MUX_BY_TRACK != null
                && RESET_VIDEO_TRACK_STATE != null
                && IS_DUAL_TRACK_MODE != null
                && TRACKED_FRAME_CALLBACK != null
                && TRACK_RENDERER_SUPPORTED;
        if (!supportLogged) {
            supportLogged = true;
            if (supported) {
                LogUtil.i(TAG, "multi-track media API supported");
            } else {
                // The status string names each missing piece, so the log shows exactly which
                // probes failed.
                LogUtil.e(TAG, "multi-track media API unavailable: " + getMultiTrackSupportStatus());
            }
        }
        return supported;
    }

    public static String getMultiTrackSupportStatus() {
        StringBuilder missing = new StringBuilder();
        appendMissing(missing, "removeMjpegFrameCallback(track)", REMOVE_FRAME_CALLBACK == null);
        appendMissing(missing, "clearVideoFrame(track)", CLEAR_VIDEO_FRAME == null);
        appendMissing(missing, "takeVideoFrameShot(track)", TAKE_VIDEO_FRAME_SHOT_BY_TRACK == null);
        appendMissing(missing, "getVideoFrame(track)", GET_VIDEO_FRAME_BY_TRACK == null);
        appendMissing(missing, "startMux(track)", START_MUX_BY_TRACK == null);
        appendMissing(missing, "resetVideoTrackState", RESET_VIDEO_TRACK_STATE == null);
        appendMissing(missing, "isDualTrackMode", IS_DUAL_TRACK_MODE == null);
        appendMissing(missing, "onVideoFrame(track)", TRACKED_FRAME_CALLBACK == null);
        appendMissing(missing, "per-track GL renderer", !TRACK_RENDERER_SUPPORTED);
        // With only clearVideoFrame and startMux absent this yields "missing
        // clearVideoFrame(track), startMux(track)"; with nothing absent it yields "ok".
        return missing.length() == 0 ? "ok" : "missing " + missing;
    }

    private static void appendMissing(StringBuilder builder, String name, boolean missing) {
        if (!missing) return;
        // The separator goes only between entries, never before the first one.
        if (builder.length() > 0) builder.append(", ");
        builder.append(name);
    }

    public static void removeMjpegFrameCallback(NaxPlayer player, int trackType,
                                                NaxPlayer.INaxVideoFrameCallback callback) {
        if (REMOVE_FRAME_CALLBACK != null) {
            invokeOptional(REMOVE_FRAME_CALLBACK, player, trackType, callback);
        } else if (player != null) {
            try {
                // Without the track-aware removal, a null callback is registered for the track to
                // clear it, and the callback argument is not consulted on this path.
                player.addMjpegFrameCallback(trackType, null);
            } catch (RuntimeException e) {
                LogUtil.w("NaxPlayerCompat clear legacy frame callback failed: " + e.getMessage());
            }
        }
    }

    /**
     * Logs and swallows every reflective or runtime failure, so callers of the optional wrappers
     * never see an exception, and a null method or player makes the call a no-op.
     */
    private static void invokeOptional(Method method, NaxPlayer player, Object... args) {
        if (method == null || player == null) return;
        try {
            method.invoke(player, args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LogUtil.w("NaxPlayerCompat optional media API failed: " + e.getMessage());
        }
    }

    /**
     * Returns null only when none of the given parameter lists matches.
     */
    private static Method findFirstMethod(String name, Class<?>[]... parameterSets) {
        for (Class<?>[] parameters : parameterSets) {
            Method method = findMethod(name, parameters);
            if (method != null) return method;
        }
        return null;
    }

    private static Method findMethod(String name, Class<?>... parameters) {
        try {
            // getMethod sees only public methods, inherited ones included, so a non-public
            // overload counts as missing.
            return NaxPlayer.class.getMethod(name, parameters);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    private static Method findFrameCallbackMethod(String name, Class<?>... parameters) {
        try {
            return NaxPlayer.INaxVideoFrameCallback.class.getMethod(name, parameters);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    private static boolean hasPerTrackRenderer() {
        try {
            // getDeclaredField looks only at fields declared on NaxGLRender itself, not at its
            // superclasses.
            Field field = NaxGLRender.class.getDeclaredField("renderingTrackId");
            // A static track id is shared by all renderers, so it cannot be per track.
            return !Modifier.isStatic(field.getModifiers());
        } catch (NoSuchFieldException ignored) {
            // The field being absent altogether is treated as per-track support.
            return true;
        } catch (LinkageError | RuntimeException e) {
            LogUtil.w("NaxPlayerCompat renderer capability probe failed: " + e.getMessage());
            return false;
        }
    }
}
