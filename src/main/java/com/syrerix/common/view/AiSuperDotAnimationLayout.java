/*
 * A full-layer overlay that plays a short blinking-dot effect and then fades itself out.
 * startDotAnimation shows the overlay and starts a java.util.Timer that ticks every 300 ms on a
 * background thread. Each tick increments replaceCount and posts view changes to the UI thread.
 * Ticks 1–10 redraw eight rows of dots with alternating backgrounds, ticks 11–13 hide the rows,
 * and tick 14 swaps the wand for the hint text and stops the timer. A 2-second ValueAnimator then
 * fades the layer, enlarges the hint and hides the layout.
 */
package com.syrerix.common.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.syrerix.v720.R;

import java.util.Timer;
import java.util.TimerTask;

public class AiSuperDotAnimationLayout extends RelativeLayout {
    /**
     * Kept so upChildDotView can load the dot drawables.
     */
    private final Context context;

    public AiSuperDotAnimationLayout(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public AiSuperDotAnimationLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public AiSuperDotAnimationLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    public AiSuperDotAnimationLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        init();
    }

    private LinearLayout container1;
    private LinearLayout container2;
    private LinearLayout container3;
    private LinearLayout container4;
    private LinearLayout container5;
    private LinearLayout container6;
    private LinearLayout container7;
    private LinearLayout container8;
    private ImageView ivMagicWand;
    private TextView tvAiSuperHint;
    private Timer timer;
    private ValueAnimator bgAnimator;

    /**
     * Looks the views up among this layout's descendants. When the layout is inflated from XML,
     * its children are attached after the constructor runs, so these fields can still be null
     * here. startDotAnimation repeats the lookup when container1 is null.
     */
    private void init() {
        container1 = findViewById(R.id.container1);
        container2 = findViewById(R.id.container2);
        container3 = findViewById(R.id.container3);
        container4 = findViewById(R.id.container4);
        container5 = findViewById(R.id.container5);
        container6 = findViewById(R.id.container6);
        container7 = findViewById(R.id.container7);
        container8 = findViewById(R.id.container8);
        ivMagicWand = findViewById(R.id.ivMagicWand);
        tvAiSuperHint = findViewById(R.id.tvAiSuperHint);
    }

    public void startDotAnimation() {
        // Reset first so every run starts the parity and the 10/13 tick thresholds from zero.
        // Calling again mid-run restarts the sequence, because startTimer cancels the old timer.
        replaceCount = 0;
        if (container1 == null) {
            init();
        }
        if (bgAnimator != null) {
            bgAnimator.cancel();
            bgAnimator = null;
        }
        setAlpha(1.0f);
        setVisibility(View.VISIBLE);
        ivMagicWand.setVisibility(View.VISIBLE);
        tvAiSuperHint.setVisibility(View.GONE);
        // A translucent backing is shown while the dots blink. hideMagicWandView replaces it with
        // the white variant.
        setBackgroundResource(R.color.udpAiSuperBgTranslucent);
        // Draws the first frame at once, with count 0, instead of waiting 300 ms for the first
        // tick.
        upChildDotView(true);
        startTimer();
    }

    /**
     * Tick counter. It is written on the timer thread and read by lambdas posted to the UI thread.
     */
    private int replaceCount = 0;

