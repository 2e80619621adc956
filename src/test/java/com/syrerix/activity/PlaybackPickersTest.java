/*
 * Tests how the SD-card playback screen chooses a day: through the week strip, the month calendar
 * and the all-recordings list. Setup copies the 20240501 recordings to 20240430 so two days have
 * recordings, links the CameraStandIn in AP mode, opens VideoPlaybackActivity and waits for two
 * listed recordings. Each test then picks a day or a recording and waits until date_select or
 * tv_select_time shows the expected value.
 */
package com.syrerix.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.common.view.WeekStripPickerView;
import com.syrerix.dialog.CalendarDialog;
import com.syrerix.v720.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.TreeMap;

import standin.CameraStandIn;

/** The day pickers of the SD-card playback screen (week strip, month calendar), against an AP-mode camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackPickersTest {
    private static final String DEV = "5b0008";
    private CameraStandIn camera;
    private VideoPlaybackActivity playback;

    @Before
    public void open() throws Exception {
        StandIns.noClickYet();
        camera = new CameraStandIn(DEV);
        // The TreeMap copy gives 20240430 its own map holding the same entries as 20240501.
        camera.recordings.put(20240430, new TreeMap<>(camera.recordings.get(20240501)));
        // the link that the live view leaves open in AP mode
        PlaybackScreensTest.linkInApMode(camera, DEV);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlaybackActivity.class)
                .putExtra("data", "{\"id\":\"" + DEV + "\",\"devicesCode\":\"" + DEV + "\",\"devicesName\":\"Hall\"}")
                .putExtra("apMode", true);
        playback = Robolectric.buildActivity(VideoPlaybackActivity.class, intent).setup().get();
        RecyclerView list = playback.findViewById(R.id.recyclerView);
        // Two listed recordings mean the first day's data has arrived, so taps are not made on an
        // empty screen.
        PlaybackScreensTest.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // a user's tap comes after the screen's click debounce (wall clock)
        Thread.sleep(2100);
    }

    @After
    public void close() throws Exception {
        camera.stop();
    }

    /** The screen shows the day it now loads. */
    private boolean shows(String date) {
        // contentEquals compares directly against the CharSequence that getText returns.
        return date.contentEquals(((TextView) playback.findViewById(R.id.date_select)).getText());
    }

    /**
     * Finds the first view whose text is the number, then climbs its parents to the first one with
     * a click listener, because the label itself may not take clicks. get(0) throws if no view
     * matches.
     */
    private static View day(WeekStripPickerView strip, String number) {
        ArrayList<View> days = new ArrayList<>();
        strip.findViewsWithText(days, number, View.FIND_VIEWS_WITH_TEXT);
        View day = days.get(0);
        while (!day.hasOnClickListeners()) {
            day = (View) day.getParent();
        }
        return day;
    }

    @Test
    public void aRecordedDayOfTheWeekStripLoadsThatDayAndAnOtherDayNothing() throws Exception {
        WeekStripPickerView strip = playback.findViewById(R.id.stripPickerView);
        // The 29th has no recording, so after the main looper runs the shown day is still
        // 20240501.
        day(strip, "29").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows("20240501"));
        // The 30th has the copied recordings, so the screen moves to 20240430.
        day(strip, "30").performClick();
        PlaybackScreensTest.await(() -> shows("20240430"));
    }

    /**
     * A DOWN and an UP at one spot and time make a tap for views that read raw touches rather than
     * click calls.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void theMonthOpensTheCalendarWhereOnlyARecordedDayIsTaken() throws Exception {
        WeekStripPickerView strip = playback.findViewById(R.id.stripPickerView);
        // The strip's first child is its month entry, which opens CalendarDialog.
        strip.getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof CalendarDialog && dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.tv_year_month)).getText().toString().equals("2024 / 05"));
        // Steps the calendar back from May to April 2024.
        dialog.findViewById(R.id.iv_left).performClick();
        View calendar = dialog.findViewById(R.id.calendarView);
        // The calendar is measured and laid out by hand so touch points land on known cells. At
        // 700 x 600 with 100 px cells, x 250 is column 2, y 450 is row 4 and y 50 is row 0.
        calendar.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        calendar.layout(0, 0, 700, 600);
        // April 2024 starts on a Monday: the 30th is row 4, column 2; the 2nd (no recording) row 0, column 2
        tap(calendar, 250, 450);
        // The tap on the unrecorded 2nd comes last, so confirming can only give 20240430 if that
        // tap was refused and the 30th kept.
        tap(calendar, 250, 50);
        dialog.findViewById(R.id.tv_confirm).performClick();
        PlaybackScreensTest.await(() -> shows("20240430"));
    }

    @Test
    public void aRecordingOfTheListShowsItsTimeAndATapPlaysIt() throws Exception {
        // the list of all recordings shows in place of the time rule
        playback.findViewById(R.id.tv_playback_all).performClick();
        RecyclerView list = playback.findViewById(R.id.recyclerView);
        ArrayList<View> rows = new ArrayList<>();
        PlaybackScreensTest.await(() -> {
            // Each round adds any matches to rows, so the wait ends at the first match. The row
            // text is the date and the time on two lines.
            list.findViewsWithText(rows, "2024/05/01\n09:30", View.FIND_VIEWS_WITH_TEXT);
            return !rows.isEmpty();
        });
        rows.get(0).performClick();
        TextView playing = playback.findViewById(R.id.tv_select_time);
        // The playing recording shows as yyyyMMddHHmm.
        PlaybackScreensTest.await(() -> "202405010930".contentEquals(playing.getText()));
    }
}
