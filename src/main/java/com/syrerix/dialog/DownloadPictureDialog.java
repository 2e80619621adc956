/*
 * Bottom-sheet dialog that asks whether to download pictures and, when a lower option exists, lets
 * the user tick an upper and a lower item. The constructor fixes all texts and whether the lower
 * choice is offered. onCreate fills the layout, hides the choice rows when the lower option is
 * unavailable, and routes every click to onClick. Each toggle flips the upper or lower flag and
 * calls refresh, which redraws the checkboxes, row backgrounds and the count on the start button.
 * Start dismisses the dialog and reports both flags to the listener, with lower counted only when
 * it is available.
 */
package com.syrerix.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syrerix.v720.R;

public class DownloadPictureDialog extends AlertDialog implements View.OnClickListener {

    public interface Listener {
        void onConfirm(boolean download, boolean downloadLow);
    }

    private final String title;
    private final String minutes;
    private final String upperDesc;
    private final String lowerDesc;
    private final String totalDesc;
    private final int total;
    /**
     * When false, the choice rows are hidden, the lower flag is ignored wherever a result is read,
     * and the start button shows total instead of a selection count.
     */
    private final boolean lowerAvailable;
    private Listener listener;
    /**
     * Both flags start selected, so the first refresh shows two ticked rows and a count of 2 when
     * the lower option exists.
     */
    private boolean upper = true;
    private boolean lower = true;

    public DownloadPictureDialog(@NonNull Context context,
                                 String title,
                                 String minutes,
                                 String upperDesc,
                                 String lowerDesc,
                                 String totalDesc,
                                 int total,
                                 boolean lowerAvailable) {
        super(context, R.style.ActionSheetDialogStyle);
        this.title = title;
        this.minutes = minutes;
        this.upperDesc = upperDesc;
        this.lowerDesc = lowerDesc;
        this.totalDesc = totalDesc;
        this.total = total;
        this.lowerAvailable = lowerAvailable;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Pins the window to the bottom edge at full width and content height, with a transparent
     * background and no decor padding so only the layout's own background shows. It does nothing
     * if the dialog has no window.
     */
    private void bindWindow() {
        Window window = getWindow();
        if (window == null) return;
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setWindowAnimations(R.style.CustomPopWindowBottomStyle);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.horizontalMargin = 0;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_download_picture);
        bindWindow();

        ((TextView) findViewById(R.id.tv_download_picture_tittle)).setText(title);
        ((TextView) findViewById(R.id.tv_download_picture_minutes)).setText(minutes);
        ((TextView) findViewById(R.id.tv_picture_upper_desc)).setText(upperDesc);
        ((TextView) findViewById(R.id.tv_picture_lower_desc)).setText(lowerDesc);
        ((TextView) findViewById(R.id.tv_download_picture_total)).setText(totalDesc);

        // The choose label and both rows share one visibility, so with lowerAvailable false the
        // user sees only the texts and the cancel and start buttons.
        int visibility = lowerAvailable ? View.VISIBLE : View.GONE;
        findViewById(R.id.tv_download_picture_choose).setVisibility(visibility);
        findViewById(R.id.ll_picture_upper).setVisibility(visibility);
        findViewById(R.id.ll_picture_lower).setVisibility(visibility);

        findViewById(R.id.ll_picture_upper).setOnClickListener(this);
        findViewById(R.id.ll_picture_lower).setOnClickListener(this);
        findViewById(R.id.tv_download_picture_cancel).setOnClickListener(this);
        findViewById(R.id.tv_download_picture_start).setOnClickListener(this);
        // The checkbox images, row backgrounds and button label are set only in code, so refresh
        // must run once here to match the initial flags.
        refresh();
    }

    /**
     * Looks views up by id on every call, so it only works after setContentView in onCreate has
     * inflated them.
     */
    private void refresh() {
        ImageView ivUpper = findViewById(R.id.iv_picture_upper_check);
        ImageView ivLower = findViewById(R.id.iv_picture_lower_check);
        LinearLayout llUpper = findViewById(R.id.ll_picture_upper);
        LinearLayout llLower = findViewById(R.id.ll_picture_lower);
        ivUpper.setImageResource(upper ? R.mipmap.fd_checkbox_on : R.mipmap.fd_checkbox_off);
        ivLower.setImageResource(lower ? R.mipmap.fd_checkbox_on : R.mipmap.fd_checkbox_off);
        llUpper.setBackgroundResource(upper ? R.drawable.bg_item_fd_on : R.drawable.bg_item_fd_off);
        llLower.setBackgroundResource(lower ? R.drawable.bg_item_fd_on : R.drawable.bg_item_fd_off);
        TextView button = findViewById(R.id.tv_download_picture_start);
        // Example: with lower available and only upper ticked, the label is the string resource
        // followed by " (1)". With lower unavailable and total 12, it ends in " (12)".
        button.setText(getContext().getString(R.string.NAX_text_524) + " (" + buttonCount() + ")");
    }

    public boolean isUpperSelected() {
        return upper;
    }

    public boolean isLowerSelected() {
        // Masks lower with lowerAvailable so the default true lower flag is never reported when
        // that option is not offered.
        return lowerAvailable && lower;
    }

    private int selectedCount() {
        int count = 0;
        if (upper) count++;
        if (lowerAvailable && lower) count++;
        return count;
    }

    private int buttonCount() {
        if (!lowerAvailable) return total;
        return selectedCount();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_picture_upper) {
            // Upper can always be ticked, but it is unticked only when a lower option exists, so
            // it is never cleared while it is the only item.
            if (upper || lowerAvailable) {
                upper = !upper;
                refresh();
            }
        } else if (id == R.id.ll_picture_lower) {
            // This row is only clickable while visible, which happens only when lowerAvailable is
            // true.
            lower = !lower;
            refresh();
        } else if (id == R.id.tv_download_picture_cancel) {
            cancel();
        } else if (id == R.id.tv_download_picture_start) {
            // With nothing selected the press is ignored and the dialog stays open, so the
            // listener never receives false for both.
            if (!upper && !(lowerAvailable && lower)) {
                return;
            }
            // The dialog is dismissed before the listener runs. If no listener was set, the choice
            // is simply dropped.
            dismiss();
            if (listener != null) {
                listener.onConfirm(upper, lowerAvailable && lower);
            }
        }
    }
}
