/*
 * Shows a centred dialog that offers free cloud storage in one of two modes, with a pulsing claim
 * button and a nine-second countdown. display() shows the window, which runs onCreate to inflate
 * the views on first show. It then scales the panel in, fills the texts for the mode and starts
 * the Timer. The Timer ticks on a background thread and hands each label change to the UI thread
 * through upTimeout. Three seconds in, the not-interested row appears, and its checkbox state is
 * saved to shared preferences for the current mode. Claim and dismiss taps go to the
 * NaxViewClickListener, stop the timer and close the dialog.
 */
package com.syrerix.dialog;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrerix.common.listener.NaxViewClickListener;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.v720.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ClaimCloudDialog extends Dialog implements View.OnClickListener {
    private Button btnClickToClaim;
    private TextView tvTitle, tvTimeout, tvFreeToClaim, tvDismiss, tvHint;
    private LinearLayout llNot;
    /**
     * Mode 2 picks the second set of texts and preference keys, and any other value is treated as
     * mode one by setNot and setMode.
     */
    private int mode = 1;
    private Context context;
    private NaxViewClickListener listener;

    /**
     * Seconds left on the countdown, decremented on the Timer thread inside startTimer.
     */
    private int timeout = 0;
    private Timer timer;
    private ImageView ivCheckbox;
    /**
     * Handed to the listener as the second argument when the claim button is tapped.
     */
    private int day;
    private RelativeLayout rlClaimWin;
    /**
     * Kept so that onStart and onStop can restart and cancel the pulse.
     */
    private ValueAnimator btnAnimator;

    public ClaimCloudDialog(@NonNull Context context) {
        super(context, R.style.ActionSheetDialogStyle);
        this.context = context;
    }

    /**
     * Stores the choice and the current time in one JSON object under SP_ACTIVE_CLAIM_STATUS and
     * keeps any keys the other mode already saved there. Mode 2 writes the keys ending in Tow and
     * any other mode the keys ending in One. If the stored text is not valid JSON, the
     * JSONException is caught and nothing is saved.
     */
    private void setNot(boolean isNot) {
        long nowTime = System.currentTimeMillis();
        String json = SharedPreUtil.getString(context, "SP_ACTIVE_CLAIM_STATUS", "");
        try {
            JSONObject jsonObject = TextUtils.isEmpty(json) ? new JSONObject() : new JSONObject(json);
            jsonObject.put(mode == 2 ? "isNotInterestedTow" : "isNotInterestedOne", isNot);
            jsonObject.put(mode == 2 ? "notInterestedTimeTow" : "notInterestedTimeOne", nowTime);

            SharedPreUtil.saveString(context, "SP_ACTIVE_CLAIM_STATUS", jsonObject.toString());
        } catch (JSONException e) {

        }
    }

    @SuppressLint("Recycle")
    private void startBtnValueAnimator() {
        // Alpha runs from 1 down to 0.6 and the scale is 1.8 minus alpha. The button therefore
        // goes from 0.8x at full opacity to 1.2x at 0.6 alpha and back.
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0.6f);
        animator.setDuration(2000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            btnClickToClaim.setAlpha(value);

            btnClickToClaim.setScaleX(1.8f - value);
            btnClickToClaim.setScaleY(1.8f - value);
        });
        // With REVERSE and INFINITE it pulses 2000 ms each way while the dialog is showing.
        animator.start();
        btnAnimator = animator;
    }

    /**
     * Does nothing unless the dialog is showing, so it must run after show(). Any running timer is
     * cancelled first so that repeated calls never leave two timers counting.
     */
    private void startTimer() {
        if (isShowing()) {
            stopTimer();
            timeout = 9;
            upTimeout(timeout + "s");
            timer = new Timer();
            // 9s is shown at once, and the first tick comes after 1 s with one more each second:
            // 8s, 7s, and so on down to 1s. On the ninth tick timeout reaches 0, the label hides
            // and the timer cancels itself.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timeout--;

                    if (timeout > 0) {
                        upTimeout(timeout + "s");
                    } else {
                        upTimeout(null);
                        stopTimer();
                    }
                }
            }, 1000, 1000);
        }
    }


    private void startWinValueAnimator() {
        // Starts at one tenth size so the panel grows to full size over 300 ms, and withLayer
        // draws it through a hardware layer while it animates.
        rlClaimWin.setScaleX(0.1f);
        rlClaimWin.setScaleY(0.1f);

        rlClaimWin.animate().scaleX(1f).scaleY(1f).setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator()).withLayer().start();
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void upTimeout(String time) {
        // The Timer calls this off the main thread, so the view changes are posted to run on the
        // UI thread through tvTimeout.
        tvTimeout.post(() -> {
            if (!TextUtils.isEmpty(time)) {
                tvTimeout.setVisibility(View.VISIBLE);
                tvTimeout.setText(time);
                tvDismiss.setText("X");

                // Only counts from 9 down to 1 arrive here, so this matches "6s" alone, three
                // seconds after the start. The row then stays visible until setMode hides it
                // again.
                if (time.contains("6")) {
                    llNot.setVisibility(View.VISIBLE);
                }
            } else {
                // Null or empty means the countdown is over, and the close text replaces the X.
                tvTimeout.setVisibility(View.GONE);
                tvDismiss.setText(context.getString(R.string.close));
            }
        });

    }

    /**
     * Order matters here. show() runs onCreate on the first call so that the views exist for
     * setMode, and startTimer checks isShowing.
     */
    public void display(int mode, int day) {
        show();
        startWinValueAnimator();
        setMode(mode, day);
        startTimer();
    }

    @Override
    public void onClick(View v) {
        // Claim passes day to the listener while the two dismiss views pass null. The listener can
        // tell them apart by the second argument as well as by the view id.
        if (v.getId() == R.id.btnClickToClaim) {
            if (listener != null) {
                listener.onClick(v, day);
            }
            stopTimer();
            dismiss();
        }

        if (v.getId() == R.id.ivDismiss || v.getId() == R.id.tvDismiss) {
            if (listener != null) {
                listener.onClick(v, null);
            }
            stopTimer();
            dismiss();
        }

        if (v.getId() == R.id.llNot) {
            // Flips the selection flag and the icon together, then saves the new state for the
            // current mode.
            if (ivCheckbox.isSelected()) {
                ivCheckbox.setImageResource(R.mipmap.checkbox_off_c8);
                ivCheckbox.setSelected(false);
            } else {
                ivCheckbox.setImageResource(R.mipmap.checkbox_on);
                ivCheckbox.setSelected(true);
            }
            setNot(ivCheckbox.isSelected());
        }
    }

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_claim_cloud);
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams attributes = dialogWindow.getAttributes();

        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(attributes);
        // -2 is WRAP_CONTENT, so the window fits its content in both directions.
        dialogWindow.setLayout(-2, -2);
        setCanceledOnTouchOutside(false);

        btnClickToClaim = (Button) findViewById(R.id.btnClickToClaim);
        btnClickToClaim.setOnClickListener(this);
        ImageView ivDismiss = (ImageView) findViewById(R.id.ivDismiss);
        ivCheckbox = (ImageView) findViewById(R.id.ivCheckbox);
        ivDismiss.setOnClickListener(this);
        llNot = (LinearLayout) findViewById(R.id.llNot);
        llNot.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTimeout = (TextView) findViewById(R.id.tvTimeout);
        tvDismiss = (TextView) findViewById(R.id.tvDismiss);
        tvDismiss.setOnClickListener(this);

        // Started here, so the first onStart finds it already running and does not start it a
        // second time.
        startBtnValueAnimator();

        tvFreeToClaim = (TextView) findViewById(R.id.tvFreeToClaim);
        tvHint = (TextView) findViewById(R.id.tvHint);
        rlClaimWin = (RelativeLayout) findViewById(R.id.rlClaimWin);
    }

    @SuppressLint("SetTextI18n")
    public void setMode(int mode, int day) {
        this.mode = mode;
        this.day = day;

        ivCheckbox.setImageResource(R.mipmap.checkbox_off_c8);
        ivCheckbox.setSelected(false);
        llNot.setVisibility(View.GONE);

        if (mode == 2) {
            tvTitle.setText(context.getString(R.string.NAX_text_340));
            tvFreeToClaim.setText(context.getString(R.string.NAX_text_375));

            String day_unit = context.getString(R.string.day);
            String deviceInfo_cloudStorage = context.getString(R.string.deviceInfo_cloudStorage);
            String compactClaimText = day + day_unit + deviceInfo_cloudStorage;
            // An empty unit or one equal to "天" is joined without spaces, so day 7 gives "7天"
            // followed by the storage text. Any other unit, such as "days", gives "7 days "
            // followed by the storage text.
            String claimText = !TextUtils.isEmpty(day_unit) && !day_unit.equals("天") ? (day + " " + day_unit + " " + deviceInfo_cloudStorage) : compactClaimText;

            tvHint.setText(claimText);
        } else {
            tvTitle.setText(context.getString(R.string.NAX_text_339));
            tvFreeToClaim.setText(context.getString(R.string.NAX_text_342));
            tvHint.setText(context.getString(R.string.NAX_text_343));
        }
    }

    public void setOnClickListener(NaxViewClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop cancels the pulse, so showing the dialog again restarts it here.
        if (btnAnimator != null && !btnAnimator.isStarted()) {
            btnAnimator.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (btnAnimator != null) {
            btnAnimator.cancel();
        }
    }

    public ClaimCloudDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    protected ClaimCloudDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
    }
}
