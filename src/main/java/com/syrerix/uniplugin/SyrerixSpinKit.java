/*
 * Hosts a SpinKitView loading indicator as a uni-app component. initComponentHostView creates the
 * view and keeps a reference to it. The params property and destroy only log, so settings sent
 * from JS are not applied to the view.
 */
package com.syrerix.uniplugin;

import android.content.Context;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.spinkit.SpinKitView;
import com.taobao.weex.utils.WXLogUtils;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

public class SyrerixSpinKit extends UniComponent<SpinKitView> {

    private static final String TAG = "Syrerix";
    private SpinKitView spinKitView;

    public SyrerixSpinKit(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        WXLogUtils.d(TAG, "SpinKit loading插件 constructor");
    }

    @Override
    public void destroy() {
        WXLogUtils.d(TAG, "SpinKit loading插件 destroy");
    }


    @UniComponentProp(name = "params")
    public void setParams(JSONObject jsonObject) {
        // The JSON object is only logged, never passed to spinKitView.
        WXLogUtils.d(TAG, "setParams:" + jsonObject);
    }

    @Override
    public SpinKitView initComponentHostView(@NonNull Context context) {
        spinKitView = new SpinKitView(context);
        return spinKitView;
    }


}
