package com.syrerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.syrerix.common.view.MySwitch;
import com.syrerix.v720.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private ScreenRig rig;

    @Before
    public void start() throws Exception {
        rig = new ScreenRig("5b0003", "{\"instLed\":\"0\",\"ledEI\":\"0\",\"pirSysMode\":\"0\"}");
    }

    @After
    public void stop() throws Exception {
        rig.stop();
    }

    @Test
    public void aSettingReachesTheCameraAndComesBackOnScreen() throws Exception {
        SettingsActivity settings = rig.openSettings();
        MySwitch indicator = settings.findViewById(R.id.switch_lighting_net);
        assertFalse(indicator.isChecked());

        rig.tap(settings, R.id.switch_lighting_net);
        rig.await(() -> indicator.isChecked() ? true : null);
        assertEquals(1, rig.camera.settings.get("instLed"));
    }

    @Test
    public void eachSettingsScreenOpensFromItsRow() throws Exception {
        SettingsActivity settings = rig.openSettings();
        rig.tap(settings, R.id.rl_device_manage);
        rig.follow(settings, DeviceInfoActivity.class);
        rig.tap(settings, R.id.rl_recording_settings);
        rig.follow(settings, RecordingSettingsActivity.class);
        rig.tap(settings, R.id.rl_police_settings);
        rig.follow(settings, AlarmSettingsActivity.class);
        rig.tap(settings, R.id.rl_infrared_fill_light);
        rig.follow(settings, InfraredLightActivity.class);
        rig.tap(settings, R.id.rl_push_setting);
        rig.follow(settings, NotificationSettingsActivity.class);
        rig.tap(settings, R.id.rl_share_device);
        rig.follow(settings, ShareDeviceActivity.class);
        // no cloud service is paid for, so the cloud row offers the purchase
        rig.tap(settings, R.id.rl_cloud_storage);
        rig.follow(settings, PurchaseCloudActivity.class);
    }

    @Test
    public void aRenameFromTheInfoScreenReachesTheBackend() throws Exception {
        SettingsActivity settings = rig.openSettings();
        rig.tap(settings, R.id.rl_device_manage);
        DeviceInfoActivity info = rig.follow(settings, DeviceInfoActivity.class);
        rig.tap(info, R.id.ll_device_name);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.device_name_input)).setText("Hall");
        dialog.findViewById(R.id.confirm_button).performClick();
        rig.await(() -> "Hall".equals(rig.backend.devices.get("5b0003").get("devicesName")) ? true : null);
    }
}
