package com.syrerix.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.syrerix.common.view.PasswordView;
import com.syrerix.v720.R;

/**
 * Bottom sheet holding the six-digit PasswordView of a device. It shows as soon as it is built; the
 * caller sets the keypad and its listener through getPayViewPass() and dismisses it.
 */
public class PasswordDialog extends Dialog {
    private final PasswordView payViewPass;

    public PasswordDialog(@NonNull Activity activity) {
        super(activity, R.style.ActionSheetDialogStyle);
        // PasswordView needs the Activity itself as its context, so it is inflated from it.
        View view = LayoutInflater.from(activity).inflate(R.layout.view_password_dialog, null);
        payViewPass = view.findViewById(R.id.pay_View);
        setContentView(view);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        show();
    }

    public void setPasswordOld(String passwordOld) {
        payViewPass.setPasswordOld(passwordOld);
    }

    /** Shows the link to the help page for a forgotten password. */
    public void setType() {
        payViewPass.setType();
    }

    public PasswordView getPayViewPass() {
        return payViewPass;
    }
}
