/*
 * Keeps a ring of the last five angle readings and a single last X reading, and each check
 * compares new input against these.
 */
package com.syrerix.video;

/**
 * G-sensor 角度平滑: 最近几次读数相差不大时视为稳定, 不必转动画面
 */
public class SmoothRotator {
    private static final int WINDOW = 5;
    private static final double ANGLE_TOLERANCE = 2.0;
    private static final int VX_TOLERANCE = 2;

    private final double[] angles = new double[WINDOW];
    private int count;
    private int next;
    private boolean hasVX;
    private int lastVX;

    /**
     * 记入一次角度读数; 窗口已满且其中读数的差不超过容差时返回 true (稳定)
     */
    public boolean process(double angle) {
        angles[next] = angle;
        next = (next + 1) % WINDOW;
        if (count < WINDOW) {
            count++;
            // The first five calls return false while the ring fills; from the sixth call on, the
            // oldest reading is overwritten.
            return false;
        }
        double min = angles[0];
        double max = angles[0];
        for (double a : angles) {
            min = Math.min(min, a);
            max = Math.max(max, a);
        }
        return max - min <= ANGLE_TOLERANCE;
    }

    /**
     * 记入一次 X 轴读数; 与上次读数相差不超过容差时返回 true (静止)
     */
    public boolean processVX(int vX) {
        // The first call returns false, since there is no earlier reading to compare.
        boolean still = hasVX && Math.abs(vX - lastVX) <= VX_TOLERANCE;
        hasVX = true;
        lastVX = vX;
        return still;
    }
}
