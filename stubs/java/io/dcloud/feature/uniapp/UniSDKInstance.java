/* Stand-in for the uni-app runtime (DCloud), which no registry serves: only the members the plug-in uses. */
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.net.Uri;

import com.taobao.weex.utils.WXLogUtils;

import java.io.File;
import java.util.Map;

/** One page of the host: its Activity, and the way back to its JavaScript. A host overrides the fire methods to deliver events. */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Sends an event to every page listening for it by name. */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        WXLogUtils.d("UniSDKInstance", "global event " + eventName + " " + params);
    }

    /** Sends an event of one component (by its ref) to the page. */
    public void fireEvent(String ref, String type, Map<String, Object> params) {
        WXLogUtils.d("UniSDKInstance", "event " + ref + "." + type + " " + params);
    }

    /** Maps an app path ("_doc/…") to a file URI under the app's files folder. */
    public Uri rewriteUri(Uri uri, String type) {
        String path = uri.toString();
        if (path.startsWith("_doc/")) {
            return Uri.fromFile(new File(context.getFilesDir(), "doc/" + path.substring(5)));
        }
        return uri;
    }
}
