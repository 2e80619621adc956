/*
 * Lets the user name a newly added device, either by tapping one of eight room labels or by
 * typing, then renames it through DevicePresenter. initData takes the device id and default name
 * from the intent and the token from shared preferences. The finish button sends the rename and
 * waits. A reply with method 103, whether success or error, posts a device-update event and closes
 * the screen. The other button sends the rename without waiting, opens InstallGuideFinishActivity
 * and closes this screen at once.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syrerix.bean.AnyEventType;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.v720.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

//激活引导界面
public class InstallGuideActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The room label views, used to highlight the tapped one and reset the others.
     */
    List<TextView>tvList=new ArrayList<>();
    EditText deviceNameET;
    private String token;
    private String devId;
    private String devName;

    private DevicePresenter devicePresenter;

    /**
     * Posts the update event before finishing, so listeners refresh the device list.
     */
    public void closeGuide() {
        //更新设备列表
        EventBus.getDefault().post(new AnyEventType("event_device_update", 0, ""));
        //返回
        finish();
    }

    @Override
    public void initData() {
        devId = getIntent().getStringExtra("devId");
        // If no token is saved, an empty string is used.
        token = SharedPreUtil.getString("tocket", "");
        devName =  getIntent().getStringExtra("devName");
    }

    @Override
    public void initListener() {
        devicePresenter = new DevicePresenter(this);
    }

    @Override
    public void initView() {

        deviceNameET = findViewById(R.id.device_name);

        findViewById(R.id.living_room).setOnClickListener(this);
        findViewById(R.id.bedroom).setOnClickListener(this);
        findViewById(R.id.living_hall).setOnClickListener(this);
        findViewById(R.id.doorway).setOnClickListener(this);
        findViewById(R.id.office).setOnClickListener(this);
        findViewById(R.id.staircase).setOnClickListener(this);
        findViewById(R.id.dining_room).setOnClickListener(this);
        findViewById(R.id.main_gate).setOnClickListener(this);
        findViewById(R.id.btn_finish).setOnClickListener(this);
        findViewById(R.id.btn_immediate_exchange).setOnClickListener(this);
        setColorBar(com.welnolor.sdk.R.color.white);

        tvList.add(findViewById(R.id.living_room));
        tvList.add(findViewById(R.id.bedroom));
        tvList.add(findViewById(R.id.living_hall));
        tvList.add(findViewById(R.id.doorway));
        tvList.add(findViewById(R.id.office));
        tvList.add(findViewById(R.id.staircase));
        tvList.add(findViewById(R.id.dining_room));
        tvList.add(findViewById(R.id.main_gate));
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view, int position) {
        switch (view.getId()) {
            case R.id.living_room:
            case R.id.bedroom:
            case R.id.living_hall:
            case R.id.doorway:
            case R.id.office:
            case R.id.staircase:
            case R.id.dining_room:
            case R.id.main_gate:
                // The tapped label is highlighted and its text copied into the name field, where
                // the user can still edit it; all other labels are reset.
                for (TextView textView : tvList) {
                    if (textView.getId() == view.getId()) {
                        textView.setTextColor(getResources().getColor(R.color.SkyBlue));
                        textView.setBackgroundResource(R.drawable.background_blue_bg_black_border);
                        deviceNameET.setText(textView.getText().toString());
                    } else {
                        textView.setTextColor(getResources().getColor(R.color.dark_gray));
                        textView.setBackgroundResource(R.drawable.background_white_stroke_white_12);
                    }
                }
                break;
            case R.id.btn_finish:
                // An empty name field falls back to the devName extra. For example, with nothing
                // typed the device keeps the name it arrived with.
                devicePresenter.reNameDevice(token,devId, deviceNameET.getText().toString().isEmpty()? devName:deviceNameET.getText().toString());
                break;
            case R.id.btn_immediate_exchange:
                // The rename is sent, but the finish screen starts without waiting for the reply;
                // that screen posts its own device-update event when it closes.
                devicePresenter.reNameDevice(token,devId, deviceNameET.getText().toString().isEmpty()? devName:deviceNameET.getText().toString());
                InstallGuideFinishActivity.start(this);
                finish();
                break;
        }
    }

    @Override
    public void onHttpError(int method ,String error, Object data) {
        super.onHttpError(method,error, data);
        // A rename that fails with method 103 still closes the guide and refreshes the list, just
        // like a success.
        switch (method) {
            case 103:
                closeGuide();
                break;
        }
    }

    @Override
    public void onHttpSuccess(int method, Message msg) {
        super.onHttpSuccess(method, msg);
        switch (method) {
            case 103:
                closeGuide();
                break;
        }

    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_install_guide;
    }
}
