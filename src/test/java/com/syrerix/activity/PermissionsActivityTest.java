/*
 * Checks PermissionsActivity under a plain Application. checkPermissions requests only the
 * permissions not yet granted. onRequestPermissionsResult posts an AnyEventType on the default
 * EventBus, and the back key finishes the screen. The test class subscribes itself and collects
 * each event's cmd into events.
 */
package com.syrerix.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.KeyEvent;

import com.syrerix.bean.AnyEventType;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionsActivityTest {
    private final List<String> events = new ArrayList<>();

    /**
     * EventBus accepts a subscriber in register() only if it has a public method annotated this
     * way.
     */
    @Subscribe
    public void onEvent(AnyEventType event) {
        events.add(event.getCmd());
    }

    @Test
    public void asksOnlyForDeniedPermissionsAndPostsTheResult() {
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        // CAMERA is granted only after setup, so the request below shows it being skipped.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.checkPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        EventBus.getDefault().register(this);
        // Registration spans only the result call, so only the event that call posts is collected;
        // finally unregisters even if the call throws.
        try {
            // -1 is PERMISSION_DENIED for the one permission that was requested.
            activity.onRequestPermissionsResult(0, request.requestedPermissions, new int[]{-1});
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertEquals(List.of("event_device_permission_change"), events);

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
