/*
 * Centred, full-width dialog that shows one cloud package's app value, price and localised name. A
 * tap on tvPayment is reported to the listener with the tag "payment". The dialog does not dismiss
 * itself on payment, so closing it is left to the listener or the user.
 */
package com.syrerix.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syrerix.bean.CloudPackageBean;
import com.syrerix.common.listener.NaxViewClickListener;
import com.syrerix.common.util.ProductInfoUtil;
import com.syrerix.v720.R;

import org.json.JSONObject;

public class CloudProductPaymentDialog extends Dialog {
    private CloudPackageBean.DataBean.PackageBean packageBean;
    private NaxViewClickListener listener;

    public CloudProductPaymentDialog(@NonNull Context context, CloudPackageBean.DataBean.PackageBean packageBean, NaxViewClickListener listener) {
        super(context, R.style.ActionSheetDialogStyle);
        this.packageBean = packageBean;
        this.listener = listener;
    }

    @SuppressLint({"MissingInflatedId", "SetTextI18n"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_cloud_product_payment);
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams attributes = dialogWindow.getAttributes();

        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(attributes);
        dialogWindow.setLayout(-1, -2);

        TextView tvDeviceId = (TextView) findViewById(R.id.tvDeviceId);
        TextView tvProductName = (TextView) findViewById(R.id.tvProductName);
        TextView tvProductPrice = (TextView) findViewById(R.id.tvProductPrice);

        tvDeviceId.setText(packageBean.getApp());
        // Appending an empty string turns the price into text, whatever its numeric type.
        tvProductPrice.setText(packageBean.getPrice() + "");

        try {
            // The formatted language value is parsed as JSON and its name key is read. If parsing
            // fails or the key is missing, the exception is caught and the name view keeps its
            // layout text.
            JSONObject jsonObject = new JSONObject(ProductInfoUtil.Build().formatProductName(packageBean.getLanguage()));
            String productName = jsonObject.getString("name");

            tvProductName.setText(productName);
        } catch (Exception e) {
        }

        findViewById(R.id.tvPayment).setOnClickListener(v -> {
            // With no listener the tap is ignored.
            if (listener != null) {
                listener.onClick(v, "payment");
            }
        });

    }
}
