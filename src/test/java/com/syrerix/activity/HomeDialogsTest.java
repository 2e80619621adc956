package com.syrerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.dialog.VersionUpdateDialog;
import com.syrerix.v720.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** What the home screen opens over itself: the app update notice and the support button. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeDialogsTest {
    @Rule
    public StandIns standIns = new StandIns();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        standIns.signIn(app);
    }

    /** The next browser page the activity opened, passing over other starts. */
    private static Uri browsed(android.app.Activity from) {
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) return next.getData();
        }
        return null;
    }

    @Test
    public void aNewReleaseShowsItsNotesAndItsButtonOpensTheDownload() throws Exception {
        standIns.backend.appRelease = Map.of("isUpdate", "1", "platform", "android", "wgtUrl", "store",
                "remark", "Faster live view", "pkgUrl", "https://example.invalid/app.apk");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.await(() -> ShadowDialog.getLatestDialog() instanceof VersionUpdateDialog);
        Dialog update = ShadowDialog.getLatestDialog();
        RecyclerView notes = update.findViewById(R.id.recyclerView);
        notes.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        notes.layout(0, 0, 1000, 1000);
        assertEquals(1, notes.getChildCount());
        assertEquals("Faster live view", ((TextView) notes.getChildAt(0).findViewById(R.id.tv_version_update_content)).getText().toString());
        // a forced update can't be dismissed
        assertEquals(View.GONE, update.findViewById(R.id.iv_dismiss).getVisibility());
        update.findViewById(R.id.btn_version_update).performClick();
        assertEquals("https://example.invalid/app.apk", String.valueOf(browsed(main)));
    }

    @Test
    public void supportButtonOpensSupportOnATapAndOnlyMovesOnADrag() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-support.example/kf.html"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(browse, browser);
        FrameLayout content = main.findViewById(android.R.id.content);
        View button = content.getChildAt(content.getChildCount() - 1);
        assertTrue(button.isShown());
        browsed(main);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, -190, 210, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, -190, 210, 0));
        assertNull(browsed(main));
        assertTrue(((FrameLayout.LayoutParams) button.getLayoutParams()).topMargin > 0);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(browse.getData(), browsed(main));
    }
}
