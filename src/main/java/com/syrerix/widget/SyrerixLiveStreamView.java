package com.syrerix.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syrerix.SyrerixDeviceManager;
import com.syrerix.SyrerixLog;
import com.syrerix.SyrerixUtils;

import java.util.Locale;

/**
 * 视频播放控件
 */

public class SyrerixLiveStreamView extends FrameLayout {
    private static final String TAG = "Syrerix";

    private static final String TEST_PATH = Environment.getExternalStorageDirectory() + "/57.avi";
    /**
     * Delay in milliseconds before the first debug overlay refresh after attach and between each
     * later refresh.
     */
    private static final long TEST_FPS_TIMER_PERIOD = 1000;

    private VideoSurfaceView surfaceView;

    private String devId;
    private boolean debugFlag;
    private TextView testFpsTextView;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs this view, so the
     * refresh task and its text updates run on that thread.
     */
    private Handler testFpsHandler = new Handler();
    private Runnable testFpsTask = new Runnable() {
        @Override
        public void run() {
            // The shared byte counter is read and then reset to zero on each tick, so with a 1000
            // ms period the bps figure is roughly the bytes of the last second; 51200 bytes
            // counted since the previous tick show as bps:51200, then counting restarts from 0.
            int byteRate = SyrerixDeviceManager.bytesPerSecond;
            SyrerixDeviceManager.bytesPerSecond = 0;

            int videoRate = SyrerixDeviceManager.instance().testFps();
            // A null or empty connect mode becomes an empty string, giving text such as "fps:25
            // bps:51200 " with a trailing space.
            String msg = !TextUtils.isEmpty(SyrerixDeviceManager.p2pConnectMode) ? SyrerixDeviceManager.p2pConnectMode : "";
            msg = String.format(Locale.getDefault(), "fps:%d bps:%d %s", videoRate, byteRate, msg);

            if (testFpsTextView != null) {
                testFpsTextView.setText(msg);
            }

            // The task reposts itself, so it repeats until onDetachedFromWindow removes it.
            testFpsHandler.postDelayed(this, TEST_FPS_TIMER_PERIOD);
        }
    };

    public SyrerixLiveStreamView(Context context) {
        super(context);
        initComponents(context);
    }

    public SyrerixLiveStreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponents(context);
    }

    public SyrerixLiveStreamView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponents(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Polling runs only while attached and only when debugFlag is set; the flag is fixed at
        // construction, so the start here and the stop on detach always agree.
        if (debugFlag) {
            testFpsHandler.postDelayed(testFpsTask, TEST_FPS_TIMER_PERIOD);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (debugFlag) {
            testFpsHandler.removeCallbacks(testFpsTask);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void setBackground(Drawable background) {
        SyrerixLog.d(TAG, "v-widget setBackground");
    }

    private void initComponents(Context context) {

        // Must be set before the overlay check below and before any attach, since both it and the
        // attach and detach hooks read it.
        debugFlag = SyrerixUtils.isDebug(context);

        surfaceView = new VideoSurfaceView(context);
        // The surface view is its own holder callback, so creating and destroying the surface is
        // what binds and unbinds video output in the device manager.
        surfaceView.getHolder().addCallback(surfaceView);
        // -1 is MATCH_PARENT so video fills the frame; the overlay uses -2, WRAP_CONTENT, and is
        // added second so it draws on top.
        addView(surfaceView, new LayoutParams(-1, -1));

        if (debugFlag) {
            testFpsTextView = new TextView(context);
            testFpsTextView.setTextColor(Color.RED);
            addView(testFpsTextView, new LayoutParams(-2, -2));
        }
    }

    private class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
        private Context context;
        private String boundDevId;

        public VideoSurfaceView(Context context) {
            super(context);
            this.context = context;
        }

        public VideoSurfaceView(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.context = context;
        }

        public VideoSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            this.context = context;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            SyrerixLog.d(TAG, "v-widget surfaceCreated");
            // The id is copied when the surface is created, so setDeviceId must be called before
            // that; a later change only takes effect on the next surface creation.
            boundDevId = devId;
            SyrerixDeviceManager.instance().bindSurface(context, holder.getSurface(), boundDevId);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Size and format changes are only logged and not passed on to the device manager.
            SyrerixLog.d(TAG, "v-widget surfaceChanged, format is " + format + ", width is " + width + ", height is " + height);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            SyrerixLog.i(TAG, "v-widget surfaceDestroyed");
            // This unbinds the id that was bound when the surface was created.
            SyrerixDeviceManager.instance().unbindSurface(boundDevId);
        }

        @Override
        public void setBackground(Drawable background) {
            SyrerixLog.d(TAG, "v-widget setBackground");
        }
    }

    public void setDeviceId(String devId) {
        // Only stored here; it is read at the next surfaceCreated.
        this.devId = devId;
    }

    /**
     * start, pause and release have no effect; binding follows the surface lifecycle instead.
     */
    public void start() {
    }

    public void pause() {
    }

    public void release(boolean flag) {

    }

    /**
     * These getters return fixed values whatever the surface or device state.
     */
    public int getBufferPercentage() {
        return 0;
    }

    public boolean isPlaying() {
        return false;
    }

    public int getDuration() {
        return 0;
    }

    public int getCurrentPosition() {
        return 0;
    }
}
