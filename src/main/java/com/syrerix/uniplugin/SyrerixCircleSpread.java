/*
 * Hosts a CircleSpreadView ripple animation as a uni-app component and lets JS start and stop it.
 * initComponentHostView creates the view and keeps it in a field, and the JS methods and destroy
 * all act on that reference.
 */
package com.syrerix.uniplugin;

import android.content.Context;

import androidx.annotation.NonNull;

import com.syrerix.widget.CircleSpreadView;
import com.taobao.weex.utils.WXLogUtils;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

/**
 * UniApp自定义插件，波纹
 */
public class SyrerixCircleSpread extends UniComponent<CircleSpreadView> {


    private static final String TAG = "Syrerix";
    private CircleSpreadView circleSpreadView;

    public SyrerixCircleSpread(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        WXLogUtils.d(TAG, "水波纹插件 constructor");

    }

    @Override
    public void destroy() {
        // Stops the animation and lets the parent release the view.
        WXLogUtils.d(TAG, "水波纹插件 destroy");
        // The null check covers a destroy that comes before the host view was ever created.
        if (circleSpreadView != null) {
            circleSpreadView.stopImmediately();
        }
        super.destroy();
    }

    @UniJSMethod
    public void startAnimation() {
        // Relies on initComponentHostView having already created the view.
        circleSpreadView.start();
    }

    @UniJSMethod
    public void stopAnimation() {
        circleSpreadView.stopImmediately();

    }


    @Override
    public CircleSpreadView initComponentHostView(@NonNull Context context) {
        circleSpreadView = new CircleSpreadView(context);
        return circleSpreadView;
    }


}
