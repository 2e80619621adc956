/*
 * Shows a non-cancelable update notice whose close icon stays dimmed and unclickable during a
 * 10-second countdown shown in tv_time. onCreate builds the views and starts the timer, and
 * onFinish hides the counter and restores the icon. A tap on the icon after that dismisses the
 * dialog, cancels the timer and saves the userUpdate preference as false.
 */
package com.syrerix.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.v720.R;

public class VersionUpdateOutDialog extends Dialog implements View.OnClickListener {
    private Context mContext;
    private ImageView ivDismiss;
    private Button btnVersionUpdate;
    /**
     * Created in startCountdown and cancelled when the close icon is tapped.
     */
    private CountDownTimer countDownTimer;
    private TextView tv_time;


    public VersionUpdateOutDialog(@NonNull Context context) {
        super(context, R.style.ActionSheetDialogStyle);
        mContext = context;
    }

    @SuppressLint("SetTextI18n")
    private void startCountdown() {
        // 设置倒计时的总时长（单位：毫秒）和间隔时间（单位：毫秒）
        long totalMillis = 10000;  // 10秒
        long intervalMillis = 1000; // 1秒

        // 创建CountDownTimer对象
        countDownTimer = new CountDownTimer(totalMillis, intervalMillis) {

            @Override
            public void onTick(long millisUntilFinished) {
                // 更新倒计时的剩余时间
                long secondsRemaining = millisUntilFinished / 1000;
                // Integer division drops the fraction, so 9,400 ms remaining shows as "9s".
                tv_time.setText(secondsRemaining + "s");
            }

            @Override
            public void onFinish() {
                tv_time.setVisibility(View.GONE);
                // Makes the icon clickable, focusable and fully opaque again, undoing the state
                // set in onCreate.
                ivDismiss.setClickable(true);
                ivDismiss.setFocusable(true);
                ivDismiss.setAlpha(1f);
            }
        };

        // 启动倒计时
        countDownTimer.start();
    }


    @Override
    public void onClick(View v) {
        // Only the close icon's id is handled in this method.
        if (v.getId() == R.id.iv_dismiss) {
            dismiss();
            if (countDownTimer!=null){
                countDownTimer.cancel();
            }
            SharedPreUtil.saveBoolean(mContext,"userUpdate",false);
        }
    }

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_version_update_out);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        window.setAttributes(params);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        ivDismiss = findViewById(R.id.iv_dismiss);
        ivDismiss.setOnClickListener(this);
        // This must follow setOnClickListener, which makes the view clickable again. In the
        // reverse order the icon could be tapped during the countdown.
        ivDismiss.setClickable(false);
        ivDismiss.setAlpha(0.5f);

        btnVersionUpdate = findViewById(R.id.btn_version_update);
        btnVersionUpdate.setOnClickListener(this);

        tv_time = findViewById(R.id.tv_time);
        // Started last, so tv_time and ivDismiss, which the timer callbacks use, are already
        // assigned.
        startCountdown();
    }

    public interface OnClickListener {
        void onClick(String str);
    }

}
