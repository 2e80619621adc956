/*
 * Hosts a ViewPager and a row of dot views inside a FrameLayout, both built by finishConfig from
 * the list and settings stored by earlier chain calls. A main-thread Handler reposts the turn
 * Runnable to advance the page, wrapping to the first after the last; stopTimer and detaching from
 * the window remove it. The adapter must exist before finishConfig or either listener call, and
 * the ViewPager before addOnPageSelected, so that call order is required.
 */
package com.syrerix.common.banner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.syrerix.bean.DeviceListBean;

import java.util.List;

/**
 * Home device cards: a pager of BannerPagerAdapter pages with a dot per device, turned by a timer.
 * Built in a chain: initBanner, the add* settings, finishConfig, then the listeners.
 */
public class BannerViewPager extends FrameLayout {
    /**
     * Bound to the main looper so page turns run on the UI thread, where the ViewPager is changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<DeviceListBean.DeviceDataBean> list;
    private ViewPager viewPager;
    private LinearLayout points;
    private BannerPagerAdapter adapter;
    /**
     * -1 until addRoundCorners is called, and passed unchanged to the adapter in finishConfig.
     */
    private int roundCorners = -1;
    private int pointSize;
    private int pageMarginLeft, pageMarginRight;
    private int delay;
    /**
     * Advances one page and reschedules itself, and the modulo wraps, e.g. with 3 devices page 2
     * goes to 0. With one device or none it neither turns nor reposts, so the timer ends.
     */
    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            if (viewPager != null && list != null && list.size() > 1) {
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % list.size());
                handler.postDelayed(this, delay);
            }
        }
    };

    public interface OnClickBannerListener {
        /** type: see BannerPagerAdapter.OnClickListener. */
        void onBannerClick(DeviceListBean.DeviceDataBean bean, int type);
    }

    public interface OnPageSelectedListener {
        void onPageSelected(DeviceListBean.DeviceDataBean bean, int position);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** showPlay: whether the pages show their play button. */
    public BannerViewPager initBanner(List<DeviceListBean.DeviceDataBean> list, boolean showPlay) {
        // Cancels a pending turn from the previous list, so no turn runs against the new list
        // before finishConfig restarts the timer.
        stopTimer();
        this.list = list;
        // Casts the context, so the view must live in an Activity context or this throws
        // ClassCastException.
        adapter = new BannerPagerAdapter(list, (Activity) getContext());
        adapter.setShowPlay(showPlay ? 1 : 0);
        return this;
    }

    public BannerViewPager addRoundCorners(int roundCorners) {
        this.roundCorners = roundCorners;
        return this;
    }

    /** Gap in pixels around each dot. */
    public BannerViewPager addPoint(int pointSize) {
        this.pointSize = pointSize;
        return this;
    }

    public BannerViewPager addPageMargin(int left, int right) {
        this.pageMarginLeft = left;
        this.pageMarginRight = right;
        return this;
    }

    /** Turns to the next page every delay milliseconds once finishConfig has run. */
    public BannerViewPager addStartTimer(int delay) {
        this.delay = delay;
        return this;
    }

    public BannerViewPager finishConfig() {
        adapter.setmRoundCorners(roundCorners);
        // a list laid out again stays on the page shown
        int current = viewPager == null ? 0 : viewPager.getCurrentItem();
        viewPager = new ViewPager(getContext());
        viewPager.setPadding(pageMarginLeft, 0, pageMarginRight, 0);
        viewPager.setAdapter(adapter);
        // Clamps the kept index: if the new list is shorter, e.g. page 4 of a 3-item list, it
        // falls back to 0.
        viewPager.setCurrentItem(current < list.size() ? current : 0, false);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        points = new LinearLayout(getContext());
        // Dot diameter is 6 dp converted to pixels, while pointSize only sets the margin on each
        // side.
        int dot = (int) (6 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < list.size(); i++) {
            View point = new View(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dot, dot);
            lp.setMargins(pointSize, pointSize, pointSize, pointSize);
            points.addView(point, lp);
        }
        addView(points, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // Colors the dots for the starting page here, because the page-change listener is only
        // added later by addOnPageSelected.
        markPoint(viewPager.getCurrentItem());
        // A delay of 0, the default, leaves the timer off.
        if (delay > 0) {
            handler.postDelayed(turn, delay);
        }
        return this;
    }

    public BannerViewPager addBannerListener(OnClickBannerListener listener) {
        // Adapts the banner listener to the adapter's click callback by method reference, passing
        // bean and type through.
        adapter.setOnClickImagesListener(listener::onBannerClick);
        return this;
    }

    public BannerViewPager addOnPageSelected(OnPageSelectedListener listener) {
        // Needs finishConfig first, since viewPager is null until then; dot highlighting follows
        // page changes only once this listener is added.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markPoint(position);
                listener.onPageSelected(list.get(position), position);
            }
        });
        return this;
    }

    public void stopTimer() {
        handler.removeCallbacks(turn);
    }

    /**
     * Builds a new oval drawable for every dot on each call, filling only the dot at position with
     * #236EFF and the rest light gray.
     */
    private void markPoint(int position) {
        for (int i = 0; i < points.getChildCount(); i++) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(i == position ? Color.parseColor("#236EFF") : Color.LTGRAY);
            points.getChildAt(i).setBackground(shape);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the pending turn so the handler stops reposting once the view leaves the window.
        stopTimer();
        super.onDetachedFromWindow();
    }
}
