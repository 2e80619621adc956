/*
 * Drives each WebRTC settings screen of one camera the way a user would: every test opens the
 * settings screen, taps a row, follows it to the sub-screen, and works that screen's rows or
 * dialogs. A ScreenRig made before each test holds the camera, the screens and the waiting, and is
 * stopped after each. Each test waits until the screen's label shows the chosen value and then
 * checks the value in the camera's settings map. That order makes the camera's check run only
 * after the screen has shown the change.
 */
package com.syrerix.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrerix.bean.DeviceRemarkBean;
import com.syrerix.v720.R;
import com.syrerix.webrtc.HighSettingWebRtcActivity;
import com.syrerix.webrtc.HumanOsdHighSettingsActivity;
import com.syrerix.webrtc.HumanOsdSettingsActivity;
import com.syrerix.webrtc.IrLightWebRtcActivity;
import com.syrerix.webrtc.MotorWebRtcActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A WebRTC camera's settings screens, each opened from its row of the settings screen: a choice reaches the camera through the backend and its echo shows. */
@RunWith(RobolectricTestRunner.class)
public class WebRtcSettingsScreensTest {
    private ScreenRig rig;

    @Before
    public void start() throws Exception {
        // Every test starts from these camera values. irLighting, motorCruis and humanOsd are "0",
        // so a later 1 can only come from the test's own choice. setSpkVol "50" and setTimeZone
        // "GMT+08:00" are what the high-settings screen must show when it opens.
        rig = new ScreenRig("5b0009", "{\"liveStrInterType\":\"webrtc\",\"irLighting\":\"0\",\"motorCruis\":\"0\","
                + "\"humanOsd\":\"0\",\"tracker\":\"0\",\"setSpkVol\":\"50\",\"setTimeZone\":\"GMT+08:00\","
                + "\"alerTimeSlot\":[\"0\",\"2359\"]}");
    }

    @After
    public void stop() throws Exception {
        rig.stop();
    }

    /**
     * Each call opens a fresh settings screen, so no test depends on a screen left open by
     * another.
     */
    private <T extends Activity> T open(int row, Class<T> screen) throws Exception {
        SettingsActivity settings = rig.openSettings();
        rig.tap(settings, row);
        return rig.follow(settings, screen);
    }

    /** Picks the option of that text in the options (by id) of the dialog that the screen shows. */
    private static void choose(int container, CharSequence text) {
        // Looks only at the most recent dialog, so it must be called right after the tap that
        // shows the options. The loop does not stop at the first match: every TextView child with
        // that text is clicked, and children of other types are skipped. contentEquals compares
        // characters, so a styled label still matches a plain String.
        ViewGroup options = ShadowDialog.getLatestDialog().findViewById(container);
        for (int i = 0; i < options.getChildCount(); i++) {
            View option = options.getChildAt(i);
            if (option instanceof TextView && text.toString().contentEquals(((TextView) option).getText())) option.performClick();
        }
    }

    @Test
    public void irLightModeChosenOnItsScreenReachesTheCameraAndShows() throws Exception {
        IrLightWebRtcActivity screen = open(R.id.rl_infrared_fill_light, IrLightWebRtcActivity.class);
        rig.tap(screen, R.id.rl_infrared);
        choose(R.id.option_container, screen.getString(R.string.native_irled));
        TextView mode = screen.findViewById(R.id.tv_infrared);
        // The lambda yields null until the label matches and true once it does. The assert below
        // therefore runs after the screen has shown the echo. The camera must hold the Integer 1,
        // not "1" or a Long, because assertEquals compares boxed objects here.
        rig.await(() -> screen.getString(R.string.native_irled).contentEquals(mode.getText()) ? true : null);
        assertEquals(1, rig.camera.settings.get("irLighting"));
    }

    @Test
    public void cruiseChosenOnTheMotorScreenReachesTheCamera() throws Exception {
        MotorWebRtcActivity screen = open(R.id.rl_motor, MotorWebRtcActivity.class);
        rig.tap(screen, R.id.rl_motor_switch);
        choose(R.id.option_container, screen.getString(R.string.NAX_text_507));
        // Only the camera side is awaited, because this test reads no label back.
        rig.await(() -> Integer.valueOf(1).equals(rig.camera.settings.get("motorCruis")) ? true : null);
    }

