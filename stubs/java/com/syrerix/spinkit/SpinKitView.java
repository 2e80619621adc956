/*
 * Stand-in for Android-SpinKit's SpinKitView (repackaged here as com.syrerix.spinkit; the library
 * is not served): a plain indeterminate progress spinner.
 */
package com.syrerix.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {
    public SpinKitView(Context context) {
        this(context, null);
    }

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
