/*
 * Shows a bottom-anchored volume picker: a 0–100 seek bar whose position is mirrored into a text
 * label as it moves, and a save control that hands the current progress to the caller's listener
 * and then closes. The starting value is clamped into range once, in onCreate. Window styling
 * (transparent background, 45% dim, full width, content height) is applied in onStart, each time
 * the dialog is shown.
 */
package com.syrerix.webrtc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrerix.v720.R;

public class DeviceVolumeWebRtcDialog  extends Dialog {

    /**
     * Caller's starting value, kept unclamped; clamp is applied where it is pushed into the seek
     * bar and the label.
     */
    private final int initVolume;
    private final OnSaveListener listener;
    private SeekBar seekBar;
    private TextView tvValue;

    public DeviceVolumeWebRtcDialog(Context context, int initVolume, OnSaveListener listener) {
        super(context, R.style.ActionSheetDialogStyle);
        this.initVolume = initVolume;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, since window features cannot be
        // requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_device_volume);
        setCanceledOnTouchOutside(true);
        tvValue = (TextView) findViewById(R.id.tv_volume_value);
        seekBar = (SeekBar) findViewById(R.id.sb_device_volume);
        // The 0..100 range matches clamp, so the progress reported on save is a percentage in that
        // range.
        seekBar.setMax(100);
        seekBar.setProgress(clamp(initVolume));
        // The label is also set directly because setProgress above runs before the change listener
        // is attached, so it does not reach updateValue.
        updateValue(clamp(initVolume));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for user drags and programmatic changes alike; fromUser is not checked.
                updateValue(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // With a null listener, save still closes the dialog but reports nothing.
        findViewById(R.id.tv_volume_save).setOnClickListener(v -> {
            if (listener != null) {
                listener.onSave(seekBar.getProgress());
            }
            dismiss();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        // Without a window the styling is skipped.
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(0.45f);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Bounds a value to 0..100: -5 gives 0, 150 gives 100, and 42 stays 42.
     */
    private int clamp(int volume) {
        if (volume < 0) {
            return 0;
        }
        return Math.min(volume, 100);
    }

    private void updateValue(int volume) {
        if (tvValue != null) {
            // The volume is passed as the format argument of the string resource, so 42 is
            // inserted into its placeholder.
            tvValue.setText(getContext().getString(R.string.NAX_text_509, volume));
        }
    }

    /**
     * Receives the progress at the moment save was tapped, in 0..100.
     */
    public interface OnSaveListener {
        void onSave(int volumePercent);
    }
}
