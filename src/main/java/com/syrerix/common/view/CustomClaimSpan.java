/*
 * A text span that draws its range in a fixed colour at an optional dp text size, without
 * underline, and does nothing on click.
 */
package com.syrerix.common.view;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

public class CustomClaimSpan extends ClickableSpan {
    private final int color;
    private final int textSize;

    public CustomClaimSpan(int color, int textSize) {
        this.color = color;
        this.textSize = textSize;
    }

    @Override
    public void onClick(@NonNull View view) {
        // 不处理点击
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(color);
        // A zero or negative size keeps the paint's current text size. Positive values are
        // converted through Global.dp2px.
        if (textSize > 0) {
            ds.setTextSize(Global.dp2px(textSize));
        }
        ds.setUnderlineText(false);
    }
}
