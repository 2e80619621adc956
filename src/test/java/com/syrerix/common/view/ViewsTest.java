package com.syrerix.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.common.receiver.ShortcutPinnedReceiver;
import com.syrerix.v720.R;
import com.syrerix.widget.aviplayer.widget.PlayerOpionPopuWindow;
import com.syrerix.widget.calendar.view.DatePopupWindow;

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

    @Test
    public void datePopupReportsOnlyEnabledDays() {
        DatePopupWindow popup = new DatePopupWindow(activity, "2024-01-05", Arrays.asList("20240105"));
        popup.setOnItemClick(got::add);
        View root = popup.getContentView();
        assertEquals("2024", ((TextView) root.findViewById(R.id.now_year)).getText().toString());
        assertEquals("January", ((TextView) root.findViewById(R.id.now_month)).getText().toString());
        GridView grid = root.findViewById(R.id.list);
        // January 2024 starts on a Monday: one blank cell, then the 1st
        grid.performItemClick(null, 5, 5);
        grid.performItemClick(null, 6, 6);
        assertEquals(Arrays.asList("2024-01-05"), got);
    }

    @Test
    public void playerOptionsReportTheTappedOption() {
        PlayerOpionPopuWindow popup = new PlayerOpionPopuWindow(activity, Arrays.asList("1x", "2x"),
                (index, option) -> got.add(index + ":" + option));
        RecyclerView list = popup.getContentView().findViewById(R.id.recyclerview_options);
        lay(list, 500, 1000);
        list.getChildAt(1).findViewById(R.id.optionValue).performClick();
        assertEquals(Arrays.asList("1:2x"), got);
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
