/*
 * Drives a device firmware update screen. On load it asks the presenter to move the device to the
 * version passed in, then waits for completion. A successful response with what 155 starts a
 * five-minute fallback timer on myHandler. Whichever comes first, an event_mqttUpdateDevInfo
 * carrying the target version for this device or message 1009, hides rl_version_2, shows
 * rl_version_1 and sets the finished text. Cancelling and closing both call remove, so no queued
 * 1009 message is left once the screen finishes on those paths.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.CommonBean;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.DeviceVersionBean;
import com.syrerix.bean.WebSocketBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.SystemUtil;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.v720.R;

import java.lang.ref.WeakReference;

public class DeviceUpdateMdfActivity extends BaseActivity implements View.OnClickListener {

    private ImageView app_icon;
    private TextView app_version, app_version_4, app_version_5, app_version_6;
    private LinearLayout closeWebview;


    private RelativeLayout rl_version_1, rl_version_2;
    public DevicePresenter devicePresenter;

    private DeviceListBean.DeviceDataBean devices;
    /**
     * version.getData().getVersionId() is the target version, used both for the request and to
     * recognise completion in events.
     */
    private DeviceVersionBean version;
    private String deviceNameInputString;

    /**
     * Created at field initialisation, so it exists before any response can schedule message 1009.
     */
    private myHandler myHandler = new myHandler(this);

    @Override
    public void EventBus(AnyEventType event) {
        super.EventBus(event);

        if (event.getObj() == null) return;
        switch (event.getCmd()) {


            case "event_mqttUpdateDevInfo":
                WebSocketBean webSocketBean = (WebSocketBean) event.getObj();
                // Events for other devices end handling here without touching the UI.
                if (!webSocketBean.getDevicesCode().equals(devices.getDevicesCode()))
                    return;
                // Updates without a version leave the screen waiting.
                if (webSocketBean.getVersion() != null) {

                    // Completion text appears only for the target version, which also cancels
                    // the fallback timer below.
                    if (version.getData().getVersionId().equals(webSocketBean.getVersion())) {
                        app_version_5.setText(getString(R.string.view_video_ap_62));
                        rl_version_2.setVisibility(View.GONE);
                        rl_version_1.setVisibility(View.VISIBLE);
                        remove();
                    }
                }


                break;


        }
    }

    @Override
    public void initData() {
        Intent it = getIntent();
        version = (DeviceVersionBean) it.getSerializableExtra("device");
        devices = (DeviceListBean.DeviceDataBean) it.getSerializableExtra("devices");

        // RoundedCorners takes its radius in pixels, so the logo gets 60-pixel corners.
        Glide.with(this).load(R.mipmap.logo).apply(RequestOptions.bitmapTransform(new RoundedCorners(60))).into(app_icon);
        app_version.setText(SystemUtil.getVersionName(this));
        // This needs devicePresenter, which initListener creates, and the version and device read
        // just above.
        devicePresenter.mdfDevVersion(Config.getToken(), devices.getDevicesCode(), version.getData().getVersionId());
    }

    @Override
    public void initListener() {

        devicePresenter = new DevicePresenter(this);
    }

    @Override
    public void initView() {
        closeWebview = findView(R.id.closeWebview);
        app_icon = findView(R.id.app_icon);
        app_version = findView(R.id.app_version);
        app_version_4 = findView(R.id.app_version_4);
        rl_version_1 = findView(R.id.rl_version_1);
        rl_version_2 = findView(R.id.rl_version_2);
        app_version_6 = findView(R.id.app_version_6);
        app_version_5 = findView(R.id.app_version_5);

        closeWebview.setOnClickListener(this);
        app_version_4.setOnClickListener(this);
        app_version_6.setOnClickListener(this);

        setColorBar(com.welnolor.sdk.R.color.white);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_device_update_mdf;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view, int position) {
        switch (view.getId()) {
            // Both controls clear the pending fallback message before finishing, so the handler
            // does not update views of a finished screen.
            case R.id.app_version_6:
            case R.id.closeWebview:
                remove();
                finish();
                break;
            case R.id.app_version_4:
                // Nothing changes on screen here; the screen closes only when a 156 response
                // succeeds.
                devicePresenter.cancelUpdate(Config.getToken(), devices.getDevicesCode());

                break;

        }
    }

    @Override
    public void onHttpError(int what, String errMsg, Object obj) {
        super.onHttpError(what, errMsg, obj);
        switch (what) {
            // Failures of 155 and 156 show the same toast, and no fallback timer is started.
            case 155:
            case 156:
                ToaskUtil.show(this, getString(R.string.view_video_ap_46));
                break;
        }
    }

    @Override
    public void onHttpSuccess(int what, Message msg) {
        super.onHttpSuccess(what, msg);

        switch (what) {
            case 155:
                CommonBean commonBean = (CommonBean) msg.obj;
                if (null != commonBean && commonBean.getCode() == 200) {
                    // The delay is 5 × 1000 × 60 = 300000 ms, or five minutes. A null body or a
                    // code other than 200 starts no timer, leaving only the event to finish the
                    // screen.
                    myHandler.sendEmptyMessageDelayed(1009, 5 * 1000 * 60);
                }

                break;

            case 156:
                CommonBean ccc = (CommonBean) msg.obj;
                if (null != ccc && ccc.getCode() == 200) {
                    ToaskUtil.show(this, getString(R.string.view_video_ap_61));
                    remove();
                    finish();
                }

                break;
        }

    }

    public void remove() {
        // Removes every queued 1009 message and does nothing if none is queued.
        myHandler.removeMessages(1009);
    }

    @SuppressLint("HandlerLeak")
    private class myHandler extends Handler {

        /**
         * Held weakly so a queued message does not keep a finished activity reachable through this
         * reference.
         */
        private WeakReference<BaseActivity> weakReference;

        public myHandler(BaseActivity base) {
            weakReference = new WeakReference<>(base);
        }


        @Override
        public void handleMessage(@NonNull Message msg) {

            BaseActivity baseActivity = weakReference.get();
            // If the referenced activity has been collected, the message is dropped.
            if (null == baseActivity) return;


            switch (msg.what) {

                case 1009:
                    // This is the same view change as the event path, so after five minutes the
                    // screen shows the finished state even without a version report.
                    app_version_5.setText(getString(R.string.view_video_ap_62));
                    rl_version_2.setVisibility(View.GONE);
                    rl_version_1.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
