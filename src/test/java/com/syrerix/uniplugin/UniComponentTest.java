package com.syrerix.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.syrerix.spinkit.SpinKitView;
import com.syrerix.widget.CircleSpreadView;

import nax.nanortsp.CameraWebRtcPeer;

import org.junit.Test;
import org.webrtc.SurfaceViewRenderer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The plug-in's components, as a page creates and drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UniComponentTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void circleSpreadDrawsRipplesOnlyWhileAnimating() throws Exception {
        UniHost host = new UniHost(activity, null);
        CircleSpreadView view = ((SyrerixCircleSpread) host.plugins.get("SyrerixCircleSpread")).getHostView();
        view.layout(0, 0, 100, 100);
        host.call("SyrerixCircleSpread.startAnimation");
        assertEquals(3, circles(view));
        host.call("SyrerixCircleSpread.stopAnimation");
        assertEquals(0, circles(view));
    }

    @Test
    public void spinKitShowsASpinnerForItsTag() throws Exception {
        UniHost host = new UniHost(activity, JSON.parseObject("{\"SyrerixSpinKit\":{\"params\":\"{}\"}}"));
        SpinKitView view = ((SyrerixSpinKit) host.plugins.get("SyrerixSpinKit")).getHostView();
        assertTrue(view.isIndeterminate());
    }

    @Test
    public void webRtcComponentRendersTheCamerasVideo() throws Exception {
        CameraWebRtcPeer camera = new CameraWebRtcPeer(new org.json.JSONObject());
        UniHost host = new UniHost(activity, JSON.parseObject(
                "{\"NaxWebRTCComponent\":{\"devId\":\"08c0ffee\",\"trackId\":\"video0\",\"type\":\"0\",\"@rendererLoaded\":\"\"}}"));
        assertFalse(String.join("\n", host.lines), host.lines.stream().anyMatch(l -> l.startsWith("error creating NaxWebRTCComponent")));
        SurfaceViewRenderer view = ((NaxWebRTCComponent) host.plugins.get("NaxWebRTCComponent")).getHostView();
        assertTrue(view.getKeepScreenOn());
        activity.setContentView(view);
        NaxWebRTCModuleTest.connect(host, camera);
        // once the camera's 1280x720 frames reach the renderer, it keeps their shape: 316 wide in a 1000x100 box
        int width, box = View.MeasureSpec.AT_MOST;
        long end = System.currentTimeMillis() + 30000;
        do {
            camera.sendVideo(new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3}, true, SystemClock.uptimeMillis() * 1000);
            host.waitFor(null, 20);
            view.measure(View.MeasureSpec.makeMeasureSpec(1000, box), View.MeasureSpec.makeMeasureSpec(100, box));
            width = view.getMeasuredWidth();
        } while (width == 1000 && System.currentTimeMillis() < end);
        assertEquals(316, width);
        host.call("NaxWebRTCModule.closePeerConnection {\"idx\":0}");
        host.destroy();
        camera.close();
    }

    private static int circles(CircleSpreadView view) {
        int[] count = {0};
        view.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                count[0]++;
            }
        });
        return count[0];
    }
}
