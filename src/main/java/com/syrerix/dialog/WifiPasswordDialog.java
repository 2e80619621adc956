/*
 * Shows a Wi-Fi name and password, both given to the constructor, in a centered full-width dialog
 * with confirm and back buttons. Confirm runs the optional listener and then closes the dialog,
 * while back only closes it. The texts are bound in onCreate from private fields that nothing
 * changes afterwards.
 */
package com.syrerix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syrerix.v720.R;

public class WifiPasswordDialog extends Dialog implements View.OnClickListener {
    private Context mContext;
    private String wifiName, wifiPassword;
    private TextView wifiNameTV,passwordTV;
    private OnConfirmListener onConfirmListener;
    public WifiPasswordDialog(@NonNull Context context,String wifiName, String wifiPassword) {
        super(context, R.style.ActionSheetDialogStyle);
        this.mContext = context;
        this.wifiName = wifiName;
        this.wifiPassword = wifiPassword;

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm:
                // The listener is optional; if none has been set, confirm just dismisses.
                if (onConfirmListener != null) {
                    onConfirmListener.onConfirm();
                }
                // Dismissed after the callback, so the callback runs while the dialog is still
                // showing.
                dismiss();
                break;
            case R.id.btn_back:
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wifi_password);
        Window window = getWindow();
        // getWindow can return null, in which case the placement and size changes are skipped
        // instead of failing.
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        passwordTV = findViewById(R.id.tv_wifi_pwd);
        wifiNameTV = findViewById(R.id.tv_wifi_name);
        wifiNameTV.setText(wifiName);
        passwordTV.setText(wifiPassword);

    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    /**
     * Callback for the confirm button; it receives no arguments, so the caller must keep any
     * context it needs.
     */
    public interface OnConfirmListener{
        void  onConfirm();
    }
}
