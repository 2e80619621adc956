/*
 * Text view that shows the local date and time as yyyy-MM-dd HH:mm:ss and refreshes it once a
 * second. A ClockHandler on the main looper redraws on each message and reposts itself one second
 * later while the view is VISIBLE and updateFlag is set. Attaching starts the loop at once and
 * detaching drops pending messages. startRefreshTime and stopRefreshTime resume or halt the loop.
 */
package com.syrerix.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.syrerix.sdk.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SyrerixTextClockView extends AppCompatTextView {
    private static final long UPDATE_INTERVAL = 1000;
    private static final String FMT_CLOCK_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private AppCompatTextView mTextView;
    private ClockHandler mHandler;
    private boolean updateFlag;

    public SyrerixTextClockView(Context context) {
        super(context);
        init();
    }

    public SyrerixTextClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mTextView = this;
        mHandler = new ClockHandler(Looper.getMainLooper());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateFlag = true;
        // Immediate first tick, so the text is filled as soon as the view is attached rather than
        // a second later.
        mHandler.sendEmptyMessage(0);
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears every pending tick so no refresh runs after detach; updateFlag is left as it was.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // refreshTime writes through mTextView, so this view must carry the id rtc_clock. It is
        // set in init and set again here after XML inflation.
        mTextView = findViewById(R.id.rtc_clock);
        mTextView.setText("");
    }

    private void refreshTime() {
        Date date = new Date(System.currentTimeMillis());
        // 初始化格式化的类
        SimpleDateFormat formatObj = new SimpleDateFormat(FMT_CLOCK_DATE_TIME, Locale.getDefault());
        // 直接用我们上面生成的date对象来进行格式化
        String currentTime = formatObj.format(date);
        mTextView.setText(currentTime);
    }

    public void startRefreshTime() {
        updateFlag = true;
        // Needed to resume the loop, which ends as soon as a tick finds the view not VISIBLE or
        // updateFlag false.
        mHandler.sendEmptyMessageDelayed(0, UPDATE_INTERVAL);
    }

    public void stopRefreshTime() {
        mHandler.removeCallbacksAndMessages(null);
        updateFlag = false;
    }

    private class ClockHandler extends Handler {
        public ClockHandler(@NonNull Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            refreshTime();
            // Checks the view's own visibility flag, not whether it is on screen. Once this test
            // fails, no further message is queued.
            if (getVisibility() == View.VISIBLE && updateFlag)
                sendEmptyMessageDelayed(0, UPDATE_INTERVAL);
        }
    }
}
