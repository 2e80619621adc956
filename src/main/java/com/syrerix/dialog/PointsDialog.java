/*
 * Centered, full-width dialog with a sign-in row and a close icon. Sign-in dismisses the dialog
 * and posts a CommmEvent built with 3 on the default EventBus, so subscribers elsewhere can react.
 * Close only dismisses.
 */
package com.syrerix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.syrerix.bean.CommmEvent;
import com.syrerix.v720.R;

import org.greenrobot.eventbus.EventBus;

public class PointsDialog extends Dialog {

    Context mContext;
    private LinearLayout ll_immediate_sign_in;
    private ImageView iv_close;


    public PointsDialog(@NonNull Context context) {
        super(context, R.style.ActionSheetDialogStyle);
        mContext = context;
    }

    /**
     * Converts dp to pixels, rounding to nearest. At density 2.0, 65 dp gives 65*2+0.5 = 130.5,
     * which truncates to 130.
     */
    public int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_points);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        // With CENTER gravity, y offsets the window vertically from the centred position by 65 dp,
        // in pixels for the current density.
        params.y = dp2px(mContext, 65);
        window.setAttributes(params);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        ll_immediate_sign_in = findViewById(R.id.ll_immediate_sign_in);
        ll_immediate_sign_in.setOnClickListener(view -> {
            dismiss();
            // Posted after dismiss. Every subscriber to CommmEvent on the default bus receives it.
            EventBus.getDefault().post(new CommmEvent(3));
        });


        iv_close = findViewById(R.id.iv_close);

        iv_close.setOnClickListener(v -> {
            dismiss();
        });


    }
}
