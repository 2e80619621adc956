/* Stand-in for the uni-app runtime (DCloud), which no registry serves: only the members the plug-in uses. */
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

/** A plug-in component: a native view that the host puts on the page for a tag. */
public abstract class UniComponent<T extends View> {
    public UniSDKInstance mUniSDKInstance;
    private final AbsComponentData componentData;
    private final Set<String> events = new HashSet<>();
    private T hostView;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        mUniSDKInstance = instance;
        componentData = basicComponentData;
    }

    protected abstract T initComponentHostView(@NonNull Context context);

    /** The view, created on first use. */
    public T getHostView() {
        if (hostView == null) {
            hostView = initComponentHostView(mUniSDKInstance.getContext());
        }
        return hostView;
    }

    /** The page listens for this event of the component. */
    public void addEvent(String type) {
        events.add(type);
    }

    /** Sends an event to the page, if it listens for it. */
    public void fireEvent(String type, Map<String, Object> params) {
        if (events.contains(type)) {
            mUniSDKInstance.fireEvent(componentData.getRef(), type, params);
        }
    }

    public void destroy() {
        hostView = null;
    }
}
