/*
 * Writes a file into the app's pictures folder for a signed-in user and points the matching Config
 * path at its folder. It then opens the album tab of MainActivity and waits for the grid to hold
 * exactly that one item. The tap's started intent must carry the file's path. A preview built from
 * that intent shows which layout it chose, and the first test deletes through it and hands the
 * result back to the home screen.
 */
package com.syrerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syrerix.adapter.AssNineGridView;
import com.syrerix.common.config.Config;
import com.syrerix.v720.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/** The album tab: a saved snapshot shows, opens in the preview, and the preview's delete removes it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AlbumPreviewTest {
    @Rule
    public StandIns standIns = new StandIns();

    /**
     * Depth-first search in child order: returns the view itself if it is an AssNineGridView, else
     * the first one found below it, else null. A null view also gives null.
     */
    private static AssNineGridView grid(View view) {
        if (view instanceof AssNineGridView) return (AssNineGridView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AssNineGridView found = grid(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A signed-in user's file as the live view saves it, in a folder of the app's pictures folder. */
    private File saved(String folder, String name, byte[] content) throws Exception {
        // Signing in comes first, before the user's folder is resolved.
        Application app = RuntimeEnvironment.getApplication();
        standIns.signIn(app);
        File dir = new File(Config.getAppPicturesDirectory(app), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        // Replaces the file if it already exists.
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void snapshotOpensInThePreviewAndIsDeletedFromThere() throws Exception {
        File snapshot = saved("images", "20261216103000.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // the home screen sets this path once a process; tests share one process, so it is set here as it would be
        Config.CACHE_IMG_PATH = snapshot.getParent() + "/";

        // setup carries the activity through create, start and resume.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        home.get().findViewById(R.id.ll_item2).performClick();
        // The grid is looked up afresh on every poll, since it may not exist yet when waiting
        // starts.
        StandIns.await(() -> grid(home.get().getWindow().getDecorView()) != null
                && grid(home.get().getWindow().getDecorView()).getChildCount() == 1);
        grid(home.get().getWindow().getDecorView()).getChildAt(0).performClick();
        // The click only records the start; the preview is built from this intent by hand below.
        Intent open = StandIns.started(home.get(), MediaPreviewActivity.class);
        assertEquals(snapshot.getPath(), open.getStringExtra("url"));

        MediaPreviewActivity preview = Robolectric.buildActivity(MediaPreviewActivity.class, open).setup().get();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.media_preview_photo).getVisibility());
        // isShown is false if the view or any of its ancestors is not visible.
        assertFalse(preview.findViewById(R.id.playerView).isShown()); // no video player over the picture
        preview.findViewById(R.id.select_del).performClick();
        // the confirm label sits on the dialog's negative button
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the confirm's posted work before checking that the preview finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preview.isFinishing());
        // Passes the preview's result to the home screen as the framework would when it returns.
        shadowOf(home.get()).receiveResult(open, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        // The delete must remove the file from disk.
        assertFalse(snapshot.exists());
    }

    @Test
    public void recordingShowsItsCoverAndOpensInThePlayer() throws Exception {
        File recording = saved("video", "20261216103000.mp4", new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        // The video list reads recordings from this path.
        Config.VideoSavePath = recording.getParent() + "/";
        // the cover the live view wrote beside it
        ByteArrayOutputStream cover = new ByteArrayOutputStream();
        // A blank 32x18 bitmap at JPEG quality 90 serves as the cover.
        Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, cover);
        // The covers folder sits beside the recording's folder, and the cover shares the
        // recording's base name with a .jpg extension.
        File covers = new File(recording.getParentFile().getParentFile(), "VideoThumbnailPath");
        covers.mkdirs();
        Files.write(new File(covers, "20261216103000.jpg").toPath(), cover.toByteArray());
        Config.VideoThumbnailPath = covers.getPath() + "/";

        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        home.get().findViewById(R.id.ll_item2).performClick();
        StandIns.await(() -> home.get().findViewById(R.id.videoTable) != null);
        // The video tab may only exist after the album loads, so the test waits for it before
        // clicking.
        home.get().findViewById(R.id.videoTable).performClick();
        StandIns.await(() -> grid(home.get().findViewById(R.id.recyclerViewVideo)) != null
                && grid(home.get().findViewById(R.id.recyclerViewVideo)).getChildCount() == 1);
        // Waits until the cover has been loaded into the item's image.
        StandIns.await(() -> ((ImageView) grid(home.get().findViewById(R.id.recyclerViewVideo)).getChildAt(0)).getDrawable() != null);
        grid(home.get().findViewById(R.id.recyclerViewVideo)).getChildAt(0).performClick();
        Intent open = StandIns.started(home.get(), MediaPreviewActivity.class);
        assertEquals(recording.getPath(), open.getStringExtra("url"));
        MediaPreviewActivity preview = Robolectric.buildActivity(MediaPreviewActivity.class, open).setup().get();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.media_preview_video).getVisibility());
        // The video layout shows and the photo view is gone.
        assertEquals(View.GONE, preview.findViewById(R.id.media_preview_photo).getVisibility());
    }
}
