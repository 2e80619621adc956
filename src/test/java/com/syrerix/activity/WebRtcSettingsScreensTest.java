package com.syrerix.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrerix.v720.R;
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
        rig = new ScreenRig("5b0009", "{\"liveStrInterType\":\"webrtc\",\"irLighting\":\"0\",\"motorCruis\":\"0\","
                + "\"humanOsd\":\"0\",\"tracker\":\"0\"}");
    }

    @After
    public void stop() throws Exception {
        rig.stop();
    }

    private <T extends Activity> T open(int row, Class<T> screen) throws Exception {
        SettingsActivity settings = rig.openSettings();
        rig.tap(settings, row);
        return rig.follow(settings, screen);
    }

    /** Picks the option of that text in the selection dialog that the screen shows. */
    private static void choose(CharSequence text) {
        ViewGroup options = ShadowDialog.getLatestDialog().findViewById(R.id.option_container);
        for (int i = 0; i < options.getChildCount(); i++) {
            View option = options.getChildAt(i);
            if (option instanceof TextView && text.toString().contentEquals(((TextView) option).getText())) option.performClick();
        }
    }

    @Test
    public void irLightModeChosenOnItsScreenReachesTheCameraAndShows() throws Exception {
        IrLightWebRtcActivity screen = open(R.id.rl_infrared_fill_light, IrLightWebRtcActivity.class);
        rig.tap(screen, R.id.rl_infrared);
        choose(screen.getString(R.string.native_irled));
        TextView mode = screen.findViewById(R.id.tv_infrared);
        rig.await(() -> screen.getString(R.string.native_irled).contentEquals(mode.getText()) ? true : null);
        assertEquals(1, rig.camera.settings.get("irLighting"));
    }

    @Test
    public void cruiseChosenOnTheMotorScreenReachesTheCamera() throws Exception {
        MotorWebRtcActivity screen = open(R.id.rl_motor, MotorWebRtcActivity.class);
        rig.tap(screen, R.id.rl_motor_switch);
        choose(screen.getString(R.string.NAX_text_507));
        rig.await(() -> Integer.valueOf(1).equals(rig.camera.settings.get("motorCruis")) ? true : null);
    }

    @Test
    public void humanOsdSwitchOfTheHighSettingsReachesTheCamera() throws Exception {
        HumanOsdSettingsActivity human = open(R.id.rl_humanOsd, HumanOsdSettingsActivity.class);
        rig.tap(human, R.id.rl_human_osd_high);
        HumanOsdHighSettingsActivity high = rig.follow(human, HumanOsdHighSettingsActivity.class);
        rig.tap(high, R.id.switch_humanOsd);
        rig.await(() -> Integer.valueOf(1).equals(rig.camera.settings.get("humanOsd")) ? true : null);
    }
}
