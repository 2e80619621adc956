/*
 * Uses the manifest's application, MyApp, with no @Config override, and checks that its start has
 * set the static app, given itself to the SDK, and created the three tables.
 */
package com.syrerix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.database.Cursor;

import com.syrerix.SyrerixSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {
    @Test
    public void startHandsTheAppToTheSdkAndOpensTheDatabase() {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        assertSame(app, MyApp.app);
        assertSame(app, SyrerixSdk.instance().getApplicationContext());
        // The query counts only the three named tables in sqlite_master, so a count of 3 means
        // each of them exists.
        try (Cursor tables = MyApp.getDbs().rawQuery("select name from sqlite_master where type='table' and name in (?,?,?)",
                new String[]{"ipc_message", "album_message", "wifi_message"})) {
            assertEquals(3, tables.getCount());
        }
    }
}
