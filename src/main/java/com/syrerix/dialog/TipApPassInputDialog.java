/*
 * Centered dialog with one text field. Confirm passes the field's text, unchecked and possibly
 * empty, as the password argument to the optional listener and then dismisses.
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
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.syrerix.v720.R;

public class TipApPassInputDialog extends Dialog implements View.OnClickListener {
    private Context mContext;

    private OnConfirmListener onConfirmListener;
    private EditText wifiNameTV;

    public TipApPassInputDialog(@NonNull Context context) {
        super(context, R.style.ActionSheetDialogStyle);
        this.mContext = context;
    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                if (onConfirmListener != null) {
                    // The text of wifiNameTV is what the listener receives as the password.
                    onConfirmListener.onConfirm(wifiNameTV.getText().toString());
                }
                dismiss();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ap_pass_input);
        Window window = this.getWindow();
        if(window!=null){
            window.setGravity(Gravity.CENTER);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        findViewById(R.id.btn_confirm).setOnClickListener(this);

        wifiNameTV = findViewById(R.id.tv_wifi_name);
    }

    public void setOnConfirmListener(TipApPassInputDialog.OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    public interface OnConfirmListener {
        void onConfirm(String password);
    }
}
