package com.syrerix.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.syrerix.common.receiver.ShortcutPinnedReceiver;
import com.syrerix.v720.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The custom views and popups as their screens use them: they draw their state and take touches. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ViewsTest {
    private AppCompatActivity activity;
    private final List<Object> got = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static void lay(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    private static void touch(View view, int action, long time, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    private CustomView button(int id, String name) {
        CustomView view = new CustomView(activity);
        view.setId(id);
        view.setButtonStateListener(new CustomView.ButtonStateListener() {
            @Override public void onButtonPressed() { got.add(name + " down"); }
            @Override public void onButtonReleased() { got.add(name + " up"); }
        });
        return view;
    }

    @Test
    public void ptzPadSendsAPressInASectorToThatDirectionsButton() {
        PtzSectorPadView pad = new PtzSectorPadView(activity);
        ImageView central = new ImageView(activity);
        central.setId(R.id.iv_central);
        pad.addView(central);
        pad.addView(button(R.id.btn_central_up_end, "up"));
        pad.addView(button(R.id.btn_central_down_end, "down"));
        pad.addView(button(R.id.btn_central_left_end, "left"));
        pad.addView(button(R.id.btn_central_right_end, "right"));
        pad.onFinishInflate();
        lay(pad, 200, 200);
        touch(pad, MotionEvent.ACTION_DOWN, 0, 100, 20);
        touch(pad, MotionEvent.ACTION_UP, 10, 100, 20);
        touch(pad, MotionEvent.ACTION_DOWN, 20, 190, 110);
        touch(pad, MotionEvent.ACTION_UP, 30, 190, 110);
        // a corner lies outside the round pad
        touch(pad, MotionEvent.ACTION_DOWN, 40, 5, 5);
        assertEquals(Arrays.asList("up down", "up up", "right down", "right up"), got);
    }

    @Test
    public void pinnedShortcutBroadcastShowsAToastAndOthersNone() {
        // as the pinned-shortcut callback sends it: an explicit intent to the manifest's receiver
        activity.sendBroadcast(new Intent("other").setClass(activity, ShortcutPinnedReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        activity.sendBroadcast(new Intent(ShortcutPinnedReceiver.ACTION_SHORTCUT_PINNED).setClass(activity, ShortcutPinnedReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.NAX_text_475), ShadowToast.getTextOfLatestToast());
    }
}
