/*
 * Bottom dialog offering a firmware upgrade that shows the current version, target version,
 * release notes and device battery. onCreate takes the target version from the OTA entry first and
 * falls back to the data's own version. It gives that version a "V" prefix and fills the texts,
 * using "--" wherever a version is empty. The upgrade button calls onUpgrade and then dismisses;
 * the later button only dismisses.
 */
package com.syrerix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.FirmwareCheckOtaBean;
import com.syrerix.common.util.VersionUtil;
import com.syrerix.v720.R;

public class FirmwareUpdateDialog extends Dialog implements View.OnClickListener {

    public interface OnActionListener {
        void onUpgrade();
    }

    private final Context context;
    private final FirmwareCheckOtaBean otaBean;
    private final DeviceListBean.DeviceDataBean device;
    private final String currentVersion;
    private final OnActionListener listener;

    public FirmwareUpdateDialog(@NonNull Context context,
                                FirmwareCheckOtaBean otaBean,
                                DeviceListBean.DeviceDataBean device,
                                String currentVersion,
                                OnActionListener listener) {
        super(context, R.style.ActionSheetDialogStyle);
        this.context = context;
        this.otaBean = otaBean;
        this.device = device;
        this.currentVersion = currentVersion;
        this.listener = listener;
    }

    /**
     * Null or empty input gives "". Otherwise the VersionUtil.toPlain result gets a leading "V"
     * unless it already starts with V or v. For example, if toPlain returns "1.2.3" the result is
     * "V1.2.3", while "v1.2.3" is returned unchanged.
     */
    private String normalizeVersion(String version) {
        if (TextUtils.isEmpty(version)) return "";
        String plain = VersionUtil.toPlain(version);
        if (plain.startsWith("V") || plain.startsWith("v")) {
            return plain;
        }
        return "V" + plain;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_firmware_update);

        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        ImageView icon = findViewById(R.id.iv_firmware_icon);
        TextView title = findViewById(R.id.tv_firmware_title);
        TextView current = findViewById(R.id.tv_firmware_current);
        TextView version = findViewById(R.id.tv_firmware_version);
        TextView battery = findViewById(R.id.tv_firmware_battery);
        TextView points = findViewById(R.id.tv_firmware_points);

        // Both stay empty when the bean or its data is null. The title then gets no version suffix
        // and the version field shows "--".
        String targetVersion = "";
        String releaseNote = "";
        if (otaBean != null && otaBean.getData() != null) {
            FirmwareCheckOtaBean.OtaBean ota = otaBean.getData().getOta();
            if (ota != null && !TextUtils.isEmpty(ota.getTargetVersion())) {
                targetVersion = normalizeVersion(ota.getTargetVersion());
            } else {
                // Used when the OTA entry is missing or its target version is empty. A null or
                // empty data version also normalizes to "", so the placeholders still apply.
                targetVersion = normalizeVersion(otaBean.getData().getVersion());
            }
            if (ota != null && !TextUtils.isEmpty(ota.getReleaseNote())) {
                releaseNote = ota.getReleaseNote();
            }
        }

        // The space is added only together with a version, so the title argument is either "" or
        // something like " V1.2.3".
        String versionSuffix = TextUtils.isEmpty(targetVersion) ? "" : " " + targetVersion;
        title.setText(context.getString(R.string.firmware_update_title, versionSuffix));
        current.setText(context.getString(R.string.firmware_update_current,
                TextUtils.isEmpty(currentVersion) ? "--" : currentVersion));
        version.setText(TextUtils.isEmpty(targetVersion) ? "--" : targetVersion);
        // Without a release note the view is hidden. The text is still set, as an empty string.
        points.setVisibility(TextUtils.isEmpty(releaseNote) ? View.GONE : View.VISIBLE);
        points.setText(releaseNote);

        // A missing device counts as 0 battery, and Math.max turns any negative reading into 0
        // before formatting.
        int battValue = device == null ? 0 : device.getBattery();
        battery.setText(context.getString(R.string.firmware_update_battery, Math.max(battValue, 0)));
        icon.setImageResource(getFirmwareDeviceImage());

        findViewById(R.id.tv_firmware_later).setOnClickListener(this);
        findViewById(R.id.tv_firmware_upgrade).setOnClickListener(this);
    }

    private int getFirmwareDeviceImage() {
        // Returns the same image whatever the device; neither device nor otaBean is consulted.
        return R.mipmap.fir_pet;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_firmware_upgrade) {
            if (listener != null) {
                // Here the listener runs before dismiss, while the dialog is still showing.
                listener.onUpgrade();
            }
            dismiss();
        } else if (v.getId() == R.id.tv_firmware_later) {
            dismiss();
        }
    }
}
