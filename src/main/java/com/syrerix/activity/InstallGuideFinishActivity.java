/*
 * Shown when the install guide succeeds. Both the back and complete views call closeGuide, which
 * posts an "event_device_update" event so the device list refreshes, then finishes. start opens it
 * for a result with request code 1.
 */
package com.syrerix.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.welnolor.sdk.R;
import com.syrerix.bean.AnyEventType;

import org.greenrobot.eventbus.EventBus;

//激活成功界面
public class InstallGuideFinishActivity extends BaseActivity implements View.OnClickListener{

    public static void start(Activity activity){
        Intent intent = new Intent();
        intent.setClass(activity, InstallGuideFinishActivity.class);
        activity.startActivityForResult(intent, 1);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initListener() {

    }

    @Override
    public void initView() {
        // R here is com.welnolor.sdk.R, so the ids come from com.syrerix.v720.R by full name.
        setColorBar(R.color.white);
        findViewById(com.syrerix.v720.R.id.back).setOnClickListener(this);
        findViewById(com.syrerix.v720.R.id.complete).setOnClickListener(this);
    }

    /**
     * The event is posted before finish, so the refresh happens whichever of the two views closed
     * the screen.
     */
    public void closeGuide() {
        //更新设备列表
        EventBus.getDefault().post(new AnyEventType("event_device_update", 0, ""));
        //返回
        finish();
    }

    @Override
    public void onClick(View view, int position) {
        // Back and complete share one path, so leaving either way refreshes the device list.
        switch (view.getId()) {
            case com.syrerix.v720.R.id.back:
            case com.syrerix.v720.R.id.complete:
                closeGuide();
                break;
        }
    }

    @Override
    public int getLayoutRes() {
        return com.syrerix.v720.R.layout.activity_install_guide_finish;
    }

}
