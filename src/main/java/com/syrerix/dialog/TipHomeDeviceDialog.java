/*
 * Shows a device picture dialog whose layout depends on a device name string, with four tappable
 * views that each dismiss the dialog and then report to an optional listener. onCreate chooses
 * between the a9 panel with a static image and the s8 panel with an animated GIF, which Glide
 * loads into the same ImageView. Inside the a9 panel, the name prefix further decides which of the
 * left and right sub-panels is visible.
 */
package com.syrerix.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.syrerix.v720.R;

/**
 * @describe：首页设备图文展示dialog
 */
public class TipHomeDeviceDialog extends AlertDialog implements View.OnClickListener {

    /**
     * Device name or model prefix tested in onCreate. The "" default falls through to the s8
     * branch.
     */
    String name = "";
    Context context;


    private ITipDialogListener mListener;

    /**
     * One callback per tappable view; each runs after dismiss.
     */
    public interface ITipDialogListener {
        void clickCancel();

        void clickLeft();

        void clickRight();

        void clickMin();
    }

    public TipHomeDeviceDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    protected TipHomeDeviceDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public TipHomeDeviceDialog(@NonNull Context context, String name) {
        super(context);
        this.name = name;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // All four branches dismiss before notifying, and ids outside these four are ignored.
        int id = v.getId();
        if (id == R.id.iv_home_cancel) {
            dismiss();
            if (mListener != null) {
                mListener.clickCancel();
            }
        } else if (id == R.id.tv_home_device_show_left) {
            dismiss();
            if (mListener != null) {
                mListener.clickLeft();
            }
        } else if (id == R.id.tv_home_device_show_right) {
            dismiss();
            if (mListener != null) {
                mListener.clickRight();
            }
        } else if(id== R.id.tv_home_device_show_min){
            dismiss();
            if (mListener != null) {
                mListener.clickMin();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_home_device);

        // iv_home_cancel is cast to TextView here, so the layout view with that id must be a
        // TextView or a subclass of it.
        TextView iv_home_cancel = (TextView) findViewById(R.id.iv_home_cancel);
        TextView tv_home_device_show_left = (TextView) findViewById(R.id.tv_home_device_show_left);
        TextView tv_home_device_show_right = (TextView) findViewById(R.id.tv_home_device_show_right);
        TextView tv_home_device_show_min = (TextView) findViewById(R.id.tv_home_device_show_min);
        ImageView iv_p = findViewById(R.id.iv_p);
        LinearLayout rl_home_device_a9 = findViewById(R.id.rl_home_device_a9);
        RelativeLayout rl_home_device_s8 = findViewById(R.id.rl_home_device_s8);
        RelativeLayout rl_device_show_left = findViewById(R.id.rl_device_show_left);
        RelativeLayout rl_device_show_right = findViewById(R.id.rl_device_show_right);

        iv_home_cancel.setOnClickListener(this);
        tv_home_device_show_left.setOnClickListener(this);
        tv_home_device_show_right.setOnClickListener(this);
        tv_home_device_show_min.setOnClickListener(this);

        // The tests are case-sensitive: exactly "a9" or "A9", or a name starting with NAX_A8,
        // NAX_L1, NAX_1, NAX_2 or NAX_0. For example, "NAX_15" starts with NAX_1, so it shows the
        // a9 panel with only the left sub-panel visible.
        if (name.equals("a9") || name.equals("A9")|| name.startsWith("NAX_A8")|| name.startsWith("NAX_L1")|| name.startsWith("NAX_1")|| name.startsWith("NAX_2")|| name.startsWith("NAX_0")) {
            rl_home_device_a9.setVisibility(View.VISIBLE);
            rl_home_device_s8.setVisibility(View.GONE);
            iv_p.setBackgroundResource(R.mipmap.nax_device_a9);
            // Names starting with NAX_2, and plain a9/A9, match neither inner branch, so both
            // sub-panels keep the visibility set in the layout.
            if (name.startsWith("NAX_0")){
                rl_device_show_left.setVisibility(View.GONE);
                rl_device_show_right.setVisibility(View.VISIBLE);
            }else  if (name.startsWith("NAX_1")|| name.startsWith("NAX_A8")|| name.startsWith("NAX_L1")){
                rl_device_show_left.setVisibility(View.VISIBLE);
                rl_device_show_right.setVisibility(View.GONE);
            }
        } else {
            rl_home_device_a9.setVisibility(View.GONE);
            rl_home_device_s8.setVisibility(View.VISIBLE);
            // Uses the context field, which the (Context) and (Context, String) constructors set.
            Glide.with(context).asGif().load(R.drawable.nax_device_s8).into(iv_p);
        }

    }

    /**
     * Replaces any earlier listener; with null, taps still dismiss the dialog.
     */
    public void setListener(ITipDialogListener iTipDialogListener) {
        this.mListener = iTipDialogListener;
    }
}
