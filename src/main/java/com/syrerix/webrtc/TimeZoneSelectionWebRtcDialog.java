/*
 * Shows a dialog listing a fixed set of GMT offsets as tappable rows, and hands the tapped
 * "GMT±HH:MM" string to the listener before closing. onCreate formats each entry of
 * GMT_OFFSET_MINUTES with formatDeviceValue and adds one text row and one divider per entry.
 * onStart then pins the window to the bottom of the screen at full width and half the screen
 * height, with a dimmed backdrop. currentSystemDeviceValue formats the device's current offset in
 * the same string shape as the rows.
 */
package com.syrerix.webrtc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrerix.v720.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TimeZoneSelectionWebRtcDialog extends Dialog {
    /**
     * Offsets are in minutes, ascending from -720 to 840, and the rows appear in this order.
     * Entries such as 345 or 525 are not whole hours, so they format with nonzero minutes.
     */
    private static final int[] GMT_OFFSET_MINUTES = {-720, -660, -600, -570, -540, -480, -420, -360, -300, -240, -210, -180, -150, -120, -60, 0, 60, 120, 180, 210, 240, 270, 300, 330, 345, 360, 390, 420, 480, 525, 540, 570, 600, 630, 660, 690, 720, 765, 780, 825, 840};
    private final OnSelectedListener listener;

    public interface OnSelectedListener {
        void onSelected(String deviceValue, String label);
    }

    public TimeZoneSelectionWebRtcDialog(Context context, OnSelectedListener listener) {
        super(context);
        this.listener = listener;
    }

    private List<String> buildDeviceValues() {
        List<String> deviceValues = new ArrayList<>();
        for (int minutes : GMT_OFFSET_MINUTES) {
            deviceValues.add(formatDeviceValue(minutes));
        }
        return deviceValues;
    }

    /**
     * The sign comes from the original value, while hours and minutes come from its magnitude. For
     * example, -570 gives "GMT-09:30", 345 gives "GMT+05:45" and 0 gives "GMT+00:00". Locale.US
     * keeps the digits ASCII whatever the device locale is.
     */
    public static String formatDeviceValue(int totalMinutes) {
        int minutes = Math.abs(totalMinutes);
        return String.format(Locale.US, "GMT%s%02d:%02d", totalMinutes < 0 ? "-" : "+", minutes / 60, minutes % 60);
    }

    /**
     * getOffset at the current instant includes any daylight saving in effect, so the result can
     * change during the year. Integer division by 60000 turns milliseconds into whole minutes.
     */
    public static String currentSystemDeviceValue() {
        return formatDeviceValue(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_timezone_selection);
        setCanceledOnTouchOutside(true);

        View backView = findViewById(R.id.iv_timezone_back);
        if (backView != null) {
            backView.setOnClickListener(v -> dismiss());
        }

        LinearLayout container = findViewById(R.id.timezone_option_container);
        // If the layout has no container, no rows are built and the dialog shows only the inflated
        // layout.
        if (container == null) {
            return;
        }

        // Every row is 56dp tall and is followed by a 1dp divider, so the last row also has a
        // divider under it.
        for (String deviceValue : buildDeviceValues()) {
            TextView optionView = new TextView(getContext());
            LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dpToPx(56)
            );
            optionView.setLayoutParams(optionParams);
            optionView.setGravity(Gravity.CENTER_VERTICAL);
            optionView.setPadding(dpToPx(24), 0, dpToPx(16), 0);
            optionView.setText(deviceValue);
            optionView.setTextColor(Color.rgb(70, 70, 70));
            optionView.setTextSize(16);
            optionView.setSingleLine(true);
            optionView.setBackgroundColor(Color.TRANSPARENT);
            // The formatted string is passed as both the value and the label. When the listener is
            // null, a tap only dismisses the dialog.
            optionView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onSelected(deviceValue, deviceValue);
                }
                dismiss();
            });
            container.addView(optionView);

            View dividerView = new View(getContext());
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dpToPx(1)
            );
            dividerView.setLayoutParams(dividerParams);
            dividerView.setBackgroundResource(R.drawable.timezone_option_divider);
            container.addView(dividerView);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window == null) {
            return;
        }
        // A transparent window background leaves only the layout's own drawing visible over the
        // 0.45 dim.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(0.45f);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.BOTTOM);
        // Runs on every start. For example, a 2400px-tall display gives a 1200px window.
        int targetHeight = getContext().getResources().getDisplayMetrics().heightPixels / 2;
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, targetHeight);
    }

    private int dpToPx(int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel. At density 2.75, 56dp becomes
        // 154px and 1dp becomes 3px (3.25 truncated).
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
