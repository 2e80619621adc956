/*
 * Base popup that gives its subclass a touch interceptor tied to outside-touch mode, dip-to-pixel
 * conversion, and dimming of the host activity's window.
 */
package com.syrerix.widget.dialog.window;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class MyBasePopuwindow extends PopupWindow {

    MyBasePopuwindow(Context context) {
        super(context);
    }

    /**
     * 设置外部可点击，
     * PopupWindow.setOutsideTouchable(true)则点击Popupwindow之外的地方，Popupwindow会自动关闭
     * 缺点是无法将事件传递给后面的view，setFocusable也无法解决此问题， 故在setOutsideTouchable下设置此方法
     *
     */
    void setThisOutTouchCancel(final boolean outTouchcancel){
        setOutsideTouchable(outTouchcancel);
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With outside touches off, events are forwarded to the content view and consumed
                // when the popup is focusable; with outside touches on, false is returned and
                // PopupWindow handles the event itself, including dismissal on outside taps.
                if (!isOutsideTouchable()) {//外部不可触摸时，将事件交给内容视图
                    View view = getContentView();
                    if (view != null) {//设置事件传递
                        view.dispatchTouchEvent(event);
                    }
                }
                return isFocusable() && !isOutsideTouchable();
            }
        });


    }

    int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 180 dp at density 2.625 is
        // 472.5, giving 473.
        return (int) (dpValue * scale + 0.5f);
    }
    void setWindowFilter(float alpha, Activity activity){
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // alpha sets the opacity of the whole activity window and dimAmount sets how dark it is
        // behind; both get the same value.
        lp.alpha = alpha;
        lp.dimAmount = alpha;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // 背景变暗
        activity.getWindow().setAttributes(lp);
    }

    void dismssTheWindow(){
        this.dismiss();
    }
}
