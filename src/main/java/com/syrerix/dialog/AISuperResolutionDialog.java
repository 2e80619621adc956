/*
 * Shows a centred, full-width dialog built from dialog_ai_super_resolution. Its one button,
 * btnLearnMore, reports the tap to the NaxViewClickListener given at construction, with the tag
 * "ok", and then closes the dialog. The listener is final, so it cannot be swapped after the
 * dialog is built.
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

import androidx.annotation.NonNull;

import com.syrerix.common.listener.NaxViewClickListener;
import com.syrerix.v720.R;

/**
 * AI 超分介绍弹窗
 */
public class AISuperResolutionDialog extends Dialog {

    private Context context;
    private final NaxViewClickListener listener;

    public AISuperResolutionDialog(@NonNull Context context, NaxViewClickListener listener) {
        super(context, R.style.ActionSheetDialogStyle);
        this.context = context;
        this.listener = listener;
    }

    @Override
    @SuppressLint("MissingInflatedId")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_ai_super_resolution);

        Window win = this.getWindow();

        WindowManager.LayoutParams lp = win.getAttributes();

        win.setGravity(Gravity.CENTER);

        win.setAttributes(lp);

        win.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // The listener may be null, and then the tap only dismisses. The callback runs before
        // dismiss, so the caller sees the click while the dialog is still showing.
        findViewById(R.id.btnLearnMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v, "ok");
                }
                dismiss();
            }
        });
    }
}
