/*
 * A full-width sheet anchored to the bottom of the screen lists options and lets the user pick one
 * by key, then confirm it with a done button. onCreate builds one inflated row per Option and tags
 * each row with its option's key. refreshSelectionState compares those tags with selectedKey to
 * colour each title and set each radio image. Tapping a row stores its key and notifies the
 * optional selection listener at once. Tapping done dismisses the dialog and passes the key to the
 * confirm listener only when the key is non-empty.
 */
package com.syrerix.webrtc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.syrerix.v720.R;

import java.util.ArrayList;
import java.util.List;

public class AlarmTimeSlotWebRtcDialog extends Dialog implements View.OnClickListener {

    private final String title;
    private final String subtitle;
    /**
     * A private copy, so updateOptionSubtitle can replace entries without altering the caller's
     * list.
     */
    private final List<Option> options;

    /**
     * May start null; a null key or one that matches no option leaves every row unchecked.
     */
    @Nullable
    private String selectedKey;

    @Nullable
    private final OnOptionConfirmedListener listener;

    @Nullable
    private OnOptionSelectedListener optionSelectedListener;

    /**
     * Null until onCreate runs. bindOptions and refreshSelectionState return early while it is
     * null, so options changed before then are only stored and are shown when the rows are first
     * built.
     */
    private LinearLayout optionContainer;

    public AlarmTimeSlotWebRtcDialog(@NonNull Context context,
                                  @NonNull String title,
                                  @NonNull String subtitle,
                                  @NonNull List<Option> options,
                                  @Nullable String initialKey,
                                  @Nullable OnOptionConfirmedListener listener) {
        super(context, R.style.ActionSheetDialogStyle);
        this.title = title;
        this.subtitle = subtitle;
        this.options = new ArrayList<>(options);
        this.selectedKey = initialKey;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alarm_time_slot);

        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        setCanceledOnTouchOutside(true);

        TextView tvTitle = findViewById(R.id.tv_alarm_slot_title);
        TextView tvSubtitle = findViewById(R.id.tv_alarm_slot_subtitle);
        optionContainer = findViewById(R.id.ll_alarm_slot_options);
        tvTitle.setText(title);
        tvSubtitle.setText(subtitle);

        findViewById(R.id.tv_alarm_slot_done).setOnClickListener(this);
        // Must follow the optionContainer assignment, or bindOptions would return without adding
        // any rows.
        bindOptions();
    }

    public void setOnOptionSelectedListener(@Nullable OnOptionSelectedListener optionSelectedListener) {
        this.optionSelectedListener = optionSelectedListener;
    }

    /**
     * Only the first option whose key matches is replaced. Because Option is immutable, a new one
     * is built with the same key and title. When no key matches, nothing is rebuilt.
     */
    public void updateOptionSubtitle(@NonNull String key, @NonNull String newSubtitle) {
        for (int i = 0; i < options.size(); i++) {
            Option option = options.get(i);
            if (TextUtils.equals(option.key, key)) {
                options.set(i, new Option(option.key, option.title, newSubtitle));
                bindOptions();
                break;
            }
        }
    }

    private void bindOptions() {
        if (optionContainer == null) {
            return;
        }
        // Rows are rebuilt from scratch on every call, so repeated subtitle updates do not stack
        // duplicate rows.
        optionContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < options.size(); i++) {
            Option option = options.get(i);
            // Passing the container without attaching gives the row LinearLayout params, so the
            // margin check below can apply; addView attaches it afterwards.
            View itemView = inflater.inflate(R.layout.item_alarm_time_slot, optionContainer, false);
            // The key stored here is what onClick and refreshSelectionState read back to identify
            // the row.
            itemView.setTag(option.key);
            itemView.setOnClickListener(this);

            TextView titleView = itemView.findViewById(R.id.tv_alarm_slot_item_title);
            TextView subtitleView = itemView.findViewById(R.id.tv_alarm_slot_item_subtitle);
            titleView.setText(option.title);
            subtitleView.setText(option.subtitle);

            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            if (layoutParams instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) layoutParams).topMargin = i == 0 ? 0 : dp(8);
                itemView.setLayoutParams(layoutParams);
            }
            optionContainer.addView(itemView);
        }

        // Fresh rows start unstyled, so the current selection is applied to them here.
        refreshSelectionState();
    }

    /**
     * Rounds to whole pixels, e.g. 8 at density 2.625 is 21.
     */
    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    private void refreshSelectionState() {
        if (optionContainer == null) {
            return;
        }

        for (int i = 0; i < optionContainer.getChildCount(); i++) {
            View itemView = optionContainer.getChildAt(i);
            boolean checked = TextUtils.equals(selectedKey, String.valueOf(itemView.getTag()));
            TextView titleView = itemView.findViewById(R.id.tv_alarm_slot_item_title);
            ImageView radioView = itemView.findViewById(R.id.iv_alarm_slot_radio);
            titleView.setTextColor(ContextCompat.getColor(getContext(), checked ? R.color.SkyBlue : R.color.CharcoalGray));
            radioView.setBackgroundResource(checked ? R.drawable.human_detection_radio_checked : R.drawable.human_detection_radio_unchecked);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_alarm_slot_done) {
            // The dialog closes even when no key is selected; in that case no confirm callback is
            // made.
            dismiss();
            if (listener != null && !TextUtils.isEmpty(selectedKey)) {
                listener.onConfirm(selectedKey);
            }
            return;
        }

        // Any other click comes from an option row, whose tag is its key.
        Object tag = view.getTag();
        if (tag instanceof String) {
            selectedKey = (String) tag;
            refreshSelectionState();
            if (optionSelectedListener != null) {
                // Fires on every row tap, including a tap on the already-selected row, before any
                // confirmation.
                optionSelectedListener.onSelected(selectedKey);
            }
        }
    }

    public interface OnOptionConfirmedListener {
        void onConfirm(@NonNull String key);
    }

    public interface OnOptionSelectedListener {
        void onSelected(@NonNull String key);
    }

    /**
     * Immutable entry: key identifies the choice and is what the listeners receive, while title
     * and subtitle are only displayed.
     */
    public static final class Option {
        @NonNull
        public final String key;
        @NonNull
        public final String title;
        @NonNull
        public final String subtitle;

        public Option(@NonNull String key, @NonNull String title, @NonNull String subtitle) {
            this.key = key;
            this.title = title;
            this.subtitle = subtitle;
        }
    }
}