    private void startTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // The first run comes after 300 ms and then every 300 ms, so tick 14, which ends the
        // sequence, falls at about 4.2 s.
        final Timer ownTimer = new Timer();
        timer = ownTimer;
        ownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // replaceCount 1 to 10 shows the dots and 11 to 13 hides them. At 14 the fade
                // starts and the timer is cancelled from inside its own task, so no further ticks
                // run.
                replaceCount++;
                if (replaceCount <= 10) {
                    upChildDotView(true);
                } else if (replaceCount <= 13) {
                    upChildDotView(false);
                } else {
                    hideMagicWandView();
                    ownTimer.cancel();
                }
            }
        }, 300L, 300L);
    }

    /**
     * Does nothing when no timer is running.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void hideMagicWandView() {
        // post() moves these view changes onto the UI thread, because this method is called from
        // the timer thread.
        post(() -> {
            ivMagicWand.setVisibility(View.GONE);
            tvAiSuperHint.setVisibility(View.VISIBLE);
            setBackgroundResource(R.color.udpAiSuperBgTranslucentWhite);
            startBgAlphaAnimation();
        });
    }

    @SuppressLint("Recycle")
    private void startBgAlphaAnimation() {
        // alpha runs from 1.0 down to 0.2 over 2000 ms with the default interpolator.
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0.2f);
        bgAnimator = animator;
        animator.setDuration(2000);
        animator.addUpdateListener(animation -> {
            float alpha = (float) animation.getAnimatedValue();
            setAlpha(alpha);
            // Scale is 2 - alpha, so the hint grows from 1.0x to about 1.8x as the layer fades.
            // For example, at alpha 0.5 the scale is 1.5x.
            tvAiSuperHint.setScaleX(1.0f - alpha + 1.0f);
            tvAiSuperHint.setScaleY(1.0f - alpha + 1.0f);
            // Once alpha reaches 0.22 or less, and at the latest on the final 0.2 frame, the layer
            // is hidden. Alpha is restored to 1 so the next startDotAnimation begins fully opaque.
            if (alpha <= 0.22f) {
                setAlpha(1.0f);
                setVisibility(GONE);
            }
        });
        animator.start();
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void upChildDotView(boolean show) {
        // Both branches go through post(), because after the first frame this method is called
        // from the timer thread.
        if (!show) {
            post(() -> {
                container1.setVisibility(View.GONE);
                container2.setVisibility(View.GONE);
                container3.setVisibility(View.GONE);
                container4.setVisibility(View.GONE);
                container5.setVisibility(View.GONE);
                container6.setVisibility(View.GONE);
                container7.setVisibility(View.GONE);
                container8.setVisibility(View.GONE);
            });
        } else {
            post(() -> {
                container1.setVisibility(View.VISIBLE);
                container2.setVisibility(View.VISIBLE);
                container3.setVisibility(View.VISIBLE);
                container4.setVisibility(View.VISIBLE);
                container5.setVisibility(View.VISIBLE);
                container6.setVisibility(View.VISIBLE);
                container7.setVisibility(View.VISIBLE);
                container8.setVisibility(View.VISIBLE);
                // Each row needs at least four children. Odd rows (1, 3, 5, 7) take the
                // translucent dot when replaceCount is even and the white dot when it is odd; even
                // rows do the opposite, so neighbouring rows contrast and swap on every tick.
                // replaceCount is read when the posted lambda runs, not when it is posted.
                for (int i = 0; i < 4; i++) {
                    container1.getChildAt(i).setBackground(replaceCount % 2 == 0 ? context.getDrawable(R.drawable.nax_ai_super_dot_translucent) : context.getDrawable(R.drawable.nax_ai_super_dot_white));
                    container2.getChildAt(i).setBackground(replaceCount % 2 == 0 ? context.getDrawable(R.drawable.nax_ai_super_dot_white) : context.getDrawable(R.drawable.nax_ai_super_dot_translucent));
                    container3.getChildAt(i).setBackground(replaceCount % 2 == 0 ? context.getDrawable(R.drawable.nax_ai_super_dot_translucent) : context.getDrawable(R.drawable.nax_ai_super_dot_white));
                    container4.getChildAt(i).setBackground(replaceCount % 2 == 0 ? context.getDrawable(R.drawable.nax_ai_super_dot_white) : context.getDrawable(R.drawable.nax_ai_super_dot_translucent));
                    container5.getChildAt(i).setBackground(replaceCount % 2 == 0 ? context.getDrawable(R.drawable.nax_ai_super_dot_translucent) : context.getDrawable(R.drawable.nax_ai_super_dot_white));
                    container6.getChildAt(i).setBackground(replaceCount % 2 == 0 ? context.getDrawable(R.drawable.nax_ai_super_dot_white) : context.getDrawable(R.drawable.nax_ai_super_dot_translucent));
                    container7.getChildAt(i).setBackground(replaceCount % 2 == 0 ? context.getDrawable(R.drawable.nax_ai_super_dot_translucent) : context.getDrawable(R.drawable.nax_ai_super_dot_white));
                    container8.getChildAt(i).setBackground(replaceCount % 2 == 0 ? context.getDrawable(R.drawable.nax_ai_super_dot_white) : context.getDrawable(R.drawable.nax_ai_super_dot_translucent));
                }
            });
        }
    }

    /**
     * Only cancels the timer. The views keep whatever state the last tick set, and a fade that has
     * already started runs to its end.
     */
    public void stopDotAnimation() {
        stopTimer();
    }
}
