/*
 * An image view for a grid cell that draws an optional caption near the bottom-right and a check
 * mark in the top-right while its media item is chosen. The selection state lives in the
 * DeviceMediaBean rather than in the view, so it is shared with whoever holds the bean. A touch
 * toggles it on release only when the bean allows selection. onDraw and onTouchEvent both read the
 * bean, so the view must be built with the bean-taking constructor.
 */
package com.syrerix.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.syrerix.bean.DeviceMediaBean;
import com.syrerix.v720.R;

public class AssNineGridViewWrapper extends AppCompatImageView {
    DeviceMediaBean deviceMediaBean;
    /**
     * The bean is assigned only after the constructor chain has run.
     */
    public AssNineGridViewWrapper(Context context, AttributeSet attrs,DeviceMediaBean deviceMediaBean) {
        this(context, null);
        this.deviceMediaBean=deviceMediaBean;
    }

    public AssNineGridViewWrapper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 要显示在图片右下角的文本内容
     */
    private String msg;
    /**
     * 文字大小
     */
    private float textSize;
    /**
     * 文字颜色
     */
    private int textColor;

    private float checkBoxSize;

    private String imgId;

    private Drawable checkBoxDrawable;

    /**
     * 是否可点击
     */
    private boolean isClickable;

    /**
     * Read straight from the bean, so there is no separate checked field to keep in sync.
     */
    public boolean isChecked() {
        return this.deviceMediaBean.isChoose();
    }


    private TextPaint textPaint;

    @SuppressLint("UseCompatLoadingForDrawables")
    public AssNineGridViewWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.msg = "";
        this.textSize = 14;
        this.textColor = Color.WHITE;
        this.checkBoxSize = 50;
        this.isClickable = false;
        // Replaces the raw value with 14sp in pixels; at a density scale of 2 this is 28px.
        this.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getContext().getResources().getDisplayMetrics());
        textPaint = new TextPaint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        checkBoxDrawable= getResources().getDrawable(R.mipmap.yes);

    }

    public String getImgId() {
        return imgId;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public float getTextSize() {
        return this.textSize;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the image reference once the view leaves the window.
        this.setImageDrawable(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = 0, right = 0, bottom = 0;
        if (msg != null && msg.length() > 0) {
            width = textPaint.measureText(msg);

            // The paint is centre-aligned, so x is the text's centre, leaving a right margin of a
            // tenth of the text width. Example: in a 300px view, 100px of text is centred at 240
            // and spans 190 to 290, with its baseline 20px above the bottom.
            right = getWidth() - width * 0.6f;

            bottom = getHeight() - 20;
            canvas.drawText(msg, right, bottom, textPaint);
        }

        // 在右上角绘制选中标记
        if (deviceMediaBean.isChoose() && checkBoxDrawable != null) {
            // A 50px square inset 10px from the top and right edges; in a 300px-wide view its
            // bounds are 240,10,290,60.
            right = getWidth() - this.checkBoxSize - 10;
            bottom = 10;
            checkBoxDrawable.setBounds((int)right, (int)bottom, (int)(right+this.checkBoxSize), (int)(bottom+this.checkBoxSize));
            checkBoxDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When selectable, every event is consumed so the gesture's ACTION_UP arrives, toggling
        // once per tap.
        if(!deviceMediaBean.isCanSelected()){
            return super.onTouchEvent(event);
        }else {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setChecked(!isChecked());
            }
            return true;
        }


    }

    public void setCheckBoxDrawable(Drawable checkBoxDrawable) {
        this.checkBoxDrawable = checkBoxDrawable;
        invalidate();
    }

    /**
     * Writes through to the bean, then redraws the check mark.
     */
    public void setChecked(boolean isChecked) {
        deviceMediaBean.setChoose(isChecked);
        invalidate();
    }

    public void setClickableNew(boolean clickable) {
        this.isClickable = clickable;
        invalidate();
    }

    public void setImgId(String id) {
        this.imgId = id;
    }

    /**
     * A null or empty message turns caption drawing off.
     */
    public void setMsg(String msg) {
        this.msg = msg;
        invalidate();
    }

    /**
     * The paint is updated too, since drawing uses the paint rather than the field.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
        textPaint.setColor(textColor);
        invalidate();
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        textPaint.setTextSize(textSize);
        invalidate();
    }

}
