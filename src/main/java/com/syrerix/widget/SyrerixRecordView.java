/*
 * Recording indicator: a vertical stack of a blinking record icon over an elapsed-time label,
 * hidden until showRecordAnimation is called. A WkHeartBeatTool runs recTask every 500 ms on a
 * pool thread, and the task counts beats and posts each icon change to the UI thread. The tool is
 * shut down and dropped on detach and rebuilt on the next attach. The caller pushes elapsed
 * seconds through setRecordDuration.
 */
package com.syrerix.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrerix.SyrerixLog;
import com.syrerix.SyrerixUtils;
import com.syrerix.sdk.R;
import com.syrerix.widget.aviplayer.bean.HeartBeatTask;
import com.syrerix.widget.aviplayer.tool.WkHeartBeatTool;

public class SyrerixRecordView extends LinearLayout {
    private static final String TAG = "Syrerix";
    private WkHeartBeatTool wkHeartBeatTool = new WkHeartBeatTool();
    private static final float SP_TEXT_VIEW_SIZE = 10f;//单位sp
    private static final int DP_IMG_VIEW_WIDTH = 30;//单位dp
    private static final String DEFAULT_TEXT = "00:00";
    private TextView tvCurInterval;
    private ImageView imgViewRec;
    /**
     * Beat counter that only recTask updates and that is never reset, so a restarted blink
     * continues from the parity where it stopped.
     */
    private int heartBeat;
    /**
     * Runs on the tool's pool thread, so the icon swap is posted to the view's UI thread. Odd
     * beats show the red icon and even beats the empty one. The first beat (count 1) is red, so at
     * 500 ms each state lasts half a second and one full blink takes a second.
     */
    private final HeartBeatTask recTask = new HeartBeatTask() {
        @Override
        public void run() {
            heartBeat++;
            post(new Runnable() {
                @Override
                public void run() {
                    if (heartBeat % 2 == 0)
                        imgViewRec.setImageResource(R.mipmap.ic_rec_null);
                    else
                        imgViewRec.setImageResource(R.mipmap.ic_rec_red);
                }
            });
        }
    };

    public SyrerixRecordView(Context context) {
        super(context);
        initViews(context);
    }

    public SyrerixRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public SyrerixRecordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    public SyrerixRecordView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Recreates the tool dropped in onDetachedFromWindow so a reattached view can blink again;
        // the new tool starts with no running tasks.
        if (wkHeartBeatTool == null) {
            wkHeartBeatTool = new WkHeartBeatTool();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // After detach the tool is shut down and the field is null until the view is attached
        // again, so show and hide must not be called while it is detached.
        if (wkHeartBeatTool != null) {
            wkHeartBeatTool.shutDownAll();
            wkHeartBeatTool = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void setBackground(Drawable background) {
        // Drops the given drawable and only logs, so no background is applied through this method.
        SyrerixLog.d(TAG,"v-widget setBackground");
    }

    private void initViews(Context context) {
        // Starts hidden so the indicator appears only once showRecordAnimation runs.
        setVisibility(View.INVISIBLE);
        final int viewWidth = DP_IMG_VIEW_WIDTH;
        setOrientation(LinearLayout.VERTICAL);
        // 添加子View - light
        imgViewRec = new ImageView(context);
        // The icon has a fixed 30 dp width and wrap-content height, and FIT_END aligns the scaled
        // image to the end of those bounds.
        imgViewRec.setScaleType(ImageView.ScaleType.FIT_END);
        imgViewRec.setImageResource(R.mipmap.ic_rec_red);
        int imgWidth = SyrerixUtils.dp2px(context, viewWidth);
        LayoutParams imgParams = new LayoutParams(imgWidth, LayoutParams.WRAP_CONTENT);
        imgViewRec.setLayoutParams(imgParams);
        addView(imgViewRec);
        // 添加子View - text
        tvCurInterval = new TextView(context);
        tvCurInterval.setText(DEFAULT_TEXT);
        tvCurInterval.setTextColor(Color.WHITE);
        tvCurInterval.setTextSize(TypedValue.COMPLEX_UNIT_SP, SP_TEXT_VIEW_SIZE);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvCurInterval.setLayoutParams(textParams);
        addView(tvCurInterval);
    }

    /**
     * 开启录像显示，点烁
     */
    public void showRecordAnimation() {
        setVisibility(View.VISIBLE);
        // The tool keys the task by recTask's name, so repeated calls while blinking do not
        // schedule a second copy. The first beat fires at once.
        wkHeartBeatTool.startTheBeatAction(recTask, 500);
    }

    /**
     * 停止录像显示
     */
    public void hideRecordAnimation() {
        setVisibility(View.INVISIBLE);
        // Cancels the repeating beat by the same task name used to start it, so a later show can
        // start it again.
        wkHeartBeatTool.shutDownTheBeatAction(recTask);
    }

    /**
     * 设置录像已经录了多长时间
     */
    public void setRecordDuration(int second) {
        // Only the label changes here. The text comes from SyrerixUtils.formatSeconds and replaces
        // the 00:00 default.
        final String formatSeconds = SyrerixUtils.formatSeconds(second);
        tvCurInterval.setText(formatSeconds);
    }
}
