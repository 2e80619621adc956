/*
 * Consumes taps on the ad badge so they do not reach the splash view's click-through listener.
 */
package com.welnolor.sdk.adx.internal.view;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {
    public final void onClick(View view) {
    }
}
