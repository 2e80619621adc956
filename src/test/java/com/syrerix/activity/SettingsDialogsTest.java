/*
 * Opens each settings dialog of a camera bound through ScreenRig, works its controls as a user
 * would, and checks that the value reaches the camera or the backend. Each test opens
 * SettingsActivity through the rig and taps a row with rig.tap. It then takes the newest dialog
 * with opened, which asserts the dialog's type and that it is showing. Results are polled with
 * rig.await, which idles the main looper until the camera's settings map or the backend's request
 * log holds the value. The remark given at setup fixes the starting state, so every asserted value
 * is one the test sent.
 */
package com.syrerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.contrarywind.view.WheelView;
import com.syrerix.common.view.SensitivitySliderView;
import com.syrerix.dialog.CustomPickerDialog;
import com.syrerix.dialog.MotionSensitivityDialog;
import com.syrerix.dialog.PasswordDialog;
import com.syrerix.dialog.SetSysModeDialog;
import com.syrerix.dialog.TimeRangePickerDialog;
import com.syrerix.dialog.TipHomeCommonDialog;
import com.syrerix.v720.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The dialogs of a camera's settings screens, each opened from its row, handing the choice back to the camera. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {
    /**
     * A fresh rig for each test, built in start and stopped in stop, so no camera, backend or
     * socket outlives a test.
     */
    private ScreenRig rig;

    @Before
    public void start() throws Exception {
        // Device 5b0006 starts with instLed, pirSysMode and modelDeteSens at 0 and ledDisp at 12,
        // which is the state the dialogs open on.
        rig = new ScreenRig("5b0006", "{\"instLed\":\"0\",\"pirSysMode\":\"0\",\"ledDisp\":\"12\","
                + "\"liveStrInterType\":\"webrtc\",\"modelDeteSens\":\"0\"}");
    }

    @After
    public void stop() throws Exception {
        // Runs even when a test fails, so the loopback servers and the server property are
        // released.
        rig.stop();
    }

    /**
     * Returns the last dialog Robolectric saw, and fails with the dialog's string form when it is
     * of another type or no longer showing, for example when a row opened nothing.
     */
    private <T extends Dialog> T opened(Class<T> type) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), type.isInstance(dialog) && dialog.isShowing());
        return type.cast(dialog);
    }

    @Test
    public void systemModeDialogSendsOnlyAChangedMode() throws Exception {
        SettingsActivity settings = rig.openSettings();
        rig.tap(settings, R.id.rl_sys_mode);
        SetSysModeDialog dialog = opened(SetSysModeDialog.class);
        // A tap on mode 1 must leave the dialog open; only the tap on mode 2 closes it.
        dialog.findViewById(R.id.rl_sys_mode_1).performClick();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.rl_sys_mode_2).performClick();
        assertFalse(dialog.isShowing());
        // The camera holds no pirSysMode until something is sent, so this returns on the first
        // value sent; had mode 1 been sent, the check below would see 1 instead of 2.
        rig.await(() -> rig.camera.settings.get("pirSysMode"));
        assertEquals(2, rig.camera.settings.get("pirSysMode"));
    }

    @Test
    public void clockPickerSendsTheChosenHourFormat() throws Exception {
        SettingsActivity settings = rig.openSettings();
        rig.tap(settings, R.id.rl_ledDisp);
        CustomPickerDialog picker = opened(CustomPickerDialog.class);
        // Wheel item 1 arrives at the camera as ledDisp 24.
        picker.setWheelPickerCurrentItem(1);
        picker.findViewById(R.id.btn_confirm).performClick();
        rig.await(() -> rig.camera.settings.get("ledDisp"));
        assertEquals(24, rig.camera.settings.get("ledDisp"));
    }

    @Test
    public void restartTipSendsTheRebootOnConfirm() throws Exception {
        SettingsActivity settings = rig.openSettings();
        rig.tap(settings, R.id.restart_device);
        TipHomeCommonDialog tip = opened(TipHomeCommonDialog.class);
        // The right button of the tip confirms, and the camera then records reboot as 1.
        tip.findViewById(R.id.tv_home_common_right).performClick();
        rig.await(() -> rig.camera.settings.get("reboot"));
        assertEquals(1, rig.camera.settings.get("reboot"));
    }

    @Test
    public void passwordPadTakesSixDigitsAndSendsThem() throws Exception {
        SettingsActivity settings = rig.openSettings();
        rig.tap(settings, R.id.password_status);
        PasswordDialog dialog = opened(PasswordDialog.class);
        // The grid has no key views until it is measured and laid out, so it gets a 1080x1200 box;
        // getChildAt then returns the keys in adapter order.
        GridView keys = dialog.findViewById(R.id.gv_pass);
        keys.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        keys.layout(0, 0, 1080, 1200);
        // five digits are too few: the pad clears itself and stays
        for (int key = 0; key < 5; key++) {
            // Keys 0 to 4 type five digits, which the submit below has to reject.
            keys.getChildAt(key).findViewById(R.id.btNumber).performClick();
        }
        dialog.findViewById(R.id.submit).performClick();
        // An empty first cell shows that the pad cleared itself.
        assertEquals("", ((TextView) dialog.findViewById(R.id.tv_pass1)).getText().toString());
        assertTrue(dialog.isShowing());
        // 1 to 7, then delete: the seventh digit is ignored, the delete drops the 6, the 8 fills it again
        for (int key : new int[] {0, 1, 2, 3, 4, 5, 6, 11, 7}) {
            keys.getChildAt(key).findViewById(R.id.btNumber).performClick();
        }
        // A star marks a filled cell, so a star in the sixth cell means six digits are held after
        // the delete and the 8.
        assertEquals("*", ((TextView) dialog.findViewById(R.id.tv_pass6)).getText().toString());
        dialog.findViewById(R.id.submit).performClick();
        assertFalse(dialog.isShowing());
        // Six accepted digits go to the backend's alert-setting modify call, not to the camera.
        rig.await(() -> rig.backend.requests.stream().anyMatch(r -> r.endsWith("ApiSysDevicesAlertSetting/modify")) ? true : null);
    }

    @Test
    public void motionSensitivitySendsTheStopTheSliderWasDraggedTo() throws Exception {
        SettingsActivity settings = rig.openSettings();
        rig.tap(settings, R.id.rl_police_settings);
        // follow builds AlarmSettingsActivity from the intent the tap started.
        AlarmSettingsActivity alarm = rig.follow(settings, AlarmSettingsActivity.class);
        rig.tap(alarm, R.id.rl_modelDeteSens);
        MotionSensitivityDialog dialog = opened(MotionSensitivityDialog.class);
        SensitivitySliderView slider = dialog.findViewById(R.id.slider_sensitivity);
        // The slider gets a 600x200 box so its track has a width for the touch positions to fall
        // on.
        slider.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        slider.layout(0, 0, 600, 200);
        long now = SystemClock.uptimeMillis();
        // A press at x=10 is dragged to x=590 and released there, near the right end of the
        // 600-pixel track; the camera then gets 2 for that position.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 590, 100, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 590, 100, 0));
        dialog.findViewById(R.id.tv_sensitivity_save).performClick();
        assertFalse(dialog.isShowing());
        rig.await(() -> rig.camera.settings.get("modelDeteSens"));
        assertEquals(2, rig.camera.settings.get("modelDeteSens"));
    }

    @Test
    public void quietHoursPickerSendsTheChosenRangeAndTheScreenShowsIt() throws Exception {
        SettingsActivity settings = rig.openSettings();
        rig.tap(settings, R.id.rl_push_setting);
        NotificationSettingsActivity push = rig.follow(settings, NotificationSettingsActivity.class);
        // the quiet hours row shows once the app's push is on
        rig.tap(push, R.id.apppush_switch);
        // The quiet-hours row only becomes visible after the switch change has been handled, so
        // the test polls until it shows.
        rig.await(() -> push.findViewById(R.id.rl_do_not_disturb_period).isShown() ? true : null);
        rig.tap(push, R.id.rl_do_not_disturb_period);
        TimeRangePickerDialog picker = opened(TimeRangePickerDialog.class);
        // it opens on the default range, 00:00 to 06:00; the user turns the start to 22:00
        assertEquals(6, ((WheelView) picker.findViewById(R.id.rightWheelPicker)).getCurrentItem());
        ((WheelView) picker.findViewById(R.id.leftWheelPicker)).setCurrentItem(22);
        // Confirming sends the range and closes the picker.
        picker.findViewById(R.id.btn_confirm).performClick();
        assertFalse(picker.isShowing());
        TextView period = push.findViewById(R.id.tv_do_not_disturb_period);
        // The row shows the range as start-end: 22 was turned on the left wheel and 6 left on the
        // right, giving 22:00-06:00.
        rig.await(() -> "22:00-06:00".contentEquals(period.getText()) ? true : null);
    }
}
