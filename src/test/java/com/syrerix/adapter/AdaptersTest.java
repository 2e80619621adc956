/*
 * Binds each list adapter into a RecyclerView inside a bare activity, lays it out at a fixed size,
 * and reads or clicks the bound row views. Callbacks append to the got list, so an assert on got
 * checks both what was reported and how many times.
 */
package com.syrerix.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.bean.DateFileDownloadBean;
import com.syrerix.v720.R;
import com.syrerix.widget.aviplayer.icallback.EndlessRecyclerOnScrollListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each adapter in a list, as its screen shows it: it binds its rows and reports taps. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdaptersTest {
    private AppCompatActivity activity;
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test.
     */
    private final List<Object> got = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * The 4000-pixel height is enough for every row in these tests to be bound at once.
     */
    private RecyclerView show(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        lay(list);
        return list;
    }

    /**
     * It must be called again after the adapter's data or flags change, so the rows are rebound
     * before they are read.
     */
    private static void lay(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    /**
     * The child index equals the adapter position only while the list is unscrolled, which holds
     * for every list this is used on.
     */
    private static TextView text(RecyclerView list, int row, int id) {
        return list.getChildAt(row).findViewById(id);
    }

    @Test
    public void videoListHighlightsTheTappedFileAndShowsTheFooterState() {
        VideoAdapter adapter = new VideoAdapter(new ArrayList<>(Arrays.asList("a.avi", "b.avi")),
                (index, name) -> got.add(index + ":" + name));
        RecyclerView list = show(adapter);
        // Rows are shown with a zero-based index prefix, so "b.avi" at position 1 reads "1、
        // b.avi". The footer follows the two files at position 2.
        assertEquals("1、 b.avi", text(list, 1, R.id.videoName).getText().toString());
        assertEquals(activity.getString(R.string.playback_up_loadmore), text(list, 2, R.id.hasMoreDataTv).getText().toString());
        text(list, 1, R.id.videoName).performClick();
        adapter.setHasMoreData(false);
        // The list is laid out again so the footer is rebound with the finished text and the
        // tapped row is redrawn in white.
        lay(list);
        assertEquals(Arrays.asList("1:b.avi"), got);
        assertEquals(Color.WHITE, text(list, 1, R.id.videoName).getCurrentTextColor());
        assertEquals(activity.getString(R.string.playback_load_finish), text(list, 2, R.id.hasMoreDataTv).getText().toString());
    }

    @Test
    public void settingChoicesReportTheTappedRowAndCheckTheSelected() {
        SyrerixItemAdapter adapter = new SyrerixItemAdapter(Arrays.asList("Off", "On"), (i, s) -> got.add(i + ":" + s));
        RecyclerView list = show(adapter);
        // Index 2 of getCompoundDrawables is the right drawable. Only the first row has a check
        // mark, although nothing was tapped.
        assertNotNull(text(list, 0, R.id.item_setting_name).getCompoundDrawables()[2]);
        assertNull(text(list, 1, R.id.item_setting_name).getCompoundDrawables()[2]);
        text(list, 1, R.id.item_setting_name).performClick();
        assertEquals(Arrays.asList("1:On"), got);
    }

    @Test
    public void dynamicSelectionColoursTheSelectedRowAndDimsAiChoices() {
        RecyclerView list = show(new DynamicSelectionAdapter(
                Arrays.asList("Day", activity.getString(R.string.NAX_text_362)), activity, 0));
        // The constructor's last argument, 0, selects the first row, which gets the opaque blue.
        // The NAX_text_362 row gets the translucent grey and a visible icon.
        assertEquals(0xff236eff, text(list, 0, R.id.tvContent).getCurrentTextColor());
        assertEquals(0x66666666, text(list, 1, R.id.tvContent).getCurrentTextColor());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.ivIcon).getVisibility());
    }

    @Test
    public void fileListAsksForMoreWhenDraggedToItsEnd() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            names.add("f" + i);
        }
        RecyclerView list = show(new VideoAdapter(names, (index, name) -> { }));
        list.addOnScrollListener(new EndlessRecyclerOnScrollListener() {
            @Override
            public void onLoadMore() {
                got.add("more");
            }
        });
        activity.setContentView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 400);
        long t = 0;
        list.dispatchTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_DOWN, 500, 390, 0));
        // Moves of 20 pixels one second apart keep the drag slow. No load is reported while the
        // finger is still down; the single onLoadMore comes only with ACTION_UP.
        for (int y = 380; y >= -8000; y -= 20) {
            t += 1000;
            list.dispatchTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_MOVE, 500, y, 0));
        }
        assertTrue(got.isEmpty());
        list.dispatchTouchEvent(MotionEvent.obtain(0, t + 1000, MotionEvent.ACTION_UP, 500, -8000, 0));
        assertEquals(Arrays.asList("more"), got);
    }

    @Test
    public void downloadHoursListTheirFilesAndReportSelections() {
        DateFileDownloadBean.FileDownloadBean file = new DateFileDownloadBean.FileDownloadBean();
        file.setFileName("REC_20240105_1230");
        file.setClickable(true);
        DateFileDownloadBean.FileDownloadBean done = new DateFileDownloadBean.FileDownloadBean();
        done.setFileName("REC_20240105_1245");
        done.setNum(101);
        done.setClickable(false);
        DateFileDownloadBean hour = new DateFileDownloadBean();
        hour.setTime("20240105_1200");
        hour.setFileList(Arrays.asList(file, done));
        DateFileDownloadAdapter adapter = new DateFileDownloadAdapter(Arrays.asList(hour), activity);
        adapter.setOnFdClickListener((fileName, isSelect, group, position) -> got.add(fileName + " " + isSelect + " " + position));
        RecyclerView list = show(adapter);
        // The hour "20240105_1200" is shown as the span "12:00 - 12:59". The file
        // "REC_20240105_1230" is shown by its time alone, "12:30".
        assertEquals("12:00 - 12:59", text(list, 0, R.id.tv_file_time).getText().toString());
        RecyclerView files = list.getChildAt(0).findViewById(R.id.recyclerView);
        lay(files);
        assertEquals("12:30", text(files, 0, R.id.tv_time_duration).getText().toString());
        assertEquals(activity.getString(R.string.NAX_text_220), text(files, 1, R.id.tv_download_status).getText().toString());
        files.getChildAt(0).findViewById(R.id.ll_item_fd).performClick();
        files.getChildAt(1).findViewById(R.id.ll_item_fd).performClick();
        // The second file is not clickable and shows the NAX_text_220 status, so its click reports
        // nothing. Only the first file is reported, as selected at position 0.
        assertEquals(Arrays.asList("REC_20240105_1230 true 0"), got);
    }

}
