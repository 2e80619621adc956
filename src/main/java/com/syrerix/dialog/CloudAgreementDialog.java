/*
 * Bottom sheet that asks the user to accept the cloud agreements, or, in type 2, to confirm a
 * record-reading prompt. Button and link taps reach the caller as type strings through the nested
 * OnClickListener, and only cancel and confirm also dismiss the dialog. For the other types,
 * initProtocol joins the two agreement titles with a joining word and gives every character its
 * own clickable span. Taps on the first title open the user agreement page in WebViewActivity, and
 * taps on the second open the service agreement page.
 */
package com.syrerix.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syrerix.activity.WebViewActivity;
import com.syrerix.common.util.SysLanguageHelper;
import com.syrerix.common.view.CustomClickableCloudSpan;
import com.syrerix.v720.R;

public class CloudAgreementDialog extends Dialog implements View.OnClickListener {
    //点击事件监听器
    private CloudAgreementDialog.OnClickListener myListener;
    //上下文对象
    private Context mContext;
    private Activity mActivity;
    //取消按钮
    private Button btnCancel;
    //确定按钮
    private Button btnConfirm;
    private TextView tvPopContent;
    /**
     * 2 selects the confirm prompt, and any other value shows the agreement block.
     */
    private int dialogType = 1;
    private LinearLayout llCloudAgreement;
    private TextView tvCustomProtocol;
    /**
     * Supplies the agreement page addresses that the spans pass to WebViewActivity.
     */
    private SysLanguageHelper sysLanguageHelper = new SysLanguageHelper();

    public CloudAgreementDialog(@NonNull Context context, Activity activity, int dialogType) {
        super(context, R.style.ActionSheetDialogStyle);
        this.mContext = context;
        this.mActivity = activity;
        this.dialogType = dialogType;

    }

    // Characters inside the second part (the joining word) are grey, the rest are link-coloured
    private int getProtocolTextColorPosition(String content, String productDesc1, String andText, String productDesc2, int i) {
        SpannableString spannableContent = new SpannableString(content);
        SpannableString spannableDesc1 = new SpannableString(productDesc1);
        SpannableString spannableDesc2 = new SpannableString(andText);
        SpannableString spannableDesc3 = new SpannableString(productDesc2);

        // With productDesc1 of 6 chars and andText of 3, indices 6 to 8 are grey. Only the lengths of
        // productDesc1 and andText are used.
        if (i >= spannableDesc1.length() && i < spannableDesc1.length() + spannableDesc2.length()) {
            return 0xFF333333;
        }
        return 0xFF236EFF;
    }

    /**
     * Adds up the lengths of the given strings and returns 0 when none are given.
     */
    private int getProtocolTextLng(String... protocols) {
        int result = 0;

        for (String protocol : protocols) {
            SpannableString spannableProtocol = new SpannableString(protocol);
            result += spannableProtocol.length();
        }

        return result;
    }

    private void initProtocol() {
        tvCustomProtocol = (TextView) findViewById(R.id.tvCustomProtocol);
        String protocolContent = mContext.getResources().getString(R.string.NAX_text_141);
        String productDesc1 = mContext.getResources().getString(R.string.NAX_text_132);
        String andText = mContext.getResources().getString(R.string.and);
        String productDesc2 = mContext.getResources().getString(R.string.NAX_text_133);
        String protocolText = productDesc1 + andText + productDesc2;

        SpannableString spannableContent = new SpannableString(protocolText);

        // lng[0] is where the first title ends and lng[1] is where the whole text ends. With
        // titles of 6 and 8 characters and a 3-character joining word, lng is {6, 17}.
        int[] lng = new int[2];
        lng[0] = getProtocolTextLng(productDesc1);
        lng[1] = getProtocolTextLng(productDesc1, andText, productDesc2);

        // One span per character. With those lengths, a tap at index 4 opens the user agreement, a
        // tap at index 7 is on grey text and only logs, and a tap at index 10 opens the service
        // agreement.
        for (int i = 0; i < spannableContent.length(); i++) {
            int color = getProtocolTextColorPosition(protocolContent, productDesc1, andText, productDesc2, i);

            // A final copy of i, because the span's onClick runs later, after the loop has moved
            // on.
            final int finalI = i;
            CustomClickableCloudSpan clickableSpan = new CustomClickableCloudSpan(color) {
                @Override
                public void onClick(View widget) {
                    // Grey characters fail both colour checks, so a tap on the joining word opens
                    // nothing.
                    if (color == 0xFF236EFF && finalI < lng[0]) {
                        WebViewActivity.start(mActivity, mContext.getString(R.string.NAX_text_132), sysLanguageHelper.getCloudUserAgreement());
                    } else if (color == 0xFF236EFF && finalI < lng[1]) {
                        WebViewActivity.start(mActivity, mContext.getString(R.string.NAX_text_133), sysLanguageHelper.getCloudServiceAgreement());
                    }
                    // 处理点击事件
                    Log.d("TextView", "Clicked character at index: " + finalI);
                }
            };
            spannableContent.setSpan(clickableSpan, i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        tvCustomProtocol.setText(spannableContent);
        // ClickableSpan taps only fire once a link movement method is set, and the transparent
        // highlight hides the colour shown on press.
        tvCustomProtocol.setMovementMethod(LinkMovementMethod.getInstance());
        tvCustomProtocol.setHighlightColor(Color.TRANSPARENT);
    }

    @Override
    public void onClick(View v) {
        // myListener must be set before any tap reaches these branches.
        if (v.getId() == R.id.btn_cancel) {
            myListener.onClick("cancel");
            this.dismiss();
        }
        if (v.getId() == R.id.btn_confirm) {
            myListener.onClick("confirm");
            this.dismiss();
        }
        // The two agreement links report a type but leave the dialog open.
        if (v.getId() == R.id.tv_cloud_agreement_user) {
            myListener.onClick("userAgreement");
        }
        if (v.getId() == R.id.tv_cloud_agreement_renew) {
            myListener.onClick("serviceAgreement");
        }
    }

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_cloud_agreement);
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams attributes = dialogWindow.getAttributes();

        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setAttributes(attributes);
        // -1 is MATCH_PARENT, so the sheet spans the full width at the bottom with a height that
        // fits its content.
        dialogWindow.setLayout(-1, -2);

        tvPopContent = (TextView) findViewById(R.id.tv_pop_content);
        llCloudAgreement = (LinearLayout) findViewById(R.id.ll_cloud_agreement);

        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);

        View toUserAgreement = findViewById(R.id.tv_cloud_agreement_user);
        toUserAgreement.setOnClickListener(this);
        View toServiceAgreement = findViewById(R.id.tv_cloud_agreement_renew);
        toServiceAgreement.setOnClickListener(this);

        // Type 2 only swaps the prompt and button texts, and no protocol spans are built for it.
        if (dialogType == 2) {
            tvPopContent.setText(mContext.getString(R.string.deviceRecord_read));
            btnCancel.setText(mContext.getString(R.string.cancel));
            btnConfirm.setText(mContext.getString(R.string.confirm));
        } else {
            llCloudAgreement.setVisibility(View.VISIBLE);

            initProtocol();
        }
    }


    /**
     * Receives one of cancel, confirm, userAgreement or serviceAgreement.
     */
    public interface OnClickListener {
        void onClick(String type);
    }

    public void setOnClickListener(CloudAgreementDialog.OnClickListener listener) {
        this.myListener = listener;
    }



}
