package com.syrerix.uniplugin;

import android.app.Activity;
import android.app.Application;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.CameraStandIn;

/**
 * The plug-in's start example (not a test; run by name, see README):
 * -Dcalls='Name.method {json}; Name.method …', -Dattrs='{"Component":{"attr":"v","@event":""}}',
 * "wait ms" between calls gives the camera time, -Dwait=ms to keep taking callbacks after the last call. It starts the stand-in camera (id -Dcamera, default
 * cam01) on loopback, port -Dport (default any free one); "$port" in the calls stands for its port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UniPluginRunner {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraStandIn camera = new CameraStandIn(System.getProperty("camera", "cam01"));
        String port = String.valueOf(camera.start(Integer.parseInt(System.getProperty("port", "0"))));
        UniHost host = new UniHost(activity, JSON.parseObject(System.getProperty("attrs", "{}")));
        host.print("camera " + camera.deviceId + " on 127.0.0.1:" + port);
        for (String call : System.getProperty("calls", "").replace("$port", port).split(";\\s*(?=[A-Za-z])")) {
            if (call.startsWith("wait ")) {
                host.waitFor(null, Long.parseLong(call.substring(5).trim()));
            } else if (!call.isBlank()) {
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
        camera.stop();
    }
}
