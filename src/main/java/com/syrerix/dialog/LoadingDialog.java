/*
 * Centered, content-sized dialog that shows a message. The text comes from name at creation and
 * can be replaced later with setPrompt. Back can cancel it, but touching outside does not.
 */
package com.syrerix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syrerix.v720.R;

public class LoadingDialog extends Dialog {

    TextView tv_message;
    String name;

    public LoadingDialog(Context context, String name) {
        super(context, R.style.loading_dialog);
        this.name = name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_dialog);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        window.setAttributes(params);
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        tv_message = findViewById(R.id.tv_message);
        tv_message.setText(name);
        setCancelable(true);
        setCanceledOnTouchOutside(false);

    }

    /**
     * tv_message is null until onCreate has run, so a prompt set earlier is dropped and the
     * constructor's name is shown instead.
     */
    public void setPrompt(String str) {
        if (tv_message != null) {
            tv_message.setText(str);
        }
    }
}
