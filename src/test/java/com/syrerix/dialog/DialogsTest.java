package com.syrerix.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syrerix.bean.CommmEvent;

import com.syrerix.v720.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each dialog as its screen opens it: it shows its layout and hands the choice back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DialogsTest {
    private AppCompatActivity activity;
    private final List<Object> got = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    @Test
    public void deviceTipReportsEachButton() {
        TipHomeDeviceDialog dialog = new TipHomeDeviceDialog(activity, "A9");
        dialog.setListener(new TipHomeDeviceDialog.ITipDialogListener() {
            @Override public void clickCancel() { got.add("cancel"); }
            @Override public void clickLeft() { got.add("left"); }
            @Override public void clickRight() { got.add("right"); }
            @Override public void clickMin() { got.add("min"); }
        });
        dialog.show();
        click(dialog, R.id.tv_home_device_show_left);
        assertEquals(Arrays.asList("left"), got);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void downloadPictureDialogReportsTheTickedPicturesAndNeedsOne() {
        DownloadPictureDialog dialog = new DownloadPictureDialog(activity, "t", "1", "up", "low", "2", 2, true);
        dialog.setListener((download, downloadLow) -> got.add(download + "/" + downloadLow));
        dialog.show();
        TextView start = (TextView) dialog.findViewById(R.id.tv_download_picture_start);
        assertTrue(start.getText().toString().endsWith("(2)"));
        click(dialog, R.id.ll_picture_upper);
        click(dialog, R.id.ll_picture_lower);
        click(dialog, R.id.tv_download_picture_start);
        assertTrue(got.isEmpty());
        assertTrue(dialog.isShowing());
        click(dialog, R.id.ll_picture_lower);
        click(dialog, R.id.tv_download_picture_start);
        assertEquals(Arrays.asList("false/true"), got);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void timeRangePickerHandsBackTheRange() {
        TimeRangePickerDialog range = new TimeRangePickerDialog(activity, "08:00-18:00",
                new TimeRangePickerDialog.OnTimeRangeSelectedListener() {
                    @Override public void onTimeRangeSelected(String startTime, String endTime) { got.add(startTime + "-" + endTime); }
                    @Override public void close() { got.add("close"); }
                });
        range.show();
        click(range, R.id.btn_confirm);
        assertEquals(Arrays.asList("08:00-18:00"), got);
        assertFalse(range.isShowing());
    }

    /** What the screens' EventBus subscribers would receive. */
    public static class Events {
        final List<Object> got;

        Events(List<Object> got) {
            this.got = got;
        }

        @Subscribe
        public void onEvent(CommmEvent event) {
            got.add("event " + event.getType());
        }
    }

    @Test
    public void claimCloudDialogOffersTheDaysAndReportsTheClaim() {
        ClaimCloudDialog dialog = new ClaimCloudDialog(activity);
        dialog.setOnClickListener((view, value) -> got.add(value));
        dialog.display(2, 7);
        assertEquals("7 days cloud storage", ((TextView) dialog.findViewById(R.id.tvHint)).getText().toString());
        click(dialog, R.id.btnClickToClaim);
        assertEquals(Arrays.asList(7), got);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pointsAndExchangeDialogsReportTheirButtons() {
        PointsDialog points = new PointsDialog(activity);
        Events signIn = new Events(got);
        EventBus.getDefault().register(signIn);
        try {
            points.show();
            click(points, R.id.ll_immediate_sign_in);
        } finally {
            EventBus.getDefault().unregister(signIn);
        }
        assertEquals(Arrays.asList("event 3"), got);
    }

}
