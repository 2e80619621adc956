/*
 * Checks the Wi-Fi list dialog that the network selection screen shows during its own setup. Scan
 * results are therefore set on the WifiManager shadow before the activity is built. The test lays
 * the dialog's list out, checks which networks appear, then taps rows and checks whether the
 * dialog closes and the SSID field is filled.
 */
package com.syrerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.dialog.WifiListDialog;
import com.syrerix.v720.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** The Wi-Fi list that the network screen opens over itself, handing the tapped network back to the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WifiDialogsTest {
    /**
     * Only the SSID and frequency are set. 2412 and 2437 MHz are 2.4 GHz channels, and 5180 MHz is
     * a 5 GHz channel.
     */
    private static ScanResult scan(String ssid, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.frequency = frequency;
        return result;
    }

    /**
     * findViewsWithText with FIND_VIEWS_WITH_TEXT matches any view whose text contains the given
     * text, ignoring case. The first match is returned, or null if there is none.
     */
    private static View row(Dialog dialog, String text) {
        ArrayList<View> rows = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(rows, text, View.FIND_VIEWS_WITH_TEXT);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Test
    public void theNetworkScreensListOffersOnlyUsableNetworksAndFillsInTheTappedOne() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(scan("home", 2412), scan("office", 5180), scan("Nax_cam", 2437)));
        NetworkSelectionActivity screen = Robolectric.buildActivity(NetworkSelectionActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof WifiListDialog && dialog.isShowing());
        RecyclerView list = dialog.findViewById(R.id.recyclerView);
        // The RecyclerView has no children until it is measured and laid out, so getChildAt would
        // fail without these two steps.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        // Child 0 is a heading row titled with the 2.4 GHz string, not a network.
        assertEquals(screen.getString(R.string.wifi_24g),
                ((TextView) list.getChildAt(0).findViewById(R.id.tv_wifi_title)).getText().toString());
        // the camera's own hotspot is not offered; a 5 GHz network is listed, but can't be chosen
        assertEquals(null, row(dialog, "Nax_cam"));
        row(dialog, "office").performClick();
        // The main looper is idled so that work posted by the click runs before the dialog is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        row(dialog, "home").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // After tapping "home", the dialog has closed and the SSID is in the et_num2 field.
        assertEquals("home", ((EditText) screen.findViewById(R.id.et_num2)).getText().toString());
    }
}
