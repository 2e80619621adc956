/*
 * Lets the user choose how to add a device: one row opens ResetDeviceActivity for a result, and
 * another switches to WiFiDirectActivity. When the reset screen returns result code 100, the "s"
 * and "p" extras are copied into a new Intent and handed back to this screen's own caller with the
 * same code. This screen then acts as a relay between the reset screen and whoever launched it.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.syrerix.v720.R;

public class DeviceTypeSelectionActivity extends BaseActivity implements View.OnClickListener{

    private ActivityResultLauncher launcher;

    @Override
    public int getLayoutRes() {
        return R.layout.activity_device_type_selection;
    }

    @Override
    public void initData() {


    }

    @Override
    public void initListener() {

        //设备重置
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Any other result code, including a cancelled one, is ignored and this screen
                // stays open.
                if (result.getResultCode() == 100) {
                    String ssid = result.getData().getStringExtra("s");
                    String psw = result.getData().getStringExtra("p");

                    Intent intent = new Intent();
                    // The values are forwarded unchanged under the same keys, so the caller reads
                    // them just as the reset screen wrote them.
                    intent.putExtra("s", ssid);
                    intent.putExtra("p", psw);
                    setResult(100, intent);
                    finish();
                }
            }
        });

    }

    @Override
    public void initView() {
        setColorBar(com.welnolor.sdk.R.color.white);

        findViewById(R.id.closeWebview).setOnClickListener(this);
        findViewById(R.id.add_device_layout).setOnClickListener(this);
        findViewById(R.id.ear_picking).setOnClickListener(this);

    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view, int position) {
        switch (view.getId()){
            case R.id.closeWebview:
                finish();
                break;

            case R.id.add_device_layout:

                Intent intent20 = new Intent(getActivity(), ResetDeviceActivity.class);
                // The outcome comes back through the callback registered in initListener, not
                // through onActivityResult.
                launcher.launch(intent20);
                break;

            case R.id.ear_picking:
                startActivity(new Intent(getActivity(), WiFiDirectActivity.class));
                // The screen finishes after starting the direct Wi-Fi flow, so Back skips it, and
                // no result is set for the caller.
                finish();
                break;

        }
    }

}
