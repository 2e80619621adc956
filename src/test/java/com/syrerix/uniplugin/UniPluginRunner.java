package com.syrerix.uniplugin;

import android.app.Activity;
import android.app.Application;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The plug-in's start example (not a test; run by name, see README):
 * -Dcalls='Name.method {json}; Name.method …', -Dattrs='{"Component":{"attr":"v","@event":""}}',
 * -Dwait=ms to keep taking callbacks after the last call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UniPluginRunner {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UniHost host = new UniHost(activity, JSON.parseObject(System.getProperty("attrs", "{}")));
        for (String call : System.getProperty("calls", "").split(";\\s*(?=[A-Za-z]\\w*\\.\\w+)")) {
            if (!call.isBlank()) {
                host.print("call " + call.trim());
                try {
                    host.call(call);
                } catch (Exception e) {
                    host.print("error " + e);
                }
            }
        }
        host.waitFor(null, Long.parseLong(System.getProperty("wait", "2000")));
        host.destroy();
    }
}
