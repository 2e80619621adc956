/*
 * Reads the screen size in pixels from an activity's default display.
 */
package com.syrerix.widget.aviplayer.tool;

import android.app.Activity;
import android.util.DisplayMetrics;

public class MyDeviceInforHelper {
    /**
     * Created on first use and refilled by every call, so each getter reads its values right after
     * its own fill.
     */
    private static DisplayMetrics myDisplayMetrics;

    private static DisplayMetrics myGetDisplayMetrics() {
        if (myDisplayMetrics == null)
            myDisplayMetrics = new DisplayMetrics();
        return myDisplayMetrics;
    }

    public static int getHeight(Activity mActivity) {
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(myGetDisplayMetrics());
        return myGetDisplayMetrics().heightPixels;
    }

    public static int getWidth(Activity mActivity) {
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(myGetDisplayMetrics());
        return myGetDisplayMetrics().widthPixels;
    }

    public static int getRealHeight(Activity mActivity) {
        // getRealMetrics covers the whole display, while the getMetrics call in the other two
        // getters reports the application's display area.
        mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(myGetDisplayMetrics());
        return myGetDisplayMetrics().heightPixels;
    }

}
