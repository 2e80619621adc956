/*
 * Turns a round pad into four directional buttons. A press inside the circle of iv_central, or of
 * the view itself when that image has no size, is assigned to the quarter it falls in. That
 * quarter is painted as a white 90-degree wedge over the children, and the gesture is forwarded to
 * the matching CustomView child as copied events placed at that child's centre. The direction and
 * target chosen on ACTION_DOWN stay fixed until UP or CANCEL, so sliding into another quarter does
 * not switch buttons. Touches outside the circle go through normal child dispatch.
 */
package com.syrerix.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.syrerix.v720.R;

public class PtzSectorPadView extends RelativeLayout {

    private ImageView ivCentral;
    private CustomView upView;
    private CustomView downView;
    private CustomView leftView;
    private CustomView rightView;

    private final Paint sectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    /**
     * Drives drawing: NONE means no wedge is drawn.
     */
    private Direction selectedDirection = Direction.NONE;
    /**
     * Set on a DOWN inside the circle and cleared on UP or CANCEL. While it is non-null, MOVE
     * events go only to this view.
     */
    @Nullable
    private CustomView activeTarget;

    public PtzSectorPadView(Context context) {
        super(context);
        init();
    }

    public PtzSectorPadView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PtzSectorPadView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are looked up after inflation, so the layout must contain these ids. Any id
        // that is missing leaves its direction without a target.
        ivCentral = findViewById(R.id.iv_central);
        upView = findViewById(R.id.btn_central_up_end);
        downView = findViewById(R.id.btn_central_down_end);
        leftView = findViewById(R.id.btn_central_left_end);
        rightView = findViewById(R.id.btn_central_right_end);
    }

    private void init() {
        setWillNotDraw(false);
        sectorPaint.setStyle(Paint.Style.FILL);
        sectorPaint.setColor(Color.WHITE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Only DOWN decides the direction. Later events reuse activeTarget.
                Direction direction = resolveDirection(event.getX(), event.getY());
                if (direction == Direction.NONE) {
                    clearSelection();
                    return super.dispatchTouchEvent(event);
                }

                selectedDirection = direction;
                activeTarget = viewForDirection(direction);
                invalidate();
                dispatchToTarget(activeTarget, MotionEvent.ACTION_DOWN, event);
                // Consuming DOWN makes the rest of the gesture come back to this method instead of
                // reaching the children directly.
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (activeTarget != null) {
                    dispatchToTarget(activeTarget, MotionEvent.ACTION_MOVE, event);
                    return true;
                }
                return super.dispatchTouchEvent(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (activeTarget != null) {
                    // Forwards UP or CANCEL with its own action so the button sees the release,
                    // then removes the wedge.
                    dispatchToTarget(activeTarget, action, event);
                    clearSelection();
                    return true;
                }
                clearSelection();
                return super.dispatchTouchEvent(event);
            default:
                return super.dispatchTouchEvent(event);
        }
    }

    private void clearSelection() {
        activeTarget = null;
        if (selectedDirection != Direction.NONE) {
            selectedDirection = Direction.NONE;
            invalidate();
        }
    }

    private void dispatchToTarget(CustomView target, int action, MotionEvent sourceEvent) {
        if (target == null) {
            return;
        }

        // A copy is dispatched so the original event keeps its coordinates, and the copy is
        // recycled afterwards. Placing it at the child's centre keeps it inside the child's
        // bounds; 1px is used when the child has no size yet.
        MotionEvent targetEvent = MotionEvent.obtain(sourceEvent);
        targetEvent.setAction(action);
        targetEvent.setLocation(target.getWidth() > 0 ? target.getWidth() / 2f : 1f,
                target.getHeight() > 0 ? target.getHeight() / 2f : 1f);
        target.dispatchTouchEvent(targetEvent);
        targetEvent.recycle();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the wedge sits on top of them.
        drawSelectedSector(canvas);
    }

    private void drawSelectedSector(Canvas canvas) {
        if (selectedDirection == Direction.NONE) {
            return;
        }

        float cx;
        float cy;
        int diameter;
        if (ivCentral != null && ivCentral.getWidth() > 0 && ivCentral.getHeight() > 0) {
            cx = ivCentral.getLeft() + ivCentral.getWidth() / 2f;
            cy = ivCentral.getTop() + ivCentral.getHeight() / 2f;
            diameter = Math.min(ivCentral.getWidth(), ivCentral.getHeight());
        } else {
            cx = getWidth() / 2f;
            cy = getHeight() / 2f;
            diameter = Math.min(getWidth(), getHeight());
        }

        float halfDiameter = diameter / 2f;
        arcRect.set(cx - halfDiameter, cy - halfDiameter, cx + halfDiameter, cy + halfDiameter);

        float startAngle;
        switch (selectedDirection) {
            case UP:
                // Angles are in degrees clockwise from the positive x axis, with y pointing down.
                // UP therefore spans 225-315, centred on 270, which is straight up.
                startAngle = 225f;
                break;
            case RIGHT:
                startAngle = 315f;
                break;
            case DOWN:
                startAngle = 45f;
                break;
            case LEFT:
                startAngle = 135f;
                break;
            default:
                return;
        }

        // useCenter=true closes the arc through the centre into a pie wedge.
        canvas.drawArc(arcRect, startAngle, 90f, true, sectorPaint);
    }

    private Direction resolveDirection(float x, float y) {
        float cx;
        float cy;
        int diameter;
        if (ivCentral != null && ivCentral.getWidth() > 0 && ivCentral.getHeight() > 0) {
            cx = ivCentral.getLeft() + ivCentral.getWidth() / 2f;
            cy = ivCentral.getTop() + ivCentral.getHeight() / 2f;
            diameter = Math.min(ivCentral.getWidth(), ivCentral.getHeight());
        } else {
            cx = getWidth() / 2f;
            cy = getHeight() / 2f;
            diameter = Math.min(getWidth(), getHeight());
        }

        float radius = diameter / 2f;
        float dx = x - cx;
        float dy = y - cy;
        // Example: for a 200px image centred at (100,100), a touch at (180,110) gives dx=80 and
        // dy=10. Since 6500 <= 10000 the touch is inside, and because |dx| >= |dy| with dx >= 0
        // the result is RIGHT. Exact diagonals go to LEFT or RIGHT.
        if (dx * dx + dy * dy > radius * radius) {
            return Direction.NONE;
        }

        if (Math.abs(dx) >= Math.abs(dy)) {
            return dx >= 0 ? Direction.RIGHT : Direction.LEFT;
        }
        return dy >= 0 ? Direction.DOWN : Direction.UP;
    }

    @Nullable
    private CustomView viewForDirection(Direction direction) {
        switch (direction) {
            case UP:
                return upView;
            case DOWN:
                return downView;
            case LEFT:
                return leftView;
            case RIGHT:
                return rightView;
            default:
                return null;
        }
    }

    /**
     * Each value other than NONE matches one wedge and one child button. NONE marks no active
     * selection.
     */
    public enum Direction {
        NONE,
        UP,
        RIGHT,
        DOWN,
        LEFT
    }
}
