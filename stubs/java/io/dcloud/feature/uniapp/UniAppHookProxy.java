/* Stand-in for the uni-app runtime (DCloud), which no registry serves: only the members the plug-in uses. */
package io.dcloud.feature.uniapp;

import android.app.Application;

/** Called by the host at application start, once per hook class that the plug-in registers. */
public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
