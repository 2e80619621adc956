/*
 * An image view that shows one drawable at rest and another while a finger is down, both read from
 * XML attributes, and reports each press and release to an optional listener. Every constructor
 * runs init, which reads the two images once, rescales them if both a width and a height are
 * given, and shows the default image. onTouchEvent swaps the images on down, up and cancel, and
 * setDefaultImage and setPressedImage let callers switch images without a touch and without
 * notifying the listener.
 */
package com.syrerix.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.syrerix.v720.R;

public class CustomView extends AppCompatImageView {
    /**
     * Stays null until setButtonStateListener is called; while null, touches only swap images.
     */
    private ButtonStateListener mListener;
    private Drawable mDefaultImage;
    private Drawable mPressedImage;

    public CustomView(Context context) {
        super(context);
        init(context, null);
    }

    public CustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }
    /**
     * Only a BitmapDrawable is rescaled, with filtering, to exactly targetWidth by targetHeight,
     * ignoring aspect ratio: a 200x100 bitmap with targets 48 and 48 becomes 48x48. Vector, shape
     * and other drawables come back unchanged at their own size.
     */
    private Drawable compressDrawableToBitmap(Drawable drawable, int targetWidth, int targetHeight) {
        if (drawable instanceof BitmapDrawable) {
            Bitmap originalBitmap = ((BitmapDrawable) drawable).getBitmap();
            Bitmap compressedBitmap = Bitmap.createScaledBitmap(originalBitmap, targetWidth, targetHeight, true);
            return new BitmapDrawable(getResources(), compressedBitmap);
        }
        return drawable;
    }

    /**
     * The image is swapped before the listener runs, so the listener already sees the pressed
     * image on screen.
     */
    private void handlePressAction() {
        if (mPressedImage != null) {
            setImageDrawable(mPressedImage);
        }
        if (mListener != null) {
            mListener.onButtonPressed();
        }
    }

    private void handleReleaseAction() {
        if (mDefaultImage != null) {
            setImageDrawable(mDefaultImage);
        }
        if (mListener != null) {
            mListener.onButtonReleased();
        }
    }

    private void init(Context context, AttributeSet attrs) {
        // From the one-argument constructor attrs is null, so every attribute takes its default
        // and both images stay null.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomView);
        try {
            // Attribute indices within R.styleable.CustomView
            mDefaultImage = typedArray.getDrawable(R.styleable.CustomView_defaultImage);
            mPressedImage = typedArray.getDrawable(R.styleable.CustomView_pressedImage);
            int height = typedArray.getDimensionPixelSize(R.styleable.CustomView_imageHeight, 0);
            int width = typedArray.getDimensionPixelSize(R.styleable.CustomView_imageWidth, 0);
            // Both dimensions must be positive; if either attribute is missing it reads as 0 and
            // the images keep their intrinsic size.
            if (mDefaultImage != null && height > 0 && width > 0) {
                mDefaultImage = compressDrawableToBitmap(mDefaultImage, width, height);
            }
            if (mPressedImage != null && height > 0 && width > 0) {
                mPressedImage = compressDrawableToBitmap(mPressedImage, width, height);
            }
        } finally {
            // Recycling in finally returns the array even when loading a drawable throws.
            typedArray.recycle();
        }
        if (mDefaultImage != null) {
            setImageDrawable(mDefaultImage);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Returning true on down is what keeps the later up or cancel events coming to this
            // view, so the default image gets restored.
            case MotionEvent.ACTION_DOWN:
                handlePressAction();
                return true;
            case MotionEvent.ACTION_UP:
                handleReleaseAction();
                Log.d("CustomView", "onTouchEvent: ACTION_UP");
                return true;
            // A cancel, for example when a parent takes over the gesture, is handled like a
            // release so the pressed image does not stick.
            case MotionEvent.ACTION_CANCEL:
                handleReleaseAction();
                return true;
        }
        return false;
    }

    public void setButtonStateListener(ButtonStateListener listener) {
        mListener = listener;
    }

    /**
     * Any exception from setting the image is swallowed, and the listener is not called.
     */
    public void setDefaultImage() {
        try {
            if (mDefaultImage != null) {
                setImageDrawable(mDefaultImage);
            }
        } catch (Exception ignored) {

        }
    }

    public void setPressedImage() {
        try {
            if (mPressedImage != null) {
                setImageDrawable(mPressedImage);
            }
        } catch (Exception ignored) {

        }
    }

    public interface ButtonStateListener {
        void onButtonPressed();
        void onButtonReleased();
    }
}
