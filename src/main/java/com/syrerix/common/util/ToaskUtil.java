/*
 * Shows a short toast near the bottom using a custom text layout. One static Toast built from the
 * application context is reused, and a plain system toast is used instead if the custom path
 * throws.
 */
package com.syrerix.common.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syrerix.v720.R;

public class ToaskUtil {
    private static Toast toast;

    public static void show(Context context, String str) {
        if (context == null) {
            return;
        }
        // The application context keeps the static toast from holding on to an activity.
        context = context.getApplicationContext();
        if (str == null) {
            str = "";
        }
        try {
            if (toast == null) {
                toast = new Toast(context);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM, 0, 200);
            }

            // A new view is inflated on every call and set on the shared toast, so each call
            // reuses the single Toast with the new text.
            View inflate = LayoutInflater.from(context).inflate(R.layout.layout_toast_text, null, false);
            TextView textView = inflate.findViewById(R.id.tv_toast_text);
            textView.setText(str);
            toast.setView(inflate);
            toast.show();
        } catch (Exception e) {
            Toast toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, 200);
            toast.show();
        }
    }

    public static void show(Context context, int resId) {
        show(context, context.getResources().getString(resId));
    }
}
