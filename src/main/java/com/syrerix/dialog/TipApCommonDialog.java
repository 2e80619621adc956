/*
 * Bottom sheet that lists a device's type, name and code, each after a label from string
 * resources. It has a single confirm button, which notifies the optional listener and always
 * dismisses. With a null device the texts keep their layout defaults.
 */
package com.syrerix.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syrerix.bean.DeviceListBean;
import com.syrerix.v720.R;

public class TipApCommonDialog extends Dialog implements View.OnClickListener {
    private Context mContext;

    private OnConfirmListener onConfirmListener;
    private DeviceListBean.DeviceDataBean deviceBean;
    private TextView  tv_ap_common_name;
    private TextView  tv_ap_common_context_1;
    private TextView  tv_ap_common_context_2;
    private TextView  tv_ap_common_context_3;

    public TipApCommonDialog(@NonNull Context context, DeviceListBean.DeviceDataBean deviceBean) {
        super(context, R.style.ActionSheetDialogStyle);
        this.mContext = context;
        this.deviceBean = deviceBean;
    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                if (onConfirmListener != null) {
                    onConfirmListener.onConfirm();
                }
                // Dismisses whether or not a listener is set.
                dismiss();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ap_common);
        Window window = this.getWindow();
        if(window!=null){
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        findViewById(R.id.btn_confirm).setOnClickListener(this);


        tv_ap_common_name = findViewById(R.id.tv_ap_common_name);
        tv_ap_common_context_1 = findViewById(R.id.tv_ap_common_context_1);
        tv_ap_common_context_2 = findViewById(R.id.tv_ap_common_context_2);
        tv_ap_common_context_3 = findViewById(R.id.tv_ap_common_context_3);

        if (deviceBean != null){
            // "%s%s" just joins the label and the value with nothing in between.
            tv_ap_common_context_1.setText(String.format("%s%s",mContext.getString(R.string.index_deviceType),deviceBean.getDevicesType()));
            tv_ap_common_context_2.setText(String.format("%s%s",mContext.getString(R.string.NAX_text_45),deviceBean.getDevicesName()));
            tv_ap_common_context_3.setText(String.format("%s%s",mContext.getString(R.string.NAX_text_46),deviceBean.getDevicesCode()));
        }
    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}
