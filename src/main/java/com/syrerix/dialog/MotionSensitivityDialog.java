/*
 * Bottom dialog holding a SensitivitySliderView labelled low, middle and high. The slider starts
 * at initialProgress. Save hands the slider's current progress to OnSaveListener and closes the
 * dialog. Touching outside dismisses the dialog without reporting anything.
 */
package com.syrerix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.syrerix.common.view.SensitivitySliderView;
import com.syrerix.v720.R;

public class MotionSensitivityDialog extends Dialog implements View.OnClickListener {

    public interface OnSaveListener {
        void onSave(int progress);
    }

    private final int initialProgress;
    private SensitivitySliderView slider;
    private OnSaveListener onSaveListener;

    public MotionSensitivityDialog(@NonNull Context context, int initialProgress) {
        super(context, R.style.ActionSheetDialogStyle);
        this.initialProgress = initialProgress;
    }

    public void setOnSaveListener(OnSaveListener onSaveListener) {
        this.onSaveListener = onSaveListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_motion_sensitivity);

        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // The window is a third of the display height and full width. For example, on a
            // 2400-pixel-tall display it is 800 px high.
            int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, screenHeight / 3);
        }

        slider = findViewById(R.id.slider_sensitivity);
        slider.setLabels(getContext().getString(R.string.setTing_Low), getContext().getString(R.string.setTing_middle), getContext().getString(R.string.setTing_high));
        slider.setProgress(initialProgress);

        // Save is the only view wired to onClick, so the branch below handles every click that
        // reaches it.
        findViewById(R.id.tv_sensitivity_save).setOnClickListener(this);

        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_sensitivity_save) {
            if (onSaveListener != null) {
                // slider is assigned in onCreate before the save button gets its listener, so it
                // is always set when this line runs.
                onSaveListener.onSave(slider.getProgress());
            }
            // Dismisses even without a listener, so save always closes the dialog.
            dismiss();
        }
    }
}
