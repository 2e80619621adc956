/*
 * Presents a second variant of the agreement prompt: a centred, full-width dialog using layout
 * user_agreement_pop_windows2, with message text from the HTML string welcome_message2. Creation
 * inflates the layout, finds the message and both buttons, routes the buttons to onClick, and only
 * then rewrites the message links in linkText. Button taps go to the optional OnItemClickListener
 * and then close the dialog, whether or not a listener is set.
 */
package com.syrerix.dialog;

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

/**
 * 用户协议弹窗2
 */
public class AgreementDialog2 extends Dialog implements View.OnClickListener {

    Context mContext;
    View.OnClickListener confirmListener;
    View.OnClickListener cancelListener;
    private OnItemClickListener onItemClickListener;
    TextView tvMessage,tv_cancel,tv_insure;

    public AgreementDialog2(@NonNull Context context) {
        super(context, R.style.ActionSheetDialogStyle);
        mContext = context;
    }


    /**
     * Called from onCreate after tvMessage is assigned. Calling it earlier would dereference a
     * null field.
     */
    private void linkText() {
        // Without this movement method, taps on the text reach no span, so the rewritten links
        // would not respond.
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        tvMessage.setText(Html.fromHtml(mContext.getString(R.string.welcome_message2), Html.FROM_HTML_MODE_LEGACY));

        Spannable spannable = (Spannable) tvMessage.getText();
        URLSpan[] urls = spannable.getSpans(0, spannable.length(), URLSpan.class);

        // Each link whose href is "terms" or "privacy" is replaced one for one, and other hrefs
        // are left untouched. getSpans returned its own array, so removing spans inside the loop
        // does not disturb the iteration.
        for (URLSpan span : urls) {
            String url = span.getURL();
            if ("terms".equals(url)) {
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        openTermsActivity();
                    }
                };

                // The handler spans the same range as the original link, and the URLSpan is then
                // removed.
                spannable.setSpan(clickableSpan, spannable.getSpanStart(span), spannable.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.removeSpan(span);
            }else if ("privacy".equals(url)) {
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        openPrivacyPolicyActivity();
                    }
                };

                // The privacy link gets the same treatment: its exact range goes to a handler that
                // calls openPrivacyPolicyActivity, and the URLSpan is dropped.
                spannable.setSpan(clickableSpan, spannable.getSpanStart(span), spannable.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.removeSpan(span);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only tv_cancel and tv_insure are handled. For both, the listener call comes before
        // dismiss, so the callback runs while the dialog is still showing.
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

        setContentView(R.layout.user_agreement_pop_windows2);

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

    public interface OnItemClickListener {
        void cancel();

        void insure();
    }

    /**
     * Stored as given and consulted on each tap. Passing null turns both buttons into plain close
     * buttons.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private void openPrivacyPolicyActivity(){
    }

    private void openTermsActivity(){
    }
}
