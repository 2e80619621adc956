/*
 * Bottom sheet that lists payment methods for a cloud package. onCreate shows either the China
 * payment group or the foreign group, based on SysLanguageHelper.inChina. Each of the three
 * payment views reports wechatPay, aliPay or googlePay to the caller's listener and then closes
 * the dialog.
 */
package com.syrerix.dialog;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.syrerix.common.util.SysLanguageHelper;
import com.syrerix.v720.R;

public class CloudPkgPaymentDialog extends Dialog implements View.OnClickListener {
    //点击事件监听器
    private CloudPkgPaymentDialog.OnClickListener myListener;
    //上下文对象
    private Context mContext;
    private LinearLayout llChinaPayment, llForeignPayment;
    private SysLanguageHelper languageHelper;
    private Application mApp;

    public CloudPkgPaymentDialog(@NonNull Context context, Application app) {
        super(context, R.style.ActionSheetDialogStyle);
        this.mContext = context;
        this.mApp = app;
    }

    /**
     * Creates the helper on first use and reuses it on later calls.
     */
    public boolean isChina() {
        if (languageHelper == null) {
            languageHelper = new SysLanguageHelper();
        }
        return languageHelper.inChina(mContext);
    }

    /**
     * myListener must be set before any payment view is tapped.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_wechat_pay) {
            myListener.onClick("wechatPay");
            this.dismiss();
        }
        if (v.getId() == R.id.ll_ali_pay) {
            myListener.onClick("aliPay");
            this.dismiss();
        }
        if (v.getId() == R.id.ll_google_pay) {
            myListener.onClick("googlePay");
            this.dismiss();
        }
    }

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_cloud_pkg_payment);
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams attributes = dialogWindow.getAttributes();

        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setAttributes(attributes);
        // -1 and -2 give a full-width sheet at the bottom whose height fits its content.
        dialogWindow.setLayout(-1, -2);

        View weChatPay = findViewById(R.id.ll_wechat_pay);
        weChatPay.setOnClickListener(this);
        View aliPay = findViewById(R.id.ll_ali_pay);
        aliPay.setOnClickListener(this);
        View googlePay = findViewById(R.id.ll_google_pay);
        googlePay.setOnClickListener(this);

        llChinaPayment = (LinearLayout) findViewById(R.id.ll_china_payment);
        llForeignPayment = (LinearLayout) findViewById(R.id.ll_foreign_payment);

        // All three click handlers are attached either way, but only views in the visible group
        // can be tapped.
        if (isChina()) {
            llChinaPayment.setVisibility(View.VISIBLE);
            llForeignPayment.setVisibility(View.GONE);
        } else {
            llChinaPayment.setVisibility(View.GONE);
            llForeignPayment.setVisibility(View.VISIBLE);
        }
    }


    public interface OnClickListener {
        void onClick(String type);
    }

    public void setOnClickListener(CloudPkgPaymentDialog.OnClickListener listener) {
        this.myListener = listener;
    }

}
