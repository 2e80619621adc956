/*
 * Shows a centered confirmation dialog whose message names a device in red and, when given, a
 * project in blue. onCreate inflates the layout, wires both buttons to onClick and caches the
 * content view. The message is built afterwards by setData or setPrizeDrawData, so either must run
 * only after onCreate, that is after show(). onClick dismisses the dialog and then reports
 * "cancel" or "confirm" to the listener set through setOnClickDialogListener.
 */
package com.syrerix.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.ExchangeItemBean;
import com.syrerix.v720.R;

public class SelectDeviceTipsDialog extends Dialog implements View.OnClickListener {
    /**
     * Kept so that setData and setPrizeDrawData can resolve string resources.
     */
    private Context mContext;
    private OnClickDialogListener dialogListener;
    /**
     * Null until onCreate runs, so both text setters need the dialog to have been shown first.
     */
    private TextView tvContent;
    private ExchangeItemBean exchangeItemBean;
    private DeviceListBean.DeviceDataBean deviceDataBean;

    public SelectDeviceTipsDialog(@NonNull Context context) {
        super(context, R.style.ActionSheetDialogStyle);
        this.mContext = context;
    }
    public SelectDeviceTipsDialog (@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.mContext = context;
    }
    protected SelectDeviceTipsDialog (@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.mContext = context;
    }

    @Override
    public void onClick(View v) {
        // The two checks are independent, but the button ids differ, so at most one of them fires
        // per click.
        if (v.getId() == R.id.btn_cancel) {
            // Dismissal happens before the callback, so the listener already sees a closed dialog.
            dismiss();
            if (dialogListener != null) {
                dialogListener.onClick(v, "cancel");
            }
        }
        if (v.getId() == R.id.btn_confirm) {
            dismiss();
            if (dialogListener != null) {
                dialogListener.onClick(v, "confirm");
            }
        }
    }


    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_device_tips);
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // The attributes are written back unchanged; only the gravity set above and the
        // full-width, content-height layout below change the window.
        window.setAttributes(lp);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        tvContent = findViewById(R.id.tv_content);
    }

    /**
     * Builds one string from five pieces and colors two of them by character offsets. tvContent
     * must already exist.
     */
    public void setData(ExchangeItemBean exchangeItemBean, DeviceListBean.DeviceDataBean deviceDataBean) {
        this.exchangeItemBean = exchangeItemBean;
        this.deviceDataBean = deviceDataBean;
        String prefix = mContext.getString(R.string.NAX_text_49);
        // Uses full-width parentheses around the id, so a device "Cam" with id 7 gives "Cam（7）",
        // six characters.
        String deviceNamePart = deviceDataBean.getDevicesName() + "（" + deviceDataBean.getId() + "）"; // "DeviceName（ID）"
        String middle = mContext.getString(R.string.NAX_text_51);
        String projectNamePart = exchangeItemBean.getProjectName();
        // The suffix always starts with an ASCII question mark before the resource text.
        String suffix = "?" + mContext.getString(R.string.NAX_text_79);


        // These wrappers serve only for their lengths, which equal the lengths of the plain
        // strings they wrap.
        SpannableString spannablePrefix = new SpannableString(prefix);
        SpannableString spannableDeviceNamePart = new SpannableString(deviceNamePart);
        SpannableString spannableMiddle = new SpannableString(middle);
        SpannableString spannableProjectNamePart = new SpannableString(projectNamePart);
        SpannableString spannableSuffix = new SpannableString(suffix);


        // Span offsets below are sums of the piece lengths, so they stay correct only while the
        // pieces are joined in exactly this order.
        String fullText = prefix + deviceNamePart + middle + projectNamePart + suffix;
        SpannableString spannableString = new SpannableString(fullText);


// Color deviceNamePart in red
        spannableString.setSpan(new ForegroundColorSpan(Color.RED), spannablePrefix.length(), spannablePrefix.length() + spannableDeviceNamePart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


// Color projectNamePart in blue
        spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), spannablePrefix.length() + spannableDeviceNamePart.length() + spannableMiddle.length(), spannablePrefix.length() + spannableDeviceNamePart.length() + spannableMiddle.length() + spannableProjectNamePart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        tvContent.setText(spannableString);
    }

    public void setOnClickDialogListener(OnClickDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    /**
     * The type string is "cancel" or "confirm", matching the button that was clicked.
     */
    public interface OnClickDialogListener {
        void onClick(View v, String type);
    }

    /**
     * A variant with no prefix and no project: the device part sits at offset 0, and the middle
     * and suffix follow it.
     */
    public void setPrizeDrawData(DeviceListBean.DeviceDataBean deviceDataBean) {
        this.deviceDataBean = deviceDataBean;
        String deviceNamePart = deviceDataBean.getDevicesName() + "（" + deviceDataBean.getId() + "）"; // "DeviceName（ID）"
        String middle = mContext.getString(R.string.NAX_text_51);
        // An empty project part makes the blue range below cover no characters.
        String projectNamePart = "";
        String suffix = "?" + mContext.getString(R.string.NAX_text_79);

        SpannableString spannableDeviceNamePart = new SpannableString(deviceNamePart);
        SpannableString spannableMiddle = new SpannableString(middle);
        SpannableString spannableProjectNamePart = new SpannableString(projectNamePart);
        SpannableString spannableSuffix = new SpannableString(suffix);


        // Concatenating the SpannableString uses its text, here "", so fullText equals device part
        // plus middle plus suffix.
        String fullText = deviceNamePart + middle + spannableProjectNamePart + suffix;
        SpannableString spannableString = new SpannableString(fullText);


// Color deviceNamePart in red
        spannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, spannableDeviceNamePart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


// Color projectNamePart in blue
        spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), spannableDeviceNamePart.length() + spannableMiddle.length(), spannableDeviceNamePart.length() + spannableMiddle.length() + spannableProjectNamePart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        tvContent.setText(spannableString);
    }
}