    @Test
    public void humanOsdSwitchOfTheHighSettingsReachesTheCamera() throws Exception {
        HumanOsdSettingsActivity human = open(R.id.rl_humanOsd, HumanOsdSettingsActivity.class);
        rig.tap(human, R.id.rl_human_osd_high);
        HumanOsdHighSettingsActivity high = rig.follow(human, HumanOsdHighSettingsActivity.class);
        rig.tap(high, R.id.switch_humanOsd);
        // The second wait checks the value handed back to the human detection screen. That value
        // is the String "1" in the remark, while the camera holds the Integer 1.
        rig.await(() -> Integer.valueOf(1).equals(rig.camera.settings.get("humanOsd")) ? true : null);
        // the human detection screen gets the echoed state back
        rig.await(() -> shadowOf(high).getResultIntent() != null
                && "1".equals(((DeviceRemarkBean) shadowOf(high).getResultIntent().getSerializableExtra("remark")).getHumanOsd()) ? true : null);
    }

    @Test
    public void highSettingsOpenWithTheCamerasVolumeAndTimeZone() throws Exception {
        HighSettingWebRtcActivity screen = open(R.id.rl_high_setting, HighSettingWebRtcActivity.class);
        // The stored "50" is shown with a percent sign appended, as "50%".
        assertEquals("50%", ((TextView) screen.findViewById(R.id.tv_setSpkVol)).getText().toString());
        assertEquals("GMT+08:00", ((TextView) screen.findViewById(R.id.tv_time_zone)).getText().toString());
    }

    @Test
    public void volumeSavedInItsDialogReachesTheCameraAndShows() throws Exception {
        HighSettingWebRtcActivity screen = open(R.id.rl_high_setting, HighSettingWebRtcActivity.class);
        rig.tap(screen, R.id.rl_setSpkVol);
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.sb_device_volume)).setProgress(70);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_volume_save).performClick();
        TextView volume = screen.findViewById(R.id.tv_setSpkVol);
        rig.await(() -> "70%".contentEquals(volume.getText()) ? true : null);
        assertEquals(70, rig.camera.settings.get("setSpkVol"));
    }

    @Test
    public void timeZoneChosenInItsDialogReachesTheCameraAndShows() throws Exception {
        HighSettingWebRtcActivity screen = open(R.id.rl_high_setting, HighSettingWebRtcActivity.class);
        rig.tap(screen, R.id.rl_time_zone);
        // Time zones have their own option container, unlike the IR and motor dialogs. The camera
        // keeps the zone as the exact String that was chosen.
        choose(R.id.timezone_option_container, "GMT+05:45");
        TextView zone = screen.findViewById(R.id.tv_time_zone);
        rig.await(() -> "GMT+05:45".contentEquals(zone.getText()) ? true : null);
        assertEquals("GMT+05:45", rig.camera.settings.get("setTimeZone"));
    }

    @Test
    public void alarmTimeSlotConfirmedInItsDialogReachesTheCameraAndShows() throws Exception {
        HumanOsdSettingsActivity human = open(R.id.rl_humanOsd, HumanOsdSettingsActivity.class);
        rig.tap(human, R.id.rl_alarm_period);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The daytime option is found by its tag rather than its text. Nothing reaches the camera
        // until the done button is clicked.
        dialog.findViewById(R.id.ll_alarm_slot_options).findViewWithTag("daytime").performClick();
        dialog.findViewById(R.id.tv_alarm_slot_done).performClick();
        TextView period = human.findViewById(R.id.tv_alarm_period);
        rig.await(() -> human.getString(R.string.NAX_text_514).contentEquals(period.getText()) ? true : null);
        // The comparison is on the text form, which must be "[800,2000]" with no space after the
        // comma.
        assertEquals("[800,2000]", rig.camera.settings.get("alerTimeSlot").toString());
    }
}
