package com.syrerix.common.view;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

import androidx.annotation.NonNull;

/**
 * A clickable text span drawn in a given colour without underline; the caller's onClick handles
 * the tap.
 */
public abstract class CustomClickableCloudSpan extends ClickableSpan {
    private final int color;

    public CustomClickableCloudSpan(int color) {
        this.color = color;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(color);
        ds.setUnderlineText(false);
    }
}
