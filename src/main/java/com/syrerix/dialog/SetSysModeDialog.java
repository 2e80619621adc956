/*
 * Bottom sheet offering two mode rows, with the current choice held in type and shown by upData.
 * upData highlights row one for 0 and row two for any other value. A row tap only acts when it
 * would change the mode and a listener is set: row one reports 0, row two reports 2, and the
 * dialog then dismisses. setSysDeviceMode maps a device's mode string onto type, and it needs the
 * views from onCreate.
 */
package com.syrerix.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syrerix.bean.DeviceRemarkBean;
import com.syrerix.v720.R;

public class SetSysModeDialog extends Dialog implements View.OnClickListener{

    private Context mContext;

    private OnConfirmListener onConfirmListener;
    private TextView tv_sys_mode_1;
    private TextView tv_sys_mode_2;
    private ImageView iv_sys_mode_1;
    private ImageView iv_sys_mode_2;
    /**
     * 0 selects row one. Every other value, 1 or 2 alike, selects row two.
     */
    private int type;

    public SetSysModeDialog(@NonNull Context context, int type) {
        super(context, R.style.ActionSheetDialogStyle);
        this.type = type;
        this.mContext = context;
    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_sys_mode_1:
                if (onConfirmListener != null) {
                    // Tapping the row that is already selected returns without a callback and
                    // leaves the dialog open.
                    if (type == 0){
                        return;
                    }
                    onConfirmListener.onConfirm(0);
                    dismiss();
                }
                break;
            case R.id.rl_sys_mode_2:
                if (onConfirmListener != null) {
                    // Row two only reacts while row one is selected. It always reports 2, never 1,
                    // even if type was set to 1.
                    if (type != 0){
                        return;
                    }
                    onConfirmListener.onConfirm(2);
                    dismiss();
                }
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_set_sys_mode);
        Window window = this.getWindow();
        if(window!=null){
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        findViewById(R.id.rl_sys_mode_1).setOnClickListener(this);
        findViewById(R.id.rl_sys_mode_2).setOnClickListener(this);

        tv_sys_mode_1 = findViewById(R.id.tv_sys_mode_1);
        tv_sys_mode_2 = findViewById(R.id.tv_sys_mode_2);
        iv_sys_mode_1 = findViewById(R.id.iv_sys_mode_1);
        iv_sys_mode_2 = findViewById(R.id.iv_sys_mode_2);
        // Applies the constructor's type once the views exist.
        upData(type);
    }

    public void setOnConfirmListener(SetSysModeDialog.OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    public interface OnConfirmListener {
        void onConfirm(int type);
    }

    public void setSysDeviceMode(DeviceRemarkBean modeBean){
        // The string "0" maps to 0, "1" maps to 1, and any other value maps to 2. Both 1 and 2
        // highlight row two.
        if (modeBean.getPirSysMode().equals("0")){
            upData(0);
        }else if (modeBean.getPirSysMode().equals("1")){
            upData(1);
        }else {
            upData(2);
        }
    }

    public void upData(int type)
    {
        // Storing type here keeps onClick's guards in step with whatever upData last showed.
        this.type = type;
        if (type == 0 ){
            tv_sys_mode_1.setTextColor(Color.BLUE);
            iv_sys_mode_1.setVisibility(View.VISIBLE);

            tv_sys_mode_2.setTextColor(mContext.getColor(R.color.CharcoalGray));
            iv_sys_mode_2.setVisibility(View.INVISIBLE);
        }else {
            tv_sys_mode_1.setTextColor(mContext.getColor(R.color.CharcoalGray));
            iv_sys_mode_1.setVisibility(View.INVISIBLE);

            tv_sys_mode_2.setTextColor(Color.BLUE);
            iv_sys_mode_2.setVisibility(View.VISIBLE);
        }
    }


}
