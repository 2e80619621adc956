/*
 * Shows a centred, full-width agreement dialog whose message comes from the HTML string
 * welcome_message, with cancel and confirm buttons. onCreate inflates the layout, wires both
 * buttons to this class's onClick, and only then calls linkText, which needs tvMessage to be set
 * already. linkText replaces links whose href is "terms" or "privacy" with in-app click handlers.
 * onClick forwards each button to the optional OnItemClickListener and closes the dialog.
 */
package com.syrerix.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syrerix.v720.R;

public class AgreementDialog extends Dialog implements View.OnClickListener {

    Context mContext;
    View.OnClickListener confirmListener;
    View.OnClickListener cancelListener;
    private OnItemClickListener onItemClickListener;
    TextView tvMessage,tv_cancel,tv_insure;

    public AgreementDialog(@NonNull Context context) {
        super(context, R.style.ActionSheetDialogStyle);
        mContext = context;
    }


    /**
     * Must run after onCreate has assigned tvMessage, or it throws a NullPointerException.
     */
    private void linkText() {
        // LinkMovementMethod turns taps on the text into calls on its ClickableSpans. Without it,
        // neither the handlers added below nor the remaining links would react.
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        tvMessage.setText(Html.fromHtml(mContext.getString(R.string.welcome_message), Html.FROM_HTML_MODE_LEGACY));

        // The cast relies on the text being Spannable, so spans can be added and removed in place
        // on the text being shown.
        Spannable spannable = (Spannable) tvMessage.getText();
        URLSpan[] urls = spannable.getSpans(0, spannable.length(), URLSpan.class);

        // Only links whose href is exactly "terms" or "privacy" are rewritten. Any other URLSpan
        // stays as it is and keeps its usual link behaviour.
        for (URLSpan span : urls) {
            String url = span.getURL();
            if ("terms".equals(url)) {
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        openTermsActivity();
                    }
                };

                // The handler covers exactly the character range of the original link. The URLSpan
                // itself is removed so taps reach the handler.
                spannable.setSpan(clickableSpan, spannable.getSpanStart(span), spannable.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.removeSpan(span);
            }else if ("privacy".equals(url)) {
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        openPrivacyPolicyActivity();
                    }
                };

                spannable.setSpan(clickableSpan, spannable.getSpanStart(span), spannable.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.removeSpan(span);
            }
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Ids other than the two buttons fall through with no effect. Each button calls its
        // callback only when a listener is set, but dismisses either way, so a null listener still
        // closes the dialog.
        switch (v.getId()) {
            case R.id.tv_cancel:
                if (onItemClickListener != null) {
                    onItemClickListener.cancel();
                }
                dismiss();
                break;
            case R.id.tv_insure:
                if (onItemClickListener != null) {
                    onItemClickListener.insure();
                }
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_agreement_pop_windows);

        Window win = this.getWindow();

        WindowManager.LayoutParams lp = win.getAttributes();

        win.setGravity(Gravity.CENTER);

        win.setAttributes(lp);

        win.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        tvMessage = (TextView) findViewById(R.id.tvMessage);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_insure = (TextView) findViewById(R.id.tv_insure);
        tv_cancel.setOnClickListener(this);
        tv_insure.setOnClickListener(this);

        linkText();
    }

    /**
     * cancel is called for tv_cancel and insure for tv_insure, each just before the dialog is
     * dismissed.
     */
    public interface OnItemClickListener {
        void cancel();

        void insure();
    }

    /**
     * The listener is read at click time, so it can be set before or after show(). A later call
     * replaces the earlier listener.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private void openPrivacyPolicyActivity(){
    }

    private void openTermsActivity(){
    }
}
