/*
 * Builds a floating badge, an icon above a scrolling label, adds it to a given container, and lets
 * the user drag it or tap it. attachToActivity creates the views and the touch handling once per
 * attachment; detach removes the badge, while hide and show only toggle its visibility. A drag
 * moves the badge by its margins within the upper half of the screen, and on release it animates
 * to the nearer left or right edge. A touch that never passes the drag threshold counts as a tap
 * and opens a support page through SystemUtil. The touch listener and the snap animator both
 * change the same LayoutParams object.
 */
package com.syrerix.common.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrerix.common.util.SystemUtil;
import com.syrerix.v720.R;

public class FloatView {
    private final Context context;
    private LinearLayout floatContainer;
    /**
     * Set only after the badge is added and cleared only by detach; it blocks a second attach.
     */
    private boolean isShowing = false;
    private boolean isDragging = false;
    /**
     * Screen coordinates of the finger at touch down, and the margins at that moment; each move is
     * measured as an offset from these.
     */
    private float rawX, rawY;
    private float initialX, initialY;
    private FrameLayout rootContainer;
    /**
     * Holds the latest snap animation so a new touch or a detach can stop it.
     */
    private ValueAnimator animator;

    public FloatView(Context context) {
        this.context = context;
    }

    public void attachToActivity(ViewGroup contentView) {
        if (isShowing) return;

        floatContainer = new LinearLayout(context);
        floatContainer.setOrientation(LinearLayout.VERTICAL);
        floatContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        floatContainer.setBackground(null);
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.mipmap.index_ai_chat);
        int size = dp2px(40);
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(size, size);
        imageView.setLayoutParams(imgParams);

        TextView textView = new TextView(context);
        textView.setText(R.string.NAX_text_428);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        textView.setTextColor(0xFF236EFF);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setPadding(0, dp2px(4), 0, 0);
        textView.setSingleLine(true);
        // A marquee scrolls only while the TextView has focus, so focus is requested to keep a
        // long label moving.
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setMarqueeRepeatLimit(-1);
        textView.setHorizontallyScrolling(true);
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);
        textView.requestFocus();

        floatContainer.addView(imageView);
        floatContainer.addView(textView);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.TOP | Gravity.START;
        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        // The badge starts with its left edge 40dp in from the right, the same spot snapToEdge
        // uses for the right side: on a 1080px-wide screen at density 3 this gives 960.
        params.leftMargin = screenWidth - dp2px(40);
        // On a 2400px-high screen at density 3 this gives (2400 - 240) / 3 = 720.
        params.topMargin = (screenHeight - dp2px(80)) / 3;
        floatContainer.setLayoutParams(params);

        floatContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getAction is not masked, so extra-pointer events match no case and are ignored.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isDragging = false;
                        rawX = event.getRawX();
                        rawY = event.getRawY();
                        // params is the badge's own layout params object, so these values include
                        // earlier drags and snaps.
                        initialX = params.leftMargin;
                        initialY = params.topMargin;
                        // Stops a running snap so the animation does not fight the finger.
                        cancelAnimator();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - rawX;
                        float dy = event.getRawY() - rawY;

                        if (!isDragging) {
                            // The threshold is 10 raw pixels, not dp; smaller movements leave the
                            // touch a tap.
                            if (Math.abs(dx) > 10 || Math.abs(dy) > 10) {
                                isDragging = true;
                            }
                        }

                        if (isDragging) {
                            int newLeft = (int) (initialX + dx);
                            int newTop = (int) (initialY + dy);

                            int viewWidth = floatContainer.getWidth();
                            int viewHeight = floatContainer.getHeight();

                            // Before the first layout the size can read as 0, so 60dp by 80dp
                            // stands in to keep the clamping meaningful.
                            if (viewWidth <= 0) {
                                viewWidth = dp2px(60);
                            }
                            if (viewHeight <= 0) {
                                viewHeight = dp2px(80);
                            }

                            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                            int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

                            newLeft = Math.max(0, Math.min(newLeft, screenWidth - viewWidth));
                            // The top is held to the upper half: with a 2400px screen and a
                            // 240px-high badge, newTop stays within 0 to 960.
                            newTop = Math.max(0, Math.min(newTop, screenHeight / 2 - viewHeight));

                            // This is the same object as params, so snapToEdge later starts from
                            // the dragged margin.
                            FrameLayout.LayoutParams currentParams = (FrameLayout.LayoutParams) floatContainer.getLayoutParams();
                            currentParams.leftMargin = newLeft;
                            currentParams.topMargin = newTop;
                            floatContainer.setLayoutParams(currentParams);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (isDragging) {
                            // This screenWidth is the value captured at attach time, not the one
                            // read during the move.
                            snapToEdge(params, screenWidth);
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            // A touch released before passing the drag threshold counts as a tap. This
                            // calls this class's own performClick, not View.performClick.
                            performClick();
                        }
                        isDragging = false;
                        break;
                }
                // Consuming every event keeps the gesture coming after down and stops it reaching
                // views underneath.
                return true;
            }
        });

        contentView.addView(floatContainer);
        isShowing = true;
        rootContainer = (contentView instanceof FrameLayout) ? (FrameLayout) contentView : null;
    }

    public void detach() {
        // Acts only while attached and parented; the animator is cancelled so its updates stop
        // touching the removed badge.
        if (isShowing && floatContainer != null && floatContainer.getParent() != null) {
            ((ViewGroup) floatContainer.getParent()).removeView(floatContainer);
            isShowing = false;
            cancelAnimator();
        }
    }



    public void hide() {
        // The badge stays attached and isShowing stays true, so attachToActivity will still not
        // add a second one.
        if (floatContainer != null) {
            floatContainer.setVisibility(View.GONE);
        }
    }

    public void show() {
        if (floatContainer != null) {
            floatContainer.setVisibility(View.VISIBLE);
        }
    }

    private void snapToEdge(FrameLayout.LayoutParams params, int screenWidth) {
        // Compares the badge's center, taken from a 40dp width, with the screen's middle: at
        // 1080px and density 3, a margin of 400 gives 460 < 540 and snaps to 0, while 600 gives
        // 660 and snaps to 960.
        int targetLeft = (params.leftMargin + dp2px(40) / 2) < screenWidth / 2 ? 0 : screenWidth - dp2px(40);

        animator = ValueAnimator.ofInt(params.leftMargin, targetLeft);
        animator.setDuration(280);
        animator.addUpdateListener(animation -> {
            // Each frame writes the animated margin into the shared params and reapplies them to
            // trigger a new layout.
            params.leftMargin = (int) animation.getAnimatedValue();
            floatContainer.setLayoutParams(params);
        });
        animator.start();
    }

    private void cancelAnimator() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    private int dp2px(float dp) {
        // The result is truncated toward zero: 40dp at density 2.625 gives 105px.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics()
        );
    }

    /**
     * Opens a fixed support address with SystemUtil.openInBrowser using the context given to the
     * constructor.
     */
    private void performClick() {
        String url = "https://app-support.example/kf.html";
        SystemUtil.openInBrowser(context, url);
    }
}
