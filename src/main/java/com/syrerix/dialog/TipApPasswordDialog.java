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

import com.syrerix.common.util.ToaskUtil;
import com.syrerix.v720.R;

/**
 * Centered dialog with two text fields. On confirm the two entries are checked and, if they pass,
 * the first is handed to the listener. A failed check shows a toast and keeps the dialog open.
 * Back dismisses without any callback.
 */
public class TipApPasswordDialog extends Dialog implements View.OnClickListener {
    private Context mContext;

    private OnConfirmListener onConfirmListener;
    private EditText wifiNameTV;
    private EditText passwordTV;

    public TipApPasswordDialog(@NonNull Context context) {
        super(context, R.style.ActionSheetDialogStyle);
        this.mContext = context;
    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // If either field is empty or shorter than 8 characters, the first message is
                // shown. Example: "abc" fails here.
                if (passwordTV.getText().toString().isEmpty() || wifiNameTV.getText().toString().isEmpty()
                 || passwordTV.getText().toString().length() < 8 || wifiNameTV.getText().toString().length() < 8) {
                    ToaskUtil.show(mContext,mContext.getString(R.string.NAX_text_214));
                }else {
                    // If either field is longer than 16 characters, for example 17 characters, the
                    // second message is shown.
                    if (passwordTV.getText().toString().length() > 16 || wifiNameTV.getText().toString().length() > 16) {
                        ToaskUtil.show(mContext,mContext.getString(R.string.NAX_text_215));
                        return;
                    }
                    // The two fields must hold identical text. "abcd1234" in both passes every
                    // check.
                    if (!passwordTV.getText().toString().equals(wifiNameTV.getText().toString())) {
                        ToaskUtil.show(mContext,mContext.getString(R.string.NAX_text_217));
                        return;
                    }
                    if (onConfirmListener != null) {
                        // Only passwordTV's text is reported; after the equality check it matches
                        // the other field.
                        onConfirmListener.onConfirm(passwordTV.getText().toString());
                    }
                    dismiss();
                }

                break;
            case R.id.btn_back:
                // Closes without notifying the listener.
                dismiss();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ap_password);
        Window window = this.getWindow();
        if(window!=null){
            window.setGravity(Gravity.CENTER);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);

        // passwordTV reads tv_wifi_pwd and wifiNameTV reads tv_wifi_name. onClick compares the
        // two.
        passwordTV = findViewById(R.id.tv_wifi_pwd);
        wifiNameTV = findViewById(R.id.tv_wifi_name);
    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    public interface OnConfirmListener {
        void onConfirm(String password);
    }
}
