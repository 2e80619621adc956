/*
 * Tests DownloadPictureDialog inside a Robolectric AppCompatActivity. Clicking the upper or lower
 * picture row toggles that picture. The start button passes the ticked pair to the listener and
 * closes the dialog, but only when at least one picture is ticked.
 */
package com.syrerix.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syrerix.v720.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The download-picture dialog's rule that at least one picture is ticked, which no screen test reaches. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DialogsTest {
    private AppCompatActivity activity;
    private final List<Object> got = new ArrayList<>();

    @Before
    public void setUp() {
        // A fully set-up activity gives the dialog a window to show in.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    @Test
    public void downloadPictureDialogReportsTheTickedPicturesAndNeedsOne() {
        DownloadPictureDialog dialog = new DownloadPictureDialog(activity, "t", "1", "up", "low", "2", 2, true);
        // The listener records each report as download/downloadLow.
        dialog.setListener((download, downloadLow) -> got.add(download + "/" + downloadLow));
        dialog.show();
        TextView start = (TextView) dialog.findViewById(R.id.tv_download_picture_start);
        // The start button's text ends with (2) before anything is unticked.
        assertTrue(start.getText().toString().endsWith("(2)"));
        click(dialog, R.id.ll_picture_upper);
        click(dialog, R.id.ll_picture_lower);
        // Both rows start ticked, so after these two clicks nothing is ticked and start neither
        // reports nor closes.
        click(dialog, R.id.tv_download_picture_start);
        assertTrue(got.isEmpty());
        assertTrue(dialog.isShowing());
        click(dialog, R.id.ll_picture_lower);
        click(dialog, R.id.tv_download_picture_start);
        // Re-ticking only the lower row reports download false and downloadLow true, and the
        // dialog closes.
        assertEquals(Arrays.asList("false/true"), got);
        assertFalse(dialog.isShowing());
    }
}
